/*
 * Fills a list of dangerous goods addresses for one step. Each new row is inflated from the step's
 * ADR model file, and every view the model names by id is filled from the item: text views get the
 * resolved field and image views get an icon resource. The inflater travels with the row as its
 * tag, so a recycled row skips the parse and reuses the same id map.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Address;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.tools.LayoutInflater2;
import calnevio.truckaccess.tools.ModelManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Lists a step's dangerous goods (ADR) using row layouts built at run time from the ADR model
 * file chosen for the step. Each view is filled from the field named by its id.
 */
public class DangerousGoodsAdapter extends ArrayAdapter<Address> {

    private Context context;
    private Etape step;

    public DangerousGoodsAdapter(Context context, List<Address> goods, Etape step) {
        // The resource is 0 because getView builds rows itself from model files.
        super(context, 0, goods);
        this.context = context;
        this.step = step;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater2 layoutInflater = null;

        // A row is built only when there is none to recycle, and the model file is looked up from
        // the adapter's step, so every row of this adapter uses the same model.
        if (convertView == null) {
            layoutInflater = new LayoutInflater2(context, ModelManager.ModelType.Adr);

            String modelFileName = ModelManager.findModelFile(context, ModelManager.ModelType.Adr, step);
            InputStream assetIs = ModelManager.openModelFile(context, ModelManager.ModelType.Adr, modelFileName);
            try {
                layoutInflater.parse(assetIs);
                convertView = layoutInflater.getRootView();
                // The inflater is kept as the tag so that a recycled row can find its views by id.
                convertView.setTag(layoutInflater);
            } catch (IOException e) {
                e.printStackTrace();
                layoutInflater = null;
            }
        }
        else {
            layoutInflater = (LayoutInflater2) convertView.getTag();
        }

        // A null inflater means either the parse failed or the recycled row is the fallback text
        // view, whose tag is null. That recycled row is returned as it is, and a fresh failure
        // gives a new text view with the load error message.
        if (layoutInflater == null) {
            if (convertView != null) {
                return convertView;
            }
            TextView textView = new TextView(context);
            textView.setText(context.getString(R.string.impossible_charger_modele));
            return textView;
        }

        Address adr = getItem(position);
        HashMap<String, View> viewsById = layoutInflater.getViewsById();
        // Each key is both the view's id in the model and the field name passed to resolve or
        // getIconResource.
        for (String key : viewsById.keySet()) {
            View view = viewsById.get(key);
            if (view instanceof TextView) {
                ((TextView) view).setText(adr.resolve(key));
            }
            else if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(adr.getIconResource(key));
            }
        }

        return convertView;
    }
}
