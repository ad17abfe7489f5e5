/*
 * Opens the order list screen in its return and delivery modes and checks which orders each mode
 * lists, the text filter, and planning a delivery into the driver's steps. It also checks the
 * banner shown when the server address cannot be reached. AsyncTasks run inline and the main
 * looper is idled after setup, so lists are filled before any assertion. Planning changes the
 * server's step data, so that data is saved first and restored in a finally block.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.PreferenceStore;

public class CommandListActivityTest extends HostTest {

	private CommandListActivity open(String mode) {
		CommandListActivity list = Robolectric.buildActivity(CommandListActivity.class,
				new Intent(app, CommandListActivity.class).putExtra("mode", mode)).setup().get();
		// Idling after setup runs the loads the screen posted, so the list is complete on return.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void ordersOfEachModeAreListedFilteredAndPlanned() throws Exception {
		signInAndSync();
		ChatActivityTest.locationOn(app);
		// Background tasks run on the calling thread, so loading finishes synchronously inside the
		// calls that start it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		CommandListActivity returns = open(CommandListActivity.returnMode);
		ListView list = returns.findViewById(R.id.listView1);
		List<String> rows = PlanningTest.rows(list);
		assertTrue(rows.toString(), rows.contains("REF-1030") && rows.contains("Boulangerie Martin") && !rows.contains("REF-1020"));
		((EditText) returns.findViewById(R.id.filterEditText)).setText("VILLEURBANNE");
		// The filter narrows the list as the text changes: one order matches the first word, none
		// the second.
		assertEquals(1, list.getAdapter().getCount());
		((EditText) returns.findViewById(R.id.filterEditText)).setText("Lyon");
		assertEquals(0, list.getAdapter().getCount());

		// A snapshot of the server's steps as JSON text, because planning below alters them and
		// later tests share the same server.
		String saved = server.data().getJSONArray("etapes").toString();
		try {
			CommandListActivity deliveries = open(CommandListActivity.deliveryMode);
			list = deliveries.findViewById(R.id.listView1);
			rows = PlanningTest.rows(list);
			assertTrue(rows.toString(), rows.contains("REF-1020") && rows.contains("Pharmacie Centrale") && !rows.contains("REF-1030"));
			((EditText) deliveries.findViewById(R.id.filterEditText)).setText("urgent");
			assertEquals(1, list.getAdapter().getCount());
			// Clicking the only filtered row opens a dialog whose plan button starts Planning and
			// finishes this screen.
			list.performItemClick(null, 0, 0);
			ChatActivityTest.clickInDialog(deliveries.getString(R.string.planifier));
			assertEquals(Planning.class.getName(), shadowOf(deliveries).getNextStartedActivity().getComponent().getClassName());
			assertTrue(deliveries.isFinishing());
			// Planning stores step 5020 locally for driver CH01.
			assertEquals(1, ChatActivityTest.rows("select ID from table_etapes where ET_ID_WEB = '5020' and ET_CHAUFFEUR = 'CH01'").length());
		} finally {
			// Restored under the server object's monitor, even when an assertion fails, so later
			// tests see the original steps.
			synchronized (server) {
				server.data().put("etapes", new JSONArray(saved));
			}
		}
	}

	@Test
	public void bannerShowsWhenServerIsDown() throws Exception {
		signInAndSync();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(View.GONE, open(CommandListActivity.deliveryMode).findViewById(R.id.layoutInternetHeader).getVisibility());
		// An address nothing answers on; advancing the main looper clock by 3 s runs any delayed
		// tasks due in that span before the screen is reopened.
		PreferenceStore.putSetting(app, 11, "SRV_URL", "http://127.0.0.99/index.php");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		CommandListActivity list = open(CommandListActivity.deliveryMode);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layoutInternetHeader).getVisibility());
		// With the server out of reach the banner shows and no orders are listed.
		assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
	}
}
