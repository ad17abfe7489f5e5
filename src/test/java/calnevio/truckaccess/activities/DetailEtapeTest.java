/*
 * Runs a step's start and end against the synced server data and checks the events it uploads. The
 * helper clickDialog clicks the latest dialog and drains the main looper, so chained dialogs can
 * be walked one call at a time. The helper uploadedEvents reduces the server's uploaded events to
 * "state:infos" strings for one step. The first test takes the plain path with a single mandatory
 * answer. The second covers regex rejection, a scanned answer, a checkbox that reveals a field and
 * a signature, all returned through activity results.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.DataSync;

/**
 * Each test signs in and syncs before opening a step, so its steps come from the server's data.
 */
public class DetailEtapeTest extends HostTest {

	static void clickDialog(int buttonId) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Works on whatever dialog was shown last, so it must only be called once the intended
		// dialog is on top.
		d.findViewById(buttonId).performClick();
		// Draining the looper lets the click's posted work run, so any dialog it opens is already
		// the latest one for the next call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Events of the step received by the server, as "state:infos". */
	static List<String> uploadedEvents(String etId) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : server.uploaded("table_evt")) {
			// Events keep upload order, and optString turns a missing field into "", so a start
			// with no infos reads "2:".
			if (etId.equals(row.optString("ET_ID"))) out.add(row.optString("EVT_ETAT") + ":" + row.optString("EVT_INFOS"));
		}
		return out;
	}

	@Test
	public void widgetStepStartAndEndWithScenarioReachServer() throws Exception {
		signInAndSync();
		// GET_NEXT makes the screen pick the next step itself, here the one whose web id is 5001.
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();
		assertEquals("5001", a.etape.resolve("ET_ID_WEB"));

		a.findViewById(R.id.detBtDebut).performClick();
		// Start and end each ask for a confirmation before acting.
		clickDialog(R.id.dialogPositiveButton);
		a.findViewById(R.id.detBtFin).performClick();
		clickDialog(R.id.dialogPositiveButton);
		// fin_livraison: the receiver's name is mandatory
		Dialog scenario = ShadowDialog.getLatestDialog();
		((EditText) TestViews.find(scenario.getWindow().getDecorView(), EditText.class).get(0)).setText("M. Martin");
		// The first click submits the scenario form once the name is filled, and the second
		// confirms the dialog that follows it.
		clickDialog(R.id.dialogPositiveButton);
		clickDialog(R.id.dialogPositiveButton);

		DataSync.synchronize();
		List<String> events = uploadedEvents("5001");
		// Infos are compared as exact JSON text, so key order and the empty SIGNATURE list for an
		// unsigned form matter.
		assertTrue(events.toString(), events.contains("2:"));
		assertTrue(events.toString(), events.contains("3:{\"name\":\"fin_livraison\",\"responses\":{\"NOM_RECEPTIONNAIRE\":\"M. Martin\",\"RESERVES\":false,\"SIGNATURE\":[]}}"));
	}

	@Test
	public void scenarioGatesConditionsAndCapturedAnswers() throws Exception {
		signInAndSync();
		Etape step = null;
		for (Etape e : LocalDbManager.getHelper().loadEtapes(true, false, null, null)) {
			// Picks the step by its web id from the local database; if the sync brought no 5002,
			// step stays null.
			if ("5002".equals(e.resolve("ET_ID_WEB"))) step = e;
		}
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("ETAPE", step)).setup().get();

		// debut_mission: a number checked by its regex, and a scanned trailer (request code 10001)
		a.findViewById(R.id.detBtDebut).performClick();
		clickDialog(R.id.dialogPositiveButton);
		Dialog form = ShadowDialog.getLatestDialog();
		List<EditText> edits = TestViews.find(form.getWindow().getDecorView(), EditText.class);
		edits.get(0).setText("12a");
		// "12a" fails the number's regex, so the positive click opens an error dialog instead of
		// closing the form.
		clickDialog(R.id.dialogPositiveButton);
		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle);
		assertEquals(a.getString(R.string.scenario_dialog_format_non_valide), title.getText().toString());
		clickDialog(R.id.dialogNegativeButton);
		// Dismissing the error with its negative button empties the rejected field.
		assertEquals("", edits.get(0).getText().toString());
		edits.get(0).setText("152340");
		// The barcode button is found by its label; clickButton drains the looper afterwards.
		clickButton(form, a.getString(R.string.detail_etape_cb_dialog_title));
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ScanCBV2.class.getName(), scan.getComponent().getClassName());
		// questionKey in the result tells the screen which answer the scanned RM01 fills.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RM01").putExtra("questionKey", "REMORQUE"));
		// The form kept since it opened is submitted directly, and the looper is drained by hand
		// just as clickDialog does.
		form.findViewById(R.id.dialogPositiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// a delivery ends by one of its model's end events; "Fin" runs fin_livraison: mandatory
		// name, details shown once reserves are ticked, a signature (10000)
		a.findViewById(R.id.detBtFin).performClick();
		ListView choice = TestViews.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		// Item 0 of the model's end events is the one that runs fin_livraison.
		choice.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		form = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.dialogPositiveButton).performClick();
		// Submitting without the mandatory name leaves the form showing.
		assertTrue(form.isShowing());
		edits = TestViews.find(form.getWindow().getDecorView(), EditText.class);
		// The details field is hidden through its parent row until the reserves checkbox is
		// ticked.
		assertEquals(View.GONE, ((View) edits.get(1).getParent()).getVisibility());
		TestViews.find(form.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
		assertEquals(View.VISIBLE, ((View) edits.get(1).getParent()).getVisibility());
		edits.get(0).setText("M. Martin");
		edits.get(1).setText("Carton abîmé");
		clickButton(form, a.getString(R.string.signature_view_title_normal));
		Intent sign = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
		// The signature comes back as a full path, but the stored answer below keeps only the file
		// name, sig1.png.
		shadowOf(a).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("filePath", "/sdcard/TruckAccess/sig1.png")
				.putExtra("questionKey", "SIGNATURE").putExtra("photoType", "SCENARIO_SIGNATURE"));
		form.findViewById(R.id.dialogPositiveButton).performClick();
		// Submits the form, then confirms the dialog that the submission opens.
		clickDialog(R.id.dialogPositiveButton);

		DataSync.synchronize();
		List<String> events = uploadedEvents("5002");
		// Answers are keyed by question key, so the scan lands under REMORQUE next to the typed
		// KM_COMPTEUR.
		assertTrue(events.toString(), events.contains("2:{\"name\":\"debut_mission\",\"responses\":{\"KM_COMPTEUR\":\"152340\",\"REMORQUE\":\"RM01\"}}"));
		assertTrue(events.toString(), events.contains("3:{\"name\":\"fin_livraison\",\"responses\":{\"NOM_RECEPTIONNAIRE\":\"M. Martin\","
				+ "\"RESERVES\":true,\"DETAIL_RESERVES\":\"Carton abîmé\",\"SIGNATURE\":[\"sig1.png\"]}}"));
	}

	static void clickButton(Dialog d, String text) {
		for (Button b : TestViews.find(d.getWindow().getDecorView(), Button.class)) {
			// Every button with that label is clicked, not only the first, and the looper is
			// drained once afterwards.
			if (text.equals(b.getText().toString())) b.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
