/*
 * Lets the user build or edit a tournée of delivery steps. The step list arrives in the intent, is
 * sorted, and is shown in a draggable list. In PLANIFICATION_FLASH mode, scanned trajet codes are
 * looked up by a background web call and inserted, and tapping a step removes it after
 * confirmation. The shared list trajets changes shape: expandTrajets flattens merged rows into
 * single steps before searching, inserting, removing or saving, and refreshTotals recounts,
 * rebuilds trajetsById and regroups Q steps through regroupTrajets. Validation picks driver,
 * moteur and remorque from the resource lists, stores one PLANIFICATION event locally, schedules a
 * sync and returns RESULT_OK with REFRESH after four seconds.
 */
package calnevio.truckaccess.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.TripStepAdapter;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.JsonUtils;
import calnevio.truckaccess.tools.PreferenceStore;

import com.woxthebox.draglistview.DragListView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Planification des trajets d'une tournée
 */
public class PlanificationTrajetsActivity extends BaseActivity {

    /**
     * Made visible by fetchTrajet while a lookup runs, and hidden again by onTrajetsLoaded
     * whatever the result.
     */
    private ProgressBar progressBar;
    // Adapter + liste contenant les trajets ajoutés et triés de la tournée
    private TripStepAdapter adapter;
    /**
     * Steps of the tournée as displayed by the adapter. All changes are made in place with
     * clear/addAll, add or iterator removal, and the adapter is then notified. Between refreshes
     * it holds grouped rows; during an edit or a save it holds the flattened steps.
     */
    private List<Delivery> trajets;
    private TextView trajetCountView;
    private TextView quantityView;
    private TextView chauffeurView;

    // Le chauffeur associé à la tournée
    private String chauffeur = null;
    /**
     * Driver name shown in the header, resolved from the driver code in onCreate; stays null when
     * no RESSOURCES extra was passed.
     */
    private String chauffeurLabel = null;
    // Boite de dialogue d'attente
    private ProgressDialog progressDialog;
    // ID du voyage de la tournée
    private String voyageId = null;

    // Mode de planification
    private String mode = null;
    private DragListView dragListView;
    private TextView filterEditText;
    /**
     * Trajets already in the tournée, keyed by ET_ID_TRAJET. It is rebuilt from scratch by every
     * refreshTotals call and consulted by fetchTrajet and onTrajetsLoaded to reject a trajet that
     * is already planned.
     */
    private HashMap<String, Delivery> trajetsById = new HashMap<>();

    /**
     * Set only by the SoundPool load callback; until it fires, playSound produces no sound.
     */
    private boolean soundLoaded = false;
    private SoundPool soundPool;
    private int okSoundId;
    private int nokSoundId;

    /**
     * Parsed RESSOURCES extra holding the chauffeurs, moteurs and remorques arrays, whose entries
     * carry a code and a lib; null when the extra is absent.
     */
    private JSONObject resources;
    // Set while a trajet already planned on another tournée is added after the user's consent
    private boolean planifConfirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView adds content, otherwise
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_planif_trajets);

        try {
            // An absent TOURNEE extra starts an empty tournée. Otherwise the voyage id and driver
            // are read from the first step only.
            trajets = getIntent().getParcelableArrayListExtra("TOURNEE");
            if (trajets == null) {
                trajets = new ArrayList<>();
            } else {
                if (trajets.size() > 0) {
                    Delivery trajet = trajets.get(0);
                    voyageId = trajet.resolve("ET_ID_VOYAGE");
                    chauffeur = trajet.resolve("ET_CHAUFFEUR");
                }
            }

            // Si pas de chauffeur trouvé dans les trajets
            if (chauffeur == null || chauffeur.equals("")) {
                // Se baser sur celui passé dans l'intent
                if (getIntent().hasExtra("CHAUFFEUR")) {
                    chauffeur = getIntent().getStringExtra("CHAUFFEUR");
                }
            }

            // When no step carries a voyage id, a new one is built from the USER_CORRESP setting,
            // cut to at most 9 characters, plus a dash and a 10-digit yyMMddHHmm stamp. A
            // 12-character setting therefore gives 9 + 1 + 10 = 20 characters; a shorter setting
            // is kept whole.
            String timeStamp = new SimpleDateFormat("yyMMddHHmm").format(new Date());
            if (voyageId == null || voyageId.equals("")) {
                String creatorCorrsp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");
                if (creatorCorrsp.length() > 9) {
                    voyageId = creatorCorrsp.substring(0, 9) + "-" + timeStamp;
                } else {
                    voyageId = creatorCorrsp + "-" + timeStamp;
                }
            }

            // Resources are optional. Without them the header driver name stays empty and the
            // validation spinners get no adapter.
            if (getIntent().hasExtra("RESSOURCES")) {
                resources = new JSONObject(getIntent().getStringExtra("RESSOURCES"));
                // Recherche le label du chauffeur dans les ressources
                if (resources.has("chauffeurs")) {
                    JSONArray chauffeurs = resources.getJSONArray("chauffeurs");
                    chauffeurLabel = JsonUtils.findValue(chauffeurs, chauffeur, "code", "lib", chauffeur);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // MODE decides behaviour: only PLANIFICATION_FLASH enables the list and scan field, and
        // the mode also prefixes the web lookup type.
        if (getIntent().hasExtra("MODE")) {
            mode = getIntent().getStringExtra("MODE");
        }

        try {
            if (getIntent().hasExtra("RESSOURCES")) {
                resources = new JSONObject(getIntent().getStringExtra("RESSOURCES"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Steps are ordered by their COMPARE_OT string using plain lexicographic compareTo. Digits
        // are compared character by character, so "10" sorts before "9".
        Collections.sort(trajets, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return this.compareByOt((Delivery)o, (Delivery)o2);
            }

            public int compareByOt(Delivery o1, Delivery o2) {
                String ot1 = o1.resolve("COMPARE_OT");
                String ot2 = o2.resolve("COMPARE_OT");
                return ot1.compareTo(ot2);
            }
        });
        // The views must be bound before refreshTotals writes the totals into them. refreshTotals
        // also fills trajetsById and groups the Q steps before the first display.
        initViews();
        refreshTotals();

        // Init sounds
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A single-stream pool plays the scan feedback beeps. Both samples load asynchronously,
        // and the completion listener raises soundLoaded.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                soundLoaded = true;
            }
        });
        okSoundId = soundPool.load(this, R.raw.bipok, 1);
        nokSoundId = soundPool.load(this, R.raw.bipnok, 1);
    }

    /**
     * Binds the header views and the two buttons. In PLANIFICATION_FLASH mode it also attaches the
     * draggable list to trajets and turns the filter field into a scanner input; in other modes
     * the field is hidden.
     */
    private void initViews() {
        ImageView logo = (ImageView) findViewById(R.id.imgChargementDechargement);
        chauffeurView = (TextView)findViewById(R.id.tvNomChauffeur);
        trajetCountView = (TextView)findViewById(R.id.tvNombreTrajets);
        quantityView = (TextView)findViewById(R.id.tvCumulQuantites);
        progressBar = (ProgressBar)findViewById(R.id.pbFilter);

        if ("PLANIFICATION_FLASH".equals(mode)) {
            dragListView = (DragListView) findViewById(R.id.listView1);
            dragListView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new TripStepAdapter(this, 0, trajets);
            // Drags are limited to vertical moves within the list.
            dragListView.setCanDragHorizontally(false);
            dragListView.setAdapter(adapter, false);
            adapter.setCallback(new TripStepAdapter.TripCallback() {

            });

            // Tapping a step asks for confirmation, then removes every step sharing that
            // ET_ID_TRAJET, so both halves of a two-step trajet leave together.
            adapter.setClickListener(new TripStepAdapter.TripClickListener() {
                @Override
                public void onStepClick(Delivery trajet) {
                    confirmRemoveTrajet(trajet.resolve("ET_ID_TRAJET"));
                }
            });
        }
        filterEditText = (TextView)findViewById(R.id.filterEditText);
        filterEditText.requestFocus();
        if ("PLANIFICATION_FLASH".equals(mode)) {
            chauffeurView.setText(chauffeurLabel);
            filterEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // A scanner types the code followed by a newline. Only a text of at least one
                    // character plus that trailing newline starts a lookup; typing without a
                    // newline never does.
                    if (s.length() > 1 && s.charAt(s.length() - 1) == '\n') {
                        // Hide keyboard
                        hideKeyboard();
                        Log.v("SCAN", "ENTER value: " + s);
                        // Delayed read of the input field
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The field is read again after 10 ms rather than using s, so the
                                // value includes anything typed in that interval. Newlines are
                                // stripped and the field is cleared before the lookup, so the next
                                // scan starts from an empty field.
                                String filter = filterEditText.getText().toString();
                                Log.v("SCAN", "In delayed: " + filter);
                                filter = filter.replace("\n", "");
                                // Reset
                                filterEditText.setText("");
                                fetchTrajet(filter);
                            }
                        }, 10);
                    }
                }
            });
        } else {
            filterEditText.setVisibility(View.GONE);
        }

        // Both buttons are wired in every mode, not only in PLANIFICATION_FLASH.
        View validerButton = findViewById(R.id.btValider);

        validerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showValidationDialog();
            }
        });

        // After confirmation, Ajouter reopens the screen for a new, empty tournée; current edits
        // are not saved.
        View ajouterButton = findViewById(R.id.btAjouter);

        ajouterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmNewTournee();
            }
        });

        hideKeyboard();
    }

    @Override
    public void onBackPressed() {
        confirmQuit();
    }

    @Override
    protected void goBack() {
        confirmQuit();
    }

    /**
     * The back key and the toolbar back action both come here, so leaving always asks first.
     * Quitter finishes without writing anything.
     */
    private void confirmQuit() {
        DialogHelper.showConfirmDialogWithLabels("Quitter la planification", "Souhaitez vous quitter la planification de cette tournée sans enregistrer ?", this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithAnimation();
                    }
                },
                "Quitter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                "Annuler");
    }

    /**
     * Affichage de la boite de validation de la planification
     */
    private void showValidationDialog() {
        // An empty tournée is still saved, with the current driver and empty moteur and remorque.
        // The resulting event has empty ids and etapes arrays, which the message presents as
        // deleting the tournée.
        if (trajets.size() == 0) {
            DialogHelper.showConfirmDialogWithLabels("Valider la suppression", "Aucun trajet planifié, la tournée sera supprimée.", this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveTournee(chauffeur, "", "");
                        }
                    },
                    "Valider", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    },
                    "Annuler");
            return;
        }

        boolean isPrv = false;
        String moteur = null;
        String remorque = null;

        // moteur and remorque are overwritten on every pass, so the values preselected in the
        // dialog come from the last step in the list.
        for (Delivery trajet : trajets) {
            if (trajet.resolve("PROVISOIRE").equals("YES")) {
                isPrv = true;
            }
            moteur = trajet.resolve("ET_MOTEUR");
            remorque = trajet.resolve("ET_REMORQUE");
        }

        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setDialogTitle("Valider la planification");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_valider_planif, null);
        customDialog.setCustomView(view);

        final Spinner chauffeurSpinner = (Spinner)view.findViewById(R.id.spinnerChauffeur);
        final Spinner moteurSpinner = (Spinner)view.findViewById(R.id.spinnerMoteur);
        final Spinner remorqueSpinner = (Spinner)view.findViewById(R.id.spinnerRemorque);

        JSONArray chauffeurs = null;
        try {
            // getJSONArray throws when the key is missing. The exception is caught and leaves the
            // array null, so that spinner gets no adapter.
            chauffeurs = resources != null ? resources.getJSONArray("chauffeurs") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (chauffeurs != null) {
            JsonArrayAdapter adapter = new JsonArrayAdapter(this, android.R.layout.simple_spinner_item, chauffeurs);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            chauffeurSpinner.setAdapter(adapter);
        }

        JSONArray moteurs = null;
        try {
            moteurs = resources != null ? resources.getJSONArray("moteurs") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moteurs != null) {
            JsonArrayAdapter adapter = new JsonArrayAdapter(this, android.R.layout.simple_spinner_item, moteurs);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            moteurSpinner.setAdapter(adapter);
        }

        JSONArray remorques = null;
        try {
            remorques = resources != null ? resources.getJSONArray("remorques") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (remorques != null) {
            JsonArrayAdapter adapter = new JsonArrayAdapter(this, android.R.layout.simple_spinner_item, remorques);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            remorqueSpinner.setAdapter(adapter);
        }

        // Preselects the entry whose code equals the current value. The loop does not stop at a
        // match, so if codes repeat the last matching index wins.
        if (chauffeurs != null) {
            for (int i = 0; i < chauffeurs.length(); i++) {
                try {
                    if (chauffeur != null && chauffeur.equals(chauffeurs.getJSONObject(i).get("code"))) {
                        chauffeurSpinner.setSelection(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // moteur and remorque are preselected only when the last step has a non-empty value;
        // otherwise the spinner stays on its first entry.
        if (moteur != null && !moteur.equals("") && moteurs != null) {
            for (int i = 0; i < moteurs.length(); i++) {
                try {
                    if (moteur.equals(moteurs.getJSONObject(i).get("code"))) {
                        moteurSpinner.setSelection(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (remorque != null && !remorque.equals("") && remorques != null) {
            for (int i = 0; i < remorques.length(); i++) {
                try {
                    if (remorque.equals(remorques.getJSONObject(i).get("code"))) {
                        remorqueSpinner.setSelection(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final JSONArray chauffeursFinal = chauffeurs;
        final JSONArray moteursFinal = moteurs;
        final JSONArray remorquesFinal = remorques;
        customDialog.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Spinner positions are indexes into the same JSONArray that JsonArrayAdapter
                // reads, so the selected position maps straight back to the entry's code. When a
                // list is missing, the driver falls back to the current one, and moteur or
                // remorque fall back to an empty string.
                String moteurCode = "";
                String remorqueCode = "";
                String chauffeurCode = chauffeur;
                if (chauffeursFinal != null) {
                    try {
                        chauffeurCode = chauffeursFinal.getJSONObject(chauffeurSpinner.getSelectedItemPosition()).getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (moteursFinal != null) {
                    try {
                        moteurCode = moteursFinal.getJSONObject(moteurSpinner.getSelectedItemPosition()).getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (remorquesFinal != null) {
                    try {
                        remorqueCode = remorquesFinal.getJSONObject(remorqueSpinner.getSelectedItemPosition()).getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                saveTournee(chauffeurCode, moteurCode, remorqueCode);
            }
        });

        customDialog.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        customDialog.show();
    }

    /**
     * Relaunches this activity with its own intent minus TOURNEE. MODE, RESSOURCES and any
     * CHAUFFEUR extra stay, while onCreate sees an empty list and generates a fresh voyage id.
     */
    private void startNewTournee() {
        Intent intent = getIntent();
        intent.removeExtra("TOURNEE");
        finish();
        startActivity(intent);
    }

    private void confirmNewTournee() {

        DialogHelper.showConfirmDialogWithLabels("Nouvelle tournée", "Voulez-vous ajouter une nouvelle tournée pour ce chauffeur ?", this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlanificationTrajetsActivity.this.startNewTournee();
                    }
                },
                "Ajouter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                "Annuler");
    }

    /**
     * Builds the planification payload from the flattened steps. etapes lists step ids in the
     * order traced below, and ids holds one typed key per step. Both are stored with voyage,
     * driver, moteur and remorque as a PLANIFICATION event tied to voyageId.
     */
    private void saveTournee(String chauffeur, String moteur, String remorque) {
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        String heure = new SimpleDateFormat("HH:mm:ss").format(new Date());

        LocalDbManager dbManager = LocalDbManager.getHelper();

        JSONObject data = new JSONObject();
        ArrayList<String> etapesList = new ArrayList<>();
        JSONArray ids = new JSONArray();

        // Merged Q rows are flattened first, so each member step gets its own entry in etapes and
        // ids.
        expandTrajets();

        for (Delivery trajet : trajets) {
            // A traction carries several original ids joined by commas, and each part keeps only
            // the segment after its first dash. The first part is appended and later parts are
            // inserted at the head of the whole list. With etapes already [x] and ET_ID_ORIG
            // "A-1,B-2,C-3", the list becomes [x,1], then [2,x,1], then [3,2,x,1].
            String isTraction = trajet.resolve("IS_TRACTION");
            if (isTraction.equals("YES")) {
                String etId = trajet.resolve("ET_ID_ORIG");
                String[] etapes = etId.split(",");
                for (int i=0; i<etapes.length; i++) {
                    etId = etapes[i];
                    if (etId.contains("-")) {
                        etId = etId.split("-")[1];
                    }
                    if (i > 0) {
                        etapesList.add(0, etId);
                    } else {
                        etapesList.add(etId);
                    }
                }

                // A traction is identified in ids by its ET_ID_TRAJET under type ET_ID_TRAJET,
                // whereas other steps use their ET_ID_WEB under type ET_ID.
                String trajetId = trajet.resolve("ET_ID_TRAJET");
                JSONObject id = new JSONObject();
                try {
                    id.put("type", "ET_ID_TRAJET");
                    id.put("id", trajetId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ids.put(id);
            } else {

                // Other steps add one etape each, reduced to the segment after the first dash and
                // before any second one: "A-42" gives "42" and "A-42-7" also gives "42". An id
                // without a dash is kept whole.
                String etId = trajet.resolve("ET_ID_ORIG");
                if (etId.contains("-")) {
                    etId = etId.split("-")[1];
                }

                etapesList.add(etId);

                etId = trajet.resolve("ET_ID_WEB");

                JSONObject id = new JSONObject();
                try {
                    id.put("type", "ET_ID");
                    id.put("id", etId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ids.put(id);
            }
        }

        try {
            JSONArray etapes = new JSONArray(etapesList);

            data.put("voyage", voyageId);
            data.put("chauffeur", chauffeur);
            data.put("moteur", moteur);
            data.put("remorque", remorque);
            data.put("ids", ids);
            data.put("etapes", etapes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is only written to the local database here; sending is left to the background
        // sync scheduled next, so this screen makes no web call on save.
        dbManager.addEvent("", "PLANIFICATION", date, heure, false, data.toString(), "", voyageId);
        // Lancer la synchro des données en arrière plan
        TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(3));

        // The screen closes on a fixed four-second timer, not on sync completion, so the caller
        // receives REFRESH whether or not the sync has finished.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Enregistrement");
        progressDialog.setMessage("Enregistrement de la tournée ...");
        progressDialog.show();

        // Fermer après un délai
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                progressDialog.dismiss();
                // Retourner en demandant le rafraichissement des données
                Intent intent = new Intent();
                intent.putExtra("REFRESH", true);
                PlanificationTrajetsActivity.this.setResult(RESULT_OK, intent);
                finishWithAnimation();
            }
        }, 4000);
    }

    /**
     * Hides the keyboard for the focused view, if there is one. It also sets the window input mode
     * so the keyboard is not shown again when the window receives focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Appeler le service de recherche du trajet scanné
     */
    private void fetchTrajet(final String filter) {
        hideKeyboard();
        Log.v("SCAN", "startFetchTrajet : " + filter);
        // The scanned text is checked as an ET_ID_TRAJET key before any network call, so a trajet
        // already listed is rejected at once with the error beep.
        if (trajetsById.containsKey(filter)) {
            Toast.makeText(this, "Le trajet est déjà planifié dans cette tournée", Toast.LENGTH_SHORT).show();
            // Son d'erreur
            playSound(false);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        // The lookup type is the mode plus "_TRAJET", for example PLANIFICATION_FLASH_TRAJET. The
        // result comes back on the UI thread through onTrajetsLoaded.
        TrajetsFetchTask task = new TrajetsFetchTask(mode + "_TRAJET", filter);
        task.execute();
    }

    /**
     * Recounts orders and quantities from the flattened list, rebuilding trajetsById on the way,
     * then regroups the list for display.
     */
    private void refreshTotals() {
        trajetsById.clear();
        expandTrajets();

        int pal = 0;
        int idx = 0;
        int colis = 0;
        double mpl = 0f;
        for (Delivery trajet : trajets) {
            if (trajet.hasMerged()) {
               continue;
            }

            // Steps sharing an ET_ID_TRAJET are counted once. For two steps with id T7 and
            // MARCH_PAL "3", idx becomes 1 and pal becomes 3, and only the first step gets the Pal
            // and Colis labels and enters trajetsById.
            String etId = trajet.resolve("ET_ID_TRAJET");
            if (trajetsById.containsKey(etId)) {
                continue;
            }

            idx++;
            int trajetPal = 0;
            // A missing or non-numeric quantity counts as 0 instead of aborting the totals. A
            // fractional MARCH_PAL such as "2.5" also counts as 0, because Integer.valueOf rejects
            // it.
            try {
                trajetPal = Integer.valueOf(trajet.resolve("MARCH_PAL"));
            } catch (Exception e) {

            }
            int trajetColis = 0;
            try {
                trajetColis = Integer.valueOf(trajet.resolve("MARCH_COLIS"));
            } catch (Exception e) {

            }
            float trajetMpl = 0f;
            try {
                trajetMpl = Float.valueOf(trajet.resolve("MARCH_MPL"));
            } catch (Exception e) {

            }
            trajet.put("ET_NB_PAL", "Pal : " + trajetPal);
            trajet.put("ET_NB_COLIS", "Colis : " + trajetColis);

            trajetsById.put(etId, trajet);
            pal += trajetPal;
            colis += trajetColis;
            mpl += trajetMpl;
        }
        // Mpl uses the device locale's NumberFormat, which shows at most three fraction digits and
        // the local separator; for example, 2.5 displays as "2,5" in a French locale.
        quantityView.setText("Pal:" + pal + "  Colis:" + colis + "  Mpl:" + NumberFormat.getInstance().format(mpl));
        trajetCountView.setText(idx + " Ordres");
        // Regrouping runs last, so the counts above always see individual steps rather than merged
        // rows.
        regroupTrajets();
    }

    private void playSound(boolean success) {
        if (soundLoaded) {
            if (success) {
                // Each beep plays once at full volume and normal rate.
                soundPool.play(okSoundId, 1, 1, 1, 0, 1f);
            } else {
                soundPool.play(nokSoundId, 1, 1, 1, 0, 1f);
            }
        }
    }

    /**
     * Afficher les trajets trouvées sur la vue
     */
    protected void onTrajetsLoaded(final List<Delivery> trajetsData) {
        // The waiting dialog and the scan progress bar are cleared first, whatever the outcome.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressBar.setVisibility(View.GONE);

        // A null list means the web response was missing or had no tournees key; an empty list
        // means the lookup found nothing.
        if (trajetsData == null) {
            DialogHelper.showMessage(getString(R.string.erreur), getString(R.string.erreur_chargement_missions), this);
            // Son d'erreur
            playSound(false);
            return;
        }

        if (trajetsData.size() == 0) {
            Toast.makeText(this, "Aucun trajet trouvé.", Toast.LENGTH_SHORT).show();
            // Son d'erreur
            playSound(false);
            return;
        }

        // One result is a one-step trajet and two results a two-step trajet. Any other count
        // changes nothing apart from hiding the keyboard.
        if (trajetsData.size() == 1) {
            String etVoyage = trajetsData.get(0).resolve("ET_ID_VOYAGE");
            if (etVoyage != null && !etVoyage.equals("")) {
                // A step attached to another voyage needs consent. Planifier re-enters this method
                // with planifConfirmed set, so this check is skipped, then resets the flag so the
                // next scan is checked again.
                if (!etVoyage.equals(voyageId) && !planifConfirmed) {

                    DialogHelper.showConfirmDialogWithLabels("Trajet déjà planifié", "Ce trajet est déjà planifié sur une autre tournée. Voulez-vous quand même le planifier sur cette tournée ?", this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    planifConfirmed = true;
                                    onTrajetsLoaded(trajetsData);
                                    planifConfirmed = false;
                                }
                            },
                            "Planifier", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            },
                            "Annuler");

                    // Son d'erreur
                    playSound(false);
                    return;
                }
            }

            String trajetId = trajetsData.get(0).resolve("ET_ID_TRAJET");
            // On success the step goes to the top of the list. refreshTotals runs in both
            // outcomes, rebuilding trajetsById and regrouping.
            if (trajetsById.containsKey(trajetId)) {
                DialogHelper.showMessage("Trajet plannifié", "Le trajet est déjà planifié dans cette tournée", this);
                // Son d'erreur
                playSound(false);
            } else {
                trajetsById.put(trajetId, trajetsData.get(0));
                // Insertion en premiere ligne
                for (Delivery trajet : trajetsData) {
                    trajets.add(0, trajet);
                }
                // Rafraichir la liste
                adapter.notifyDataSetChanged();
                // Son validation
                playSound(true);
            }
            refreshTotals();

        } else if (trajetsData.size() == 2) {
            // The list is flattened before searching for insertion points, so merged Q rows are
            // seen as their individual steps.
            expandTrajets();

            String etVoyage = trajetsData.get(0).resolve("ET_ID_VOYAGE");
            if (etVoyage != null && !etVoyage.equals("")) {
                if (!etVoyage.equals(voyageId) && !planifConfirmed) {

                    DialogHelper.showConfirmDialogWithLabels("Trajet déjà planifié", "Ce trajet est déjà planifié sur une autre tournée. Voulez-vous quand même le planifier sur cette tournée ?", this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    planifConfirmed = true;
                                    onTrajetsLoaded(trajetsData);
                                    planifConfirmed = false;
                                }
                            },
                            "Planifier", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            },
                            "Annuler");

                    // The list was flattened above, so it is regrouped and redrawn even though
                    // nothing was added.
                    refreshTotals();
                    adapter.notifyDataSetChanged();
                    // Son d'erreur
                    playSound(false);
                    return;
                }
            }

            String trajetId = trajetsData.get(0).resolve("ET_ID_TRAJET");
            if (trajetsById.containsKey(trajetId)) {
                DialogHelper.showMessage("Trajet plannifié", "Le trajet est déjà planifié dans cette tournée", this);
                // Son d'erreur
                playSound(false);
            } else {
                // Each step of the pair is placed by sub-type and type, and the second search
                // already sees the first insertion. A Q step of type C goes before the first
                // existing Q/C step, or at the end if there is none; other Q steps go first. A
                // non-Q step goes before the first T step, or first if there is none. For the list
                // [T1] and the data [A(Q,C), B(T)], the result is [T1, A], then [B, T1, A].
                trajetsById.put(trajetId, trajetsData.get(0));
                for (Delivery trajet : trajetsData) {
                    if (trajet.resolve("ET_SOUS_TYPE").equals("Q")) {
                        if (trajet.resolve("ET_TYPE").equals("C")) {
                            // Avant le premier trajet Q/C, sinon en fin de liste
                            int index = 0;
                            int i=0;
                            for (; i < trajets.size(); i++) {
                                String type = trajets.get(i).resolve("ET_SOUS_TYPE");
                                String strCol = trajets.get(i).resolve("ET_TYPE");
                                if (type.equals("Q") && strCol.equals("C")) {
                                    index = i;
                                    break;
                                }
                            }
                            // i reaches the size only when no Q/C step was found, which sends the
                            // step to the end of the list.
                            if (i == trajets.size()) {
                                index = i;
                            }
                            trajets.add(index, trajet);
                        } else {
                            trajets.add(0, trajet);
                        }

                    } else {
                        // Avant le premier trajet T, sinon en premiere ligne
                        int index = 0;
                        for (int i = 0; i < trajets.size(); i++) {
                            String type = trajets.get(i).resolve("ET_SOUS_TYPE");
                            if (type.equals("T")) {
                                index = i;
                                break;
                            }
                        }
                        trajets.add(index, trajet);
                    }
                }
                // Rafraichir la liste
                adapter.notifyDataSetChanged();
                // Son validation
                playSound(true);
            }
            refreshTotals();
        }
        hideKeyboard();
    }

    /**
     * Replaces each merged row by its member steps, in order, keeping the same list object. Rows
     * without merges are kept unchanged.
     */
    void expandTrajets() {
        ArrayList<Delivery> expand = new ArrayList<>();
        for (Delivery trajet : trajets) {
            if (trajet.hasMerged()) {
                for (int i=0; i<trajet.getMergedCount(); i++) {
                    expand.add(trajet.getMerged(i));
                }
            } else {
                expand.add(trajet);
            }
        }
        trajets.clear();
        trajets.addAll(expand);
    }

    /**
     * Regroupe les trajets de sous-type Q par groupe massif pour l'affichage
     */
    void regroupTrajets() {
        HashMap<String, Integer> mapping = new HashMap<>();
        HashMap<String, Delivery> first = new HashMap<>();

        ArrayList<Delivery> snapshot = new ArrayList<>();

        for (Delivery trajet : trajets) {
            if (trajet.resolve("IS_TRACTION").equals("YES")) {
                snapshot.add(trajet);
            } else if (!"Q".equals(trajet.resolve("ET_SOUS_TYPE"))) {
                snapshot.add(trajet);
            } else {
                String group = trajet.resolve("ET_GRP_MASSIF");
                if (mapping.containsKey(group)) {
                    if (mapping.get(group) == 1) {
                        Delivery ref = first.get(group);
                        ref.merge(ref.copy());
                        ref.merge(trajet);
                    } else {
                        Delivery ref = first.get(group);
                        ref.merge(trajet);
                    }
                    mapping.put(group, mapping.get(group) + 1);
                } else {
                    mapping.put(group, 1);
                    first.put(group, trajet);
                    snapshot.add(trajet);
                }
            }
        }
        trajets.clear();
        trajets.addAll(snapshot);
    }

    private void removeTrajet(String traget) {
        // The list is flattened first so a step inside a merged row can match. Every step with the
        // given ET_ID_TRAJET is removed, including both steps of a two-step trajet.
        expandTrajets();
        boolean triggered = false;
        Iterator<Delivery> it = trajets.iterator(); //Pour éviter une erreur de concurrence critique
        while(it.hasNext()) {
            Delivery trajet = it.next();
            if (trajet.resolve("ET_ID_TRAJET").equals(traget)) {
                it.remove();
                triggered = true;
            }
        }

        // The adapter and the totals are refreshed only when at least one step was removed;
        // refreshTotals also regroups the list.
        if (triggered) {
            // Retirer de la liste
            adapter.notifyDataSetChanged();
            refreshTotals();
        }
    }

    /**
     * Demande de confirmation de la suppression
     */
    public void confirmRemoveTrajet(final String idTrajet) {
        // Nothing is removed until Déplanifier is chosen; Annuler only closes the dialog.
        DialogHelper.showConfirmDialogWithLabels("Déplanifier trajet ?", "Souhaitez-vous retirer le trajet sélectionné de la tournée ?", this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeTrajet(idTrajet);
                    }
                },
                "Déplanifier", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                "Annuler");
    }

    /**
     * Runs the web lookup off the UI thread. With a value it calls fetchTours with the type and
     * value; without one it calls getTours with the type only. fetchTrajet always passes the
     * scanned text.
     */
    class TrajetsFetchTask extends AsyncTask<Void, Void, JSONObject> {

        private String lookupType = null;
        private String lookupValue = null;

        public TrajetsFetchTask(String lookupType, String lookupValue) {
            this.lookupType = lookupType;
            this.lookupValue = lookupValue;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            if (lookupValue != null) {
                return WebServiceClient.fetchTours(lookupType, lookupValue);
            } else {
                return WebServiceClient.getTours(lookupType);
            }
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            // A null response, or one without tournees, is reported as a failure through
            // onTrajetsLoaded(null).
            if (resp == null || !resp.has("tournees")) {
                onTrajetsLoaded(null);
                return;
            }
            try {
                JSONArray toursArray = resp.getJSONArray("tournees");
                // Before display, deleteCheckedEvtsOfEtape is called with each returned step's
                // ET_ID_WEB. A parse error is only logged, and onTrajetsLoaded is not called.
                List<Delivery> trajetsData = JsonUtils.toItemList(JsonUtils.toMapList(toursArray));
                LocalDbManager dbManager = LocalDbManager.getHelper();
                for (Delivery trajet : trajetsData) {
                    dbManager.deleteCheckedEvtsOfEtape(trajet.resolve("ET_ID_WEB"));
                }

                onTrajetsLoaded(trajetsData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Spinner adapter backed directly by a JSONArray. The count is the array length, and each item
     * is the entry's lib label, or NO VALUE when the entry or lib cannot be read. Positions
     * therefore equal array indexes.
     */
    private class JsonArrayAdapter extends ArrayAdapter {
        private JSONArray items;

        public JsonArrayAdapter(Context ctx, int id, JSONArray items) {
            super(ctx, id);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.length();
        }

        @Override
        public Object getItem(int pos) {
            return getLabel(pos);
        }

        public String getLabel(int pos) {
            String label = "NO VALUE";
            JSONObject obj;
            try {
                obj = items.getJSONObject(pos);
                label = obj.getString("lib");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return label;
        }
    }
}
