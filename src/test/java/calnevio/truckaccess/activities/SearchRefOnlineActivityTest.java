/*
 * Drives the online reference search screen against the test host. A typed reference that the
 * synced server knows opens the planning in online mode with its single step and goods. A scanned
 * unknown reference leaves the user on the screen and shows the invalid-reference dialog.
 * Background tasks run inline, but their results are posted to the main looper, so the test idles
 * that looper after each search click.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;

public class SearchRefOnlineActivityTest extends HostTest {

	@Test
	public void referenceOpensOnlinePlanningOrInvalidDialog() throws Exception {
		signInAndSync();
		ChatActivityTest.locationOn(app);
		// Each AsyncTask body runs at once on the calling thread, while its completion is still
		// posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SearchRefOnlineActivity search = Robolectric.buildActivity(SearchRefOnlineActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(search);
		EditText reference = search.findViewById(R.id.textReference);
		reference.setText("REF-1002");
		search.findViewById(R.id.btSearchRef).performClick();
		// Without this idle, the search's result is not yet handled, no activity has been started
		// and getNextStartedActivity would return null.
		shadowOf(Looper.getMainLooper()).idle();
		Intent planning = shadow.getNextStartedActivity();
		assertEquals(Planning.class.getName(), planning.getComponent().getClassName());
		assertTrue(planning.getBooleanExtra("modeEnLigne", false));
		ArrayList<Etape> etapes = planning.getParcelableArrayListExtra("etapes");
		assertEquals(1, etapes.size());
		assertEquals("Épicerie du Parc", etapes.get(0).resolve("ET_LIB"));
		assertEquals("Q1", etapes.get(0).resolve("CHLIB_QUAI"));
		assertEquals(1, etapes.get(0).massifMarchandises.size());

		// a scanned reference replaces the typed one; an unknown one gets the invalid-reference dialog
		search.findViewById(R.id.btScanModule).performClick();
		Intent scan = shadow.getNextStartedActivity();
		assertEquals(LectureCB.class.getName(), scan.getComponent().getClassName());
		// Feeds the scanner's reply back into the screen's result handling, as if LectureCB had
		// returned REF-9999 under AUTH_STRING.
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("AUTH_STRING", "REF-9999"));
		assertEquals("REF-9999", reference.getText().toString());
		search.findViewById(R.id.btSearchRef).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A null here means the unknown reference started no planning screen.
		assertEquals(null, shadow.getNextStartedActivity());
		assertNotNull(ChatActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				search.getString(R.string.search_ref_online_reference_non_valide_dialog_title)));
	}
}
