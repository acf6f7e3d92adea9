/*
 * Runs the app's startup under Robolectric against the local test server and records what the user
 * would see. GuideActivity is started first and its delayed work is let run. The intent it started
 * is then used to build MainActivity. The text of both screens and of any open dialog is printed,
 * and the main screen is drawn into a PNG.
 */
package com.selsaro.ling2dworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selsaro.ling2dworld.activity.GuideActivity;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not one of the tests (its name is outside surefire's patterns): the store-server
 * stand-in on loopback, the launcher GuideActivity, then MainActivity through its startup; prints
 * the screen's text and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		HttpServer server = TestSupport.startServer(TestSupport.DATA);
		try {
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().visible().get();
			System.out.println("== GuideActivity ==\n" + TestSupport.shownText(guide.getWindow().getDecorView()));
			// Two seconds of looper time let the guide start the next activity, which
			// getNextStartedActivity then returns.
			TestSupport.idleFor(2000);
			MainActivity main = Robolectric
					.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity())
					.setup().visible().get();
			// initView after 100 ms, the requests, the dialog closed after 1.5 s
			for (int i = 0; i < 40; i++) {
				// Each pass advances the looper by 100 ms and sleeps 50 ms of real time so the
				// request threads can answer; 40 passes cover 4 s of looper time.
				TestSupport.idleFor(100);
				Thread.sleep(50);
			}
			View screen = main.getWindow().getDecorView();
			System.out.println("== MainActivity ==\n" + TestSupport.shownText(screen));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== Dialog ==\n" + TestSupport.shownText(dialog.getWindow().getDecorView()));
			}
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote target/start-screen.png");
		} finally {
			server.stop(0);
		}
	}
}
