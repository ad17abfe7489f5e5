/*
 * Lets the user scan an NFC tag and returns the first decodable text record from it to the caller
 * as SCAN_RESULT, together with the tag's hex ID as TAG_ID. Foreground dispatch is switched on in
 * onResume and off in onPause, so tags reach onNewIntent only while this screen is in front.
 * Through the optional TAGS extra, the caller can supply a list of allowed tag IDs.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.JsonUtils;

import java.io.UnsupportedEncodingException;

public class NfcActivity extends Activity {

    // l'adaptateur NFC
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] filters;
    private String[][] techLists;

    /**
     * Allowed tag IDs, compared exactly against the output of bytesToHex, so they must be
     * uppercase hex with no separators. If the array is empty or null, any tag is accepted.
     */
    private String[] tagIds = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        // Création d'un PendingIntent pour que Android nous intercepte
        // les NFC avant les autres applications
        pendingIntent = PendingIntent
                .getActivity(
                        this,
                        0,
                        new Intent(this, getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        0);

        // On filtre les messages NDEF de tout type
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            tech.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        filters = new IntentFilter[]{
                tech,
        };

        // On declare les type de lecteurs NFC disponible
        techLists = new String[][]{new String[]{NfcF.class.getName()}};

        // On récupère l'adapteur NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        Intent intent = getIntent();

        TextView label = findViewById(R.id.scanLabel);
        // The label text from the caller is passed through JsonUtils.resolveLocalized before it is
        // shown; the layout's default text stays if the extra is absent.
        if (intent.hasExtra("SCAN_LABEL")) {
            label.setText(JsonUtils.resolveLocalized(getIntent().getStringExtra("SCAN_LABEL"), this));
        }

        if (intent.hasExtra("TAGS")) {
            tagIds = intent.getStringArrayExtra("TAGS");
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nfc, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch has to be released before the activity leaves the foreground, which
        // is why it is paired with onResume.
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The PendingIntent relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a
        // scanned tag arrives in onNewIntent on the running instance instead of starting a new
        // one.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters,
                techLists);
    }

    /**
     * Writes each byte as two uppercase hex digits, high nibble first; for example the bytes
     * {0x04, 0xA1} give "04A1".
     */
    private String bytesToHex(byte[] bytes) {
        /*
         * HEX
         */
        String[] hexChars = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String hex = "";
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns the signed byte into 0..255, so -1 becomes 255 and yields "FF"
            // instead of indexing with a negative value.
            int decimal = (int) bytes[i] & 0xff;
            String hexadecimal = hexChars[((decimal >> 4) & 15)];
            hex += hexadecimal;
            hexadecimal = hexChars[((decimal) & 15)];
            hex += hexadecimal;
        }

        return hex;
    }

    private void returnScanResult(String scanResult, String tagId) {
        // The launch intent is reused as the result, so extras such as SCAN_LABEL and TAGS go back
        // to the caller as well.
        Intent intent = getIntent();
        intent.putExtra("SCAN_RESULT", scanResult);
        intent.putExtra("TAG_ID", tagId);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // A tag that carries no NDEF messages is ignored without feedback.
        if (rawMessages != null) {

            NdefMessage[] messages = new NdefMessage[rawMessages.length];
            for (int i = 0; i < rawMessages.length; i++) {
                messages[i] = (NdefMessage) rawMessages[i];
            }

            if (messages.length > 0) {
                for (int i = 0; i < rawMessages.length; i++) {
                    //Read message
                    NdefMessage message = (NdefMessage) rawMessages[i];
                    for (NdefRecord record : message.getRecords()) {
                        try {
                            String scanString = decodeTextRecord(record);
                            String tagId = bytesToHex(tag.getId());

                            // If a record comes from a tag that is not in the list, a toast is
                            // shown and the loop moves on to the next record, so one scan can show
                            // more than one toast.
                            if (this.tagIds != null && this.tagIds.length > 0) {
                                boolean validNfc = false;
                                for (int j = 0; j < this.tagIds.length; j++) {
                                    if (tagId.equals(this.tagIds[j])) {
                                        validNfc = true;
                                        break;
                                    }
                                }
                                if (!validNfc) {
                                    Toast toast = Toast.makeText(this, getString(R.string.nfc_activity_nfc_non_valide_toast), Toast.LENGTH_SHORT);
                                    toast.show();
                                    continue;
                                }
                            }

                            returnScanResult(scanString, tagId);
                            return;

                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
                            // If a record's payload can't be decoded, it is skipped and the next
                            // record is tried; the activity only finishes on the first record that
                            // decodes and passes the tag check.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses a payload in the NDEF Text record layout: a status byte, then the language code, then
     * the text.
     */
    private String decodeTextRecord(NdefRecord record) throws UnsupportedEncodingException {
        final byte[] payload = record.getPayload();

        // Bit 7 of the status byte (octal 0200, hex 0x80) chooses the text encoding.
        final String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

        // The low six bits give the length of the language code.
        final int languageCodeLength = payload[0] & 0x3F;

        // The text starts after the status byte and the language code; for example, status 0x02
        // with "en" means the text begins at index 3. An empty payload throws
        // IndexOutOfBoundsException, which the caller catches.
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }
}
