package com.nornero.deiduit;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nornero.deiduit.activities.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see the README): the game server's stand-in on loopback, then the app from
 * its launcher intent under Robolectric. Each screen that the app opens is printed with the texts
 * it shows and saved as a picture under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		Phone phone = new Phone();
		System.out.println("game server's stand-in at " + System.getProperty("deiduit.server"));
		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		File dir = new File("target/screens");
		dir.mkdirs();
		int shown = 0;
		Dialog dialog = null;
		for (int quiet = 0; quiet < 100; quiet++) {
			phone.tick();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (phone.opened.size() > shown) {
				for (int i = 0; i < 20; i++) {
					phone.tick();
				}
				shown = phone.opened.size();
				Activity screen = phone.screen;
				System.out.println("screen " + shown + ": " + phone.describe());
				save(screen.getWindow().getDecorView(), new File(dir, shown + "-" + screen.getClass().getSimpleName() + ".png"));
				quiet = 0;
			} else if (latest != null && latest != dialog && latest.isShowing()) {
				dialog = latest;
				System.out.println("dialog: " + Phone.texts(dialog.getWindow().getDecorView()));
				save(dialog.getWindow().getDecorView(), new File(dir, shown + "-dialog.png"));
				quiet = 0;
			}
		}
		System.out.println("in front at the end: " + phone.describe());
	}

	private static void save(View view, File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + file);
	}
}
