/*
 * Exercises the download flow end to end against the local server. A click in a grid writes a
 * command that DownloadManager sends to DownloadService. runService replays those commands into
 * one service instance, and the tests then poll the provider row with waitForType and the grid's
 * labels with cell until the expected state shows. Rows for the download and install tabs are also
 * written straight into MyDownloadProvider with insertRow, so those tabs can be checked without a
 * real download. The download_type values seen here are 1 after a click, 4 while downloading, 8
 * when paused, 64 on failure, 128 when done, 256 while unpacking and 512 once installed.
 */
package com.selsaro.ling2dworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selsaro.ling2dworld.activity.DetailActivity;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.custom.MyGridView;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.download.DownloadService;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.model.ItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;

/** Downloads through DownloadService, the download tab and the install tab. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {

	/**
	 * Built from the first command and reused for later ones, as the system keeps a single running
	 * service.
	 */
	private DownloadService service;

	/** Hands the service the commands that DownloadManager started it with, as the system does. */
	private void runService() {
		// Loops until every service start recorded by the shadow application has been handled.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(DownloadService.class, i).create().get();
			}
			service.onStartCommand(i, 0, 1);
		}
	}

	private void waitForType(String appId, String type) {
		// column returns the row's value as a string, or null once the row is gone.
		TestSupport.waitFor("type " + type, () -> type.equals(TestSupport.column(appId, "download_type")));
	}

	/** A view of the row of that app, once the grid shows it. */
	private View cell(GridView grid, String appId, int id) {
		int[] at = { -1 };
		TestSupport.waitFor("the row of " + appId, () -> {
			for (int p = 0; p < grid.getCount(); p++) {
				Object item = grid.getItemAtPosition(p);
				if (item instanceof BaseModel && appId.equals(((BaseModel) item).app_id)) {
					at[0] = p;
				}
			}
			// getChildAt counts only the views on screen, so the row must be loaded and visible;
			// at position 7, with the first visible at 4, the cell is child 3.
			return at[0] >= 0 && at[0] >= grid.getFirstVisiblePosition() && at[0] <= grid.getLastVisiblePosition();
		});
		return grid.getChildAt(at[0] - grid.getFirstVisiblePosition()).findViewById(id);
	}

	private String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The game tab's first item with that file type. */
	private ItemModel gameItem(MyGridView grid, String ext) {
		// Positions before 4 are not looked at or cast to ItemModel.
		for (int p = 4; p < grid.getCount(); p++) {
			if (ext.equals(((ItemModel) grid.getItemAtPosition(p)).file_ext)) {
				return (ItemModel) grid.getItemAtPosition(p);
			}
		}
		throw new AssertionError("no " + ext);
	}

	private MyGridView gameTab(MainActivity main) {
		main.findViewById(R.id.game).performClick();
		// The tab is ready once the shown grid holds 16 items.
		TestSupport.waitFor("the games", () -> TestSupport.shownGrid(main).getCount() == 16);
		return TestSupport.shownGrid(main);
	}

	private byte[] served(String url) throws Exception {
		// Reads the file from the server directly, to compare with what the download wrote.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aGridRowDownloadsItsFileAndPauseAndContinueResumeIt() throws Exception {
		MainActivity main = TestSupport.startMain();
		MyGridView grid = gameTab(main);
		ItemModel item = gameItem(grid, "apk");
		cell(grid, item.app_id, R.id.iv_tj_zt).performClick();
		// The click alone sets type 1; nothing downloads until runService hands the command over.
		assertEquals("1", TestSupport.column(item.app_id, "download_type"));
		runService();
		waitForType(item.app_id, "128");
		File file = new File(TestSupport.column(item.app_id, "file_path"));
		byte[] whole = served(item.download_url);
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		// Both the total and the bytes received must equal the item's listed size.
		assertEquals(item.size, TestSupport.column(item.app_id, "total"));
		assertEquals(item.size, TestSupport.column(item.app_id, "current"));
		TestSupport.waitFor("the install label", () -> text(cell(grid, item.app_id, R.id.iv_tj_zt)).equals(app.getString(R.string.install)));

		// a transfer cut off half way: pause it, then continue from the bytes in the file
		try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
			// A 200000-byte file is cut to 100000 bytes, as if the transfer had stopped half way.
			cut.setLength(whole.length / 2);
		}
		ContentValues downloading = new ContentValues();
		// Type 4 is written by hand so the row shows as downloading, and a click on it pauses
		// rather than starts.
		downloading.put("download_type", 4);
		app.getContentResolver().update(MyDownloadProvider.URI_DOWNLOAD, downloading, "app_id=?", new String[] { item.app_id });
		TestSupport.waitFor("the downloading label", () -> text(cell(grid, item.app_id, R.id.iv_tj_zt)).equals(app.getString(R.string.downloading)));
		cell(grid, item.app_id, R.id.iv_tj_zt).performClick();
		// The pause is recorded as 8, and the label becomes continue once the service has handled
		// it.
		assertEquals("8", TestSupport.column(item.app_id, "download_type"));
		runService();
		TestSupport.waitFor("the continue label", () -> text(cell(grid, item.app_id, R.id.iv_tj_zt)).equals(app.getString(R.string.continues)));
		cell(grid, item.app_id, R.id.iv_tj_zt).performClick();
		runService();
		waitForType(item.app_id, "128");
		// The finished file must match the server's bytes again, so the resumed transfer neither
		// duplicated nor lost the first half.
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aFailedDownloadShowsFailedAndAClickRetries() throws Exception {
		MainActivity main = TestSupport.startMain();
		MyGridView grid = gameTab(main);
		String appId = gameItem(grid, "apk").app_id;
		// With the server down the request fails and the row goes to 64.
		server.stop(0);
		cell(grid, appId, R.id.iv_tj_zt).performClick();
		runService();
		waitForType(appId, "64");
		TestSupport.waitFor("the failed label", () -> text(cell(grid, appId, R.id.iv_tj_zt)).equals(app.getString(R.string.fail)));
		// The field is replaced so the @After step stops the new server.
		server = TestSupport.startServer(TestSupport.DATA);
		cell(grid, appId, R.id.iv_tj_zt).performClick();
		runService();
		waitForType(appId, "128");
	}

	@Test
	public void theDetailButtonDownloadsTheApp() {
		// The detail screen is opened straight from an intent carrying the app's id, name and
		// package.
		Intent intent = new Intent(app, DetailActivity.class).putExtra("id", "301").putExtra("name", "Frozen Tour")
				.putExtra("pack", "com.example.frozentour").putExtra("logo", "");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().visible().get();
		TextView button = (TextView) detail.findViewById(R.id.iv_detail_down);
		// The button gets its listener only once the detail is loaded.
		TestSupport.waitFor("the detail", () -> button.hasOnClickListeners());
		assertEquals(app.getString(R.string.download), text(button));
		button.performClick();
		runService();
		waitForType("301", "128");
		TestSupport.waitFor("the install label", () -> text(button).equals(app.getString(R.string.install)));
		// The total column holds the byte count recorded for the finished download.
		assertEquals("274403", TestSupport.column("301", "total"));
	}

	/**
	 * Writes a download row directly; is_install is 1 only for type 512, and every row has 100000
	 * of 200000 bytes at 12288 bytes per second.
	 */
	private void insertRow(String appId, String pkg, int type, String ext, String path, String version) {
		ContentValues values = new ContentValues();
		values.put("app_id", appId);
		values.put("name", "App " + appId);
		values.put("pkg_name", pkg);
		values.put("download_type", type);
		values.put("file_ext", ext);
		values.put("file_path", path);
		values.put("download_url", "http://127.0.0.1:18080/files/apk/" + pkg + ".apk");
		values.put("version", version);
		values.put("d_version", version);
		values.put("is_update", "0");
		values.put("is_install", type == 512 ? "1" : "0");
		values.put("total", 200000);
		values.put("current", 100000);
		values.put("speed", 12288);
		app.getContentResolver().insert(MyDownloadProvider.URI_DOWNLOAD, values);
	}

	@Test
	public void theDownloadTabShowsProgressSpeedAndCountAndDeletesThroughItsDialog() {
		MainActivity main = TestSupport.startMain();
		insertRow("201", "com.example.a", 4, "apk", "/x/a.apk", "1");
		insertRow("202", "com.example.b", 128, "apk", "/x/b.apk", "1");
		main.findViewById(R.id.download).performClick();
		GridView grid = (GridView) main.findViewById(R.id.grid_manager_download);
		// Sizes are shown in K of 1024 bytes, rounded: 100000 / 1024 = 97.7 gives 98 and 200000 /
		// 1024 = 195.3 gives 195, while 12288 / 1024 gives the 12K/s speed.
		assertEquals("98K/195K", text(cell(grid, "201", R.id.tv_num)));
		assertEquals("12K/s", text(cell(grid, "201", R.id.tv_speed)));
		assertEquals(app.getString(R.string.downloading), text(cell(grid, "201", R.id.iv_dxz_zt)));
		TextView badge = (TextView) main.findViewById(R.id.download_number);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Only row 201 counts for the badge, since row 202 is already at 128.
		assertEquals("1", text(badge));

		cell(grid, "201", R.id.iv_logo).performClick();
		// Confirming the delete first sets the row back to 1, and the row is gone from the
		// provider after a second of looper time.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		assertEquals("1", TestSupport.column("201", "download_type"));
		TestSupport.idleFor(1000);
		assertEquals(null, TestSupport.column("201", "download_type"));
		TestSupport.waitFor("the empty list", () -> grid.getChildCount() == 0);
		assertEquals(View.GONE, badge.getVisibility());
	}

	private GridView installTab(MainActivity main) {
		main.findViewById(R.id.download).performClick();
		// A 100 ms idle lets the download tab settle before the install sub-tab is chosen.
		TestSupport.idleFor(100);
		main.findViewById(R.id.install_manager).performClick();
		return (GridView) main.findViewById(R.id.grid_manager_install);
	}

	@Test
	public void theInstallTabInstallsAnApkAndAZip() throws Exception {
		MainActivity main = TestSupport.startMain();
		MyGridView games = gameTab(main);
		ItemModel zip = gameItem(games, "zip");
		cell(games, zip.app_id, R.id.iv_tj_zt).performClick();
		runService();
		waitForType(zip.app_id, "128");
		File archive = new File(TestSupport.column(zip.app_id, "file_path"));
		// A one-byte file is enough, as only the intent's path is checked.
		File apk = new File(TestSupport.context().getCacheDir(), "a.apk");
		Files.write(apk.toPath(), new byte[] { 1 });
		insertRow("201", "com.example.a", 128, "apk", apk.getPath(), "1");
		GridView grid = installTab(main);
		TestSupport.lastStarted();
		cell(grid, "201", R.id.iv_xz_zt).performClick();
		Intent install = TestSupport.lastStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		cell(grid, zip.app_id, R.id.iv_xz_zt).performClick();
		// The row reads 256 right after the click, as it does while the zip is being unpacked.
		assertEquals("256", TestSupport.column(zip.app_id, "download_type"));
		waitForType(zip.app_id, "128");
		TestSupport.waitFor("the installer", () -> TestSupport.peekStarted() != null);
		install = TestSupport.lastStarted();
		// The zip holds an apk named after the package, which lands in the pack folder beside the
		// archive; the archive itself must be gone.
		File extracted = new File(archive.getParent() + "/" + zip.pack + "/" + zip.pack + ".apk");
		assertEquals(extracted.getPath(), install.getData().getPath());
		assertFalse(archive.exists());
		assertTrue(extracted.length() > 0);
	}

	@Test
	public void theInstallTabDeletesAPackageUninstallsAndOpensAnApp() throws Exception {
		MainActivity main = TestSupport.startMain();
		File apk = new File(TestSupport.context().getCacheDir(), "a.apk");
		Files.write(apk.toPath(), new byte[] { 1 });
		insertRow("201", "com.example.a", 128, "apk", apk.getPath(), "1");
		insertRow("202", "com.example.b", 512, "apk", "/x/b.apk", "1");
		// The launcher entry lets a click on the installed row's logo open the app.
		TestSupport.addLauncher("com.example.b", "com.example.b.Main");
		GridView grid = installTab(main);
		TestSupport.lastStarted();
		cell(grid, "202", R.id.iv_logo).performClick();
		assertEquals("com.example.b", TestSupport.lastStarted().getComponent().getPackageName());

		// On an installed row this button asks to uninstall, and confirming sends ACTION_DELETE
		// for the package.
		cell(grid, "202", R.id.iv_xz_zt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		Intent uninstall = TestSupport.lastStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.b", uninstall.getDataString());

		cell(grid, "201", R.id.iv_logo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		// Deleting a finished download sets the row back to 1 and removes its file.
		assertEquals("1", TestSupport.column("201", "download_type"));
		assertFalse(apk.exists());
	}

	@Test
	public void theInstallTabUpdatesAnAppTheServerHasANewerVersionOf() {
		MainActivity main = TestSupport.startMain();
		// Star Runner is at version 3 on the server
		insertRow("101", "com.example.starrunner", 512, "apk", "/x/s.apk", "1");
		GridView grid = installTab(main);
		// After the install tab opens, the row is marked for update and takes version 3 from the
		// server.
		TestSupport.waitFor("the update mark", () -> "1".equals(TestSupport.column("101", "is_update")));
		assertEquals("3", TestSupport.column("101", "version"));
		TestSupport.waitFor("the update button", () -> cell(grid, "101", R.id.iv_gx_zt).getVisibility() == View.VISIBLE);
		cell(grid, "101", R.id.iv_gx_zt).performClick();
		assertEquals("1", TestSupport.column("101", "download_type"));
		runService();
		waitForType("101", "128");
		TestSupport.lastStarted();
		// The install button is waited for through the model in its tag, which turns 128 once the
		// grid has reloaded.
		TestSupport.waitFor("the install button", () -> ((BaseModel) cell(grid, "101", R.id.iv_xz_zt).getTag()).info.DownloadType == 128);
		assertEquals(View.VISIBLE, cell(grid, "101", R.id.iv_xz_zt).getVisibility());
		cell(grid, "101", R.id.iv_xz_zt).performClick();
		Intent install = TestSupport.lastStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(TestSupport.column("101", "file_path"), install.getData().getPath());
		// The PACKAGE_ADDED broadcast for the package turns the row to 512 and keeps its pkg_name.
		TestSupport.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starrunner")));
		assertEquals("512", TestSupport.column("101", "download_type"));
		assertEquals("com.example.starrunner", TestSupport.column("101", "pkg_name"));
	}
}
