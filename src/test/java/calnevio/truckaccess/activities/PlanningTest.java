package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.lists.PlanningView;
import calnevio.truckaccess.model.Etape;

public class PlanningTest extends HostTest {

	/** Texts of every TextView under v. */
	static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
		return out;
	}

	@Test
	public void listShowsSyncedMissions() throws Exception {
		signInAndSync();
		ActivityController<Planning> c = Robolectric.buildActivity(Planning.class).setup();
		PlanningView pv = c.get().findViewById(R.id.planningView);
		ListView list = (ListView) pv.getChildAt(0);
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.contains("Boulangerie Martin"));
		assertTrue(rows.contains("Épicerie du Parc"));

		// a mission opens its detail
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(DetailEtape.class.getName(), detail.getComponent().getClassName());
		Etape etape = detail.getBundleExtra("bundle").getParcelable("ETAPE");
		assertEquals("5002", etape.resolve("ET_ID_WEB"));
	}

	@Test
	public void menuOpensIdeaBoxChatAndHelp() throws Exception {
		signInAndSync();
		Planning p = Robolectric.buildActivity(Planning.class).setup().get();
		p.ideaButton.performClick();
		assertEquals(BoiteAIdeeActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.chatButton.performClick();
		assertEquals(ChatActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		// help: its address is built from blanked keys, so FileOpener's download fails and says so
		p.helpButton.performClick();
		for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(p.getString(R.string.erreur), ShadowToast.getTextOfLatestToast());
	}
}
