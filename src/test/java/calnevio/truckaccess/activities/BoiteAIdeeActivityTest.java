/*
 * Checks the idea box. An empty send only shows a toast and keeps the screen open. A text is
 * stored as an IDEE message from the signed-in user, closes the screen, and is uploaded by the
 * next sync.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.DataSync;

public class BoiteAIdeeActivityTest extends HostTest {

	@Test
	public void ideaIsSavedAsIdeeMessageAndReachesServer() throws Exception {
		signInAndSync();
		BoiteAIdeeActivity box = Robolectric.buildActivity(BoiteAIdeeActivity.class).setup().get();
		// The message field is still empty here, so this click must not close the activity.
		box.findViewById(R.id.btSendMessage).performClick();
		assertEquals(box.getString(R.string.boite_a_idee_toast_no_message_to_send), ShadowToast.getTextOfLatestToast());
		assertFalse(box.isFinishing());

		((TextView) box.findViewById(R.id.messageText)).setText("Un casier pour les gants dans la cabine");
		box.findViewById(R.id.btSendMessage).performClick();
		assertTrue(box.isFinishing());
		assertEquals("[{\"MES_TYPE\":\"IDEE\",\"MES_EMETTEUR\":\"jdupont\"}]",
				ChatActivityTest.rows("select MES_TYPE, MES_EMETTEUR from table_messages where MES_TEXT = 'Un casier pour les gants dans la cabine'").toString());
		// Run by hand so the upload happens within the test; the server's uploaded rows are then
		// searched for the idea text.
		DataSync.synchronize();
		List<String> ideas = new ArrayList<>();
		for (JSONObject m : server.uploaded("table_messages")) {
			if ("IDEE".equals(m.optString("MES_TYPE"))) ideas.add(m.optString("MES_TEXT"));
		}
		assertTrue(ideas.contains("Un casier pour les gants dans la cabine"));
	}
}
