/*
 * Covers the photo list and the single-photo screen. The list test links two photo files to a
 * stage, opens the list and waits for off-thread decoding. It checks that the picture is fitted to
 * the view, then deletes the first photo by long press and confirmation. Finally it checks the
 * file, the returned paths and stage, and the photo table. The second test opens one file by path
 * and checks the decoded bitmap.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.TouchImageView;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;

public class ListePhotosTest extends HostTest {

	@Test
	public void longPressDeletesThePhotoAndReturnsItsPath() throws Exception {
		signInAndSync();
		Etape etape = LocalDbManager.getHelper().loadNextEtape(true);
		File first = DetailEtapeCaptureTest.photo();
		Thread.sleep(1000); // createMediaFile names files by the second
		File second = DetailEtapeCaptureTest.photo();
		// Both paths are linked in one call, first then second, so gallery position 0 is the first
		// file.
		etape.addLinksWith(new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())), "RECEP", "", true);

		ListePhotos a = Robolectric.buildActivity(ListePhotos.class, new Intent(app, ListePhotos.class).putExtra("ETAPE", etape)).setup().get();
		ScanCBV2Test.until(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE); // photos decoded off the UI thread
		Gallery gallery = a.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		TouchImageView picture = a.findViewById(R.id.picture);
		// The helper's photo decodes 64 pixels wide; the second test sees it as 48 high.
		assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		// the photo, set once the screen is laid out, is fitted to the view
		shadowOf(Looper.getMainLooper()).idle();
		float[] matrix = new float[9];
		picture.getImageMatrix().getValues(matrix);
		// The horizontal scale times the bitmap width must equal the view width within half a
		// pixel, so the photo spans the view's width.
		assertEquals(picture.getWidth(), matrix[Matrix.MSCALE_X] * 64, 0.5f);

		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		assertEquals(1, gallery.getAdapter().getCount());
		assertFalse(first.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		// Only the deleted path is reported in deletedFilePaths.
		assertEquals(Arrays.asList(first.getPath()), r.getStringArrayListExtra("deletedFilePaths"));
		assertEquals(1, ((Etape) r.getParcelableExtra("ETAPE")).getSubEtape(0).links.size());
		// The JSON text escapes each slash as \/, so the expected path is escaped the same way;
		// only the second photo's row remains.
		assertEquals("[{\"PH_CHEMIN\":\"" + second.getPath().replace("/", "\\/") + "\"}]",
				LocalDbManager.getHelper().rawQueryToJson("SELECT PH_CHEMIN FROM table_photo").toString());
	}

	@Test
	public void showPhotoDisplaysTheFile() throws Exception {
		File f = DetailEtapeCaptureTest.photo();
		ShowPhotoActivity a = Robolectric.buildActivity(ShowPhotoActivity.class, new Intent(app, ShowPhotoActivity.class)
				.putExtra("imagePath", f.getPath())).setup().get();
		// The decoded bitmap of the same helper photo is 48 pixels high.
		assertEquals(48, ((BitmapDrawable) ((TouchImageView) a.findViewById(R.id.picture)).getDrawable()).getBitmap().getHeight());
	}
}
