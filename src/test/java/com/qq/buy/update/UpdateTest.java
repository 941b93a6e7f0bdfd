/*
 * Checks the update flow against the test server: a @Before mounts external storage and seeds the
 * server's latest and minimum versions, then each test opens home or settings, answers the update
 * dialog and looks at what follows. Accepting downloads the package, which the test reads as a
 * zip, and asks the system to install it with an ACTION_VIEW Intent; the kept answer then shows in
 * the settings row, and a later accept reuses the same file. Refusing closes the screen only when
 * the minimum is above the app's version 13, and a check against an unreachable server is reported
 * by a toast.
 */
package com.qq.buy.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.main.ShadowManagedDialogs;
import com.qq.buy.main.more.SettingActivity;

/** The update check: at the home's start, from settings; its dialogs, the download and the kept answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class UpdateTest extends TestSupport {

	@Before
	public void sdcardAndSeed() throws Exception {
		// The download needs mounted storage to write the package to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// latest 14 above the app's 13 makes an update; minimum 10, at or below 13, keeps it
		// optional.
		versions(14, 10); // the app is version 13
	}

	/**
	 * Writes into the server's shared store, so the next check in the same test sees the new
	 * numbers without any restart.
	 */
	private static void versions(int latest, int minimum) throws Exception {
		JSONObject v = server.store.object("versions");
		v.put("latest", latest);
		v.put("minimum", minimum);
	}

	/** The showing dialog with this message. */
	private static AlertDialog dialog(String message) {
		// Waits up to 20 seconds, since the check goes to the server before the dialog appears.
		return waitShownAlert(message, 20000);
	}

	/** The install request the screen makes (the system installs), waited for. */
	private static Intent install(Activity a) {
		// A one-element array lets the lambda store what it finds.
		Intent[] asked = new Intent[1];
		Host.runUntil(() -> {
			Intent i;
			// Drains every started Intent on each poll and keeps the last ACTION_VIEW one, so
			// other screens that home starts cannot hide the install request.
			while ((i = shadowOf(a).getNextStartedActivity()) != null) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) {
					asked[0] = i;
				}
			}
			return asked[0] != null;
		}, 20000);
		// Stays null when no install request came within the wait.
		return asked[0];
	}

	private static String versionRow(Activity settings) {
		// The update row's description: the version name, or 有更新 once an update answer is kept.
		return ((TextView) settings.findViewById(R.id.setting_check_update).findViewById(R.id.description)).getText().toString();
	}

	@Test
	public void homeOffersTheUpdateAndAcceptDownloadsThePackage() throws Exception {
		MainHomeActivity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class));
		press(dialog("新版本：购物车体验优化"), DialogInterface.BUTTON_POSITIVE);
		Intent install = install(home);
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file name carries the latest version, 14.
		assertEquals("QQBuy_14.apk", apk.getName());
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
			// The package's first entry holds the version code, which ties the file to the
			// server's version 14.
			assertEquals("version.txt", zip.getNextEntry().getName());
			assertEquals("versionCode=14", new String(zip.readAllBytes(), "UTF-8"));
		}
		assertFalse(home.isFinishing());

		// the answer is kept: settings shows it before any check, and a second accept installs the package at hand
		SettingActivity s = Host.start(new Intent(home, SettingActivity.class));
		assertEquals("有更新", versionRow(s));
		tap(s, "检查更新");
		press(dialog("新版本：购物车体验优化"), DialogInterface.BUTTON_POSITIVE);
		// The second install request points at the file from the first download.
		assertEquals(apk.getPath(), shadowOf(s).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void manualCheckReportsNoUpdateAndForcedRefusalCloses() throws Exception {
		SettingActivity s = Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		// Before any check the row shows the app's version name.
		assertEquals("1.3.0", versionRow(s));
		// an optional update: refusing keeps the screen
		tap(s, "检查更新");
		press(dialog("新版本：购物车体验优化"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("有更新", versionRow(s));
		assertFalse(s.isFinishing());

		// latest equal to the app's 13 means no update, so the dialog says it is already the
		// newest.
		versions(13, 10);
		tap(s, "检查更新");
		press(dialog("已经是最新版本"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1.3.0", versionRow(s));

		// minimum 14 above 13 forces the update: refusing opens the important-update dialog and
		// finishes the screen.
		versions(14, 14);
		tap(s, "检查更新");
		press(dialog("新版本：购物车体验优化"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_found_important),
				String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		assertTrue(s.isFinishing());

		// backing out of a forced update closes the screen too
		SettingActivity again = Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		tap(again, "检查更新");
		dialog("新版本：购物车体验优化").cancel();
		// Idling the main looper runs the cancel handling before the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void homeForcedRefusalClosesAndAFailedCheckIsReported() throws Exception {
		// A forced update from the start, so home's refusal must close it.
		versions(14, 14);
		MainHomeActivity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class));
		press(dialog("新版本：购物车体验优化"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());

		// an unreachable server: the manual check says it failed and the row shows the version
		SettingActivity s = Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		// The toast is waited for inside the block, while requests to the server fail.
		withServerUnreachable(() -> {
			tap(s, "检查更新");
			assertTrue(Host.runUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.update_fail)
					.equals(ShadowToast.getTextOfLatestToast()), 20000));
		});
		// After the failed check the row still shows the version name and the screen stays open.
		assertEquals("1.3.0", versionRow(s));
		assertFalse(s.isFinishing());
	}
}
