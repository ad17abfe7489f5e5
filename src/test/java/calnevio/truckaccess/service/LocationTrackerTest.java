/*
 * Simulates a network position once the home screen is set up. It checks that the position lands
 * in table_positions under the signed-in user. It then checks that a scheduled sync sends exactly
 * one more position row to the test server.
 */
package calnevio.truckaccess.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.activities.Accueil;
import calnevio.truckaccess.database.LocalDbManager;

public class LocationTrackerTest extends HostTest {

	/** A position from the location provider is saved to table_positions, then sent to the server. */
	@Test
	public void positionsAreSavedAndSynced() throws Exception {
		nextSecond();
		signInAndSync();
		// Counts earlier uploads so that the check below holds whatever the sign-in sync already
		// sent.
		int before = server.uploaded("table_positions").size();
		LocationManager manager = app.getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildActivity(Accueil.class).setup();
		Location position = new Location(LocationManager.NETWORK_PROVIDER);
		position.setLatitude(45.7578);
		position.setLongitude(4.832);
		position.setAccuracy(15);
		position.setTime(System.currentTimeMillis());
		// The position is simulated only after the provider is enabled and the home screen is set
		// up.
		shadowOf(manager).simulateLocation(position);
		// Idles so that the position, delivered on the main looper, is handled before the table is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[{\"POS_LAT\":\"45.7578\",\"POS_CLE\":\"" + USER + "\"}]",
				LocalDbManager.getHelper().rawQueryToJson("SELECT POS_LAT, POS_CLE FROM table_positions").toString());

		runScheduledSync();
		List<JSONObject> sent = server.uploaded("table_positions");
		assertEquals(before + 1, sent.size());
		// The new row sits at index before, right after the ones counted earlier.
		assertEquals("45.7578", sent.get(before).getString("POS_LAT"));
		assertEquals(USER, sent.get(before).getString("POS_CLE"));
	}
}
