/*
 * Static helpers the test classes share. They start the store server after preparing Robolectric's
 * storage, frame clock and providers, or start it on a copy of the data with texts replaced. They
 * also drive and poll the main looper, find shown views and read started activities and download
 * rows. The start must come before any screen is built, since it is the step that opens the
 * providers and pauses the Choreographer. The polling mixes real time with looper time, because
 * work off the main thread finishes in real time, while what it posts to the main looper runs only
 * when a test advances that looper.
 */
package com.selsaro.ling2dworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.custom.MyGridView;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/** Shared by the tests and the start: the store-server stand-in, storage and the main looper. */
public final class TestSupport {

	/**
	 * A relative path, resolved against the working directory, so tests must run where
	 * stubs/server is found.
	 */
	public static final File DATA = new File("stubs/server/store-data.json");

	private TestSupport() {
	}

	/** The stand-in on the port that the app's store_url setting names. */
	public static HttpServer startServer(File data) throws IOException {
		// Marked as mounted, so that the app can create its folder on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// frames wait for the clock, so that a smooth scroll can't run on at one instant
		ShadowChoreographer.setPaused(true);
		// as on a device, the providers (and so the database) are up before any screen
		RuntimeEnvironment.getApplication().getContentResolver()
				.query(MyDownloadProvider.URI_DOWNLOAD, null, null, null, null).close();
		return StoreServer.start(18080, data);
	}

	/** The stand-in on a copy of the data file with texts replaced (text, replacement, ...). */
	public static HttpServer startServer(String... replace) throws IOException {
		// A fresh temp directory receives the edited copy, plus a files link back to the real
		// placeholder folder, since StoreServer looks for files next to the data file it is given.
		File dir = Files.createTempDirectory("store").toFile();
		Files.createSymbolicLink(new File(dir, "files").toPath(), new File("stubs/server/files").getAbsoluteFile().toPath());
		File data = new File(dir, "store-data.json");
		String json = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
		// The pairs are applied in order, and String.replace changes every occurrence; an odd
		// number of arguments ends in ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replace.length; i += 2) {
			json = json.replace(replace[i], replace[i + 1]);
		}
		Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return startServer(data);
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for at most 15 s of real time. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The condition is checked before each round, so a true condition returns without running
		// anything. Each round advances the looper 20 ms and sleeps 20 ms, so looper time keeps
		// roughly in step with real time until the 15 s limit.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// the clock moves on too, so that time-based animations such as a smooth scroll end
			idleFor(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown TextViews under a view, one a line. */
	public static String shownText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is not VISIBLE ends the walk beneath it, so hidden subtrees add nothing;
		// empty TextViews add no line.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** MainActivity through its startup, up to the filled recommend grid and the closed dialog. */
	public static MainActivity startMain() {
		// visible() attaches the window, so that isShown works in shownGrid. The grid must hold
		// more than its 4 header entries, and the last 1600 ms of looper time are what the startup
		// dialog takes to close.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		idleFor(200);
		waitFor("the recommend grid", () -> shownGrid(main) != null && shownGrid(main).getCount() > 4);
		idleFor(1600);
		return main;
	}

	/** The grid of the tab shown now, or null. */
	public static MyGridView shownGrid(MainActivity main) {
		return find(main.findViewById(R.id.common_frame));
	}

	private static MyGridView find(View view) {
		// isShown needs the grid and all its ancestors to be visible, so grids of hidden tabs are
		// skipped; the walk is depth-first and the first match wins.
		if (view instanceof MyGridView && view.isShown()) {
			return (MyGridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MyGridView grid = find(((ViewGroup) view).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	/** The last activity started since the previous call, or null. */
	public static Intent lastStarted() {
		Application app = RuntimeEnvironment.getApplication();
		Intent last = null;
		// Drains Robolectric's started-activity queue, so a second call straight after returns
		// null; peekStarted reads without draining.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	/** A download row's column, or null when there is no such row. */
	public static String column(String appId, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MyDownloadProvider.URI_DOWNLOAD, new String[] { column }, "app_id=?",
				new String[] { appId }, null);
		try {
			// The first matching row's value comes back as a string, whatever the column's type,
			// so download_type 512 reads as "512"; the cursor is closed on every path.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The next activity started, left in the queue, or null. */
	public static Intent peekStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** Hands a system broadcast to the receivers registered for it, as the system does. */
	public static void deliver(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
		// Exactly one receiver must match, so a manifest that adds or drops a receiver for the
		// intent fails here; onReceive runs on the calling thread.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, intent);
	}

	/** No network connection from now on. */
	public static void offline() {
		// Nothing here restores the network, so it stays off for the rest of the test.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Lets the package manager find a launcher activity of that package. */
	public static void addLauncher(String pkg, String activity) {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = activity;
		// Only this exact MAIN/LAUNCHER intent for pkg resolves to the given activity.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
	}
}
