/*
 * Binds a list of EntryItem rows to checkbox rows, each showing the item's title and its selected
 * flag. Ticking a box writes the flag straight back into the item, so the list itself holds the
 * selection. getSelectedItems later collects every item whose flag is set, in list order.
 */
package com.obmenia.lenzofleet.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Item;

import java.util.ArrayList;
import java.util.List;

public class FilterFacetAdapter extends ArrayAdapter<Item> {
    private final Activity context;
    private final List<Item> items;
    private final LayoutInflater li;

    public FilterFacetAdapter(Activity context, List<Item> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Every element must be an EntryItem; any other Item subtype fails this cast.
        final EntryItem item = (EntryItem) items.get(position);


        if (convertView == null) {
            convertView = li.inflate(R.layout.filter_facet_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView
                    .findViewById(R.id.tv_name);
            holder.cb_title = (CheckBox) convertView
                    .findViewById(R.id.cb_title);

            convertView.setTag(holder);

        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // The row's current position is stored on the checkbox so the listener reads it at click
        // time; otherwise a recycled row would still point at the item it showed before.
        holder.cb_title.setTag(position);

        // The tag and the listener are set before setChecked below, so the callback that
        // setChecked can fire writes the item's own state back to that same item.
        holder.cb_title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = Integer.valueOf(buttonView.getTag().toString());
                if (getItem(pos) != null) {
                    ((EntryItem) getItem(pos)).setSelected(isChecked);
                }
            }
        });


        holder.title.setText(item.getTitle());
        holder.cb_title.setChecked(item.getIsSelected());

        return convertView;
    }

    /**
     * Returns a new list; an empty result means nothing is ticked.
     */
    public List<EntryItem> getSelectedItems() {
        List<EntryItem> entryItems = new ArrayList<>();
        for (Item i : items) {
            if (((EntryItem) i).getIsSelected()) {
                entryItems.add((EntryItem) i);
            }
        }
        return entryItems;
    }

    static class ViewHolder {
        TextView title;
        CheckBox cb_title;
    }
}
