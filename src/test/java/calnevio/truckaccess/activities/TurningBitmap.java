/*
 * Replaces Bitmap.createBitmap with a matrix: the legacy shadow first builds and sizes the result,
 * then every source pixel is placed by hand. Each pixel's centre is mapped through the matrix and
 * shifted by the mapped bounds' top-left corner, so that the output starts at zero.
 */
package calnevio.truckaccess.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

/** Robolectric's legacy graphics leave a bitmap drawn through a matrix blank; this moves the pixels as the host's graphics do. */
@Implements(Bitmap.class)
public class TurningBitmap extends ShadowLegacyBitmap {
	@Implementation
	protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
		Bitmap out = ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
		if (m == null || m.isIdentity())
			return out;
		// px starts as all zeros, so output pixels that no source pixel reaches stay transparent.
		int[] in = new int[w * h], px = new int[out.getWidth() * out.getHeight()];
		float[] p = new float[2 * w * h];
		src.getPixels(in, 0, w, x, y, w, h);
		for (int i = 0; i < in.length; i++) {
			// Pixel i sits at column i % w and row i / w, and adding .5 maps its centre; for
			// example i = 7 with w = 5 gives (2.5, 1.5).
			p[2 * i] = i % w + .5f;
			p[2 * i + 1] = i / w + .5f;
		}
		m.mapPoints(p);
		RectF r = new RectF(0, 0, w, h);
		m.mapRect(r);
		for (int i = 0; i < in.length; i++) {
			// Mapped points are made relative to the mapped rectangle and truncated, and any that
			// fall outside the output are dropped.
			int tx = (int) (p[2 * i] - r.left), ty = (int) (p[2 * i + 1] - r.top);
			if (tx >= 0 && ty >= 0 && tx < out.getWidth() && ty < out.getHeight())
				px[ty * out.getWidth() + tx] = in[i];
		}
		ShadowLegacyBitmap s = Shadow.extract(out);
		boolean mutable = out.isMutable();
		// The result may be immutable, so it is made mutable only for setPixels and then restored
		// to its earlier state.
		s.setMutable(true);
		out.setPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
		s.setMutable(mutable);
		return out;
	}
}
