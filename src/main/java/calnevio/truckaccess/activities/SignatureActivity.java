/*
 * Collects a signer name and then a drawn signature, saving the drawing as a PNG and returning its
 * path and the name to the calling screen. Intent extras decide which name shortcuts are shown:
 * the stored driver name, the client-absent marker or a contact list. Confirming a non-empty name
 * disables the name field, the driver and client-absent buttons and OK, then reveals the
 * save/cancel/clear menu, plus the drawing area unless the name is the client-absent marker.
 * Saving writes the bitmap to a file from DetailEtape and returns RESULT_OK with the launching
 * intent; cancel finishes without setting a result.
 */
package calnevio.truckaccess.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.SignatureView;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends BaseActivity {

    /**
     * Pressing it runs confirmSignerName, which disables it again, so a name can be confirmed only
     * once per screen.
     */
    private View okButton;
    private TextView signHereLabel;
    private ImageButton clientAbsentButton;
    private ImageButton driverNameButton;
    private ImageButton contactListButton;
    private EditText signatureNameField;
    /**
     * Names offered by the contact dialog; stays null unless the type is "contact" and a
     * "contacts" extra is present.
     */
    private String[] contacts;
    private LinearLayout signatureMenu;
    private SignatureView signatureView;
    private View saveButton;
    private View cancelButton;
    private View clearButton;
    private ViewGroup signatureLayout;
    private TextView conditionsText;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);

        // Order matters: bindViews assigns the view fields that applyIntentExtras writes
        // to, so swapping these calls throws a NullPointerException.
        bindViews();
        applyIntentExtras();
    }

    private void applyIntentExtras() {
        Intent intent = getIntent();
        String type = null;
        if (intent.hasExtra("signatureType")) {
            type = intent.getStringExtra("signatureType");
        }
        if (intent.hasExtra("default")) {
            this.signatureNameField.setText(intent.getStringExtra("default"));
        }
        if (intent.hasExtra("conditions")) {
            conditionsText.setVisibility(View.VISIBLE);
            conditionsText.setText(intent.getStringExtra("conditions"));
        } else {
            conditionsText.setVisibility(View.GONE);
        }
        // Only "chauffeur" and "contact" change the shortcuts; a missing or other type hides just
        // the contact button. Example: type "contact" with an empty "contacts" array hides both
        // the driver and contact buttons, leaving only client-absent.
        if ("chauffeur".equals(type)) {
            fillDriverName();
            clientAbsentButton.setVisibility(View.GONE);
            contactListButton.setVisibility(View.GONE);
        } else if ("contact".equals(type)) {
            // Other people
            driverNameButton.setVisibility(View.GONE);
            if (intent.hasExtra("contacts")) {
                contacts = intent.getStringArrayExtra("contacts");
            }
            // If contacts field is empty, don't display button
            if (contacts == null || contacts.length == 0) {
                contactListButton.setVisibility(View.GONE);
            }
        } else {
            contactListButton.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners registered here call into this activity's own methods, so every button's behaviour
     * is set up once, in this method.
     */
    private void bindViews() {
        this.okButton = findViewById(R.id.okSignataire);
        this.driverNameButton = (ImageButton)findViewById(R.id.bNomChauffeur);
        this.clientAbsentButton = (ImageButton)findViewById(R.id.bClientAbsent);
        this.contactListButton = (ImageButton)findViewById(R.id.bContactList);
        this.signHereLabel = (TextView)findViewById(R.id.libSignerIci);
        
        this.conditionsText = (TextView)findViewById(R.id.tvConditions);
        
        // Associate reference with text
        this.signatureNameField = (EditText)findViewById(R.id.textSignatureName);
        
        // Associate reference with menu
        this.signatureMenu = (LinearLayout)findViewById(R.id.btMenuSignature);
        this.saveButton = findViewById(R.id.saveSignatureButton);
        this.cancelButton = findViewById(R.id.cancelSignatureButton);
        this.clearButton = findViewById(R.id.clearSignatureButton);
                
        // Associate reference with layout
        this.signatureLayout = (ViewGroup)findViewById(R.id.laySignature);
        

        // Associate reference with signatureView
        this.signatureView = (SignatureView)findViewById(R.id.signatureView1);
        
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmSignerName();
            }
        });
        
        this.driverNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                fillDriverName();
            }
        });
        
        this.clientAbsentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setClientAbsent();
            }
        });
        
        this.contactListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showContactListDialog();
            }
        });
        
        // The drawing area and the save/cancel/clear menu stay hidden until confirmSignerName accepts a
        // non-empty name.
        this.signatureMenu.setVisibility(View.GONE);
        this.signatureView.setVisibility(View.GONE);
        
        
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                saveSignature();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Looks the view up again by the same id as the signatureView field and calls
                // clear on it.
                SignatureView signatureView = (SignatureView) findViewById(R.id.signatureView1);
                signatureView.clear();
            }
        });
    }

    /**
     * Compares the raw text with "", so any non-empty text, even spaces only, is accepted; empty
     * text leaves the screen unchanged.
     */
    private void confirmSignerName() {
        if(!"".equals(this.signatureNameField.getText().toString())){
            onUserInteraction();
            InputMethodManager lManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            lManager.hideSoftInputFromWindow(this.signatureNameField.getWindowToken(), 0);

            // Locking these controls keeps the confirmed name as the one saveSignature returns.
            this.signatureNameField.setEnabled(false);
            this.clientAbsentButton.setEnabled(false);
            this.driverNameButton.setEnabled(false);
            this.okButton.setEnabled(false);

            // The menu is shown in both branches, so a client-absent signer can still save. With
            // the marker the drawing area stays hidden and clear is disabled.
            this.signatureMenu.setVisibility(View.VISIBLE);
            // If client absent, don't allow signature drawing.
            if ("CLIENT_ABSENT".equals(this.signatureNameField.getText().toString())) {
                this.clearButton.setEnabled(false);
                this.signHereLabel.setText(getString(R.string.signature_view_title_client_absent));
            } else {
                this.signatureView.setVisibility(View.VISIBLE);            
                
                this.signHereLabel.setText(getString(R.string.signature_view_title_normal));
            }
            this.signatureLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remplit le nom du signataire avec le nom du conducteur enregistré
     */
    private void fillDriverName() {
        // Writes whatever the preference store returns for "USER_LIB"; the user still has to press
        // OK to confirm it.
        this.signatureNameField.setText(PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_LIB"));
    }

    private void setClientAbsent() {
        // This literal is the marker that confirmSignerName and saveSignature compare against; change all
        // three together.
        this.signatureNameField.setText("CLIENT_ABSENT");
    }
    
    /**
     * Only reachable when contacts is non-null and non-empty, because applyIntentExtras hides the
     * button otherwise.
     */
    private void showContactListDialog() {
        // The adapter lists contacts in array order, so a clicked position is also the index into
        // contacts used below.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, this.contacts);
        
        ListView maListView = new ListView(this);
        maListView.setAdapter(adapter);
        maListView.setBackgroundColor(Color.WHITE);
        
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomViewWithScroll(maListView, false);
        dialog.setDialogTitle(getString(R.string.signature_contact_list_dialog_title));
        dialog.setCancelable(true);
        // This button is the only one on the dialog and does nothing but close it; the name field
        // stays as it was.
        dialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        maListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only fills the name field; confirmation still goes through the OK button.
                String item = contacts[position];
                signatureNameField.setText(item);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A signature is required unless the name is the client-absent marker; in that case the hidden
     * view's bitmap is still written to the file.
     */
    private void saveSignature() {
        if (!this.signatureView.hasSignificantStroke()
                && !"CLIENT_ABSENT".equals(signatureNameField.getText().toString())) {
            DialogHelper.showMessage(getString(R.string.signature_required_dialog_title), 
                    getString(R.string.signature_required_dialog_body), this);
        } else {
            // The steps below must run in order: the file is written before its path is put in the
            // result, and setResult comes before finish so the caller receives the data.
            Bitmap b = this.signatureView.getBitmap();
            try {
                // createMediaFile decides where the file lives; the value 3 is passed through
                // unchanged.
                File file = DetailEtape.createMediaFile(3);
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument 90 has no effect on the output.
                b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                

                // The extras go onto the intent that started this activity, which is then returned
                // as the result data under "filePath" and "ph_infos".
                this.getIntent().putExtra("filePath",file.getAbsolutePath());
                this.getIntent().putExtra("ph_infos",this.signatureNameField.getText().toString());
                this.setResult(RESULT_OK, this.getIntent());

                this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
