/*
 * Robolectric tests of the home screen, Accueil, run against the test server that HostTest
 * provides. The first test switches one menu flag off before the sync. It then checks the tiles,
 * user line, version and toggles the screen builds from the synced data, and how the action bar
 * follows stored settings across pause and resume. The second test drives an auth string through
 * the QR scanner and then through an SMS broadcast, and expects both to end in the same
 * notification. The server's data is only changed while holding the server's monitor.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.PreferenceStore;

public class AccueilTest extends HostTest {

	/** The tiles follow the server's menu.* flags; user, version and the GPS / data toggles. */
	@Test
	public void homeScreenFollowsMobileConfig() throws Exception {
		JSONObject menu = server.data().getJSONObject("config").getJSONObject("menu");
		synchronized (server) {
			// Turned off before the sign-in so that the synced config carries retours set to
			// false; the same monitor guards the restore below.
			menu.put("retours", false);
		}
		// The flag is restored in finally, even when the sign-in throws, so the server's menu is
		// left as it was.
		try {
			signInAndSync();
		} finally {
			synchronized (server) {
				menu.put("retours", true);
			}
		}
		ActivityController<Accueil> screen = Robolectric.buildActivity(Accueil.class).setup();
		Accueil home = screen.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.btPlanning).getVisibility());
		assertTrue(home.findViewById(R.id.btPlanning).isEnabled());
		// findViewById returning null means the tile was removed from the layout, not merely
		// hidden.
		assertEquals(null, home.findViewById(R.id.btRetours)); // off in the config: taken out of the grid
		assertEquals("Jean Dupont", ((TextView) home.findViewById(R.id.tvUser)).getText().toString());
		assertEquals("v 2.80", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
		ToggleButton gps = home.findViewById(R.id.toggleGps), data = home.findViewById(R.id.toggleData);
		assertTrue(gps.isChecked() && data.isChecked());
		gps.performClick();
		// Each click turns a toggle off, and the new state is stored at once as the string
		// "false".
		assertEquals("false", PreferenceStore.getSetting(home, 13, "CONFIG_GEOLOC"));
		data.performClick();
		assertEquals("false", PreferenceStore.getSetting(home, 13, "CONFIG_DATA"));

		// both off: a stop sign stands right of the logo in the action bar
		screen.pause().resume();
		// The pause and resume make the screen read both settings again; idling the main looper
		// runs what the resume posted before the bar is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup bar = home.findViewById(R.id.actionBar);
		// The stop sign is taken as the bar's last child, so it must be added after every other
		// view of the bar.
		View logo = home.findViewById(R.id.imageMobileLogo), stop = bar.getChildAt(bar.getChildCount() - 1);
		assertEquals(R.id.imageMobileLogo, ((RelativeLayout.LayoutParams) stop.getLayoutParams()).getRule(RelativeLayout.RIGHT_OF));
		assertTrue(stop.getLeft() >= logo.getRight());
		// the credentials error takes the logo's place, on this resume and the next
		PreferenceStore.putSetting(app, 13, "ERROR_USER_CREDENTIALS", "true");
		screen.pause().resume().pause().resume();
		// A null result shows the logo view was taken out of the tree, not just hidden.
		assertEquals(null, home.findViewById(R.id.imageMobileLogo));
	}

	/**
	 * An auth string, scanned from the home screen or received by SMS, can't be decrypted with the
	 * blank key: each ends in the failed-login notification, without a crash.
	 */
	@Test
	public void authStringLoginEndsInFailureNotification() throws Exception {
		// The QR path is given this form with the 2 in its prefix; the SMS below carries the form
		// without it, so both prefixes are run through.
		String auth = "[TruckAccessAuth2]00112233445566778899aabbccddeeff";
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<Accueil> home = Robolectric.buildActivity(Accueil.class).setup();
		home.get().findViewById(R.id.btChauffeurLogin).performClick();
		// The login tile starts the scanner for a result; that intent is reused to build LectureCB
		// as if the system had launched it.
		Intent scan = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		LectureCB reader = Robolectric.buildActivity(LectureCB.class, scan).setup().get();
		reader.handleDecode(new Result(auth, null, null, BarcodeFormat.QR_CODE), null);
		assertTrue(reader.isFinishing());
		// The scanner's result intent is handed back to the home screen by hand, then the looper
		// is idled so the login attempt and its notification run.
		shadowOf(home.get()).receiveResult(scan, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.notification_auth_nok_title),
				shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TITLE));

		// Clearing first makes the second check see only the notification of the SMS path.
		notifications.cancelAll();
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] { smsPdu("[TruckAccessAuth]00112233445566778899aabbccddeeff") });
		// Sent as an ordered broadcast, as SMS_RECEIVED is; the "3gpp" format extra makes the
		// platform parse the pdus as GSM.
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.notification_auth_nok_title),
				shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
	}

	/** A GSM SMS-DELIVER PDU from 1234 with the text in UCS-2. */
	private static byte[] smsPdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// For these characters UCS-2 equals UTF-16BE, two bytes each: the 49-character SMS text
		// gives a 98-byte body.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The last header byte is the body length in bytes; the (byte) cast keeps it right only
		// for bodies under 256 bytes.
		pdu.writeBytes(new byte[] { 0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x52, 0x10, 0x51, 0x21, 0x43, 0, 0, (byte) body.length });
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}
}
