/*
 * SQLite helper for a single table, stato_gioco, which stores each game's saved state as rows of
 * game, attributo and valore, keyed by game and attribute together. addSituazioneGame inserts a
 * list of items through one open handle, getSituazioneGame reads a game's rows back,
 * deleteSituazioneGame removes them, and isSfidaSalvata reports whether any row exists for a game.
 * Because onUpgrade drops the table and then recreates it, a version change discards all stored
 * state.
 */
package com.nornero.deiduit.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nornero.deiduit.model.SituazioneGameItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
 
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "deiduit_db";
 
	private static final String TABLE_STATO_GIOCO = "stato_gioco";
 
	private static final String KEY_GAME = "game";
	private static final String KEY_ATTRIBUTO = "attributo";
	private static final String KEY_VALORE = "valore"; 
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// LONG is not an SQLite type name, so the game column gets numeric affinity. The composite
		// primary key turns a second row with the same game and attributo into a constraint
		// conflict.
		String CREATE_STATO_GIOCO_TABLE = "CREATE TABLE " + TABLE_STATO_GIOCO + "("
				+ KEY_GAME + " LONG," 
				+ KEY_ATTRIBUTO + " TEXT,"
				+ KEY_VALORE + " TEXT, PRIMARY KEY(game,attributo)"
				+ ")";
		db.execSQL(CREATE_STATO_GIOCO_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATO_GIOCO);
 
		onCreate(db);
	}
	
	public void addSituazioneGame(List<SituazioneGameItem> items) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		for (SituazioneGameItem item : items){
			addItemSituazioneGame(item,db);
		}
		
		db.close(); // Closing database connection
	}
	
	private void addItemSituazioneGame(SituazioneGameItem item,SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put(KEY_GAME, item.getGame());
		values.put(KEY_ATTRIBUTO, item.getAttributo());
		values.put(KEY_VALORE, item.getValore());
		
		// On a key conflict, insert returns -1 instead of throwing, and that result is ignored.
		// Re-adding an existing game and attribute therefore keeps the old valore.
		db.insert(TABLE_STATO_GIOCO, null, values);
	}
	
	public List<SituazioneGameItem> getSituazioneGame(long game) {
		List<SituazioneGameItem> situazioneList = new ArrayList<SituazioneGameItem>();
		
		String selectQuery = "SELECT  * FROM " + TABLE_STATO_GIOCO
				+ " WHERE game=" +game;
 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// moveToFirst is false when no rows match, which leaves the list empty.
		if (cursor.moveToFirst()) {
			do {
				SituazioneGameItem item = new SituazioneGameItem();
				item.setGame(game);
				// Columns are read by position, which relies on the CREATE order of game,
				// attributo, valore; game itself comes from the argument, not from column 0.
				item.setAttributo(cursor.getString(1));
				item.setValore(cursor.getString(2));
				
				situazioneList.add(item);
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		return situazioneList;
	}
	
	public void deleteSituazioneGame(long game) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_STATO_GIOCO, KEY_GAME + " = ?",
				new String[] { String.valueOf(game) });
		db.close();
	}
	
	public boolean isSfidaSalvata(long game){
		String selectQuery = "SELECT  * FROM " + TABLE_STATO_GIOCO
				+ " where game=" + game;
 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// getCount counts every matching row, and any count above zero means saved state exists
		// for that game.
		int totale = cursor.getCount();
		
		cursor.close();
		db.close();
		
		return totale>0;
	}
}
