package com.nornero.deiduit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.activities.AvversariActivity;
import com.nornero.deiduit.activities.ChatActivity;
import com.nornero.deiduit.activities.ClassificaActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.activities.ObiettiviActivity;
import com.nornero.deiduit.activities.RicercaUtentiChatActivity;
import com.nornero.deiduit.activities.SfideActivity;
import com.nornero.deiduit.activities.TorneiActivity;
import com.nornero.deiduit.model.DaGame;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: dialog sizing, avatars, checks of the player's input and the
 * alerts that stop a screen from going on.
 */
public class DeiduitUtil {

	/** Avatar number n is at index n; 0 is the app itself as the opponent of a single challenge. */
	private static final int[] AVATARS = { R.drawable.avatar0, R.drawable.avatar1, R.drawable.avatar2,
			R.drawable.avatar3, R.drawable.avatar4, R.drawable.avatar5, R.drawable.avatar6,
			R.drawable.avatar7, R.drawable.avatar8 };

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

	/** Sizes a shown dialog to the given percentages of the screen's width and height. */
	public static void setFullScreen(Dialog dialog, Activity activity, int percWidth, int percHeight) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		dialog.getWindow().setLayout(metrics.widthPixels * percWidth / 100, metrics.heightPixels * percHeight / 100);
	}

	/** An unknown avatar number shows the default avatar, number 1. */
	public static int getAvatarResource(long avatar) {
		return avatar >= 0 && avatar < AVATARS.length ? AVATARS[(int) avatar] : AVATARS[1];
	}

	/** Lower-case hexadecimal MD5 of the text's UTF-8 bytes. */
	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/** A password needs at least six characters. */
	public static boolean validatePassword(String password) {
		return password != null && password.length() >= 6;
	}

	/** True when value lies between min and max, both included. */
	public static boolean isBetween(int value, int min, int max) {
		return value >= min && value <= max;
	}

	/**
	 * Returns 1 when the device is connected and the caller may go on; otherwise shows the
	 * missing-connection alert and returns 0.
	 */
	public static int showAlert(Context context, Activity activity) {
		if (Connectivity.isConnected(context)) {
			return 1;
		}
		showAlertErrore(activity, activity.getString(R.string.connessioneAssente));
		return 0;
	}

	/** Shows the error alert with the message and an OK button that closes it; returns the dialog. */
	public static Dialog showAlertErrore(Activity activity, String messaggio) {
		final Dialog dialog = newDialog(activity, R.layout.alert_errore, messaggio);
		TextView ok = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		ok.setText(activity.getString(R.string.alertBtnOk));
		ok.setTransformationMethod(null);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		setFullScreen(dialog, activity, 90, 50);
		return dialog;
	}

	/** The screens of the drawer's entries 0 to 8, in order; entry 9 is the profile. */
	private static final Class<?>[] VOCI_DRAWER = { MainActivity.class, AvversariActivity.class, SfideActivity.class,
			TorneiActivity.class, ClassificaActivity.class, ObiettiviActivity.class, ChatActivity.class,
			RicercaUtentiChatActivity.class, NegozioActivity.class };

	/**
	 * Opens the drawer's entry at position in place of activity. The entry of activity's own screen
	 * does nothing. The opponents are refused past the free challenges, with none bought and no
	 * infinite lives.
	 */
	public static void apriVoceDrawer(Activity activity, int position) {
		if (position == 9) {
			new AsyncGoProfilo(activity).execute();
			return;
		}
		if (position < 0 || position >= VOCI_DRAWER.length || VOCI_DRAWER[position] == activity.getClass()) return;
		if (position == 1) {
			if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {
				showAlertOver100Sfide(activity);
				return;
			}
			DaGame.backCategoria = "avversari";
		}
		activity.startActivity(new Intent(activity, VOCI_DRAWER[position]));
		activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		activity.finish();
	}

	/**
	 * The free-play limit is reached: offers the shop, which comes back where the caller set
	 * DaGame.backNegozio.
	 */
	public static void showAlertOver100Sfide(final Activity activity) {
		final Dialog dialog = newDialog(activity, R.layout.alert_scelta, activity.getString(R.string.limiteSfideGratis));
		TextView si = (TextView) dialog.findViewById(R.id.dialogButtonSi);
		si.setText(activity.getString(R.string.nav_item_negozio));
		si.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.startActivity(new Intent(activity, NegozioActivity.class));
				activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		TextView no = (TextView) dialog.findViewById(R.id.dialogButtonNo);
		no.setText(activity.getString(R.string.alertBtnNo));
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		setFullScreen(dialog, activity, 90, 50);
	}

	private static Dialog newDialog(Activity activity, int layout, String messaggio) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(layout);
		((TextView) dialog.findViewById(R.id.titolo)).setText(activity.getString(R.string.alertAttenzione));
		((TextView) dialog.findViewById(R.id.messaggio)).setText(messaggio);
		dialog.setCancelable(false);
		return dialog;
	}
}
