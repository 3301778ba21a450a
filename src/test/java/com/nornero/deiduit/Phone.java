package com.nornero.deiduit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornero.deiduit.model.DaGame;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part of running the app under Robolectric as a phone would: it opens the screens
 * that the app starts, lets the main looper's timers and the background tasks run, and reads
 * what a screen or a dialog shows. The app's own classes do the rest.
 */
public class Phone {

	/** The screen in front. */
	public Activity screen;
	/** Every screen opened, in order. */
	public final List<Activity> opened = new ArrayList<Activity>();

	public Phone() {
		TestServer.get();
		ShadowDialog.reset();
		// The phone is on Wi-Fi (Robolectric's default network is a slow EDGE one).
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Pictures from outside (Facebook's) are not fetched under the host: the loader gets none.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication())
					.imageDownloader((uri, extra) -> { throw new IOException("not fetched under the host: " + uri); }).build());
		}
		// A phone of its own, as the server takes few players a device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
		DaGame.deviceId = "";
		// An installed app is signed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] { new Signature("00") };
	}

	/** Opens a screen as the launcher or another app would. */
	public <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		screen = activity;
		opened.add(activity);
		return activity;
	}

	public <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Lets 100 ms pass: the main looper runs what is due, and the screens that were started open. */
	@SuppressWarnings("unchecked")
	public void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			try {
				open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the phone until the background tasks queued so far, which run one at a time, have ended and reported. */
	public void drain() {
		CountDownLatch over = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(over::countDown);
		until("the background tasks' end", () -> over.getCount() == 0);
		tick();
	}

	/** Runs the phone until the condition holds; fails after 15 s of the phone's time and the host's. */
	public void until(String what, BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			tick();
		}
		throw new AssertionError("not reached: " + what + "; in front: " + describe());
	}

	/** Runs the phone until a screen of this type is in front, and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T until(Class<T> type) {
		until(type.getSimpleName(), () -> type.isInstance(screen));
		return (T) screen;
	}

	/** Runs the phone until a dialog shows a text that holds this one, and returns the dialog. */
	public Dialog untilDialog(String text) {
		until("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)));
		return ShadowDialog.getLatestDialog();
	}

	public void click(int id) {
		screen.findViewById(id).performClick();
		tick();
	}

	public void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public void back() {
		screen.onBackPressed();
		tick();
	}

	/** The texts of the shown TextViews under the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public String describe() {
		return screen == null ? "nothing" : screen.getClass().getSimpleName() + " " + texts(screen.getWindow().getDecorView());
	}

	public String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Forgets the player kept in DaGame, as a new process would. */
	public static void newProcess() {
		DaGame.userid = 0;
		DaGame.username = null;
		DaGame.password = null;
		DaGame.facebookId = null;
	}
}
