/*
 * Replaces the camera's takePicture on the host so that the JPEG the test supplied reaches the
 * picture callback at once, on the calling thread.
 */
package calnevio.truckaccess.activities;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The host's camera: hands the JPEG the test made to the picture callback (no raw data, as on most devices). */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
	/**
	 * Shared by all shadowed cameras; set it before a shot, or the callback receives null.
	 */
	static byte[] jpeg;
	@RealObject Camera real;

	@Implementation
	protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback cb) {
		cb.onPictureTaken(jpeg, real);
	}
}
