/*
 * Shows the goods of one Etape, received through the "ETAPE" intent extra, in a list and hands the
 * edited Etape back to the caller. onCreate builds the adapter over etape.getMassifMarchandises(),
 * and onEtapeChanged refreshes that list and stores the result.
 */
package calnevio.truckaccess.activities;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.lists.GoodsAdapter;
import calnevio.truckaccess.model.Etape;

public class ActivityListMarchandises extends EtapeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_marchandises);

        etape = (Etape) getIntent().getParcelableExtra("ETAPE");
        if (etape != null) {
            ListView messages = (ListView) findViewById(R.id.listMarchandises);
            adapter = new GoodsAdapter(this, etape.getMassifMarchandises(), etape);
            messages.setAdapter(adapter);
        } else {
            finish();
        }
    }

    @Override
    protected void onEtapeChanged() {
        if (etape.getChangeList().size() > 0 && adapter != null) {
            adapter.notifyDataSetChanged();
            // The changed Etape is put back into the launching intent with RESULT_OK so the caller
            // receives the edits; while the change list is empty nothing is returned.
            getIntent().putExtra("ETAPE", etape);
            setResult(RESULT_OK, getIntent());
        }
    }

    @Override
    public Etape getCurrentEtape() {
        return etape;
    }
}
