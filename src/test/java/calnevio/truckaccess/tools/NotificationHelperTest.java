/*
 * Signs in and syncs through HostTest, then reads the posted notifications back by id through
 * Robolectric's shadow of the NotificationManager, checking each one's title, the screen its tap
 * opens, and a stored setting.
 */
package calnevio.truckaccess.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.ChatActivity;
import calnevio.truckaccess.activities.Planning;

public class NotificationHelperTest extends HostTest {

	/** The sync that brings new planning and new messages posts one notification for each, leading to their screens. */
	@Test
	public void syncNotifiesNewPlanningAndMessages() throws Exception {
		signInAndSync();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The planning notification is expected under id 1 and the messages one under id 2; the
		// shadow gives null for an id never posted, so a missing notification fails below with a
		// NullPointerException, not an assertion.
		Notification planning = shadowOf(manager).getNotification(1), messages = shadowOf(manager).getNotification(2);
		assertEquals(app.getString(R.string.notification_planning_title), planning.extras.getString(Notification.EXTRA_TITLE));
		// getSavedIntent unwraps the PendingIntent to the Intent it was built from, so the
		// component's class is the screen a tap opens.
		assertEquals(Planning.class.getName(), shadowOf(planning.contentIntent).getSavedIntent().getComponent().getClassName());
		// After the sync, setting IS_MAJ_PLANNING under 11 must read YES.
		assertEquals("YES", PreferenceStore.getSetting(app, 11, "IS_MAJ_PLANNING"));
		assertEquals(app.getString(R.string.notification_message_title), messages.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(ChatActivity.class.getName(), shadowOf(messages.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
