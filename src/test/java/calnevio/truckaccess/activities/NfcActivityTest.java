/*
 * Builds the intents the NFC service sends for a tag and feeds them to NfcActivity through
 * newIntent. The activity is started with a list of accepted tag ids. A tag outside that list, or
 * a blank tag, leaves it open. The listed tag carrying a text record finishes it, returning the
 * text and the tag id written as hex.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import calnevio.truckaccess.HostTest;

public class NfcActivityTest extends HostTest {

	/** What the host's NFC service hands the foreground activity when a tag with one NDEF text record comes near. */
	static Intent tagIntent(byte[] id, String text) {
		// Wraps the text in one NDEF text record whose language is fr-FR.
		return tagIntent(id, NdefRecord.createTextRecord("fr-FR", text));
	}

	static Intent tagIntent(byte[] id, NdefRecord record) {
		// Tag has no public constructor, so its hidden createMockTag is called through reflection.
		// It gets the given id, no technologies, no extras and a zero handle.
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
				ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) });
	}

	@Test
	public void ndefTextGivesScanResultAndTagId() {
		// Turns on the NFC feature flag, so the host's package manager reports NFC as present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Only the listed tag is taken: another tag leaves the screen open.
		ActivityController<NfcActivity> c = Robolectric.buildActivity(NfcActivity.class,
				new Intent(app, NfcActivity.class).putExtra("TAGS", new String[] { "04A1FF" })).setup();
		// The id bytes 01 02 are not in the list, so this tag is ignored.
		c.newIntent(tagIntent(new byte[] { 0x01, 0x02 }, "QUAI-03"));
		assertFalse(c.get().isFinishing());
		// A blank tag holds one empty record: nothing is read and the screen stays open.
		c.newIntent(tagIntent(new byte[] { 0x04, (byte) 0xA1, (byte) 0xFF }, new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
		assertFalse(c.get().isFinishing());
		c.newIntent(tagIntent(new byte[] { 0x04, (byte) 0xA1, (byte) 0xFF }, "QUAI-07 été"));
		assertTrue(c.get().isFinishing());
		Intent r = shadowOf(c.get()).getResultIntent();
		assertEquals("QUAI-07 été", r.getStringExtra("SCAN_RESULT"));
		// The id bytes 04 A1 FF come back as the upper-case hex string 04A1FF.
		assertEquals("04A1FF", r.getStringExtra("TAG_ID"));
	}
}
