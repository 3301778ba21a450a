/*
 * Shows a help title and text rendered from HTML string resources, and on back returns to the
 * screen recorded in DaGame.classeHelp.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.AsyncGoProfilo;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		TextView lblTitolo = (TextView) findViewById(R.id.lblHelpTitolo);
		lblTitolo.setText(Html.fromHtml(getString(R.string.helpTitolo)));
		
		TextView lblText = (TextView) findViewById(R.id.lblHelpText);
		lblText.setText(Html.fromHtml(getString(R.string.helpText)));
	}

	@Override
	public void onBackPressed() {
		back();
	}
	
	/**
	 * A recorded ProfiloActivity is reached through AsyncGoProfilo without finishing here. Any
	 * other recorded class is started directly and this screen finishes, and with nothing recorded
	 * MainActivity opens. ClassificaActivity, for example, records itself before opening help.
	 */
	private void back(){
		if(DaGame.classeHelp != null){
			if(DaGame.classeHelp != ProfiloActivity.class){
				Intent back = new Intent(HelpActivity.this, DaGame.classeHelp);
				startActivity(back);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
			}else{
				new AsyncGoProfilo(this).execute();
			}
		}else{
			Intent main = new Intent(HelpActivity.this, MainActivity.class);
			startActivity(main);
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			finish();
		}
	}
	
}
