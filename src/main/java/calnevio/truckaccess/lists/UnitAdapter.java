/*
 * Lists packaging units as editable rows, each with a unit button, a quantity field, plus and
 * minus steppers, a delete button and an "entered/planned" text. Each row is a KeyValue from the
 * choices list, with the unit code as key and the quantity string as value, and edits are written
 * straight into those items. A CountProvider set through setListener gives the totals behind the
 * forecast text and is cleared and notified after quantities change or a row is deleted. The
 * PackagingSelectionListener is told about unit swaps and removals. selectedKeys, lockedKeys and
 * the editable flag decide which rows may change unit or be deleted.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.SaisieEtapeActivity.ItemList;
import calnevio.truckaccess.activities.SaisieEtapeActivity.KeyValue;
import calnevio.truckaccess.tools.FilterableListDialog;
import calnevio.truckaccess.tools.KeyValuePair;
import calnevio.truckaccess.tools.ScenarioFormBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitAdapter extends ArrayAdapter<KeyValue> {
    /**
     * Shared by all rows so that the focus-loss check can tell whether focus moved to another
     * row's field or came back to the same one.
     */
    private int focusedPosition = -1;
    private boolean focused = false;
    /**
     * When false, rows whose key is in selectedKeys can neither change unit nor be deleted.
     */
    private boolean editable = true;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public interface CountProvider {
        PackagingCount getCountFor(String key);

        void clear();
        void addListener(ChangeListener listener);
        void notifyListeners();
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Pairs the quantity entered with the quantity planned for one unit.
     */
    public static class PackagingCount {
        private int quantity;
        private int planned;

        public PackagingCount(int quantity, int planned) {
            this.quantity = quantity;
            this.planned = planned;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public int getPlanned() {
            return planned;
        }

        public void setPlanned(int planned) {
            this.planned = planned;
        }
    }

    private CountProvider listener;

    private ListView listView;
    private ItemList choices;
    private ItemList unitChoices;
    private ArrayAdapter<KeyValue> unitSpinnerAdapter;
    private LayoutInflater inflater;
    private ArrayList<String> selectedKeys;
    private ArrayList<String> lockedKeys;

    private JSONObject responses;

    private ScenarioFormBuilder.PackagingSelectionListener valueListener;

    public void setResponses(JSONObject responses) {
        this.responses = responses;
    }

    public void setListener(CountProvider listener) {
        this.listener = listener;
    }

    public void setValueListener(ScenarioFormBuilder.PackagingSelectionListener valueListener) {
        this.valueListener = valueListener;
    }

    public UnitAdapter(Context context, int resource, ListView list, ItemList choices, ItemList unitChoices, ArrayList<String> selectedKeys, ArrayList<String> lockedKeys) {
        super(context, resource, choices);
        this.choices = choices;
        this.selectedKeys = selectedKeys;
        this.lockedKeys = lockedKeys;
        this.listView = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.unitChoices = unitChoices;
        unitSpinnerAdapter = new ArrayAdapter<KeyValue>(context, android.R.layout.simple_spinner_item, this.unitChoices);
        unitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    // Resizes the list view so that all rows are shown without scrolling
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        int totalHeight = 0;
        int number = getCount();

        // Assumes every row is as tall as the first child. For example, 3 rows of 120 px with 2 px
        // dividers give 360 + 2 × 2 = 364.
        if (listView.getChildCount() > 0) {
            View view = listView.getChildAt(0);
            totalHeight = view.getMeasuredHeight() * number;
        }

        // With no measured child yet, a throwaway row is measured for an estimate, and this method
        // is posted again after 10 ms. The repost keeps happening until real children give a
        // height.
        if (totalHeight == 0 && number > 0) {
            View view = getView(0, null, listView);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            totalHeight = view.getMeasuredHeight() * number;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, 10);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (number - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final KeyValuePair<String, String> unit = getItem(position);

        UnitViewHolder holder = null;
        // Listeners are wired once, when a view is inflated. They read the holder's fields, so on
        // a recycled view they follow whatever unit is bound next.
        if (convertView == null) {
            holder = new UnitViewHolder();
            convertView = inflater.inflate(R.layout.item_saisie_unite, null);
            convertView.setTag(holder);

            holder.unitButton = (Button)convertView.findViewById(R.id.uniteButton);
            holder.quantityField = (EditText)convertView.findViewById(R.id.uniteQuantite);
            holder.deleteButton = (Button)convertView.findViewById(R.id.deleteUniteButton);
            holder.plusButton = (Button)convertView.findViewById(R.id.stepperPlusButton);
            holder.minusButton = (Button)convertView.findViewById(R.id.stepperMinusButton);
            holder.forecastView = (TextView)convertView.findViewById(R.id.uniteQuantitePrevisionnelle);

            holder.bindListeners();
        } else {
            holder = (UnitViewHolder)convertView.getTag();
        }
        // bindUnit may replace an unknown key, so updateButtons runs after it and checks the final
        // key.
        holder.bindUnit(unit);
        holder.position = position;
        holder.updateButtons(unit);

        return convertView;
    }

    private class UnitViewHolder {
        private KeyValuePair<String, String> unit;

        Button unitButton;
        EditText quantityField = null;
        Button deleteButton;
        Button plusButton;
        Button minusButton;
        TextView forecastView;

        Handler handler = new Handler();
        int position;

        boolean bound = false;

        /**
         * The provider is cleared before the listeners are notified so that their getCountFor
         * calls recompute the totals.
         */
        private void notifyOwner() {
            if (listener != null) {
                listener.clear();
                listener.notifyListeners();
            }
        }

        private void showPicker() {
            try {
                final Context context = getContext();

                // Offers only the units that are not already used by a row
                ItemList values = new ItemList();
                // Excludes the row's own unit and units used by other rows. With unit choices A, B
                // and C, rows A and B, and the current row A, only C is offered.
                for (KeyValue item : unitChoices) {
                    boolean noSelect = false;
                    if (!unit.getKey().equals(item.getKey())) {
                        noSelect = true;
                        for (KeyValue choice : choices) {
                            if (choice.getKey().equals(item.getKey())) {
                                noSelect = false;
                                break;
                            }
                        }
                    }

                    if (noSelect) values.add(item);
                }

                final FilterableListDialog dialog = new FilterableListDialog(context,
                    values);

                dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        KeyValue selected = (KeyValue) adapterView.getItemAtPosition(i);

                        String oldKey = unit.getKey();
                        String newKey = selected.getKey();

                        // The key is changed in place and the quantity stays. selectedKeys swaps
                        // the old key for the new one only if the old key was there.
                        unit.setKey(newKey);
                        unitButton.setText(selected.getValue());
                        if (selectedKeys.contains(oldKey)) {
                            selectedKeys.remove(oldKey);
                            selectedKeys.add(newKey);
                        }
                        if (valueListener != null) {
                            valueListener.replace(oldKey, newKey);
                        }
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void bindListeners() {
            quantityField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the parsed number back into the unit; empty or non-numeric text is
                    // stored as "0". The check skips text equal to the stored value, which covers
                    // bindUnit setting the field from that same value.
                    if (unit != null && !s.toString().equals(unit.getValue())) {
                        int quantity = 0;
                        try {
                            quantity = Integer.parseInt(s.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        unit.setValue("" + quantity);
                    }
                }
            });

            quantityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // After 200 ms the owner is notified unless focus came back to this same row's
                    // field. A move to another row's field still notifies.
                    if (!b) {
                        focused = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((!focused && focusedPosition == position) || focusedPosition != position)
                                    notifyOwner();
                            }
                        }, 200);
                    } else {
                        focused = true;
                        focusedPosition = position;
                    }
                }
            });

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unparsable text counts as 0, so plus on an empty field gives 1. setText
                    // fires afterTextChanged synchronously, so the unit holds the new value before
                    // notifyOwner runs.
                    int quantity = 0;

                    try {
                        quantity = Integer.parseInt(quantityField.getText().toString());
                    } catch (Exception e) {

                    }

                    ++quantity;
                    quantityField.setText("" + quantity);
                    notifyOwner();
                    if (!quantityField.hasFocus()) quantityField.requestFocus();
                }
            });

            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int quantity = 0;

                    try {
                        quantity = Integer.parseInt(quantityField.getText().toString());
                    } catch (Exception e) {

                    }

                    // Clamped so that minus on 0 or on empty text stays at 0.
                    --quantity;
                    if (quantity < 0) quantity = 0;

                    quantityField.setText("" + quantity);
                    notifyOwner();
                    // Focusing the field makes a later focus loss trigger another notify.
                    if (!quantityField.hasFocus()) quantityField.requestFocus();
                }
            });
        }

        public void updateButtons(final KeyValuePair<String, String> unit) {
            String unitKey = unit.getKey();
            boolean selected = selectedKeys.contains(unitKey);
            boolean locked = lockedKeys.contains(unitKey);

            // A row is frozen when its key is locked, or when it is selected while the adapter is
            // not editable; the click listeners are removed as well as the buttons disabled.
            if ((selected && !editable) || locked) {
                unitButton.setEnabled(false);
                unitButton.setOnClickListener(null);
                deleteButton.setEnabled(false);
                deleteButton.setOnClickListener(null);
            } else {
                unitButton.setEnabled(true);
                unitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPicker();
                    }
                });
                deleteButton.setEnabled(true);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing the item from choices removes it from this adapter's backing
                        // list. notifyDataSetChanged then also resizes the list.
                        choices.remove(UnitViewHolder.this.unit);
                        selectedKeys.remove(UnitViewHolder.this.unit.getKey());
                        if (valueListener != null) {
                            valueListener.remove(UnitViewHolder.this.unit.getKey());
                        }
                        notifyDataSetChanged();
                        notifyOwner();
                    }
                });
            }
        }

        public void bindUnit(KeyValuePair<String, String> unit) {
            this.unit = unit;

            String selectedUnit = unit.getKey();

            if (listener != null) {
                // The forecast reads "entered/planned", for example "5/4". It is empty when the
                // provider has no count for the unit. The colour has three cases: equal, nothing
                // entered, or anything else.
                PackagingCount count = listener.getCountFor(selectedUnit);

                String text = "";
                if (count != null) {
                    text = "" + count.getQuantity() + "/" + count.getPlanned();
                    if (count.getQuantity() == count.getPlanned()) {
                        forecastView.setTextColor(Color.parseColor(""));
                    } else if (count.getQuantity() == 0) {
                        forecastView.setTextColor(Color.parseColor(""));
                    } else {
                        forecastView.setTextColor(Color.parseColor(""));
                    }
                }

                forecastView.setText(text);
            }

            // Only the first bind of a holder takes the quantity from the saved responses; later
            // binds show the unit's own value.
            if (!bound && responses != null && responses.has(selectedUnit)) {
                try {
                    String qttyStr = responses.getString(selectedUnit);
                    quantityField.setText(qttyStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                quantityField.setText(unit.getValue());
            }

            // An empty key falls back to the first choice only for finding the label; the unit
            // keeps its key here.
            if (selectedUnit == null || selectedUnit.equals("")) selectedUnit = unitChoices.get(0).getKey();

            boolean found = false;
            int size = unitChoices.size();
            for (int i = 0; i < size && !found; ++i) {
                String key = unitChoices.get(i).getKey();

                // The == test also matches when both keys are null.
                if (key == selectedUnit || (key != null && key.equals(selectedUnit))) {
                    unitButton.setText(unitChoices.get(i).getValue());
                    found = true;
                }
            }

            // An unknown key is replaced by the first choice and bound again. That key is in
            // unitChoices, so the recursion stops after one level.
            if (!found && unitChoices.size() > 0) {
                unit.setKey(unitChoices.get(0).getKey());
                bindUnit(unit);
            }
            bound = true;
        }
    }
}
