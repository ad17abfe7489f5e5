/*
 * Runs the home screen's logout while one event is still unsent. After confirmation, a waiting
 * dialog stays up and the app state is 1. The test then steps the main looper one second at a time
 * and drains the service's looper, where the syncs run, until the state leaves 1 or ten rounds
 * pass. Finally it checks that the event reached the server, that the state is 3, and that the
 * user id and the stages are cleared.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.PreferenceStore;

public class LogoutTest extends HostTest {

	/** Logout from the home screen waits until the pending event has reached the server, then clears the user's data. */
	@Test
	public void logoutWaitsForPendingDataThenClears() throws Exception {
		nextSecond();
		signInAndSync();
		LocalDbManager.getHelper().addEvent("5001", "2", "15/01/2025", "08:00", true, null, null);
		Accueil home = Robolectric.buildActivity(Accueil.class).setup().get();
		home.findViewById(R.id.btChauffeurLogout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, LocalDbManager.getHelper().getAppState());

		// the syncs that the wait asks for run on the service's thread; the wait polls each second
		for (int s = 0; s < 10 && LocalDbManager.getHelper().getAppState() == 1; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// The service's looper is picked out by its thread's name; idling only the main
				// looper would leave those syncs unrun.
				if ("TruckAccessService".equals(looper.getThread().getName())) shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		boolean sent = false;
		// Any uploaded row with state 2 for stage 5001 counts as the event having been sent.
		for (JSONObject row : server.uploaded("table_evt")) sent |= "2".equals(row.optString("EVT_ETAT")) && "5001".equals(row.optString("ET_ID"));
		assertTrue(sent);
		// State 3 follows once the upload is done and the data cleared.
		assertEquals(3, LocalDbManager.getHelper().getAppState());
		assertEquals("", PreferenceStore.getSetting(app, 11, "USER_ID"));
		assertEquals(0, LocalDbManager.getHelper().rawQueryToJson("SELECT ID FROM table_etapes").length());
	}
}
