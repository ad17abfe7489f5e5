/*
 * Exercises the Planning screen: what the list shows, the menu buttons, the filters, voyage
 * grouping, online planning search, background sync, multi-selection operations and assignment by
 * a subcontractor account. The static helpers read the list (texts, rows, ids) or the local
 * database (step), and other screen tests reuse them. Tests that change the fake server's data or
 * config restore it in a finally block. Writes to the etapes data are done under the server's lock
 * so they do not interleave with other code that synchronizes on it.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.PlanningView;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.DataSync;
import calnevio.truckaccess.service.WebServiceClient;

public class PlanningTest extends HostTest {

	/** Texts of every TextView under v. */
	static List<String> texts(View v, List<String> out) {
		// This is a pre-order walk, so a node's own text comes before its children's. Buttons
		// count too, since they are TextViews. The list is filled in place and returned, so one
		// list gathers a whole tree.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// Each row is inflated fresh with no convertView, and all texts go into one flat list. Row
		// boundaries are lost, so a contains check matches a text in any row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
		return out;
	}

	@Test
	public void listShowsSyncedMissions() throws Exception {
		signInAndSync();
		// setup() runs create, start and resume, so the list is already loaded when it is read.
		ActivityController<Planning> c = Robolectric.buildActivity(Planning.class).setup();
		PlanningView pv = c.get().findViewById(R.id.planningView);
		// Child 0 of the PlanningView is the mission list; child 1 is the operations bar used in
		// the selection test.
		ListView list = (ListView) pv.getChildAt(0);
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.contains("Boulangerie Martin"));
		assertTrue(rows.contains("Épicerie du Parc"));

		// a mission opens its detail
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(DetailEtape.class.getName(), detail.getComponent().getClassName());
		Etape etape = detail.getBundleExtra("bundle").getParcelable("ETAPE");
		assertEquals("5002", etape.resolve("ET_ID_WEB"));
	}

	@Test
	public void menuOpensIdeaBoxChatAndHelp() throws Exception {
		signInAndSync();
		Planning p = Robolectric.buildActivity(Planning.class).setup().get();
		p.ideaButton.performClick();
		assertEquals(BoiteAIdeeActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.chatButton.performClick();
		assertEquals(ChatActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.saisieButton.performClick();
		assertEquals(SaisieEtapeActivity.class.getName(), shadowOf(p).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// help: its address is built from blanked keys, so FileOpener's download fails and says so
		p.helpButton.performClick();
		// The download runs off the main thread. The loop polls up to 50 times at 100 ms, about 5
		// s, idling the main looper each time so a posted toast gets shown.
		for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(p.getString(R.string.erreur), ShadowToast.getTextOfLatestToast());
	}

	/** ET_ID_WEB of each row the planning list shows. */
	static List<String> ids(Planning p) {
		ListView list = (ListView) p.planningView.getChildAt(0);
		List<String> out = new ArrayList<>();
		// The adapter items are Etape objects, and ET_ID_WEB identifies them.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Etape) list.getAdapter().getItem(i)).resolve("ET_ID_WEB"));
		return out;
	}

	static Etape step(String id) {
		// This is a linear search over all loaded steps and returns null when no ET_ID_WEB
		// matches, so a chained call on the result then throws.
		for (Etape e : LocalDbManager.getHelper().loadEtapes(true, true, null, null)) {
			if (id.equals(e.resolve("ET_ID_WEB"))) return e;
		}
		return null;
	}

	@Test
	public void filtersByTypeStateDoneAndClosed() throws Exception {
		signInAndSync();
		// From the assertions below, state 3 makes 5002 a done mission that the finished toggle
		// hides. State 4 makes 5003 a closed mission that stays hidden until the closed toggle is
		// on.
		step("5002").applyStateAt(3);
		step("5003").applyStateAt(4);
		ActivityController<Planning> screen = Robolectric.buildActivity(Planning.class).setup();
		Planning p = screen.get();
		assertEquals(Arrays.asList("5001", "5002", "5004", "5005"), ids(p));
		p.finishedCheck.performClick();
		assertEquals(Arrays.asList("5001", "5004", "5005"), ids(p));
		p.closedCheck.performClick();
		assertEquals(Arrays.asList("5001", "5003", "5004", "5005"), ids(p));
		// back on the screen after a mission is started, the reload keeps the closed missions asked for
		screen.pause();
		step("5004").applyStateAt(1);
		screen.resume();
		assertEquals(Arrays.asList("5001", "5003", "5004", "5005"), ids(p));
		// The delivery type filter keeps only 5001 and 5004. Reset then brings back the default
		// list, with 5002 shown and 5003 hidden again.
		p.livraisonCheck.performClick();
		assertEquals(Arrays.asList("5001", "5004"), ids(p));
		p.filterResetButton.performClick();
		assertEquals(Arrays.asList("5001", "5002", "5004", "5005"), ids(p));
		// every synced mission is new: none is listed as updated
		p.updatedRadio.performClick();
		assertEquals(Arrays.asList(), ids(p));
		p.newRadio.performClick();
		assertEquals(4, ids(p).size());
	}

	@Test
	public void voyageGroupOpensNestedPlanning() throws Exception {
		JSONObject config = server.data().getJSONObject("config").getJSONObject("planning");
		try {
			// The flag is live server config and is set only while syncing. It is reset in finally
			// so later tests get the default, while the device keeps the grouped config it synced.
			config.put("groupVoyagesMobile", true);
			signInAndSync();
		} finally {
			config.put("groupVoyagesMobile", false);
		}
		Planning p = Robolectric.buildActivity(Planning.class).setup().get();
		ListView list = (ListView) p.planningView.getChildAt(0);
		// Row 0 is the group for voyage V1001. The nested Planning built from its intent lists
		// only that voyage's missions, hides the menu and shows a back button.
		list.performItemClick(null, 0, 0);
		Intent nested = shadowOf(p).getNextStartedActivity();
		assertEquals("V1001", nested.getStringExtra("idVoyage"));
		Planning sub = Robolectric.buildActivity(Planning.class, nested).setup().get();
		assertEquals(Arrays.asList("5001", "5002", "5003"), ids(sub));
		assertEquals(View.GONE, sub.menuButton.getVisibility());
		assertEquals(View.VISIBLE, sub.activityBackButton.getVisibility());
	}

	@Test
	public void onlinePlanningRecoversItsMissions() throws Exception {
		signInAndSync();
		ChatActivityTest.locationOn(app);
		// The search task runs inline, and idling the main looper delivers its posted result, the
		// started Planning intent.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SearchRefOnlineActivity search = Robolectric.buildActivity(SearchRefOnlineActivity.class).setup().get();
		((EditText) search.findViewById(R.id.textReference)).setText("REF-1020");
		search.findViewById(R.id.btSearchRef).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Planning p = Robolectric.buildActivity(Planning.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList("5020"), ids(p));
		assertEquals(View.GONE, p.filterButton.getVisibility());
		ListView list = (ListView) p.planningView.getChildAt(0);
		// In the online planning a long press returns false: it is not consumed, so no selection
		// starts.
		assertEquals(false, list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));

		// Taking the planning changes the server's etapes, so they are saved as text here and
		// restored afterwards. Answering "oui" relaunches Planning, finishes this screen and
		// assigns 5020 locally to CH01.
		String saved = server.data().getJSONArray("etapes").toString();
		try {
			p.planningButton.performClick();
			ChatActivityTest.clickInDialog(p.getString(R.string.oui));
			assertEquals(Planning.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
			assertTrue(p.isFinishing());
			assertEquals("CH01", step("5020").resolve("ET_CHAUFFEUR"));
		} finally {
			synchronized (server) {
				server.data().put("etapes", new JSONArray(saved));
			}
		}
	}

	@Test
	public void syncThreadShowsNewMissions() throws Exception {
		signInAndSync();
		Planning p = Robolectric.buildActivity(Planning.class).setup().get();
		String saved = server.data().getJSONArray("etapes").toString();
		try {
			// Fetching REF-1030 and synchronizing is expected to bring mission 5030 to the device;
			// the server's etapes are then put back.
			WebServiceClient.fetchPlanningJson("REF-1030");
			DataSync.synchronize();
		} finally {
			synchronized (server) {
				server.data().put("etapes", new JSONArray(saved));
			}
		}
		// The list is updated from the sync thread, so this polls up to 200 times at 100 ms, about
		// 20 s.
		for (int i = 0; i < 200 && !ids(p).contains("5030"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ids(p).toString(), ids(p).contains("5030"));
	}

	@Test
	public void selectionRunsPlanningOperationsAndDetail() throws Exception {
		signInAndSync();
		Planning p = Robolectric.buildActivity(Planning.class).setup().get();
		ListView list = (ListView) p.planningView.getChildAt(0);
		// a long press selects, then a tap adds to the selection; the bar offers the model's events, then closing
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		list.performItemClick(null, 1, 1);
		List<Button> ops = TestViews.find(p.planningView.getChildAt(1), Button.class);
		ops.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> scenario = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(scenario.toString(), scenario.contains("Incident") && scenario.contains("Motif"));
		ShadowDialog.getLatestDialog().dismiss();
		ops.get(1).performClick();
		assertEquals(Arrays.asList("5003", "5004", "5005"), ids(p));
		assertEquals(2, ChatActivityTest.rows("select ID from table_evt where EVT_ETAT = '4' and ET_ID in ('5001', '5002')").length());

		// the row's action button opens the detail for the start
		TestViews.find(list.getAdapter().getView(0, null, list), RelativeLayout.class).get(0).performClick();
		ShadowActivity.IntentForResult detail = shadowOf(p).getNextStartedActivityForResult();
		// Because 5001 and 5002 are closed, row 0 is now 5003. Its detail is started for result
		// with request code 20000 and the START phase.
		assertEquals(20000, detail.requestCode);
		assertEquals(DetailEtape.StepPhase.START, detail.intent.getSerializableExtra("ETAPE_LAUNCH_FROM_PLANNING"));
		assertEquals("5003", ((Etape) detail.intent.getBundleExtra("bundle").getParcelable("ETAPE")).resolve("ET_ID_WEB"));
	}

	@Test
	public void affreteAssignsMissionsAndFiltersByAssignment() throws Exception {
		JSONObject user = server.data().getJSONArray("clients").getJSONObject(0).getJSONArray("users").getJSONObject(0);
		try {
			// The account is a subcontractor only while syncing; CPT_TYPE is put back in finally
			// for later tests.
			user.put("CPT_TYPE", "AFFRETE");
			signInAndSync();
		} finally {
			user.put("CPT_TYPE", "MOBILE");
		}
		// the first mission goes to a subcontracted driver: it leaves "my missions" for "other drivers"
		Planning p = Robolectric.buildActivity(Planning.class).setup().get();
		ListView list = (ListView) p.planningView.getChildAt(0);
		// In a row, RelativeLayout 0 is the action button and RelativeLayout 1 opens the driver
		// choice.
		TestViews.find(list.getAdapter().getView(0, null, list), RelativeLayout.class).get(1).performClick();
		ListView drivers = TestViews.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		// The flattened text index equals a list position only while each driver row contributes
		// exactly one text.
		int garcia = rows(drivers).indexOf("Rémi Garcia");
		drivers.performItemClick(null, garcia, garcia);
		assertEquals(Arrays.asList("5002", "5003", "5004", "5005"), ids(p));
		p.affecteAutreRadio.performClick();
		assertEquals(Arrays.asList("5001"), ids(p));
		// The assignment is stored locally as driver AF01.
		assertEquals("AF01", step("5001").resolve("ET_CHAUFFEUR"));
	}
}
