/*
 * Robolectric tests of checks that run as a screen starts, driven through the home screen. The
 * first compares the last service run stored in settings with the one in the database and follows
 * the rollback dialog through re-authentication. The second covers the changelog, a pending
 * update, permissions still to grant and the debug overlay. Every precondition (settings, files,
 * package and permission shadows) is set before the activity is built, because the checks run
 * during setup. Two helpers find a showing dialog by its title text and count the AUTH events the
 * test server received.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.PreferenceStore;

public class BaseActivityTest extends HostTest {

	/** A database older than the settings brings the rollback dialog; its button signs in again with the stored credentials. */
	@Test
	public void rollbackDialogReauthenticatesWithStoredCredentials() throws Exception {
		signInAndSync();
		// Counted first, so the end can require exactly one more AUTH upload.
		int authSent = authEvents();
		// the settings saw the service a moment ago, the database (restored) an hour before
		PreferenceStore.putSetting(app, 11, "LAST_SERVICE_EXECUTION_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		LocalDbManager.getHelper().saveConfig("LAST_SERVICE_EXECUTION_TIME",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000)));
		// USER_LIB is blanked so that finding the user's name there afterwards proves the
		// re-authentication wrote it back.
		PreferenceStore.putSetting(app, 11, "USER_LIB", "");
		// AsyncTasks then run inline on the calling thread, so the login the dialog starts is done
		// before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(Accueil.class).setup();
		shown(app.getString(R.string.ap_activity_rollback_dialog_title)).findViewById(R.id.dialogPositiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Jean Dupont", PreferenceStore.getSetting(app, 11, "USER_LIB"));
		// After the re-authentication the database no longer reports a rollback.
		assertFalse(LocalDbManager.getHelper().hasRolledBack());
		// The AUTH event reaches the server with the scheduled sync, so the count is checked after
		// it.
		runScheduledSync();
		assertEquals(authSent + 1, authEvents());
	}

	/**
	 * At each start: the changelog of the versions since the last one shown, the update that the
	 * device holds (notification, dialog, installer), the dialog of the permissions still to grant,
	 * and the debug overlay that five taps on the action bar toggle.
	 */
	@Test
	public void startShowsChangelogUpdateRequiredActionsAndDebugOverlay() throws Exception {
		signInAndSync();
		// 270 is below the current version, so the changelog for the versions after it is due;
		// once shown, the setting becomes 280.
		PreferenceStore.putSetting(app, 11, "LAST_MAJ_INFOS", "270");
		// An APK in the downloads folder whose versionCode, 281, is above the 280 the changelog
		// stamp ends at, stands for a newer update.
		File apk = new File(Environment.getExternalStorageDirectory(), "TruckAccess/TruckAccessDownloads/update.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		PackageInfo update = new PackageInfo();
		update.packageName = app.getPackageName();
		update.versionCode = 281;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), update);
		// Battery optimisation is marked as ignored, so that item is not among the actions the
		// dialog asks for.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		PermissionInfo camera = new PermissionInfo();
		camera.name = Manifest.permission.CAMERA;
		// Registered as dangerous, so the camera is a runtime permission that can be denied and
		// then requested.
		camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
		shadowOf(app.getPackageManager()).addPermissionInfo(camera);
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

		ActivityController<Accueil> home = Robolectric.buildActivity(Accueil.class).setup();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 5 is the update notice; it must be gone once the APK is deleted.
		assertNotNull(shadowOf(notifications).getNotification(5));
		shown(app.getString(R.string.ap_activity_update_dialog_title)).findViewById(R.id.dialogPositiveButton).performClick();
		// The update dialog's positive button starts the system installer for a result.
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(home.get()).getNextStartedActivityForResult().intent.getAction());
		shown(app.getString(R.string.ap_activity_action_required_dialog_title)).findViewById(R.id.dialogPositiveButton).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(home.get()).getLastRequestedPermission().requestedPermissions[0]);

		apk.delete();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A full stop and restart runs the start checks again, now without the APK and with the
		// permission granted.
		home.pause().stop().restart().start().resume();
		assertNull(shadowOf(notifications).getNotification(5));
		// The changelog dialog's message includes the first entry of DbSchema.CHANGELOG.
		assertTrue(((TextView) shown(app.getString(R.string.ap_activity_update_infos_dialog_title)).findViewById(R.id.dialogMessage))
				.getText().toString().contains(calnevio.truckaccess.tools.DbSchema.CHANGELOG[0][0]));
		assertEquals("280", PreferenceStore.getSetting(app, 11, "LAST_MAJ_INFOS"));

		// A credential is stored so the clipboard check below can show it is left out of the copy.
		PreferenceStore.putSetting(app, 11, "PREFCODE_USER_AUTH_STRING", "[TruckAccessAuth2]00112233445566778899aabbccddeeff");
		// Five taps turn the overlay on; the same five at the end turn it off again.
		for (int i = 0; i < 5; i++) home.get().findViewById(R.id.actionBar).performClick();
		TextView overlay = null;
		// Polls at most 1000 rounds of 10 ms, about ten seconds, for a TextView showing USER_LIB.
		for (int i = 0; overlay == null && i < 1000; i++) {
			// the overlay's timer runs on its own thread and posts to the main looper
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			overlay = TestViews.find(home.get().findViewById(android.R.id.content), TextView.class).stream()
					.filter(v -> v.getText().toString().contains("USER_LIB: Jean Dupont")).findFirst().orElse(null);
		}
		assertNotNull(overlay);
		// the copy on the clipboard leaves the credentials out
		String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(clip.contains("USER_LIB: Jean Dupont"));
		assertFalse(clip, clip.contains("[TruckAccessAuth2]0011"));
		for (int i = 0; i < 5; i++) home.get().findViewById(R.id.actionBar).performClick();
		// A null parent means the overlay was removed from the content view, not just hidden.
		assertNull(overlay.getParent());
	}

	/**
	 * Walks every dialog shown so far and returns the first still showing whose dialogTitle text
	 * equals title; dialogs without that view are skipped. When none matches it throws
	 * AssertionError, so callers can go straight on to findViewById.
	 */
	private static Dialog shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.dialogTitle) != null
					&& title.equals(((TextView) d.findViewById(R.id.dialogTitle)).getText().toString())) return d;
		}
		throw new AssertionError("no dialog " + title);
	}

	private int authEvents() throws Exception {
		int n = 0;
		// optString gives an empty string for rows without EVT_ETAT, so such rows are skipped
		// instead of throwing.
		for (JSONObject row : server.uploaded("table_evt")) if ("AUTH".equals(row.optString("EVT_ETAT"))) n++;
		return n;
	}
}
