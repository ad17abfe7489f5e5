/*
 * Shows each pair as a row of text with an icon. A document pair shows the file name and whether
 * the file is present locally; a plain string pair shows the text with an information icon. The
 * pair's second value acts as the kind tag and the first value is the content.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Document2;

import java.util.List;

public class IndicationAdapter extends ArrayAdapter<Pair<Object, String>> {

    private Context context;

    public IndicationAdapter(Context context, int resource, List<Pair<Object, String>> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater inflator = LayoutInflater.from(context);
            convertView = inflator.inflate(R.layout.item_indication, parent, false);
        }

        TextView indicationText = (TextView)convertView.findViewById(R.id.indicationText);
        ImageView indicationImage = (ImageView)convertView.findViewById(R.id.indicationImage);

        Pair<Object, String> indication = getItem(position);

        if (indication != null) {
            // A DOC pair needs a Document2. A local file gives the ok icon at full opacity,
            // otherwise the row shows the download icon at half opacity; both are tinted with the
            // primary colour.
            if (indication.second.equals("DOC") && indication.first instanceof Document2) {
                Document2 doc = (Document2)indication.first;
                indicationText.setText(doc.getFileName());
                if (doc.getLocalFile() != null) {
                    indicationImage.setImageResource(R.drawable.icon_doc_ok);
                    indicationImage.setAlpha(1.0f);
                }
                else {
                    indicationImage.setImageResource(R.drawable.icon_doc_download);
                    indicationImage.setAlpha(0.5f);
                }
                indicationImage.setColorFilter(ContextCompat.getColor(context, R.color.primary));
            }
            else if (indication.first instanceof String) {
                indicationText.setText((String)indication.first);
                indicationImage.setImageResource(R.drawable.informations_24_infos);
                indicationImage.setAlpha(1.0f);
            }
        }

        return convertView;
    }
}
