/*
 * Checks that tapping PhotoRecep's camera preview takes a photo and writes its bytes into the
 * media store. The host store is set up so that its first image row writes to a cache file. The
 * surface callbacks are run by hand with a 640x480 size. After the tap, the file must hold exactly
 * the JPEG bytes the camera handed over, inserted as image/jpeg.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;

@Config(shadows = JpegCamera.class)
public class PhotoRecepTest extends HostTest {

	@Test
	public void tapTakesAPhotoIntoTheMediaStore() throws Exception {
		CaptureScreensTest.backCamera();
		// Only the JPEG start and end markers frame this array; the whole array is later compared
		// byte for byte.
		JpegCamera.jpeg = new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		// the host's media store: its first row and the file behind it
		ShadowContentResolver media = shadowOf(app.getContentResolver());
		File stored = new File(app.getCacheDir(), "media1.jpg");
		// Writes to the image row with id 1 go to this file.
		media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new FileOutputStream(stored));

		PhotoRecep a = Robolectric.buildActivity(PhotoRecep.class, new Intent(app, PhotoRecep.class)).setup().get();
		SurfaceView v = a.findViewById(R.id.surfaceViewCamera);
		// The host has no real surface, so its callbacks are fired by hand with a 640x480 size.
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(v.getHolder());
			cb.surfaceChanged(v.getHolder(), 0, 640, 480);
		}
		ShadowCamera cam = shadowOf(PhotoActivityTest.field(a, "camera", Camera.class));
		v.performClick();
		assertTrue(cam.isPreviewing()); // restarted for the next shot
		// The preview size follows the 640 width given to surfaceChanged.
		assertEquals(640, PhotoActivityTest.field(a, "camera", Camera.class).getParameters().getPreviewSize().width);

		assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(stored.toPath()));
		// The first insert into the store is the photo's row, typed image/jpeg.
		assertEquals("image/jpeg", media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
	}
}
