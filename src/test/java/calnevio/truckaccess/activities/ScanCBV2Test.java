/*
 * Robolectric tests of the ScanCBV2 bar code screen, fed with synthetic preview frames through the
 * shadow camera. The helpers wait until the screen's camera previews. They paint a code into a
 * frame of the preview size and invoke the preview callback again and again, idling the main
 * looper between tries, until a condition on the screen holds. The tests cover scans without a
 * provider, stored in table_cb and summed up in an event, and scans checked against a step's
 * expected codes and rules. They also cover the return-first-code mode, including a frame read
 * with the display turned.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import calnevio.truckaccess.CameraScanView;
import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;

public class ScanCBV2Test extends HostTest {

	/** Idles the main looper until the condition holds (the camera and decoder run on their own threads). */
	static void until(BooleanSupplier c) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * Reads CameraScanView's private camera field, which is still null until the camera has been
	 * opened.
	 */
	static Camera camera(CameraScanView v) throws Exception {
		Field f = CameraScanView.class.getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(v);
	}

	/** The host camera shows a QR code holding text, until the screen's list has grown to count. */
	static void show(ScanCBV2 a, String text, int count) throws Exception {
		ListView list = a.findViewById(R.id.cbListView);
		// The wait also ends when the screen is finishing, which is how the return mode ends after
		// its first code.
		show(a, text, () -> list.getAdapter().getCount() >= count || a.isFinishing());
	}

	/** The screen's camera, once its preview runs. */
	static Camera previewing(android.app.Activity a) throws Exception {
		CameraScanView v = a.findViewById(R.id.cameraScanView);
		// the camera is set up on its own thread: its size and orientation hold once the preview runs
		until(() -> { try { return camera(v) != null && shadowOf(camera(v)).isPreviewing(); } catch (Exception e) { return false; } });
		return camera(v);
	}

	/** The host camera shows a QR code holding text, until the screen has done what done checks. */
	static void show(android.app.Activity a, String text, BooleanSupplier done) throws Exception {
		Camera cam = previewing(a);
		Camera.Size size = cam.getParameters().getPreviewSize();
		// A small code in the middle of the frame, inside the part the view shows.
		BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
		// NV21 size: a full luma plane plus half as many chroma bytes, left zero; a 640x480
		// preview takes 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Offsets that centre the code: for a 640x480 preview, left is 270 and top is 190.
		int left = (size.width - 100) / 2, top = (size.height - 100) / 2;
		// Black (0) where the matrix is set inside the 100-pixel square, white (255) elsewhere;
		// floorMod keeps the matrix index in range for pixels outside, and the bounds test then
		// discards those.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (m.get(Math.floorMod(x - left, 100), Math.floorMod(y - top, 100))
						&& x >= left && y >= top && x < left + 100 && y < top + 100 ? 0 : 255);
		// The same frame is sent on every round until done holds, as a single frame need not lead
		// to a decode.
		until(() -> {
			shadowOf(cam).invokePreviewCallback(frame);
			return done.getAsBoolean();
		});
	}

	@Test
	public void noProviderScansGoToTableCbAndListEvent() throws Exception {
		signInAndSync();
		// A back camera must exist before the screen opens.
		CaptureScreensTest.backCamera();
		// sub-mode, event flagged for it, codes scanned
		String[][] runs = { { "RELAIS", "VU_RELAIS", "COLIS-1", "COLIS-2" }, { "CHARGEMENT", "FLASH_CHG", "COLIS-3" },
				{ "DECHARGEMENT", "FLASH_DECHG", "COLIS-4" } };
		for (String[] run : runs) {
			ScanCBV2 a = Robolectric.buildActivity(ScanCBV2.class, new Intent(app, ScanCBV2.class)
					.putExtra("SCAN_MODE", "NO_PROVIDER").putExtra("SCAN_SUB_MODE", run[0])).setup().get();
			// Codes start at index 2, and after code i the list must hold i - 1 rows: 1 after
			// COLIS-1, 2 after COLIS-2.
			for (int i = 2; i < run.length; i++) show(a, run[i], i - 1);
			// Validating stores the codes and closes the screen.
			a.findViewById(R.id.btValidate).performClick();
			assertTrue(a.isFinishing());
		}

		// The local database file is opened directly to check what the screen stored.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				new File(Environment.getExternalStorageDirectory(), "TruckAccess/truckaccess.db").getPath(), null, 0);
		// Rows without ET_ID are the scans made without a provider: COLIS-1 to COLIS-4 across the
		// three runs, oldest first.
		try (Cursor c = db.rawQuery("SELECT CB_CB FROM table_cb WHERE ET_ID IS NULL ORDER BY ID", null)) {
			assertEquals(4, c.getCount());
			c.moveToFirst();
			assertEquals("COLIS-1", c.getString(0));
		}
		for (String[] run : runs) {
			try (Cursor c = db.rawQuery("SELECT EVT_INFOS FROM table_evt WHERE EVT_ETAT = ?", new String[] { run[1] })) {
				assertTrue(run[1], c.moveToFirst());
				// The event's EVT_INFOS JSON keeps the scanned codes as keys under
				// responses.KEY_LST_CB.
				JSONObject cbs = new JSONObject(c.getString(0)).getJSONObject("responses").getJSONObject("KEY_LST_CB");
				// run.length - 2 codes per run: 2 for RELAIS, 1 for each of the others.
				assertEquals(run.length - 2, cbs.length());
				assertTrue(cbs.has(run[run.length - 1]));
			}
		}
		db.close();
	}

	@Test
	public void providerScansAreCheckedThenSavedInTheEtape() throws Exception {
		signInAndSync();
		CaptureScreensTest.backCamera();
		Etape etape = LocalDbManager.getHelper().loadNextEtape(true); // 5001, expects UM0001001 and UM0001002
		// The regex rule is optional, so a code that fails it can be forced past; the check
		// against the step's expected codes is not optional.
		ScanCBV2 a = Robolectric.buildActivity(ScanCBV2.class, new Intent(app, ScanCBV2.class).putExtra("PROVIDER", etape)
				.putExtra("CODEBARRE_REGEX", "UM\\d+").putExtra("CODEBARRE_REGEX_MESSAGE", "Code invalide")
				.putExtra("CODEBARRE_REGEX_OPTIONAL", true).putExtra("CODEBARRE_CONTROLE_DEFINITION", true)
				.putExtra("CODEBARRE_PATTERN_MESSAGE", "Hors commande").putExtra("CODEBARRE_PATTERN_OPTIONAL", false)).setup().get();
		Field f = ScanCBV2.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		// Marks the OK beep as loaded in the shadow sound pool.
		shadowOf((SoundPool) f.get(a)).notifyResourceLoaded(R.raw.bipok, true);
		TextView flashed = a.findViewById(R.id.nbCbFlash);
		show(a, "UM0001001", () -> flashed.getText().toString().equals(a.getString(R.string.scan_lecture_cb_nb_flash_x, "1")));
		// expected code: UM0001002 still awaited, UM0001001 flashed
		assertEquals(a.getString(R.string.scan_lecture_cb_nb_attendu_x, "2"), ((TextView) a.findViewById(R.id.nbCbAttendu)).getText().toString());
		// Scanning the same code again is detected and reported by a toast.
		show(a, "UM0001001", () -> a.getString(R.string.scan_lecture_cb_deja_scanne).equals(ShadowToast.getTextOfLatestToast()));
		// Forced past the regex, then refused by the expected-code control.
		Object shown = ShadowDialog.getLatestDialog();
		show(a, "PAL-9", () -> ShadowDialog.getLatestDialog() != shown);
		assertEquals("Code invalide", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		// The positive button of the first dialog leads to the second, whose negative button drops
		// PAL-9.
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		assertEquals("Hors commande", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		DetailEtapeTest.clickDialog(R.id.dialogNegativeButton);
		a.findViewById(R.id.btValidate).performClick();

		// The step comes back in PROVIDER with two entries, one of them UM0001001; only that code
		// is written to table_cb, with its order.
		Etape back = shadowOf(a).getResultIntent().getParcelableExtra("PROVIDER");
		assertEquals(2, back.getEntries().size());
		assertTrue(back.hasEntry("UM0001001"));
		assertEquals("[{\"CB_CB\":\"UM0001001\",\"CB_ET_ID_COMMANDE\":\"CMD1001\"}]",
				LocalDbManager.getHelper().rawQueryToJson("SELECT CB_CB, CB_ET_ID_COMMANDE FROM table_cb WHERE ET_ID = '5001'").toString());
	}

	@Test
	public void scanAndReturnGivesTheFirstCode() throws Exception {
		CaptureScreensTest.backCamera();
		ScanCBV2 a = Robolectric.buildActivity(ScanCBV2.class, new Intent(app, ScanCBV2.class).putExtra("SCAN_MODE", "SCAN_AND_RETURN")).setup().get();
		show(a, "QUAI-12", 1);
		// The screen returns the first code it reads, in SCAN_RESULT.
		assertEquals("QUAI-12", shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT"));

		// held upside down the display turns by 270: frames are turned upright before decoding, so a
		// bar code whose bars lie along the sensor's rows is read
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		ScanCBV2 b = Robolectric.buildActivity(ScanCBV2.class, new Intent(app, ScanCBV2.class).putExtra("SCAN_MODE", "SCAN_AND_RETURN")).setup().get();
		Camera cam = previewing(b);
		Camera.Size size = cam.getParameters().getPreviewSize();
		// A CODE_128 matrix as wide as the preview height and one row high.
		BitMatrix m = new MultiFormatWriter().encode("QUAI-34", BarcodeFormat.CODE_128, size.height, 1);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma pixel i lies in sensor row i / width and takes the matrix value at that row, so the
		// bars lie along the sensor's rows; the chroma bytes stay zero.
		for (int i = 0; i < size.width * size.height; i++) frame[i] = (byte) (m.get(i / size.width, 0) ? 0 : 255);
		until(() -> {
			shadowOf(cam).invokePreviewCallback(frame);
			return b.isFinishing();
		});
		assertEquals("QUAI-34", shadowOf(b).getResultIntent().getStringExtra("SCAN_RESULT"));
	}
}
