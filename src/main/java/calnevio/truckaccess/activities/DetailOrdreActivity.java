/*
 * Shows the detail screen for one delivery order and lets the dock worker mark it conform,
 * reserved or non-conform, which is stored as a local event. onCreate reads the "COMMAND" delivery
 * and the "MODE" extra, binds the rule config to the delivery, wires buttons and icons, inflates
 * the model-driven detail layout, then stacks a packaging section and a handling-unit quantity
 * section below it. A status button resolves an event code, from the rule config or else from a
 * mode-based default, and runScenario either records it at once or opens a ScenarioDialogActivity
 * whose answers are recorded when validated. The dialog is kept in a field so onResume and
 * onActivityResult can push a refresh, photos, scanned barcodes or a replacement delivery into it.
 * recordEvent clears temporary events, writes the new one (as a "_TEMP" event when postponed),
 * schedules a sync, returns RESULT_OK with "newEvent" and closes the screen.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.GoodsAdapter;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.model.StringResolver;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.CommonDataLoader;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.JsonUtils;
import calnevio.truckaccess.tools.KeyValuePair;
import calnevio.truckaccess.tools.LayoutInflater2;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.RuleConfig;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.ScenarioDialogActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailOrdreActivity extends BaseActivity implements EtapeHost
{
    /**
     * Maps packaging code to its label, read from the common data "emballages" array in onCreate
     * before either section that uses it is built; it stays empty when that data is absent, and a
     * JSONException part way keeps the entries read so far.
     */
    private HashMap<String, String> packagingNames;
    private ImageView inProgressIcon;
    private TextView mqtLabel;
    private TextView nokLabel;
    private TextView okLabel;
    private View mqtButton;
    private View nokButton;
    private View okButton;
    private ImageView statusIcon;
    /**
     * The order on display; onActivityResult swaps in the delivery returned by the barcode screen.
     */
    private Delivery delivery;
    private List<Merchandise> merchandises;
    /**
     * Read from the MODE extra only when present; it picks the default event codes (CHARGEMENT,
     * ENLEVEMENT_CLIENT, DECHARGEMENT, ARRIVAGE) and whether the scenario dialog offers the wait
     * button.
     */
    private String mode;
    /**
     * Rule config of the Ordre model bound to the delivery; passed to getConformCode,
     * getReservedCode and getNonCode to get the configured codes for the three statuses.
     */
    private RuleConfig statusHelper;
    /**
     * Set only when the packaging section has at least one line; the quantity section anchors
     * below it, or below layoutContent when it stays null.
     */
    private LinearLayout palletLayout;
    /**
     * Last dialog opened by runScenario, null until then; it is not reset when the dialog closes,
     * so every reader also checks isShowing.
     */
    private ScenarioDialogActivity scenarioDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_ordre);

        delivery = getIntent().getParcelableExtra("COMMAND");
        if (getIntent().hasExtra("MODE")) {
            mode = getIntent().getStringExtra("MODE");
        }

        // The order matters: bindViews reads event codes through statusHelper, so the record is
        // set first; updateStatusIcon and loadDetailLayout use the icon views that bindViews looks
        // up.
        this.statusHelper = ModelManager.loadModelConfig(this, ModelManager.ModelType.Ordre);
        this.statusHelper.setRecord(delivery);
        bindViews();
        updateStatusIcon();
        loadDetailLayout();
        merchandises = delivery.getItems();

        // Reopens the scenario of the order's last recorded event right away; launchStatusScenario
        // does nothing when the order has no event.
        if (getIntent().hasExtra("REOPEN_SCENARIO"))
        {
            launchStatusScenario();
        }

        packagingNames = new HashMap<>();
        try {
            JSONObject common = CommonDataLoader.loadCommonData(this);
            if (common != null && common.has("emballages")) {
                JSONArray emb = common.getJSONArray("emballages");
                for (int i=0; i<emb.length(); i++) {
                    JSONObject o = emb.getJSONObject(i);
                    String code = o.getString("code");
                    String lib = o.getString("lib");
                    packagingNames.put(code,lib);
                }
            }
        } catch(JSONException e) { /* no common data */ }

        // Must run before addQuantitySection, which places its block below palletLayout when this
        // call has set it.
        addPackagingSection();
        addQuantitySection();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes an open scenario dialog when the screen comes back to the front, for example
        // after the camera or scanner screen returns.
        ScenarioDialogActivity dialog = getScenarioDialog();
        if (dialog!=null && dialog.isShowing()) {
            dialog.refresh();
        }
    }

    /**
     * Parses the Ordre model with LayoutInflater2, adds its root view to detailLayout and fills
     * every TextView it declares with the delivery value resolved from that view's id. An
     * IOException is only printed, and whatever root view the inflater holds is still added.
     */
    private void loadDetailLayout()
    {
        LayoutInflater2 layoutInflater = new LayoutInflater2(getApplicationContext(), ModelManager.ModelType.Ordre);
        layoutInflater.setDefaultTextColor(Color.DKGRAY);
        try {
            InputStream is = ModelManager.openModel(this, ModelManager.ModelType.Ordre);
            layoutInflater.parse(is);
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        RelativeLayout detailLayout = (RelativeLayout)findViewById(R.id.detailLayout);
        View view = layoutInflater.getRootView();
        // Both sections added later refer to this id with RelativeLayout.BELOW, so the id is
        // required for them to sit under the model layout.
        view.setId(R.id.layoutContent);
        detailLayout.addView(view);
        // The inflated view is added after the icons in the layout, so it would draw over them
        // without moving them back to the front.
        statusIcon.bringToFront();
        inProgressIcon.bringToFront();
        HashMap<String, View> map = layoutInflater.getViewsById();
        // Each key is the id given in the model, and it is used as a field name; a TextView whose
        // id is a field name shows that field's resolved value, and views of other types are left
        // as inflated.
        for (String id : map.keySet()) {
            View stub = map.get(id);
            if (stub instanceof TextView) {
                ((TextView)stub).setText(delivery.resolve(id));
            }
        }
    }

    /**
     * Builds the "Emballages TMS" block from the order's CHLIB_EMBALLAGES field, one line per code
     * and quantity pair, and adds it below the model layout only when there is at least one pair.
     */
    private void addPackagingSection() {
        RelativeLayout detailLayout = (RelativeLayout)findViewById(R.id.detailLayout);
        LinearLayout relGroupe = new LinearLayout(DetailOrdreActivity.this);
        relGroupe.setId(R.id.layoutPalPointe);
        relGroupe.setOrientation(LinearLayout.VERTICAL);
        relGroupe.setPadding(0, 0, 0, 10);



        // JsonUtils.parseKeyValues splits the field using "|" between entries and ";" between key
        // and value, and the pairs it returns are read as code and quantity.
        SaisieEtapeActivity.ItemList lines = JsonUtils.parseKeyValues(delivery.resolve("CHLIB_EMBALLAGES"), "\\|", ";");

        LinearLayout texteViewPointe = new LinearLayout(this);
        texteViewPointe.setOrientation(LinearLayout.HORIZONTAL);


        TextView palText_Pointe = new TextView(new ContextThemeWrapper(this, R.style.buttonPrimary), null, R.style.buttonPrimary);
        LinearLayout.LayoutParams labelPointe = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelPointe.setMargins(0, 20, 0, 1);
        palText_Pointe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        palText_Pointe.setPadding(10, 10, 10, 10);
        palText_Pointe.setLayoutParams(labelPointe);

        palText_Pointe.setText("Emballages TMS : ");

        LinearLayout pointeLayout = new LinearLayout(this);
        pointeLayout.setOrientation(LinearLayout.VERTICAL);
        pointeLayout.setPadding(20, 20, 5, 5);

        for(KeyValuePair pair : lines)    {
            String qty = (String)pair.getValue();
            String code = (String)pair.getKey();
            Log.d("EMBALLAGE",""+code + " : "+ qty);
            // The label is appended only for codes found in the common data; for example quantity
            // "2" and code "P1" labelled "Palette" give "2 P1 (Palette)", and an unknown code
            // gives "2 P1".
            if (packagingNames.containsKey(code)) code+=" ("+packagingNames.get(code)+")";
            String content = qty + " " + code ;
            final TextView codei = new TextView(this);
            codei.setText(content);
            codei.setTextColor(getResources().getColor(R.color.primary));
            pointeLayout.addView(codei);
        }
        texteViewPointe.addView(palText_Pointe);
        texteViewPointe.addView(pointeLayout);
        relGroupe.addView(texteViewPointe);

        RelativeLayout.LayoutParams relParamGroupe = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relParamGroupe.addRule(RelativeLayout.BELOW, R.id.layoutContent);
        relGroupe.setLayoutParams(relParamGroupe);
        // With no pairs the block is dropped and palletLayout stays null, so the quantity section
        // falls back to anchoring under layoutContent.
        if (lines.size()>0) {
            detailLayout.addView(relGroupe);
            palletLayout = relGroupe;
        }
    }

    /**
     * Shows the order's pallet and parcel totals, then one row per handling-unit event returned by
     * findQuaiUm for the order and the MAGASINIER_MODE value. Each row lists that event's
     * packaging counts, which are also summed per code into packCounts and shown under "Emballages
     * pointés". The whole block is added only when packCounts ends up non-empty.
     */
    private void addQuantitySection() {
        List<HashMap<String,String>>evenements = JsonUtils.valuesToList(LocalDbManager.getHelper().findQuaiUm(delivery.resolve("ET_ID_WEB"),delivery.resolve("MAGASINIER_MODE")));
        // Used as a code-to-int accumulator across all events; its key count decides whether the
        // section is shown at all.
        JSONObject packCounts = new JSONObject();
        LinearLayout relGroupeUm = new LinearLayout(this);
        relGroupeUm.setOrientation(LinearLayout.VERTICAL);
        LinearLayout texteViewUm = new LinearLayout(this);
        texteViewUm.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout groupLayoutUm = new LinearLayout(this);
        groupLayoutUm.setOrientation(LinearLayout.VERTICAL);
        TextView qtePoint = new TextView(new ContextThemeWrapper(this, R.style.buttonPrimary), null, R.style.buttonPrimary);
        LinearLayout.LayoutParams qtePointe = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qtePointe.setMargins(0, 20, 0, 1);
        qtePoint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        qtePoint.setPadding(10, 10, 10, 10);
        qtePoint.setLayoutParams(qtePointe);

        qtePoint.setText("QT\u00c9 : ");
        texteViewUm.addView(qtePoint);
        String NbPal = "";

        String NbPalOrdre = delivery.resolve("NB_PAL_POINTE");
        String NbColOrdre = delivery.resolve("NB_COL_POINTE");
        // Zero or empty counts are left out, and the separator is added only between two parts;
        // for example "4" and "12" give "4 Palette(s) / 12 Colis", "0" and "12" give "12 Colis",
        // and two empty values leave the text empty.
        if (NbPalOrdre!=null && !NbPalOrdre.equals("")&& !NbPalOrdre.equals("0")) {
            NbPal += NbPalOrdre + " Palette(s)";
        }
        if (NbColOrdre!=null && !NbColOrdre.equals("")&& !NbColOrdre.equals("0")) {
            NbPal += (!NbPal.equals("")?" / ":"")+NbColOrdre + " Colis";
        }

        TextView palText_Um = new TextView(this);
        LinearLayout.LayoutParams labelPointeUM = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelPointeUM.setMargins(0, 20, 0, 1);
        palText_Um.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        palText_Um.setTypeface(null, Typeface.BOLD);
        palText_Um.setPadding(20, 10, 20, 10);
        palText_Um.setLayoutParams(labelPointeUM);
        palText_Um.setTextColor(getResources().getColor(R.color.primary));
        palText_Um.setText(NbPal);
        texteViewUm.addView(palText_Um);

        relGroupeUm.addView(texteViewUm);
        relGroupeUm.addView(groupLayoutUm);
        // Numbering starts at 1 and follows the order of the list returned by the database helper.
        int i=0;
        for(HashMap evt : evenements)    {
            String textUm = "UM "+(++i);
            try {
                // EVT_INFOS is parsed separately here and again below, so a parse failure here
                // leaves the plain "UM n" label but does not stop the packaging part from being
                // tried.
                JSONObject evtInfos = new JSONObject((String)evt.get("EVT_INFOS"));
                if (evtInfos.has("responses")) {
                    JSONObject jresps = evtInfos.getJSONObject("responses");

                    // The unit code is prefixed with KEY_ET_ before comparing; for example UM
                    // "PAL" with NB_UM 3 gives "UM 1 : 3 Palette(s)", while any other unit code
                    // keeps the plain label.
                    if (jresps.has("UM") && jresps.has("NB_UM")) {
                        String um = "KEY_ET_"+jresps.getString("UM");
                        int nbUm = jresps.getInt("NB_UM");
                        if ("KEY_ET_PAL".equals(um)) {
                            textUm+=" : "+nbUm+" Palette(s)";
                        }
                        else if ("KEY_ET_COL".equals(um)) {
                            textUm+=" : "+nbUm+" Colis";
                        }
                    }
                    // A non-empty cumul goes in front of the label, so "5" turns "UM 1 : 3
                    // Palette(s)" into "(5) UM 1 : 3 Palette(s)".
                    if (jresps.has("cumul")&&!jresps.getString("cumul").isEmpty()) {
                        textUm="("+jresps.getString("cumul")+") "+textUm;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LinearLayout texteViewUmM = new LinearLayout(this);
            texteViewUmM.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout groupLayout_Um = new LinearLayout(this);
            groupLayout_Um.setOrientation(LinearLayout.VERTICAL);
            groupLayout_Um.setPadding(20, 20, 5, 5);

            TextView palTextM_Um = new TextView( new ContextThemeWrapper(this,R.style.buttonPrimary), null, R.style.buttonPrimary);
            LinearLayout.LayoutParams labelPointeM = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelPointeM.setMargins(0, 20, 0, 1);
            palTextM_Um.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            palTextM_Um.setPadding(10,10,10,10);
            palTextM_Um.setLayoutParams(labelPointeM);



            palTextM_Um.setText(textUm);
            texteViewUmM.addView(palTextM_Um);
            texteViewUmM.addView(groupLayout_Um);
            relGroupeUm.addView(texteViewUmM);

            // Lists the packaging counted for this unit and adds it to the totals
            try {
                JSONObject evtInfos = new JSONObject((String)evt.get("EVT_INFOS"));
                if (evtInfos.has("responses")) {
                    JSONObject jresps = evtInfos.getJSONObject("responses");
                    if (jresps.has("EMBALLAGES")) {
                        JSONObject codeEmb = jresps.getJSONObject("EMBALLAGES");
                        Iterator<String> embka = codeEmb.keys();
                        while (embka.hasNext()) {
                            String code = embka.next();
                            String number = codeEmb.getString(code);
                            String content = number+" "+ (packagingNames.containsKey(code)?code + " ("+packagingNames.get(code)+")" : code);
                            final TextView codei = new TextView(this);
                            codei.setText(content);
                            codei.setTextColor(getResources().getColor(R.color.primary));
                            groupLayout_Um.addView(codei);
                            int nb = 0;
                            try {
                                // A count that is not an integer is logged and counted as 0 in the
                                // totals, while its row still shows the raw text.
                                nb = Integer.parseInt(number);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Counts for the same code add up across events; for example "2" and
                            // "3" for P1 in two events give P1 = 5.
                            if (packCounts.has(code)) {
                                packCounts.put(code, packCounts.getInt(code) + nb);
                            }
                            else {
                                packCounts.put(code, nb);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        LinearLayout layoutUm = new LinearLayout(this);
        layoutUm.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout layout_Um = new LinearLayout(this);
        layout_Um.setOrientation(LinearLayout.VERTICAL);
        layout_Um.setPadding(20, 20, 5, 5);

        TextView textUm = new TextView( new ContextThemeWrapper(this,R.style.buttonPrimary), null, R.style.buttonPrimary);
        LinearLayout.LayoutParams labelPoi = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelPoi.setMargins(0, 20, 0, 1);
        textUm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        textUm.setPadding(10,10,10,10);
        textUm.setLayoutParams(labelPoi);
        textUm.setText("Emballages point\u00e9s");

        layoutUm.addView(textUm);
        layoutUm.addView(layout_Um);
        // groupLayoutUm was added to the section right after the header and before any event row,
        // so the totals appear between the header and the per-unit rows.
        groupLayoutUm.addView(layoutUm);
        Iterator<String> it = packCounts.keys();
        try {
        while (it.hasNext()) {
            String code = it.next();
            // getString returns the decimal text of the int stored under the code.
            String nb = packCounts.getString(code);
            String none = nb+" "+(packagingNames.containsKey(code)?code+" ("+packagingNames.get(code)+")":code);
            final TextView codei = new TextView(this);
            codei.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            codei.setTypeface(null, Typeface.BOLD);
            codei.setText(none);
            codei.setTextColor(getResources().getColor(R.color.primary));
            layout_Um.addView(codei);
        }
        } catch (JSONException e) {}
        RelativeLayout detailLayout = (RelativeLayout)findViewById(R.id.detailLayout);
        RelativeLayout.LayoutParams relParamGroupeUm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The block, header included, is shown only when some event carried packaging counts;
        // events with unit counts alone do not make it appear.
        if (packCounts.length()>0) {
            if (palletLayout!=null) {
                relParamGroupeUm.addRule(RelativeLayout.BELOW, palletLayout.getId());
            }
            else {
                relParamGroupeUm.addRule(RelativeLayout.BELOW, R.id.layoutContent);
            }
            relGroupeUm.setLayoutParams(relParamGroupeUm);
            detailLayout.addView(relGroupeUm);
        }
    }

    /**
     * Returns the EVT_LIB of the last entry whose EVT_CODE equals the code, skipping entries that
     * have an EVT_TYPE other than "ORDRE"; with no match, or after any exception such as a null
     * code, it returns what was found so far, which is "" if nothing matched.
     */
    private String findEventLabel(JSONArray liste, String code)
    {
        String str = "";
        try {
            int n = liste.length();
            for (int i = 0; i < n; i++) {
                JSONObject evt = liste.getJSONObject(i);
                if (evt.has("EVT_TYPE") && !evt.getString("EVT_TYPE").equals("ORDRE")) continue;
                if (code.equals(evt.getString("EVT_CODE"))) {
                    str = evt.getString("EVT_LIB");
                }
            }
        }
        catch (Exception e) { }
        return str;
    }

    /**
     * Looks up the status buttons, labels and icons, routes all three buttons to clickListener and
     * the in-progress icon to launchStatusScenario. It then sets each button label from the event
     * table, picks the order type, goods and child-order icons, and fills the goods list.
     */
    private void bindViews()
    {
        okButton = findViewById(R.id.detBtOK);
        nokButton = findViewById(R.id.detBtNOK);
        mqtButton = findViewById(R.id.detBtMQT);
        statusIcon = (ImageView)findViewById(R.id.ivIconStatut);
        inProgressIcon = (ImageView)findViewById(R.id.ivIconEnCours);
        okLabel = (TextView)findViewById(R.id.detBtEvtOKLib);
        nokLabel = (TextView)findViewById(R.id.detBtEvtNOKLib);
        mqtLabel = (TextView)findViewById(R.id.detBtEvtMQTLib);
        okButton.setOnClickListener(clickListener);
        nokButton.setOnClickListener(clickListener);
        mqtButton.setOnClickListener(clickListener);
        inProgressIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchStatusScenario();
            }
        });

        String okCode = delivery.getConformCode(statusHelper);
        String nokCode = delivery.getReservedCode(statusHelper);
        String mqtCode = delivery.getNonCode(statusHelper);
        // A configured code wins; otherwise the mode picks the default, with ENLEVEMENT_CLIENT
        // sharing the CHARGEMENT codes. For any other mode the code stays as returned, and its
        // label resolves to "".
        if (okCode==null || okCode.equals("")) {
            if (mode.equals("CHARGEMENT") || mode.equals("ENLEVEMENT_CLIENT")) {
                okCode = "QUAI_CCF";
            } else if (mode.equals("DECHARGEMENT")) {
                okCode = "QUAI_DCF";
            }
            else if (mode.equals("ARRIVAGE")) {
                okCode = "QUAI_MCF";
            }
        }
        if (nokCode==null || nokCode.equals("")) {
            if (mode.equals("CHARGEMENT") || mode.equals("ENLEVEMENT_CLIENT")) {
                nokCode = "QUAI_CRS";
            } else if (mode.equals("DECHARGEMENT")) {
                nokCode = "QUAI_DRS";
            }
            else if (mode.equals("ARRIVAGE")) {
                nokCode = "QUAI_MRS";
            }
        }
        if (mqtCode==null || mqtCode.equals("")) {
            if (mode.equals("CHARGEMENT") || mode.equals("ENLEVEMENT_CLIENT")) {
                mqtCode = "QUAI_NC";
            } else if (mode.equals("DECHARGEMENT")) {
                mqtCode = "QUAI_ND";
            }
            else if (mode.equals("ARRIVAGE")) {
                mqtCode = "QUAI_NM";
            }
        }
        JSONArray etapes = EventTable.loadEvents(this);
        this.okLabel.setText(findEventLabel(etapes, okCode));
        this.nokLabel.setText(findEventLabel(etapes, nokCode));
        this.mqtLabel.setText(findEventLabel(etapes, mqtCode));
        ImageView typeIcon = (ImageView)findViewById(R.id.imgChargementDechargement);
        // Only CHARGEMENT and DECHARGEMENT have their own icon; every other mode,
        // ENLEVEMENT_CLIENT and ARRIVAGE included, shows the started-state icon.
        if ("CHARGEMENT".equals(mode)) {
            typeIcon.setImageResource(R.drawable.planning_8_chargement);
        } else if ("DECHARGEMENT".equals(mode)) {
            typeIcon.setImageResource(R.drawable.planning_9_livraison);
        }
        else {
            typeIcon.setImageResource(R.drawable.planning_14_etat_commence_bleu);
        }


        String iconMarchandise=delivery.resolve("ICON_MARCHANDISE");

        final ImageView IconMarchandiseLib = (ImageView)findViewById(R.id.ivIconMarchandise);
        IconMarchandiseLib.setVisibility(View.VISIBLE);

        // An unknown goods type makes the icon INVISIBLE, so it still takes up its space in the
        // layout.
        if(iconMarchandise.equals("FRAIS")){
            IconMarchandiseLib.setImageResource(R.drawable.frais_bleu);
        }
        else if(iconMarchandise.equals("SURGELE")){
            IconMarchandiseLib.setImageResource(R.drawable.surgele_bleu);
        }
        else if(iconMarchandise.equals("COLIS")){
            IconMarchandiseLib.setImageResource(R.drawable.icon_marchandise);
        }
        else if(iconMarchandise.equals("CHAUD")){
            IconMarchandiseLib.setImageResource(R.drawable.icon_chaud);
        }
        else if(iconMarchandise.equals("DIVERS")){
            IconMarchandiseLib.setImageResource(R.drawable.icon_divers);
        }
        else if(iconMarchandise.equals("VIANDE")){
            IconMarchandiseLib.setImageResource(R.drawable.icon_viande);
        }
        else{
            IconMarchandiseLib.setVisibility(View.INVISIBLE);
        }

        ImageView IconOrdreFils = (ImageView)findViewById(R.id.ivIconOrdreFils);
        // The child-order icon is shown only when the order has a parent order id, and is removed
        // from the layout otherwise.
        if(!delivery.resolve("ET_ID_COMMANDE_PARENT").equals("")) {

            IconOrdreFils.setVisibility(View.VISIBLE);

        }
        else{
            IconOrdreFils.setVisibility(View.GONE);
        }

        ListView listM = (ListView) findViewById(R.id.listMarchandises);
        // Lists the delivery's goods; the third argument is null here.
        listM.setAdapter(new GoodsAdapter(this, delivery.getItems(), null));
    }

    /**
     * Derives the status icon from the order's dock event. A "_TEMP" suffix, which recordEvent
     * writes for postponed events, shows the in-progress icon and is stripped before matching. For
     * example "QUAI_DRS_TEMP" shows both the in-progress icon and the warning icon. Each family
     * matches the built-in codes or the configured one, and any other event hides the status icon.
     */
    private void updateStatusIcon()
    {
        boolean enCours = false;
        String quaiEvent = delivery.getQuai();
        if (quaiEvent.contains("_TEMP"))
        {
            enCours = true;
            quaiEvent = quaiEvent.replace("_TEMP", "");
        }

        inProgressIcon.setVisibility((enCours) ? View.VISIBLE : View.GONE);

        this.statusIcon.setVisibility(View.VISIBLE);
        if ((quaiEvent.equals("QUAI_CCF")) || (quaiEvent.equals("QUAI_DCF")) || (quaiEvent.equals("QUAI_MCF")) || (quaiEvent.equals(delivery.getConformCode(statusHelper))) )
        {
            this.statusIcon.setImageResource(R.drawable.valider_blanc);
        }
        else if ((quaiEvent.equals("QUAI_CRS")) || (quaiEvent.equals("QUAI_DRS")) || (quaiEvent.equals("QUAI_MRS")) || (quaiEvent.equals(delivery.getReservedCode(statusHelper))) )
        {
            this.statusIcon.setImageResource(R.drawable.panneau_attention_blanc);
        }
        else if ((quaiEvent.equals("QUAI_NC")) || (quaiEvent.equals("QUAI_ND")) || (quaiEvent.equals("QUAI_NM")) || (quaiEvent.equals(delivery.getNonCode(statusHelper))))
        {
            this.statusIcon.setImageResource(R.drawable.signature_supprimer);
        }
        else
        {
            this.statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reopens the scenario for the order's last event, if any, with "_TEMP" removed; for example
     * "QUAI_CRS_TEMP" runs "QUAI_CRS". EVT_NB_PAL_TEMP maps to the conform code for step type C, L
     * or M; for any other type it ends up as "EVT_NB_PAL".
     */
    private void launchStatusScenario()
    {
        HashMap<String,String> lastEvt = LocalDbManager.getHelper().findLastEvtForEtape(delivery.resolve("ET_ID_WEB"),true);
        String status = "";
        if (lastEvt!=null) {
            status = lastEvt.get("EVT_ETAT");
            if (status.equals("EVT_NB_PAL_TEMP")) {
                String typeEtape = delivery.resolve("ET_TYPE");
                if (typeEtape.equals("C")) {
                    status = "QUAI_CCF";
                } else if (typeEtape.equals("L")) {
                    status = "QUAI_DCF";
                }
                else if (typeEtape.equals("M")) {
                    status = "QUAI_MCF";
                }
            }
            runScenario(status.replace("_TEMP", ""));
        }
    }

    /**
     * Maps the pressed button to a configured code or a mode default; only the three status
     * buttons are registered with this listener, in bindViews.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String code = "";
            switch (v.getId()) {
                case R.id.detBtMQT:
                    code = delivery.getNonCode(statusHelper);
                    if ((code==null) || (code.isEmpty())) {
                        // Unlike the label defaults in bindViews, every mode other than
                        // DECHARGEMENT and ARRIVAGE falls back to the loading codes here, and the
                        // same holds for the other two buttons.
                        if (mode.equals("DECHARGEMENT")) {
                            code = "QUAI_ND";
                        }
                        else if (mode.equals("ARRIVAGE")) {
                            code = "QUAI_NM";
                        }
                        else {
                            code = "QUAI_NC";
                        }
                    }
                    break;

                case R.id.detBtNOK:
                    code = delivery.getReservedCode(statusHelper);
                    if ((code==null) || (code.isEmpty())) {
                        if (mode.equals("DECHARGEMENT")) {
                            code = "QUAI_DRS";
                        }
                        else if (mode.equals("ARRIVAGE")) {
                            code = "QUAI_MRS";
                        }
                        else {
                            code = "QUAI_CRS";
                        }
                    }
                    break;

                case R.id.detBtOK:
                    code = delivery.getConformCode(statusHelper);
                    if ((code==null) || (code.isEmpty())) {
                        if (mode.equals("DECHARGEMENT")) {
                            code = "QUAI_DCF";
                        }
                        else if (mode.equals("ARRIVAGE")) {
                            code = "QUAI_MCF";
                        }
                        else {
                            code = "QUAI_CCF";
                        }
                    }
                    break;

                default:
                    break;
            }
            runScenario(code);
        }
    };

    /**
     * Looks up the scenario tied to the event code; with no scenario, or a scenario file that is
     * not available, the event is recorded at once with no extra attributes. Otherwise a dialog
     * collects the answers, and recording happens from its buttons.
     */
    private void runScenario(final String eventCode)
    {
        // Records the event directly unless a scenario dialog takes over
        boolean recordNow = true;
        // The wait button is offered only when loading or unloading; it records the event
        // postponed, as a "_TEMP" event.
        boolean displayNeutral = mode.equals("CHARGEMENT") || mode.equals("DECHARGEMENT");
        String scenario = EventTable.getScenario(eventCode, delivery);
        if ((scenario != null) && (!scenario.equals("")))
        {
            if (!ScenarioCache.getInstance().isScenarioAvailable(this, scenario))
            {
                Log.d("SCENARIO", "Fichier scenario manquant : " + scenario);
            }
            else
            {
                // Answers from the order's last event are put back into the dialog, so reopening a
                // postponed scenario shows what was already entered; unreadable EVT_INFOS leaves
                // the dialog empty.
                HashMap<String, String> lastEvent = LocalDbManager.getHelper().findLastEvtForEtape(delivery.resolve("ET_ID_WEB"), true);
                JSONObject responses = null;
                if (lastEvent!=null) {
                    String fromTemp = lastEvent.get("EVT_INFOS");
                    try {
                        responses = new JSONObject(fromTemp).getJSONObject("responses");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responses = null;
                    }
                }
                final ScenarioDialogActivity _dialog = new ScenarioDialogActivity(this, scenario, delivery);
                if (responses != null) _dialog.setResponses(responses);
                // Stored before showing so onResume and onActivityResult can reach the open dialog
                // with refreshes, photos and scans.
                setScenarioDialog(_dialog);
                _dialog.setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject responses = _dialog.getResponseFor((StringResolver) null);
                        dialog.dismiss();
                        recordEvent(delivery, eventCode, responses, false);
                    }
                });
                _dialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (displayNeutral) {
                    _dialog.setNeutralButton(getString(R.string.attente_tournee), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject responses = _dialog.getResponseFor((StringResolver) null);
                            dialog.dismiss();
                            recordEvent(delivery, eventCode, responses, true);
                        }
                    });
                }
                _dialog.show();
                // Recording is left to the dialog buttons; cancelling records nothing.
                recordNow = false;
            }
        }
        if (recordNow) {
            recordEvent(delivery, eventCode, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case R.id.detBtCodeBarre:
                if ((data!=null) && (data.hasExtra("PROVIDER")))
                {
                    Delivery o = data.getParcelableExtra("PROVIDER");
                    if (o!=null) {
                        delivery = o;
                        ScenarioDialogActivity dialog = getScenarioDialog();
                        if (dialog!=null && dialog.isShowing()) {
                            dialog.setDataSource(delivery);
                        }
                    }
                }
                break;
            case 10000:
                if (data!=null) {
                    String picturePath = data.getStringExtra("filePath");
                    ArrayList<String> picturePaths = data.getStringArrayListExtra("filePaths");
                    String fieldId = data.getStringExtra("questionKey");
                    // A signature is a single file: when filePath is set it replaces any list, so
                    // filePaths [a, b] plus signature s saves only s.
                    boolean signature = "SCENARIO_SIGNATURE".equals(data.getStringExtra("photoType"));
                    data.getBooleanExtra("isScenario",false);
                    if (picturePaths==null) picturePaths = new ArrayList<>();
                    if (signature && picturePath!=null && !picturePath.equals("")) {
                        if (picturePaths.size()>0) {
                            picturePaths.clear();
                        }
                        picturePaths.add(picturePath);
                    }
                    if (picturePaths.size()>0) {
                        String etId = delivery.resolve("ET_ID_WEB");
                        ScenarioDialogActivity dialog = getScenarioDialog();
                        for (String path : picturePaths) {
                            // Each photo is stored against the order's ET_ID_WEB with event code
                            // "ORDRE", even when no dialog is showing; the dialog gets only the
                            // last path segment, for example "/x/y/img.jpg" gives "img.jpg".
                            savePhoto(etId, path, "ORDRE");
                            if (dialog!=null && dialog.isShowing()) {
                                String[] pathParts = path.split("/");
                                String name = pathParts[pathParts.length-1];
                                dialog.addPhoto(fieldId,name,signature);
                            }
                        }
                    }
                }
                break;
            case 10001:
                if (data!=null && data.hasExtra("SCAN_RESULT")) {
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    String ref = data.getStringExtra("questionKey");
                    if (barcode!=null && !barcode.equals("")) {
                        ScenarioDialogActivity dialog = getScenarioDialog();
                        if (dialog!=null && dialog.isShowing()) {
                            // The scanned value fills the dialog field named by the questionKey
                            // extra; empty scans are ignored.
                            dialog.putField(ref,barcode);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void savePhoto(String etId, String picturePath, String eventCode)
    {
        LocalDbManager.getHelper().addPhoto(etId,"",picturePath,eventCode,"");
    }

    /**
     * Clears the order's temporary events, then writes the event stamped with the current date and
     * time; a postponed event is written with a "_TEMP" suffix. It schedules a sync, returns
     * RESULT_OK with "newEvent" so the caller can refresh, and finishes. The delivery parameter
     * shadows the field; both QUAI_EVT fields get the code without the suffix.
     */
    public void recordEvent(Delivery delivery, String eventCode, JSONObject extendedAttr, boolean postpone)
    {
        // Date and time come from two separate Date instances, in dd/MM/yyyy and HH:mm:ss with the
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dateEvenement = sdf.format(new Date());
        sdf = new SimpleDateFormat("HH:mm:ss");
        String heureEvenement = sdf.format(new Date());
        LocalDbManager dao = LocalDbManager.getHelper();
        // Without scenario answers an empty JSON object is stored, so the attributes written are
        // never null.
        if (extendedAttr==null) extendedAttr = new JSONObject();
        dao.deleteTempEvts(delivery.resolve("ET_ID_WEB"));
        delivery.put("QUAI_EVT",eventCode);
        delivery.put("QUAI_EVT_LOCAL",eventCode);
        if (!postpone) {
            dao.addEvent(delivery.resolve("ET_ID_WEB"), eventCode, dateEvenement, heureEvenement, false, extendedAttr.toString(), "");
        }
        else {
            dao.addEvtRecord(delivery.resolve("ET_ID_WEB"), eventCode + "_TEMP", dateEvenement, heureEvenement, false, extendedAttr.toString(), null, "");
        }
        TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), 3);
        Intent data = new Intent();
        data.putExtra("newEvent",true);
        setResult(RESULT_OK,data);
        updateStatusIcon();
        finishWithAnimation();
    }

    public void setScenarioDialog(ScenarioDialogActivity dialog) {
        this.scenarioDialog = dialog;
    }

    /**
     * May return a dialog that has already been dismissed; callers check isShowing before using
     * it.
     */
    public ScenarioDialogActivity getScenarioDialog() {
        return scenarioDialog;
    }

    /**
     * The handler passed in is ignored by this host.
     */
    @Override
    public void setHandler(Handler handler) {
    }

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
}
