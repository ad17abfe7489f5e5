/*
 * Lets the user type a suggestion and queues it as an "IDEE" row in table_messages of the local
 * database. The send button calls sendMessage, which reads and clears the text field and hides the
 * keyboard. It then either stores the message and closes the screen, or shows a toast asking for
 * text.
 */
package calnevio.truckaccess.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BoiteAIdeeActivity extends BaseActivity {

    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_boite_a_idee);

        messageView = (TextView) findViewById(R.id.messageText);
        final Button button = (Button) findViewById(R.id.btSendMessage);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    private void sendMessage() {
        CharSequence message = messageView.getText();
        // The field is cleared and the keyboard hidden before the blank check, so even
        // whitespace-only input is wiped.
        messageView.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
        // Text made only of spaces counts as empty, but the stored text itself is not trimmed.
        if (!message.toString().trim().isEmpty()) {
            String emetteur = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_ID");
            String dateHeure = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            HashMap<String, String> mapped = new HashMap<>();
            // Both checked flags start at "NO" and MES_ID_WEB at "0". The timestamp uses the
            // device's local time zone in "yyyy-MM-dd HH:mm:ss" form.
            mapped.put("MES_ID_WEB", "0");
            mapped.put("MES_DATEHEURE", dateHeure);
            mapped.put("MES_EMETTEUR", emetteur);
            mapped.put("MES_CANAL", "AP");
            mapped.put("MES_TEXT", message.toString());
            mapped.put("MES_TYPE", "IDEE");
            mapped.put("MES_ETAT_FOR_WEB_CHECKED", "NO");
            mapped.put("MES_ETAT_FROM_WEB_CHECKED", "NO");

            LocalDbManager.getHelper().insertRecord("table_messages", mapped);
            Toast.makeText(getApplicationContext(), getString(calnevio.truckaccess.R.string.merci), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(calnevio.truckaccess.R.string.boite_a_idee_toast_no_message_to_send), Toast.LENGTH_SHORT).show();
        }
    }
}
