/*
 * Shows a list of event rows, each drawn as a form from ScenarioFormBuilder that a RowHolder owns
 * and that is stored in the row view's tag. getView binds a holder to a position and records the
 * resulting view in rowViews under that position; the map is emptied whenever the data set is
 * refreshed, invalidated or cleared. What the user entered goes back into each row's "EVT_INFOS"
 * entry as JSON text, either when a holder is rebound to another row or when flushRowInfos is
 * called. One lazily created CountProvider, shared by every form, totals the "EMBALLAGES"
 * responses of attached rows against planned quantities read from resources. setResources and
 * setCallback must come before the first getView, because binding hands both to the form.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import calnevio.truckaccess.activities.SaisieEtapeActivity.ItemList;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.model.StringResolver;
import calnevio.truckaccess.tools.JsonUtils;
import calnevio.truckaccess.tools.KeyValuePair;
import calnevio.truckaccess.tools.ScenarioDialogActivity;
import calnevio.truckaccess.tools.ScenarioFormBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRowAdapter extends ArrayAdapter<HashMap<String, String>>{
    private List<HashMap<String, String>> rows;
    /**
     * Maps a position to the view last bound there; recycled views are removed from it and the
     * whole map is emptied on refresh, so it only describes views bound since the last data
     * change.
     */
    private HashMap<Integer, View> rowViews = new HashMap<>();
    private LayoutInflater inflater;

    private ScenarioDialogActivity callback;
    private StringResolver resources;

    private UnitAdapter.CountProvider countProvider;

    private ViewGroup parent;
    private OnRowChangedListener rowListener;

    public interface OnRowChangedListener {
        void onRowChanged(int position, HashMap<String, String> row);
    }

    // Sums the packaging quantities entered in all visible rows and pairs them with the planned ones
    protected UnitAdapter.CountProvider getCountProvider() {
        if (countProvider == null) {
            // The planned quantities are parsed once, when the provider is first created, so a
            // later setResources does not change them.
            final ItemList items = JsonUtils.parseKeyValues(resources.resolve("CHLIB_EMBALLAGES"), "\\|", ";");

            countProvider = new UnitAdapter.CountProvider() {
                // Totals cache, filled by the first getCountFor after clear() and reused by later
                // lookups until the next clear().
                private HashMap<String, UnitAdapter.PackagingCount> counts = new HashMap<>();
                private List<UnitAdapter.ChangeListener> listeners = new ArrayList<>();

                @Override
                public void addListener(UnitAdapter.ChangeListener listener) {
                    listeners.add(listener);
                }

                @Override
                public void clear() {
                    if (counts.size() > 0) counts.clear();
                }

                @Override
                public void notifyListeners() {
                    for (UnitAdapter.ChangeListener listener : listeners) {
                        listener.onChanged();
                    }
                }

                @Override
                public UnitAdapter.PackagingCount getCountFor(String key) {
                    UnitAdapter.PackagingCount result = null;
                    // The first lookup after a clear recomputes every key at once; later lookups
                    // only read the cache.
                    if (counts.size() == 0) {
                        Iterator<Map.Entry<Integer, View>> iterator = rowViews.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<Integer, View> pair = iterator.next();

                            View rowView = pair.getValue();
                            int position = pair.getKey();

                            if (rows.size() > position) {
                                HashMap<String, String> row = rows.get(position);
                                // Only views still attached to a parent are counted, so a view
                                // that has been scrolled away or recycled does not add stale
                                // quantities.
                                if (rowView.getParent() != null) {
                                    RowHolder holder = (RowHolder) rowView.getTag();
                                    JSONObject infos = holder.getInfos();
                                    try {
                                        JSONObject responses = infos.getJSONObject("responses");

                                        if (responses.has("EMBALLAGES")) {
                                            JSONObject emballages = responses.getJSONObject("EMBALLAGES");
                                            Iterator<String> itemKeys = emballages.keys();

                                            while (itemKeys.hasNext()) {
                                                String itemKey = itemKeys.next();
                                                int value = Integer.parseInt(emballages.getString(itemKey));
                                                // Zero entries are skipped, so a unit nobody filled
                                                // in gets no entry here. For example, rows {"A":"3"}
                                                // and {"A":"2","B":"0"} give A a quantity of 5 and
                                                // no entry for B.
                                                if (value != 0) {
                                                    if (counts.containsKey(itemKey)) {
                                                        UnitAdapter.PackagingCount count = counts.get(itemKey);
                                                        count.setQuantity(count.getQuantity() + value);
                                                    } else {
                                                        counts.put(itemKey, new UnitAdapter.PackagingCount(value, 0));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Planned values are merged after the summing: an existing key gets its
                        // planned value set, and a missing one gets a count with quantity 0.
                        // Planned "A;4" and "C;1" after the example above give A 5/4 and C 0/1.
                        if (items != null) {
                            for (KeyValuePair pair : items) {
                                int value = Integer.parseInt((String) pair.getValue());
                                String itemKey = (String)pair.getKey();
                                if (counts.containsKey(itemKey)) {
                                    UnitAdapter.PackagingCount count = counts.get(itemKey);
                                    count.setPlanned(value);
                                } else {
                                    counts.put(itemKey, new UnitAdapter.PackagingCount(0, value));
                                }
                            }
                        }
                    }

                    // This is null for a unit that was neither entered nor planned.
                    result = counts.get(key);

                    return result;
                }
            };
        }

        return countProvider;
    }

    public EventRowAdapter(Context context, int resource, List<HashMap<String, String>> rows, ViewGroup parent) {
        super(context, resource, rows);

        this.rows = rows;
        this.parent = parent;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setRowListener(OnRowChangedListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    public void setCallback(ScenarioDialogActivity callback) {
        this.callback = callback;
    }

    public void setResources(StringResolver resources) {
        this.resources = resources;
    }

    @Override
    public long getItemId(int i) {
        // A HashMap hash depends on its contents, so the id changes when the row gets a new
        // EVT_INFOS, and rows with equal contents share an id.
        return rows.get(i).hashCode();
    }

    @Override
    public void notifyDataSetChanged() {
        // Positions must map only to views bound after the refresh, otherwise flushRowInfos could
        // write one row's form into another row.
        rowViews.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public void clear() {
        rowViews.clear();
        super.clear();
    }

    @Override
    public void notifyDataSetInvalidated() {
        rowViews.clear();
        super.notifyDataSetInvalidated();
    }

    /**
     * Copies the current responses of every attached row view into that row's EVT_INFOS. Call it
     * before reading the rows so that edits still held only in visible forms are included.
     */
    public void flushRowInfos() {
        Iterator<Map.Entry<Integer, View>> iterator = rowViews.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, View> pair = iterator.next();

            View rowView = pair.getValue();
            int position = pair.getKey();

            // Guards against the row list having shrunk since the view was recorded.
            if (rows.size() > position) {
                HashMap<String, String> row = rows.get(position);
                if (rowView.getParent() != null) {
                    RowHolder holder = (RowHolder) rowView.getTag();
                    row.put("EVT_INFOS", holder.getInfos().toString());
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount()) {
            return null;
        }

        HashMap<String, String> row = getItem(position);
        RowHolder holder = null;

        if (convertView == null) {
            // A new view gets a new holder. A recycled one keeps its holder, whose form is rebuilt
            // for the new row instead of being created again.
            holder = new RowHolder(getContext());
        } else {
            holder = (RowHolder)convertView.getTag();
            convertView.setTag(null);
            // the recycled view no longer shows its former position
            rowViews.values().remove(convertView);
        }

        holder.bind(position, row);
        convertView = holder.getRowView();
        convertView.setTag(holder);
        rowViews.put(position, convertView);

        // bind() has already called getCountProvider(), so the provider exists here. Once the last
        // row is bound, the cached totals are dropped so that the next lookup sums the views of
        // all rows.
        if (position == getCount() -1) {
            countProvider.clear();
        }

        return convertView;
    }

    /**
     * Ties one form to one row view. Rebinding swaps the form's data source, so the same view can
     * serve any row.
     */
    private class RowHolder {
        EditText quantityField = null;
        HashMap<String, String> row;

        private ScenarioFormBuilder form;
        private Context context;
        public RowHolder(Context context) {
            this.context = context;
        }

        public void bind(final int position, final HashMap<String, String> row) {
            HashMap<String, String> previousRow = this.row;
            // keeps what was entered in the former row before the form takes the new one
            if (previousRow != null) previousRow.put("EVT_INFOS", getInfos().toString());

            this.row = row;

            HashMap<String, String> responseMap = new HashMap<String, String>();
            JSONObject responses = null;
            // EVT_INFOS is expected to hold JSON with a "responses" object. If it is missing or
            // cannot be parsed, the exception is logged, responses stays null and the packaging
            // string stays empty.
            String evtInfos = row.get("EVT_INFOS");

            String emballageChlibs = "";
            try {
                responses = new JSONObject(evtInfos).getJSONObject("responses");
                if (responses.has("EMBALLAGES")) {
                    JSONObject emballages = responses.getJSONObject("EMBALLAGES");
                    Iterator<String> keys = emballages.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = emballages.getString(key);
                        // Rebuilds the packaging answers as key;value| pairs, for example
                        // {"A":"3","B":"1"} gives "A;3|B;1|" in the JSON's key order. This is
                        // wrapped as CHLIB_EMBALLAGES in a Delivery, so the form reads the row's
                        // own packaging.
                        emballageChlibs += key + ";" + value + "|";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            responseMap.put("CHLIB_EMBALLAGES", emballageChlibs);

            Delivery resolver = new Delivery(responseMap);

            // The first bind creates and configures the form; later binds only replace its source,
            // totals and previous responses. Both paths rebuild the view and log build errors, so
            // the row still gets a layout.
            if (form == null) {
                form = new ScenarioFormBuilder(context, row.get(""), resolver, false);
                form.useAlternateSource();
                form.setFallbackSource(resources);
                form.setHost(callback);
                form.setPackagingTotals(getCountProvider());
                form.setPreviousResponses(responses);
                try {
                    form.buildView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                form.replaceDataSource(resolver);
                form.setPackagingTotals(getCountProvider());
                form.setPreviousResponses(responses);
                try {
                    form.buildView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The title is the 1-based position. The action listener is replaced on each bind, so
            // it reports the position and row bound now.
            form.setTitle("" + (position + 1));
            form.setActionListener(new ScenarioFormBuilder.ActionListener() {
                @Override
                public void onAction() {
                    if (rowListener != null) {
                        rowListener.onRowChanged(position, row);
                    }
                }
            });
        }

        public View getRowView() {
            // The form's content layout is itself the list row, so a holder keeps the same view
            // across rebinds.
            return form.getContentLayout();
        }

        public JSONObject getInfos() {
            // Before the first bind there is no form, and this gives an empty JSON object.
            if (form != null) return form.collectResponses(null);
            else return new JSONObject();
        }
    }
}
