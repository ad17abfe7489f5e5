/*
 * Checks an order's detail screen, opened from a day tile's tour list, and the events and photos
 * it records locally. Before each test, the sign-in is synced and AsyncTasks are made to run
 * inline, so the database can be queried right after a click. OK records a dock code, which comes
 * from the transport mode or, where the order model defines one, from the model. NOK runs a
 * reserve scenario whose photo is stored at once. Holding the scenario then writes a temporary
 * event and closes the screen.
 */
package calnevio.truckaccess.activities;

import static calnevio.truckaccess.activities.OrdreTourneeActivityTest.all;
import static calnevio.truckaccess.activities.OrdreTourneeActivityTest.click;
import static calnevio.truckaccess.activities.OrdreTourneeActivityTest.tour;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.open;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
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

public class DetailOrdreActivityTest extends HostTest {

	@Before
	public void signIn() throws Exception {
		signInAndSync();
		// With this executor an AsyncTask runs on the calling thread, so its writes are done when
		// execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The detail screen of the first order of a tile's tour (unloading: 6101). */
	static DetailOrdreActivity detail(int tile) {
		// Opens the tile's tour and then the first order of its list; the started intent is
		// replayed into a new detail screen.
		OrdreTourneeActivity orders = tour(tile);
		shadowOf((ListView) orders.findViewById(R.id.listView1)).performItemClick(0);
		return open(DetailOrdreActivity.class, shadowOf(orders).getNextStartedActivity());
	}

	@Test
	public void okRecordsTheModesDockEvent() throws Exception {
		DetailOrdreActivity screen = detail(R.id.btDechargements);
		screen.findViewById(R.id.detBtOK).performClick();
		// Newest first by ID, so the OK event just written is the row read, even if the step
		// already had events.
		assertEquals("QUAI_DCF", query("select EVT_ETAT from table_evt where ET_ID = '6101' order by ID desc").getJSONObject(0).getString("EVT_ETAT"));
		ShadowActivity shadow = shadowOf(screen);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The screen closes with RESULT_OK and newEvent set to true in its result.
		assertTrue(shadow.getResultIntent().getBooleanExtra("newEvent", false));
	}

	/** The order model (MODELE_ORDRE) gives loading orders their own OK code, in place of the mode's QUAI_CCF. */
	@Test
	public void okRecordsTheModelsCode() throws Exception {
		DetailOrdreActivity screen = detail(R.id.btChargements);
		// The OK label already shows the model's wording before anything is clicked.
		assertEquals("Chargement UM", ((TextView) screen.findViewById(R.id.detBtEvtOKLib)).getText().toString());
		screen.findViewById(R.id.detBtOK).performClick();
		// No ET_ID filter here, so the newest event of the whole table must be the one just
		// recorded.
		assertEquals("UMC", query("select EVT_ETAT from table_evt order by ID desc").getJSONObject(0).getString("EVT_ETAT"));
		assertTrue(screen.isFinishing());
	}

	/** Packaging and unit rows; a reserve goes through its scenario, with a photo, and waits for the tour. */
	@Test
	public void reserveThroughScenarioWithPhotoOnHold() throws Exception {
		DetailOrdreActivity screen = detail(R.id.btDechargements);
		List<String> texts = new ArrayList<>();
		for (TextView t : all(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) texts.add(t.getText().toString());
		// Lists every visible text: packaging counts such as "3 EUR" and "10 CAISSE", and the unit
		// line of CMD2101.
		assertTrue(texts.toString(), texts.contains("3 EUR") && texts.contains("10 CAISSE") && texts.contains("(CMD2101) UM 1 : 2 Palette(s)") && texts.contains("2 EUR"));

		screen.findViewById(R.id.detBtNOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog scenario = ShadowDialog.getLatestDialog();
		// Every spinner moves to its second entry so that no choice is left unset.
		for (Spinner s : all(scenario.getWindow().getDecorView(), Spinner.class, new ArrayList<>())) s.setSelection(1);
		all(scenario.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("AVARIE");
		for (Button b : all(scenario.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
			// The photo button is found by its label, because the scenario builds its fields at
			// run time.
			if (b.getText().toString().equals(screen.getString(R.string.photo_selection))) b.performClick();
		}
		ShadowActivity.IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PhotoActivity.class.getName(), photo.intent.getComponent().getClassName());
		// PhotoActivity returns its own intent with the pictures taken
		shadowOf(screen).receiveResult(photo.intent, Activity.RESULT_OK, new Intent(photo.intent)
				.putStringArrayListExtra("filePaths", new ArrayList<>(List.of("/sdcard/TruckAccess/p1.jpg"))));
		// The photo row exists as soon as the picture is returned, with type ORDRE, before the
		// scenario is submitted.
		JSONObject stored = query("select PH_CHEMIN, PH_TYPE from table_photo where ET_ID = '6101'").getJSONObject(0);
		assertEquals("/sdcard/TruckAccess/p1.jpg ORDRE", stored.getString("PH_CHEMIN") + " " + stored.getString("PH_TYPE"));

		// The neutral button holds the reserve, so it is stored as QUAI_DRS_TEMP rather than a
		// final code.
		click(scenario, R.id.dialogNeutralButton);
		JSONObject held = new JSONObject(query("select EVT_INFOS from table_evt where ET_ID = '6101' and EVT_ETAT = 'QUAI_DRS_TEMP'").getJSONObject(0).getString("EVT_INFOS"));
		// Only file names are kept in the answers: "/sdcard/TruckAccess/p1.jpg" becomes
		// ["p1.jpg"].
		assertEquals("[\"p1.jpg\"]", held.getJSONObject("responses").get("PHOTO").toString());
		assertTrue(screen.isFinishing());
	}
}
