/*
 * Drives the dock scan screen, opened from the home widget or the day tile. It reads units by
 * camera or by the device's scanner broadcast, then records unload, load and seen-at-dock events.
 * The helper events condenses a unit's events into "code:stepOrOrder:consigneTrailer" words read
 * from the database. The helper hold performs the long clicks that confirm an action. Before each
 * test, battery optimisation is waived, media info is supplied for the beep players and AsyncTasks
 * are made to run inline.
 */
package calnevio.truckaccess.activities;

import static calnevio.truckaccess.activities.TourneesJourActivityTest.open;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.query;
import static calnevio.truckaccess.activities.TourneesJourActivityTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.TruckAccessWidgetProvider;

public class FlashageAgentDeQuaiTest extends HostTest {

	@Before
	public void device() {
		// the device's sounds play (bipok, bipnok); the app is spared by battery optimisation
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// Every media source gets default media info, so the beep players can be prepared without
		// real sound files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// AsyncTasks run on the calling thread, so their writes are visible as soon as a click
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void hold(Activity a, int button) {
		// The screen's confirm buttons act on long clicks, and the looper is drained so the posted
		// work finishes.
		a.findViewById(button).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dock events of the unit: code, step or order, and the answers of the scan. */
	private static String events(String unit) throws Exception {
		StringBuilder out = new StringBuilder();
		// Rows come in ID order. For example, an unload on step 7001 with consigne 1 and no
		// trailer yields "UMD:7001:1".
		JSONArray rows = query("select EVT_ETAT, ET_ID, EVT_ET_ID_COMMANDE, EVT_INFOS from table_evt where EVT_CLE_RAT_CHAR = '" + unit + "' order by ID");
		for (int i = 0; i < rows.length(); i++) {
			// Every event must carry KEY_LST_CB with an entry for this unit that has both CONSIGNE
			// and REMORQUE; getString throws otherwise.
			JSONObject e = rows.getJSONObject(i), scan = new JSONObject(e.getString("EVT_INFOS")).getJSONObject("responses").getJSONObject("KEY_LST_CB").getJSONObject(unit);
			out.append(e.getString("EVT_ETAT")).append(':').append(e.optString("ET_ID")).append(e.optString("EVT_ET_ID_COMMANDE"))
					.append(':').append(scan.getString("CONSIGNE")).append(scan.getString("REMORQUE")).append(' ');
		}
		return out.toString().trim();
	}

	/** From the widget: the camera reads a unit, its order and last scan show; unload then reload, then seen at dock. */
	@Test
	public void cameraUnitUnloadedReloadedThenSeenAtDock() throws Exception {
		signInAndSync();
		CaptureScreensTest.backCamera();
		// A widget is created and its dock-scan button is clicked; the resulting start is taken
		// from the application, not from an activity.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.getViewFor(widgets.createWidget(TruckAccessWidgetProvider.class, R.layout.truckaccess_widget))
				.findViewById(R.id.flashageAgentDeQuaiButton).performClick();
		FlashageAgentDeQuai dock = open(FlashageAgentDeQuai.class, shadowOf(app).getNextStartedActivity());
		View details = dock.findViewById(R.id.scannedLayout);
		// show gets the code and waits until the details layout is visible.
		ScanCBV2Test.show(dock, "UM0003001", () -> details.getVisibility() == View.VISIBLE);
		assertEquals("UM0003001", text(dock, R.id.barcodeTextView));
		ArrayList<String> texts = new ArrayList<>();
		for (TextView t : OrdreTourneeActivityTest.all(details, TextView.class, new ArrayList<>())) texts.add(t.getText().toString());
		assertTrue(texts.toString(), texts.contains("3001") && texts.contains("Boulangerie Martin"));
		// the unit's last scan (the web's UMQ at 07:15 today)
		assertEquals("LYON Mise à quai UM " + new SimpleDateFormat("'le 'dd/MM' à 07h15'").format(new Date()),
				text(dock, R.id.lastFlashSiteTextView) + " " + text(dock, R.id.lastFlashActionTextView) + " " + text(dock, R.id.lastFlashDateTextView));
		// The scan linked the unit to order CMD3001 in table_cb.
		assertEquals("[{\"CB_ET_ID_COMMANDE\":\"CMD3001\"}]", query("select CB_ET_ID_COMMANDE from table_cb where CB_CB = 'UM0003001'").toString());

		// unloaded with a European pallet, then reloaded on the trailer found by a filter and picked in the list
		dock.findViewById(R.id.palEuropeCheckBox).performClick();
		// Confirming the unload switches to the loading tab and disables the other two tabs until
		// the load is done.
		hold(dock, R.id.confirmUnloadingAndReloadButton);
		assertEquals(View.VISIBLE, dock.findViewById(R.id.tabLayout2).getVisibility());
		assertTrue(!dock.findViewById(R.id.tabButton1).isEnabled() && !dock.findViewById(R.id.tabButton3).isEnabled());
		((TextView) dock.findViewById(R.id.remorqueEditText)).setText("ij-789");
		ListView trailers = dock.findViewById(R.id.remorqueListView);
		// The lower-case filter leaves exactly one trailer in the list.
		assertEquals(1, trailers.getAdapter().getCount());
		shadowOf(trailers).performItemClick(0);
		hold(dock, R.id.confirmLoadingButton);
		// After the load, the details are hidden until the next scan.
		assertEquals(View.GONE, details.getVisibility());

		// scanned again: seen at dock; the loading tab now offers the last trailer
		ScanCBV2Test.show(dock, "UM0003001", () -> details.getVisibility() == View.VISIBLE);
		// The trailer field is prefilled with RM02, the trailer of the previous load.
		assertEquals("RM02", text(dock, R.id.remorqueEditText));
		dock.findViewById(R.id.tabButton3).performClick();
		hold(dock, R.id.confirmSeenAtDockButton);
		// Unload on step 7001 with consigne 1, load on order CMD3001 onto RM02, then seen at dock
		// on 7001 with both parts empty.
		assertEquals("UMD:7001:1 UMC:CMD3001:RM02 UMQ:7001:", events("UM0003001"));
		// the second event of one scan is dated a second after the first
		String[] hours = { query("select EVT_HEURE from table_evt where EVT_ETAT = 'UMD'").getJSONObject(0).getString("EVT_HEURE"),
				query("select EVT_HEURE from table_evt where EVT_ETAT = 'UMC'").getJSONObject(0).getString("EVT_HEURE") };
		// Both times are parsed as times of day, so a UMD at hh:mm:ss must be followed by a UMC
		// exactly 1000 ms later.
		assertEquals(new SimpleDateFormat("HH:mm:ss").parse(hours[0]).getTime() + 1000, new SimpleDateFormat("HH:mm:ss").parse(hours[1]).getTime());
	}

	/** From the tile, with the OEM scanner: an unknown unit is placed on an order found by destination and trailer, then loaded. */
	@Test
	public void unknownUnitPlacedOnSearchedOrderThenLoaded() throws Exception {
		JSONObject config = server.data().getJSONObject("config");
		// The MIO mode is set under the server's monitor and only around the sign-in sync.
		synchronized (server) {
			config.put("barcodeMode", "MIO");
		}
		try {
			signInAndSync();
		} finally {
			synchronized (server) {
				config.put("barcodeMode", "optical");
			}
		}
		ActivityController<FlashageAgentDeQuai> screen = Robolectric.buildActivity(FlashageAgentDeQuai.class, tile(R.id.btFlashageAgentDeQuai)).setup();
		FlashageAgentDeQuai dock = screen.get();
		// The scan is broadcast only once both beep players are set. They are filled after setup
		// returns, so the test polls them by reflection.
		ScanCBV2Test.until(() -> {
			try {
				for (String f : new String[] { "beepOkPlayer", "beepNokPlayer" }) {
					java.lang.reflect.Field p = FlashageAgentDeQuai.class.getDeclaredField(f);
					p.setAccessible(true);
					if (p.get(dock) == null) return false;
				}
				return true;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// The scanner's result arrives as a broadcast with the code in EXTRA_TEXT.
		app.sendBroadcast(new Intent("oem.android.bcr.ACTION_FEEDBACK").putExtra(Intent.EXTRA_TEXT, "UM0009999"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult search = shadowOf(dock).getNextStartedActivityForResult();
		// An unknown unit makes the screen start the order search for a result, with the unit in
		// EXTRA_UM.
		assertEquals("UM0009999", search.intent.getStringExtra("EXTRA_UM"));

		OtSearchFlashageAgentDeQuai ots = open(OtSearchFlashageAgentDeQuai.class, search.intent);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogNeutralButton).performClick(); // "Charger"
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ots.findViewById(R.id.otListView);
		// Filter trace: 2 orders, radio 38 leaves 1, trailer IJ-789 leaves 0, and Tous with the
		// trailer filter still set leaves 1.
		assertEquals(2, list.getAdapter().getCount()); // the LYON orders to load: 3002 (38), 3004 (69)
		java.util.List<RadioButton> destinations = OrdreTourneeActivityTest.all(ots.findViewById(R.id.departementRadioButtonFlexBoxLayout), RadioButton.class, new ArrayList<>());
		assertEquals("Tous 38 69", destinations.get(0).getText() + " " + destinations.get(1).getText() + " " + destinations.get(2).getText());
		destinations.get(1).performClick();
		assertEquals(1, list.getAdapter().getCount());
		((TextView) ots.findViewById(R.id.remorqueCodeEditText)).setText("IJ-789");
		assertEquals(0, list.getAdapter().getCount());
		destinations.get(0).performClick();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Picking an order finishes the search, and its result is relayed to the dock screen
		// below.
		assertTrue(ots.isFinishing());

		// The dock screen gets the exact code and intent the search set, as the system would
		// deliver them.
		shadowOf(dock).receiveResult(search.intent, shadowOf(ots).getResultCode(), shadowOf(ots).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("UM0009999", text(dock, R.id.barcodeTextView));
		assertEquals(View.VISIBLE, dock.findViewById(R.id.tabLayout2).getVisibility());
		// the trailer read by the OEM scanner; the screen turns: the unit, its trailer and its scan date are kept
		app.sendBroadcast(new Intent("oem.android.bcr.ACTION_FEEDBACK").putExtra(Intent.EXTRA_TEXT, "RM01"));
		shadowOf(Looper.getMainLooper()).idle();
		// recreate rebuilds the screen as a rotation would; the load then goes through only
		// because the unit, trailer and scan date survived.
		FlashageAgentDeQuai turned = screen.recreate().get();
		hold(turned, R.id.confirmLoadingButton);
		// A single event: a load on 7004 onto RM01 with an empty consigne.
		assertEquals("UMC:7004:RM01", events("UM0009999"));
	}
}
