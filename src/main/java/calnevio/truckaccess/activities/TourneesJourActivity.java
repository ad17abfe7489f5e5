/*
 * Shows the voyages of the day for the mode given in the "MODE" extra, loaded from the web service
 * on a background task. A successful load replaces the flat step list and refreshes local events
 * and barcodes in a single database transaction. Steps are then sorted and grouped by
 * ET_ID_VOYAGE; the first step of each voyage stands for the whole voyage in the list the adapter
 * shows. Tapping a row, or in PLANIFICATION_FLASH mode choosing or scanning a driver code, opens
 * the next screen with that voyage's steps. Returning from a child screen recomputes the remaining
 * counts, and a "REFRESH" extra triggers a full reload.
 */
package calnevio.truckaccess.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.FilteredTripAdapter;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourneesJourActivity extends BaseActivity {

    /**
     * Every loaded step, replaced in place on each load and sorted by Delivery's natural order in
     * groupByVoyage.
     */
    private List<Delivery> tournees;
    /**
     * Steps of each voyage in sorted order, keyed by ET_ID_VOYAGE. The values are always
     * ArrayList, which the casts in startPlanningForDriver and openTournee rely on.
     */
    private HashMap<String, List<Delivery>> tourneesByVoyage;
    
    /**
     * One Delivery per voyage, the same object as that voyage's first step in tournees. Counts put
     * on it here therefore also appear on that step.
     */
    private List<Delivery> voyages;
    
    /**
     * Holds the "chauffeurs", "moteurs" and "remorques" arrays, whose entries carry "code" and
     * "lib". It is null until a result contains "ressources", and a later result without that key
     * keeps the previous value.
     */
    private JSONObject ressources;


    private ProgressDialog progressDialog;

    private ListView listView;
    
    private TextView filterEditText;
    
    private FilteredTripAdapter tourneeAdapter;
    
    /**
     * Stays "" when no "MODE" extra is given, which selects the default layout and icon.
     */
    private String mode = "";
    
    private LinearLayout internetHeader;
    private TextView internetHeaderText;
    
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournees_jour);
        
        
        if (this.getIntent().hasExtra("MODE")) {
            this.mode  = this.getIntent().getStringExtra("MODE");
        }
        
        // These lists must exist before setupViews builds the adapter on voyages, and the
        // adapter must exist before the load result arrives.
        this.tournees = new ArrayList<Delivery>();
        this.tourneesByVoyage = new HashMap<String, List<Delivery>>();
        this.voyages = new ArrayList<Delivery>();
        
        setupViews();
        loadTours();
    }
    
    @SuppressWarnings("deprecation")
    private void setupViews() {
        ImageView icon = (ImageView) findViewById(R.id.imgChargementDechargement);
        this.filterEditText = (TextView) findViewById(R.id.filterEditText);
        
        // filterWatcher is initialised where it is declared, so it is already set when this line
        // runs.
        this.filterEditText.addTextChangedListener(filterWatcher);
        
        this.listView = (ListView) findViewById(R.id.listView1);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The row position is resolved through the adapter rather than through voyages
                // directly.
                Delivery t = tourneeAdapter.getTrip(position);
                openTournee(t.resolve("ET_ID_VOYAGE"));
            }
        });
        
        this.internetHeaderText = ((TextView)findViewById(R.id.textInternetHeader)); 
        this.internetHeader = (LinearLayout)findViewById(R.id.layoutInternetHeader);
        
        // This covers being offline at start; onToursLoaded hides the header again after a
        // successful load.
        if (!WebServiceClient.isNetworkAvailable()) {
            this.internetHeader.setVisibility(View.VISIBLE);
        }
        
        // Only PLANIFICATION_FLASH and ARRIVAGE use their own row layout; every other mode uses
        // item_tournee.
        int layout = R.layout.item_tournee;
        if (this.mode.equals("PLANIFICATION_FLASH")) {
            layout = R.layout.item_tournee_planification;
        } else if (this.mode.equals("ARRIVAGE")) {
            layout = R.layout.item_tournee_arrivage;
        }
        
        this.tourneeAdapter = new FilteredTripAdapter(this, layout, this.voyages);
        this.tourneeAdapter.setScreenType(this.mode);
        // Every mode starts with filter mode 1; ARRIVAGE switches to 3 below.
        this.tourneeAdapter.setFilterMode(1);
         
        this.listView.setAdapter(this.tourneeAdapter);
        
        if ("CHARGEMENT".equals(this.mode)) {
            icon.setImageResource(R.drawable.planning_8_chargement);
        } else if ("DECHARGEMENT".equals(this.mode)) {
            icon.setImageResource(R.drawable.planning_9_livraison);
        } else if ("ENLEVEMENT_CLIENT".equals(this.mode)) {
            icon.setImageResource(R.drawable.planning_14_etat_commence_bleu);
        } else if ("ARRIVAGE".equals(this.mode)) {
            icon.setImageResource(R.drawable.icon_arrivage_bleu);
            this.tourneeAdapter.setFilterMode(3);
        } else if ("PLANIFICATION_FLASH".equals(this.mode)) {
            icon.setImageResource(R.drawable.flashage_4_flashage);
            // In this mode the field also accepts a scanned driver code ending in a newline, which
            // filterWatcher handles.
            this.filterEditText.setHint("Flasher CB chauffeur ou filtrer");
            ((ImageView) findViewById(R.id.btChooseChauffeur)).setVisibility(View.VISIBLE);
            
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create the Alert Dialog
                    showDriverChoiceDialog();
                }
            };
            
            ((ImageView) findViewById(R.id.btChooseChauffeur)).setOnClickListener(listener);
        }
    }

    /**
     * Does nothing when resources are missing, have no "chauffeurs" or that array is empty. The
     * labels are built in array order, so the clicked index `which` picks the matching entry's
     * "code".
     */
    private void showDriverChoiceDialog() {
        if (this.ressources != null && this.ressources.has("chauffeurs")) {
            try {
                final JSONArray drivers = this.ressources.getJSONArray("chauffeurs");
                if (drivers.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    
                    builder.setTitle("Choix du chauffeur");
                    
                    ArrayList<String> driverLabels = new ArrayList<String>();
                    for (int i = 0; i < drivers.length(); i++) {
                        driverLabels.add(drivers.getJSONObject(i).getString("lib"));
                    }
                    
                    builder.setItems(driverLabels.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String code = drivers.getJSONObject(which).getString("code");
                                startPlanningForDriver(code);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A code counts as valid only when JsonUtils.findValue, searching "chauffeurs" by "code",
     * gives back the same code. A missing "chauffeurs" array throws JSONException and leaves the
     * code invalid.
     */
    private void startPlanningForDriver(String code) {
        boolean valid = false;
        try {
            if (this.ressources != null 
                    && code.equals(JsonUtils.findValue(this.ressources.getJSONArray("chauffeurs"), code, "code", "code", ""))) {
                valid = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (valid) {
            final Intent intent = new Intent(this, PlanificationTrajetsActivity.class);
            
            intent.putExtra("CHAUFFEUR", code);
            intent.putExtra("MODE", this.mode);
            if (this.ressources != null) {
                intent.putExtra("RESSOURCES", this.ressources.toString());
            }
            
            // Matches the driver against each voyage's first step only, since that step is the one
            // stored in voyages.
            ArrayList<String> voyageIds = new ArrayList<String>();
            for (Delivery voy : this.voyages) {
                if (code.equals(voy.resolve("ET_CHAUFFEUR"))) {
                    voyageIds.add(voy.resolve("ET_ID_VOYAGE"));
                }
            }
            
            // With several voyages the user chooses one by its id. With exactly one, its steps are
            // attached directly. With none, the planning screen opens without a "TOURNEE" extra.
            if (voyageIds.size() > 1) {
                final ArrayList<String> vid = new ArrayList<String>(voyageIds);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle("Choix du voyage");

                // vid is a final copy so the click listener can look up the chosen id by its
                // index.
                builder.setItems(vid.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ArrayList<Delivery> deliveries = (ArrayList<Delivery>) tourneesByVoyage.get(vid.get(which));
                        intent.putParcelableArrayListExtra("TOURNEE", deliveries);                   
                        startActivityForResult(intent, 0);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                });
                builder.show();
            } else  {
                if (voyageIds.size() == 1) {
                    ArrayList<Delivery> deliveries = (ArrayList<Delivery>) this.tourneesByVoyage.get(voyageIds.get(0));
                    intent.putParcelableArrayListExtra("TOURNEE", deliveries);                    
                }
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        } else {
            DialogHelper.showMessage("Chauffeur non valide", "Le chauffeur sélectionné n'est pas valide", this);
        }
    }

    /**
     * For each voyage, counts the steps whose quai is null, empty or contains "_TEMP" and stores
     * that count as text in ET_NB_OT_RESTANT. In planning mode each ET_ID_TRAJET is counted once
     * and MARCH_PAL is summed into ET_NB_PAL_TOTAL. Example: trajets A, A, B with quais "", "Q1",
     * "X_TEMP" give 2 in either mode; in planning mode the second A is skipped.
     */
    private void updateVoyageCounts() {
        boolean isPlanningMode = this.mode.equals("PLANIFICATION_FLASH");
        for (Delivery voyage : this.voyages) {
            int nombreOTRestant = 0;
            int nbPal = 0;
            // Holds the trajet ids already counted for this voyage. It is rebuilt for each voyage
            // and hides the field of the same name.
            HashMap<String, Integer> tournees = new HashMap<String, Integer>();
            // Parcourir les étapes du voyage pour compter le nombre d'ordre de tournée restant
            for (Delivery tournee : this.tourneesByVoyage.get(voyage.resolve("ET_ID_VOYAGE"))) {
                String codeTourn = tournee.resolve("ET_ID_TRAJET");
                if (isPlanningMode && tournees.containsKey(codeTourn)) {
                    continue;
                }
                tournees.put(codeTourn, 1);
                
                String quai = tournee.getQuai();
                if (quai == null || quai.equals("") || quai.contains("_TEMP")) {
                    nombreOTRestant++;
                }
                
                if (isPlanningMode) {
                    try {
                        // Non-numeric or missing pallet values throw and are skipped, so that step
                        // adds nothing to the total.
                        nbPal += Integer.valueOf(tournee.resolve("MARCH_PAL"));
                    } catch (Exception e) {
                        // Ignore:
                    }
                }
                
            }

            voyage.put("ET_NB_OT_RESTANT", "" + nombreOTRestant);
            if (isPlanningMode) {
                voyage.put("ET_NB_PAL_TOTAL", "" + nbPal);
            }
        }
    }

    /**
     * Fills in empty driver, tractor and trailer names only in planning mode, looking each one up
     * by code and falling back to the code itself. If any of the three arrays is missing,
     * getJSONArray throws before the loop and no names are filled.
     */
    private void fillResourceNames() {
        if (this.ressources == null) {
            return;
        }
        try {
            JSONArray cha = this.ressources.getJSONArray("chauffeurs");
            JSONArray moteurs = this.ressources.getJSONArray("moteurs");
            JSONArray remorques = this.ressources.getJSONArray("remorques");
            if (this.mode.equals("PLANIFICATION_FLASH")) {
                for (Delivery v : this.tournees) {
                    if (v.resolve("ET_CHAUFFEUR_NOM").equals("")) {
                        String ch = v.resolve("ET_CHAUFFEUR");
                        v.put("ET_CHAUFFEUR_NOM", JsonUtils.findValue(cha, ch, "code", "lib", ch));
                    }
                    if (v.resolve("ET_MOTEUR_IMMAT").equals("")) {
                        String moteur = v.resolve("ET_MOTEUR");
                        v.put("ET_MOTEUR_IMMAT", JsonUtils.findValue(moteurs, moteur, "code", "lib", moteur));
                    }
                    if (v.resolve("ET_REMORQUE_IMMAT").equals("")) {
                        String remorque = v.resolve("ET_REMORQUE");
                        v.put("ET_REMORQUE_IMMAT", JsonUtils.findValue(remorques, remorque, "code", "lib", remorque));
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The adapter filters using the text as typed, including the empty string.
     */
    private void applySearchFilter() {
        
        this.tourneeAdapter.setSearchText(this.filterEditText.getText().toString());
    }
    
    /**
     * Ask to update the screen asynchronously.
     * The information will be retrieved via {@link TourneesLoadTask#fetchTourneeJson(Void...)}
     * and processed by {@link TourneesLoadTask#handleResult(JSONObject)} 
     */
    private void loadTours() {
        // The dialog stays up until onToursLoaded dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.tournees_jour_activity_progress_dialog_title));
        progressDialog.setMessage(getString(R.string.tournees_jour_activity_progress_dialog_body));
        progressDialog.show();
        
        TourneesLoadTask task = new TourneesLoadTask();
        task.execute();
    }
    
    /**
     * A non-static inner task, so it reads mode and writes ressources directly on the activity.
     */
    class TourneesLoadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            return fetchTourneeJson(params);
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the UI thread, which lets handleResult update views and the adapter.
            handleResult(result);
        }

        protected JSONObject fetchTourneeJson(Void... params) {
            // Runs on the background thread, keeping the network call off the UI thread.
            return WebServiceClient.getTours(mode);
        }

        protected void handleResult(JSONObject result) {
            // A null result or one without "tournees" goes through the failure path with null
            // lists.
            if (result == null || !result.has("tournees")) {
                onToursLoaded(null, null, null);
            } else {
                if (result.has("ressources")) {
                    try {
                        // If "ressources" cannot be read, only the trace is printed and the steps
                        // are still processed.
                        ressources = result.getJSONObject("ressources");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // "tournees" and "evts" must both be arrays, while "cbs" is optional. A
                    // JSONException here is only logged, and onToursLoaded is not called.
                    List<Delivery> newTournees = JsonUtils.toItemList(JsonUtils.toMapList(result.getJSONArray("tournees")));
                    List<HashMap<String, String>> newEvts = JsonUtils.toMapList(result.getJSONArray("evts"));
    
                    List<HashMap<String, String>> newCbs = null;
    
                    if (result.has("cbs")) {
                        newCbs = JsonUtils.toMapList(result.getJSONArray("cbs"));
                    }
    
                    onToursLoaded(newTournees, newEvts, newCbs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null newTournees means the load failed. The server-problem text is shown only when the
     * network is up, since the offline case already shows the header from setupViews.
     */
    protected void onToursLoaded(List<Delivery> newTournees, List<HashMap<String, String>> newEvts, List<HashMap<String, String>> newCbs) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (newTournees == null) {
            if (WebServiceClient.isNetworkAvailable()) {
                internetHeader.setVisibility(View.VISIBLE);
                internetHeaderText.setText(R.string.probleme_connexion_serveur);
            }

            DialogHelper.showMessage(getString(R.string.tournees_jour_activity_erreur_dialog_title),
                    getString(R.string.tournees_jour_activity_erreur_dialog_body), this);
            return;
        } else {
            // Tours loaded: hide the internet header
            internetHeader.setVisibility(View.GONE);
        }
        // The list object is kept and only its contents are replaced.
        this.tournees.clear();
        this.tournees.addAll(newTournees);
        
        // An empty result still goes through the database and grouping steps below, which leave
        // the list empty.
        if (newTournees.size() == 0 ) {
            DialogHelper.showMessage(getString(R.string.tournees_jour_activity_aucune_tournee_dialog_title), getString(R.string.tournees_jour_activity_aucune_tournee_dialog_body), this);
        }
        
        
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // For each new step, removes the checked events of its voyage and web id, its checked
        // barcodes and the barcodes of its order, then inserts the fresh events and barcodes.
        LocalDbManager dbManager = LocalDbManager.getHelper();
        dbManager.beginTransaction();
        try {
            for (Delivery tourn : newTournees) {
                String idWeb = tourn.resolve("ET_ID_WEB");
                dbManager.deleteCheckedEvtsOfVoyage(tourn.resolve("ET_ID_VOYAGE"));
                dbManager.deleteCheckedEvts(idWeb);
                dbManager.deleteCheckedCbs(idWeb);
                dbManager.deleteCbsByCommande(tourn.resolve("ET_ID_COMMANDE"));
            }

            for (HashMap<String, String> map : newEvts) {
                dbManager.insertEvtFromMap(map);
            }
            
            if (newCbs != null) {
                for (HashMap<String, String> map : newCbs) {
                    dbManager.insertCbFromMap(map);
                }
            }
        } finally {
            // Called in finally, so it runs even when a delete or insert throws.
            dbManager.commitTransaction();
        }
        // Grouping runs only after the database refresh has finished.
        groupByVoyage();
    }



    /**
     * Rebuilds voyages and tourneesByVoyage from the current tournees. Example: sorted steps [v1a,
     * v2a, v1b] give voyages [v1a, v2a], with v1 mapped to [v1a, v1b] and v2 to [v2a].
     */
    private void groupByVoyage() {
        this.voyages.clear();
        this.tourneesByVoyage.clear();
        
        // Sorting first means each voyage's list is in step order and its first step becomes the
        // voyage's row.
        Collections.sort(this.tournees);
        for (Delivery tourn : this.tournees) {
            String idVoy = tourn.resolve("ET_ID_VOYAGE");
            
            // Ajout du voyage
            if (!this.tourneesByVoyage.containsKey(idVoy)) {
                // The row object is the step itself, not a copy.
                voyages.add(tourn);
                
                List<Delivery> l = new ArrayList<Delivery>();
                l.add(tourn);
                this.tourneesByVoyage.put(idVoy, l);
                
            } else {
                this.tourneesByVoyage.get(idVoy).add(tourn);
            }
        }
        
        // Voyage rows are then reordered by the COMPARE_TOURNEE text, independent of the step sort
        // above.
        Collections.sort(voyages, new Comparator<Delivery>() {
            @Override
            public int compare(Delivery lhs, Delivery rhs) {
                return compareByTournee(lhs, rhs);
            }
            
            public int compareByTournee(Delivery e1, Delivery e2) {
                // This is a string comparison, so "10" sorts before "9".
                return e1.resolve("COMPARE_TOURNEE").compareTo(e2.resolve("COMPARE_TOURNEE"));
            }
        });
        
        updateVoyageCounts();
        fillResourceNames();
        
        // The adapter is notified first, then the search text is reset to "", so the rebuilt list
        // shows unfiltered.
        this.tourneeAdapter.notifyDataSetChanged();
        this.tourneeAdapter.setSearchText("");
    }
    
    /**
     * In every mode, text ending in a newline is treated as a driver code; any other change just
     * refilters the list.
     */
    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Requires more than one character, so a lone newline only refilters the list.
            int c = s.length(); 

            // Validate the entered driver code when a newline char ends it
            if (c > 1 && s.charAt(c -1) == '\n') {
                // The Handler is bound to the UI thread's looper, so the delayed code runs on that
                // thread 50 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field again at that moment and strips every newline, for
                        // example "C12\n" becomes "C12". Clearing the field re-enters this watcher
                        // with length 0, which only reapplies an empty filter.
                        String resolved = filterEditText.getText().toString().replace("\n", "");
                        filterEditText.setText("");
                        if (resolved.length() > 0) {
                            startPlanningForDriver(resolved);
                        }
                    }
                }, 50);
            } else {
                applySearchFilter();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
    
    /**
     * Opens the steps of a voyage id. Planning mode goes to PlanificationTrajetsActivity with the
     * first step's driver; other modes go to OrdreTourneeActivity. The cast holds because
     * groupByVoyage stores ArrayList instances.
     */
    public void openTournee(String tournee) {
        ArrayList<Delivery> deliveries = ((ArrayList<Delivery>) tourneesByVoyage.get(tournee)); 
        
        Intent intent = null;
        
        if (this.mode.equals("PLANIFICATION_FLASH")) {
            intent = new Intent(this, PlanificationTrajetsActivity.class);
            if (this.ressources != null) {
                intent.putExtra("RESSOURCES", this.ressources.toString());
            }
            // The driver is taken from the voyage's first step, and only when the voyage has at
            // least one step.
            if (deliveries.size() > 0) {
                intent.putExtra("CHAUFFEUR", deliveries.get(0).resolve("ET_CHAUFFEUR"));
            }
        } else {
            intent = new Intent(this, OrdreTourneeActivity.class);
        }
        
        intent.putParcelableArrayListExtra("TOURNEE", deliveries);                   
        intent.putExtra("MODE", this.mode);
        
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    /**
     * Runs for every child result, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Counts are recomputed from the in-memory steps even when no reload follows.
        updateVoyageCounts();
        this.tourneeAdapter.notifyDataSetChanged();
        // A full reload happens only when the child returns data with "REFRESH"; the search is
        // cleared before loading.
        if (data != null && data.hasExtra("REFRESH")) {
            this.tourneeAdapter.clearSearch();
            loadTours();
        }
    }
}
