/*
 * Adapts a list of driver records, each a map of strings, to list rows showing the driver's name
 * and correspondence, with a text filter on the name. The constructor makes the full list (items)
 * and the shown list (visibleItems) the same list; the Filter from getFilter builds a new matching
 * list and publishResults swaps it in as visibleItems. getCount, getItem and getView all read
 * visibleItems, so positions always refer to the currently filtered rows.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChauffeurAdapter extends ArrayAdapter implements Filterable {

	/**
	 * Full list of driver maps that every filter pass starts from; filtering never changes it.
	 */
	private List<HashMap<String, String>> items;
	/**
	 * Rows currently shown; it starts as the same list as items and is replaced, never edited, by
	 * publishResults.
	 */
	private List<HashMap<String, String>> visibleItems;
	LayoutInflater inflater;

	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	public ChauffeurAdapter(Context context, int resource, List items) {
		// The items are not handed to ArrayAdapter, so its own list stays empty; getCount and
		// getItem are overridden to read visibleItems instead.
		super(context, resource);
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.visibleItems = items;
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	/**
	 * Position is an index into the filtered list, so the same position can point to a different
	 * driver after each filter pass.
	 */
	public HashMap<String, String> getItemAt(int position) {
		return visibleItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View chauffeurView = null;

		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; its views are looked up once
		// and stored in the tag so later reuse skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			chauffeurView = inflater.inflate(R.layout.item_chauffeur, null);

			holder.name = (TextView) chauffeurView.findViewById(R.id.chauffeurString);
			holder.correspondence = (TextView) chauffeurView.findViewById(R.id.chauffeurCorresp);
			holder.layout = (LinearLayout) chauffeurView.findViewById(R.id.chauffeurLayout);

			chauffeurView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			chauffeurView = convertView;
		}

		// Text is set on every call, new or recycled, so a reused row never keeps the previous
		// driver's values.
		holder.name.setText(this.visibleItems.get(position).get("CHAUFFEUR_NOM"));
		holder.correspondence.setText(this.visibleItems.get(position).get("CHAUFFEUR_CORRESP"));

		return chauffeurView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// Création de la liste des items visibles
				visibleItems = (List<HashMap<String, String>>) filterResults.values;

				// Mise à jour des données
				notifyDataSetChanged();
			}

			// Android's Filter runs this off the UI thread and then passes the result to
			// publishResults on the UI thread, so this method only reads items and never touches
			// visibleItems.
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				List<HashMap<String, String>> toFilter = items;

				// Si le query est vide, on n'applique aucun filtre
				if (charSequence == null || charSequence.length() == 0) {
					results.values = toFilter;
					results.count = toFilter.size();
				} else {
					List<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();

					String filterString = charSequence.toString();	
					
					// Pattern.quote makes the query a literal substring, so characters such as "."
					// or "(" match themselves; with CASE_INSENSITIVE, the query "dur" matches a
					// name "Durand".
					Pattern regex = Pattern.compile(Pattern.quote(filterString), Pattern.CASE_INSENSITIVE);
				
					// Matching drivers keep their order in items, and only CHAUFFEUR_NOM is
					// searched, not the correspondence field.
					for (HashMap<String, String> item : toFilter) {
						Matcher m = regex.matcher(item.get("CHAUFFEUR_NOM"));
				
						if (m.find()) {
							filteredList.add(item);
						}
					}
				
					results.values = filteredList;
					results.count = filteredList.size();
				}

				return results;
			}

		};

		return filter;
	}

	@Override
	public long getItemId(int index) {
		// The row position doubles as the id, so ids are not stable across filter changes.
		return index;
	}

	private class ViewHolder {
		TextView name;
		TextView correspondence;
		LinearLayout layout;
	}
}
