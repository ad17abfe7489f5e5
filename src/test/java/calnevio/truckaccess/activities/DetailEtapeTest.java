package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.DataSync;

public class DetailEtapeTest extends HostTest {

	static void clickDialog(int buttonId) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Events of the step received by the server, as "state:infos". */
	static List<String> uploadedEvents(String etId) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : server.uploaded("table_evt")) {
			if (etId.equals(row.optString("ET_ID"))) out.add(row.optString("EVT_ETAT") + ":" + row.optString("EVT_INFOS"));
		}
		return out;
	}

	@Test
	public void widgetStepStartAndEndWithScenarioReachServer() throws Exception {
		signInAndSync();
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();
		assertEquals("5001", a.etape.resolve("ET_ID_WEB"));

		a.findViewById(R.id.detBtDebut).performClick();
		clickDialog(R.id.dialogPositiveButton);
		a.findViewById(R.id.detBtFin).performClick();
		clickDialog(R.id.dialogPositiveButton);
		// fin_livraison: the receiver's name is mandatory
		Dialog scenario = ShadowDialog.getLatestDialog();
		((EditText) TestViews.find(scenario.getWindow().getDecorView(), EditText.class).get(0)).setText("M. Martin");
		clickDialog(R.id.dialogPositiveButton);
		clickDialog(R.id.dialogPositiveButton);

		DataSync.synchronize();
		List<String> events = uploadedEvents("5001");
		assertTrue(events.toString(), events.contains("2:"));
		assertTrue(events.toString(), events.contains("3:{\"name\":\"fin_livraison\",\"responses\":{\"NOM_RECEPTIONNAIRE\":\"M. Martin\",\"RESERVES\":false,\"SIGNATURE\":[]}}"));
	}
}
