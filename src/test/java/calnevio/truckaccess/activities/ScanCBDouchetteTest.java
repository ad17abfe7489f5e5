/*
 * Tests the keyboard-wedge scan screen, where a code arrives as typed text ending in a newline
 * plus an IME done action. In return mode the first code ends the screen with the code as its
 * result. In step mode each code is checked against the regex, then against a pattern built from
 * an order field, and then counted. Duplicates are reported, delete-last marks a stored code
 * SUPPR, and back returns the step with its remaining codes.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.media.SoundPool;
import android.widget.TextView;

import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;

public class ScanCBDouchetteTest extends HostTest {

	@Test
	public void keyboardWedgeCodeIsReturned() {
		ScanCBDouchette a = Robolectric.buildActivity(ScanCBDouchette.class,
				new Intent(app, ScanCBDouchette.class).putExtra("SCAN_MODE", "SCAN_AND_RETURN")).setup().get();
		// The wedge types the code then Enter.
		EditText edit = a.findViewById(R.id.editCb);
		edit.setText("3760001234567\n");
		// Both a newline and an editor action are sent, and the 10 ms idle lets the posted
		// handling finish.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(a.isFinishing());
		assertEquals("3760001234567", shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT"));
		// The field is cleared once the code has been read.
		assertEquals("", edit.getText().toString());
	}

	private static void type(EditText edit, String code) {
		edit.setText(code + "\n");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	@Test
	public void etapeCodesAreCheckedCountedAndLastDeleted() throws Exception {
		signInAndSync();
		Etape etape = LocalDbManager.getHelper().loadNextEtape(true); // 5001, expects UM0001001 and UM0001002
		// The pattern is built by putting the step's ET_REF_COMMANDE in place of {VALUE}. Because
		// the pattern is not optional, a code that fails it cannot be forced through.
		ScanCBDouchette a = Robolectric.buildActivity(ScanCBDouchette.class, new Intent(app, ScanCBDouchette.class).putExtra("ETAPE", etape)
				.putExtra("CODEBARRE_REGEX", "[A-Z]+[-0-9]+").putExtra("CODEBARRE_REGEX_MESSAGE", "Code invalide")
				.putExtra("CODEBARRE_CONTROLE_DEFINITION", true).putExtra("CODEBARRE_PATTERN_FIELD", "ET_REF_COMMANDE")
				.putExtra("CODEBARRE_PATTERN_REGEX", "{VALUE}-\\d+").putExtra("CODEBARRE_PATTERN_MESSAGE", "Hors commande")
				.putExtra("CODEBARRE_PATTERN_OPTIONAL", false)).setup().get();
		// The private soundPool is read by reflection so the OK beep can be marked loaded on its
		// shadow before any scan.
		java.lang.reflect.Field f = ScanCBDouchette.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		shadowOf((SoundPool) f.get(a)).notifyResourceLoaded(calnevio.truckaccess.R.raw.bipok, true);
		EditText edit = a.findViewById(R.id.editCb);
		TextView flash = a.findViewById(R.id.nbCbFlash), expected = a.findViewById(R.id.nbCbAttendu);

		type(edit, "UM0001001"); // expected code
		type(edit, "UM0001001"); // duplicate
		// The duplicate is rejected and reported in the last-code label rather than counted.
		assertEquals(a.getString(R.string.scan_lecture_cb_deja_scanne), ((TextView) a.findViewById(R.id.tvLastCb)).getText().toString());
		Thread.sleep(1000); // codes are stamped by the second; delete-last takes the latest
		type(edit, "REF-1001-7"); // matches the pattern built from ET_REF_COMMANDE
		type(edit, "zz"); // fails the regex: forced, then the pattern control (not optional) refuses it
		// "zz" first fails the regex, and the positive answer forces it on. The pattern dialog
		// then has no positive button, so only a refusal is possible.
		assertEquals("Code invalide", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		assertEquals("Hors commande", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		assertEquals(android.view.View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).getVisibility());
		DetailEtapeTest.clickDialog(R.id.dialogNegativeButton);
		// Two codes are counted, UM0001001 and REF-1001-7; the duplicate and "zz" are not.
		assertEquals(a.getString(R.string.scan_lecture_cb_nb_flash_x, "2"), flash.getText().toString());
		assertEquals(a.getString(R.string.scan_lecture_cb_nb_attendu_x, "2"), expected.getText().toString());

		a.findViewById(R.id.btSupprLast).performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		assertEquals(a.getString(R.string.scan_lecture_cb_nb_flash_x, "1"), flash.getText().toString());
		// The deleted code keeps its row, marked SUPPR; the kept one carries its order id CMD1001.
		// Only two rows exist because rejected codes are never stored.
		JSONArray rows = LocalDbManager.getHelper().rawQueryToJson("SELECT CB_CB, CB_ET_ID_COMMANDE, CB_ETAT_FOR_WEB FROM table_cb WHERE ET_ID = '5001' ORDER BY ID");
		assertEquals("UM0001001", rows.getJSONObject(0).getString("CB_CB"));
		assertEquals("CMD1001", rows.getJSONObject(0).getString("CB_ET_ID_COMMANDE"));
		assertEquals("REF-1001-7", rows.getJSONObject(1).getString("CB_CB"));
		assertEquals("SUPPR", rows.getJSONObject(1).getString("CB_ETAT_FOR_WEB"));
		assertEquals(2, rows.length());

		// Back returns the step; the deleted code is no longer among its entries.
		a.onBackPressed();
		Etape back = shadowOf(a).getResultIntent().getParcelableExtra("ETAPE");
		assertTrue(back.hasEntry("UM0001001"));
		assertFalse(back.hasEntry("REF-1001-7"));
	}
}
