/*
 * Shows in a list the pending changes of the step passed under "ETAPE", as returned by
 * getPendingChanges(true). If the intent carries no step, the activity closes at once.
 */
package calnevio.truckaccess.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.lists.EventListAdapter;

public class ListeEvtActivity extends BaseActivity {

	private Etape step;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_evt);
		Intent inputIntent = getIntent();

		step = inputIntent.getParcelableExtra("ETAPE");

		if (step != null) {
			ListView lvEvts = (ListView) findViewById(R.id.listEvts);

			// Each pending change is rendered with the item_evt row layout.
			EventListAdapter adapter = new EventListAdapter(this,
					R.layout.item_evt, step.getPendingChanges(true));
			lvEvts.setAdapter(adapter);
		} else {
			finish();
		}
	}
}
