/*
 * Builds the rows of a list of scanned items, one per ScannedItem, showing its code and two status
 * icons. getView reuses recycled rows through a ViewHolder stored in the view tag and sets every
 * visual state on each call. The adapter reads the list it was given and never changes it.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.ScannedItem;

import java.util.List;

/**
 * Classe servant à la construction de la liste des articles des commandes
 */
public class CheckItemAdapter extends BaseAdapter {

	private List<ScannedItem> items;
	LayoutInflater inflater;

	public CheckItemAdapter(Context context, List<ScannedItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the ScannedItem at that index; getView casts it back.
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	/**
	 * Construit une ligne
	 */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View cbView = null;

		ViewHolder holder;
		// Inflating and looking up the four views happens only for a new row; a recycled row gets
		// them from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			cbView = inflater.inflate(R.layout.item_cb, null);
			holder.layout = (LinearLayout) cbView.findViewById(R.id.cbLayout);
			holder.label = (TextView) cbView.findViewById(R.id.cbString);
			holder.icon = (ImageView) cbView.findViewById(R.id.cbIcon);
			holder.flashedIcon = (ImageView) cbView.findViewById(R.id.cbFlashed);
			cbView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			cbView = convertView;
		}

		// assignation de la ligne en cours
		ScannedItem item = (ScannedItem) getItem(index);

		holder.label.setText(item.getCb());

		// The first icon shows only for an item that is neither checked nor flagged as zero date;
		// either condition hides it.
		if (!item.isChecked() && !item.isZeroDate()) {
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
		}

		// Both branches set the alpha and the flashed icon because a recycled row keeps whatever
		// state the previous item left on it.
		if (item.isChecked()) {
			// Checked items are dimmed to 80% opacity and lose the flashed icon; unchecked ones
			// are fully opaque with the flashed icon shown.
			holder.layout.setAlpha(0.8f);
			holder.flashedIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.layout.setAlpha(1.0f);
			holder.flashedIcon.setVisibility(View.VISIBLE);
		}

		return cbView;
	}

	/**
	 * Permet de gérer les items de la liste
	 */
	private class ViewHolder {
		LinearLayout layout;
		TextView label;
		ImageView icon;
		ImageView flashedIcon;
	}
}
