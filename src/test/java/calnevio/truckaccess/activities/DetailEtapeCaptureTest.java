/*
 * Checks what the step screen receives back from its capture screens. The helper photo writes a
 * real JPEG where the step screen keeps its media. The helper returnPhoto answers the step
 * screen's pending camera request with that file. Each test signs in and syncs, opens the next
 * step, triggers a capture and feeds the result back. It then checks the screen and, for photos,
 * the rows and bytes the server receives after another sync. The NFC path keeps the activity
 * controller so that the tag arrives as a new intent while the scenario dialog is still open.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.DataSync;

/** What the capture screens hand back to the step screen: photos and NFC tags. */
public class DetailEtapeCaptureTest extends HostTest {

	/** A JPEG where the camera screen writes its pictures. */
	static File photo() throws Exception {
		File f = DetailEtape.createMediaFile(1);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real 64 by 48 bitmap encoded at quality 90 makes the file a decodable picture, and
			// the upload check later compares its exact bytes.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** The camera screen started for a result hands back the picture, as PhotoActivity does (its own intent plus filePaths). */
	static void returnPhoto(Activity a, File f) {
		// Pops the next for-result start, so this fails if the screen started nothing or started
		// another screen first. The reply is a copy of the request intent with filePaths added.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
		ArrayList<String> paths = new ArrayList<>();
		paths.add(f.getPath());
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent(started).putStringArrayListExtra("filePaths", paths));
	}

	@Test
	public void stepPhotoIsTypedSavedAndUploaded() throws Exception {
		signInAndSync();
		DetailEtape a = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup().get();
		a.findViewById(R.id.detBtPhoto).performClick();
		File f = photo();
		returnPhoto(a, f);
		// type chosen from the model's photoTypes, then a comment
		Dialog types = ShadowDialog.getLatestDialog();
		// Position 1 is the model's second photo type, which the upload below expects as
		// MARCHANDISE; the comment dialog only appears after this choice.
		TestViews.find(types.getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 1, 1);
		Dialog comment = ShadowDialog.getLatestDialog();
		TestViews.find(comment.getWindow().getDecorView(), EditText.class).get(0).setText("Carton ouvert");
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		// The counter shows the one photo kept before any sync has run.
		assertEquals("1", ((TextView) a.findViewById(R.id.indicateurPhotoCount)).getText().toString());

		DataSync.synchronize();
		List<JSONObject> rows = server.uploaded("table_photo");
		assertEquals(1, rows.size());
		assertEquals("5001", rows.get(0).getString("ET_ID"));
		assertEquals("MARCHANDISE", rows.get(0).getString("PH_TYPE"));
		assertEquals("Carton ouvert", rows.get(0).getString("PH_INFOS"));
		// Only the first photo the server holds is compared; the row count above is what rules out
		// a second upload.
		assertArrayEquals(Files.readAllBytes(f.toPath()), server.photos().values().iterator().next());
	}

	@Test
	public void scenarioDialogTakesPhotoAndNfcTag() throws Exception {
		signInAndSync();
		ActivityController<DetailEtape> c = Robolectric.buildActivity(DetailEtape.class, new Intent().putExtra("GET_NEXT", true)).setup();
		DetailEtape a = c.get();
		a.findViewById(R.id.customEventLay).findViewWithTag("INCIDENT").performClick();
		DetailEtapeTest.clickDialog(R.id.dialogPositiveButton);
		Dialog scenario = ShadowDialog.getLatestDialog();
		List<TextView> texts = TestViews.find(scenario.getWindow().getDecorView(), TextView.class);

		// photo question: its button starts the camera screen, the picture's count shows
		int take = 0;
		while (!a.getString(R.string.photo_selection).equals(texts.get(take).getText().toString())) take++;
		// The loop finds the take-photo button by its label, and the picture count is the TextView
		// just before it, hence take - 1. A label that never matches ends in an
		// IndexOutOfBoundsException.
		texts.get(take).performClick();
		returnPhoto(a, photo());
		assertEquals("1", texts.get(take - 1).getText().toString());

		// nfc question: the tag read while the step screen is in front fills it
		c.newIntent(NfcActivityTest.tagIntent(new byte[] { 0x04, (byte) 0xA1 }, "QUAI-07"));
		// The tag reached the screen through newIntent, and its text fills the dialog's last
		// EditText, which belongs to the NFC question.
		List<EditText> edits = TestViews.find(scenario.getWindow().getDecorView(), EditText.class);
		assertEquals("QUAI-07", edits.get(edits.size() - 1).getText().toString());
	}
}
