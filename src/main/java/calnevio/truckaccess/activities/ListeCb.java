/*
 * Shows the scanned entries of a step passed in the intent under "ETAPE" and lets the user delete
 * one by long-pressing it, after a confirmation dialog. Each confirmed deletion removes the entry
 * from the step, refreshes the list from the step and puts the updated step back into the result
 * intent.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.ScannedItem;
import calnevio.truckaccess.lists.CheckItemAdapter;
import calnevio.truckaccess.tools.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class ListeCb extends BaseActivity {

	private ListView listView = null;

	/**
	 * This list object is the one handed to the adapter, so after a deletion it is refilled in
	 * place and notifyDataSetChanged shows the new content.
	 */
	private List<ScannedItem> items = new ArrayList<ScannedItem>();
	private Etape step;
	private Intent resultIntent;
	private CheckItemAdapter adapter;

	private AdapterView.OnItemLongClickListener longClickListener =new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {

			// Deletion is offered only while the step state is below 4; for higher states the long
			// press is still consumed and nothing happens.
			if(step.getState() < 4)
			{
				showDeleteDialog(position);
			}

			return true;
		}

	};

	private void showDeleteDialog(final int position){

		final ScannedItem item = items.get(position);
		// Entries whose isZeroDate() is true get no dialog and cannot be deleted from this screen.
		if(!item.isZeroDate()){
			String deleteDialogBody = getString(R.string.list_cb_suppr_dialog_body, items.get(position).getCb());

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					step.removeEntry(item);

					resultIntent.putExtra("ETAPE", step);
					setResult(Activity.RESULT_OK, resultIntent);
					items.clear();
					items.addAll(step.getEntries());
					adapter.notifyDataSetChanged();
				}
			};

			String title = getString(R.string.list_cb_suppr_dialog_title);
			DialogHelper.showConfirmDialog(title, deleteDialogBody, ListeCb.this, okListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liste_cb);

		listView = (ListView) findViewById(R.id.lstCb);
		listView.setOnItemLongClickListener(longClickListener);

		Intent intent = getIntent();

		if(intent != null){
			step = intent.getParcelableExtra("ETAPE");
			items = step.getEntries();

			adapter = new CheckItemAdapter(this, items);

			listView.setAdapter(adapter);

			resultIntent = new Intent();
			// RESULT_OK is set up front with an empty intent, so leaving without deleting still
			// returns OK, but with no "ETAPE" extra.
			setResult(Activity.RESULT_OK, resultIntent);
		}
	}

}
