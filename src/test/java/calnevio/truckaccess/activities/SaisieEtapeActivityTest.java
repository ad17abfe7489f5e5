/*
 * Covers manual mission entry. The form is opened from the Planning popup menu; missing fields are
 * refused with dialogs; quantities are entered in unit rows; a save writes a pickup step, a
 * delivery step and a goods row marked MOBILE. Planning reloads only when it receives the result,
 * and the confirmation's open button leads to the detail. A second test shows that a widget-style
 * launch with no entry data file closes at once. The French locale makes the resource strings the
 * test reads and matches come from the French resources.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.lists.PlanningView;
import calnevio.truckaccess.model.Etape;

@Config(qualifiers = "fr-rFR")
public class SaisieEtapeActivityTest extends HostTest {

	private static void assertDialogSays(String text) {
		// The text serves both as what to find in the latest dialog's view tree and as the failure
		// message.
		assertNotNull(text, ChatActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	@Test
	public void enteredMissionIsSavedShownInPlanningAndOpens() throws Exception {
		signInAndSync();
		ChatActivityTest.locationOn(app);
		Planning planning = Robolectric.buildActivity(Planning.class).setup().get();
		// The menu button opens a popup window, and the entry item lives in that popup's content
		// view.
		planning.findViewById(R.id.popupButtonMenu).performClick();
		View entry = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.bSaisie);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		// The intent started for result builds the form. The same intent is handed back later
		// through receiveResult, so Planning matches it to its request.
		ShadowActivity.IntentForResult started = shadowOf(planning).getNextStartedActivityForResult();
		SaisieEtapeActivity saisie = Robolectric.buildActivity(SaisieEtapeActivity.class, started.intent).setup().get();

		// the form comes from the synced entry data; nothing is saved while a field is missing
		assertEquals(2, ((Spinner) saisie.findViewById(R.id.clientSpinner)).getCount());
		saisie.findViewById(R.id.saveButton).performClick();
		assertDialogSays(saisie.getString(R.string.saisie_etape_error_dialog_body_expediteur));
		((Spinner) saisie.findViewById(R.id.expediteurSpinner)).setSelection(1);
		((Spinner) saisie.findViewById(R.id.destinataireSpinner)).setSelection(1);
		// Idling lets the spinner selection listeners run before the form is read.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) saisie.findViewById(R.id.destinataireNomEditText)).setText("Cave Saint-Jean");
		ListView quantities = saisie.findViewById(R.id.quantitesListView);
		saisie.findViewById(R.id.addUniteButton).performClick();
		// These row views come from the adapter, not from the laid-out list. The form's checks
		// below still see the edits made on them.
		View pallets = quantities.getAdapter().getView(0, null, quantities), second = quantities.getAdapter().getView(1, null, quantities);
		saisie.findViewById(R.id.saveButton).performClick();
		// The save is refused while the "Palettes" row has no quantity, and nothing with ET_FROM
		// MOBILE is written.
		assertDialogSays(saisie.getString(R.string.saisie_etape_error_dialog_body_unite, "Palettes"));
		assertEquals(0, ChatActivityTest.rows("select ID from table_etapes where ET_FROM = 'MOBILE'").length());

		// the second row takes another unit from the filterable list
		second.findViewById(R.id.uniteButton).performClick();
		ListView units = (ListView) ChatActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		units.performItemClick(null, 0, 0);
		// Two presses on the second row's stepper give 2. Together with the 3 pallets this yields
		// the goods row SEC 3 2.
		second.findViewById(R.id.stepperPlusButton).performClick();
		second.findViewById(R.id.stepperPlusButton).performClick();
		((EditText) pallets.findViewById(R.id.uniteQuantite)).setText("3");
		saisie.findViewById(R.id.saveButton).performClick();
		assertDialogSays(saisie.getString(R.string.saisie_etape_validee_dialog_title));
		// A pickup (C) at the warehouse and a delivery (L) named after the entered consignee are
		// saved, both for client CLI01. Ordering by ET_TYPE puts C first.
		assertEquals("[{\"ET_TYPE\":\"C\",\"ET_LIB\":\"Entrepôt Lyon Sud\",\"ET_CLIENT_FINAL\":\"CLI01\"},{\"ET_TYPE\":\"L\",\"ET_LIB\":\"Cave Saint-Jean\",\"ET_CLIENT_FINAL\":\"CLI01\"}]",
				ChatActivityTest.rows("select ET_TYPE, ET_LIB, ET_CLIENT_FINAL from table_etapes where ET_FROM = 'MOBILE' order by ET_TYPE").toString());
		JSONObject goods = ChatActivityTest.rows("select * from table_marchandises where MARCH_FROM = 'MOBILE'").getJSONObject(0);
		assertEquals("SEC 3 2", goods.getString("MARCH_CODE") + " " + goods.getString("MARCH_PAL") + " " + goods.getString("MARCH_COLIS"));

		// Planning reloads on the result and shows the new mission
		assertEquals(Activity.RESULT_OK, shadowOf(saisie).getResultCode());
		ListView list = (ListView) ((PlanningView) planning.findViewById(R.id.planningView)).getChildAt(0);
		// Planning's list does not change until the RESULT_OK result is delivered and triggers a
		// reload.
		assertFalse(PlanningTest.rows(list).contains("Cave Saint-Jean"));
		shadowOf(planning).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(PlanningTest.rows(list).contains("Cave Saint-Jean"));

		// The confirmation dialog's open button starts DetailEtape for the pickup step.
		ChatActivityTest.clickInDialog(saisie.getString(R.string.ouvrir));
		Intent detail = shadowOf(saisie).getNextStartedActivity();
		assertEquals(DetailEtape.class.getName(), detail.getComponent().getClassName());
		Etape etape = detail.getBundleExtra("bundle").getParcelable("ETAPE");
		assertEquals("Entrepôt Lyon Sud", etape.resolve("ET_LIB"));
	}

	@Test
	public void openedFromWidgetWithoutEntryData() throws Exception {
		signInAndSync();
		// Removing the entry data file makes the form finish during creation when launched like a
		// widget with CLEAR_TOP.
		new java.io.File(app.getFilesDir(), "saisie/dataEtape.txt").delete();
		Intent widget = new Intent(app, SaisieEtapeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(Robolectric.buildActivity(SaisieEtapeActivity.class, widget).setup().get().isFinishing());
	}
}
