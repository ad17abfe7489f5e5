/*
 * Shows delivery records as ListView rows, with a text filter and group header rows. The
 * constructor copies the delivery list into filteredItems, and every count, row lookup and group
 * test reads that copy, which applyFilter rebuilds. getView picks a plain row or a row wrapped
 * under a group header, then bindRow fills each widget by resolving the widget's field key on the
 * Delivery. The mode string decides whether sender or receiver fields are searched and shown, and
 * which icons and buttons appear. Clicks on the temporary-dock icon and the plus button pass the
 * row's Delivery to whichever listener is set when the click happens.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.RuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
* Adaptateur ListView pour les commandes/livraisons
*
* - Affichage des infos livraison : adresses, références, quais, palettes, colis...
* - Champs expéditeur ou destinataire selon le mode (CHARGEMENT, ENLEVEMENT_CLIENT, RETOUR) ou pour une commande fille
* - Filtrage dynamique par texte (client, adresse, référence, numéro de commande...)
* - Indicateurs visuels : état du quai, type de marchandise, commande fille
* - Couleurs selon les palettes et colis pointés
* - En-têtes de groupe (ET_GROUP_LIB)
* - Boutons : quai temporaire, ajout de palettes pointées
*/

public class OrderAdapter extends ArrayAdapter {

    /**
     * Last text given to applyFilter. Every notifyDataSetChanged resets it to null, so the next
     * filter call rebuilds the list.
     */
    private String filterText = "null";

    private Context context;
    private List<Delivery> items;
    private RuleConfig orderModel;
    private List<Delivery> filteredItems;
    private TempListener tempListener;
    private SelectionListener selectionListener;
    private PalletPlusListener palletListener;
    /**
     * Empty until setMode is called. An empty mode takes the sender-field branches in both
     * filtering and binding, unless the row is a child order.
     */
    private String mode = "";
    /**
     * Inflated for every plain row. Header rows also inflate R.layout.item_date above it.
     */
    private int rowLayoutId;

    /**
     * items is kept by reference and copied once into filteredItems. Every count and row lookup
     * goes through filteredItems, so later changes to items show only after applyFilter rebuilds
     * the copy. orderModel supplies the mode-specific dock codes that bindRow uses.
     */
    public OrderAdapter(Context context, int rowLayoutId, List items){
        // ArrayAdapter still receives the full list, but getCount and getItem are overridden to
        // read filteredItems instead.
        super(context, rowLayoutId, items);
        this.rowLayoutId = rowLayoutId;
        this.context = context;
        this.items = items;
        this.filteredItems = new ArrayList<Delivery>();
        this.filteredItems.addAll(this.items);
        // The model config is loaded once here. bindRow reads it only in ENLEVEMENT_CLIENT and
        // RETOUR modes, to get the mode-specific dock codes.
        this.orderModel = ModelManager.loadModelConfig(context, ModelManager.ModelType.Ordre);

    }

    public void setTempListener(TempListener listener) {
        this.tempListener = listener;
    }
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }
    public void setPalletListener(PalletPlusListener listener) {
        this.palletListener = listener;
    }
    /**
     * The new mode is not applied on its own. It reaches the filter at the next applyFilter call
     * and the rows at their next bind.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }
    @Override
    public void notifyDataSetChanged() {
        // The stored text is cleared before the refresh. The refresh does not recopy items into
        // filteredItems, so only applyFilter brings in changes to the source list.
        this.filterText = null;
        super.notifyDataSetChanged();
    }
    /**
     * Matches are case-insensitive substrings of any listed field, and a null or empty text
     * restores the whole list. The early return fires only when a non-null text equals the stored
     * one. The stored text is null after every refresh, so applyFilter(null) then restores the list.
     */
    public void applyFilter(String text){
        if ( (text != null && this.filterText != null  && this.filterText.equals( text ) ) ){
            return;
        }
        this.filterText = text;
        this.filteredItems.clear();
        // An empty or null text copies every item back, in source order.
        if (text == null || text.equals("") ) {
            this.filteredItems.addAll(this.items);
        }else{
            // The search text is lowercased once here, and each field is lowercased per row. For
            // example, "Lyon" becomes "lyon" and matches a city stored as "LYON".
            String lcText = text.toLowerCase();
            for( Delivery delivery : items ){
                // CHARGEMENT, ENLEVEMENT_CLIENT, RETOUR and child orders match on destination
                // address fields and both names, and every other case on sender fields. The
                // remaining fields are the same in both lists.
                if ("CHARGEMENT".equals(mode) || "ENLEVEMENT_CLIENT".equals(mode) || "RETOUR".equals(mode)
                        || !delivery.resolve("ET_ID_COMMANDE_PARENT").equals("")) {
                    // Receiver-side branch. With "lyon", a CHARGEMENT row matches on
                    // ET_VILLE_DEST, while in other modes the same row would need ET_VILLE_EXP to
                    // contain it.
                    if ( delivery.resolve("ET_REF_COMMANDE").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_MEMO03").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_CP_DEST").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_VILLE_DEST").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_LIB_DEST").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_LIB_EXP").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_ADR1_DEST").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_ADR2_DEST").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_CLIENT_FINAL").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_CLIENT_FINAL_NOM").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_VOYAGE_REF01").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_VOYAGE_REF02").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_NUM_COMMANDE").toLowerCase().contains(lcText)
                            || delivery.resolve("SEARCH").toLowerCase().contains(lcText)) {
                        // Matches keep their source order. This matters because group headers
                        // compare neighbouring rows of the filtered list.
                        this.filteredItems.add(delivery);
                    }
                }else {
                    if (delivery.resolve("ET_REF_COMMANDE").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_MEMO03").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_CP_EXP").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_VILLE_EXP").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_LIB_EXP").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_ADR1_EXP").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_ADR2_EXP").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_CLIENT_FINAL").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_CLIENT_FINAL_NOM").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_VOYAGE_REF01").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_VOYAGE_REF02").toLowerCase().contains(lcText)
                            || delivery.resolve("ET_NUM_COMMANDE").toLowerCase().contains(lcText)
                            || delivery.resolve("SEARCH").toLowerCase().contains(lcText)
                    ) {
                        this.filteredItems.add(delivery);
                    }
                }
            }
        }

        // Calling this also resets filterText to null through the override above.
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Returns the filtered row at this position, not the entry at the same index in the source
        // list.
        return getRow(position);

    }

    @Override
    public int getCount() {
        // ListView sizes itself from the filtered list, so a filter that matches nothing shows an
        // empty list.
        return filteredItems.size();
    }

    public Delivery getRow(int position) {
        // Positions index filteredItems directly, so a position must be below getCount.
        return filteredItems.get(position);
    }

    /**
     * Type 1 marks a row drawn inside a wrapper with a group header. getView uses the same value
     * to decide whether to wrap a recycled or new row.
     */
    @Override
    public int getItemViewType(int position) {
        // Si c'est le premier élément du groupe, retournez une vue spéciale (vue avec groupe)
        if (isGroupHeader(position)) {
            return 1;
        }

        // Sinon, retournez 0 (vue normale)
        return 0;
    }

    /**
     * Headers come from adjacent rows of the filtered list. With ET_GROUP values A, A, B, the row
     * at position 2 is a header, and position 0 is a header only if its ET_GROUP_LIB is not empty.
     */
    private boolean isGroupHeader(int position) {
        Delivery currentItem = getRow(position);

        // Si "position" est le premier élément ou si le libellé du groupe a changé, c'est un en-tête de groupe
        boolean previousNull = false;
        boolean currentNull = false;
        if (position > 0) {
            Delivery prevItem = getRow(position - 1);
            String previousGroup = prevItem.resolve("ET_GROUP");
            String currentGroup = currentItem.resolve("ET_GROUP");
            previousNull = previousGroup == null;
            currentNull = currentGroup == null;
            // When exactly one of the two group values is null, the group counts as changed and a
            // header is shown.
            if ( previousNull ^ currentNull) {
                return true;
            }
            // Both values null means the same (absent) group, so no header.
            if (previousNull || currentNull) {
                return false;
            }
            return !previousGroup.equals(currentGroup);
        } else if (position == 0) {
            // The first row has nothing to compare with, so it gets a header only when it carries
            // a non-empty group label.
            String groupLib = currentItem.resolve("ET_GROUP_LIB");
            return !"".equals(groupLib);
        }

        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        // Computed before recycling, because the kind of row needed decides whether convertView
        // can be reused.
        int intType = getItemViewType(position);

        View container = null;
        View cachedContainer = null;
        if( convertView != null ) {
            try {
                // A wrapped header row stores its inner row as its tag. Any other tag content, or
                // a cast failure, leaves cachedContainer null, and the view is treated as a plain
                // row.
                cachedContainer = (View) convertView.getTag();
            }catch (Exception e){/*ignore*/}
            container = cachedContainer != null ? cachedContainer : convertView;
        }
        // The recycled view's kind is read from its shape. A view that is its own container was
        // plain (0), and a wrapper was a header row (1). If the kinds differ, a fresh row is
        // inflated rather than reshaping the old one.
        if ( (container == convertView ? 0 : 1 ) != intType ) {
            convertView = null;
            container = null;
        }
        if (container == null) {
            // The parent supplies layout params without attaching the row. ListView adds the
            // returned view itself.
            container = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);

            if ("ENLEVEMENT_CLIENT".equals(mode)) {
                // This is applied only when a row is inflated. A recycled row keeps whatever
                // visibility its pointed-pallet block already had.
                setChildVisibility(container, R.id.layoutPalPointe, View.GONE);
            }
            convertView = container;

        }

        // Fields are bound into the inner row, whether or not it ends up wrapped below.
        bindRow(position, convertView, container);


        if (intType == 1) {

            // Only a freshly inflated row still equals its container here. A recycled wrapper
            // already holds a header and its row, so it is reused as is.
            if (convertView == container) {
                // Enveloppe la ligne dans un conteneur avec un en-tête de groupe
                convertView = new LinearLayout(context);
                // A direct child of a ListView needs AbsListView params, not LinearLayout ones.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);


                // The header is inflated without a root, so its own root layout params are lost.
                // The next lines set width, height and a 10-pixel bottom gap explicitly.
                ViewGroup headerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_date, null);

                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerParams.setMargins(0, 0, 0, 10); // Espace entre les vues
                headerView.setLayoutParams(headerParams);
                ((LinearLayout) convertView).addView(headerView);
                ((LinearLayout) convertView).addView(container);

                // The tag lets a later recycle find the inner row at the getTag step above.
                convertView.setTag(container);
            }
            // The header text is rebound on every call, since a recycled wrapper still shows the
            // previous group's label.
            bindGroupHeader(position, convertView);


        }


        return convertView;

    }
    /**
     * Missing views are skipped, so one helper works across row layouts that lack some optional
     * blocks.
     */
    private void setChildVisibility(View container, int id, int visible){
        View child = container.findViewById(id);
        if ( child != null ){ child.setVisibility(visible); }

    }
    /**
     * Fills one row in three steps. It maps each field key to the view showing it, then walks the
     * map, setting text, colours, icons and click handlers by view kind and key. Each visible
     * state is set in both directions, so a recycled row never keeps the previous delivery's
     * state.
     */
    private void bindRow(int position, View convertView, View container){
        Delivery order = getRow(position);

        if (order == null) {
            return;
        }
        boolean isEnlevementClient = "ENLEVEMENT_CLIENT".equals(mode);
        String conformCode = null;
        String reservedCode =null;
        String nonCode =null;
        // These codes stay null in other modes. The dock comparisons below then match only the
        // fixed QUAI_ codes.
        if ( isEnlevementClient || "RETOUR".equals(mode) ) {
            conformCode = order.getConformCode(orderModel);
            reservedCode = order.getReservedCode(orderModel);
            nonCode = order.getNonCode(orderModel);
        }

        Map< String, View > cache = new HashMap<String, View>();
        // A non-empty parent id marks a child order. A child order is shown with receiver fields
        // and the child icon in any mode.
        boolean isChild = ! order.resolve("ET_ID_COMMANDE_PARENT").equals("");
        if ( true == "CHARGEMENT".equals(mode) || isEnlevementClient || "RETOUR".equals(mode) || isChild) {

            cache.put("ET_LIB_DEST", (TextView)container.findViewById(R.id.ET_LIB_DEST) );
            cache.put("ET_LIB_EXP", (TextView)container.findViewById(R.id.ET_LIB_EXP) );

            cache.put("ET_ORDRE", (TextView)container.findViewById(R.id.ET_ORDRE)) ;
            cache.put("ET_NUM_COMMANDE", (TextView)container.findViewById(R.id.ET_NUM_COMMANDE)) ;
            // The same postcode, city and address views serve both branches. Only the resolve key
            // differs, so these views show _DEST values here and _EXP values in the else branch.
            cache.put("ET_CP_DEST", (TextView)container.findViewById(R.id.ET_CP) );
            cache.put("ET_VILLE_DEST", (TextView)container.findViewById(R.id.ET_VILLE) );
            cache.put("ET_ADR1_DEST", (TextView)container.findViewById(R.id.ET_ADR1) );
            cache.put("ET_ADR2_DEST", (TextView)container.findViewById(R.id.ET_ADR2) );
            cache.put("ET_DATE", (TextView)container.findViewById(R.id.ET_DATE));
            cache.put("ET_REF_COMMANDE", (TextView)container.findViewById(R.id.ET_REF_COMMANDE) );
            cache.put("ET_UT05", (TextView)container.findViewById(R.id.ET_UT05) );
            cache.put("ET_MEMO03", (TextView)container.findViewById(R.id.ET_MEMO03));
            // Contact details and ET_CB are mapped only on the receiver side, so sender-side rows
            // leave those views as the layout or a previous bind left them.
            cache.put("ET_CONTACT_NOM", (TextView)container.findViewById(R.id.ET_CONTACT_NOM));
            cache.put("ET_CONTACT_TEL", (TextView)container.findViewById(R.id.ET_CONTACT_TEL));
            cache.put("ET_CONTACT_EMAIL", (TextView)container.findViewById(R.id.ET_CONTACT_EMAIL));
            cache.put("ET_CB", (TextView)container.findViewById(R.id.ET_CB) );
        }else {
            cache.put("ET_LIB_DEST", (TextView)container.findViewById(R.id.ET_LIB_DEST) );
            cache.put("ET_LIB_EXP", (TextView)container.findViewById(R.id.ET_LIB_EXP) );

            cache.put("ET_ORDRE", (TextView)container.findViewById(R.id.ET_ORDRE)) ;
            cache.put("ET_NUM_COMMANDE", (TextView)container.findViewById(R.id.ET_NUM_COMMANDE)) ;
            cache.put("ET_CP_EXP", (TextView)container.findViewById(R.id.ET_CP) );
            cache.put("ET_VILLE_EXP", (TextView)container.findViewById(R.id.ET_VILLE) );
            cache.put("ET_ADR1_EXP", (TextView)container.findViewById(R.id.ET_ADR1) );
            cache.put("ET_ADR2_EXP", (TextView)container.findViewById(R.id.ET_ADR2) );
            cache.put("ET_DATE", (TextView)container.findViewById(R.id.ET_DATE));
            cache.put("ET_REF_COMMANDE", (TextView)container.findViewById(R.id.ET_REF_COMMANDE) );
            cache.put("ET_UT05", (TextView)container.findViewById(R.id.ET_UT05) );
            cache.put("ET_MEMO03", (TextView)container.findViewById(R.id.ET_MEMO03));

        }
        if ( "CHARGEMENT".equals(mode) ){
            cache.put("ET_ORDRE", (TextView)container.findViewById(R.id.ET_ORDRE) );
        }



        // The entries from here on are mapped in every mode.
        cache.put("ET_CLIENT_FINAL_NOM", (TextView)container.findViewById(R.id.ET_CLIENT_FINAL_NOM));

        cache.put("QUAI_EVT", (ImageView)container.findViewById(R.id.ET_ICON_QUAI_EVT) );
        // Stored as a plain View. The loop below handles it only if the layout's view is an
        // ImageView.
        cache.put("QUAI_EVT_TEMP", container.findViewById(R.id.ET_ICON_QUAI_EVT_TEMP) );

        cache.put("ICON_MARCHANDISE", (ImageView)container.findViewById(R.id.ET_ICON_MARCHANDISE) );
        cache.put("ET_CODE_ARTICLE", (TextView)container.findViewById(R.id.ET_CODE_ARTICLE) );
        cache.put("ICON_FILS", (ImageView)container.findViewById(R.id.ET_ICON_FILS) );
        cache.put("ET_NB_COLIS", (TextView)container.findViewById(R.id.ET_NB_COLIS) );

        cache.put("NB_PAL_POINTE_TEXT", (TextView)container.findViewById(R.id.NB_PAL_POINTE_TEXT) );
        cache.put("NB_COL_POINTE_TEXT", (TextView)container.findViewById(R.id.NB_COL_POINTE_TEXT) );

        cache.put("NB_PAL_POINTE_PLUS", (Button)container.findViewById(R.id.NB_PAL_POINTE_PLUS) );




        Integer colorField = context.getResources().getColor(R.color.primary);

        // HashMap order is unspecified. This is harmless here, because each key only changes its
        // own view or a label tied to that key.
        for( String field : cache.keySet() ){
            View vueCache = cache.get(field);
            String value ;

            // A key whose view is absent from this layout is skipped.
            if ( vueCache == null ){ continue; }

            // Button is tested before TextView because a Button is also a TextView. Tested the
            // other way, the plus button would receive resolved text instead of a click handler.
            if ( vueCache instanceof Button ){
                Button btn = (Button)vueCache;
                if ( field.equals("NB_PAL_POINTE_PLUS") ) {
                    if("CHARGEMENT".equals(mode) || "DECHARGEMENT".equals(mode) || "ARRIVAGE".equals(mode)){
                        // A new handler is set on every bind, capturing this row's order. A
                        // recycled button therefore never reports the delivery it showed before.
                        btn.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                // The listener is read at click time, so setting it after the rows
                                // are drawn still takes effect.
                                if( palletListener != null ){
                                    palletListener.onPalletPlus(order);
                                }
                            }
                        });
                    }else{
                        btn.setVisibility(View.GONE);
                    }
                }
            }else if ( vueCache instanceof TextView ) {
                TextView text = (TextView) vueCache;
                // The map key doubles as the Delivery field name. For example, NB_PAL_POINTE_TEXT
                // shows whatever resolve returns for that same key.
                value = order.resolve(field);
                text.setText(value);

                if ( field.equals("NB_PAL_POINTE_TEXT") ){
                    int NB_PAL_POINTE = 0;
                    int ET_NB_PAL = 0;
                    // Unparseable or missing counts fall back to 0.
                    try { NB_PAL_POINTE = Integer.parseInt( order.resolve("NB_PAL_POINTE")); } catch (Exception e){}
                    try { ET_NB_PAL = Integer.parseInt( order.resolve("ET_NB_PAL")); } catch (Exception e){}

                    // Equality is tested first, so 0 pointed of 0 expected is green. With 5
                    // expected, 5 is green, 0 is red and 3 is orange.
                    if (NB_PAL_POINTE == ET_NB_PAL){
                        text.setTextColor(Color.parseColor("#12a82b"));    // vert
                    }else if (NB_PAL_POINTE==0){
                        text.setTextColor(Color.parseColor("#F6110a"));    // rouge
                    }else{
                        text.setTextColor(Color.parseColor("#db690a"));   // orange
                    }
                }else if ( field.equals("NB_COL_POINTE_TEXT") ){
                    int NB_COL_POINTE = 0;
                    int ET_NB_COL = 0;
                    try { NB_COL_POINTE = Integer.parseInt( order.resolve("NB_COL_POINTE")); } catch (Exception e){}
                    try { ET_NB_COL = Integer.parseInt( order.resolve("ET_NB_COL")); } catch (Exception e){}

                    // Same colour rule applied to parcels: 2 pointed of 4 expected gives orange.
                    if (NB_COL_POINTE == ET_NB_COL){
                        text.setTextColor(Color.parseColor("#12a82b"));    // vert
                    }else if (NB_COL_POINTE==0){
                        text.setTextColor(Color.parseColor("#F6110a"));    // rouge
                    }else{
                        text.setTextColor(Color.parseColor("#db690a"));   // orange
                    }
                }
                else if ( field.equals("ET_REF_COMMANDE") ) {

                    // An empty reference hides both the value and its label, so no bare caption is
                    // left in the row.
                    if ( value != null && !"".equals(value) ) {
                        text.setVisibility(View.VISIBLE);
                        setChildVisibility(container, R.id.libRefCommande, View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                        setChildVisibility(container, R.id.libRefCommande, View.GONE);
                    }
                }
                else if ( field.equals("ET_UT05") ){
                    if ( value != null && !"".equals(value) ) {
                        text.setVisibility(View.VISIBLE);
                        setChildVisibility(container, R.id.libTourCommande, View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                        setChildVisibility(container, R.id.libTourCommande, View.GONE);
                    }
                }
                else if ( field.equals("ET_MEMO03") ){
                    // Only the enclosing memo block is toggled, and the text view inside follows
                    // it.
                    if ( value != null && !"".equals(value) ) {
                        setChildVisibility(container, R.id.layoutMemo03, View.VISIBLE);
                    } else {
                        setChildVisibility(container, R.id.layoutMemo03, View.GONE);
                    }
                }
                else if ( field.equals("ET_ORDRE") ) {
                    // The sequence number is kept only for loading. It is hidden in every other
                    // mode, including rows recycled from a loading list.
                    if ("CHARGEMENT".equals(mode)) {
                        text.setVisibility(View.VISIBLE);
                    }else {
                        text.setVisibility(View.GONE);
                    }
                }


            }else if ( vueCache instanceof ImageView ) {
                if ( field.equals("QUAI_EVT")) {
                    // Made visible first because a recycled row may have hidden it. The final else
                    // hides it again for unknown states.
                    vueCache.setVisibility(View.VISIBLE);
                    // icône selon l'état du quai : conforme, réservé ou non
                    String etatQuai = order.getQuai();
                    // The temporary suffix is dropped before matching. For example,
                    // "QUAI_DRS_TEMP" becomes "QUAI_DRS" and gets the warning icon, while the
                    // separate temporary icon below still sees the suffix.
                    if ( etatQuai.contains("_TEMP") ){ etatQuai = etatQuai.replace("_TEMP", "");}
                    if ( etatQuai.equals("QUAI_CCF") || etatQuai.equals("QUAI_DCF") || etatQuai.equals("QUAI_MCF") || etatQuai.equals(conformCode) ) {
                        ((ImageView) vueCache)
                                .setImageResource(R.drawable.valider_blanc);
                    }else if ( etatQuai.equals("QUAI_CRS") || etatQuai.equals("QUAI_DRS") || etatQuai.equals("QUAI_MRS")  || etatQuai.equals(reservedCode)) {
                        ((ImageView) vueCache)
                                .setImageResource(R.drawable.panneau_attention_blanc);
                    }else if ( etatQuai.equals("QUAI_NC") || etatQuai.equals("QUAI_ND") || etatQuai.equals("QUAI_NM") || etatQuai.equals(nonCode)) {
                        ((ImageView) vueCache)
                                .setImageResource(R.drawable.signature_supprimer);
                    }else {
                        vueCache.setVisibility(View.GONE);
                    }
                }
                else if ( field.equals("QUAI_EVT_TEMP")){
                    String etatQuai = order.getQuai();
                    // Only temporary dock states show the clickable icon, which passes this row's
                    // order to tempListener.
                    if ( etatQuai.contains("_TEMP") ){
                        vueCache.setVisibility(View.VISIBLE);
                        vueCache.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ( tempListener != null ){
                                    tempListener.onTemp(order);
                                }
                            }
                        });
                    }else {
                        vueCache.setVisibility(View.GONE);
                    }
                }
                else if ( field.equals("ICON_MARCHANDISE") ){
                    String typeMarchandise = (order.resolve(field));
                    // Shown before matching, since a recycled row may be invisible. Unknown types
                    // use INVISIBLE instead of GONE, so the icon's space stays and rows stay
                    // aligned.
                    vueCache.setVisibility(View.VISIBLE);
                    if ( typeMarchandise.equals("FRAIS") ) {
                        ((ImageView) vueCache).setImageResource(R.drawable.frais_bleu);
                    }else if ( typeMarchandise.equals("SURGELE") ){
                        ((ImageView) vueCache).setImageResource(R.drawable.surgele_bleu);
                    }else if ( typeMarchandise.equals("COLIS") ){
                        ((ImageView) vueCache).setImageResource(R.drawable.icon_marchandise);
                    }else if ( typeMarchandise.equals("CHAUD") ){
                        ((ImageView) vueCache).setImageResource(R.drawable.icon_chaud);
                    }else if ( typeMarchandise.equals("DIVERS") ){
                        ((ImageView) vueCache).setImageResource(R.drawable.icon_divers);
                    }else if ( typeMarchandise.equals("VIANDE") ){
                        ((ImageView) vueCache).setImageResource(R.drawable.icon_viande);
                    }else{
                        vueCache.setVisibility(View.INVISIBLE);
                    }
                }
                else if ( field.equals("ICON_FILS") ){
                    // Uses the same non-empty parent-id test that chose the receiver fields above.
                    if ( isChild ) {
                        vueCache.setVisibility(View.VISIBLE);
                    }else {
                        vueCache.setVisibility(View.GONE);
                    }
                }

            }


        }

    }
    /**
     * Looks up both header labels in the wrapper built by getView. It shows the group label from
     * the row at this position and blanks the mission text.
     */
    private void bindGroupHeader(int position, View healtherView ) {
        TextView dateTextView = (TextView) healtherView.findViewById(R.id.TextViewDate);
        TextView missionTextView = (TextView) healtherView.findViewById(R.id.TextViewMission);

        Delivery order = getRow(position);
        dateTextView.setText(order.resolve("ET_GROUP_LIB"));
        missionTextView.setText("");
    }

    /**
     * Fired from the temporary-dock icon, which is clickable only while the dock state contains
     * _TEMP.
     */
    public interface TempListener{
        void onTemp(Delivery order);

    }
    public interface SelectionListener{
    }
    /**
     * Fired from the plus button, which only CHARGEMENT, DECHARGEMENT and ARRIVAGE modes wire up.
     * Other modes hide the button.
     */
    public interface PalletPlusListener{

        void onPalletPlus(Delivery order);
    }


}
