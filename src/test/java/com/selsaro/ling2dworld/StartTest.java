/*
 * Drives the app's entry screens and its receivers and providers under Robolectric, with the local
 * store server answering. Most checks read the download and cache tables rather than views,
 * because those tables are where startup and the broadcasts leave their effects. Each test follows
 * the same order. It seeds state (shared preferences, cache rows, download rows or installed
 * packages). It then starts a screen or sends a broadcast. Finally it advances the main looper
 * with TestSupport.idleFor, or polls with TestSupport.waitFor. TestSupport.column returns every
 * value as a string, so download states such as 512 are compared as text.
 */
package com.selsaro.ling2dworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.selsaro.ling2dworld.activity.GuideActivity;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.db.BaseCacheService;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.model.ItemModel;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import storeserver.StoreServer;

/** The guide screen, MainActivity's startup, quitting, the broadcasts and the providers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {


	/**
	 * Counts the item cache by listing every app id, so 0 means the cache has been emptied.
	 */
	private int cachedRows() {
		return new BaseCacheService(app).queryAllAppId().size();
	}

	@Test
	public void guideShowsVersionClearsCachesAndOpensMainAfterTwoSeconds() {
		ItemModel item = new ItemModel();
		item.app_id = "201";
		item.cate_id = "4";
		// One cached row gives the clearing something to remove; with an empty cache the wait
		// below would pass at once and prove nothing.
		new BaseCacheService(app).save(item);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals("1.0.0", ((TextView) guide.findViewById(R.id.lingworld_version)).getText().toString());
		TestSupport.waitFor("the caches cleared", () -> cachedRows() == 0);
		// Two seconds of looper time is what the switch to MainActivity needs; with a shorter idle
		// lastStarted finds no started activity and returns null.
		TestSupport.idleFor(2000);
		assertEquals(MainActivity.class.getName(), TestSupport.lastStarted().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void guideKeepsTheCachesOffline() throws Exception {
		// With no active network the guide must leave the cache alone, the opposite of the test
		// above.
		TestSupport.offline();
		ItemModel item = new ItemModel();
		item.app_id = "201";
		new BaseCacheService(app).save(item);
		Robolectric.buildActivity(GuideActivity.class).setup();
		// A real sleep followed by a looper idle gives any background clearing time to finish and
		// post back, so a count of 1 shows that nothing was cleared, not that the clearing was
		// still running.
		Thread.sleep(200);
		TestSupport.idleFor(100);
		assertEquals(1, cachedRows());
	}

	@Test
	public void firstRunShowsTheTabsAndStoresInstalledStoreAppsAsInstalled() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.starrunner";
		shadowOf(app.getPackageManager()).installPackage(info);
		// PHONE_INFO is static and outlives each test, so it is emptied first; index 0 is then the
		// phone/info request made by this startup.
		StoreServer.PHONE_INFO.clear();
		MainActivity main = TestSupport.startMain();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "selsaro/ling2dworld").isDirectory());
		assertEquals("com.selsaro.ling2dworld", StoreServer.PHONE_INFO.get(0).get("pack"));
		// locale en-US, nothing stored: English
		assertEquals("ENGLISH", new SharedPreferencesUtil(app).getStringData("LANGUAGE"));
		for (int id : new int[] { R.id.recommend, R.id.game, R.id.experience, R.id.download, R.id.manager }) {
			assertTrue(main.findViewById(id).isShown());
		}
		// The installed-app row is written after startup, hence the wait; 512 is the state that
		// the package-added broadcast test below also gives an installed app.
		TestSupport.waitFor("the installed app's row", () -> "512".equals(TestSupport.column("101", "download_type")));
		assertEquals("com.example.starrunner", TestSupport.column("101", "pkg_name"));
		// The default of true passed here is what would come back if startup had not stored false
		// after the first run.
		assertFalse(new SharedPreferencesUtil(app).getBooleanData("FIRSTLOGIN", true));
	}

	@Test
	public void laterRunMarksInterruptedDownloadsPausedAndExtractionsDone() {
		// A returning user with Chinese chosen, so startup takes the later-run path and the tab
		// title is in Chinese.
		new SharedPreferencesUtil(app).saveBooleanData("FIRSTLOGIN", false);
		new SharedPreferencesUtil(app).saveStringData("LANGUAGE", "SIMPLIFIED_CHINESE");
		// Pairs of app_id and download_type: startup turns 4 and 2 into 8 (paused) and 256 into
		// 128 (extracted), and leaves 128 as it is.
		String[][] rows = { { "201", "4" }, { "202", "2" }, { "203", "256" }, { "204", "128" } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("app_id", row[0]);
			values.put("download_type", Integer.valueOf(row[1]));
			app.getContentResolver().insert(MyDownloadProvider.URI_DOWNLOAD, values);
		}
		MainActivity main = TestSupport.startMain();
		assertEquals("推荐", ((TextView) main.findViewById(R.id.top_text)).getText().toString());
		assertEquals("8", TestSupport.column("201", "download_type"));
		assertEquals("8", TestSupport.column("202", "download_type"));
		assertEquals("128", TestSupport.column("203", "download_type"));
		assertEquals("128", TestSupport.column("204", "download_type"));
		// the lists follow the table, without stale rows, and again after a pause
		TestSupport.idleFor(100);
		// Both lists come out empty, since no row is left in state 4 or 256.
		assertTrue(main.mDownloadLists.isEmpty());
		assertTrue(main.mUnExtractLists.isEmpty());
		// The pause and resume check that mDownloadLists still follows the table afterwards: row
		// 205, inserted in state 4, must be its only entry.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		ContentValues values = new ContentValues();
		values.put("app_id", "205");
		values.put("download_type", 4);
		app.getContentResolver().insert(MyDownloadProvider.URI_DOWNLOAD, values);
		TestSupport.idleFor(100);
		assertEquals(1, main.mDownloadLists.size());
	}

	@Test
	public void backTwiceWithinTwoSecondsQuits() {
		MainActivity main = TestSupport.startMain();
		// The first back press only shows the toast and leaves the activity running.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.double_back_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// The second press ends in System.exit. This manager throws from checkExit, which keeps
		// the JVM alive and carries the status out in the message. Its empty checkPermission
		// allows everything, including putting the old manager back in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored on every path, so that later tests never run under the throwing manager.
			System.setSecurityManager(before);
		}
		// The activity is already finishing although the exit threw, so finish() runs before
		// System.exit.
		assertTrue(main.isFinishing());
	}

	private Intent recent(int appId, String name, String pkg) {
		// The action and extras of the broadcast that the recent-program receiver handles.
		return new Intent("com.wasd.vrmk2.start.recent.program.receiver").putExtra("appId", appId)
				.putExtra("name", name).putExtra("pkgName", pkg).putExtra("logoLocal", "/sdcard/x.png");
	}

	@Test
	public void recentProgramBroadcastKeepsOneRowPerPackage() {
		app.sendBroadcast(recent(7, "Old", "com.example.a"));
		// The 1100 ms idles let each batch be handled before the next; the second broadcast for
		// package a must replace the name the first one stored.
		TestSupport.idleFor(1100);
		app.sendBroadcast(recent(7, "New", "com.example.a"));
		app.sendBroadcast(recent(8, "Other", "com.example.b"));
		// A null name stores nothing, so three packages give a count of 2.
		app.sendBroadcast(recent(9, null, "com.example.c"));
		TestSupport.idleFor(1100);
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.wasd.vrmk2/program"),
				new String[] { "name", "pkg_name" }, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("New", c.getString(0));
		c.close();
		// A path the provider does not know gives null instead of a cursor.
		assertNull(app.getContentResolver().query(Uri.parse("content://com.wasd.vrmk2/other"), null, null, null, null));
	}

	@Test
	public void packageBroadcastsMoveTheRowToInstalledAndBack() {
		ContentValues values = new ContentValues();
		values.put("app_id", "201");
		values.put("pkg_name", "com.example.a");
		values.put("download_type", 128);
		app.getContentResolver().insert(Uri.parse("content://com.vrmk2/download"), values);
		// the system delivers these to the manifest's receiver
		TestSupport.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a")));
		assertEquals("512", TestSupport.column("201", "download_type"));
		assertEquals("1", TestSupport.column("201", "is_install"));
		TestSupport.deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a")));
		// Removal drops the row to 1 with is_install 0, not back to 128.
		assertEquals("1", TestSupport.column("201", "download_type"));
		assertEquals("0", TestSupport.column("201", "is_install"));
	}
}
