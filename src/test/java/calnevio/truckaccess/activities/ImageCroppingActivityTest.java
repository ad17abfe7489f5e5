/*
 * Checks the cropping screen from start to finish. It draws a light, slightly turned quadrilateral
 * on a dark 800x600 background, saves it as a JPEG in a media file and opens the activity on that
 * file's URI. Detection runs in the background, and the test waits until it enables the confirm
 * button. A first click crops to the detected sheet in landscape format. A second click writes the
 * crop back over the same file and returns its URI.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import calnevio.truckaccess.CroppingImageView;
import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;

@Config(shadows = FdImageDecoder.class)
public class ImageCroppingActivityTest extends HostTest {

	@Test
	public void detectsTheDocumentCropsItToFormatAndWritesItBack() throws Exception {
		// A light sheet, slightly turned, on a dark desk (corners clockwise; pixels set one by one, as the host draws no paths).
		int[][] sheet = { { 150, 110 }, { 660, 140 }, { 630, 500 }, { 120, 470 } };
		int[] pixels = new int[800 * 600];
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 800; x++) {
				boolean in = true;
				for (int k = 0; k < 4; k++) {
					// A pixel is inside when it lies on the same side of all four edges, and the
					// sign of this cross product tells the side. For example, the centre (390,
					// 305) against the first edge gives 510*195 - 30*240 = 92250, which is
					// positive.
					int[] s0 = sheet[k], s1 = sheet[(k + 1) % 4];
					in &= (s1[0] - s0[0]) * (y - s0[1]) - (s1[1] - s0[1]) * (x - s0[0]) >= 0;
				}
				pixels[y * 800 + x] = in ? Color.rgb(235, 235, 230) : Color.rgb(40, 40, 45);
			}
		}
		Bitmap photo = Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888);
		File f = DetailEtape.createMediaFile(1);
		try (FileOutputStream out = new FileOutputStream(f)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}

		ImageCroppingActivity a = Robolectric.buildActivity(ImageCroppingActivity.class, new Intent(app, ImageCroppingActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))).setup().get();
		ScanCBV2Test.until(() -> a.findViewById(R.id.confirmButton).isEnabled()); // detection runs in the background
		a.findViewById(R.id.confirmButton).performClick();

		// cropped to the landscape format, nearly all of it the sheet (the 10 % frame used when nothing is found holds 60 %)
		assertEquals(a.getString(R.string.paysage), ((TextView) a.findViewById(R.id.chooseFormatText)).getText().toString());
		Bitmap cropped = ((BitmapDrawable) ((CroppingImageView) a.findViewById(R.id.croppingImageView)).getDrawable()).getBitmap();
		// The crop comes out at 2048x1448, so its width is about 1.414 times its height.
		assertEquals(2048, cropped.getWidth());
		assertEquals(1448, cropped.getHeight());
		int light = 0;
		// This samples a 20x20 grid with one point at the centre of each 102x72 cell (102*20 =
		// 2040, 72*20 = 1440), so the grid spans the whole crop. More than 320 of the 400 samples,
		// that is 80 %, must be light.
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++)
				if (Color.red(cropped.getPixel(51 + x * 102, 36 + y * 72)) > 200) light++;
		assertTrue("light " + light, light > 320);

		// The second click is the one that saves and finishes, after which the file on disk has
		// the cropped size.
		a.findViewById(R.id.confirmButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Uri.fromFile(f), shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		assertEquals(2048, o.outWidth);
		assertEquals(1448, o.outHeight);
	}
}
