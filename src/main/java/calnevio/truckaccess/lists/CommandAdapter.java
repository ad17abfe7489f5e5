/*
 * Adapts a list of Delivery objects to command rows and filters them by a search text. applyFilter
 * rebuilds filteredCommands from the full commands list, and getCount, getItem and getView all
 * read filteredCommands. The origin set by setOrigin selects, in both applyFilter and getView,
 * whether destination fields (delivery mode) or expedition fields are used, so it should be set
 * before filtering and displaying. Filtering runs on the calling thread and ends with
 * notifyDataSetChanged.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.CommandListActivity;
import calnevio.truckaccess.model.Delivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Classe servant à la construction de la liste des commandes
 */
@SuppressWarnings("rawtypes")
public class CommandAdapter extends ArrayAdapter {

	/**
	 * Tableau des livraisons à afficher à chaque instant
	 */
	private List<Delivery> filteredCommands;

	/**
	 * Tableau de toutes les livraisons disponibles
	 */
	private List<Delivery> commands;

	/**
	 * Used to inflate rows with layoutId in getView.
	 */
	private Context context;
	private int layoutId;
	/**
	 * Last text passed to applyFilter; a repeated call with the same text returns early.
	 */
	private String searchText;

	/**
	 * Origine de la liste (mode livraison ou non)
	 */
	private String origin;

	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	/**
	 * Items also go to ArrayAdapter, but getCount and getItem are overridden, so display and
	 * positions follow filteredCommands.
	 */
	@SuppressWarnings("unchecked")
	public CommandAdapter(Context context, int resource, List items) {
		super(context, resource, items);
		// The literal string "null" differs from both null and "", so a first call to applyFilter
		// with either one still rebuilds the list.
		searchText = "null";
		origin = "";
		layoutId = resource;
		this.context = context;
		commands = items;
		// A separate copy, so clearing it during filtering never empties the full commands list.
		filteredCommands = new ArrayList<Delivery>();
		filteredCommands.addAll(commands);
	}

	/**
	 * Modifie l'origine de la liste
	 * 
	 * @param origin
	 */
	public void setOrigin(String origin) {
		// Does not refilter or refresh the list; the new origin takes effect at the next
		// applyFilter that gets a new text and at the next getView.
		this.origin = origin;
	}
	
	/**
	 * Applique un filtre sur la liste des commandes
	 * @param filterText le texte à filtrer
	 */
	public void applyFilter(String filterText) {
		// Si le text n'a pas changé, pas besoin de rafraichir la liste
		if (filterText == searchText || (filterText != null && filterText.equals(searchText))) {
			return;
		}

		searchText = filterText;
		// The list is emptied before rebuilding; until notifyDataSetChanged runs below it may hold
		// only part of the matches.
		filteredCommands.clear();

		// Item values and filterText are both lowercased before comparing.
		if (filterText != null && !filterText.equals("")) {
			filterText = filterText.toLowerCase();
			for (Delivery item : commands) {
				// Delivery mode searches the destination postcode, city, name and addresses, other
				// modes the expedition ones; the order reference and ET_MEMO03 are searched in
				// both. For example "lyon" matches a delivery whose ET_VILLE_DEST is "LYON" in
				// delivery mode.
				if (CommandListActivity.deliveryMode.equals(origin)) {
					if (item.resolve("ET_REF_COMMANDE").toLowerCase().contains(filterText) ||
							item.resolve("ET_MEMO03").toLowerCase().contains(filterText) ||							
							item.resolve("ET_CP_DEST").toLowerCase().contains(filterText) ||
							item.resolve("ET_VILLE_DEST").toLowerCase().contains(filterText) ||
							item.resolve("ET_LIB_DEST").toLowerCase().contains(filterText) ||
							item.resolve("ET_ADR1_DEST").toLowerCase().contains(filterText) ||
							item.resolve("ET_ADR2_DEST").toLowerCase().contains(filterText)) {

						filteredCommands.add(item);
						continue;
					}
				} else {
					if (item.resolve("ET_REF_COMMANDE").toLowerCase().contains(filterText) ||
							item.resolve("ET_MEMO03").toLowerCase().contains(filterText) ||							
							item.resolve("ET_CP_EXP").toLowerCase().contains(filterText) ||
							item.resolve("ET_VILLE_EXP").toLowerCase().contains(filterText) ||
							item.resolve("ET_LIB_EXP").toLowerCase().contains(filterText) ||
							item.resolve("ET_ADR1_EXP").toLowerCase().contains(filterText) ||
							item.resolve("ET_ADR2_EXP").toLowerCase().contains(filterText)) {
	
						filteredCommands.add(item);
					}
				}
			}
		} else {
			// A null or empty text shows every command again, in their original order.
			filteredCommands.addAll(commands);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filteredCommands.size();
	}

	/**
	 * Indexes the filtered list, so a position from the list view maps to the delivery currently
	 * displayed there.
	 */
	public Delivery getItemAt(int position) {
		return filteredCommands.get(position);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflating with parent and false takes the layout parameters from the parent without
			// attaching the row, as the list attaches it itself.
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}

		Delivery delivery = getItemAt(index);
		
		// A null delivery leaves the row as it is, without refreshing its text.
		if (delivery == null) {
			return convertView;
		}

		// On construit la map des textView à modifier en fonction de la liste à afficher
		HashMap<String, TextView> textViewList = new HashMap<String, TextView>();
		// Keys are the Delivery fields to resolve and values are the views that show them; outside
		// delivery mode the expedition fields go into the same view ids, so one layout serves both
		// modes.
		if (CommandListActivity.deliveryMode.equals(origin)) {
			textViewList.put("ET_LIB_DEST", (TextView) convertView.findViewById(R.id.ET_LIB_DEST));
			textViewList.put("ET_ORDRE", (TextView) convertView.findViewById(R.id.ET_ORDRE));
			textViewList.put("ET_REF_COMMANDE", (TextView) convertView.findViewById(R.id.ET_REF_COMMANDE));
			textViewList.put("ET_MEMO03", (TextView) convertView.findViewById(R.id.ET_MEMO03));
			textViewList.put("ET_CP_DEST", (TextView) convertView.findViewById(R.id.ET_CP_DEST));
			textViewList.put("ET_VILLE_DEST", (TextView) convertView.findViewById(R.id.ET_VILLE_DEST));
			textViewList.put("ET_ADR1_DEST", (TextView) convertView.findViewById(R.id.ET_ADR1_DEST));
			textViewList.put("ET_ADR2_DEST", (TextView) convertView.findViewById(R.id.ET_ADR2_DEST));
			textViewList.put("ET_DATE", (TextView) convertView.findViewById(R.id.ET_DATE));
		} else {
			textViewList.put("ET_LIB_EXP", (TextView) convertView.findViewById(R.id.ET_LIB_DEST));
			textViewList.put("ET_ORDRE", (TextView) convertView.findViewById(R.id.ET_ORDRE));
			textViewList.put("ET_REF_COMMANDE", (TextView) convertView.findViewById(R.id.ET_REF_COMMANDE));
			textViewList.put("ET_MEMO03", (TextView) convertView.findViewById(R.id.ET_MEMO03));
			textViewList.put("ET_CP_EXP", (TextView) convertView.findViewById(R.id.ET_CP_DEST));
			textViewList.put("ET_VILLE_EXP", (TextView) convertView.findViewById(R.id.ET_VILLE_DEST));
			textViewList.put("ET_ADR1_EXP", (TextView) convertView.findViewById(R.id.ET_ADR1_DEST));
			textViewList.put("ET_ADR2_EXP", (TextView) convertView.findViewById(R.id.ET_ADR2_DEST));
			textViewList.put("ET_DATE", (TextView) convertView.findViewById(R.id.ET_DATE));
		}
		
		// On assigne la valeur de l'élément du modèle à chaque TextView correspondant
		for (String key : textViewList.keySet()) {
			View v = textViewList.get(key);

			// A view id missing from the layout gives null, which fails instanceof, so that field
			// is skipped instead of throwing.
			if (v instanceof TextView) {
				((TextView) v).setText(delivery.resolve(key));
			}
		}

		return convertView;
	}
}
