/*
 * Binds each option to a row showing only its title. Recycled rows keep their TextView in a
 * tag-held holder, so rebinding skips the view lookup. The adapter keeps the list reference it was
 * given, so changes to that list show after notifyDataSetChanged.
 */
package com.obmenia.lenzofleet.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Item;

import java.util.List;

/**
 * Rows of the filter or grouping options; each item is an EntryItem whose id the fragments switch
 * on. Both modes show the same row.
 */
public class FilterGroupingAdapter extends ArrayAdapter<Item> {
    private final List<Item> items;
    private final LayoutInflater li;

    public FilterGroupingAdapter(Activity context, List<Item> items, boolean filter) {
        super(context, 0, items);
        this.items = items;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Every item must be an EntryItem; any other Item subtype throws ClassCastException here.
        final EntryItem item = (EntryItem) items.get(position);

        // A row is inflated only when no recycled view is passed in; its title view is cached in
        // the tag for later binds.
        if (convertView == null) {
            convertView = li.inflate(R.layout.filter_grouping_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every call, because a recycled row still shows the title of the item it held
        // before.
        holder.title.setText(item.getTitle());

        return convertView;
    }

    static class ViewHolder {
        TextView title;
    }
}
