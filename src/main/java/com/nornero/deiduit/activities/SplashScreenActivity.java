/*
 * Runs the launch sequence: it plays the intro animation, registers the device for push
 * notifications, checks the network, then compares the installed version code with a value fetched
 * from the server before trying a saved login. Control passes in a fixed order. onCreate either
 * shows a blocking "no connection" dialog or starts CheckVersionCode. On a version match, a
 * Handler waits SPLASH_TIME_OUT and reads the saved session, then starts AttemptLoginByFbId,
 * starts AttemptLogin, or opens the intro. Each login task ends in MainActivity on code "000", in
 * IntroActivity on other outcomes, or in an error dialog. State is shared through static DaGame
 * fields and this activity's credential fields.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.groboot.pushapps.PushManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.LoginResultDTO;
import com.nornero.deiduit.model.SituazioneUtenteDTO;
import com.nornero.deiduit.utils.Connectivity;
import com.nornero.deiduit.utils.DatiSessione;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Of the location and Google API callbacks this class implements, only onLocationChanged does any
 * work. It stores the fix in DaGame.currentLocation; the other callbacks are empty.
 */
public class SplashScreenActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
                                                LocationListener {
	
	// Splash screen timer
    private static int SPLASH_TIME_OUT = 6000; //6 secondi
    
	/**
	 * Built only when the second timer finishes, about 1500 + 1500 = 3000 ms after onCreate.
	 * Before that it is null.
	 */
	public RotateAnimation anim;
	
	private ImageView img;
	/**
	 * Title texts, filled and faded out only when textTimer finishes.
	 */
	private TextView tv1,tv2;
	private ProgressBar pb;

	/**
	 * Two chained delays. textTimer runs first, and progressTimer is created and started inside
	 * its onFinish. Both onTick bodies are empty, so each timer acts purely as a 1.5 s delay.
	 */
	private CountDownTimer textTimer,progressTimer;
	
	/**
	 * Shared by both login tasks. It is created in onCreate before CheckVersionCode can start, so
	 * it is set whenever a task runs.
	 */
	private LoginController controller;

	// Holds the delayed start of the login, so that onDestroy can drop it.
	private Handler handler;

	// Sessione --> Begin
    private String username,password=null,facebookId;	
	// Sessione --> End
	
	// Variabile valorizzata con il versionecode dell'app (serve per il confronto col valore in remoto)
	private int versionCode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// When the activity is not at the root of its task and was started as a launcher MAIN
		// intent, it finishes at once. The existing activities of the task stay in front, and no
		// animation, push setup or network call happens.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
			    finish();
			    return;
			}
		}
	    
	    // Initialises the Facebook SDK before any LoginManager call made later by the tasks and
	    // the Runnable.
	    FacebookSdk.sdkInitialize(getApplicationContext());
	    
		setContentView(R.layout.activity_splash_screen);
		
		img = (ImageView) findViewById(R.id.img);
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.splashin);
		img.startAnimation(myFadeInAnimation);

		tv1 = (TextView) findViewById(R.id.tv1);
		Typeface myTypeface = ResourcesCompat.getFont(this, R.font.filmstrip);
        tv1.setTypeface(myTypeface);
		tv2 = (TextView) findViewById(R.id.tv2);
		pb = (ProgressBar) findViewById(R.id.pb);
		pb.setVisibility(View.INVISIBLE);
		
		// Timeline: at 1.5 s the titles get their texts and fade out. At 3 s the progress bar
		// becomes visible and starts spinning.
		textTimer = new CountDownTimer(1500, 100) {
		    public void onTick(long millisUntilFinished) {
		    }

		    public void onFinish() {
		    	// Utilizzo stringhe html
				tv1.setText(Html.fromHtml(getString(R.string.app_name)));
				Animation myFadeOutAnimation = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.splashout);
				tv1.startAnimation(myFadeOutAnimation);
				// Utilizzo stringhe html
				tv2.setText(Html.fromHtml(getString(R.string.app_name2)));
				// tv2 is given the same fade-out Animation instance as tv1, so both titles fade
				// together.
				tv2.startAnimation(myFadeOutAnimation);
				progressTimer = new CountDownTimer(1500, 100) {
				    public void onTick(long millisUntilFinished) {
				    }

				    public void onFinish() {
				    	pb.setVisibility(View.VISIBLE);
				    	// Pivot at 0.5 of the view's own width and height, so the bar turns about
				    	// its centre. With a linear interpolator, 2000 ms per turn and INFINITE
				    	// repeats, it spins at a steady 180 degrees per second until
				    	// clearAnimation.
				    	anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						anim.setInterpolator(new LinearInterpolator());
						anim.setDuration(2000);
						anim.setRepeatCount(Animation.INFINITE);
						pb.startAnimation(anim);
				    }
				 }.start();
		    }
		 }.start();
		 
		 // PLUGIN PUSHAPPS: registrazione dell'utente ai servizi di ricezione delle notifiche push
		 DaGame.pushAppsInstance = PushManager.getInstance(getApplicationContext());
		 DaGame.pushAppsInstance.setDeviceIDType(2);
		 PushManager.init(getApplicationContext(), DaGame.GOOGLE_API_PROJECT_NUMBER, DaGame.PUSHAPPS_APP_TOKEN);
		 DaGame.pushAppsInstance.setShouldStackNotifications(true);
		 DaGame.pushAppsInstance.setNotificationIcon(R.drawable.avatar0);
		 
		 // Read right after init. AttemptLoginByFbId sends only deviceId, while AttemptLogin sends
		 // both values.
		 DaGame.deviceId = DaGame.pushAppsInstance.getDeviceId();
		 DaGame.registrationId = DaGame.pushAppsInstance.getDeviceRegistrationId();
		 
		 // gestione multilingua
	     DaGame.deviceLanguage = Locale.getDefault().getLanguage();
	     // Only "en" and "it" are kept; any other language falls back to English. For example,
	     // "de" becomes "en".
	     if (!DaGame.deviceLanguage.equals("en") && !DaGame.deviceLanguage.equals("it")) DaGame.deviceLanguage = "en";
	     
	     controller = new LoginController();
	     
	     // Controllo qualit√† della connessione
	     NetworkInfo info = Connectivity.getNetworkInfo(SplashScreenActivity.this);
	     // An offline or very slow connection skips the version check entirely. The only way out
	     // of the dialog is closing the activity.
	     if(!Connectivity.isConnected(SplashScreenActivity.this) || Connectivity.isConnectionVerySlow(info.getType(), info.getSubtype())){
	     	// Connessione assente
			final Dialog dialog = new Dialog(SplashScreenActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dialog.setContentView(R.layout.alert_errore);
			
			TextView t1 = (TextView) dialog.findViewById(R.id.titolo);
			// Definisco la stringa del titolo
			t1.setText(Html.fromHtml(getString(R.string.alertAttenzione)));

		    TextView t2 = (TextView) dialog.findViewById(R.id.messaggio);
		    t2.setText(getString(R.string.connessioneAssente));
	 
			// Not cancelable, and the key listener below consumes every key. So the OK button and
			// Back are the only exits, and both finish the splash.
			dialog.setCancelable(false);
			final TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
			dialogButtonOK.setText("OK");
			// if button is clicked, close the custom dialog
			dialogButtonOK.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog.dismiss();	
		        		
		        	finish();
		        }
			});
			
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			    @Override
			    public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
			        if (keyCode == KeyEvent.KEYCODE_BACK) {                
			        	dialog.dismiss();
			        	
			        	finish();
			        }
			        // Returning true for every key code swallows all keys, not just Back.
			        return true;
			    }
			});
			dialog.show();
			
			DeiduitUtil.setFullScreen(dialog, SplashScreenActivity.this, 90, 50);
			
	    }
	    else{
	    	// Reset before the lookup so that a NameNotFoundException leaves the value at 0.
	    	versionCode = 0;
	        PackageManager manager = this.getPackageManager();

	        try {
	            PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
	            versionCode = packageInfo.versionCode;
	        } catch (NameNotFoundException e) {
	            e.printStackTrace();
	        }
	
	        // Chiamo un task che esegue il controllo sul versionecode
	        new CheckVersionCode().execute();
	    }
	}

	@Override
	protected void onDestroy() {
		// A splash left within SPLASH_TIME_OUT starts no login and opens no screen.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		DaGame.currentLocation = location;
	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Logs in with the saved Facebook id and DaGame.deviceId. It fetches the unread-message count
	 * and the user status only when DaGame.userid is positive. The fields are written in
	 * doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread after the
	 * background work completes.
	 */
	class AttemptLoginByFbId extends AsyncTask<String, String, String> {

	    private LoginResultDTO result;
	    private SituazioneUtenteDTO situazioneUtenteDTO;
	    /**
	     * Copied into DaGame.nuoviMessaggi only on the "000" path.
	     */
	    private long totNuoviMessaggi;
	    
	    // assume no problems in methods
	    private boolean problemi;
	    
	    @Override
	    protected void onPreExecute() {
	        problemi=false;
	    }
	 
	    
	    /**
		* Method for server connection
		**/
		@Override
		protected String doInBackground(String... params) {
		    
		    // Which outcome follows depends on where an exception hits. If the login call throws,
		    // result stays null, which leads to logout and the intro. If a later call throws,
		    // result is set and problemi is true, which shows the connection-error dialog.
		    try {
		         // DaGame.userid, checked right after this call, was set by the Runnable from the
		         // saved KEY_ID (default "0") before this task started. A value of 0 or less takes
		         // the intro branch.
		         result = controller.effettuaLoginByFbId(facebookId,DaGame.deviceId);
		         
		         if (DaGame.userid>0){  						 				
					totNuoviMessaggi = controller.getNumeroMessaggiNonLetti(DaGame.userid);

					situazioneUtenteDTO = controller.getSituazioneUtente(DaGame.userid);
		         }
		         else{
					// se l'utente non ha effettuato la registrazione per il gioco, lo mando in un intro
					Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
					SplashScreenActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
		         }
		    } catch (UnsupportedEncodingException e) {
		    	problemi = true;
	        }
		    catch (ClientProtocolException e) {
		    	problemi = true;
	        }
		    catch(SocketTimeoutException e) {
		    	problemi = true;
		    }
		    catch(ConnectTimeoutException e) {
		    	problemi = true;
		    }
		    // onPostExecute reads the result field itself, so this return value only mirrors it.
		    return result != null ? result.getErrorCode() : null;
		}


	    @Override
	    protected void onPostExecute(String esito) {
	    	
	    	// Outcomes: a null result logs out of Facebook and opens Intro. A communication error
	    	// logs out and shows the connection error over the splash. Code "000" opens Main. Any
	    	// other code logs out and opens Intro.
	    	if(result!=null){
	    		if(!problemi){
	    			if("000".equals(result.getErrorCode())){   				
			        	
			        	// Re-initialises the SDK and registers empty login callbacks on a
			        	// CallbackManager that is created inline and not stored.
			        	FacebookSdk.sdkInitialize(getApplicationContext());
			        	LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {

			     			@Override
			     			public void onSuccess(LoginResult arg0) {
			     			}

			     			@Override
			     			public void onError(FacebookException arg0) {
			     			}

			     			@Override
			     			public void onCancel() {
			     			}
			     		});						    	

  						// Published in static DaGame before MainActivity is started.
  						DaGame.nuoviMessaggi=totNuoviMessaggi;
	    				
	    				// stop animation
	    				pb.clearAnimation();
			    		
			    		Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
						SplashScreenActivity.this.startActivity(intent);
						finish();
	    			}
	    			else{
	    				// il login fallisce, forzo il logout a facebook
			        	LoginManager.getInstance().logOut();
	    				
	    				// With DaGame.userid at 0, doInBackground has already opened the intro and
	    				// finished the splash.
	    				if (!isFinishing()) {
							Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
							SplashScreenActivity.this.startActivity(intent);
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							finish();
	    				}
	    			}
	    		}
	    		else{
					// errore di comunicazione, forzo il logout a facebook
		        	LoginManager.getInstance().logOut();
		        	showAlertErrore(getString(R.string.connessioneErrore));
	    		}
	    	}
	    	else{
	    		LoginManager.getInstance().logOut();

				Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
				SplashScreenActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
	    	}	
		}    	    
	}
    
    /**
     * Background Task che implementa i check sulla versione
     */
    private class CheckVersionCode extends AsyncTask<String, String, String> {

    	/**
    	 * Parameter rows from the server. Only the first row's "valore" entry is read, as the
    	 * remote version code.
    	 */
    	private ArrayList<HashMap<String,String>> result;

    	// assume no problems in methods
	    private boolean problemi;    	
    	
		@Override
		protected void onPreExecute() {	
			problemi = false;
		}

		@Override
		protected String doInBackground(String... args) {

			HomeController controller = new HomeController();
			
			try {
				result = controller.getListaParametri();
			} catch (UnsupportedEncodingException e) {
		    	problemi = true;
			} catch (ClientProtocolException e) {
		    	problemi = true;
	        }
		    catch(SocketTimeoutException e) {
		    	problemi = true;
		    }
		    catch(ConnectTimeoutException e) {
		    	problemi = true;
		    }
				  
			// The constant "OK" is ignored; onPostExecute decides from result and problemi.
			return "OK";
		}

		@Override
		protected void onPostExecute(String esito) {
			
			// A caught exception in doInBackground leaves result null, so a communication failure
			// also ends up in this dialog.
			if (result == null || result.size()==0) {
				final Dialog dialog = new Dialog(SplashScreenActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.alert_errore);

				TextView t1 = (TextView) dialog.findViewById(R.id.titolo);
				// Definisco la stringa del titolo
				t1.setText(Html.fromHtml(getString(R.string.alertAttenzione)));

				TextView t2 = (TextView) dialog.findViewById(R.id.messaggio);
				t2.setText(getString(R.string.connessioneErrore));
				dialog.setCancelable(false);
				final TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
				dialogButtonOK.setText("OK");
				// if button is clicked, close the custom dialog
				dialogButtonOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				// The dialog is shown only while the activity is not already finishing.
				if (!isFinishing()) {
					dialog.show();
				}

				DeiduitUtil.setFullScreen(dialog, SplashScreenActivity.this, 90, 50);

				dialog.setOnKeyListener(new Dialog.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {                
							dialog.dismiss();
							finish();
						}
						return true;
					}
				});
			}
			else{
				if ( !problemi){

			        // Any mismatch, higher or lower, opens the store dialog. For example,
			        // installed 42 with "valore" "42" continues to login, while "43" or "41" does
			        // not.
			        int valoreVersionCode = Integer.parseInt(result.get(0).get("valore"));

			        if (versionCode==valoreVersionCode){
			        	// The handler is assigned only on a version match. This is the only case
			        	// in which onDestroy has a pending callback to drop.
			        	handler=new Handler();
				        final Runnable r=new Runnable() {
				            public void run() {
				            		SharedPreferences settings = getSharedPreferences(DatiSessione.PREFS_NAME, Context.MODE_PRIVATE);
				            		// With no saved session, KEY_ID falls back to "0", so
				            		// DaGame.userid becomes 0.
				            		DaGame.userid = Integer.parseInt(settings.getString(DatiSessione.KEY_ID,"0"));
					        		username = settings.getString(DatiSessione.KEY_USERNAME,"");
					        		password = settings.getString(DatiSessione.KEY_PASSWORD,"");
					        		facebookId = settings.getString(DatiSessione.KEY_FACEBOOKID,"");
					            	// A saved Facebook id takes priority over username and
					            	// password. The password path needs both values non-empty.
					            	// Otherwise the Facebook session is logged out and the intro
					            	// opens.
					            	if (facebookId!=null && !"".equals(facebookId)){
					            		new AttemptLoginByFbId().execute();
						        	}			        		
			        				else if (username!=null && !"".equals(username) && password!=null && !"".equals(password)){
			        			 	   new AttemptLogin().execute();
			        				}
					        		else{
					        			// forzo il logout da facebook
							        	LoginManager.getInstance().logOut();
							        	
					        			// chiamata alla pagina di intro
					                    Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
							          	SplashScreenActivity.this.startActivity(intent);
							          	SplashScreenActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							          	finish();
					        		}
				            }
				        };
	
				        // Mostro Splash Screen per tot tempo
				        
				        handler.postDelayed(r, SPLASH_TIME_OUT);
			        	
			        
			        }
			        else{
						// Shows a dialog whose OK button opens the app's store page and closes the
						// splash.
						creaDialogPlaystore(SplashScreenActivity.this,getString(R.string.alertAttenzione),getString(R.string.vaiPlayStore),R.layout.alert_errore);
			        }
				}
				else{
					final Dialog dialog = new Dialog(SplashScreenActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					dialog.setContentView(R.layout.alert_errore);
					
					TextView t1 = (TextView) dialog.findViewById(R.id.titolo);
					// Definisco la stringa del titolo
					t1.setText(Html.fromHtml(getString(R.string.alertAttenzione)));

				    TextView t2 = (TextView) dialog.findViewById(R.id.messaggio);
				    t2.setText(getString(R.string.connessioneErrore));
					dialog.setCancelable(false);
					final TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButtonOK.setText("OK");
					// if button is clicked, close the custom dialog
					dialogButtonOK.setOnClickListener(new OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	dialog.dismiss();
				        	
							finish();
				        }
					});
		
					dialog.show();
					
					DeiduitUtil.setFullScreen(dialog, SplashScreenActivity.this, 90, 50);
				}
			}
	    }
	}
	



	/**
	 * Builds a non-cancelable dialog whose title and message are parsed as HTML. OK dismisses it,
	 * opens the store details page through ACTION_VIEW and finishes the splash. Back only
	 * dismisses and finishes, without opening anything. The context argument is used only to
	 * construct the Dialog; sizing uses this activity.
	 */
	private void creaDialogPlaystore(Context context,String titolo,String testo,int alertToShow){
		// creiamo un Dialog
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(alertToShow);

		TextView t1 = (TextView) dialog.findViewById(R.id.titolo);
		// Definisco la stringa del titolo
		t1.setText(Html.fromHtml(titolo));
		
	    TextView t2 = (TextView) dialog.findViewById(R.id.messaggio);
	    t2.setText(Html.fromHtml(testo));

		dialog.setCancelable(false);
		final TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		// The button label also goes through Html.fromHtml, unlike the literal "OK" used by the
		// other dialogs.
		dialogButtonOK.setText(Html.fromHtml(getString(R.string.alertBtnOk)));
		// if button is clicked, close the custom dialog
		dialogButtonOK.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        	
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	    	    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.nornero.deiduit&hl=it"));
	    	    startActivity(i);
	    	    
	    	    finish();
	        }
		});

		dialog.show();
		DeiduitUtil.setFullScreen(dialog, SplashScreenActivity.this, 90, 50);
	
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {                
		        	dialog.dismiss();
					
		        	finish();
		        }
		        return true;
		    }
		});
	}	
	
	/**
	 * Unlike the other dialogs, dismissing this one leaves the splash activity open: neither the
	 * button nor Back calls finish. The title and message are set as plain text, without HTML
	 * parsing.
	 */
	public void showAlertErrore(String messaggio) {

		final Dialog dialog = new Dialog(SplashScreenActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.alert_errore);
		
		TextView t1 = (TextView) dialog.findViewById(R.id.titolo);
		// Definisco la stringa del titolo
		t1.setText(getString(R.string.alertAttenzione));
		
	    TextView t2 = (TextView) dialog.findViewById(R.id.messaggio);
	    t2.setText(messaggio);

		dialog.setCancelable(false);
		final TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		dialogButtonOK.setText(getString(R.string.alertBtnOk));
		// Clearing the transformation method shows the label exactly as the string resource gives
		// it, with no transformation such as all caps.
		dialogButtonOK.setTransformationMethod(null);
		// if button is clicked, close the custom dialog
		dialogButtonOK.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        }
		});

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {                
		        	dialog.dismiss();
		        }
		        return true;
		    }
		});
		
		dialog.show();

		DeiduitUtil.setFullScreen(dialog, SplashScreenActivity.this, 90, 50);
	}

	/**
	 * Logs in with the saved username and password, plus DaGame.registrationId and
	 * DaGame.deviceId. Unlike the Facebook task, it fetches the unread count and user status with
	 * no check on DaGame.userid. The value passed is whatever the Runnable loaded from
	 * preferences.
	 */
	class AttemptLogin extends AsyncTask<String, String, String> {

	    private LoginResultDTO result;
	    private SituazioneUtenteDTO situazioneUtenteDTO;
	    private long totNuoviMessaggi;
	    
	    // assume no problems in methods
	    private boolean problemi;
	    
	    @Override
	    protected void onPreExecute() {
	    	problemi = false;
	    }
	 
	    
	    /**
		* Method for server connection
		**/
		@Override
		protected String doInBackground(String... params) {
		    
		    try {
		         result = controller.effettuaLogin(username,password,DaGame.registrationId,DaGame.deviceId);
		         
			     totNuoviMessaggi = controller.getNumeroMessaggiNonLetti(DaGame.userid);

			     situazioneUtenteDTO = controller.getSituazioneUtente(DaGame.userid);
		    } catch (UnsupportedEncodingException e) {
		    	problemi = true;
	        }
		    catch (ClientProtocolException e) {
		    	problemi = true;
	        }
		    catch(SocketTimeoutException e) {
		    	problemi = true;
		    }
		    catch(ConnectTimeoutException e) {
		    	problemi = true;
		    }
		    return result != null ? result.getErrorCode() : null;
		}


	    @Override
	    protected void onPostExecute(String esito) {
	    	
	    	// If a communication error occurs with a non-null result, the connection error is shown
	    	// over the splash. Unlike the Facebook path, a failed login here does not log out of
	    	// Facebook.
	    	if(result!=null){
	    		if(!problemi){
	    			// Code "000" opens MainActivity, exactly as in the Facebook task.
	    			if("000".equals(result.getErrorCode())){   				
			        	
			        	FacebookSdk.sdkInitialize(getApplicationContext());
			        	LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {

			     			@Override
			     			public void onSuccess(LoginResult arg0) {
			     			}

			     			@Override
			     			public void onError(FacebookException arg0) {
			     			}

			     			@Override
			     			public void onCancel() {
			     			}
			     		});						    	

  						DaGame.nuoviMessaggi=totNuoviMessaggi;
	    				
	    				// stop animation
	    				pb.clearAnimation();
			    		
			    		Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
						SplashScreenActivity.this.startActivity(intent);
						finish();
	    			}
	    			else{
						// se l'utente non ha effettuato la registrazione per il gioco, lo mando in un intro
						Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
						SplashScreenActivity.this.startActivity(intent);
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						finish();
	    			}
	    		}
	    		else{
	    			showAlertErrore(getString(R.string.connessioneErrore));
	    		}
	    	}
	    	else{
				// A null result, including one left by a failing login call, opens the intro
				// without showing an error.
				Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
				SplashScreenActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
	    	}	
	    }   
	    
	}
}
