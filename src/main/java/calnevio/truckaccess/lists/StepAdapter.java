/*
 * Fills a list row for each step (Etape) from values resolved on it by key. getView inflates the
 * given layout when no view is recycled and pairs each field key with its view. It then writes the
 * text fields directly and the quantity fields with units taken from string resources.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;

import java.util.HashMap;
import java.util.List;

public class StepAdapter extends ArrayAdapter<Etape> {

    private int layoutRes;
    private Context context;

    LayoutInflater inflater;
    List<Etape> items;

    public StepAdapter(Context context, int resource, List<Etape> objects) {
        super(context, resource, objects);

        this.inflater = LayoutInflater.from(context);
        this.items = objects;
        this.context = context;
        this.layoutRes = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is. Every field is written on each bind, so no text from a
        // previous step is left behind.
        if(convertView == null){
            LayoutInflater inflator = LayoutInflater.from(context);
            convertView = inflator.inflate(layoutRes, parent, false);
        }

        Etape etape = this.getItem(position);

        // A null item leaves the inflated or recycled row unchanged.
        if(etape != null) {

            // The map pairs each resolve key with its view. View ids put a FLASH_ prefix before
            // the same key, so ET_LIB is shown in FLASH_ET_LIB. The map is rebuilt on every bind.
            HashMap<String, TextView> txtViews = new HashMap<>();
            txtViews.put("ET_NUM_COMMANDE", (TextView)convertView.findViewById(R.id.FLASH_ET_NUM_COMMANDE));
            txtViews.put("ET_LIB", (TextView)convertView.findViewById(R.id.FLASH_ET_LIB));
            txtViews.put("ET_VILLE", (TextView)convertView.findViewById(R.id.FLASH_ET_VILLE));
            txtViews.put("ET_CP", (TextView)convertView.findViewById(R.id.FLASH_ET_CP));
            txtViews.put("ET_LIB_EXP", (TextView)convertView.findViewById(R.id.FLASH_ET_LIB_EXP));
            txtViews.put("ET_VILLE_EXP", (TextView)convertView.findViewById(R.id.FLASH_ET_VILLE_EXP));
            txtViews.put("ET_CP_EXP", (TextView)convertView.findViewById(R.id.FLASH_ET_CP_EXP));
            txtViews.put("ET_PAL", (TextView)convertView.findViewById(R.id.FLASH_ET_PAL));
            txtViews.put("ET_MPL", (TextView)convertView.findViewById(R.id.FLASH_ET_MPL));
            txtViews.put("ET_POIDS", (TextView)convertView.findViewById(R.id.FLASH_ET_POIDS));

            // Remplir les views
            txtViews.get("ET_NUM_COMMANDE").setText(etape.resolve("ET_NUM_COMMANDE"));
            txtViews.get("ET_LIB").setText(etape.resolve("ET_LIB"));
            txtViews.get("ET_VILLE").setText(etape.resolve("ET_VILLE"));
            txtViews.get("ET_CP").setText(etape.resolve("ET_CP"));
            txtViews.get("ET_LIB_EXP").setText(etape.resolve("ET_LIB_EXP"));
            txtViews.get("ET_VILLE_EXP").setText(etape.resolve("ET_VILLE_EXP"));
            txtViews.get("ET_CP_EXP").setText(etape.resolve("ET_CP_EXP"));

            // Quantities are only written when their value is non-empty; an empty value clears the
            // view's text. A unit and a space are appended, so ET_PAL "12" shows "12 " +
            // unite_pal + " ". The weight gets no trailing space.
            if (!"".equals(etape.resolve("ET_PAL"))) {
                txtViews.get("ET_PAL").setText(etape.resolve("ET_PAL") + " " + this.context.getString(R.string.unite_pal) + " ");
            } else {
                txtViews.get("ET_PAL").setText("");
            }
            if (!"".equals(etape.resolve("ET_MPL"))) {
                txtViews.get("ET_MPL").setText(etape.resolve("ET_MPL") + " " + this.context.getString(R.string.unite_mpl) + " ");
            } else {
                txtViews.get("ET_MPL").setText("");
            }
            if (!"".equals(etape.resolve("ET_POIDS"))) {
                txtViews.get("ET_POIDS").setText(etape.resolve("ET_POIDS") + " " + this.context.getString(R.string.unite_kg));
            } else {
                txtViews.get("ET_POIDS").setText("");
            }
        }

        return convertView;
    }
}
