/*
 * Builds an entry form for a new order from JSON form data that SaisieStorage keeps, then writes
 * the entry as one loading step, one delivery step and one merchandise row in the local database.
 * onCreate has loadForm fill list fields and hide optional sections, then setupForm binds views,
 * wraps the same lists in adapters and attaches listeners. The loading and delivery Calendars are
 * shared state: the pickers change them in place, and both updateDateTimeTexts and
 * buildEtapeValues read them. The save button runs saveEtape, which validates the form, builds
 * three row maps that share one order id, inserts them, schedules a sync, and then offers to close
 * or to open the new step.
 */
package calnevio.truckaccess.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.UnitAdapter;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.KeyValuePair;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.SaisieStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaisieEtapeActivity extends BaseActivity {

    /**
     * Loading date and time. It starts at the current moment in onCreate, and pickDate and
     * pickTime change it in place. It is formatted for display and for the saved rows.
     */
    private Calendar dateChargement;
    /**
     * Delivery date and time, handled exactly like dateChargement.
     */
    private Calendar dateLivraison;

    private Spinner clientSpinner;
    private EditText referenceEditText;
    private EditText memoEditText;
    private Spinner marchandiseSpinner;
    private ListView quantitesListView;
    private Button addUniteButton;
    /**
     * Kept as a field so the add button's listener can notify it after a new row is appended to
     * quantiteList.
     */
    private UnitAdapter uniteAdapter;

    private TextView dateChargementTextView;
    private TextView heureChargementTextView;
    private Spinner expediteurSpinner;
    private EditText expediteurNomEditText;
    private EditText expediteurVilleEditText;
    private EditText expediteurCPEditText;

    private TextView dateLivraisonTextView;
    private TextView heureLivraisonTextView;
    private Spinner destinataireSpinner;
    private EditText destinataireNomEditText;
    private EditText destinataireVilleEditText;
    private EditText destinataireCPEditText;

    /**
     * These default to true, and loadForm sets them from the INFOS, REFERENCE and MEMO keys. The
     * save code reads them again to decide whether the matching values are written at all.
     */
    private boolean infosVisible = true;
    private boolean referenceVisible = true;
    private boolean memoVisible = true;

    /**
     * loadForm fills these lists and setupForm hands the same instances to the adapters. Later
     * additions to them therefore reach the widgets once the adapter is notified.
     */
    private ItemList clientList;
    private ItemList marchandiseList;
    private ItemList uniteList;
    /**
     * Each quantity row is added with key "QTT" and an empty value. buildMarchandiseValues writes
     * every row's key and value straight into the merchandise row.
     */
    private ItemList quantiteList;

    /**
     * Each entry wraps one party's JSON object. Index 0 is the placeholder that loadForm adds
     * first.
     */
    private ArrayList<JsonParty> expediteur;
    private ArrayList<JsonParty> destinataire;

    /**
     * Only r1h30, r3h, rNuit and rWe are tested, in buildMarchandiseValues. Any other state gives
     * the value 0.
     */
    private RadioButton r45mn;
    private RadioButton r1h30 ;
    private RadioButton r3h;
    private RadioButton rJour;
    private RadioButton rNuit;
    private RadioButton rWe;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView installs the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_saisie_etape);
        // The lists are created before loadForm fills them, because loadForm appends to them and
        // does not allocate them.
        clientList = new ItemList();
        marchandiseList = new ItemList();
        uniteList = new ItemList();
        quantiteList = new ItemList();
        expediteur = new ArrayList<>();
        destinataire = new ArrayList<>();
        // Calendar.getInstance returns the current time, so both steps default to now until a
        // picker changes them.
        dateChargement = Calendar.getInstance();
        dateLivraison = Calendar.getInstance();



        JSONObject formData = SaisieStorage.loadData(this);
        // Sans données de saisie synchronisées (widget), il n'y a pas de formulaire à construire
        if (formData == null) {
            finish();
            return;
        }

        // A JSONException from loadForm skips the rest of this block, including the first quantity
        // row and setupForm.
        try {
            loadForm(formData);
            // The form opens with one empty quantity row. It is added before setupForm builds the
            // adapter, so the first display already shows it.
            quantiteList.add(new KeyValue("QTT", ""));
            setupForm();
            // Focus goes to the reference field only when loadForm left it visible.
            if(referenceVisible){
                referenceEditText.requestFocus();
            }
        } catch (JSONException ex){
            ex.printStackTrace();
        }



        // This needs the text views bound by bindViews, which setupForm calls. It also
        // fills the date and time fields with the current moment at startup.
        updateDateTimeTexts();
    }

    /**
     * A flag key that is absent counts as visible, and a key that is present is read with
     * getBoolean. For example, {"INFOS":false} hides the three information views, and
     * buildMarchandiseValues then leaves out MARCH_UT06 and MARCH_UT07.
     */
    public void loadForm(JSONObject formData) throws JSONException {
        this.infosVisible = !formData.has("INFOS") || formData.getBoolean("INFOS");
        if (!this.infosVisible) {
            findViewById(R.id.HTC_MOD).setVisibility(View.GONE);
            findViewById(R.id.HTC_TYPE).setVisibility(View.GONE);
            findViewById(R.id.specTitre).setVisibility(View.GONE);
        }

        this.referenceVisible = !formData.has("REFERENCE") || formData.getBoolean("REFERENCE");
        if (!this.referenceVisible) {
            findViewById(R.id.textViewReference).setVisibility(View.GONE);
            findViewById(R.id.referenceEditText).setVisibility(View.GONE);
        }

        this.memoVisible = !formData.has("MEMO") || formData.getBoolean("MEMO");
        if (!this.memoVisible) {
            findViewById(R.id.textViewMemo).setVisibility(View.GONE);
            findViewById(R.id.memoEditText).setVisibility(View.GONE);
        }

        // The CLIENT, MARCHANDISE, UNITE, EXPEDITEUR and DESTINATAIRE arrays are required.
        // getJSONArray throws when one is missing, which ends loadForm at that point. Each client
        // or merchandise element needs "key" and "value" strings.
        JSONArray clients = formData.getJSONArray("CLIENT");
        for(int i = 0, nb = clients.length(); i < nb; i++){
            JSONObject client = clients.getJSONObject(i);
            clientList.addEntry(client.getString("key"), client.getString("value"));
        }

        JSONArray marchandises = formData.getJSONArray("MARCHANDISE");
        for(int i = 0, nb = marchandises.length(); i < nb; i++){
            JSONObject marchandise = marchandises.getJSONObject(i);
            marchandiseList.addEntry(marchandise.getString("key"), marchandise.getString("value"));
        }

        // Unités triées selon leur champ "order"
        JSONArray unites = formData.getJSONArray("UNITE");
        // The TreeMap sorts on the "order" value as a string, so "10" comes before "2". Two units
        // with the same order keep only the one read last.
        SortedMap<String, JSONObject> uniteHasMap = new TreeMap<>();
        for(int i = 0, nb = unites.length(); i < nb; i++){
            JSONObject unite = unites.getJSONObject(i);
            uniteHasMap.put(unite.getString("order"), unite);
        }

        for(Map.Entry<String, JSONObject> pair : uniteHasMap.entrySet()){
            JSONObject unite = pair.getValue();
            String key = unite.getString("key");
            String value = unite.getString("value");
            // Unit keys get a MARCH_ prefix, so key "UT01" becomes "MARCH_UT01". validateForm
            // compares quantity-row keys against these prefixed keys.
            uniteList.addEntry("MARCH_" + key, value);
        }

        // Index 0 is a placeholder holding only ET_LIB. validateForm treats position 0 as
        // "no sender chosen", so this entry must stay first.
        expediteur.add(new JsonParty(new JSONObject("{\"ET_LIB\":\"Choisir l'expéditeur\"}")));
        // Each party object is kept whole. Its ET_LIB, ET_VILLE, ET_CP and ET_ADR1 to ET_ADR3
        // fields are read later, when an item is selected and when the entry is saved.
        JSONArray expediteurList = formData.getJSONArray("EXPEDITEUR");
        for(int i = 0, nb = expediteurList.length(); i < nb; i++){
            expediteur.add(new JsonParty(expediteurList.getJSONObject(i)));
        }

        // Index 0 is a placeholder, as for the sender list. validateForm rejects position
        // 0.
        destinataire.add(new JsonParty(new JSONObject("{\"ET_LIB\":\"Choisir le destinataire\"}")));
        JSONArray destinataireList = formData.getJSONArray("DESTINATAIRE");
        for(int i = 0, nb = destinataireList.length(); i < nb; i++){
            destinataire.add(new JsonParty(destinataireList.getJSONObject(i)));
        }
    }

    /**
     * This binds every view field used by the listeners and by updateDateTimeTexts. It must run
     * before either is used.
     */
    private void bindViews(){
        r45mn = (RadioButton) findViewById(R.id.r45mn);
        r1h30 = (RadioButton) findViewById(R.id.r1h30);
        r3h = (RadioButton) findViewById(R.id.r3h);
        rJour = (RadioButton) findViewById(R.id.rJour);
        rNuit = (RadioButton) findViewById(R.id.rNuit);
        rWe = (RadioButton) findViewById(R.id.rWe);

        clientSpinner = (Spinner) findViewById(R.id.clientSpinner);
        referenceEditText = (EditText) findViewById(R.id.referenceEditText);
        memoEditText = (EditText) findViewById(R.id.memoEditText);
        marchandiseSpinner = (Spinner) findViewById(R.id.marchandiseSpinner);
        quantitesListView = (ListView) findViewById(R.id.quantitesListView);
        addUniteButton = (Button) findViewById(R.id.addUniteButton);
        dateChargementTextView = (TextView) findViewById(R.id.dateChargementTextView);
        heureChargementTextView = (TextView) findViewById(R.id.heureChargementTextView);
        expediteurSpinner = (Spinner) findViewById(R.id.expediteurSpinner);
        expediteurNomEditText = (EditText) findViewById(R.id.expediteurNomEditText);
        expediteurVilleEditText = (EditText) findViewById(R.id.expediteurVilleEditText);
        expediteurCPEditText = (EditText) findViewById(R.id.expediteurCPEditText);

        dateLivraisonTextView = (TextView) findViewById(R.id.dateLivraisonTextView);
        heureLivraisonTextView = (TextView) findViewById(R.id.heureLivraisonTextView);
        destinataireSpinner = (Spinner) findViewById(R.id.destinataireSpinner);
        destinataireNomEditText = (EditText) findViewById(R.id.destinataireNomEditText);
        destinataireVilleEditText = (EditText) findViewById(R.id.destinataireVilleEditText);
        destinataireCPEditText = (EditText) findViewById(R.id.destinataireCPEditText);
    }

    /**
     * bindViews runs first because every adapter and listener below uses the bound fields. Each
     * adapter wraps a list field directly and does not copy it.
     */
    private void setupForm(){
        bindViews();

        // Client
        ArrayAdapter<KeyValue> clientAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, clientList);
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clientSpinner.setAdapter(clientAdapter);
        clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a client is only logged here. The choice is read again later through
                // getSelectedItem when the entry is saved.
                KeyValue client = clientList.get(position);
                Log.v("SELECT", client.getValue() + "    " + client.getKey());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Marchandise
        ArrayAdapter<KeyValue> marchandiseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, marchandiseList);
        marchandiseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        marchandiseSpinner.setAdapter(marchandiseAdapter);

        // Quantities
        uniteAdapter = new UnitAdapter(this, R.layout.item_saisie_unite, quantitesListView, quantiteList, uniteList, new ArrayList<String>(), new ArrayList<String>());
        quantitesListView.setAdapter(uniteAdapter);
        addUniteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click appends another empty QTT row. ArrayList.add does not notify the
                // adapter, so notifyDataSetChanged is needed to redraw the list.
                quantiteList.add(new KeyValue("QTT", ""));
                uniteAdapter.notifyDataSetChanged();
            }
        });

        Button dateChargementButton = (Button) this.findViewById(R.id.buttonDateChargement);
        dateChargementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pickDate edits the shared Calendar itself, so this listener needs no return
                // value.
                pickDate(dateChargement);
            }
        });

        Button heureChargementButton = (Button) this.findViewById(R.id.buttonHeureChargement);
        heureChargementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(dateChargement);
            }
        });

        // Expediteur
        ArrayAdapter<JsonParty> expediteurAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, expediteur);
        expediteurAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expediteurSpinner.setAdapter(expediteurAdapter);
        expediteurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen party's ET_LIB goes into the name field, and ET_VILLE and ET_CP go
                // into the city and postcode fields. A field is cleared when its key is absent.
                // buildEtapeValues compares these fields with the JSON to decide which values the
                // user overrode.
                JsonParty expediteurItem = expediteur.get(position);
                JSONObject expJson = expediteurItem.getJson();
                try{
                    expediteurNomEditText.setText(expJson.getString("ET_LIB"));
                    if(expJson.has("ET_VILLE")){
                        expediteurVilleEditText.setText(expJson.getString("ET_VILLE"));
                    }
                    else{
                        expediteurVilleEditText.setText("");
                    }
                    if(expJson.has("ET_CP")){
                        expediteurCPEditText.setText(expJson.getString("ET_CP"));
                    }
                    else{
                        expediteurCPEditText.setText("");
                    }
                }
                catch (JSONException ex){
                    ex.printStackTrace();
                    expediteurVilleEditText.setText("");
                    expediteurCPEditText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button dateLivraisonButton = (Button) this.findViewById(R.id.dateLivraisonButton);
        dateLivraisonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(dateLivraison);
            }
        });

        Button heureLivraisonButton = (Button) this.findViewById(R.id.heureLivraisonButton);
        heureLivraisonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(dateLivraison);
            }
        });

        // Destinataire
        ArrayAdapter<JsonParty> destinataireAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, destinataire);
        destinataireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinataireSpinner.setAdapter(destinataireAdapter);
        destinataireSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fills the receiver fields by the same rules as the sender listener above.
                JsonParty destinataireItem = destinataire.get(position);
                JSONObject expJson = destinataireItem.getJson();
                try{
                    destinataireNomEditText.setText(expJson.getString("ET_LIB"));
                    if(expJson.has("ET_VILLE")){
                        destinataireVilleEditText.setText(expJson.getString("ET_VILLE"));
                    }
                    else{
                        destinataireVilleEditText.setText("");
                    }
                    if(expJson.has("ET_CP")){
                        destinataireCPEditText.setText(expJson.getString("ET_CP"));
                    }
                    else{
                        destinataireCPEditText.setText("");
                    }
                }
                catch (JSONException ex){
                    ex.printStackTrace();
                    destinataireVilleEditText.setText("");
                    destinataireCPEditText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Save button
        Button saveButton = (Button) this.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEtape();
            }
        });
    }

    /**
     * Affiche le DatePicker dans une fenêtre de dialogue. Appelé lors du clic sur les champs date (chargement et livraison).
     * @param calendar Le champs utilisé pour stocker la date à afficher dans le DatePicker et à modifier.
     */
    public void pickDate(final Calendar calendar) {
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only year, month and day are set, so the hour and minute chosen earlier are
                // kept. The month is zero-based in both DatePicker and Calendar, so it passes
                // through unchanged.
                calendar.set(year, month, dayOfMonth);
                updateDateTimeTexts();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Cancelling or touching outside closes the dialog without calling the listener, so the
        // Calendar stays as it was.
        datePicker.setCancelable(true);
        datePicker.setCanceledOnTouchOutside(true);
        datePicker.show();
    }

    /**
     * Affiche le TimePicker dans une fenêtre de dialogue. Appelé lors du clic sur les champs heure (chargement et livraison).
     * @param calendar Le champs utilisé pour stocker l'heure à afficher dans le TimePicker et à modifier.
     */
    public void pickTime(final Calendar calendar) {
        TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change. Seconds keep the values from Calendar.getInstance,
                // which no HH:mm output shows.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                updateDateTimeTexts();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePicker.setCancelable(true);
        timePicker.setCanceledOnTouchOutside(true);
        timePicker.show();
    }

    /**
     * Met à jour les textes des champs contenant les heures et dates.
     */
    @SuppressLint("SimpleDateFormat")
    public void updateDateTimeTexts() {
        // The time always uses the fixed HH:mm pattern, so 8:05 shows as "08:05". The date follows
        // the device's locale format.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        String dateText = DateFormat.getDateFormat(this).format(this.dateChargement.getTime());
        String timeText = timeFormat.format(this.dateChargement.getTime());

        dateChargementTextView.setText(dateText);
        heureChargementTextView.setText(timeText);

        dateText = DateFormat.getDateFormat(this).format(this.dateLivraison.getTime());
        timeText = timeFormat.format(this.dateLivraison.getTime());

        dateLivraisonTextView.setText(dateText);
        heureLivraisonTextView.setText(timeText);
    }

    /**
     * Used by validateForm to show one message per failed check. The Ok button only closes the
     * dialog.
     */
    private void showErrorDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(SaisieEtapeActivity.this);
        builder.setTitle(getString(R.string.saisie_etape_error_dialog_title));
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Vérification des données du formulaire et affichage des messages d'erreurs pour les champs invalides.
     * @return true si toutes les données sont valides.
     */
    private boolean validateForm() {
        // getSelectedItem returns null only when the spinner has no items. This check therefore
        // catches an empty client list, not a missing choice.
        if(clientSpinner.getSelectedItem() == null){
            showErrorDialog(getString(R.string.saisie_etape_error_dialog_body_client));
            return false;
        }

        if(marchandiseSpinner.getSelectedItem() == null){
            showErrorDialog(getString(R.string.saisie_etape_error_dialog_body_marchandise));
            return false;
        }

        // Position 0 is the placeholder that loadForm adds, so it counts as no sender chosen.
        int selectedExpediteur = expediteurSpinner.getSelectedItemPosition();
        if(selectedExpediteur == 0){
            showErrorDialog(getString(R.string.saisie_etape_error_dialog_body_expediteur));
            return false;
        }

        int selectedDestinataire = destinataireSpinner.getSelectedItemPosition();
        if(selectedDestinataire == 0){
            showErrorDialog(getString(R.string.saisie_etape_error_dialog_body_destinataire));
            return false;
        }

        // Une même unité ne doit pas être saisie deux fois
        int nbQuantites = quantiteList.size();
        // Every pair of rows is compared. When two rows share a key, that key is looked up in
        // uniteList to get the label for the message. For example, with rows MARCH_UT01, QTT and
        // MARCH_UT01, the pair i=0 and j=2 matches and the first unit's label is shown. Two rows
        // that are both still QTT are not found in uniteList, so they pass.
        for(int i = 0; i < nbQuantites - 1; i++){
            KeyValue firstQuantite = quantiteList.get(i);
            for(int j = i + 1; j < nbQuantites; j++){
                KeyValue secondQuantite = quantiteList.get(j);
                if(!firstQuantite.getKey().equals(secondQuantite.getKey())){
                    continue;
                }
                for(int k = 0, n = uniteList.size(); k < n; k++) {
                    if(uniteList.get(k).getKey().equals(secondQuantite.getKey())){
                        showErrorDialog(getString(R.string.saisie_etape_error_dialog_body_unite, uniteList.get(k).getValue()));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Enregistre l'étape saisie (chargement, livraison et marchandise), lance la synchronisation puis propose d'ouvrir l'étape.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveEtape() {
        // Nothing is built or stored when validation fails. The dialog from validateForm has
        // already been shown.
        if (!validateForm()){
            return;
        }

        // Identifiant de la commande
        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        String mobileId = "MOB_" + PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_CORRESP") + "_" + day.format(date) + "_" + time.format(date);

        // The three rows share mobileId as their order id. The step rows then add the suffix _C or
        // _L for ET_ID_WEB.
        final HashMap<String, String> etapeChargement = buildEtapeValues(true, mobileId);
        HashMap<String, String> etapeLivraison = buildEtapeValues(false, mobileId);
        final HashMap<String, String> marchandiseMap = buildMarchandiseValues(mobileId);

        // The loading row is inserted first, then the delivery row, then the merchandise row, all
        // before the sync is scheduled.
        LocalDbManager.getHelper().insertRecord("table_etapes", etapeChargement);
        LocalDbManager.getHelper().insertRecord("table_etapes", etapeLivraison);
        LocalDbManager.getHelper().insertRecord("table_marchandises", marchandiseMap);

        TruckAccessService.scheduleSync(getApplicationContext(), Integer.valueOf(1));
        // The result is set before the dialog appears, so the calling activity gets RESULT_OK
        // whichever button is pressed.
        setResult(RESULT_OK);

        AlertDialog.Builder builder = new AlertDialog.Builder(SaisieEtapeActivity.this);
        builder.setTitle(getString(R.string.saisie_etape_validee_dialog_title));
        builder.setMessage(getString(R.string.saisie_etape_validee_dialog_body));
        builder.setNeutralButton(getString(R.string.terminer), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.setPositiveButton(getString(R.string.ouvrir), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(SaisieEtapeActivity.this, DetailEtape.class);
                // The opened screen receives only the loading row, with the merchandise row
                // attached. The delivery row is not passed.
                Etape etape = new Etape(etapeChargement);
                etape.massifMarchandises.add(new Merchandise(marchandiseMap));
                Bundle bundle = new Bundle();
                bundle.putParcelable("ETAPE", etape);
                intent.putExtra("bundle", bundle);
                finish();
                startActivity(intent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressLint("SimpleDateFormat")
    private HashMap<String,String> buildEtapeValues(boolean isChargement, String mobileId){
        HashMap<String, String> values = new HashMap<>();

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        // The date uses the device's date format. ET_ORDRE below does not depend on it.
        java.text.DateFormat day = DateFormat.getDateFormat(this);

        // These casts hold because the adapters were built over KeyValue and JsonParty lists.
        KeyValue client = (KeyValue)clientSpinner.getSelectedItem();
        JsonParty expediteurNom = (JsonParty)expediteurSpinner.getSelectedItem();
        JsonParty destinataireNom = (JsonParty)destinataireSpinner.getSelectedItem();

        String date_exp = day.format(dateChargement.getTime());
        String heure_exp = time.format(dateChargement.getTime());

        String date_dest = day.format(dateLivraison.getTime());
        String heure_dest = time.format(dateLivraison.getTime());

        String ET_LIB_EXP = expediteurNomEditText.getText().toString();
        String ET_VILLE_EXP = expediteurVilleEditText.getText().toString();
        String ET_CP_EXP = expediteurCPEditText.getText().toString();

        String ET_LIB_DEST = destinataireNomEditText.getText().toString();
        String ET_VILLE_DEST = destinataireVilleEditText.getText().toString();
        String ET_CP_DEST = destinataireCPEditText.getText().toString();

        // The name counts as custom whenever its field is non-empty, even if it still holds the
        // ET_LIB that the listener copied in. The address counts as custom when city and postcode
        // differ from the JSON. For example, a JSON "69000" with a field value of "69001" makes
        // the address custom, so the field values are written and ET_ADR1 to ET_ADR3 for that
        // party are not.
        boolean lib_exp_is_custom = !ET_LIB_EXP.isEmpty();
        boolean adr_exp_is_custom = !expediteurNom.matches(ET_VILLE_EXP, ET_CP_EXP);

        boolean lib_dest_is_custom = !ET_LIB_DEST.isEmpty();
        boolean adr_dest_is_custom = !destinataireNom.matches(ET_VILLE_DEST, ET_CP_DEST);

        // ------------------------------------------------------------------------------------
        //  Etape
        // ------------------------------------------------------------------------------------

        values.put("ET_ID_COMMANDE", mobileId); // Id commande.
        values.put("ET_FROM", "MOBILE");
        values.put("ET_ETAT", "0");
        values.put("ET_ETAT_FROM_WEB", "NEW");
        values.put("ET_ETAT_FROM_WEB_CHECKED", "NO");
        values.put("ET_ETAT_FOR_WEB", "NEW");
        values.put("ET_ETAT_FOR_WEB_CHECKED", "NO");
        values.put("ET_CHAUFFEUR", PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_CORRESP")); // Id chauffeur.
        values.put("ET_CHAUFFEUR_NOM", PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_LIB")); // nom chauffeur.
        values.put("ET_CLIENT_FINAL", client.getKey()); // Id Client.
        values.put("ET_CLIENT_FINAL_NOM", client.getValue()); // nom Client.
        // When reference or memo is hidden, its key is left out of the row entirely, not stored as
        // empty.
        if(referenceVisible){
            values.put("ET_REF_COMMANDE", referenceEditText.getText().toString());
        }
        if(memoVisible){
            values.put("ET_MEMO01", memoEditText.getText().toString());
        }
        values.put("ET_DATE_EXP", date_exp);
        values.put("ET_DATE_DEST", date_dest);
        values.put("ET_HEURE_DEB_EXP", heure_exp);
        values.put("ET_HEURE_DEB_DEST", heure_dest);
        // The form holds one time per step, so the start and end times get the same value.
        values.put("ET_HEURE_FIN_EXP", heure_exp);
        values.put("ET_HEURE_FIN_DEST", heure_dest);

        // The flags are negated, so the JSON supplies only the parts the user did not override.
        // The lines just below write the overridden parts from the fields.
        expediteurNom.putExpediteurFields(values, !lib_exp_is_custom, !adr_exp_is_custom);

        if(lib_exp_is_custom){values.put("ET_LIB_EXP", ET_LIB_EXP);}
        if(adr_exp_is_custom){
            values.put("ET_VILLE_EXP", ET_VILLE_EXP);
            values.put("ET_CP_EXP", ET_CP_EXP);
        }

        destinataireNom.putDestinataireFields(values, !lib_dest_is_custom, !adr_dest_is_custom);

        if(lib_dest_is_custom){values.put("ET_LIB_DEST", ET_LIB_DEST);}
        if(adr_dest_is_custom){
            values.put("ET_VILLE_DEST", ET_VILLE_DEST);
            values.put("ET_CP_DEST", ET_CP_DEST);
        }

        int commande_ordre; // 1 pour le chargement, 2 pour la livraison

        // The loading step takes the sender's data and the delivery step takes the receiver's.
        if(isChargement){
            values.put("ET_ID_WEB", mobileId + "_C");
            values.put("ET_TYPE", "C");

            values.put("ET_DATE", date_exp);
            values.put("ET_HEURE_DEB", heure_exp);
            values.put("ET_HEURE_FIN", heure_exp);

            expediteurNom.putEtapeFields(values, !lib_exp_is_custom, !adr_exp_is_custom);

            if(lib_exp_is_custom){values.put("ET_LIB", ET_LIB_EXP);}
            if(adr_exp_is_custom){
                values.put("ET_VILLE", ET_VILLE_EXP);
                values.put("ET_CP", ET_CP_EXP);
            }

            // The date is in the device's format, so the group value depends on locale. If ET_CP
            // or ET_VILLE was never put, values.get returns null and the concatenation writes the
            // text "null".
            values.put("ET_GRP_MASSIF", date_exp+"C"+values.get("ET_CP") + values.get("ET_VILLE")); // Group_massif = date + le type du massif + cp + ville.
            commande_ordre = 1;
        }
        else{
            values.put("ET_ID_WEB", mobileId + "_L");
            values.put("ET_TYPE", "L");

            values.put("ET_DATE", date_dest);
            values.put("ET_HEURE_DEB", heure_dest);
            values.put("ET_HEURE_FIN", heure_dest);

            destinataireNom.putEtapeFields(values, !lib_dest_is_custom, !adr_dest_is_custom);

            if(lib_dest_is_custom){values.put("ET_LIB", ET_LIB_DEST);}
            if(adr_dest_is_custom){
                values.put("ET_VILLE", ET_VILLE_DEST);
                values.put("ET_CP", ET_CP_DEST);
            }

            values.put("ET_GRP_MASSIF", date_dest+"L"+values.get("ET_CP") + values.get("ET_VILLE")); // Group_massif = date + le type du massif + cp + ville.
            commande_ordre = 2;
        }

        // ET_ORDRE : date au format AAAAMMJJ + heure de début + 1 pour le chargement, 2 pour la livraison
        Calendar etapeDate = isChargement ? dateChargement : dateLivraison;
        SimpleDateFormat ordreDay = new SimpleDateFormat("yyyyMMdd");
        // The date is taken from the step's Calendar as YYYYMMDD, whatever the device format.
        // The result is YYYYMMDD, then the start time as HH:mm with its colon, then 1
        // for loading or 2 for delivery. For example, "YYYYMMDD" + "08:30" + "1" gives
        // "YYYYMMDD08:301".
        values.put("ET_ORDRE", ordreDay.format(etapeDate.getTime()) + values.get("ET_HEURE_DEB") + commande_ordre);

        return values;
    }

    /**
     * Builds the single merchandise row. It uses order 1, type "P", MARCH_ID_WEB equal to the
     * order id, and MARCH_ID_ORIG set to the order id plus "_1".
     */
    private HashMap<String, String> buildMarchandiseValues(String mobileId){
        HashMap<String, String> values = new HashMap<>();
        KeyValue marchandise = (KeyValue) marchandiseSpinner.getSelectedItem();
        values.put("MARCH_CODE", marchandise.getKey());
        values.put("MARCH_LIB", marchandise.getValue());
        values.put("MARCH_ET_ID_COMMANDE", mobileId);
        values.put("MARCH_ID_WEB", mobileId);
        values.put("MARCH_ID_ORIG", mobileId + "_1");
        values.put("MARCH_ETAT_FROM_WEB", "NEW");
        values.put("MARCH_ETAT_FROM_WEB_CHECKED", "YES");
        values.put("MARCH_ETAT_FOR_WEB", "NEW");
        values.put("MARCH_ETAT_FOR_WEB_CHECKED", "NO");
        values.put("MARCH_ORDRE", "1");
        values.put("MARCH_TYPE", "P");
        values.put("MARCH_FROM", "MOBILE");

        // Quantities details
        for(int i = 0, n = quantiteList.size(); i < n; i++){
            KeyValue quantiteKeyVal = quantiteList.get(i);
            values.put(quantiteKeyVal.getKey(), quantiteKeyVal.getValue());
        }

        // The tests run in order: r1h30 gives 1, then r3h gives 2, and anything else gives 0.
        // MARCH_UT07 follows the same pattern with rNuit and rWe.
        String ut06Value = "0";
        if(r1h30.isChecked()){
            ut06Value = "1";
        }
        else if(r3h.isChecked()){
            ut06Value = "2";
        }

        String ut07Value = "0";
        if(rNuit.isChecked()){
            ut07Value = "1";
        }
        else if(rWe.isChecked()){
            ut07Value = "2";
        }

        // These two values are computed every time, but they are stored only when the information
        // section was left visible.
        if (infosVisible) {
            values.put("MARCH_UT06", ut06Value);
            values.put("MARCH_UT07", ut07Value);
        }

        return values;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }


    /**
     * Structure de donnée utilisée pour afficher les éléments dans un Spinner, et liant une clé et une valeur.
     */
    public static class ItemList extends ArrayList<KeyValue> {
        public void addEntry(String key, String value) {
            this.add(new KeyValue(key, value));
        }
    }

    /**
     * Spinner rows show what toString returns, which this class inherits from KeyValuePair.
     */
    public static class KeyValue extends KeyValuePair<String, String> {
        /**
         * Constructeur prenant en argument une clé et une valeur
         *
         * @param k Clé
         * @param v Valeur
         */
        public KeyValue(String k, String v) {
            super(k, v);
        }
    }

    /**
     * Wraps one sender or receiver object so it can be listed in a spinner. It also copies the
     * object's fields into row maps under three key schemes.
     */
    public static class JsonParty{
        private JSONObject json;

        public JsonParty(JSONObject json){
            this.json = json;
        }

        public JSONObject getJson(){
            return this.json;
        }

        @Override
        public String toString() {
            // The label is ET_LIB, with fixed fallback texts when the JSON is null, has no ET_LIB,
            // or cannot be read.
            if(this.json == null){
                return "ClientJson[null]";
            }
            else if(this.json.has("ET_LIB")){
                try{
                    return this.json.getString("ET_LIB");
                }
                catch (JSONException ex){
                    ex.printStackTrace();
                    return "ClientJson[libellé non valide]";
                }
            }
            else{
                return "ClientJson[Sans libellé]";
            }
        }

        /**
         * Returns true only when the JSON has both keys and both values are equal to the given
         * text exactly, with no trimming and with case counted. "Lyon" against "lyon" therefore
         * returns false and counts as a custom address. The placeholder has neither key, so it
         * never matches.
         */
        public boolean matches(String ET_VILLE, String ET_CP){
            if(!json.has("ET_VILLE") || !json.has("ET_CP")){
                return false;
            }
            try {
                if (!json.getString("ET_VILLE").equals(ET_VILLE)) {
                    return false;
                }
                if (!json.getString("ET_CP").equals(ET_CP)) {
                    return false;
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Keys are written in order. The first getString that throws stops the rest, and the keys
         * already written stay in the map. For example, a party with ET_VILLE and ET_CP but no
         * ET_ADR1 gets only city and postcode. A missing ET_LIB also skips the whole address
         * block, and the exception is only printed.
         */
        public void putEtapeFields(HashMap<String, String> target, boolean setLibelle, boolean setAdr){
            try {
                if(setLibelle){ target.put("ET_LIB", this.json.getString("ET_LIB")); }
                if(setAdr){
                    target.put("ET_VILLE", this.json.getString("ET_VILLE"));
                    target.put("ET_CP", this.json.getString("ET_CP"));
                    target.put("ET_ADR1", this.json.getString("ET_ADR1"));
                    target.put("ET_ADR2", this.json.getString("ET_ADR2"));
                    target.put("ET_ADR3", this.json.getString("ET_ADR3"));
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }

        /**
         * This follows the same rules as putEtapeFields, with _EXP keys.
         */
        public void putExpediteurFields(HashMap<String, String> target, boolean setLibelle, boolean setAdr){
            try {
                if(setLibelle) {target.put("ET_LIB_EXP", this.json.getString("ET_LIB")); }
                if(setAdr){
                    target.put("ET_VILLE_EXP", this.json.getString("ET_VILLE"));
                    target.put("ET_CP_EXP", this.json.getString("ET_CP"));
                    target.put("ET_ADR1_EXP", this.json.getString("ET_ADR1"));
                    target.put("ET_ADR2_EXP", this.json.getString("ET_ADR2"));
                    target.put("ET_ADR3_EXP", this.json.getString("ET_ADR3"));
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }

        /**
         * This follows the same rules as putEtapeFields, with _DEST keys.
         */
        public void putDestinataireFields(HashMap<String, String> target, boolean setLibelle, boolean setAdr){
            try {
                if(setLibelle){ target.put("ET_LIB_DEST", this.json.getString("ET_LIB")); }
                if(setAdr){
                    target.put("ET_VILLE_DEST", this.json.getString("ET_VILLE"));
                    target.put("ET_CP_DEST", this.json.getString("ET_CP"));
                    target.put("ET_ADR1_DEST", this.json.getString("ET_ADR1"));
                    target.put("ET_ADR2_DEST", this.json.getString("ET_ADR2"));
                    target.put("ET_ADR3_DEST", this.json.getString("ET_ADR3"));
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }
}
