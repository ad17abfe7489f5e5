/*
 * Runs the background service against the test server. A first pass brings config, scenarios,
 * models, logo, events, users, steps, goods, messages and documents. A connectivity broadcast
 * triggers a pass that purges an old step, a sent position and the sync headers. Scheduled syncs
 * upload each table's pending rows and photos, and refused credentials either flag an error or
 * reset the app. runService advances the main clock, then drains the service thread's looper and
 * the main looper again, so passes posted on either side complete.
 */
package calnevio.truckaccess.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.LogoManager;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.SaisieStorage;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.UserManager;

public class TruckAccessServiceTest extends HostTest {

	/** Lets the service's passes that are due within ms run, on the service's own thread. */
	private static void runService(long ms) {
		// Advancing the main looper's clock by ms makes delayed posts due. The service thread is
		// found by its name, so renaming that thread stops this helper from running its passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("TruckAccessService".equals(looper.getThread().getName())) shadowOf(looper).idle();
		}
		// Idles main once more for what the service thread posted back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> column(String sql) throws Exception {
		JSONArray rows = LocalDbManager.getHelper().rawQueryToJson(sql);
		List<String> out = new ArrayList<>();
		// Takes the first key of each row, so every query given here must select a single column.
		for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i).optString(rows.getJSONObject(i).keys().next()));
		return out;
	}

	/** The batch brings every item into the app; a pass that the connectivity receiver asks for runs the purges. */
	@Test
	public void syncBringsServerDataThenPurges() throws Exception {
		nextSecond();
		signInAndSync();
		// the pass that the start asked for: the dock's steps come once the config (menu.flash) is in
		runService(1000);
		assertTrue(column("SELECT ET_ID_COMMANDE FROM table_etapes").contains("CMD1010"));
		assertTrue(AppConfig.getInstance().getBoolean("menu.flash"));
		assertTrue(ScenarioCache.getInstance().isScenarioAvailable(app, "fin_livraison"));
		assertEquals("Étape standard", ModelManager.listModels(app, ModelManager.ModelType.Etape).get(0).getName());
		assertTrue(new File(LogoManager.getLogoPath()).length() > 0);
		assertEquals("Incident", EventTable.getEventLabel("INCIDENT"));
		assertEquals("Luc Bernard", UserManager.getUserLabel("lbernard"));
		assertTrue(SaisieStorage.hasData(app));
		assertTrue(column("SELECT ET_LIB FROM table_etapes").contains("Boulangerie Martin"));
		assertTrue(column("SELECT MARCH_LIB FROM table_marchandises").contains("Farine T65"));
		assertEquals(List.of("701", "702"), column("SELECT MES_ID_WEB FROM table_messages ORDER BY MES_ID_WEB"));
		assertEquals(List.of("BL_CMD1001.pdf"), column("SELECT DOC_FILE_NOM FROM table_docs"));

		LocalDbManager db = LocalDbManager.getHelper();
		// A step dated 2020 with an event, and a position already marked as checked for the web,
		// are inserted as old data for the purge to remove.
		HashMap<String, String> old = new HashMap<>();
		old.put("ET_ID_WEB", "4001");
		old.put("ET_DATE", "02/01/2020");
		db.insertRecord("table_etapes", old);
		db.addEvent("4001", "4", "02/01/2020", "10:00", true, null, null);
		HashMap<String, String> position = new HashMap<>();
		position.put("POS_DATE_HEURE", "2020-01-02 10:00:00");
		position.put("POS_ETAT_FOR_WEB_CHECKED", "YES");
		db.insertRecord("table_positions", position);
		// This broadcast is what asks for the purging pass; runService then lets it run.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runService(1000);
		assertEquals(List.of(), column("SELECT ID FROM table_etapes WHERE ET_ID_WEB = '4001'"));
		assertEquals(List.of(), column("SELECT ID FROM table_positions"));
		assertEquals(List.of(), column("SELECT ID FROM table_synchro_header"));
	}

	/** Each table's new rows, scheduled by the code of their writer, end up on the server. */
	@Test
	public void pendingRowsOfEachTableAreUploaded() throws Exception {
		nextSecond();
		signInAndSync();
		runService(1000);
		LocalDbManager db = LocalDbManager.getHelper();
		// Events, barcodes, photos and positions go through each table's own writer. Messages, the
		// step and the goods are inserted raw with their _ETAT_FOR_WEB_CHECKED flag at NO and are
		// expected to be uploaded like the rest.
		db.addEvent("5001", "2", "15/01/2025", "08:00", true, null, null);
		db.addCb("5001", "CMD1001", "UM0009999", "2025-01-15 08:01:00");
		File photo = new File(app.getFilesDir(), "photo1.jpg");
		// Three bytes, matched below by the length that the server received for this path.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		db.addPhoto("5001", "CMD1001", photo.getPath(), "PHOTO", null);
		Location fix = new Location("gps");
		fix.setLatitude(45.75);
		fix.setLongitude(4.85);
		fix.setTime(System.currentTimeMillis());
		db.savePosition(fix);
		HashMap<String, String> message = new HashMap<>();
		message.put("MES_TEXT", "Arrivé");
		message.put("MES_ID_WEB", "0");
		message.put("MES_ETAT_FOR_WEB_CHECKED", "NO");
		db.insertRecord("table_messages", message);
		HashMap<String, String> step = new HashMap<>(), goods = new HashMap<>();
		step.put("ET_ID_COMMANDE", "MOB1");
		step.put("ET_ETAT_FOR_WEB_CHECKED", "NO");
		db.insertRecord("table_etapes", step);
		goods.put("MARCH_ID_ORIG", "MOB1_1");
		goods.put("MARCH_ETAT_FOR_WEB_CHECKED", "NO");
		db.insertRecord("table_marchandises", goods);
		// Each code is scheduled once, and together they must upload every table written above.
		for (int code : new int[] { 0, 1, 3, 5, 6 }) TruckAccessService.scheduleSync(app, code);
		// Two seconds of clock let all the scheduled passes fall due.
		runService(2000);

		assertTrue(uploaded("table_evt", "EVT_ETAT").contains("2"));
		assertTrue(uploaded("table_cb", "CB_CB").contains("UM0009999"));
		assertEquals(3, server.photos().get(photo.getPath()).length);
		assertEquals(1, uploaded("table_positions", "POS_LAT").size());
		assertTrue(uploaded("table_messages", "MES_TEXT").contains("Arrivé"));
		assertTrue(uploaded("table_etapes", "ET_ID_COMMANDE").contains("MOB1"));
		assertTrue(uploaded("table_marchandises", "MARCH_ID_ORIG").contains("MOB1_1"));
		// Once the uploads have gone through, every sync header must be checked YES.
		assertEquals(List.of(), column("SELECT ID FROM table_synchro_header WHERE SYNC_HEAD_CHECKED != 'YES'"));
	}

	/**
	 * Collects one field from every row that the test server received for the table; a row without
	 * the field gives an empty string.
	 */
	private static List<String> uploaded(String table, String field) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : server.uploaded(table)) out.add(row.optString(field));
		return out;
	}

	/** Bad credentials (9) flag the error and keep the data; a disabled account (10) resets the app. */
	@Test
	public void refusedAccountTakesItsPath() throws Exception {
		nextSecond();
		signInAndSync();
		// Edits the test server's first user in place. The finally block puts the password back
		// and removes the flag, so later tests see the original account.
		JSONObject user = server.data().getJSONArray("clients").getJSONObject(0).getJSONArray("users").getJSONObject(0);
		try {
			user.put("pwd", "changed");
			// Synchronizes directly on the test thread, with no service pass involved.
			DataSync.synchronize();
			assertEquals("true", PreferenceStore.getSetting(app, 13, "ERROR_USER_CREDENTIALS"));
			// After bad credentials the app state stays 1 and the synced steps remain.
			assertEquals(1, LocalDbManager.getHelper().getAppState());
			assertTrue(column("SELECT ET_LIB FROM table_etapes").contains("Boulangerie Martin"));

			user.put("pwd", USER_PWD).put("disabled", true);
			DataSync.synchronize();
			// The disabled path posts to the main looper, so that looper is idled before the reset
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, LocalDbManager.getHelper().getAppState());
			assertEquals(List.of(), column("SELECT ID FROM table_etapes"));
			assertEquals("", PreferenceStore.getSetting(app, 11, "USER_ID"));
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification with id 3 carries the disabled-account title.
			assertEquals(app.getString(R.string.notification_auth_disabled_title),
					shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
		} finally {
			user.put("pwd", USER_PWD).remove("disabled");
		}
	}
}
