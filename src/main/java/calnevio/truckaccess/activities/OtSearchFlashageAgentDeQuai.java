/*
 * Lets a dock agent choose an OT entry for a scanned UM. When it opens, a dialog asks whether to
 * unload, load or just record the unit as seen at the dock. Closing the dialog then loads the
 * matching steps from the web service on a background task, or leaves the screen if no action was
 * picked. The loaded steps fill a list that can be narrowed by a trailer code (typed or read by
 * the camera), by destination buttons built from how often each destination appears, and by free
 * text. Tapping a row returns its ET_ID_COMMANDE and the chosen action to the caller.
 */
package calnevio.truckaccess.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import calnevio.truckaccess.CameraScanView;
import calnevio.truckaccess.R;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.PreferenceStore;

import com.google.android.flexbox.FlexboxLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtSearchFlashageAgentDeQuai extends BaseActivity {
    /**
     * The destination buttons are not in a RadioGroup, so this list is what the click handler uses
     * to keep only one of them checked.
     */
    private List<RadioButton> filterButtons;
    private FlexboxLayout departementFilterLayout;
    /**
     * Number of loaded steps per ET_DP_DEST value; it is rebuilt on every load and used to rank
     * the destination buttons.
     */
    private HashMap<String, Integer> etapeCounts;
    private OtListAdapter adapter;
    private FrameLayout loadingOverlay;
    private ListView otListView;
    private CameraScanView cameraScanView;
    private ImageButton flashButton;
    private Drawable flashIcon;
    private CustomDialog actionDialog;
    private CheckBox remorqueFilterCheckBox;
    private EditText remorqueInput;
    private EditText searchInput;

    /**
     * Set by the dialog buttons and read when the dialog is dismissed; null means no action was
     * chosen.
     */
    private FlashageAgentDeQuai.WantedAction wantedAction;

    /**
     * Back first closes the camera if it is open; otherwise it clears the action and reopens the
     * dialog, so dismissing it without a choice leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (cameraScanView.getVisibility() == View.VISIBLE) {
            hideScanner();
        }
        else {
            this.wantedAction = null;
            actionDialog.show();
        }
    }

    private void showScanner() {
        flashButton.setImageResource(R.drawable.bouton_retour_blanc);
        otListView.setVisibility(View.GONE);
        cameraScanView.setVisibility(View.VISIBLE);
        cameraScanView.startScanning();
    }

    private void hideScanner() {
        cameraScanView.stopScanning();
        cameraScanView.setVisibility(View.GONE);
        otListView.setVisibility(View.VISIBLE);

        flashButton.setImageDrawable(flashIcon);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraScanView.stopScanning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stopped the camera, so if the scanner was still on screen it is restarted here.
        if (cameraScanView.getVisibility() == View.VISIBLE) {
            showScanner();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!intent.hasExtra("EXTRA_UM")) {
            this.finish();
        }
        setContentView(R.layout.activity_ot_search_flashage_agent_de_quai);

        final String umId = intent.getStringExtra("EXTRA_UM");
        etapeCounts = new HashMap<>();
        filterButtons = new ArrayList<>();

        TextView barcodeUM = findViewById(R.id.barcodeTextView);
        remorqueInput = findViewById(R.id.remorqueCodeEditText);
        searchInput = findViewById(R.id.searchEditText);
        loadingOverlay = findViewById( R.id.loadingOverlayLayout );
        departementFilterLayout = findViewById(R.id.departementRadioButtonFlexBoxLayout);
        remorqueFilterCheckBox = findViewById(R.id.remorqueFilterCheckBox);
        otListView = findViewById(R.id.otListView);
        cameraScanView = findViewById(R.id.remorqueCameraScanView);
        flashButton = findViewById(R.id.remorqueFlashButton);

        // The original flash icon is kept here so hideScanner can restore it after showScanner
        // replaces it with the back icon.
        flashIcon = flashButton.getDrawable();
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraScanView.getVisibility() == View.GONE) {
                    showScanner();
                } else {
                    hideScanner();
                }
            }
        });

        cameraScanView.setVisibility(View.GONE);
        cameraScanView.setOnBarcodeFoundListener(new CameraScanView.OnBarcodeFoundListener() {
            @Override
            public void onBarcodeFound(String s) {
                // Only the first barcode read while the scanner is visible is used. Putting it
                // into remorqueInput triggers the text watcher, which checks the trailer box and
                // applies the filter.
                if (cameraScanView.getVisibility() == View.VISIBLE) {
                    hideScanner();
                    remorqueInput.setText(s);
                }
            }
        });

        barcodeUM.setText(umId);

        adapter = new OtListAdapter();
        otListView.setAdapter(adapter);
        otListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If ET_ID_COMMANDE is missing, the result still goes back with a null command ID.
                Object o = adapter.getItem(position);
                if (o instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject)o;
                    String etIdCommande = null;

                    try {
                        etIdCommande = jsonObj.getString("ET_ID_COMMANDE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ET_ID_COMMANDE", etIdCommande);
                    intent.putExtra("EXTRA_WANTED_ACTION", wantedAction);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // When the text watcher checks the box, this listener also fires and sets the same filter
        // first; the second call from the watcher then does nothing, because setRemorqueFilter
        // skips a value it already holds.
        remorqueFilterCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    adapter.setRemorqueFilter(remorqueInput.getText().toString());
                }
                else {
                    adapter.setRemorqueFilter((String)null);
                }
            }
        });

        remorqueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The checkbox follows the text: it is cleared when the field is empty and checked
                // as soon as there is any text.
                if (s.toString().isEmpty()) {
                    remorqueFilterCheckBox.setChecked(false);
                    adapter.setRemorqueFilter((String)null);
                }
                else {
                    remorqueFilterCheckBox.setChecked(true);
                    adapter.setRemorqueFilter(s.toString());
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty search is passed on as null, so all rows pass the text filter.
                String newString = s.toString();
                if (newString.isEmpty()) {
                    adapter.setTextFilter(null);
                }
                else {
                    adapter.setTextFilter(newString);
                }
            }
        });


        actionDialog = new CustomDialog(this);
        actionDialog.setDialogTitle("OT non retrouvé");
        actionDialog.setDialogMessage("Veuillez choisir l'action");
        actionDialog.setPositiveButton("Décharger", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                wantedAction = FlashageAgentDeQuai.WantedAction.UMD;
            }
        });
        actionDialog.setNeutralButton("Charger", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                wantedAction = FlashageAgentDeQuai.WantedAction.UMC;
            }
        });
        actionDialog.setNegativeButton("Vue à quai", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                wantedAction = FlashageAgentDeQuai.WantedAction.UMQ;
            }
        });

        // Every way of closing the dialog goes through here, and the loading overlay stays up
        // until applyEtapes hides it after a successful load.
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingOverlay.setVisibility( View.VISIBLE );

                // wantedAction is null if no button was pressed, because onBackPressed clears it
                // and it starts out null.
                if(wantedAction == null){
                    goBack();
                }else {
                    //on déclenche le chargement des étapes en asynctask
                    new LoadEtapesTask(OtSearchFlashageAgentDeQuai.this).execute(new Void[0]);
                }
            }
        });
        actionDialog.show();
    }

    /**
     * Holds the activity only through a weak reference, so the web call does not keep a closed
     * activity alive. If the activity is gone, the task cancels itself.
     */
    private static class LoadEtapesTask extends AsyncTask {

        // couplage faible!
        private WeakReference<OtSearchFlashageAgentDeQuai> activityRef;
        LoadEtapesTask(OtSearchFlashageAgentDeQuai context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected JSONObject doInBackground(Object[] params) {
            // Runs on the background thread; onPostExecute then hands the result to applyEtapes on
            // the UI thread.
            return fetchEtapes((Void[]) params);
        }


        @Override
        protected void onPostExecute(Object jsonObject) {
            applyEtapes((JSONObject)jsonObject);
        }

        protected JSONObject fetchEtapes(Void... params) {
            OtSearchFlashageAgentDeQuai activity = this.activityRef.get();
            if (activity != null) {
                // The action's enum name and the stored USER_GROUP setting are the query
                // parameters for the web service.
                JSONObject etapes = WebServiceClient.getOtsForFlashage(activity.wantedAction.name(), PreferenceStore.getSetting(activity,
                        PreferenceStore.STRING, "USER_GROUP"));
                return etapes;
            }
            else {
                cancel(true);
                return null;
            }
        }

        protected void applyEtapes(JSONObject jsonObject) {
            OtSearchFlashageAgentDeQuai activity = activityRef.get();
            if (activity == null) {
                cancel(true);
                return;
            }

            // A null response, a missing "etapes" key, or (below) an empty array all leave the
            // screen.
            if (jsonObject == null || !jsonObject.has("etapes")) {
                activity.goBack();
                return;
            }
            try {
                JSONArray etapes = jsonObject.getJSONArray("etapes");

                if (etapes.length() <= 0) {
                    activity.goBack();
                    return;
                }

                // Counts steps per destination; for example ET_DP_DEST values "75", "75", "92"
                // give {75=2, 92=1}. A step without ET_DP_DEST is logged and left out of the
                // counts.
                activity.etapeCounts.clear();

                for (int i = 0; i < etapes.length(); i++) {
                    try {
                        String dest = etapes.getJSONObject(i).getString("ET_DP_DEST");
                        if (!activity.etapeCounts.containsKey(dest)) {
                            activity.etapeCounts.put(dest, 1);
                        }
                        else {
                            Integer cnt = activity.etapeCounts.get(dest);
                            if (cnt != null) {
                                activity.etapeCounts.put(dest, cnt + 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Buttons are built before the list is filled, and the "Tous" button is checked,
                // matching the cleared destination filter set a few lines below.
                activity.buildDestinationButtons();

                activity.adapter.setEtapes(etapes);

                activity.loadingOverlay.setVisibility(View.GONE);

                // A new load resets the destination filter and keeps any text already typed in the
                // search field.
                activity.adapter.setDestinationFilter((String[])null);
                activity.adapter.setTextFilter(activity.searchInput.getText().toString());

                String lastRemorque = "";
                if (activity.wantedAction != null) switch (activity.wantedAction) {
                    case UMC:
                        lastRemorque = PreferenceStore.getSetting(activity, PreferenceStore.STRING, "FLASHAGE_QUAI_CHARGE_LAST_REMORQUE");
                        break;
                    case UMD:
                        lastRemorque = PreferenceStore.getSetting(activity, PreferenceStore.STRING, "FLASHAGE_QUAI_DECHARGE_LAST_REMORQUE");
                        break;
                    case UMQ:
                        lastRemorque = PreferenceStore.getSetting(activity, PreferenceStore.STRING, "FLASHAGE_QUAI_CHARGE_LAST_REMORQUE");
                        break;
                }
                // Restores the last trailer code saved for this action; the text watcher then
                // turns this into the trailer filter.
                activity.remorqueInput.setText(lastRemorque);


            } catch (JSONException ex) {
                ex.printStackTrace();
                activity.goBack();
            }

        }
    }

    /**
     * Rebuilds the filter bar: a "Tous" button with no destination filter, one button for each of
     * the ten most frequent destinations in alphabetical order, and an "Autres" button covering
     * all the others.
     */
    private void buildDestinationButtons() {
        filterButtons.clear();
        departementFilterLayout.removeAllViews();

        addFilterButton("Tous", null);


        List<Map.Entry<String, Integer>> destinationList = new ArrayList<>(etapeCounts.entrySet());
        Collections.sort(destinationList, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
                // Sorts by count, highest first. Collections.sort is stable, so among destinations
                // with equal counts the HashMap's iteration order decides which ones make the top
                // ten.
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });

        List<String> mostCommon = new ArrayList<>();
        List<String> leastCommon = new ArrayList<>();
        // For example, 12 destinations give 10 single buttons plus "Autres" holding the 2 least
        // frequent.
        int count = 10;
        for (Map.Entry<String, Integer> entry : destinationList) {
            if (count > 0) {
                mostCommon.add(entry.getKey());
                count--;
            }
            else {
                leastCommon.add(entry.getKey());
            }
        }



        Collections.sort(mostCommon);
        for (String s : mostCommon) {
            addFilterButton(s, new String[]{s});
        }

        if (!leastCommon.isEmpty()) {
            addFilterButton("Autres", leastCommon.toArray(new String[leastCommon.size()]));
        }


        // Index 0 is always the "Tous" button, because it is added first.
        filterButtons.get(0).setChecked(true);
    }

    private void addFilterButton(String text, final String[] destValue) {
        RadioButton radioButton = new RadioButton( new ContextThemeWrapper(this, R.style.buttonFiltre) );
        radioButton.setText(text);
        radioButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22 );
        radioButton.setBackgroundResource( R.drawable.button_filtre );
        radioButton.setTextColor(0xFFFFFFFF);
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setPadding( (int)dpToPx(10), (int)dpToPx(3), (int)dpToPx(10), (int)dpToPx(3) );

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.setMargins( 0, (int)dpToPx(5), (int)dpToPx(5), 0 );
        radioButton.setLayoutParams(params);

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons live in a FlexboxLayout rather than a RadioGroup, so the others are
                // unchecked by hand. A null destValue (the "Tous" button) clears the destination
                // filter.
                for (RadioButton button : filterButtons) {
                    if (button != v) {
                        button.setChecked(false);
                    }
                }
                adapter.setDestinationFilter(destValue);
            }
        });

        departementFilterLayout.addView(radioButton);
        filterButtons.add(radioButton);
    }

    /**
     * Scales by densityDpi / 160 and rounds, using the system display metrics; for example 10 dp
     * at 480 dpi gives 30 px.
     */
    public static float dpToPx(float dp) {
        return (float) Math.round(
                dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Holds the full step array and shows only the rows that pass all three filters at once. Each
     * setter reapplies the filters, and applyFilters notifies the ListView.
     */
    private class OtListAdapter extends BaseAdapter {
        private JSONArray etapes;
        private List<JSONObject> filteredItems;
        /**
         * JSON keys the text search looks in. They are collected in bindRow from the tags of the
         * row's TextViews, so the search only covers keys that have already appeared in a bound
         * row.
         */
        private ArrayList<String> searchableKeys;
        private String remorqueFilter = null;
        private String[] destinationFilter = null;
        private String textFilter = null;

        OtListAdapter() {
            super();
            this.filteredItems = new ArrayList<>();
            this.etapes = new JSONArray();
            this.searchableKeys = new ArrayList<>();
        }

        void setEtapes(JSONArray newEtapes) {
            this.etapes = newEtapes;
            applyFilters();
        }

        /**
         * Rebuilds filteredItems from etapes. The trailer and text filters match case-insensitive
         * substrings; the destination filter needs an exact ET_DP_DEST in the list. A null or
         * empty filter lets every row through.
         */
        private void applyFilters(){
            this.filteredItems.clear();
            List<String> destinationList = null;
            if (this.destinationFilter != null) {
                destinationList = Arrays.asList(this.destinationFilter);
            }
            String searchTerm = null;
            if (this.textFilter != null) {
                searchTerm = this.textFilter.toLowerCase();
            }
            String remorqueBC = null;
            if (this.remorqueFilter != null) {
                remorqueBC = this.remorqueFilter.toLowerCase();
            }

            for(int i = 0; i < etapes.length(); i++){
                try {
                    JSONObject currentEtape = etapes.getJSONObject(i);
                    //remorque
                    boolean removeFromResults = false;
                    // With an active trailer filter, a step without ET_REMORQUE throws and is
                    // dropped; a code "ab" matches "XAB12".
                    if(remorqueBC!=null && !remorqueBC.isEmpty() && !currentEtape.getString("ET_REMORQUE").toLowerCase().contains(remorqueBC))
                        removeFromResults = true;

                    //Destination
                    if(!removeFromResults){
                        // A step without ET_DP_DEST is also dropped when a destination filter is
                        // active.
                        if(destinationList != null && destinationList.size() > 0 && !destinationList.contains(currentEtape.getString("ET_DP_DEST")))
                            removeFromResults = true;
                    }

                    //textual search bar, on the keys shown in the rows
                    if(!removeFromResults && searchTerm != null && !searchTerm.isEmpty() ){
                        // Keys the step does not have are skipped, so the search can only match
                        // keys the step actually contains.
                        boolean found = false;
                        for (String key : this.searchableKeys) {
                            if (currentEtape.has(key) && currentEtape.getString(key).toLowerCase().contains(searchTerm)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            removeFromResults = true;
                    }




                    if (!removeFromResults) {
                        this.filteredItems.add(currentEtape);
                    }
                }catch(JSONException jsonexc){
                    jsonexc.printStackTrace();
                }
            }

            //on notifie l'adapter d'un changement de dataset
            notifyDataSetChanged();

        }

        @Override
        public int getCount(){ return this.filteredItems.size(); }

        @Override
        public Object getItem(int position) { return this.filteredItems.get(position); }

        @Override
        public long getItemId(int position) {
            // The ID is the row's position in the filtered list, not anything taken from the step
            // data.
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            Object rowItem = getItem(position);
            // A recycled row is reused only if it is a ViewGroup; otherwise item_ot_flash_quai is
            // inflated.
            ViewGroup view = (convertView instanceof ViewGroup)
                    ? (ViewGroup) convertView
                    : (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.item_ot_flash_quai, parent, false);

            bindRow(view, rowItem instanceof JSONObject ? (JSONObject) rowItem : null);

            return view;
        }

        /**
         * Walks the row's view tree recursively. Each TextView whose tag is a non-empty String
         * shows the JSON value with that key and records the key for the text search. A missing
         * key hides that TextView.
         */
        private void bindRow(ViewGroup row, JSONObject otData) {
            int child_count = row.getChildCount();
            String searchTerm = null;
            if (this.textFilter != null) {
                searchTerm = this.textFilter.toLowerCase();
            }
            String remorqueCode = null;
            if (this.remorqueFilter != null) {
                remorqueCode = this.remorqueFilter.toLowerCase();
            }

            for (int k = 0; k < child_count; k++) {
                View v = row.getChildAt(k);
                if (v instanceof TextView) {
                    TextView text = (TextView) v;
                    Object tagObj = text.getTag();
                    String tag = tagObj instanceof String ? (String) tagObj : null;
                    if (tag != null && !tag.isEmpty()) {
                        if (!this.searchableKeys.contains(tag)) {
                            this.searchableKeys.add(tag);
                        }
                        try {
                            String strValue = otData.getString(tag);
                            // Only the trailer column also highlights the trailer filter; the
                            // other columns highlight only the search term.
                            if (tag.equals("ET_REMORQUE")) {
                                bindText(text, strValue, new String[]{searchTerm, remorqueCode});
                            } else {
                                bindText(text, strValue, new String[]{searchTerm});
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            text.setText("");
                            if (text.getVisibility() != View.GONE) {
                                text.setVisibility(View.GONE);
                            }
                        }

                    }
                } else if (v instanceof ViewGroup) {
                    ViewGroup grp = (ViewGroup) v;
                    bindRow(grp, otData);
                }
            }
        }

        /**
         * Hides the view if the value is empty. Otherwise it shows the value with a yellow
         * background over the first case-insensitive match of each term, and makes the view
         * visible again, since recycled rows may have hidden it.
         */
        private void bindText(TextView text, String str, String[] terms) {
            try {
                if (str.isEmpty()) {
                    text.setText("");
                    if (text.getVisibility() != View.GONE) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    List<Pair<Integer, Integer>> indexes = new ArrayList<>();
                    for (String term : terms) {
                        if (term != null && !term.isEmpty()) {
                            // Only the first match is marked; for example, "Paris Nord" with the
                            // term "nor" gets a span from 6 to 9.
                            int index = str.toLowerCase().indexOf(term);
                            if(index >= 0) {
                                indexes.add(new Pair<>(index, index + term.length()));
                            }
                            else {
                                text.setText(str);
                            }
                        }
                    }
                    // If no term matches, the text is set without spans, so highlights left over
                    // from a recycled row are cleared.
                    if (indexes.size() > 0) {
                        SpannableString mSpannableText = new SpannableString(str);
                        for (Pair<Integer, Integer> pair : indexes) {
                            mSpannableText.setSpan(
                                    new BackgroundColorSpan(0xFFFFFF00),
                                    pair.first,
                                    pair.second,
                                    0);
                        }
                        text.setText(mSpannableText, TextView.BufferType.SPANNABLE);
                    }
                    else {
                        text.setText(str);
                    }

                    if (text.getVisibility() != View.VISIBLE) {
                        text.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception exc) {
                // Any failure while binding hides the view instead of showing partial text.
                exc.printStackTrace();
                text.setText("");
                if (text.getVisibility() != View.GONE) {
                    text.setVisibility(View.GONE);
                }
            }
        }

        void setRemorqueFilter(String remorqueFilter) {
            // Reapplies only when the value changes; a null value always reapplies.
            if(remorqueFilter == null || !remorqueFilter.equals(this.remorqueFilter)) {
                this.remorqueFilter = remorqueFilter;
                applyFilters();
            }
        }

        void setDestinationFilter(String[] destinationFilter) {
            // Always reapplies, even when the array is the same, because arrays are stored by
            // reference and not compared.
            this.destinationFilter = destinationFilter;
            applyFilters();
        }

        void setTextFilter(String textFilter) {
            // Like the trailer filter, this reapplies only when the text changes or when it is
            // cleared with null.
            if (textFilter == null || !textFilter.equals(this.textFilter)) {
                this.textFilter = textFilter;
                applyFilters();
            }
        }
    }
}
