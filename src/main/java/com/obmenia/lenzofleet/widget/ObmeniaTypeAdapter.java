package com.obmenia.lenzofleet.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.Collection;

/**
 * Single-layout adapter that stores its items as an Object array and never holds null: a null or
 * empty input becomes the shared EMPTY array.
 */
public abstract class ObmeniaTypeAdapter<V> extends SingleTypeAdapter<V> {
    /**
     * Shared by every instance; safe to share only because a zero-length array cannot change.
     */
    private static final Object[] EMPTY = new Object[0];

    /**
     * Layout inflater
     */
    private final LayoutInflater inflater;

    /**
     * Layout resource id
     */
    private final int layout;

    /**
     * Collection of item objects this adapter is managing
     */
    public Object[] items;

    /**
     * Children for current view
     */
    private final int[] children;

    /**
     * Create adapter using layout created from given resource ID
     *
     * @param activity activity to inflate layout
     * @param layoutResourceId id of new layout for each view of this adapter
     */
    public ObmeniaTypeAdapter(Activity activity, int layoutResourceId) {
        this(activity.getLayoutInflater(), layoutResourceId);
    }

    /**
     * Create adapter using layout created from given resource ID
     *
     * @param context context to inflate layout
     * @param layoutResourceId id of new layout for each view of this adapter
     */
    public ObmeniaTypeAdapter(Context context, int layoutResourceId) {
        this(LayoutInflater.from(context), layoutResourceId);
    }

    /**
     * Create adapter using layout created from given resource ID
     *
     * @param inflater inflater to create layout for each view of this adapter
     * @param layoutResourceId id of new layout for each view of this adapter
     */
    public ObmeniaTypeAdapter(LayoutInflater inflater, int layoutResourceId) {
        super(inflater, layoutResourceId);
        this.inflater = inflater;
        layout = layoutResourceId;

        items = EMPTY;
        // Runs from the superclass constructor, so subclass implementations must not rely on their
        // own instance fields, which are not yet set. A null result is treated as no children.
        int[] childIds = getChildViewIds();
        if (childIds == null)
            childIds = new int[0];
        children = childIds;
    }

    @Override
    public void setItems(final Collection<?> newItems) {
        // An empty collection maps to EMPTY rather than a new zero-length array.
        if (newItems != null && !newItems.isEmpty())
            setItems(newItems.toArray());
        else
            setItems(EMPTY);
    }

    @Override
    public void setItems(final Object[] newItems) {
        if (newItems != null)
            this.items = newItems;
        else
            this.items = EMPTY;
        // Notifies in every case, including when null is passed and the list is cleared.
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.length;
    }

    @SuppressWarnings("unchecked")
    public V getItem(final int position) {
        return (V) items[position];
    }

    public long getItemId(final int position) {
        // Equal items produce equal ids, and a null element throws here.
        return items[position].hashCode();
    }

    @Override
    protected View initialize(View view) {
        return super.initialize(view, children);
    }

    @Override
    protected void update(int position, View view, V data) {
        // Sets the current view first so the subclass update() and the inherited setters act on
        // this row and not on the previous one.
        setCurrentView(view);
        update(position, data);
    }

    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the row's root element are not
            // applied.
            convertView = inflater.inflate(layout, null);
            convertView = initialize(convertView);
        }
        update(position, convertView, getItem(position));
        return convertView;
    }

    /**
     * Get child view ids
     * <p/>
     * This method should return an array of any children of the list item that
     * need to be updated.
     *
     * @return array of ids
     */
    protected abstract int[] getChildViewIds();

    /**
     * Update item view for new position
     *
     * @param position
     * @param item
     */
    protected abstract void update(int position, V item);
}
