/*
 * Drives MainActivity through its dialogs and checks what they show and which intents they start.
 * A test may swap the server data with restartServer, then starts the main activity through
 * TestSupport. shownDialog finds the wanted dialog among all shown ones, its buttons are clicked,
 * and the resulting intent is read with TestSupport.lastStarted. Calling lastStarted before an
 * action drains older intents, so the later wait or assertion sees only what that action started.
 */
package com.selsaro.ling2dworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.custom.MyBluetoothDialog;
import com.selsaro.ling2dworld.custom.MyCinemaUpdateDialog;
import com.selsaro.ling2dworld.custom.MyUpdateDialog;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The self-update, the About tab, the cinema button and the Bluetooth bar. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest extends AppTestBase {


	@Before
	public void resetState() {
		// These statics outlive one test, so each test starts with no update URL and no Bluetooth
		// connection.
		BaseApplication.UPDATE_URL = null;
		BaseApplication.mBluetoothConnect = false;
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The showing dialog of that type; the loading dialogs come and go beside it. */
	private Dialog shownDialog(Class<?> type) {
		// A one-element array lets the lambda hand back the dialog; the last showing match wins.
		Dialog[] found = new Dialog[1];
		TestSupport.waitFor("the dialog", () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (type.isInstance(dialog) && dialog.isShowing()) {
					found[0] = dialog;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void waitForInstaller(String file) {
		// Polls until the latest started activity is a view intent, then takes it.
		TestSupport.waitFor("the installer", () -> TestSupport.peekStarted() != null
				&& Intent.ACTION_VIEW.equals(TestSupport.peekStarted().getAction()));
		Intent install = TestSupport.lastStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), file), apk);
		// The app's own apk must be 200000 bytes long and any other file 250000.
		assertEquals(file.equals("VRMK.apk") ? 200000 : 250000, apk.length());
	}

	@Test
	public void aNewerVersionAtStartupBringsTheUpdateDialogAndUpdateInstallsIt() throws Exception {
		// Raising the server's version_code from 1 to 2 with status 0 makes the startup check show
		// an optional update.
		restartServer("\"version_code\": \"1\", \"update_status\": \"0\", \"desc\": \"Bug fixes\"",
				"\"version_code\": \"2\", \"update_status\": \"0\", \"desc\": \"Bug fixes\"");
		TestSupport.startMain();
		Dialog dialog = shownDialog(MyUpdateDialog.class);
		View root = dialog.getWindow().getDecorView();
		assertEquals(app.getString(R.string.found_new_version), text(root, R.id.name));
		assertEquals("Bug fixes", text(root, R.id.desc));
		assertEquals(View.VISIBLE, root.findViewById(R.id.desc).getVisibility());
		// Drains the intents of startup so the wait below sees only the installer.
		TestSupport.lastStarted();
		root.findViewById(R.id.sure).performClick();
		waitForInstaller("VRMK.apk");
	}

	@Test
	public void aForcedUpdateClosesTheAppOnCancel() throws Exception {
		// Status 1 marks the update as forced, so its cancel button finishes the activity.
		restartServer("\"version_code\": \"1\", \"update_status\": \"0\"",
				"\"version_code\": \"2\", \"update_status\": \"1\"");
		MainActivity main = TestSupport.startMain();
		shownDialog(MyUpdateDialog.class).findViewById(R.id.cannel).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutTabShowsLanguageAndVersionChecksForUpdatesAndOpensTheSite() throws Exception {
		MainActivity main = TestSupport.startMain();
		main.findViewById(R.id.manager).performClick();
		TestSupport.waitFor("the About tab", () -> main.findViewById(R.id.version_name) != null);
		View root = main.getWindow().getDecorView();
		assertEquals(app.getString(R.string.about), text(root, R.id.top_text));
		assertEquals("English", text(root, R.id.current_language));
		assertEquals("1.0.0", text(root, R.id.version_name));
		// With UPDATE_URL still null the check reports no update through a toast; once a URL is
		// set, the same click opens the update dialog.
		main.findViewById(R.id.check_version).performClick();
		assertEquals(app.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
		BaseApplication.UPDATE_URL = "http://127.0.0.1:18080/files/apk/com.selsaro.ling2dworld.apk";
		main.findViewById(R.id.check_version).performClick();
		shownDialog(MyUpdateDialog.class);
		TestSupport.lastStarted();
		main.findViewById(R.id.official_url).performClick();
		Intent site = TestSupport.lastStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.vendor.example/", site.getDataString());
	}

	/**
	 * Registers the package at that version code with a launcher activity, so the app counts as
	 * installed and can be launched.
	 */
	private void installCinema(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.selsaro.lingcinema";
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
		TestSupport.addLauncher("com.selsaro.lingcinema", "com.selsaro.lingcinema.MainActivity");
	}

	@Test
	public void theCinemaButtonOffersToInstallTheMissingApp() throws Exception {
		MainActivity main = TestSupport.startMain();
		// With no cinema package installed, the button offers an install.
		main.findViewById(R.id.lingjing).performClick();
		Dialog dialog = shownDialog(MyCinemaUpdateDialog.class);
		assertEquals(app.getString(R.string.intall_cinema), text(dialog.getWindow().getDecorView(), R.id.name));
		TestSupport.lastStarted();
		dialog.findViewById(R.id.sure).performClick();
		waitForInstaller("lingcinema.apk");
		// a failed download installs nothing, not even the file the last one left
		BaseApplication.CINEMA_UPDATE_URL = "http://127.0.0.1:18080/files/apk/com.example.missing.apk";
		main.findViewById(R.id.lingjing).performClick();
		shownDialog(MyCinemaUpdateDialog.class).findViewById(R.id.sure).performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		// The latest dialog after the confirm is the download progress dialog, which closes when
		// the download fails.
		TestSupport.waitFor("the download dialog to close", () -> !download.isShowing());
		assertNull(TestSupport.peekStarted());
	}

	@Test
	public void theCinemaButtonOffersTheUpdateWhenTheServerHasANewerVersion() throws Exception {
		// Version 1 is older than what the server lists, so the button offers an update instead.
		installCinema(1);
		MainActivity main = TestSupport.startMain();
		main.findViewById(R.id.lingjing).performClick();
		Dialog dialog = shownDialog(MyCinemaUpdateDialog.class);
		assertEquals(app.getString(R.string.update_cinema), text(dialog.getWindow().getDecorView(), R.id.name));
	}

	@Test
	public void theCinemaButtonAsksForBluetoothUnlessConnectedOrToldNotTo() throws Exception {
		// Version 2 needs no update, so the button moves on to the Bluetooth question.
		installCinema(2);
		MainActivity main = TestSupport.startMain();
		TestSupport.lastStarted();
		main.findViewById(R.id.lingjing).performClick();
		Dialog dialog = shownDialog(MyBluetoothDialog.class);
		dialog.findViewById(R.id.sure).performClick();
		assertEquals("android.settings.BLUETOOTH_SETTINGS", TestSupport.lastStarted().getAction());
		main.findViewById(R.id.lingjing).performClick();
		// attention_again stores ATTENTION_AGAIN as true, after which the button launches the
		// cinema without asking.
		shownDialog(MyBluetoothDialog.class).findViewById(R.id.attention_again).performClick();
		assertTrue(new SharedPreferencesUtil(app).getBooleanData("ATTENTION_AGAIN", false));
		main.findViewById(R.id.lingjing).performClick();
		assertEquals("com.selsaro.lingcinema", TestSupport.lastStarted().getComponent().getPackageName());

		// With the preference reset, only the ACL_CONNECTED broadcast setting mBluetoothConnect
		// keeps the dialog away.
		new SharedPreferencesUtil(app).saveBooleanData("ATTENTION_AGAIN", false);
		TestSupport.deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		assertTrue(BaseApplication.mBluetoothConnect);
		main.findViewById(R.id.lingjing).performClick();
		assertEquals("com.selsaro.lingcinema", TestSupport.lastStarted().getComponent().getPackageName());
	}

	@Test
	public void theBluetoothBarOpensTheBluetoothSettings() throws Exception {
		MainActivity main = TestSupport.startMain();
		TestSupport.lastStarted();
		main.findViewById(R.id.bluetooth_layout).performClick();
		assertEquals("android.settings.BLUETOOTH_SETTINGS", TestSupport.lastStarted().getAction());
		assertTrue(BaseApplication.mClickBluetoothConnect);
	}
}
