/*
 * Lets the user look up a reference online, either typed in or filled from the LectureCB scan
 * screen. A ReferenceSearchTask then fetches the matching steps from WebServiceClient off the UI
 * thread while a progress dialog shows. showResults closes the dialog and either opens Planning in
 * online mode or reports the failure through the header or a message dialog. Two other buttons
 * open CommandListActivity in delivery or return mode. The offline header is shown at start when
 * no network is available.
 */
package calnevio.truckaccess.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.DialogHelper;

import java.util.ArrayList;

public class SearchRefOnlineActivity extends BaseActivity {
    private ProgressDialog progressDialog;
    private EditText referenceInput;
    private LinearLayout internetHeader;
    private TextView internetHeaderText;
    /**
     * The layout's original header text, saved before showResults can replace it with the
     * server-connection message, so the offline case can restore it.
     */
    private CharSequence offlineHeaderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate but before setContentView, which is the last point at which
        // a window feature can still be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_ref_online);

        Button searchRefButton = (Button) findViewById(R.id.btSearchRef);
        referenceInput = (EditText) findViewById(R.id.textReference);
        internetHeaderText = (TextView) findViewById(R.id.textInternetHeader);
        internetHeader = (LinearLayout) findViewById(R.id.layoutInternetHeader);
        offlineHeaderText = internetHeaderText.getText();

        if (!WebServiceClient.isNetworkAvailable()) {
            internetHeader.setVisibility(View.VISIBLE);
        }

        searchRefButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchReference(referenceInput.getText().toString());
            }
        });

        ImageButton scanModuleButton = (ImageButton) findViewById(R.id.btScanModule);
        scanModuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBarcodeReading();
            }
        });

        Button btSearchCommandsLivraison = (Button) findViewById(R.id.btSearchCommandsLivraison);
        btSearchCommandsLivraison.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchRefOnlineActivity.this, CommandListActivity.class);
                intent.putExtra("mode", CommandListActivity.deliveryMode);
                startActivity(intent);
            }
        });

        Button btSearchCommandsRestitution = (Button) findViewById(R.id.btSearchCommandsRestitution);
        btSearchCommandsRestitution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchRefOnlineActivity.this, CommandListActivity.class);
                intent.putExtra("mode", CommandListActivity.returnMode);
                startActivity(intent);
            }
        });
    }

    private void searchReference(String reference) {
        // An empty field shows a message and starts no task. The text is not trimmed, so a
        // reference made of spaces is sent as typed.
        if (reference.isEmpty()) {
            DialogHelper.showMessage(getString(R.string.search_ref_online_reference_vide_dialog_title), getString(R.string.search_ref_online_reference_vide_dialog_body), this);
        } else {
            // A new dialog is created for each search and kept in the field so showResults can
            // dismiss it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.search_ref_online_progress_dialog_title));
            progressDialog.setMessage(getString(R.string.search_ref_online_progress_dialog_body));
            progressDialog.show();

            ReferenceSearchTask referenceSearchTask = new ReferenceSearchTask();
            referenceSearchTask.execute(reference);
        }
    }

    private void startBarcodeReading() {
        Intent cartLectureIntent = new Intent(getApplicationContext(), LectureCB.class);
        // R.id.btScanModule also serves as the request code, and onActivityResult accepts only
        // results that carry it.
        this.startActivityForResult(cartLectureIntent, R.id.btScanModule);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    /**
     * Copies the string returned by the scan activity into the reference field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == R.id.btScanModule) {
                Bundle bundle = data.getExtras();
                String authString = bundle.getString("AUTH_STRING");
                // Only a non-empty AUTH_STRING replaces the field, and the search is not started
                // automatically.
                if (authString != null && !"".equals(authString)) {
                    referenceInput.setText(authString);
                }
            }
        }
    }

    private void showResults(ArrayList<Etape> etapes) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // There are four outcomes. Steps found opens Planning in online mode. A null result while
        // the network is up shows a server-connection message. A null result with no network shows
        // the offline header. An empty list hides the header and reports an invalid reference.
        if (etapes != null && etapes.size() > 0) {
            Intent intent = new Intent(this, Planning.class);
            intent.putExtra("etapes", etapes);
            intent.putExtra("modeEnLigne", true);
            startActivity(intent);
        } else if (etapes == null && WebServiceClient.isNetworkAvailable()) {
            this.internetHeader.setVisibility(View.VISIBLE);
            this.internetHeaderText.setText(R.string.probleme_connexion_serveur);
        } else if (etapes == null) {
            this.internetHeader.setVisibility(View.VISIBLE);
            this.internetHeaderText.setText(offlineHeaderText);
        } else {
            this.internetHeader.setVisibility(View.GONE);
            DialogHelper.showMessage(getString(R.string.search_ref_online_reference_non_valide_dialog_title), getString(R.string.search_ref_online_reference_non_valide_dialog_body), this);
        }
    }

    /**
     * A non-static inner class, so onResults can call the enclosing activity's showResults. Only
     * the first string passed to execute is used.
     */
    class ReferenceSearchTask extends AsyncTask<String, Void, ArrayList<Etape>> {
        @Override
        protected ArrayList<Etape> doInBackground(String... references) {
            return this.fetchReferences(references);
        }

        @Override
        protected void onPostExecute(ArrayList<Etape> etapes) {
            this.onResults(etapes);
        }

        protected ArrayList<Etape> fetchReferences(String... references) {
            // Runs on the background thread. A null return leads to the connection or offline
            // branch of showResults, and an empty list leads to the invalid-reference message.
            return WebServiceClient.getSteps(references[0]);
        }

        protected void onResults(ArrayList<Etape> etapes) {
            showResults(etapes);
        }
    }
}
