/*
 * Checks the signature screen. The signer's name is confirmed, a stroke is drawn on the pad with
 * synthetic touch events, and saving finishes with the name and a PNG path as the result. A stroke
 * that is too thin is refused with a dialog. The contact signature's absent-client button skips
 * drawing and still saves a file.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.PreferenceStore;

public class SignatureActivityTest extends HostTest {

	/**
	 * With a null type no signatureType extra is put on the intent at all.
	 */
	private SignatureActivity open(String type) {
		Intent i = new Intent(app, SignatureActivity.class);
		if (type != null) i.putExtra("signatureType", type);
		return Robolectric.buildActivity(SignatureActivity.class, i).setup().get();
	}

	/**
	 * Reads xy as x,y pairs: the first pair is ACTION_DOWN, the last is ACTION_UP and any pair
	 * between is ACTION_MOVE. Event times step by the array index, so 10,10,120,60,160,150 gives a
	 * down at t, a move at t+2 and an up at t+4. A single pair sends only a down, because the
	 * first test wins.
	 */
	private static void stroke(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
	}

	@Test
	public void typedNameAndStrokeGivePngAndName() {
		SignatureActivity a = open(null);
		((EditText) a.findViewById(R.id.textSignatureName)).setText("M. Martin");
		a.findViewById(R.id.okSignataire).performClick();
		View pad = a.findViewById(R.id.signatureView1);
		assertEquals(View.VISIBLE, pad.getVisibility());
		stroke(pad, 10, 10, 120, 60, 160, 150);
		a.findViewById(R.id.saveSignatureButton).performClick();

		assertTrue(a.isFinishing());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("M. Martin", r.getStringExtra("ph_infos"));
		File png = new File(r.getStringExtra("filePath"));
		assertTrue(png.getName().endsWith(".png"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the image size is read into o and no pixels are
		// decoded.
		BitmapFactory.decodeFile(png.getPath(), o);
		assertEquals(150 + 5 + 2, o.outWidth); // stroke bounds + stroke width + margins
	}

	@Test
	public void emptyStrokeRefusedExceptForAbsentClient() {
		// The driver's name; a dot is no signature.
		PreferenceStore.putSetting(app, 11, "USER_LIB", "Jean Dupont");
		SignatureActivity a = open("chauffeur");
		assertEquals("Jean Dupont", ((EditText) a.findViewById(R.id.textSignatureName)).getText().toString());
		// The chauffeur type hides the absent-client button; the contact type below is the one
		// that shows and uses it.
		assertEquals(View.GONE, a.findViewById(R.id.bClientAbsent).getVisibility());
		a.findViewById(R.id.okSignataire).performClick();
		// This stroke is 190 px wide but only 2 px tall, and the screen is expected to refuse it.
		stroke(a.findViewById(R.id.signatureView1), 10, 10, 200, 12);
		a.findViewById(R.id.saveSignatureButton).performClick();
		// A refusal leaves the screen open and shows a dialog instead of finishing.
		assertFalse(a.isFinishing());
		assertNotNull(ShadowDialog.getLatestDialog());

		// Absent client: no drawing, still saved.
		a = open("contact");
		a.findViewById(R.id.bClientAbsent).performClick();
		a.findViewById(R.id.okSignataire).performClick();
		// After the absent-client choice the pad stays hidden, yet saving still writes a file and
		// CLIENT_ABSENT replaces the signer's name.
		assertEquals(View.GONE, a.findViewById(R.id.signatureView1).getVisibility());
		a.findViewById(R.id.saveSignatureButton).performClick();
		assertTrue(a.isFinishing());
		assertEquals("CLIENT_ABSENT", shadowOf(a).getResultIntent().getStringExtra("ph_infos"));
		assertTrue(new File(shadowOf(a).getResultIntent().getStringExtra("filePath")).exists());
	}
}
