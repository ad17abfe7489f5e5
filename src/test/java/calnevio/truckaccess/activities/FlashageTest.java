/*
 * Drives the order scan screen against a Bluetooth scanner whose serial link is a Robolectric
 * socket. The helper device sets location, Bluetooth and battery optimisation. The helper scanner
 * returns the socket whose input stream the test feeds with scanned lines, and await polls the
 * main looper until the screen reacts. One test uses a saved scanner address: it scans, rejects a
 * duplicate, removes a scan, rescans and assigns a driver, then checks the upload. The other
 * enables Bluetooth and picks a scanner among paired and discovered devices.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.DataSync;
import calnevio.truckaccess.tools.PreferenceStore;

/**
 * Registers the shadow for every test of the class, so the app's insecure socket requests are
 * served by the ordinary RFCOMM shadow.
 */
@Config(shadows = FlashageTest.InsecureRfcomm.class)
public class FlashageTest extends HostTest {

	/** Android 2.3.3 and later link to the scanner without pairing: that socket is the test's serial link too. */
	@Implements(BluetoothDevice.class)
	public static class InsecureRfcomm extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Routes the insecure form to the ordinary form, so the app and the test meet on the
			// same socket for a given UUID.
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	/**
	 * The scanner's address, both discovered and saved under KDC_ADDRESS.
	 */
	public static final String KDC = "00:11:22:33:44:55";

	/** The device: location and Bluetooth on or off, the app spared by battery optimisation. */
	public static BluetoothAdapter device(Application app, boolean bluetoothOn) {
		// Location providers and battery settings are set before any screen opens; Bluetooth
		// starts enabled or disabled according to bluetoothOn.
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(bluetoothOn);
		return bt;
	}

	/** The scanner's side of its serial link: what the test writes there, the app reads. */
	public static ShadowBluetoothSocket scanner(BluetoothDevice device) throws Exception {
		// The test holds the other end of the link for this UUID, and bytes fed here are what the
		// app reads from the scanner.
		return shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
	}

	/** Lets the link's threads run and the main looper handle what they post, until done. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds. Each round lets the link's threads run
		// and then drains what they posted.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails the test here rather than later.
		assertTrue(done.getAsBoolean());
	}

	static void confirm() {
		// Clicks the positive button of the latest dialog, then drains the looper so its effects
		// are visible.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saved scanner: scanned dock orders listed once with totals, one removed, the rest given to a driver and uploaded. */
	@Test
	public void scansFromSavedScannerThenAssignsDriver() throws Exception {
		signInAndSync();
		DataSync.synchronize(); // GET_A_QUAI goes once the first pass has brought menu.flash
		BluetoothAdapter bt = device(app, true);
		BluetoothDevice kdc = bt.getRemoteDevice(KDC);
		// A saved address makes the screen connect directly, without the device picker used by the
		// other test.
		PreferenceStore.putSetting(app, 11, "KDC_ADDRESS", KDC);

		Accueil home = Robolectric.buildActivity(Accueil.class).setup().get();
		home.findViewById(R.id.btFlashage).performClick();
		Flashage f = Robolectric.buildActivity(Flashage.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView status = f.findViewById(R.id.flashageInfo), count = f.findViewById(R.id.flashNbMissions);
		assertTrue(((TextView) f.findViewById(R.id.updateInfo)).getText().toString().startsWith("Dernière donnée reçue : "));
		// Scans are written only once the status shows the connection, so nothing is fed before
		// the app reads the link.
		await(() -> "Connecté au lecteur".equals(status.getText().toString()));

		OutputStream feed = scanner(kdc).getInputStreamFeeder();
		// One scan per CRLF-terminated line; order 1010 brings the count to 1 and the pallet total
		// to 1.0.
		feed.write("OT1010\r\n".getBytes());
		await(() -> "1".equals(count.getText().toString()));
		assertEquals("1.0", ((TextView) f.findViewById(R.id.flashTotalPal)).getText().toString());
		feed.write("OT1010\r\n".getBytes());
		// The same code again is rejected with a dialog naming order 1010, and the list keeps a
		// single row.
		await(() -> ShadowDialog.getLatestDialog() != null && "Ce code a déjà été flashé pour la commande 1010.".equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString()));
		ShadowDialog.getLatestDialog().dismiss();
		ListView list = f.findViewById(R.id.lstFlashage);
		assertEquals(1, list.getAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// A long click on the row asks for confirmation; once confirmed, the count drops to 0 and
		// the driver button turns off with the empty list.
		confirm();
		assertEquals("0", count.getText().toString());
		assertTrue(!f.findViewById(R.id.btChauffeurFlashage).isEnabled());

		feed.write("OT1010\r\n".getBytes());
		await(() -> "1".equals(count.getText().toString()));
		// The number of events already uploaded is noted so that only events from this assignment
		// are inspected below.
		int sent = server.uploaded("table_evt").size();
		f.findViewById(R.id.btChauffeurFlashage).performClick();
		Intent pick = shadowOf(f).getNextStartedActivityForResult().intent;
		ListeChauffeurs drivers = Robolectric.buildActivity(ListeChauffeurs.class, pick).setup().get();
		((EditText) drivers.findViewById(R.id.txSearch)).setText("Luc");
		// Draining the looper lets the search filter apply before the driver list is counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView dl = drivers.findViewById(R.id.lstChauffeurs);
		assertEquals(1, dl.getAdapter().getCount());
		// The item view is built from the adapter, so the click reaches a real row.
		dl.performItemClick(dl.getAdapter().getView(0, null, dl), 0, 0);
		// The driver list's result is relayed to the scan screen's pending request.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, shadowOf(drivers).getResultIntent());
		confirm();
		// Once confirmed, the assignment clears the scanned list.
		assertEquals("0", count.getText().toString());

		DataSync.synchronize();
		boolean uploaded = false;
		for (JSONObject evt : server.uploaded("table_evt").subList(sent, server.uploaded("table_evt").size())) {
			// Matches an assignment event whose infos mention CH03, among only the events uploaded
			// after the count noted above.
			uploaded |= "EVT_AFFECTE".equals(evt.optString("EVT_ETAT")) && evt.optString("EVT_INFOS").contains("CH03");
		}
		assertTrue(uploaded);
	}

	/** Bluetooth off: asked to enable it, then (no saved scanner) one is picked among paired and discovered devices. */
	@Test
	public void enablesBluetoothThenPicksScanner() throws Exception {
		signInAndSync();
		BluetoothAdapter bt = device(app, false);
		BluetoothDevice paired = bt.getRemoteDevice("00:11:22:33:44:66"), found = bt.getRemoteDevice(KDC);
		shadowOf(paired).setName("Casque");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(found).setName("KDC200");
		shadowOf(bt).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(paired)));

		// With Bluetooth off, the screen first shows a dialog; confirming it asks the system to
		// enable Bluetooth.
		Flashage refused = Robolectric.buildActivity(Flashage.class).setup().get();
		confirm();
		Intent enable = shadowOf(refused).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(refused).receiveResult(enable, Activity.RESULT_CANCELED, null);
		// Refusing the request closes the screen.
		assertTrue(refused.isFinishing());

		Flashage f = Robolectric.buildActivity(Flashage.class).setup().get();
		confirm();
		enable = shadowOf(f).getNextStartedActivityForResult().intent;
		// Bluetooth is switched on in the shadow before the OK result is delivered, so the screen
		// finds it enabled when the result arrives.
		shadowOf(bt).setEnabled(true);
		shadowOf(f).receiveResult(enable, Activity.RESULT_OK, null);
		// With no saved address, the screen next starts the device picker for a result.
		Intent pick = shadowOf(f).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView pairedList = list.findViewById(R.id.paired_devices), newList = list.findViewById(R.id.new_devices);
		// Paired devices are listed as "name\naddress".
		assertEquals("Casque\n00:11:22:33:44:66", pairedList.getAdapter().getItem(0));
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(bt.isDiscovering());
		// Three found broadcasts (the scanner, the paired headset, the scanner again) leave one
		// new row: the paired one and the repeat are not added.
		for (BluetoothDevice d : new BluetoothDevice[] { found, paired, found }) {
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, newList.getAdapter().getCount());
		newList.performItemClick(newList.getAdapter().getView(0, null, newList), 0, 0);
		shadowOf(f).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The picked address is saved under KDC_ADDRESS, and the screen then connects to it.
		assertEquals(KDC, PreferenceStore.getSetting(app, 11, "KDC_ADDRESS"));
		TextView status = f.findViewById(R.id.flashageInfo);
		await(() -> "Connecté au lecteur".equals(status.getText().toString()));
	}
}
