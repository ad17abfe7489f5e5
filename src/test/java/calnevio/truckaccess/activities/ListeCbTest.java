/*
 * Checks that a long press in the code list offers deletion only for a scanned code. The stage's
 * expected codes are left alone. The scanned one is removed from the list and from the returned
 * stage, and its database row is flagged.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;

public class ListeCbTest extends HostTest {

	@Test
	public void longPressDeletesAScannedCodeButNotAnExpectedOne() throws Exception {
		signInAndSync();
		Etape etape = LocalDbManager.getHelper().loadNextEtape(true); // expects UM0001001 and UM0001002
		etape.saveEntry("PAL-77", null);
		ListeCb a = Robolectric.buildActivity(ListeCb.class, new Intent(app, ListeCb.class).putExtra("ETAPE", etape)).setup().get();
		ListView list = a.findViewById(R.id.lstCb);
		// Two expected codes plus the scanned one, which sits last at position 2.
		assertEquals(3, list.getAdapter().getCount());

		Object before = ShadowDialog.getLatestDialog();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // expected code: nothing offered
		// The same latest dialog means the long press opened no dialog.
		assertSame(before, ShadowDialog.getLatestDialog());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(((Etape) shadowOf(a).getResultIntent().getParcelableExtra("ETAPE")).hasEntry("PAL-77"));
		// The row stays in table_cb, with its web state set to SUPPR instead of being removed.
		assertEquals("[{\"CB_ETAT_FOR_WEB\":\"SUPPR\"}]",
				LocalDbManager.getHelper().rawQueryToJson("SELECT CB_ETAT_FOR_WEB FROM table_cb WHERE CB_CB = 'PAL-77'").toString());
	}
}
