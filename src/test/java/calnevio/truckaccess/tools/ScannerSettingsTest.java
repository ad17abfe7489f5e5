/*
 * Drives the scanner option screens under Robolectric: a sync, a fake Bluetooth scanner socket,
 * Flashage's first connection opening ConfigActivity, then three sub-screens opened from its list,
 * edited and closed, and last the bytes written to the scanner's socket. The static defaults on
 * ScannerSettings and AppSettings are set just before each screen opens because that screen shows
 * them as summaries and fallbacks. The byte check must come after all three screens are destroyed
 * and the main looper has idled, since leaving a screen is what sends its changes.
 */
package calnevio.truckaccess.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.activities.Flashage;
import calnevio.truckaccess.activities.FlashageTest;

@Config(shadows = FlashageTest.InsecureRfcomm.class)
public class ScannerSettingsTest extends HostTest {

	/** Opens the scanner screen at position n of ConfigActivity. */
	static <T extends Activity> ActivityController<T> open(PreferenceActivity config, int n, Class<T> c) {
		// The click makes ConfigActivity start the sub-screen, so n must match its row order: 1
		// data, 2 MSR, 3 scan options in this test.
		config.getListView().performItemClick(null, n, 0);
		// getNextStartedActivity takes the intent off the shadow's queue, and setup runs create,
		// start and resume on the screen built from it.
		return Robolectric.buildActivity(c, shadowOf(config).getNextStartedActivity()).setup();
	}

	/** Flashage's first connection opens the options; each scanner screen shows the held values and sends its changes on leaving. */
	@Test
	public void changedSettingsGoToScannerOnLeaving() throws Exception {
		signInAndSync();
		BluetoothAdapter bt = FlashageTest.device(app, true);
		PreferenceStore.putSetting(app, 11, "KDC_ADDRESS", FlashageTest.KDC);
		// kdc is the fake socket whose output stream is read at the end; storing its address as
		// KDC_ADDRESS first is what points Flashage at that device.
		ShadowBluetoothSocket kdc = FlashageTest.scanner(bt.getRemoteDevice(FlashageTest.KDC));
		Flashage f = Robolectric.buildActivity(Flashage.class).setup().get();
		// The options screen is not started at once, so the test polls until Flashage has a
		// started activity before taking its intent.
		FlashageTest.await(() -> shadowOf(f).peekNextStartedActivity() != null);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, shadowOf(f).getNextStartedActivity()).setup().get();
		// Opening the options on first connection leaves Record Delimiter at 1 in the default
		// preferences.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("Record Delimiter", null));

		// Index 2 is shown as the summary Saut de ligne (LF) below.
		ScannerSettings.terminatorIndex = 2;
		// 5 is the start value kept whenever an entry is refused.
		ScannerSettings.startValue = 5;
		ActivityController<DataPreferenceActivity> data = open(config, 1, DataPreferenceActivity.class);
		ListPreference terminator = (ListPreference) data.get().findPreference("terminator_preference");
		assertEquals("Saut de ligne (LF)", terminator.getSummary());
		terminator.setValue("3");
		EditTextPreference start = (EditTextPreference) data.get().findPreference("start_preference");
		// Both the empty text and the 11-digit one are refused, each leaving 5, and the output
		// checked at the end holds no start value.
		start.setText("");
		assertEquals("5", start.getText());
		start.setText("12345678901");
		assertEquals("5", start.getText());
		// Closing through pause, stop and destroy is the step that sends this screen's change.
		data.pause().stop().destroy();

		// Starting msrFormat at 0 makes the later choice of 1 a change; trackTerm 3 is summarised
		// as CR + LF.
		AppSettings.msrFormat = 0;
		AppSettings.trackTerm = 3;
		ActivityController<MsrSettingsActivity> msr = open(config, 2, MsrSettingsActivity.class);
		assertEquals("CR + LF", msr.get().findPreference("trackterm_preference").getSummary());
		((ListPreference) msr.get().findPreference("msrformat_preference")).setValue("1");
		msr.pause().stop().destroy();

		// 4 appears as the summary; of the two texts set next, only 12 reaches the output.
		AppSettings.minLength = 4;
		ActivityController<ScanOptionsActivity> scan = open(config, 3, ScanOptionsActivity.class);
		EditTextPreference min = (EditTextPreference) scan.get().findPreference("minlen_preference");
		assertEquals("4", min.getSummary());
		min.setText("40");
		min.setText("12");
		scan.pause().stop().destroy();

		// Runs the tasks still pending on the main looper, so whatever the closed screens posted
		// has written before the sink is read.
		shadowOf(Looper.getMainLooper()).idle();
		InputStream sent = kdc.getOutputStreamSink();
		// available() is the byte count written so far, so one read takes it all: GTS3\r from the
		// terminator, then 1\r for the MSR format and 12\r for the minimum length.
		byte[] out = new byte[sent.available()];
		sent.read(out);
		// MSR and scan option parameter names are blank in the app
		assertEquals("GTS3\r1\r12\r", new String(out));
	}
}
