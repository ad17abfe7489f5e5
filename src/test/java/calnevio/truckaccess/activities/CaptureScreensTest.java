/*
 * Drives the two barcode capture screens through Robolectric's camera shadow. A back camera is
 * registered, and the preview surface callbacks are fired by hand so the screen opens its camera.
 * A synthetic preview frame holding a QR code is then pushed through the camera's preview
 * callback. The decode thread's looper and the main looper are idled so the decoded text reaches
 * the screen, which finishes with a result intent. One test covers the scan result of ScanCB, the
 * torch toggle of LectureCB and LectureCB's own result extra.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;

/** ScanCB and LectureCB on the capture stand-in: the host camera shows a QR code, the screen returns it. */
public class CaptureScreensTest extends HostTest {

	/**
	 * Looks the field up on CaptureActivity itself, so it also works on subclass instances such as
	 * ScanCB and LectureCB; a name not declared there throws NoSuchFieldException.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = CaptureActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The host's back camera, mounted as in most phones (sensor turned 90°). */
	static void backCamera() {
		// Registered as camera 0 with a 90° sensor; without this the shadow reports no camera info
		// for the capture screen.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** The surface comes up, then the camera shows a QR code holding text; returns the camera. */
	static Camera show(CaptureActivity a, String text) throws Exception {
		// The fake holder never creates a surface on its own, so every registered callback is told
		// by hand; the camera field is read only after this, once the screen has had its chance to
		// open the camera.
		SurfaceView v = a.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(v.getHolder());
		}
		Camera cam = (Camera) get(a, "camera");
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The QR matrix is encoded at exactly the preview size, so each matrix cell maps to one
		// pixel of the frame.
		BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// YUV 4:2:0 frame size (NV21, the camera's default preview format): a full luminance plane
		// plus a half-size chroma plane, e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Only the luminance plane is filled: dark modules become 0 and light ones 255, while the
		// chroma bytes stay zero.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		shadowOf(cam).invokePreviewCallback(frame);
		// Decoding runs on the screen's decode thread, so its looper is idled first; the result it
		// posts to the main looper is delivered only by the second idle, and the reverse order
		// would leave it pending.
		shadowOf(((HandlerThread) get(a, "decodeThread")).getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return cam;
	}

	@Test
	public void decodedCodesAreReturned() throws Exception {
		backCamera();
		// The scanAndReturn mode is what makes the screen finish with the decoded text as its
		// result.
		ScanCB scan = Robolectric.buildActivity(ScanCB.class,
				new Intent(app, ScanCB.class).putExtra("SCAN_MODE", ScanCB.scanAndReturn)).setup().get();
		show(scan, "PAL-000123");
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("PAL-000123", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));

		LectureCB read = Robolectric.buildActivity(LectureCB.class, new Intent(app, LectureCB.class)).setup().get();
		SurfaceView v = read.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(v.getHolder());
		}
		Camera cam = (Camera) get(read, "camera");
		Camera.Parameters p = cam.getParameters();
		// Off and torch are declared supported, so the torch button has a mode to switch to; the
		// parameters must be set back on the camera to take effect.
		shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		cam.setParameters(p);
		// Two clicks check that the button toggles: torch on, then back to off.
		read.findViewById(R.id.btTorch).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
		read.findViewById(R.id.btTorch).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());

		// LectureCB hands its text back under AUTH_STRING rather than SCAN_RESULT.
		show(read, "AUTH:42:XYZ");
		assertTrue(read.isFinishing());
		assertEquals("AUTH:42:XYZ", shadowOf(read).getResultIntent().getStringExtra("AUTH_STRING"));
	}
}
