/*
 * Robolectric tests of the action buttons on the step detail screen, DetailEtape, run on steps
 * synced from the test server and picked by their web id. Each test opens the screen on a step and
 * presses its buttons. It answers the dialogs and child screens those buttons open, feeding
 * results back through the shadow activity. Most tests then run DataSync.synchronize and check the
 * events uploaded for that step. The static helpers find a step, open the screen on it, wait for
 * an activity to be started, and take the list out of the latest dialog.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.DataSync;

/** The actions of the mission detail beside the start and end of a step. */
public class DetailEtapeActionsTest extends HostTest {

	/**
	 * Loads the steps from the local database and returns the one whose ET_ID_WEB equals webId; an
	 * unknown id fails the test with that id as its message.
	 */
	static Etape step(String webId) {
		for (Etape e : LocalDbManager.getHelper().loadEtapes(true, false, null, null)) {
			if (webId.equals(e.resolve("ET_ID_WEB"))) return e;
		}
		throw new AssertionError(webId);
	}

	/**
	 * The step travels in the ETAPE extra; the screen is fully set up before it is returned.
	 */
	static DetailEtape open(String webId) {
		return Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("ETAPE", step(webId))).setup().get();
	}

	/** The screen a download started: FileOpener fetches on its own thread, then opens on the main one. */
	static Intent awaitStarted(Activity a) throws InterruptedException {
		// At most 400 rounds of 25 ms, about ten seconds; each round idles the main looper first
		// so that an open posted from the fetch thread can run.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(a).getNextStartedActivity();
			if (started != null) return started;
			Thread.sleep(25);
		}
		throw new AssertionError("nothing opened");
	}

	static ListView dialogList() {
		// Takes the first ListView under the latest dialog's decor view, so it is only meaningful
		// right after a click that opened a list dialog.
		return TestViews.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
	}

	@Test
	public void mandatoryScansGateStartAndEndThenClose() throws Exception {
		signInAndSync();
		// For step 5004 the start asks for a scan and the end for a badge read, as the intents
		// checked below show.
		DetailEtape a = open("5004");

		// start: the quay code must be scanned (ScanCB); a wrong code leaves the step unstarted
		for (String code : new String[] { "QUAI9", "QUAI3" }) {
			// QUAI9 is tried first to see the refusal, then QUAI3, which the step accepts; each
			// attempt goes through the confirm dialog and a new scan.
			a.findViewById(R.id.detBtDebut).performClick();
			DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
			Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(ScanCB.class.getName(), scan.getComponent().getClassName());
			assertEquals("SCAN_AND_RETURN", scan.getStringExtra("SCAN_MODE"));
			// The scan result is JSON with a code field, the shape the screen reads.
			shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"code\":\"" + code + "\"}"));
			if (code.equals("QUAI9")) {
				assertEquals(a.getString(R.string.detail_etape_code_non_valide_dialog_title),
						((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString());
				// The step keeps state 1 after the refused code and only reaches 2 after the
				// accepted one.
				assertEquals(1, a.etape.getState());
				DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
			}
		}
		assertEquals(2, a.etape.getState());

		// end: the driver's badge is read (NfcActivity hands back its launch intent)
		a.findViewById(R.id.detBtFin).performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		Intent nfc = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(NfcActivity.class.getName(), nfc.getComponent().getClassName());
		// The result keeps the launch intent's extras and adds SCAN_RESULT and TAG_ID, both of
		// which end up in the uploaded event.
		shadowOf(a).receiveResult(nfc, Activity.RESULT_OK, new Intent(nfc).putExtra("SCAN_RESULT", "{\"code\":\"BADGE3\"}").putExtra("TAG_ID", "04A1"));
		assertEquals(3, a.etape.getState());

		// close
		a.findViewById(R.id.detBtCloturer).performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		assertTrue(a.isFinishing());

		// Synchronizing pushes the recorded events to the test server, where uploadedEvents reads
		// them back.
		DataSync.synchronize();
		List<String> events = DetailEtapeTest.uploadedEvents("5004");
		assertTrue(events.toString(), events.contains("SCAN_QUAI:{\"code\":\"QUAI3\"}"));
		// The badge event carries the tag id merged into the scan JSON as tagId.
		assertTrue(events.toString(), events.contains("SCAN_QUAI:{\"code\":\"BADGE3\",\"tagId\":\"04A1\"}"));
		// Start, end and close each leave an entry made of the state number with nothing after the
		// colon.
		assertTrue(events.toString(), events.contains("2:") && events.contains("3:") && events.contains("4:"));
	}

	@Test
	public void onceOnlyEventButtonIsSpent() throws Exception {
		signInAndSync();
		// GET_NEXT opens the screen on the next step instead of a given one; its events are looked
		// up under 5001 at the end.
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();
		View wait = a.findViewById(R.id.customEventLay).findViewWithTag("ATTENTE");
		wait.performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		// Once recorded, the ATTENTE button is disabled and its label gains a second line after
		// the name.
		assertFalse(wait.isEnabled());
		assertTrue(((TextView) wait.findViewById(R.id.buttonText)).getText().toString().startsWith("Attente\n"));

		// a new screen on the step finds it spent too; other buttons stay
		DetailEtape again = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();
		// A fresh screen on the same step still sees ATTENTE disabled, so the spent state comes
		// from stored data, not from the first screen.
		assertFalse(again.findViewById(R.id.customEventLay).findViewWithTag("ATTENTE").isEnabled());
		assertTrue(again.findViewById(R.id.customEventLay).findViewWithTag("INCIDENT").isEnabled());

		DataSync.synchronize();
		// Exactly one ATTENTE event was uploaded for the step.
		assertEquals(1, DetailEtapeTest.uploadedEvents("5001").stream().filter(e -> e.startsWith("ATTENTE:")).count());
	}

	@Test
	public void reportAndDocumentAreDownloadedAndOpened() throws Exception {
		signInAndSync();
		DetailEtape a = open("5002");

		// report button of the model: the report the server makes for this user and step
		while (shadowOf(a).getNextStartedActivity() != null) { } // the location settings the start asked for
		// The report entry is found by its label, and its parent view is what gets clicked.
		for (TextView t : TestViews.find(a.findViewById(R.id.layPhotoCb), TextView.class)) {
			if ("Bon de livraison".equals(t.getText().toString())) ((View) t.getParent()).performClick();
		}
		// The report is fetched off the main thread and opened afterwards, hence the polling wait.
		Intent report = awaitStarted(a);
		assertEquals(Intent.ACTION_VIEW, report.getAction());
		assertEquals("application/pdf", report.getType());
		// The file is saved under the downloads folder as BL.pdf and holds the text the server
		// wrote.
		File reportFile = new File(Environment.getExternalStorageDirectory(), "TruckAccess/TruckAccessDownloads/BL.pdf");
		assertTrue(report.getData().toString().endsWith("/BL.pdf"));
		assertTrue(new String(Files.readAllBytes(reportFile.toPath()), StandardCharsets.UTF_8).contains("Rapport BL"));

		// infos: the memo, then the order's document
		assertEquals("2", ((TextView) a.findViewById(R.id.indicateurInfosCount)).getText().toString());
		a.findViewById(R.id.detBtInfos).performClick();
		// Position 1 is the second row of the infos list, the one that opens the document
		// download.
		dialogList().performItemClick(null, 1, 1);
		Intent doc = awaitStarted(a);
		assertEquals("application/pdf", doc.getType());
		assertTrue(doc.getData().toString(), doc.getData().toString().endsWith("_BL_CMD1001.pdf"));
		// The first document recorded for the step holds the downloaded content at its local path.
		String path = LocalDbManager.getHelper().getDocumentsForEtape(a.etape).get(0).getLocalPath();
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains("Bon de livraison CMD1001"));
	}

	@Test
	public void goodsDangerousGoodsAndFullScreenGoodsEvent() throws Exception {
		signInAndSync();
		DetailEtape a = open("5003");

		a.findViewById(R.id.detBtMarch).performClick();
		// The goods list has one row, and its totals also show in the summary line below, each
		// with its unit and separated by four spaces.
		assertEquals(1, dialogList().getAdapter().getCount());
		assertEquals("2 Pal    400 Kg    40 Col    0.8 Mpl", ((TextView) a.findViewById(R.id.quantitesTextView)).getText().toString());

		assertEquals("1", ((TextView) a.findViewById(R.id.indicateurAdrCount)).getText().toString());
		a.findViewById(R.id.detBtAdr).performClick();
		ListView adr = dialogList();
		View row = adr.getAdapter().getView(0, null, adr);
		// getView builds row 0 of the dangerous goods list directly; one of its texts is 1203.
		assertTrue(TestViews.find(row, TextView.class).stream().anyMatch(t -> "1203".equals(t.getText().toString())));

		// full screen: the goods event button of a row records the model's goods event
		a.findViewById(R.id.layoutPleinEcranMarchandises).performClick();
		// The full-screen list opens for a result; that intent is reused to build
		// ActivityListMarchandises.
		Intent full = shadowOf(a).getNextStartedActivityForResult().intent;
		ActivityListMarchandises list = Robolectric.buildActivity(ActivityListMarchandises.class, full).setup().get();
		ListView goods = list.findViewById(R.id.listMarchandises);
		View goodsRow = goods.getAdapter().getView(0, null, goods);
		// The first image in the row is the goods event button; the row is built again afterwards
		// to read the updated label.
		TestViews.find(goodsRow, ImageView.class).get(0).performClick();
		goodsRow = goods.getAdapter().getView(0, null, goods);
		assertTrue(TestViews.find(goodsRow, TextView.class).stream().anyMatch(t -> "Marchandise manquante".equals(t.getText().toString())));
		// Handing the list's result back raises the detail screen's event count to 1.
		shadowOf(a).receiveResult(full, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("1", ((TextView) a.findViewById(R.id.indicateurEvtCount)).getText().toString());

		DataSync.synchronize();
		assertTrue(DetailEtapeTest.uploadedEvents("5003").toString(), DetailEtapeTest.uploadedEvents("5003").contains("MARCH_MANQ:"));

		// a row recycled for goods with no pallet count shows none (5001 as a direct loading: its two goods)
		LocalDbManager.getHelper().updateField("table_etapes", "ET_SOUS_TYPE", "ET_ID_WEB", "5001", "T");
		// The step's ET_SOUS_TYPE is set to T and goods M1001-2 loses its MARCH_PAL value.
		LocalDbManager.getHelper().updateField("table_marchandises", "MARCH_PAL", "MARCH_ID_ORIG", "M1001-2", "");
		DetailEtape b = open("5001");
		b.findViewById(R.id.layoutPleinEcranMarchandises).performClick();
		ListView two = Robolectric.buildActivity(ActivityListMarchandises.class, shadowOf(b).getNextStartedActivityForResult().intent)
				.setup().get().findViewById(R.id.listMarchandises);
		// Passing row 0's view as convertView makes the adapter reuse it for row 1, as a scrolling
		// list would.
		View recycled = two.getAdapter().getView(1, two.getAdapter().getView(0, null, two), two);
		List<String> texts = new ArrayList<>();
		TestViews.find(recycled, TextView.class).forEach(t -> texts.add(t.getText().toString()));
		// Sucre en sacs shows that row 1's data is displayed, and the absence of 3 shows that no
		// stale pallet count remains.
		assertTrue(texts.toString(), texts.contains("Sucre en sacs") && !texts.contains("3"));
	}

	@Test
	public void eventsListPhoneAndMap() throws Exception {
		signInAndSync();
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();

		a.findViewById(R.id.detBtTel).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number and the address come from the step's data; the map is opened with a geo URI
		// whose query is the address.
		assertEquals("tel:0400000001", dial.getDataString());
		a.findViewById(R.id.detBtPlan).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=12 rue des Docks"));

		// with an event recorded, the events button offers the list of the step's events
		a.findViewById(R.id.customEventLay).findViewWithTag("ATTENTE").performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		a.findViewById(R.id.detBtEvt).performClick();
		// In the dialog the events button opens, the negative button leads to the list of the
		// step's events.
		DetailEtapeTest.clickDialog(R.id.dialogNegativeButton);
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(ListeEvtActivity.class.getName(), list.getComponent().getClassName());
		ListeEvtActivity evts = Robolectric.buildActivity(ListeEvtActivity.class, list).setup().get();
		ListView lv = evts.findViewById(R.id.listEvts);
		// One row: the ATTENTE event just recorded.
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void charterAssignsStepToAnotherCarrier() throws Exception {
		// Signed in as a different user, for whom the assign button is shown on step 5007.
		signInAndSync("trhone", "tr1234");
		DetailEtape a = open("5007");
		View assign = a.findViewById(R.id.detBtAffecte);
		assertEquals(View.VISIBLE, assign.getVisibility());
		assign.performClick();
		ListView carriers = dialogList();
		// The search below has no bound, so the wanted carrier must be in the list.
		int alpes = 0;
		while (!carriers.getAdapter().getItem(alpes).toString().contains("Fret des Alpes")) alpes++;
		carriers.performItemClick(null, alpes, alpes);
		assertTrue(a.isFinishing());

		DataSync.synchronize();
		String events = DetailEtapeTest.uploadedEvents("5007").toString();
		// The uploaded EVT_AFFECTE detail sets ET_CHAUFFEUR to AF02, the code of the chosen
		// carrier.
		assertTrue(events, events.contains("EVT_AFFECTE:") && events.contains("\"ET_CHAUFFEUR\":\"AF02\""));
	}

	@Test
	public void photoDeletedInScenarioListLeavesQuestion() throws Exception {
		signInAndSync();
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();
		a.findViewById(R.id.customEventLay).findViewWithTag("INCIDENT").performClick();
		// Confirming INCIDENT opens its scenario dialog, which stays open while a photo is taken
		// and listed.
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		Dialog scenario = ShadowDialog.getLatestDialog();
		DetailEtapeTest.clickButton(scenario, a.getString(R.string.photo_selection));
		// The capture test's helpers make a photo file and return it to the screen, filling the
		// scenario's photo answer.
		File photo = DetailEtapeCaptureTest.photo();
		DetailEtapeCaptureTest.returnPhoto(a, photo);
		DetailEtapeTest.clickButton(scenario, a.getString(R.string.liste));
		Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ListePhotos.class.getName(), list.getComponent().getClassName());
		// The photo list is filtered to the scenario's photos, here the one just taken.
		assertEquals(photo.getName(), list.getStringArrayListExtra("photoNamesFilter").get(0));
		ArrayList<String> deleted = new ArrayList<>();
		deleted.add(photo.getPath());
		// The list reports the photo as deleted under the PHOTO question; the scenario drops it
		// from its answers while its dialog stays open.
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("scenarioQuestionKey", "PHOTO").putStringArrayListExtra("deletedFilePaths", deleted));
		assertTrue(scenario.isShowing());
		assertTrue(a.getScenarioDialog().getPhotoNames().isEmpty());
	}

	@Test
	public void groupedStepsStartTogether() throws Exception {
		signInAndSync();
		Etape group = step("5005");
		// Step 5005 groups two sub-steps, and the screen shows the quay of each.
		assertEquals(2, group.countSubEtapes());
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("ETAPE", group)).setup().get();
		List<TextView> texts = TestViews.find(a.findViewById(R.id.LayTopContent), TextView.class);
		assertTrue(texts.stream().anyMatch(t -> "Quai 12".equals(t.getText().toString())));
		assertTrue(texts.stream().anyMatch(t -> "Quai 14".equals(t.getText().toString())));

		a.findViewById(R.id.detBtDebut).performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);

		DataSync.synchronize();
		// Starting the group records a start event, 2:, for each sub-step, 5005 and 5006.
		assertTrue(DetailEtapeTest.uploadedEvents("5005").contains("2:"));
		assertTrue(DetailEtapeTest.uploadedEvents("5006").contains("2:"));
	}
}
