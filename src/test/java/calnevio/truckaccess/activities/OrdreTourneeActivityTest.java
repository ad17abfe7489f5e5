/*
 * Drives the tour orders screen as it is reached from the day's tours, using the server data
 * loaded by signInAndSync. Helpers walk view trees, click dialog buttons and read the totals row.
 * The tests cover three cases: a tour control put on hold before pallets are counted, pickup and
 * return lists filtered by text and by a scanned code, and a held control reopened and made final.
 * AsyncTasks run inline, and each dialog click is followed by idling the main looper so the next
 * dialog is already showing.
 */
package calnevio.truckaccess.activities;

import static calnevio.truckaccess.activities.TourneesJourActivityTest.cell;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.open;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.query;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.DataSync;

public class OrdreTourneeActivityTest extends HostTest {

	@Before
	public void signIn() throws Exception {
		signInAndSync();
		// AsyncTasks run on the calling thread, so lists are loaded before each call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Views of type c under v, in layout order. */
	static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
		// Walks depth-first, parent before children, so get(0) is the first matching view in
		// layout order.
		if (c.isInstance(v)) out.add(c.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	static Dialog click(Dialog d, int button) {
		d.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This may return the dialog that was just clicked if the click opened nothing new.
		return ShadowDialog.getLatestDialog();
	}

	/** The orders of the tour of a tile (loading: V2001, unloading: V2101), opened from its row of the day's tours. */
	static OrdreTourneeActivity tour(int tile) {
		TourneesJourActivity tours = open(TourneesJourActivity.class, tile(tile));
		shadowOf((ListView) tours.findViewById(R.id.listView1)).performItemClick(0);
		// Clicking the first row starts the orders screen; that intent is taken and opened.
		return open(OrdreTourneeActivity.class, shadowOf(tours).getNextStartedActivity());
	}

	static String total(OrdreTourneeActivity screen) {
		LinearLayout table = screen.findViewById(R.id.quantitesLayout);
		ViewGroup last = (ViewGroup) table.getChildAt(table.getChildCount() - 1);
		// The totals row is the layout's last child; its first three cells are joined with spaces,
		// as in TOTAL 0/5 0/40.
		return ((TextView) last.getChildAt(0)).getText() + " " + ((TextView) last.getChildAt(1)).getText() + " " + ((TextView) last.getChildAt(2)).getText();
	}

	@Test
	public void tourControlOnHoldThenUnitsCounted() throws Exception {
		OrdreTourneeActivity screen = tour(R.id.btChargements);
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals("Ordres : 2", ((TextView) screen.findViewById(R.id.nbOtTextView)).getText().toString());
		// Each cell reads counted/expected; the first count moves to 2/5 once 2 pallets are added
		// below.
		assertEquals("TOTAL 0/5 0/40", total(screen));
		assertEquals("0/3", cell(list, 0, R.id.NB_PAL_POINTE_TEXT));

		// "+ pallet" before any tour control opens the control first; it is put on hold
		list.getAdapter().getView(0, null, list).findViewById(R.id.NB_PAL_POINTE_PLUS).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog control = ShadowDialog.getLatestDialog();
		// The first text field of the control dialog is the one filled with the seal number.
		all(control.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("PL123");
		// The neutral button puts the control on hold, and the dialog that follows is the unit
		// dialog.
		Dialog units = click(control, R.id.dialogNeutralButton);
		// The held control is stored as an event of state CONTROLE_TOURNEE_C_TEMP, with its
		// answers as JSON under responses.
		JSONObject held = new JSONObject(query("select EVT_INFOS from table_evt where EVT_ETAT = 'CONTROLE_TOURNEE_C_TEMP' and EVT_ID_VOYAGE = 'V2001'")
				.getJSONObject(0).getString("EVT_INFOS"));
		assertEquals("PL123", held.getJSONObject("responses").getString("PLOMB"));

		// then the unit dialog of the first order: 2 pallets
		assertTrue(units != control && units.isShowing());
		// Item 1 of the first spinner is picked before the quantity is typed; the total afterwards
		// shows it was counted as pallets.
		all(units.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(1);
		all(units.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("2");
		click(units, R.id.dialogPositiveButton);
		assertEquals("TOTAL 2/5 0/40", total(screen));
		assertEquals("2/3", cell(list, 0, R.id.NB_PAL_POINTE_TEXT));

		// Synchronizing uploads the events; the control event has an empty ET_ID, hence the
		// leading colon.
		DataSync.synchronize();
		List<String> sent = new ArrayList<>();
		for (JSONObject row : server.uploaded("table_evt")) sent.add(row.optString("ET_ID") + ":" + row.optString("EVT_ETAT"));
		assertTrue(sent.toString(), sent.contains("6001:QUAI_C_UM") && sent.contains(":CONTROLE_TOURNEE_C_TEMP"));
	}

	/** Pickups and returns load their own list from the server; it is filtered by text and by a scanned code. */
	@Test
	public void pickupsAndReturnsLoadFilterAndScan() throws Exception {
		// Both tiles open the same screen directly and are held to the same checks.
		for (int tile : new int[] { R.id.btEnlevementsClient, R.id.btRetours }) {
			OrdreTourneeActivity screen = open(OrdreTourneeActivity.class, tile(tile));
			ListView list = screen.findViewById(R.id.listView1);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("Pharmacie Centrale", cell(list, 0, R.id.ET_LIB_EXP));
			TextView filter = screen.findViewById(R.id.filterEditText);
			filter.setText("BERNARD");
			// The filter applies as soon as text is set; BERNARD matches no row.
			assertEquals(0, list.getAdapter().getCount());
			filter.setText("PHARMA");
			assertEquals(1, list.getAdapter().getCount());

			screen.findViewById(R.id.filterScanCBButton).performClick();
			ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(ScanCBV2.class.getName(), scan.intent.getComponent().getClassName());
			// The scan result is delivered as if ScanCBV2 had returned it; it is written into the
			// filter, which then matches nothing.
			shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CMD9999"));
			assertEquals("CMD9999", filter.getText().toString());
			assertEquals(0, list.getAdapter().getCount());
		}
	}

	/** A control put on hold is reopened from the header with its answers, then made final: the held one is withdrawn. */
	@Test
	public void heldTourControlMadeFinal() throws Exception {
		OrdreTourneeActivity screen = tour(R.id.btChargements);
		ListView list = screen.findViewById(R.id.listView1);
		// the second order's dock event (the first has one from the server): the tour may be validated
		shadowOf(list).performItemClick(1);
		// Confirming the detail screen of row 1 records that order's dock event.
		open(DetailOrdreActivity.class, shadowOf(screen).getNextStartedActivity()).findViewById(R.id.detBtOK).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.NB_PAL_POINTE_PLUS).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog control = ShadowDialog.getLatestDialog();
		all(control.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("PL9");
		// Puts the control on hold, then leaves the unit dialog with its negative button, so
		// nothing is counted.
		click(click(control, R.id.dialogNeutralButton), R.id.dialogNegativeButton);

		// Tapping the tour state icon reopens the held control with its saved answers.
		screen.findViewById(R.id.tourneeEtatImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		control = ShadowDialog.getLatestDialog();
		assertEquals("PL9", all(control.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
		click(control, R.id.dialogPositiveButton);
		// The rows are ordered by ID. The held row stays, flagged SUPPR for the web, and the final
		// control is a new row.
		assertEquals("[{\"EVT_ETAT\":\"CONTROLE_TOURNEE_C_TEMP\",\"EVT_ETAT_FOR_WEB\":\"SUPPR\"},{\"EVT_ETAT\":\"CONTROLE_TOURNEE_C\",\"EVT_ETAT_FOR_WEB\":\"NEW\"}]",
				query("select EVT_ETAT, EVT_ETAT_FOR_WEB from table_evt where EVT_ID_VOYAGE = 'V2001' and EVT_ETAT like 'CONTROLE%' order by ID").toString());
	}
}
