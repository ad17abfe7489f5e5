/*
 * Shows the delivery steps of one tour for a given mode, counts planned pallets and parcels per
 * step, and compares them with the pallets and parcels already checked, which it reads from
 * locally stored events. The steps come either from the launching intent or, in some modes, from
 * the web service through TourneeLoadTask, whose result onDataLoaded writes into the local
 * database and appends to the displayed list. The user records unit ("UM") entries and tour
 * control entries through ScenarioDialogActivity dialogs; each save goes to LocalDbManager and
 * then schedules a sync. The list `tournees`, the string `mode` and the current dialog are shared
 * by all of these paths. onCreate must fill ET_NB_PAL and ET_NB_COL before setupViews, because
 * updateQuantityTable builds its texts from them.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.model.ScannedItem;
import calnevio.truckaccess.model.StringResolver;
import calnevio.truckaccess.lists.GoodsAdapter;
import calnevio.truckaccess.lists.OrderAdapter;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.ScenarioDialogActivity;
import calnevio.truckaccess.tools.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdreTourneeActivity extends BaseActivity implements EtapeHost {

    /**
     * Passed to the OrderAdapter in setupViews. onDataLoaded appends to this same list and then
     * notifies the adapter.
     */
    private List<Delivery> tournees; // liste des ordres non filtrée
    /**
     * Read from the "MODE" extra and null when that extra is absent. It picks the row layout, the
     * icons, the scenario names, and whether the header and quantity table are used.
     */
    private String mode = null;
    /**
     * Set only in PLANIFICATION_FLASH mode, from the "CHAUFFEUR" extra. loadOrders passes it as
     * the task's selection. While it is null the task calls getTours instead of fetchTours.
     */
    private String chauffeur = null;

    private OrderAdapter adapter;

    // Header
    private TextView filterField;
    private ImageButton scanButton;
    private TextView orderCountText;
    private View headerLayout;
    private TextView internetHeaderText;
    private LinearLayout internetHeaderLayout;

    private ImageView tourneeStateImage;
    private LinearLayout quantitiesLayout;

    /**
     * currentDialog is what getCurrentDialog returns, so photo results from request 10000 reach
     * whichever scenario dialog was opened last.
     */
    ScenarioDialogActivity pendingDialog, currentDialog; // Popin de scénario en attente de prise de photo
    private HashMap<String, Delivery> ordersById = new HashMap<String, Delivery>();

    private ListView listView;
    
    /**
     * Shared by loadTrajet and loadOrders, and dismissed by onDataLoaded. Only the most recently
     * created dialog is kept here.
     */
    private ProgressDialog progressDialog;

    /**
     * Fetches the tour JSON off the UI thread, then parses it and hands it to onDataLoaded on the
     * UI thread.
     */
    class TourneeLoadTask extends AsyncTask<Void, Void, JSONObject> {

        private String mode;
        private String selection;

        public TourneeLoadTask(String mode, String selection) {
            this.mode = mode;
            this.selection = selection;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject answer = null;
            if(selection != null) {
                answer = WebServiceClient.fetchTours(mode, selection);
            } else {
                answer = WebServiceClient.getTours(mode);
            }
            return answer;
        }

        @Override
        protected void onPostExecute(JSONObject serviceAnswer) {
            // A null answer, or one without "tournees", is reported as onDataLoaded(null, null,
            // null), which shows the error message. "evts" and "cbs" are optional and are passed
            // on as null when absent. A JSONException is only printed, and onDataLoaded is then
            // not called.
            try {
                if(serviceAnswer != null && serviceAnswer.has("tournees")) {
                    JSONArray tourneesJSON = serviceAnswer.getJSONArray("tournees");

                    List<HashMap<String, String>> tourneeMapList = JsonUtils.toMapList(tourneesJSON);
                    List<Delivery> tournees = JsonUtils.toItemList(tourneeMapList);

                    // Suppression de l'ancien contenu
                    LocalDbManager dbHelper = LocalDbManager.getHelper();
                    for(Delivery tournee: tournees) {
                        String idEtape = tournee.resolve("ET_ID_WEB");
                        dbHelper.deleteCheckedEvtsOfEtape(idEtape);
                    }

                    List<HashMap<String, String>> evtsMapList = null;
                    if (serviceAnswer.has("evts")) {
                        JSONArray evtJSON = serviceAnswer.getJSONArray("evts");
                        evtsMapList = JsonUtils.toMapList(evtJSON);
                    }

                    List<HashMap<String, String>> cbsMapList = null;
                    if(serviceAnswer.has("cbs")) {
                        JSONArray cbJSON = serviceAnswer.getJSONArray("cbs");
                        cbsMapList = JsonUtils.toMapList(cbJSON);
                    }

                    onDataLoaded(tournees, evtsMapList, cbsMapList);
                } else {
                    onDataLoaded(null, null, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes
        // before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordre_tournee);

        // A parcelable list of Delivery from the launching intent. A missing extra gives an empty
        // list, so the loops below do nothing.
        tournees = getIntent().getParcelableArrayListExtra("TOURNEE");
        if (tournees == null) {
            tournees = new ArrayList<Delivery>();
        }

        clearLocalQuai();

        // Récupération du mode
        if (getIntent().hasExtra("MODE")) {
            mode = getIntent().getStringExtra("MODE");
        }

        // Calcul des nb. de palettes et colis
        for (Delivery tournee : tournees) {
            int nbPal = 0;
            int nbCol = 0;
            for (Merchandise item : tournee.getItems()) {
                try {
                    nbPal += Integer.parseInt(item.resolve("MARCH_PAL"));
                } catch (Exception e) {
                }
                try {
                    nbCol += Integer.parseInt(item.resolve("MARCH_COLIS"));
                } catch (Exception e) {
                }
            }

            // Affichage du nombre de palettes prévues
            tournee.put("ET_NB_PAL", nbPal + "");

            // ET_PAL starts equal to ET_NB_PAL. updateQuantityTable later builds its
            // "checked/planned" texts from ET_NB_PAL and ET_NB_COL.
            tournee.put("ET_PAL", nbPal + "");
            // Planned parcel count, read by updateQuantityTable as the denominator of
            // NB_COL_POINTE_TEXT.
            tournee.put("ET_NB_COL", nbCol + "");
        }

        // Sort with a comparator.
        Collections.sort(tournees, new Comparator<Object>() {
            @Override
            public int compare(final Object object1, final Object object2) {
                // Overload taking Object: it casts both arguments and delegates to the Delivery
                // overload below.
                return compare((Delivery) object1, (Delivery) object2);
            }

            public int compare(Delivery cmd1, Delivery cmd2) {
                return cmd1.resolve("COMPARE_OT").compareTo(cmd2.resolve("COMPARE_OT"));
            }
        });

        // Runs after counting and sorting, so the adapter, header and quantity table all see the
        // final order and the new ET_NB_* values.
        setupViews();

        // showTourneeDialog sets this extra before saveControl recreates the activity, and the new
        // instance opens the unit dialog for the first step. The extra is removed so a later
        // recreation does not open the dialog again.
        if (getIntent().getBooleanExtra("REOPEN_VALIDATION", false)) {
            getIntent().removeExtra("REOPEN_VALIDATION");
            showValidationDialog(tournees.get(0));
        }
    }


    /**
     * Builds one table row of three equal-width white columns; all three TextViews share
     * weightParams. Detail rows use 10sp text. In the header, the PAL and COL columns are bold at
     * 11sp. In the total row only the label is bold.
     */
    private View buildRow(String category, String categoryPAL, String categoryCOL, boolean isTotal, boolean isHeader) {
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        weightParams.weight = 1;

        TextView textCategory = new TextView(this);
        textCategory.setText(category);
        textCategory.setTextColor(Color.WHITE);
        textCategory.setLayoutParams(weightParams);
        row.addView(textCategory);

        TextView textCategoryPAL = new TextView(this);
        textCategoryPAL.setText(categoryPAL);
        textCategoryPAL.setTextColor(Color.WHITE);
        textCategoryPAL.setLayoutParams(weightParams);
        row.addView(textCategoryPAL);

        TextView textCategoryCol = new TextView(this);
        textCategoryCol.setText(categoryCOL);
        textCategoryCol.setTextColor(Color.WHITE);
        textCategoryCol.setLayoutParams(weightParams);
        row.addView(textCategoryCol);

        if (!isTotal && !isHeader) {
            textCategory.setTextSize(10);
            textCategoryPAL.setTextSize(10);
            textCategoryCol.setTextSize(10);
        }

        if (isTotal)
            textCategory.setTypeface(null, Typeface.BOLD);

        if (isHeader) {
            textCategoryPAL.setTypeface(null, Typeface.BOLD);
            textCategoryCol.setTypeface(null, Typeface.BOLD);
            textCategoryPAL.setTextSize(11);
            textCategoryCol.setTextSize(11);
        }

        return row;
    }

    /**
     * Recomputes planned and checked counts for every step and rebuilds the table. For modes other
     * than CHARGEMENT, DECHARGEMENT and ARRIVAGE it returns before touching quantitiesLayout.
     * Planned counts are summed again from the items here instead of being read from ET_NB_PAL.
     */
    private void updateQuantityTable() {
        boolean isTour = mode.equals("CHARGEMENT")
                || mode.equals("DECHARGEMENT")
                || mode.equals("ARRIVAGE");

        MarchandiseTotals marchandises = new MarchandiseTotals();

        if (!isTour)
            return;

        LocalDbManager dbHelper = LocalDbManager.getHelper();

        int nbPal = 0;
        int nbColis = 0;
        int nbPalPointe = 0;
        int nbColisPointe = 0;

        // Calcul des nb. de palettes et colis
        for (Delivery tournee : tournees) {
            // The step's goods type decides which category of MarchandiseTotals (SURG, FRAIS, VID,
            // CHAUD or AUTRE) receives its numbers.
            String mag = tournee.resolve("ICON_MARCHANDISE");
            int nbPalTournee = 0;
            int nbColisTournee = 0;
            for (Merchandise item : tournee.getItems()) {
                try {
                    nbPalTournee += Integer.parseInt(item.resolve("MARCH_PAL"));
                } catch (Exception e) {
                }
                try {
                    nbColisTournee += Integer.parseInt(item.resolve("MARCH_COLIS"));
                } catch (Exception e) {
                }
            }

            nbPal += nbPalTournee;
            nbColis += nbColisTournee;
            marchandises.addPreviousPal(mag, nbPalTournee);
            marchandises.addPreviousCol(mag, nbColisTournee);

            // Stored quai events of this step for its MAGASINIER_MODE, taken from the sorted map
            // as a list of rows.
            List<HashMap<String, String>> quais = JsonUtils.valuesToList(dbHelper.findQuaiUm(tournee.resolve("ET_ID_WEB"), tournee.resolve("MAGASINIER_MODE")));

            int currentNbPalPointe = 0;
            int currentNbColisPointe = 0;

            // Sums NB_UM per unit type for this step only, under keys "KEY_ET_<UM>". Two matching
            // events with UM "PAL" and NB_UM 2 and 3 give KEY_ET_PAL = 5.
            JSONObject currentInfosUM = new JSONObject();
            for (HashMap<String, String> quai : quais) {
                String um = "";
                String cumulKey = "";
                try {
                    JSONObject infos = new JSONObject(quai.get("EVT_INFOS"));
                    if (infos.has("responses")) {
                        JSONObject responses = infos.getJSONObject("responses");
                        if (responses.has("cumul")) {
                            um = responses.getString("cumul");
                            cumulKey = responses.getString("cumulKey");
                        }
                        // An event counts only when the step's value for the field named by
                        // cumulKey equals the event's cumul value, and the event carries both UM
                        // and NB_UM.
                        if (tournee.resolve(cumulKey).equals(um) && responses.has("UM") && responses.has("NB_UM")) {
                            String key = "KEY_ET_" + responses.getString("UM");
                            int currentNb = responses.getInt("NB_UM");
                            if (currentInfosUM.has(key)) {
                                currentInfosUM.put(key, currentInfosUM.getInt(key) + currentNb);
                            } else {
                                currentInfosUM.put(key, currentNb);
                            }
                            // In the per-category table, any UM other than "COL" is added as
                            // pallets. The step totals below read only KEY_ET_PAL and KEY_ET_COL.
                            if ("COL".equals(responses.getString("UM")))
                                marchandises.addPointCol(mag, currentNb);
                            else
                                marchandises.addPointPal(mag, currentNb);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (currentInfosUM.has("KEY_ET_PAL")) {
                try {
                    currentNbPalPointe += currentInfosUM.getInt("KEY_ET_PAL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (currentInfosUM.has("KEY_ET_COL")) {
                try {
                    currentNbColisPointe += currentInfosUM.getInt("KEY_ET_COL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            nbPalPointe += currentNbPalPointe;
            nbColisPointe += currentNbColisPointe;

            // Texts shown in the form "checked/planned": 3 checked pallets against ET_NB_PAL "5"
            // gives "3/5". The raw checked counts are stored beside them.
            tournee.put("NB_PAL_POINTE_TEXT", currentNbPalPointe + "/" + tournee.resolve("ET_NB_PAL"));
            tournee.put("NB_COL_POINTE_TEXT", currentNbColisPointe + "/" + tournee.resolve("ET_NB_COL"));
            tournee.put("NB_PAL_POINTE", currentNbPalPointe + "");
            tournee.put("NB_COL_POINTE", currentNbColisPointe + "");
        }

        // The table is rebuilt from scratch on every call: a header row, then the categories in a
        // fixed order, then the TOTAL row.
        quantitiesLayout.removeAllViews();
        quantitiesLayout.addView(buildRow(" ", "PAL", "COLIS", false, true));

        // These names must match what MarchandiseTotals.categoryKey returns. A category gets a row
        // only if hasCategory finds at least one recorded total for it, so a SURG row reads, for
        // example, "2/5" pallets.
        String categories[] = {"SURG", "FRAIS", "VID", "CHAUD", "AUTRE"};
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            if (marchandises.hasCategory(category))
                quantitiesLayout.addView(buildRow(category, marchandises.getPointPal(category) + "/" + marchandises.getPreviousPal(category), marchandises.getPointCol(category) + "/" + marchandises.getPreviousCol(category), false, false));
        }
        quantitiesLayout.addView(buildRow("TOTAL", nbPalPointe + "/" + nbPal, nbColisPointe + "/" + nbColis, true, false));
    }

    /**
     * Finds the views, configures the adapter and listeners for the current mode, starts loading
     * for the modes that load from the server, then fills the header and the quantity table.
     */
    private void setupViews() {
        // Etat du chargement/déchargement de la tournée
        ImageView img = (ImageView) findViewById(R.id.imgChargementDechargement);
        // Nombre d'OT de la tournée
        orderCountText = (TextView) findViewById(R.id.nbOtTextView);
        quantitiesLayout = (LinearLayout) findViewById(R.id.quantitesLayout);
        // Etat de la tournée
        tourneeStateImage = (ImageView) findViewById(R.id.tourneeEtatImageView);
        internetHeaderText = (TextView) findViewById(R.id.textInternetHeader);
        internetHeaderLayout = (LinearLayout) findViewById(R.id.layoutInternetHeader);
        // The offline banner is shown at start-up. onDataLoaded hides it again after a successful
        // load.
        if(!WebServiceClient.isNetworkAvailable()) {
            internetHeaderLayout.setVisibility(View.VISIBLE);
        }

        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read through the adapter, the same object that applyFilter passes the
                // filter text to, rather than from tournees by position.
                Delivery commande = adapter.getRow(position);
                openDetail(commande, false);
            }

        });

        // The relay row layout is used only in ENLEVEMENT_CLIENT or RETOUR mode when the stored
        // BASE_BDD setting is "snt".
        int resource = R.layout.item_ordre;

        if (("ENLEVEMENT_CLIENT".equals(mode) || "RETOUR".equals(mode))
                && "snt".equals(PreferenceStore.getSetting(null, PreferenceStore.STRING, "BASE_BDD"))) {
            resource = R.layout.item_relais;
        }

        adapter = new OrderAdapter(this, resource, tournees);
        adapter.setMode(mode);
        // The temperature action opens the detail view and asks it to reopen the scenario in
        // progress.
        adapter.setTempListener(new OrderAdapter.TempListener() {
            @Override
            public void onTemp(Delivery delivery) {
                openDetail(delivery, true);
            }
        });
        adapter.setSelectionListener(new OrderAdapter.SelectionListener() {
        });
        // The pallet action is posted to the UI thread with runOnUiThread, so the dialog is built
        // there whichever thread the adapter calls from.
        adapter.setPalletListener(new OrderAdapter.PalletPlusListener() {
            @Override
            public void onPalletPlus(final Delivery etape) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showValidationDialog(etape);
                    }
                });
            }
        });

        listView.setAdapter(adapter);

        // Dessin de l'image des ordres de tournées
        if ("CHARGEMENT".equals(mode)) {
            img.setImageResource(R.drawable.planning_8_chargement);
        } else if ("DECHARGEMENT".equals(mode)) {
            img.setImageResource(R.drawable.planning_9_livraison);
        } else if ("ARRIVAGE".equals(mode) || "RETOUR".equals(mode)) {
            img.setImageResource(R.drawable.icon_arrivage_bleu);
        } else {
            img.setImageResource(R.drawable.planning_14_etat_commence_bleu);
        }

        // Zone de saisie pour trier
        filterField = (TextView) findViewById(R.id.filterEditText);
        scanButton = (ImageButton) findViewById(R.id.filterScanCBButton);

        // In these modes the list is filtered on every edit, the scan button fills the filter, and
        // the orders are fetched with a null driver, which means getTours.
        if (mode.equals("ENLEVEMENT_CLIENT") || mode.equals("RETOUR")) {
            filterField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    applyFilter();
                }
            });

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBarcodeScanner();
                }
            });

            loadOrders();

        } else if ("PLANIFICATION_FLASH".equals(mode)) {
            // The driver's orders are loaded first. The filter field then acts as input for a step
            // id ended by a newline: "123\n" loads the route for "123". A lone "\n" is ignored
            // because of the length check. Clearing the field fires this watcher again, but with
            // length 0 it does nothing.
            chauffeur = getIntent().getStringExtra("CHAUFFEUR");

            loadOrders();

            filterField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 1 && s.charAt(s.length() - 1) == '\n') {
                        String filter = filterField.getText().toString();
                        filter = filter.substring(0, filter.length() - 1);
                        filterField.setText("");
                        loadTrajet(filter);
                    }
                }
            });

        } else {
            // Other modes hide the filter field and leave the scan button without a listener.
            filterField.setVisibility(View.GONE);
        }

        headerLayout = findViewById(R.id.layoutHeaderTournee);
        // In the tour modes the caller receives RESULT_OK with this activity's intent however the
        // activity is closed.
        if ("CHARGEMENT".equals(mode) || "DECHARGEMENT".equals(mode) || "ARRIVAGE".equals(mode)) {
            setResult(Activity.RESULT_OK, getIntent());
        }

        // Both calls rely on the views found above. updateQuantityTable also relies on the ET_NB_*
        // values set in onCreate.
        updateHeader();
        updateQuantityTable();
    }

    /**
     * The button's view id doubles as the request code, and onActivityResult matches the scan
     * result on it.
     */
    private void openBarcodeScanner() {
        // Scannage du code-barre
        Intent i = new Intent(this, ScanCBV2.class);
        i.putExtra("SCAN_MODE", ScanCB.scanAndReturn);
        startActivityForResult(i, R.id.filterScanCBButton);
    }

    /**
     * In the tour modes the header is shown and the state icon depends on the first step's
     * checkTourStatus. With OK or TEMP, a saved temporary control for the voyage makes the icon
     * clickable, opening the tour dialog without the unit dialog after it. Without such a control
     * the icon becomes valider_blanc and is not clickable. Any other status hides the icon. The
     * first step is read with tournees.get(0), so these modes expect a non-empty list.
     */
    private void updateHeader() {

        headerLayout = findViewById(R.id.layoutHeaderTournee);

        if ("CHARGEMENT".equals(mode) || "DECHARGEMENT".equals(mode) || "ARRIVAGE".equals(mode)) {
            setResult(Activity.RESULT_OK, getIntent());
            headerLayout.setVisibility(View.VISIBLE);

            LocalDbManager dbHelper = LocalDbManager.getHelper();
            Delivery etape0 = tournees.get(0);
            Delivery.CheckStatus status = etape0.checkTourStatus();

            if (status.equals(Delivery.CheckStatus.OK) || status.equals(Delivery.CheckStatus.TEMP)) {
                String scenarioName = "";

                if ("CHARGEMENT".equals(mode)) {
                    scenarioName = "CONTROLE_TOURNEE_C_TEMP";
                } else if ("DECHARGEMENT".equals(mode)) {
                    scenarioName = "CONTROLE_TOURNEE_D_TEMP";
                } else if ("ARRIVAGE".equals(mode)) {
                    scenarioName = "CONTROLE_TOURNEE_M_TEMP";
                }

                HashMap<String, String> evt = dbHelper.findLastEvt(etape0.resolve("ET_ID_VOYAGE"), scenarioName);

                if (evt != null) {
                    tourneeStateImage.setVisibility(View.VISIBLE);
                    tourneeStateImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTourneeDialog(false);
                        }
                    });
                } else {
                    tourneeStateImage.setImageResource(R.drawable.valider_blanc);
                    tourneeStateImage.setOnClickListener(null);
                }
            } else {
                tourneeStateImage.setVisibility(View.GONE);
            }

        } else {
            headerLayout.setVisibility(View.GONE);
        }
        // Counts the whole list, whatever the filter currently shows.
        orderCountText.setText("Ordres : " + tournees.size());
    }

    /**
     * In a tour mode, a step whose tour status is MISSING gets the tour control dialog first, with
     * the unit dialog chained after it. Every other case opens the unit dialog directly.
     */
    private void showValidationDialog(final Delivery etape) {

        if (etape.checkTourStatus().equals(Delivery.CheckStatus.MISSING) && (mode.equals("DECHARGEMENT") || mode.equals("CHARGEMENT") || mode.equals("ARRIVAGE"))) {
            showTourneeDialog(true);
        } else {
            String quai = "";
            String magasinier = "";

            // Each mode has its own event-state prefix and storekeeper letter. Any other mode
            // leaves both empty, so umKey is just "UM".
            if (mode.equals("CHARGEMENT")) {
                quai = "QUAI_C_";
                magasinier = "C";
            } else if (mode.equals("DECHARGEMENT")) {
                quai = "QUAI_D_";
                magasinier = "D";
            } else if (mode.equals("ARRIVAGE")) {
                quai = "QUAI_M_";
                magasinier = "M";
            }

            final String umKey = quai + "UM";

            final LocalDbManager dbHelper = LocalDbManager.getHelper();
            SortedMap<String, HashMap<String, String>> quais = dbHelper.findQuaiUm(etape.resolve("ET_ID_WEB"), magasinier);
            // recuperation des infos des scenario pour les recuperer dans le scenario en cour de saisie

            //si il y a des scenario precedent ouvre la popup avec les responses.
            int scenarioCount = 0;

            HashMap<String, Integer> emballagesCumul = new HashMap<String, Integer>();

            // Counts this step's saved unit events (EVT_ETAT equal to umKey) and sums their
            // EMBALLAGES quantities per key. Events {"E1":"2"} and {"E1":"3","E2":"x"} give E1 = 5
            // and E2 = 0, because a non-numeric value is printed and counted as 0.
            for (Map.Entry<String, HashMap<String, String>> quaiEntry : quais.entrySet()) {
                HashMap<String, String> quaiScn = quaiEntry.getValue();
                if (umKey.equals(quaiScn.get("EVT_ETAT"))) {
                    scenarioCount++;

                    try {
                        JSONObject infos = new JSONObject(quaiScn.get("EVT_INFOS"));
                        if (infos.has("responses")) {
                            JSONObject responses = infos.getJSONObject("responses");
                            if (responses.has("EMBALLAGES")) {
                                JSONObject emballages = responses.getJSONObject("EMBALLAGES");
                                Iterator<?> employe = emballages.keys();
                                while (employe.hasNext()) {
                                    String key = (String) employe.next();
                                    String value = emballages.getString(key);

                                    int qte = 0;
                                    try {
                                        qte = Integer.parseInt(value);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                    if (emballagesCumul.containsKey(key)) {
                                        emballagesCumul.put(key, emballagesCumul.get(key) + qte);
                                    } else {
                                        emballagesCumul.put(key, qte);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // The new dialog starts with the summed packaging quantities, and its title numbers it
            // one past the saved entries: two saved unit events give "UM 3". The button listeners
            // read their answers from the pendingDialog field.
            pendingDialog = new ScenarioDialogActivity(this, umKey, etape);
            pendingDialog.setInitialQuantities(emballagesCumul);
            scenarioCount++;
            pendingDialog.setDialogTitle("UM " + scenarioCount);

            pendingDialog.setPositiveButton(getString(R.string.valider_tournee), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // Answers are read before the dialog is dismissed.
                    JSONObject answers = pendingDialog.getResponseFor((StringResolver) null);
                    dialog.dismiss();
                    String idSchema = etape.resolve("ET_ID_VOYAGE");
                    int nbPallet = 0;

                    try {
                        nbPallet = Integer.parseInt(etape.resolve("NB_PAL_POINTE_TEXT"));
                    } catch (Exception e) {
                    }

                    // Date and time come from two separate new Date() calls, formatted with the
                    // default locale and time zone.
                    SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
                    String date = formatDate.format(new Date());

                    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
                    String time = formatTime.format(new Date());

                    // The unit entry is stored against the step's ET_ID_WEB under umKey. The list
                    // is then redrawn and the quantity table recomputed so the new checked counts
                    // appear at once.
                    dbHelper.addEvtRecord(etape.resolve("ET_ID_WEB"), umKey, date, time, false, answers.toString(), null, "");
                    adapter.notifyDataSetChanged();

                    updateQuantityTable();

                    // Lancer le sync service
                    TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), 3);
                }

            });

            pendingDialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }

            });

            setCurrentDialog(pendingDialog);
            pendingDialog.show();
        }

    }

    /**
     * Builds the tour control dialog for the first step, prefilled from the last temporary control
     * saved for the voyage. It offers validate (only when every step has a quai), wait and cancel.
     * With showValidationDialog true, the unit dialog follows a validate or a wait.
     */
    private void showTourneeDialog(final boolean showValidationDialog) {

        String scenarioName = "";
        String tourneeScn = "";
        if ("CHARGEMENT".equals(mode)) {
            scenarioName = "CONTROLE_TOURNEE_C_TEMP";
        } else if ("DECHARGEMENT".equals(mode)) {
            scenarioName = "CONTROLE_TOURNEE_D_TEMP";
        } else if ("ARRIVAGE".equals(mode)) {
            scenarioName = "CONTROLE_TOURNEE_M_TEMP";
        }
        final Delivery etape0 = tournees.get(0);

        LocalDbManager dbHelper = LocalDbManager.getHelper();

        if (mode.equals("CHARGEMENT")) {
            tourneeScn = "TOURNEE_C";
        } else if (mode.equals("DECHARGEMENT")) {
            tourneeScn = "TOURNEE_D";
        } else if (mode.equals("ARRIVAGE")) {
            tourneeScn = "TOURNEE_M";
        }

        pendingDialog = new ScenarioDialogActivity(this, tourneeScn, etape0);

        // Without a previous temporary control, the dialog opens with no preset responses.
        HashMap<String, String> scenario = dbHelper.findLastEvt(etape0.resolve("ET_ID_VOYAGE"), scenarioName);

        if (scenario != null) {
            String infos = scenario.get("EVT_INFOS");
            JSONObject responses = null;

            // When EVT_INFOS is not valid JSON or has no "responses", the error is printed and the
            // dialog stays empty.
            try {
                JSONObject infosJSON = new JSONObject(infos);
                responses = infosJSON.getJSONObject("responses");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (responses != null) {
                pendingDialog.setResponses(responses);
            }
        }

        // Controle si un quai a été sélectionné
        boolean quaiOk = true;
        // The loop stops at the first step whose quai is null or empty. With three steps where the
        // second has none, the validate button is not added.
        for (int i = 0; i < tournees.size() && quaiOk; i++) {
            Delivery etape = tournees.get(i);
            String quai = etape.getQuai();
            if (quai == null || "".equals(quai)) quaiOk = false;
        }

        if (quaiOk) {
            pendingDialog.setPositiveButton(getString(R.string.valider_tournee), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    JSONObject answers = pendingDialog.getResponseFor((StringResolver) null);
                    dialog.dismiss();

                    String idSchema = etape0.resolve("ET_ID_VOYAGE");

                    // saveControl recreates the activity, so the unit dialog is opened by the new instance.
                    if (showValidationDialog) {
                        getIntent().putExtra("REOPEN_VALIDATION", true);
                    }

                    saveControl(idSchema, answers, false);
                    updateHeader();
                }
            });
        }
        // Wait saves a temporary control, which does not recreate the activity, so the unit dialog
        // can be chained in this same instance. updateHeader then refreshes the state icon.
        pendingDialog.setNeutralButton(getString(R.string.attente_tournee), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                JSONObject answers = pendingDialog.getResponseFor((StringResolver) null);
                dialog.dismiss();
                String idVoyage = etape0.resolve("ET_ID_VOYAGE");

                saveControl(idVoyage, answers, true);

                if (showValidationDialog) {
                    showValidationDialog(etape0);
                }
                updateHeader();
            }
        });

        pendingDialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }

        });

        setCurrentDialog(pendingDialog);
        pendingDialog.show();
    }

    /**
     * Cancels the voyage's pending temporary control first, then writes the new one. A temporary
     * control goes through addEvtRecord. A final control goes through addEvent, with the voyage id
     * as the last argument. For ARRIVAGE, a final control also writes one addEvent per step (by
     * ET_ID_WEB) plus a voyage-level record. Any other mode writes nothing beyond the
     * cancellation. A sync is scheduled in every case.
     */
    public void saveControl(String idSchema, JSONObject answers, boolean onGoing) {
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatDate.format(new Date());

        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        String time = formatTime.format(new Date());

        String scenarioName = null;

        LocalDbManager dbHelper = LocalDbManager.getHelper();

        dbHelper.cancelVoyageTemp(idSchema);

        if (mode.equals("CHARGEMENT")) {
            if (onGoing) {
                scenarioName = "CONTROLE_TOURNEE_C_TEMP";
                dbHelper.addEvtRecord("", scenarioName, date, time, false, answers.toString(), null, idSchema);
            } else {
                scenarioName = "CONTROLE_TOURNEE_C";
                dbHelper.addEvent("", scenarioName, date, time, false, answers.toString(), null, idSchema);
            }
        } else if (mode.equals("DECHARGEMENT")) {
            if (onGoing) {
                scenarioName = "CONTROLE_TOURNEE_D_TEMP";
                dbHelper.addEvtRecord("", scenarioName, date, time, false, answers.toString(), null, idSchema);
            } else {
                scenarioName = "CONTROLE_TOURNEE_D";
                dbHelper.addEvent("", scenarioName, date, time, false, answers.toString(), null, idSchema);
            }
        } else if (mode.equals("ARRIVAGE")) {
            if (onGoing) {
                scenarioName = "CONTROLE_TOURNEE_M_TEMP";
                dbHelper.addEvtRecord("", scenarioName, date, time, false, answers.toString(), null, idSchema);
            } else {
                scenarioName = "CONTROLE_TOURNEE_M";
                for (Delivery tournee : tournees) {
                    dbHelper.addEvent(tournee.resolve("ET_ID_WEB"), scenarioName, date, time, false, answers.toString(), null, null);
                }
                dbHelper.addEvtRecord("", scenarioName, date, time, false, answers.toString(), null, idSchema);
            }
        }

        // Lancer le sync service
        TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), 3);

        // After a final control the activity is recreated. The new instance reads TOURNEE from the
        // intent again and recounts everything.
        if (!onGoing) recreate();
    }

    /**
     * Filtre la liste par le texte entré dans la zone de filtrage.
     */
    private void applyFilter() {
        if (adapter != null) adapter.applyFilter(filterField.getText().toString());
    }

    /**
     * Ouvre la vue de saisie détaillée de l'ordre sélectionné
     *
     * @param tournee             ordre à afficher
     * @param openPendingScenario rouvre le scénario en cours
     */
    public void openDetail(Delivery tournee, boolean openPendingScenario) {
        // Uses request code 0. onActivityResult refreshes for any request code that returns
        // RESULT_OK with a "newEvent" extra.
        Intent i = new Intent(this, DetailOrdreActivity.class);
        i.putExtra("COMMAND", tournee);
        i.putExtra("MODE", mode);
        if (openPendingScenario) i.putExtra("REOPEN_SCENARIO", true);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    /**
     * Clears QUAI_EVT_LOCAL on every step. It runs at creation and whenever a child activity
     * reports a new event.
     */
    private void clearLocalQuai() {
        for (Delivery tournee : tournees) {
            tournee.put("QUAI_EVT_LOCAL", (String) null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new event reported by any child activity clears the local quai values, redraws the
        // list and recomputes the quantity table.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("newEvent")) {
            clearLocalQuai();
            adapter.notifyDataSetChanged();
            updateQuantityTable();
        }

        ScenarioDialogActivity dialog;
        switch (requestCode) {
            // Photo results: each returned path is stored through savePhoto even when no dialog is
            // open. It is also attached by file name ("/a/b/p1.jpg" gives "p1.jpg") to the current
            // dialog only if that dialog is showing. For a signature, the single filePath replaces
            // any list of paths.
            case (10000):
                if (data != null) {
                    String sourcePath = data.getStringExtra("filePath");
                    ArrayList<String> sourcePaths = data.getStringArrayListExtra("filePaths");
                    String idQuestion = data.getStringExtra("questionKey");
                    String type = data.getStringExtra("photoType");
                    boolean isSignature = "SCENARIO_SIGNATURE".equals(type);
                    boolean isScenario = data.getBooleanExtra("isScenario", false);

                    if (sourcePaths == null) {
                        sourcePaths = new ArrayList<String>();
                    }
                    if (isSignature
                            && sourcePath != null
                            && !sourcePath.equals("")) {

                        if (sourcePaths.size() > 0) {
                            sourcePaths.clear();
                        }
                        sourcePaths.add(sourcePath);
                    }

                    if (sourcePaths.size() > 0) {
                        dialog = getCurrentDialog();
                        for (String currentSourcePath : sourcePaths) {
                            savePhoto(currentSourcePath, "SCENARIO");
                            if (dialog != null && dialog.isShowing()) {
                                String[] parts = currentSourcePath.split("/");
                                String photoName = parts[parts.length - 1];
                                dialog.addPhoto(idQuestion, photoName, isSignature);
                            }
                        }
                    }
                }
                break;
            // The scanned code becomes the filter text and the list is filtered by it.
            case (R.id.filterScanCBButton):
                if (data != null && data.hasExtra("SCAN_RESULT")) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    filterField.setText(scanResult);
                    applyFilter();
                }
                break;
        }
    }

    /**
     * Stores the photo path with its type and empty values for the other fields.
     */
    private void savePhoto(String currentPhotoPath, String type) {
        LocalDbManager.getHelper().addPhoto("", "", currentPhotoPath,
                type, "");
    }

    /**
     * Loads a single route: the mode gets the suffix "_TRAJET" and the step id is the selection,
     * so the task calls fetchTours. For example, PLANIFICATION_FLASH with "123" sends
     * ("PLANIFICATION_FLASH_TRAJET", "123").
     */
    private void loadTrajet(String etId) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Trajet");
        progressDialog.setMessage("Chargement du trajet...");
        progressDialog.show();
        new TourneeLoadTask(mode + "_TRAJET", etId).execute();
    }

    /**
     * The selection is the driver. It is null outside PLANIFICATION_FLASH, in which case the task
     * calls getTours(mode).
     */
    private void loadOrders() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.ordre_tournee_activity_progress_dialog_title));
        progressDialog.setMessage(getString(R.string.ordre_tournee_activity_progress_dialog_body));
        progressDialog.show();
        new TourneeLoadTask(mode, chauffeur).execute();
    }

    /**
     * A null step list means the load failed. If the network is up, the banner switches to a
     * server-problem text; otherwise the offline banner stays as it is. An error message is shown
     * and the list is left unchanged.
     */
    protected void onDataLoaded(List<Delivery> newTournees, List<HashMap<String, String>> newEvts, List<HashMap<String, String>> scannedCbsMapList) {
        // Hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Check load success
        if (newTournees == null) {
            if (WebServiceClient.isNetworkAvailable()) {
                internetHeaderLayout.setVisibility(View.VISIBLE);
                internetHeaderText.setText(R.string.probleme_connexion_serveur);
            }
            DialogHelper.showMessage(getString(R.string.erreur), getString(R.string.erreur_chargement_missions), this);
            return;
        }

        LocalDbManager dbHelper = LocalDbManager.getHelper();

        // For each received step, the old checked events of its voyage and of the step, and its
        // barcodes by step and by order, are deleted before the new events and barcodes are
        // inserted. commitTransaction runs in finally, so it is called even when a step throws.
        dbHelper.beginTransaction();
        try {
            // Suppression de l'ancien contenu
            for (Delivery etape : newTournees) {
                String etId = etape.resolve("ET_ID_WEB");
                dbHelper.deleteCheckedEvtsOfVoyage(etape.resolve("ET_ID_VOYAGE"));
                dbHelper.deleteCheckedEvts(etId);
                dbHelper.deleteCheckedCbs(etId);
                dbHelper.deleteCbsByCommande(etape.resolve("ET_ID_COMMANDE"));
            }

            // Insertion des scénarios
            if (newEvts != null) {
                for (HashMap<String, String> evt : newEvts) {
                    dbHelper.insertEvtFromMap(evt);
                }
            }

            // Enregistrement des codes barre scannés
            if (scannedCbsMapList != null && scannedCbsMapList.size() > 0) {
                // Maps order ids to steps so that each scanned barcode is attached to the step
                // with the same ET_ID_COMMANDE. A barcode whose order id matches no step is still
                // stored in the database.
                HashMap<String, Delivery> comporderMap = new HashMap<String, Delivery>();
                for (Delivery etape : newTournees) {
                    comporderMap.put(etape.resolve("ET_ID_COMMANDE"), etape);
                }
                for (HashMap<String, String> map : scannedCbsMapList) {
                    dbHelper.insertCbFromMap(map);

                    // Mise à jour de l'affichage
                    ScannedItem data = ScannedItem.fromMap(map);
                    String idCompo = data.getCommandeId();
                    Delivery etape = comporderMap.get(idCompo);
                    if (etape != null) {
                        etape.steps.add(data);
                    }
                }
            }
        } finally {
            dbHelper.commitTransaction();
        }
        internetHeaderLayout.setVisibility(View.GONE);
        // The new steps are appended to the existing list rather than replacing it. The current
        // filter text is applied again after the adapter is notified.
        tournees.addAll(newTournees);

        adapter.notifyDataSetChanged();
        applyFilter();

        // Hides the keyboard that the filter field may have opened and keeps it hidden afterwards.
        View view = getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Part of EtapeHost; this activity ignores the handler it is given.
     */
    @Override
    public void setHandler(Handler handler) {

    }

    /**
     * Part of EtapeHost; this host has no goods list and no current record, so both getters return
     * null.
     */
    @Override
    public GoodsAdapter getEtapeList() {
        return null;
    }

    @Override
    public StringResolver getCurrentRecord() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    /**
     * The dialog set here is the one that photo results from request 10000 are attached to.
     */
    public void setCurrentDialog(ScenarioDialogActivity dialog) {
        currentDialog = dialog;
    }

    public ScenarioDialogActivity getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Holds every count in one map, keyed "<category>_<PREV|POINT>_<PAL|COL>".
     * addPreviousPal("SURGELE", 4) adds 4 under "SURG_PREV_PAL". "PREV" holds planned counts and
     * "POINT" holds checked counts.
     */
    static class MarchandiseTotals {
        private HashMap<String, Integer> totals = new HashMap<String, Integer>();

        /**
         * Sums into the key. The first call for a key stores nb as is.
         */
        private void addTotal(String category, int nb) {
            if (totals.containsKey(category)) {
                totals.put(category, totals.get(category) + nb);
            } else {
                totals.put(category, nb);
            }
        }

        /**
         * A key never added reads as 0.
         */
        private int getTotal(String category) {
            if (totals.containsKey(category)) {
                return totals.get(category);
            }
            return 0;
        }

        /**
         * Maps a goods type to a table category: "COLIS" becomes VID and "SURGELE" becomes SURG;
         * FRAIS and CHAUD keep their names. Anything else, null included, becomes AUTRE.
         */
        private String categoryKey(String mag) {
            String category = "AUTRE";

            if ("COLIS".equals(mag)) {
                category = "VID";
            } else if ("FRAIS".equals(mag)) {
                category = "FRAIS";
            } else if ("SURGELE".equals(mag)) {
                category = "SURG";
            } else if ("CHAUD".equals(mag)) {
                category = "CHAUD";
            }

            return category;
        }

        public void addPreviousPal(String mag, int nb) {
            String category = categoryKey(mag);
            addTotal(category + "_PREV_PAL", nb);
        }

        public void addPreviousCol(String mag, int nb) {
            String category = categoryKey(mag);
            addTotal(category + "_PREV_COL", nb);
        }

        public void addPointPal(String mag, int nb) {
            String category = categoryKey(mag);
            addTotal(category + "_POINT_PAL", nb);
        }

        public void addPointCol(String mag, int nb) {
            String category = categoryKey(mag);
            addTotal(category + "_POINT_COL", nb);
        }

        public int getPreviousPal(String category) {
            return getTotal(category + "_PREV_PAL");
        }

        public int getPreviousCol(String category) {
            return getTotal(category + "_PREV_COL");
        }

        public int getPointPal(String category) {
            return getTotal(category + "_POINT_PAL");
        }

        public int getPointCol(String category) {
            return getTotal(category + "_POINT_COL");
        }

        /**
         * True as soon as any of the four keys has been added, even with a zero. A category whose
         * steps carry no goods still gets a "0/0" row.
         */
        public boolean hasCategory(String category) {
            return totals.containsKey(category + "_PREV_PAL")
                    || totals.containsKey(category + "_PREV_COL")
                    || totals.containsKey(category + "_POINT_PAL")
                    || totals.containsKey(category + "_POINT_COL");
        }
    }
}
