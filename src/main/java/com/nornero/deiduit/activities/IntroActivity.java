package com.nornero.deiduit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nornero.deiduit.R;

/**
 * Ingresso per chi non ha una sessione: porta all'accesso (LoginActivity) o alla registrazione
 * (RegisterActivity). Entrambe tornano qui con Back.
 */
public class IntroActivity extends Activity {

	private TextView lblTitolo;
	private TextView lblAccedi;
	private TextView lblRegistrati;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		lblTitolo = (TextView) findViewById(R.id.lblIntroTitolo);
		lblTitolo.setText(Html.fromHtml(getString(R.string.app_name)));

		lblAccedi = (TextView) findViewById(R.id.lblIntroAccedi);
		lblAccedi.setTransformationMethod(null);

		lblRegistrati = (TextView) findViewById(R.id.lblIntroRegistrati);
		lblRegistrati.setTransformationMethod(null);

		addListenerOnButton();
	}

	private void addListenerOnButton() {
		lblAccedi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, LoginActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		lblRegistrati.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, RegisterActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});
	}

	/**
	 * Back chiude il gioco: Login e Registrazione tornano qui, quindi Intro e' l'ultima schermata.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
