/*
 * Lays out every item of an ArrayAdapter as a child of a vertical LinearLayout. setAdapter stores
 * the adapter, subscribes to its change notifications and builds the rows. Each later change or
 * invalidation reported by the adapter calls refreshViews, which rebuilds the children from
 * adapter.getView.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class AdapterLinearLayout extends LinearLayout {

    private ArrayAdapter adapter;

    public AdapterLinearLayout(Context context) {
        super(context);
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;

        // The observer keeps the children in step with the adapter: a change and an invalidation
        // both trigger a full rebuild.
        this.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshViews();
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                refreshViews();
                super.onInvalidated();
            }
        });

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(VERTICAL);

        refreshViews();
    }

    private void refreshViews() {
        final int itemCount = adapter.getCount();
        // All children are removed first, so each row comes from adapter.getView and is added
        // afresh on every refresh.
        removeAllViews();
        final int viewCount = this.getChildCount();
        if (viewCount > itemCount) {
            for (int index = itemCount; index < viewCount; ++index) {
                this.removeViewAt(index);
            }
        }

        for (int index = 0; index < itemCount; ++index) {
            View itemView = null;
            if (index < viewCount) {
                itemView = this.getChildAt(index);
            }
            itemView = adapter.getView(index, itemView, this);
            // Android refuses to add a view that already has a parent, so a view still attached
            // elsewhere is detached first. A view already in this layout is not added again.
            final ViewGroup parent = (ViewGroup)itemView.getParent();
            boolean addView = true;
            if (parent != null) {
                if (parent == this) {
                    addView = false;
                }
                else {
                    parent.removeView(itemView);
                }
            }
            if (addView) {
                this.addView(itemView);
            }
        }
    }
}
