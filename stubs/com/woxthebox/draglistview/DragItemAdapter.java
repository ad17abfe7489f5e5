/*
 * Stand-in for com.woxthebox.draglistview.DragItemAdapter, the adapter of the DragListView library,
 * which no registry serves. Only the members its callers use (TripStepAdapter, DragListView):
 * setItemList, getUniqueItemId, onBindViewHolder, and the ViewHolder with its drag handle and its
 * onItemClicked / onItemLongClicked hooks.
 */
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Set by DragListView: starts dragging the row of the given holder. */
    interface DragStartCallback {
        void startDrag(ViewHolder holder);
    }

    private DragStartCallback dragStartCallback;
    protected List<T> mItemList;

    public abstract long getUniqueItemId(int position);

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    void setDragStartCallback(DragStartCallback callback) {
        dragStartCallback = callback;
    }

    /** Moves an item in the list itself, so the caller's list follows the new order. */
    void changeItemPosition(int fromPos, int toPos) {
        T item = mItemList.remove(fromPos);
        mItemList.add(toPos, item);
        notifyItemMoved(fromPos, toPos);
    }

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.dragStartCallback = dragStartCallback;
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public View mGrabView;
        DragStartCallback dragStartCallback;

        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            if (mGrabView == null) {
                mGrabView = itemView;
            }

            if (dragOnLongPress) {
                mGrabView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return startDrag();
                    }
                });
            } else {
                mGrabView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return event.getAction() == MotionEvent.ACTION_DOWN && startDrag();
                    }
                });
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });

            if (itemView != mGrabView) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return onItemLongClicked(view);
                    }
                });
            }
        }

        private boolean startDrag() {
            if (dragStartCallback == null) {
                return false;
            }
            dragStartCallback.startDrag(this);
            return true;
        }

        /** Hook for a tap on the row; the library's default ignores it. */
        public void onItemClicked(View view) {
        }

        /** Hook for a long press outside the handle; the library's default does not consume it. */
        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
