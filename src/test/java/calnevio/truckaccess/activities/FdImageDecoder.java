/*
 * Lets Robolectric decode images opened by file descriptor, so that screens showing a picture from
 * a URI can render it under test.
 */
package calnevio.truckaccess.activities;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/** Robolectric's legacy decoder lacks the file-descriptor form that ImageView.setImageURI takes on SDK 35. */
@Implements(ImageDecoder.class)
public class FdImageDecoder extends ShadowImageDecoder {
	/**
	 * Reads the descriptor from its current position to the end into memory and passes the bytes
	 * to the byte-array form, starting at offset 0. The length argument is not used.
	 */
	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean anim, ImageDecoder.Source src) throws IOException {
		byte[] bytes = new FileInputStream(fd).readAllBytes();
		return nCreate(bytes, 0, bytes.length, anim, src);
	}
}
