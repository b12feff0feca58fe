/*
 * Gives a RecyclerView one shared click listener for its rows. The private constructor stores the
 * instance in the list's tag under R.id.item_click_support and sets the shared onClickListener on
 * each row as it is attached. addTo() reads that tag, so repeated calls reuse one instance. A tap
 * finds the row's holder and passes its adapter position to the current listener, if any.
 */
package ru.mivavik.agrikhno.support;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.mivavik.agrikhno.R;

/**
 * Item taps for a RecyclerView: every row attached to the list reports its taps, with the row's
 * adapter position, to the one listener set here.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps made before a listener is set are dropped.
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) when the row's
                // position is unknown at tap time, and that value is passed on unchanged.
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Set before the attach listener is added, so from here on addTo() finds this instance
        // instead of making a second one.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Replaces any click listener the adapter set on the row's root view itself.
                view.setOnClickListener(onClickListener);
            }

            // Nothing to undo: the listener stays on a detached view, and the next attach sets it
            // again anyway.
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The support of that list, made on the first call. */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
