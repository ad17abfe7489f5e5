/*
 * Displays Event rows with a label, a date and a time, in chronological order. The constructor
 * first loads a code-to-label map from EventTable, then sorts the caller's list in place, so the
 * list passed in is reordered and the adapter shows that order. getView fills three text views of
 * the given layout and looks the label up by the event's state code.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Event;
import calnevio.truckaccess.tools.EventTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListAdapter extends ArrayAdapter<Event>{

    private int layoutRes;
    private Context context;
    private HashMap<String, String> eventLabels = new HashMap<>();
    /**
     * Parses the dd/MM/yyyy date strings for sorting; it is set before the sort runs because the
     * comparator uses it.
     */
    private SimpleDateFormat dateFormat;

    public EventListAdapter(Context context, int resource, List<Event> objects) {
        super(context, resource, objects);
        this.layoutRes = resource;
        this.context = context;
        loadEventLabels();
        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Collections.sort(objects, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareEvents((Event)lhs, (Event)rhs);
            }

            // Events on the same day are ordered by comparing their time strings as text, which
            // matches clock order only for fixed-width times such as 09:30 before 10:00. Different
            // days are parsed first, because the day-first text would otherwise sort by day before
            // month. A date that cannot be parsed makes the pair compare as equal.
            public int compareEvents(Event lhs, Event rhs) {
                if (lhs.date.equals(rhs.date)) {
                    return lhs.time.compareTo(rhs.time);
                }
                else {
                    try {
                        return dateFormat.parse(lhs.date).compareTo(dateFormat.parse(rhs.date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Fills eventLabels from the event table. A malformed entry stops the loading, and the labels
     * read before it are kept.
     */
    private void loadEventLabels() {
        try {
            JSONArray eventArr = EventTable.loadEvents(context);
            final int eventCount = eventArr.length();
            for (int i = 0; i < eventCount; ++i) {
                JSONObject ev = eventArr.getJSONObject(i);
                eventLabels.put(ev.getString("EVT_CODE"), ev.getString("EVT_LIB"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater inflator = LayoutInflater.from(context);
            convertView = inflator.inflate(layoutRes, parent, false);
        }

        Event event = this.getItem(position);

        if (event != null) {

            TextView txtEVTLIB = (TextView)convertView.findViewById(R.id.EVT_LIB);
            TextView txtEVTDATE = (TextView)convertView.findViewById(R.id.EVT_DATE);
            TextView txtEVTHOUR = (TextView)convertView.findViewById(R.id.EVT_HEURE);

            // A state code missing from the map yields null, which leaves the label empty.
            txtEVTLIB.setText(eventLabels.get(event.state));
            txtEVTDATE.setText(event.date);
            txtEVTHOUR.setText(event.time);
        }

        return convertView;
    }
}
