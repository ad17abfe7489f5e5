/*
 * Shows the merchandise of one step (Etape) as list rows whose layout comes from a model file
 * parsed at run time, and lets the user record an event on an item. getView builds or reuses a
 * LayoutInflater2 and hands its view map to bindRowViews. bindRowViews fills the fields, colours
 * values changed from the web, and sets the event button and event fields from the step's state.
 * The event button opens chooseEvent, which builds the choice from the event table and the goods
 * model configuration and passes the chosen code to the hosting EtapeActivity. The callback it
 * passes calls notifyDataSetChanged, so the rows are bound again.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.EtapeActivity;
import calnevio.truckaccess.activities.SaisieEtapeActivity;
import calnevio.truckaccess.model.Event;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.LayoutInflater2;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.RuleConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAdapter extends ArrayAdapter<Merchandise> {

    private Context context;
    /**
     * Set only when the context is an EtapeActivity; chooseEvent does nothing without it.
     */
    private EtapeActivity host;

    private Etape step;

    /**
     * Goods model configuration bound to the step. It supplies the configured event list, and when
     * the event button is tapped it is given the tapped item as provider.
     */
    private RuleConfig helper;

    public GoodsAdapter(Context context, List<Merchandise> goods, Etape step) {
        super(context, 0, goods);
        this.step = step;
        this.context = context;

        if (context instanceof EtapeActivity) {
            host = (EtapeActivity)context;
        }

        // Load the goods model
        helper = ModelManager.loadModelConfig(context, ModelManager.ModelType.fromKey("MODELE_MARCHANDISE"));
        helper.setRecord(step);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater2 layoutInflater = null;

        // A new row parses the model file chosen for this step and item. The parsed inflater is
        // kept as the view's tag, so a recycled row reuses its view map without parsing again. A
        // recycled row therefore keeps the layout parsed for the item it was first built for.
        if(convertView == null){

            // load the model file
            layoutInflater = new LayoutInflater2(context, ModelManager.ModelType.Marchandise);

            final String modelFileName = ModelManager.findModelFile(context, ModelManager.ModelType.Marchandise, step, this.getItem(position));
            final InputStream assetIs = ModelManager.openModelFile(context, ModelManager.ModelType.Marchandise, modelFileName);
            try {
                layoutInflater.parse(assetIs);
                assetIs.close();
                convertView = layoutInflater.getRootView();
                convertView.setTag(layoutInflater);
            } catch (IOException e) {
                e.printStackTrace();
                layoutInflater = null;
            }
        }
        else {
            layoutInflater = (LayoutInflater2)convertView.getTag();
        }

        // No inflater means either a failed parse or a recycled view without a tag, such as the
        // error TextView below; such a view is returned unbound. If the parse failed before a root
        // view existed, a TextView with the load-error message is returned for the row.
        if (layoutInflater == null) {
            if (convertView != null) {
                return convertView;
            }
            else {
                TextView textView = new TextView(context);
                textView.setText(context.getString(R.string.impossible_charger_modele));
                return textView;
            }
        }

        bindRowViews(position, convertView, layoutInflater);

        return convertView;
    }


    /**
     * Binds in this order: field values, change colours, the checked flag, then the event views.
     * Each view in the map is keyed by a name, and that same name is resolved on the item to get
     * its value.
     */
    private void bindRowViews(int position, View convertView, LayoutInflater2 layoutInflater2) {

        final Merchandise merch = this.getItem(position);

        final HashMap<String, View> viewsById = layoutInflater2.getViewsById();

        // mise à jour des composants graphiques
        for (String key : viewsById.keySet()) {
            final View view = viewsById.get(key);
            if(view instanceof TextView) {
                // An empty value empties the view, which is recycled from another row.
                ((TextView)view).setText(merch.resolve(key));
            }
            else if (view instanceof ImageView) {
                ((ImageView)view).setImageResource(merch.getIconResource(key));
            }
        }

        // get old values
        JSONObject oldValues = null;
        // MARCH_OLDVALUES holds a JSON object of the fields' previous values. An empty string or
        // the text null means no changes, and oldValues then stays null.
        try {
            String oldValuesStr = this.getItem(position).resolve("MARCH_OLDVALUES");
            if (oldValuesStr != null && !oldValuesStr.equals("") && !oldValuesStr.equals("null")) {
                oldValues = new JSONObject(oldValuesStr);
            }
        } catch (Exception e) {
            // unreadable old values are ignored
        }

        // récuperer l'état de vérification du marchandise
        String etatFromWebChecked = merch.resolve("MARCH_ETAT_FROM_WEB_CHECKED");
        // récuperer l'état du marchandise (état du marchandise du web)
        String etatFromWeb = merch.resolve("MARCH_ETAT_FROM_WEB");

        //////////// ajouter les couleurs pour les champ qui ont été modfier à partir du web///////////////////
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Text goes red when the item was deleted on the web (SUPPR) or when its key has a
        // non-empty previous value. Otherwise the text takes the view's hint colours, which also
        // resets the colour of a recycled row. For example, old values {"MARCH_QTE":"3"} turn only
        // the view keyed MARCH_QTE red.
        for (String key : viewsById.keySet()) {

            final View view = viewsById.get(key);

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView != null) {
                    try {
                        if ("SUPPR".equals(etatFromWeb)) {
                            textView.setTextColor(Color.parseColor("#FF0000"));
                        } else if (oldValues != null && oldValues.has(key) && !oldValues.getString(key).equals("")) {
                            textView.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            textView.setTextColor(textView.getHintTextColors());
                        }
                    } catch (Exception e) {
                        // If an old value cannot be read, the text falls back to the hint colours.
                        textView.setTextColor(textView.getHintTextColors());
                    }
                }
            }
        }

        // When a row whose web state and checked flag are both non-empty is bound, the item is
        // marked checked, so the flag becomes YES once the row has been shown.
        if (!"".equals(etatFromWeb) && !"".equals(etatFromWebChecked)) {
            if (!"YES".equals(etatFromWebChecked)) {
                merch.markEtatChecked("YES");
            }
        }

        new BitmapDrawable();

        if (step != null)
        {
            // Looks up the event already recorded for this item through the item's original id.
            // Whether it exists decides which of the button and the event fields are shown.
            Event officialEvent = step.findGroupByRef(merch.resolve("MARCH_ID_ORIG"));

            ImageView eventBtn = (ImageView)viewsById.get("BT_EVT");
            if (eventBtn != null) {
                // Visibility is reset first because the row may be recycled. A read-only step
                // hides the button; an item that already has an event gets the button hidden and
                // disabled, with its listener removed.
                eventBtn.setVisibility(View.VISIBLE);
                if (step.isReadOnly()) {
                    eventBtn.setVisibility(View.GONE);
                }
                else if (officialEvent != null) {
                    eventBtn.setOnClickListener(null);
                    eventBtn.setVisibility(View.GONE);
                    eventBtn.setEnabled(false);
                }
                else {
                    // Step state 4, or a step deleted on the web, leaves the button visible but
                    // disabled and tinted with the disabled colour. Otherwise a tap binds the item
                    // to the model helper and opens the event choice.
                    if (step.getState() == 4 || "SUPPR".equals(step.resolve("ET_ETAT_FROM_WEB"))) {
                        eventBtn.setEnabled(false);
                        eventBtn.setColorFilter(context.getResources().getColor(R.color.disabled));
                    } else {
                        eventBtn.setEnabled(true);
                        eventBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                helper.setProvider(merch);
                                chooseEvent("MARCHANDISE", merch);
                            }
                        });
                    }
                    // masquer les vignettes si pas de privilege
                    if (!step.isCurrentUserCorresp()) {
                        // This check runs after the state check, so a user who is not the step's
                        // correspondent never gets the button, even when the step would enable it.
                        eventBtn.setEnabled(false);
                        eventBtn.setOnClickListener(null);
                        eventBtn.setVisibility(View.GONE);
                    }
                }
            }

            // EVT_CODE and EVT_LIB show the recorded event's code and its label from EventTable
            // only when the step is editable and an event exists; otherwise they are hidden.
            TextView evt_code = (TextView)viewsById.get("EVT_CODE");
            if (evt_code != null) {
                evt_code.setVisibility(View.VISIBLE);
                if (step.isReadOnly()) {
                    evt_code.setVisibility(View.GONE);
                }
                else if (officialEvent != null) {
                    evt_code.setVisibility(View.VISIBLE);
                    evt_code.setText(officialEvent.state);
                }
                else {
                    evt_code.setVisibility(View.GONE);
                }
            }

            TextView evt_code_lib = (TextView)viewsById.get("EVT_LIB");
            if (evt_code_lib != null) {
                evt_code_lib.setVisibility(View.VISIBLE);
                if (step.isReadOnly()) {
                    evt_code_lib.setVisibility(View.GONE);
                }
                else if (officialEvent != null) {
                    evt_code_lib.setVisibility(View.VISIBLE);
                    evt_code_lib.setText(EventTable.getEventLabel(officialEvent.state));
                }
                else {
                    evt_code_lib.setVisibility(View.GONE);
                }
            }

            TextView evt_info = (TextView)viewsById.get("INFOS_EVT");
            if (evt_info != null) {
                evt_info.setVisibility(View.VISIBLE);
                if (step.isReadOnly()) {
                    evt_info.setVisibility(View.GONE);
                }
                else if (officialEvent != null && officialEvent.infos != null && !"".equals(officialEvent.infos)) {
                    try {
                        String XinfosValue = "";
                        String infosLibelle = "";

                        // get infos values and libellé
                        if (evt_info.getHint().toString().split("\u00a4").length == 2) {
                            infosLibelle = evt_info.getHint().toString().split("\u00a4")[0];
                            XinfosValue = evt_info.getHint().toString().split("\u00a4")[1];

                            JSONObject infosJson = new JSONObject(officialEvent.infos);
                            String infoVal = "";
                            if (!"".equals(XinfosValue)) {
                                infoVal = infosJson.getJSONObject("responses").getString(XinfosValue);
                                if (!"".equals(infoVal)) {
                                    evt_info.setVisibility(View.VISIBLE);
                                    evt_info.setText(infosLibelle + infoVal);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    evt_info.setVisibility(View.GONE);
                }
            }
        } else {
            // Without a step only the event button is hidden; the other event views are not
            // touched.
            ImageView eventBtn = (ImageView)viewsById.get("BT_EVT");
            if (eventBtn != null) {
                eventBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers the events of the given type that may be recorded on an item. ev is the full event
     * table and events is the list configured in the goods model. Nothing happens without a host
     * activity or on a read-only step, and an empty table only shows a message.
     */
    private void chooseEvent(String type, final Merchandise merch) {
        final JSONArray ev = EventTable.loadEvents(context);
        final ArrayList<JSONObject> events = helper.getEvents();
        if (host == null) return;
        if(step.isReadOnly()) return;

        if(ev == null || ev.length() < 1) {
            DialogHelper.showMessage(context.getString(R.string.etape_evt_aucun_titre), context.getString(R.string.etape_evt_aucun_msg), context);
            return;
        }

        try {
            final SaisieEtapeActivity.ItemList items = new SaisieEtapeActivity.ItemList();
            // With no configured list, every table event whose EVT_TYPE is absent or equals type
            // is offered, in table order.
            if (events == null || events.size() < 1) {
                for (int i = 0, len = ev.length(); i < len; i++) {
                    JSONObject obj = ev.getJSONObject(i);
                    if (obj.has("EVT_TYPE") && !obj.getString("EVT_TYPE").equals(type)) continue;
                    items.addEntry(obj.getString("EVT_CODE"), obj.getString("EVT_LIB"));
                }
            }
            else {
                // Otherwise the configured events are offered in configuration order, but only
                // those found in the table with the matching type. A label in the configuration
                // overrides the table label. A table entry whose code matches but has no EVT_TYPE
                // is offered, as in the branch above.
                for (int i = 0, len = events.size(); i < len; i++) {
                    JSONObject object = events.get(i);
                    for (int j = 0, lenj = ev.length(); j < lenj; j++) {
                        JSONObject obj = ev.getJSONObject(j);
                        String code1 = obj.getString("EVT_CODE");
                        String code2 = object.getString("EVT_CODE");
                        if (code1.equals(code2) && (!obj.has("EVT_TYPE") || obj.getString("EVT_TYPE").equals(type))) {
                            String label = object.has("EVT_LIB") ? object.getString("EVT_LIB") : obj.getString("EVT_LIB");
                            items.addEntry(code2, label);
                            break;
                        }
                    }
                }
            }

            // A single candidate is launched at once without a dialog. The callback rebinds the
            // rows so the new event shows.
            if (items.size() == 1)
            {
                String keyValue = items.get(0).getKey();
                String originalId = merch.resolve("MARCH_ID_ORIG");
                host.launchScenario(keyValue, originalId, merch, false, false, false, new Runnable() {
                    @Override
                    public void run() {
                        GoodsAdapter.this.notifyDataSetChanged();
                    }
                });
                return;
            }

            // Otherwise the candidates are listed in a cancelable dialog whose only button
            // dismisses it; with no candidate the list is empty. Choosing a row launches that
            // event for the item and closes the dialog.
            final ArrayAdapter<SaisieEtapeActivity.KeyValue> adapter = new ArrayAdapter<SaisieEtapeActivity.KeyValue>(context, android.R.layout.simple_expandable_list_item_1, items);
            ListView elist2 = new ListView(context);
            elist2.setAdapter(adapter);
            elist2.setBackgroundColor(Color.WHITE);
            final CustomDialog dialog = new CustomDialog(context);
            dialog.setCustomViewWithScroll(elist2, false);
            dialog.setDialogTitle(context.getString(R.string.choisir_l_evenement));
            dialog.setCancelable(true);

            dialog.setPositiveButton(context.getString(R.string.annuler), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            elist2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String keyValue  = items.get(position).getKey();
                    String originalId = merch.resolve("MARCH_ID_ORIG");
                    host.launchScenario(keyValue, originalId, merch, false, false, false, new Runnable() {
                        @Override
                        public void run() {
                            GoodsAdapter.this.notifyDataSetChanged();
                        }
                    });

                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
