/*
 * Turns a scenario's questions, as read by ScenarioCache and Questionnaire, into a vertical layout
 * with one Field per question, and keeps each answer in that Field's widget. Widgets call
 * onAnswerChanged, which reruns the visibility conditions and tells the action listener; the
 * building flag mutes it while buildView fills the widgets. Previous responses both prefill the
 * widgets and form the base answer set that conditions are checked against. The host returns
 * photo, signature, scan and NFC results by question key, and allMandatoryAnswered,
 * hasPendingDialogs and runDialogGates check the form before collectResponses turns it into JSON.
 */
package calnevio.truckaccess.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.EtapeHost;
import calnevio.truckaccess.activities.ListePhotos;
import calnevio.truckaccess.activities.PhotoActivity;
import calnevio.truckaccess.activities.SaisieEtapeActivity;
import calnevio.truckaccess.activities.ScanCBV2;
import calnevio.truckaccess.activities.SignatureActivity;
import calnevio.truckaccess.lists.UnitAdapter;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.StringResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the form of a scenario (questionnaire) from its JSON, keeps its answers and gives them
 * back as {"name": scenario, "responses": {key: answer}}.
 *
 * Question fields read: key, type, label, mandatory, massif, visibleConditions,
 * mandatoryConditions, and per type:
 * - header: textColor, backgroundColor, textSize, icon (no answer);
 * - info: field, shown from the data source (no answer);
 * - text (default), number, scan, nfc: a String; field or default for the first value, regex and
 *   regexMessage for a format check on submit;
 * - choice: values (strings or {key, label}), the chosen key;
 * - boolean: a Boolean;
 * - photo, signature: a JSONArray of file names; photoType, signatureType, conditions;
 * - packaging: a JSONObject {packaging code: quantity};
 * - hidden: value, or the data source's field, when the answers are collected.
 * Photos, signatures and scans are taken by other screens, started with request codes 10000 and
 * 10001 (10002 for the photo list); the host activity hands their results back.
 */
public class ScenarioFormBuilder {

    /**
     * Called after an answer changes outside buildView, once visibility has been recomputed.
     */
    public interface ActionListener {
        void onAction();
    }

    /**
     * Passed to each packaging UnitAdapter. Here both calls only trigger a recount; the keys are
     * not used.
     */
    public interface PackagingSelectionListener {
        void replace(String oldKey, String newKey);
        void remove(String key);
    }

    /** A check that may ask the user before the form is submitted. */
    public interface DialogGate {
        boolean isConfirmed();
        void reset();
        void confirm(DialogInterface.OnClickListener listener);
    }

    final Context context;
    private final String scenarioName;
    private final boolean inDialog;
    /**
     * Answers the "field" lookups of info, text and hidden questions and, when it is an Etape,
     * decides currentEtape.
     */
    private StringResolver source;
    private StringResolver fallbackSource;
    /**
     * The fallback source is consulted only while this is true and the fallback is set.
     */
    private boolean alternateSource = false;
    /**
     * Used only when inDialog: it receives the content layout and the dialog title.
     */
    private ScenarioDialogActivity host;
    /**
     * Prefills widgets on each build, serves as the base answers for conditions and is returned by
     * buildView. savePallets writes packaging answers into it.
     */
    private JSONObject previousResponses;
    /**
     * Never null: setInitialQuantities replaces null with an empty map, so OwnTotals can iterate
     * it.
     */
    private HashMap<String, Integer> initialQuantities = new HashMap<>();
    private boolean massifFilter = false;
    private String title;
    private ActionListener actionListener;
    /**
     * An external counter when set. Otherwise currentTotals creates ownTotals lazily and keeps it.
     */
    private UnitAdapter.CountProvider packagingTotals;
    private UnitAdapter.CountProvider ownTotals;

    private final LinearLayout contentLayout;
    private final TextView titleView;
    /**
     * Rebuilt on each buildView in question order, including headers and hidden questions. Lookups
     * by key take the first match.
     */
    private final ArrayList<Field> fields = new ArrayList<>();
    /**
     * True while buildView runs, so text and check listeners fired while widgets are filled do not
     * rerun visibility or call the action listener.
     */
    private boolean building = false;

    /** One question with its view and its answer. */
    private class Field {
        final JSONObject question;
        final String key;
        final String type;
        /**
         * Null for hidden questions, which then always count as shown and are never changed by
         * updateVisibility.
         */
        View container;
        EditText edit;
        TextView text;
        Spinner choice;
        CheckBox check;
        /**
         * Set only for text-like questions that have a regex.
         */
        DialogGate gate;
        /**
         * Non-null marks a photo or signature question, and units marks a packaging question.
         * value() uses these markers to pick the kind of answer.
         */
        ArrayList<String> photoNames;
        SaisieEtapeActivity.ItemList units;
        UnitAdapter unitAdapter;

        Field(JSONObject question) {
            this.question = question;
            // optString with a null fallback gives null when "key" is absent. Keyless questions
            // are skipped by conditions, collection, the mandatory check and findField.
            this.key = question.optString("key", null);
            this.type = question.optString("type", "text");
        }

        boolean isShown() {
            return container == null || container.getVisibility() == View.VISIBLE;
        }

        /**
         * The first widget that exists decides the answer: text, then choice key, Boolean, file
         * array, quantity object, then a hidden value. record is read only for hidden questions.
         * Headers and info questions give null and so add no answer.
         */
        Object value(StringResolver record) throws JSONException {
            if (edit != null) return edit.getText().toString();
            if (choice != null) {
                Object item = choice.getSelectedItem();
                // The answer is the chosen item's key, not its label. The leading empty item gives
                // "".
                return item == null ? "" : ((KeyValuePair<?, ?>) item).getKey();
            }
            if (check != null) return check.isChecked();
            if (photoNames != null) return new JSONArray(photoNames);
            if (units != null) {
                JSONObject quantities = new JSONObject();
                for (SaisieEtapeActivity.KeyValue unit : units) {
                    quantities.put(unit.getKey(), unit.getValue());
                }
                return quantities;
            }
            if ("hidden".equals(type)) {
                if (question.has("value")) return question.getString("value");
                // A hidden question with a "value" keeps it as it stands; otherwise a null record
                // gives "" without any lookup.
                return record == null ? "" : record.resolve(question.optString("field"));
            }
            return null;
        }
    }

    /**
     * titleView is created once and added back on each build outside a dialog.
     */
    public ScenarioFormBuilder(Context context, String scenarioName, StringResolver src, boolean inDialog) {
        this.context = context;
        this.scenarioName = scenarioName;
        this.source = src;
        this.inDialog = inDialog;
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    }

    public void setHost(ScenarioDialogActivity host) {
        this.host = host;
    }

    /**
     * The form is refreshed at once: info texts, packaging totals and visibility conditions
     * reflect the new source.
     */
    public void replaceDataSource(StringResolver src) {
        this.source = src;
        refreshQueryViews();
    }

    /** Values missing from the data source are then looked up in the fallback source. */
    public void useAlternateSource() {
        this.alternateSource = true;
    }

    public void setFallbackSource(StringResolver src) {
        this.fallbackSource = src;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public View getContentLayout() {
        return contentLayout;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        // In a dialog with no host yet, only the field is kept, and buildView later lets the
        // questionnaire title fill an empty host title.
        if (inDialog) {
            if (host != null) host.setDialogTitle(title);
        } else {
            titleView.setText(title);
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
    }

    /** Only the questions that do not concern a single étape ("massif": "one") are shown. */
    public void setMassifFilter(boolean massified) {
        this.massifFilter = massified;
    }

    public void setPreviousResponses(JSONObject responses) {
        // The same object returns at once. A new one rebuilds only a form that is already built;
        // otherwise the next buildView reads it.
        if (responses == previousResponses) return;
        previousResponses = responses;
        if (!fields.isEmpty() || contentLayout.getChildCount() > 0) {
            try {
                buildView();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Packaging quantities already counted elsewhere, added to the totals shown per packaging. */
    public void setInitialQuantities(HashMap<String, Integer> quantities) {
        this.initialQuantities = quantities != null ? quantities : new HashMap<String, Integer>();
        refreshPackaging();
    }

    public void setPackagingTotals(UnitAdapter.CountProvider totals) {
        // The refresh listener is added only when the provider changes, so repeating the call with
        // the same provider does not register it twice.
        if (totals != packagingTotals && totals != null) {
            totals.addListener(new UnitAdapter.ChangeListener() {
                @Override
                public void onChanged() {
                    refreshPackaging();
                }
            });
        }
        this.packagingTotals = totals;
        // Existing packaging adapters are pointed at the new totals. A null provider falls back to
        // ownTotals.
        for (Field f : fields) {
            if (f.unitAdapter != null) f.unitAdapter.setListener(currentTotals());
        }
    }

    /**
     * Builds the questions into the content layout, in a dialog also puts the form and its title
     * into the host, and returns the previous responses it was filled from.
     */
    public JSONObject buildView() throws JSONException {
        building = true;
        // Clears titleView too; outside a dialog it is added back first so that it stays on top.
        contentLayout.removeAllViews();
        fields.clear();
        if (!inDialog) {
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
            contentLayout.addView(titleView);
        }

        JSONObject json = ScenarioCache.getInstance().loadScenario(context, scenarioName);
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.loadFromJson(json);
        // When the scenario cannot be loaded, an error text is shown in the form.
        if (json == null) {
            TextView error = new TextView(context);
            error.setText(context.getString(R.string.scenario_dialog_erreur_fichier));
            contentLayout.addView(error);
        }

        boolean nfc = false;
        for (JSONObject question : questionnaire.questions) {
            // A filtered question gets no Field, so it is not shown, collected or found by key.
            if (massifFilter && "one".equals(question.optString("massif"))) continue;
            Field f = new Field(question);
            buildField(f);
            fields.add(f);
            nfc |= "nfc".equals(f.type);
        }
        // Visibility is computed once every Field exists, because a condition may refer to a later
        // question's answer.
        updateVisibility();

        // The host's handler is replaced only when some question takes NFC input.
        if (nfc && context instanceof EtapeHost) {
            ((EtapeHost) context).setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Messages whose obj is not a Pair are ignored.
                    if (msg.obj instanceof Pair) onNfcRead((Pair<?, ?>) msg.obj);
                }
            });
        }

        if (inDialog && host != null) {
            host.setCustomView(contentLayout);
            // The questionnaire title fills only an empty dialog title, so a title set through
            // setTitle wins.
            if ((host.title == null || host.title.isEmpty()) && !questionnaire.title.isEmpty()) {
                host.setDialogTitle(questionnaire.title);
            }
        }
        building = false;
        return previousResponses;
    }

    /**
     * Builds the box, widget and listeners of one question by its type, prefills it from the
     * previous response and adds it to contentLayout. Hidden questions add no view; headers add a
     * view but no widget.
     */
    private void buildField(final Field f) throws JSONException {
        JSONObject q = f.question;
        String label = q.optString("label", "");
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, 8, 0, 8);
        f.container = box;

        if ("header".equals(f.type)) {
            TextView header = new TextView(context);
            header.setText(label);
            header.setPadding(10, 10, 10, 10);
            if (q.has("textColor")) header.setTextColor(q.getInt("textColor"));
            if (q.has("backgroundColor")) header.setBackgroundColor(q.getInt("backgroundColor"));
            if (q.has("textSize")) header.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) q.getDouble("textSize"));
            if (q.has("icon")) header.setCompoundDrawablesWithIntrinsicBounds(LayoutInflater2.resolveDrawable(q.getString("icon")), 0, 0, 0);
            box.addView(header);
            contentLayout.addView(box);
            return;
        }
        if ("hidden".equals(f.type)) {
            // With no container, isShown is true, so the hidden value is always collected.
            f.container = null;
            return;
        }

        // A boolean question shows its label as the checkbox text instead.
        if (!"boolean".equals(f.type)) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            box.addView(labelView);
        }
        // previous is null when there are no previous responses or the question has no key.
        Object previous = previousResponses != null && f.key != null ? previousResponses.opt(f.key) : null;
        // With no activity, the photo and scan buttons are disabled, since they start screens for
        // a result.
        Activity activity = getActivity();

        if ("info".equals(f.type)) {
            f.text = new TextView(context);
            f.text.setText(resolveValue(q.optString("field")));
            box.addView(f.text);
        } else if ("choice".equals(f.type)) {
            ArrayList<KeyValuePair<String, String>> items = new ArrayList<>();
            // The leading empty item means a choice without a previous answer selects "", which
            // isAnswered treats as unanswered.
            items.add(new KeyValuePair<String, String>("", ""));
            JSONArray values = q.optJSONArray("values");
            int selected = 0;
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject o = values.optJSONObject(i);
                // A value is either a plain string, used as both key and label, or an object with
                // key (else code) and label (else lib, else the key). Example:
                // {"code":"P1","lib":"Box"} gives key P1 and label Box.
                String k = o != null ? o.optString("key", o.optString("code")) : values.getString(i);
                String v = o != null ? o.optString("label", o.optString("lib", k)) : k;
                items.add(new KeyValuePair<String, String>(k, v));
                // The index is i + 1 because of the leading empty item. If several values share a
                // key, the last one wins.
                if (previous != null && k.equals(previous.toString())) selected = i + 1;
            }
            f.choice = new Spinner(context);
            ArrayAdapter<KeyValuePair<String, String>> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            f.choice.setAdapter(adapter);
            f.choice.setSelection(selected);
            f.choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onAnswerChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    onAnswerChanged();
                }
            });
            box.addView(f.choice);
        } else if ("boolean".equals(f.type)) {
            f.check = new CheckBox(context);
            f.check.setText(label);
            // Boolean.parseBoolean ignores case, so "TRUE" checks the box. Anything else,
            // including no previous answer, leaves it unchecked.
            f.check.setChecked(previous != null && Boolean.parseBoolean(previous.toString()));
            f.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    onAnswerChanged();
                }
            });
            box.addView(f.check);
        } else if ("photo".equals(f.type) || "signature".equals(f.type)) {
            final boolean signature = "signature".equals(f.type);
            f.photoNames = new ArrayList<>();
            // Only a JSONArray is restored; any other previous value starts the question with no
            // files.
            if (previous instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) previous).length(); i++) f.photoNames.add(((JSONArray) previous).getString(i));
            }
            LinearLayout row = new LinearLayout(context);
            f.text = new TextView(context);
            // The counter shows how many files are held. addPhoto and removePhoto update it.
            f.text.setText(String.valueOf(f.photoNames.size()));
            f.text.setPadding(10, 0, 20, 0);
            row.addView(f.text);
            Button take = new Button(context);
            take.setText(signature ? R.string.signature_view_title_normal : R.string.photo_selection);
            take.setEnabled(activity != null);
            take.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, signature ? SignatureActivity.class : PhotoActivity.class);
                    intent.putExtra("questionKey", f.key);
                    // Signatures always use SCENARIO_SIGNATURE; photos use the question's
                    // photoType, or SCENARIO.
                    intent.putExtra("photoType", signature ? "SCENARIO_SIGNATURE" : f.question.optString("photoType", "SCENARIO"));
                    intent.putExtra("isScenario", true);
                    if (f.question.has("signatureType")) intent.putExtra("signatureType", f.question.optString("signatureType"));
                    if (f.question.has("conditions")) intent.putExtra("conditions", f.question.optString("conditions"));
                    // Request code 10000. The host hands the file back by questionKey.
                    getActivity().startActivityForResult(intent, 10000);
                }
            });
            row.addView(take);
            // The photo list needs an Etape to show, so it is offered only for photos with a
            // current Etape and an activity.
            if (!signature && currentEtape() != null && activity != null) {
                Button list = new Button(context);
                list.setText(R.string.liste);
                list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ListePhotos.class);
                        intent.putExtra("ETAPE", currentEtape());
                        intent.putExtra("scenarioQuestionKey", f.key);
                        // The list gets a copy, so changes there come back only through
                        // removePhoto.
                        intent.putStringArrayListExtra("photoNamesFilter", new ArrayList<>(f.photoNames));
                        getActivity().startActivityForResult(intent, 10002);
                    }
                });
                row.addView(list);
            }
            box.addView(row);
        } else if ("packaging".equals(f.type)) {
            buildPackaging(f, previous instanceof JSONObject ? (JSONObject) previous : null, box);
        } else {
            f.edit = new EditText(context);
            if ("number".equals(f.type)) {
                // Digits with a decimal point, no sign.
                f.edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            // Prefill order: the previous answer, then the data source field, then default, then
            // "".
            if (previous != null) {
                f.edit.setText(previous.toString());
            } else if (q.has("field")) {
                f.edit.setText(resolveValue(q.getString("field")));
            } else {
                f.edit.setText(q.optString("default", ""));
            }
            if (q.has("regex")) {
                // Only questions with a regex get a gate, which the gate checks below then consult
                // when the question is shown.
                f.gate = new FieldValidator(this, f.edit, Pattern.compile(q.getString("regex")), q.optString("regexMessage", null), label);
            }
            f.edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onAnswerChanged();
                }
            });
            if ("scan".equals(f.type)) {
                LinearLayout row = new LinearLayout(context);
                // A zero width with weight 1 gives the field all of the row's width left over by
                // the button.
                row.addView(f.edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                Button scan = new Button(context);
                scan.setText(R.string.detail_etape_cb_dialog_title);
                scan.setEnabled(activity != null);
                scan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ScanCBV2.class);
                        intent.putExtra("SCAN_MODE", "SCAN_AND_RETURN");
                        intent.putExtra("SCAN_LABEL", f.question.optString("label", ""));
                        intent.putExtra("questionKey", f.key);
                        // Request code 10001. The result comes back through setScanValue.
                        getActivity().startActivityForResult(intent, 10001);
                    }
                });
                row.addView(scan);
                box.addView(row);
            } else {
                box.addView(f.edit);
            }
        }
        contentLayout.addView(box);
    }

    /**
     * Sets up a packaging question. f.units holds the chosen codes with their quantities, choices
     * lists every code that can be picked, and a UnitAdapter edits f.units inside a ListView.
     */
    private void buildPackaging(final Field f, JSONObject previous, LinearLayout box) throws JSONException {
        f.units = new SaisieEtapeActivity.ItemList();
        ArrayList<String> selectedKeys = new ArrayList<>();
        if (previous != null) {
            JSONArray names = previous.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                // Quantities are kept as strings, as read from the previous object.
                f.units.addEntry(names.getString(i), previous.getString(names.getString(i)));
                selectedKeys.add(names.getString(i));
            }
        }
        // Every packaging type of the common data can be chosen.
        final SaisieEtapeActivity.ItemList choices = new SaisieEtapeActivity.ItemList();
        // With no common data or no "emballages" array, only the previously chosen codes can be
        // picked.
        JSONObject common = CommonDataLoader.loadCommonData(context);
        JSONArray packagings = common != null ? common.optJSONArray("emballages") : null;
        for (int i = 0; packagings != null && i < packagings.length(); i++) {
            JSONObject p = packagings.getJSONObject(i);
            choices.addEntry(p.getString("code"), p.optString("lib", p.getString("code")));
        }
        // Previously chosen codes missing from the common data are added with the code as label,
        // so they stay in the choices.
        for (String k : selectedKeys) {
            if (findKey(choices, k) == null) choices.addEntry(k, k);
        }

        final ListView list = new ListView(context);
        box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        f.unitAdapter = new UnitAdapter(context, R.layout.item_saisie_unite, list, f.units, choices, selectedKeys, new ArrayList<String>());
        f.unitAdapter.setResponses(previous);
        f.unitAdapter.setListener(currentTotals());
        f.unitAdapter.setValueListener(new PackagingSelectionListener() {
            @Override
            public void replace(String oldKey, String newKey) {
                onPackagingChanged();
            }

            @Override
            public void remove(String key) {
                onPackagingChanged();
            }
        });
        list.setAdapter(f.unitAdapter);
        f.unitAdapter.notifyDataSetChanged();

        Button add = new Button(context);
        add.setText(R.string.scenario_dialog_choisir_emballage);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the first choice not yet listed, with quantity 0. When every choice is
                // already listed, the click does nothing.
                for (SaisieEtapeActivity.KeyValue choice : choices) {
                    if (findKey(f.units, choice.getKey()) == null) {
                        f.units.addEntry(choice.getKey(), "0");
                        f.unitAdapter.notifyDataSetChanged();
                        onPackagingChanged();
                        return;
                    }
                }
            }
        });
        box.addView(add);
    }

    /**
     * Linear search that returns the first entry with an equal key, or null.
     */
    private static SaisieEtapeActivity.KeyValue findKey(List<SaisieEtapeActivity.KeyValue> list, String key) {
        for (SaisieEtapeActivity.KeyValue kv : list) {
            if (kv.getKey().equals(key)) return kv;
        }
        return null;
    }

    private UnitAdapter.CountProvider currentTotals() {
        // An external provider always wins. ownTotals is built once and kept across rebuilds.
        if (packagingTotals != null) return packagingTotals;
        if (ownTotals == null) ownTotals = new OwnTotals();
        return ownTotals;
    }

    /**
     * Counts per packaging: the quantities counted elsewhere (setInitialQuantities) plus those of
     * this form, against the planned ones of the data source (CHLIB_EMBALLAGES, "code;qty|...").
     */
    private class OwnTotals implements UnitAdapter.CountProvider {
        private final List<UnitAdapter.ChangeListener> listeners = new ArrayList<>();
        /**
         * Null means stale. getCountFor rebuilds it on the next call after clear.
         */
        private HashMap<String, UnitAdapter.PackagingCount> counts;

        @Override
        public UnitAdapter.PackagingCount getCountFor(String key) {
            // Rebuilds from three sources in order: the initial quantities, the quantities of
            // every packaging field, then the planned amounts. Example: initial {P1: 2}, a field
            // with P1 = 3 and planned "P1;4" give P1 a quantity of 5 and a planned amount of 4.
            if (counts == null) {
                counts = new HashMap<>();
                for (String k : initialQuantities.keySet()) {
                    counts.put(k, new UnitAdapter.PackagingCount(initialQuantities.get(k), 0));
                }
                for (Field f : fields) {
                    for (int i = 0; f.units != null && i < f.units.size(); i++) {
                        add(f.units.get(i).getKey(), f.units.get(i).getValue(), false);
                    }
                }
                String planned = resolveValue("CHLIB_EMBALLAGES");
                for (SaisieEtapeActivity.KeyValue kv : JsonUtils.parseKeyValues(planned, "\\|", ";")) {
                    add(kv.getKey(), kv.getValue(), true);
                }
            }
            // A code found in none of the three sources gives null.
            return counts.get(key);
        }

        private void add(String key, String value, boolean planned) {
            int n = 0;
            try {
                n = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // not a number: counts as 0
            }
            UnitAdapter.PackagingCount count = counts.get(key);
            // A code seen first here starts at zero for both counts.
            if (count == null) {
                count = new UnitAdapter.PackagingCount(0, 0);
                counts.put(key, count);
            }
            if (planned) count.setPlanned(count.getPlanned() + n);
            else count.setQuantity(count.getQuantity() + n);
        }

        @Override
        public void clear() {
            counts = null;
        }

        @Override
        public void addListener(UnitAdapter.ChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void notifyListeners() {
            // This form's adapters are refreshed before any registered listener is called.
            refreshPackaging();
            for (UnitAdapter.ChangeListener listener : listeners) listener.onChanged();
        }
    }

    private void refreshPackaging() {
        // Drops the own counts so that the adapters redraw with fresh totals. An external provider
        // is not cleared here.
        if (ownTotals != null) ownTotals.clear();
        for (Field f : fields) {
            if (f.unitAdapter != null) f.unitAdapter.notifyDataSetChanged();
        }
    }

    private void onPackagingChanged() {
        // Clearing before notifying makes listeners read recomputed counts. The change then goes
        // through normal answer handling.
        UnitAdapter.CountProvider totals = currentTotals();
        totals.clear();
        totals.notifyListeners();
        onAnswerChanged();
    }

    /** Keeps the packaging quantities entered so far as the form's previous responses. */
    public void savePallets() {
        // Only packaging answers are copied, so a later rebuild restores their quantities. An
        // empty previous-responses object is created when needed.
        try {
            if (previousResponses == null) previousResponses = new JSONObject();
            for (Field f : fields) {
                if (f.units != null && f.key != null) previousResponses.put(f.key, f.value(source));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAnswerChanged() {
        // Muted during buildView, so prefilling fires neither the visibility update nor the action
        // listener.
        if (building) return;
        updateVisibility();
        if (actionListener != null) actionListener.onAction();
    }

    private void updateVisibility() {
        for (Field f : fields) {
            // Questions without visibleConditions keep their current visibility.
            if (f.container == null || !f.question.has("visibleConditions")) continue;
            try {
                f.container.setVisibility(conditionsHold(f.question, "visibleConditions") ? View.VISIBLE : View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** ScenarioConditions.checkConditions on the answers being entered, over the previous responses. */
    private boolean conditionsHold(JSONObject question, String arrayKey) throws JSONException {
        // The previous responses form the base, and every keyed Field then overwrites its key. An
        // unanswered question is written as JSONObject.NULL.
        JSONObject answers = new JSONObject();
        if (previousResponses != null) {
            for (Iterator<String> keys = previousResponses.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answers.put(key, previousResponses.get(key));
            }
        }
        // backwards, so that the first question of a key gives its answer
        for (int i = fields.size() - 1; i >= 0; i--) {
            // Example: if fields 0 and 3 share key A, field 3 is written first and field 0 then
            // overwrites it.
            Field f = fields.get(i);
            if (f.key == null) continue;
            Object value = f.value(source);
            answers.put(f.key, value != null ? value : JSONObject.NULL);
        }
        return ScenarioConditions.forResponses(currentEtape(), answers).checkConditions(question, arrayKey);
    }

    private static boolean isAnswered(Object value) {
        // Empty strings, arrays and objects count as unanswered. A Boolean always counts as
        // answered, even when false.
        if (value == null || "".equals(value)) return false;
        if (value instanceof JSONArray) return ((JSONArray) value).length() > 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() > 0;
        return true;
    }

    /** Every shown mandatory question must be answered; otherwise a toast names the missing ones. */
    public boolean allMandatoryAnswered() {
        StringBuilder missing = new StringBuilder();
        try {
            for (Field f : fields) {
                if (f.key == null || !f.isShown()) continue;
                // A question is mandatory by its flag, or when its mandatoryConditions hold on the
                // current answers.
                boolean mandatory = f.question.optBoolean("mandatory", false)
                        || (f.question.has("mandatoryConditions") && conditionsHold(f.question, "mandatoryConditions"));
                if (mandatory && !isAnswered(f.value(source))) {
                    missing.append("\n").append(f.question.optString("label", f.key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (missing.length() > 0) {
            DialogHelper.showToast(context.getString(R.string.scenario_massif_champs_obligatoires_manquants) + missing);
            return false;
        }
        return true;
    }

    /**
     * Gates of questions hidden by their conditions are left out. The order follows the questions.
     */
    private List<DialogGate> shownGates() {
        List<DialogGate> gates = new ArrayList<>();
        for (Field f : fields) {
            if (f.gate != null && f.isShown()) gates.add(f.gate);
        }
        return gates;
    }

    /** Checks every gate again, so edits made since the last submit count. */
    public boolean hasPendingDialogs() {
        // Returns true when any shown gate is still unconfirmed after its reset.
        boolean pending = false;
        for (DialogGate gate : shownGates()) {
            gate.reset();
            pending |= !gate.isConfirmed();
        }
        return pending;
    }

    /** Asks for each unconfirmed gate from startIdx in turn, then submits with onOKClick. */
    public void runDialogGates(final DialogInterface.OnClickListener onOKClick, final DialogInterface dialog, final int which, int startIdx) {
        // The gates are listed again on each call. Each confirm callback resumes at the next
        // index. Example: gates A (confirmed), B and C with startIdx 0 ask B; B's callback starts
        // at 1 and asks C; C's callback starts at 2 and reaches onOKClick. If a callback is never
        // called, onOKClick is not reached.
        List<DialogGate> gates = shownGates();
        for (int i = startIdx; i < gates.size(); i++) {
            if (!gates.get(i).isConfirmed()) {
                final int next = i + 1;
                gates.get(i).confirm(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        runDialogGates(onOKClick, dialog, which, next);
                    }
                });
                return;
            }
        }
        onOKClick.onClick(dialog, which);
    }

    /** The answers of the shown questions; hidden ones take their field from record, or the data source when null. */
    public JSONObject collectResponses(StringResolver record) {
        // A record given here overrides the data source for hidden questions. Null answers from
        // headers and info are skipped, and questions hidden by conditions are left out.
        JSONObject result = new JSONObject();
        try {
            JSONObject responses = new JSONObject();
            for (Field f : fields) {
                if (f.key == null || !f.isShown()) continue;
                Object value = f.value(record != null ? record : source);
                if (value != null) responses.put(f.key, value);
            }
            result.put("name", scenarioName);
            result.put("responses", responses);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** A photo or signature file taken for the question key; a signature replaces the earlier one. */
    public void addPhoto(String key, String fileName, boolean isSignature) {
        // An unknown key or a question that is not a photo or signature does nothing. A file
        // already listed is not added twice.
        Field f = findField(key);
        if (f == null || f.photoNames == null) return;
        if (isSignature) f.photoNames.clear();
        if (!f.photoNames.contains(fileName)) f.photoNames.add(fileName);
        f.text.setText(String.valueOf(f.photoNames.size()));
        onAnswerChanged();
    }

    /** A photo of the question key deleted in the photo list. */
    public void removePhoto(String key, String fileName) {
        Field f = findField(key);
        if (f == null || f.photoNames == null) return;
        // Removes one occurrence. A name that is not listed leaves the list unchanged, but the
        // counter is redrawn and the change is still reported.
        f.photoNames.remove(fileName);
        f.text.setText(String.valueOf(f.photoNames.size()));
        onAnswerChanged();
    }

    public ArrayList<String> getPhotoNames() {
        // Files of every photo and signature question, in question order, whether shown or not.
        ArrayList<String> names = new ArrayList<>();
        for (Field f : fields) {
            if (f.photoNames != null) names.addAll(f.photoNames);
        }
        return names;
    }

    public void setScanValue(String key, String value) {
        Field f = findField(key);
        // setText fires the text watcher, so the scan also reruns visibility and calls the action
        // listener.
        if (f != null && f.edit != null) f.edit.setText(value);
    }

    /** The goods of the host screen may have changed through a goods scenario. */
    public void notifyMarchandiseAdapters() {
        // The host's étape list is redrawn before this form is refreshed from the data source.
        if (context instanceof EtapeHost && ((EtapeHost) context).getEtapeList() != null) {
            ((EtapeHost) context).getEtapeList().notifyDataSetChanged();
        }
        refreshQueryViews();
    }

    /** Shows the data source's current values again, and the conditions that depend on them. */
    public void refreshQueryViews() {
        // Only info texts are read again. Text fields prefilled from a field keep what they hold.
        for (Field f : fields) {
            if ("info".equals(f.type)) f.text.setText(resolveValue(f.question.optString("field")));
        }
        refreshPackaging();
        updateVisibility();
    }

    /** An NFC tag read by the host: its text, or else its id, goes into the focused or first nfc question. */
    private void onNfcRead(Pair<?, ?> tag) {
        // Picks the first shown nfc question, replaced by a later one only if that one has focus.
        // Example: nfc questions A and B with B focused give B. nfc questions fall into the text
        // branch, so edit is set.
        Field target = null;
        for (Field f : fields) {
            if ("nfc".equals(f.type) && f.isShown() && (target == null || f.edit.hasFocus())) target = f;
        }
        if (target != null) {
            Object text = tag.second;
            target.edit.setText(text != null && !"".equals(text) ? text.toString() : String.valueOf(tag.first));
        }
    }

    /**
     * Returns the first Field with the key. A null key never matches.
     */
    private Field findField(String key) {
        for (Field f : fields) {
            if (key != null && key.equals(f.key)) return f;
        }
        return null;
    }

    /**
     * Example: the source gives "" and alternateSource is on with a fallback set, so the
     * fallback's value is used. A null from both sources becomes "".
     */
    private String resolveValue(String name) {
        String value = source != null ? source.resolve(name) : null;
        if (alternateSource && fallbackSource != null && (value == null || value.isEmpty())) {
            value = fallbackSource.resolve(name);
        }
        return value != null ? value : "";
    }

    /** The étape the form is about: the data source, or else the host screen's current étape. */
    private Etape currentEtape() {
        // Used for conditions and for the photo list; null when neither the source nor the host's
        // current record is an Etape.
        if (source instanceof Etape) return (Etape) source;
        if (context instanceof EtapeHost && ((EtapeHost) context).getCurrentRecord() instanceof Etape) {
            return (Etape) ((EtapeHost) context).getCurrentRecord();
        }
        return null;
    }

    private Activity getActivity() {
        // An EtapeHost's own activity comes first; otherwise the context itself when it is an
        // Activity, else null.
        if (context instanceof EtapeHost) return ((EtapeHost) context).getActivity();
        return context instanceof Activity ? (Activity) context : null;
    }
}
