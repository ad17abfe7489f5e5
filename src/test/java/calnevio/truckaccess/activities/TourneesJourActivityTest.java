/*
 * Tests the day's tour list screen reached from the home screen's loading, unloading and arrivals
 * tiles. Each test signs in and syncs, clicks a tile on a home screen to get its intent, and opens
 * the list with that intent. It then idles the main looper so the list's load lands, reads rows
 * through the adapter and types into the filter. The static helpers can be called by other tests
 * in the package.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Delivery;

public class TourneesJourActivityTest extends HostTest {

	@Before
	public void signIn() throws Exception {
		signInAndSync();
		// the screens' loads run at once; their results arrive on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The intent that the Accueil tile starts. */
	static Intent tile(int id) {
		// A fresh home screen is built on each call. Its click only records the intent, which
		// getNextStartedActivity hands back, or null if the tile started nothing.
		Accueil home = Robolectric.buildActivity(Accueil.class).setup().get();
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	static <T extends android.app.Activity> T open(Class<T> c, Intent intent) {
		T screen = Robolectric.buildActivity(c, intent).setup().get();
		// Idles so that the list's results, posted to the main looper, are in the adapter before
		// the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The text of view id in row i of the list. */
	static String cell(ListView list, int i, int id) {
		// Builds row i straight from the adapter with no recycled view, so the row is read without
		// relying on the list's layout.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static JSONArray query(String sql) {
		// Returns the rows as a JSON array of objects keyed by column; the tests compare its
		// toString.
		return LocalDbManager.getHelper().rawQueryToJson(sql);
	}

	@Test
	public void loadingListsToursOfTheDayByVoyage() throws Exception {
		TourneesJourActivity screen = open(TourneesJourActivity.class, tile(R.id.btChargements));
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("V2001", cell(list, 0, R.id.ET_ID_VOYAGE));
		// two orders, one already loaded (the server's QUAI_CCF event is stored)
		assertEquals("1", cell(list, 0, R.id.ET_NB_OT_RESTANT));
		assertEquals("[{\"EVT_ID_ORIG\":\"E8001\"}]", query("select EVT_ID_ORIG from table_evt where ET_ID = '6001' and EVT_ETAT = 'QUAI_CCF'").toString());
		assertEquals("[{\"CB_CB\":\"UM0002001\"}]", query("select CB_CB from table_cb where CB_ET_ID_COMMANDE = 'CMD2001'").toString());

		TextView filter = screen.findViewById(R.id.filterEditText);
		filter.setText("DUPONT");
		// The filter takes effect on setText with no idle: DUPONT keeps the single tour and MARTIN
		// drops it.
		assertEquals(1, list.getAdapter().getCount());
		filter.setText("MARTIN");
		assertEquals(0, list.getAdapter().getCount());
		// Cleared so that the item click below hits the tour again at position 0.
		filter.setText("");

		shadowOf(list).performItemClick(0);
		Intent orders = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrdreTourneeActivity.class.getName(), orders.getComponent().getClassName());
		ArrayList<Delivery> tour = orders.getParcelableArrayListExtra("TOURNEE");
		// Both orders of the voyage are passed on, the already loaded one included.
		assertEquals(2, tour.size());
	}

	/** Unloading and arrivals list their own tours by shipper; arrivals filter on the order fields. */
	@Test
	public void unloadingAndArrivalsShowShippers() throws Exception {
		for (int tile : new int[] { R.id.btDechargements, R.id.btArrivages }) {
			TourneesJourActivity screen = open(TourneesJourActivity.class, tile(tile));
			ListView list = screen.findViewById(R.id.listView1);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("Minoterie du Rhône", cell(list, 0, R.id.ET_LIB_DEST));
			((TextView) screen.findViewById(R.id.filterEditText)).setText(tile == R.id.btArrivages ? "REF-2101" : "BERNARD");
			assertEquals(1, list.getAdapter().getCount());
		}
	}
}
