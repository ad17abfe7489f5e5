/*
 * Drives the trip-planning screen end to end under Robolectric. It opens the day's tours from the
 * scan-planning tile, picks the first tour and opens the planning screen for it. It then scans
 * codes through the filter field, answers the dialogs, unplans a row and drags another into a new
 * order. Finally it validates with a chosen trailer and checks both the stored PLANIFICATION event
 * and the result the screen finishes with. The helpers it uses for opening screens, clicking and
 * querying come from the day-tour and order tests.
 */
package calnevio.truckaccess.activities;

import static calnevio.truckaccess.activities.OrdreTourneeActivityTest.all;
import static calnevio.truckaccess.activities.OrdreTourneeActivityTest.click;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.open;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.query;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;

public class PlanificationTrajetsActivityTest extends HostTest {

	/**
	 * Each test starts signed in with synced data. Paused AsyncTasks then run inline on the
	 * calling thread, so their effects are visible as soon as the action that starts them returns.
	 */
	@Before
	public void signIn() throws Exception {
		signInAndSync();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * A scan is typed into the filter field with a trailing newline, and idling the main looper
	 * for 10 ms lets the posted handling run. The dialog returned is the latest one shown, which
	 * is an older one if the scan opened none.
	 */
	private static Dialog scan(PlanificationTrajetsActivity screen, String code) {
		((TextView) screen.findViewById(R.id.filterEditText)).setText(code + "\n");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Sends one synthetic touch at x = 100 and the given y to the view, with down time 0 and event
	 * time now.
	 */
	private static void drag(View v, int action, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
	}

	/**
	 * Reads the count label as shown, for example "2 Ordres".
	 */
	private static String count(PlanificationTrajetsActivity screen) {
		return ((TextView) screen.findViewById(R.id.tvNombreTrajets)).getText().toString();
	}

	@Test
	public void scannedTripPlannedOnConsentThenValidated() throws Exception {
		TourneesJourActivity tours = open(TourneesJourActivity.class, tile(R.id.btPlanificationParFlashage));
		shadowOf((ListView) tours.findViewById(R.id.listView1)).performItemClick(0);
		PlanificationTrajetsActivity screen = open(PlanificationTrajetsActivity.class, shadowOf(tours).getNextStartedActivity());
		assertEquals("2 Ordres", count(screen));

		// T2101 belongs to another voyage: the answer decides
		click(scan(screen, "T2101"), R.id.dialogNegativeButton);
		assertEquals("2 Ordres", count(screen));
		click(scan(screen, "T2101"), R.id.dialogPositiveButton);
		assertEquals("3 Ordres", count(screen));

		// a row clicked is unplanned once confirmed (rows: 6101, 6001, 6002)
		RecyclerView rows = all(screen.findViewById(R.id.listView1), RecyclerView.class, new ArrayList<>()).get(0);
		// Measuring and laying out 4000 px tall gives every row a child view; with no layout,
		// getChildAt has nothing to return.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 4000);
		rows.getChildAt(2).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialogPositiveButton);
		assertEquals("2 Ordres", count(screen));

		// the first row is dragged by its handle below the second: long press, then moves
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 4000);
		// The DOWN lands in the middle of row 0 and is held for 1 s so the long press starts the
		// drag. The moves to 2h end inside the second row. After the unplanning the rows are 6101
		// and 6001, so this drag gives the order 6001, 6101 that the validation asserts.
		int h = rows.getChildAt(0).getHeight();
		drag(rows, MotionEvent.ACTION_DOWN, h / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			drag(rows, action, 2 * h);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		screen.findViewById(R.id.btValider).performClick();
		Dialog validate = ShadowDialog.getLatestDialog();
		((Spinner) validate.findViewById(R.id.spinnerRemorque)).setSelection(1);
		click(validate, R.id.dialogPositiveButton);
		// EVT_INFOS holds JSON text, which is parsed here to read the planned crew and steps.
		JSONObject planned = new JSONObject(query("select EVT_INFOS from table_evt where EVT_ETAT = 'PLANIFICATION' and EVT_ID_VOYAGE = 'V2001'")
				.getJSONObject(0).getString("EVT_INFOS"));
		// The expected values are driver CH01, tractor TR01 and trailer RM02, with the steps in
		// the dragged order.
		assertEquals("CH01 TR01 RM02 [\"6001\",\"6101\"]", planned.getString("chauffeur") + " " + planned.getString("moteur") + " "
				+ planned.getString("remorque") + " " + planned.getJSONArray("etapes"));
		// The 4 s idle lets the delayed finish run; only after it does the screen report RESULT_OK
		// with REFRESH set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("REFRESH", false));
	}
}
