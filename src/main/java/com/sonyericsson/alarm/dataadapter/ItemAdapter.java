/*
 * A RecyclerView adapter over a list of item holders. Each holder wraps an item with a stable id
 * and returns its view type, and withViewTypes maps view types to the factory that builds their
 * view holders. On binding, the adapter hands the holder at a position to its view holder, which
 * keeps it and then runs onBindItemView. The list is the caller's own object and is read live on
 * every call.
 */
package com.sonyericsson.alarm.dataadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list adapter over item holders: each holder names its view type, a layout id, and a factory
 * makes the view holder for each type.
 */
public class ItemAdapter<T extends ItemAdapter.ItemHolder>
        extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    /** Told when an item is clicked. */
    public interface OnItemClickedListener {
        void onItemClicked(ItemViewHolder<?> viewHolder, int id);
    }

    /** One item of the list, with its stable id. */
    public abstract static class ItemHolder<T> {
        public final T item;
        public final long itemId;

        public ItemHolder(T item, long itemId) {
            this.item = item;
            this.itemId = itemId;
        }

        /** @return the layout id of the item's view. */
        public abstract int getItemViewType();
    }

    /** The view of one item. */
    public abstract static class ItemViewHolder<T extends ItemHolder>
            extends RecyclerView.ViewHolder {

        /** Makes the view holder of a view type. */
        public interface Factory {
            ItemViewHolder<?> createViewHolder(ViewGroup parent, int viewType);
        }

        /**
         * Set by bindItemView before onBindItemView runs, so subclasses may call getItemHolder
         * there. It is null until the first bind.
         */
        private T mItemHolder;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public final T getItemHolder() {
            return mItemHolder;
        }

        final void bindItemView(T itemHolder) {
            mItemHolder = itemHolder;
            onBindItemView(itemHolder);
        }

        protected void onBindItemView(T itemHolder) {
        }
    }

    /**
     * Several view types may share one factory; registering a type again replaces its factory.
     */
    private final SparseArray<ItemViewHolder.Factory> mFactories = new SparseArray<>();
    private List<T> mItems;

    /**
     * Ids come from each holder's itemId, so they must be unique within the list. The RecyclerView
     * API only allows this before the adapter has observers, so call it before attaching.
     */
    public ItemAdapter setHasStableIds() {
        setHasStableIds(true);
        return this;
    }

    /**
     * Every view type a holder can return must be registered here before the list shows, since
     * onCreateViewHolder looks the type up with no fallback.
     */
    public ItemAdapter withViewTypes(ItemViewHolder.Factory factory,
            OnItemClickedListener listener, int... viewTypes) {
        for (int viewType : viewTypes) {
            mFactories.put(viewType, factory);
        }
        return this;
    }

    /** Shows the given list, which the adapter keeps and reads from then on. */
    public void setItems(List<T> items) {
        mItems = items;
        // The adapter holds this same list, so later changes to it need their own notify call.
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return mItems;
    }

    public int indexOf(ItemHolder itemHolder) {
        // Found by equals, which for holders that do not override it means the same holder object.
        return mItems == null ? -1 : mItems.indexOf(itemHolder);
    }

    @Override
    public int getItemCount() {
        // A null list, as before setItems, counts as empty, so the RecyclerView shows nothing
        // rather than failing.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).itemId;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getItemViewType();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is passed on to the factory, so one factory can build holders for several
        // types.
        return mFactories.get(viewType).createViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bindItemView(mItems.get(position));
    }
}
