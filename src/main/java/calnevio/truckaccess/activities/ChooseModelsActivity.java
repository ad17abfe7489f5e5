/*
 * Lets the user choose, through three spinners, which model file ModelManager stores for each
 * kind: Planning, Etape and Marchandise. loadModels fills each spinner with a leading default
 * entry followed by the ModelManager.listModels results, then selectCurrentModels moves each
 * spinner to its stored path. One shared listener stores the new file path, or null for the
 * default entry, when a spinner changes position. The initialized flag and the selected* indexes
 * stop the listener from writing back the selections made during loading.
 */
package calnevio.truckaccess.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.ModelManager;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChooseModelsActivity extends BaseActivity {
    private Spinner planningSpinner;
    private Spinner stepSpinner;
    private Spinner goodsSpinner;
    private ArrayAdapter<CharSequence> planningAdapter;
    private ArrayAdapter<CharSequence> stepAdapter;
    private ArrayAdapter<CharSequence> goodsAdapter;
    private ArrayList<CharSequence> planningNames;
    private ArrayList<CharSequence> stepNames;
    private ArrayList<CharSequence> goodsNames;
    private ArrayList<ModelManager.ModelEntry> planningModels;
    private ArrayList<ModelManager.ModelEntry> stepModels;
    private ArrayList<ModelManager.ModelEntry> goodsModels;
    private ProgressDialog progressDialog = null;
    /**
     * Stays false while loadModels rebuilds the lists and sets the selections. The listener
     * ignores every event while it is false.
     */
    private boolean initialized = false;
    /**
     * Last known position for each spinner. The listener compares against it and skips events
     * whose position has not changed, such as the callback delivered for a selection made during
     * loading.
     */
    private int selectedPlanning = 0, selectedStep = 0, selectedGoods = 0;
    /**
     * One listener serves all three spinners and tells them apart by comparing parent with each
     * spinner. Position 0 is the default entry and stores null. Any other position stores getFile
     * of the model at that index, which works because each name list and its model list share
     * indexes.
     */
    private AdapterView.OnItemSelectedListener modelSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!initialized) return;

            if (parent == planningSpinner) {
                if (selectedPlanning == position) {
                    return;
                }

                selectedPlanning = position;

                if (position == 0) {
                    ModelManager.storeModelPath(ChooseModelsActivity.this, ModelManager.ModelType.Planning, null);
                } else {
                    ModelManager.storeModelPath(ChooseModelsActivity.this, ModelManager.ModelType.Planning, planningModels.get(position).getFile());
                }
            } else if (parent == stepSpinner) {
                if (selectedStep == position) {
                    return;
                }

                selectedStep = position;

                if (position == 0) {
                    ModelManager.storeModelPath(ChooseModelsActivity.this, ModelManager.ModelType.Etape, null);
                } else {
                    ModelManager.storeModelPath(ChooseModelsActivity.this, ModelManager.ModelType.Etape, stepModels.get(position).getFile());
                }
            } else if (parent == goodsSpinner) {
                if (selectedGoods == position) {
                    return;
                }

                selectedGoods = position;

                if (position == 0) {
                    ModelManager.storeModelPath(ChooseModelsActivity.this, ModelManager.ModelType.Marchandise, null);
                } else {
                    ModelManager.storeModelPath(ChooseModelsActivity.this, ModelManager.ModelType.Marchandise, goodsModels.get(position).getFile());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_choose_models);

        planningSpinner = (Spinner) findViewById(R.id.spinnerModelePlanning);
        stepSpinner = (Spinner) findViewById(R.id.spinnerModeleEtape);
        goodsSpinner = (Spinner) findViewById(R.id.spinnerModeleMarchandise);
        planningNames = new ArrayList<CharSequence>();
        planningAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, planningNames);
        planningAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        planningSpinner.setAdapter(planningAdapter);
        stepNames = new ArrayList<CharSequence>();
        stepAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, stepNames);
        stepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stepSpinner.setAdapter(stepAdapter);
        goodsNames = new ArrayList<CharSequence>();
        goodsAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, goodsNames);
        goodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        goodsSpinner.setAdapter(goodsAdapter);

        // Filled before the listeners are attached, and with initialized false throughout, so
        // loading never triggers a store.
        loadModels();

        planningSpinner.setOnItemSelectedListener(modelSelectedListener);
        stepSpinner.setOnItemSelectedListener(modelSelectedListener);
        goodsSpinner.setOnItemSelectedListener(modelSelectedListener);
    }

    private void loadModels() {
        initialized = false;

        // Plannings
        planningModels = ModelManager.listModels(this, ModelManager.ModelType.Planning);
        // Inserting the default entry at index 0 shifts the listed models to positions 1 to n.
        // Spinner positions then map directly to list indexes, e.g. position 2 is the second
        // listed model.
        planningModels.add(0, new ModelManager.ModelEntry(ModelManager.ModelType.Planning.toString(), getString(R.string.configuration_modele_par_defaut), "", 0, new JSONArray()));
        planningNames.clear();

        for (int i = 0; i < planningModels.size(); i++) {
            planningNames.add(planningModels.get(i).getName());
        }

        // Etapes
        stepModels = ModelManager.listModels(this, ModelManager.ModelType.Etape);
        stepModels.add(0, new ModelManager.ModelEntry(ModelManager.ModelType.Etape.toString(), getString(R.string.configuration_modele_par_defaut), "", 0, new JSONArray()));
        stepNames.clear();

        for (int i = 0; i < stepModels.size(); i++) {
            stepNames.add(stepModels.get(i).getName());
        }

        // Marchandises
        goodsModels = ModelManager.listModels(this, ModelManager.ModelType.Marchandise);
        goodsModels.add(0, new ModelManager.ModelEntry(ModelManager.ModelType.Marchandise.toString(), getString(R.string.configuration_modele_par_defaut), "", 0, new JSONArray()));
        goodsNames.clear();

        for (int i = 0; i < goodsModels.size(); i++) {
            goodsNames.add(goodsModels.get(i).getName());
        }

        // Rafraîchir les listes déroulantes
        planningAdapter.notifyDataSetChanged();
        stepAdapter.notifyDataSetChanged();
        goodsAdapter.notifyDataSetChanged();
        // Called after the adapters are notified, so each spinner already holds all entries when
        // its selection index is set.
        selectCurrentModels();
        initialized = true;
    }

    /**
     * For each kind, a null stored path selects the default entry 0. Otherwise a linear search
     * from index 1 finds the entry whose getFile equals the stored path. A path that matches no
     * listed model falls back to 0 but stays stored. The selected* index is updated before
     * setSelection, so the listener callback that follows sees an unchanged position and stores
     * nothing.
     */
    private void selectCurrentModels() {
        // Selectionner le modèle de planning en cours
        String planning = ModelManager.getModelPath(this, ModelManager.ModelType.Planning);

        if (planning == null) {
            selectedPlanning = 0;
            planningSpinner.setSelection(0);
        } else {
            boolean found = false;
            int index = 0;

            for (int i = 1; i < planningModels.size() && !found; i++) {
                if (planning.equals(planningModels.get(i).getFile())) {
                    found = true;
                    index = i;
                }
            }

            selectedPlanning = index;
            planningSpinner.setSelection(index);
        }

        // Selectionner le modèle d'étape en cours
        String etape = ModelManager.getModelPath(this, ModelManager.ModelType.Etape);

        if (etape == null) {
            selectedStep = 0;
            stepSpinner.setSelection(0);
        } else {
            boolean found = false;
            int index = 0;

            for (int i = 1; i < stepModels.size() && !found; i++) {
                if (etape.equals(stepModels.get(i).getFile())) {
                    found = true;
                    index = i;
                }
            }

            selectedStep = index;
            stepSpinner.setSelection(index);
        }

        // Selectionner le modèle de marchandise en cours
        String marchandise = ModelManager.getModelPath(this, ModelManager.ModelType.Marchandise);

        if (marchandise == null) {
            selectedGoods = 0;
            goodsSpinner.setSelection(0);
        } else {
            boolean found = false;
            int index = 0;

            for (int i = 1; i < goodsModels.size() && !found; i++) {
                if (marchandise.equals(goodsModels.get(i).getFile())) {
                    found = true;
                    index = i;
                }
            }

            selectedGoods = index;
            goodsSpinner.setSelection(index);
        }
    }
}
