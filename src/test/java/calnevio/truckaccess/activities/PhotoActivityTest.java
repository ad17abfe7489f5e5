/*
 * Robolectric tests of the photo screen, with the camera, image decoding and bitmap turning
 * replaced by the shadows named in @Config. The camera hands back a prepared JPEG whose EXIF asks
 * for a quarter turn. One test goes through cancel, confirm-and-new and confirm, then checks the
 * returned paths and that every saved image is portrait. The other sends accelerometer readings
 * and checks that a shot held sideways is saved landscape, with the device's top on the side it
 * was held. The field helper reads private members of the screen, its camera and the URI of the
 * last shot, by reflection.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.PreferenceStore;

@Config(shadows = { JpegCamera.class, FdImageDecoder.class, TurningBitmap.class })
public class PhotoActivityTest extends HostTest {

	/** A 800x600 landscape JPEG whose EXIF says "turn 90°", as a sensor mounted sideways writes it; its left half (the device's top) red. */
	private static byte[] sidewaysJpeg(File tmp) throws Exception {
		int[] px = new int[800 * 600];
		// Red where the column, i % 800, is below 400: the left half of every 800-pixel row.
		for (int i = 0; i < px.length; i++)
			px[i] = i % 800 < 400 ? Color.RED : Color.WHITE;
		Bitmap b = Bitmap.createBitmap(px, 800, 600, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Bitmap.compress writes no orientation tag, so it is added to the file afterwards.
		ExifInterface exif = new ExifInterface(tmp.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The bytes are read back after saveAttributes so they carry the orientation tag.
		return Files.readAllBytes(tmp.toPath());
	}

	@Test
	public void takesConfirmsAndReturnsUprightPhotos() throws Exception {
		// no camera to open: the screen closes without a photo
		PhotoActivity none = Robolectric.buildActivity(PhotoActivity.class, new Intent(app, PhotoActivity.class)).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		// From here a back camera exists, so the second screen can open it.
		CaptureScreensTest.backCamera();
		JpegCamera.jpeg = sidewaysJpeg(new File(app.getCacheDir(), "src.jpg"));
		ActivityController<PhotoActivity> c = Robolectric.buildActivity(PhotoActivity.class, new Intent(app, PhotoActivity.class)).setup();
		PhotoActivity a = c.get();
		// The screen's private camera is read by reflection so the test can drive its autofocus
		// callback.
		ShadowCamera cam = shadowOf(field(a, "camera", Camera.class));

		// focus switch stored
		a.findViewById(R.id.focusSwitchText).performClick();
		// One click turns autofocus on and stores it as the string "true".
		assertEquals("true", PreferenceStore.getSetting(app, 13, "PHOTO_ACTIVITY_AUTOFOCUS"));

		// shot 1, cancelled: its file goes
		a.findViewById(R.id.captureButton).performClick();
		// Reporting a successful focus lets the capture go on; idling the looper runs the rest of
		// it before the file is checked.
		cam.invokeAutoFocusCallback(true, field(a, "camera", Camera.class));
		shadowOf(Looper.getMainLooper()).idle();
		File cancelled = new File(field(a, "photoUri", android.net.Uri.class).getPath());
		// photoUri names the file of the pending shot, which already exists before it is confirmed
		// or cancelled.
		assertTrue(cancelled.exists());
		a.findViewById(R.id.cancelButton).performClick();
		assertFalse(cancelled.exists());

		// shot 2, confirm + new; shot 3, confirm
		ArrayList<String> kept = new ArrayList<>();
		for (int id : new int[] { R.id.confirmButtonAndNew, R.id.confirmButton }) {
			Thread.sleep(1000); // createMediaFile names files by the second
			a.findViewById(R.id.captureButton).performClick();
			cam.invokeAutoFocusCallback(true, field(a, "camera", Camera.class));
			// Paths are recorded before each confirm click, in the order the result list must
			// keep.
			kept.add(field(a, "photoUri", android.net.Uri.class).getPath());
			a.findViewById(id).performClick();
		}
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result lists the kept shots in capture order, and the cancelled one is absent.
		ArrayList<String> paths = shadowOf(a).getResultIntent().getStringArrayListExtra("filePaths");
		assertEquals(kept, paths);
		for (String p : paths) {
			File f = new File(p);
			// Every saved photo sits under TruckAccess/TruckAccessImg on external storage.
			assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "TruckAccess/TruckAccessImg"), f.getParentFile());
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the bounds are decoded: the 800x600 source turned a quarter gives 600 wide by
			// 800 high.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(p, o);
			assertEquals(600, o.outWidth);
			assertEquals(800, o.outHeight);
		}
	}

	@Test
	public void landscapeShotsAreTurnedUpright() throws Exception {
		CaptureScreensTest.backCamera();
		JpegCamera.jpeg = sidewaysJpeg(new File(app.getCacheDir(), "src.jpg"));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(acc);
		PhotoActivity a = Robolectric.buildActivity(PhotoActivity.class, new Intent(app, PhotoActivity.class)).setup().get();
		Camera cam = field(a, "camera", Camera.class);
		// held top to the left (gravity along +x), then top to the right: the device's top (red) ends on that side
		for (float x : new float[] { 9.8f, -9.8f }) {
			// Gravity only along x, +9.8 or -9.8, tells the screen which way the device is held.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { x, 0, 0 }).build());
			a.findViewById(R.id.captureButton).performClick();
			shadowOf(cam).invokeAutoFocusCallback(true, cam);
			// No looper idle runs between the focus callback and this decode, so the file must
			// already be written when the callback returns.
			Bitmap saved = BitmapFactory.decodeFile(field(a, "photoUri", android.net.Uri.class).getPath());
			// Held sideways, the shot stays 800 by 600 instead of being turned to portrait.
			assertEquals(800, saved.getWidth());
			assertEquals(600, saved.getHeight());
			// Sampled at mid-height, 100 px in from each edge: red has green near 0 and white 255,
			// so green below 128 marks the red top. With x = 9.8 it is at (100,300), with -9.8 at
			// (700,300).
			assertEquals(x > 0, Color.green(saved.getPixel(100, 300)) < 128);
			assertEquals(x < 0, Color.green(saved.getPixel(700, 300)) < 128);
			// Cancelling deletes the shot, so the next round starts again from the preview.
			a.findViewById(R.id.cancelButton).performClick();
		}
	}

	// getDeclaredField looks only at the object's own class, so an inherited field is not found; a
	// value of another type fails in the cast.
	static <T> T field(Object o, String name, Class<T> type) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}
}
