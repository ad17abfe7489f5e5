/*
 * Shows a cancelable dialog with a text field above a list of key-value items. Each keystroke
 * filters the list through the ArrayAdapter's own filter, which matches on the items' toString
 * text. Item selection is left to the caller through setItemClickListener; the dialog itself only
 * offers a cancel button.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.SaisieEtapeActivity;

import java.util.ArrayList;

public class FilterableListDialog extends CustomDialog {

    private final ListView listView;

    public FilterableListDialog(Context context, ArrayList<SaisieEtapeActivity.KeyValue> data) {
        super(context);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // Champ de saisie
        final EditText editText = new EditText(context);
        editText.setHint(context.getString(R.string.filtrer));

        // ListView
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setBackgroundColor(Color.WHITE);
        final ArrayAdapter<SaisieEtapeActivity.KeyValue> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, data);
        listView.setAdapter(adapter);

        container.addView(editText);
        container.addView(listView);

        setCustomViewWithScroll(container, false);
        setDialogTitle(context.getString(R.string.scenario_dialog_choisir_emballage));
        setNegativeButton(context.getString(R.string.annuler), null);
        setCancelable(true);

        // redimensionne la fenêtre quand le clavier apparaît
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // rien à faire
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change; the filter works asynchronously, so the list updates
                // shortly after typing.
                adapter.getFilter().filter(editText.getText()); // filtre dynamique
            }

            @Override
            public void afterTextChanged(Editable s) {
                // rien à faire
            }
        });
    }

    // Permet d'attacher un listener depuis l'extérieur
    public void setItemClickListener(AdapterView.OnItemClickListener widthKeyValue) {
        // Positions passed to the listener refer to the filtered list, so the item must be taken
        // from the AdapterView rather than by indexing the original data.
        listView.setOnItemClickListener(widthKeyValue);
    }

}
