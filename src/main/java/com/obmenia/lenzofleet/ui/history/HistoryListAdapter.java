/*
 * Adapts a list of History entries to rows that each show one day label. The adapter keeps the
 * list it was given rather than a copy, so changes to that list show after notifyDataSetChanged.
 */
package com.obmenia.lenzofleet.ui.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.History;

import java.util.List;

/**
 * One row a day; each History carries only the day's label as its time.
 */
public class HistoryListAdapter extends BaseAdapter {
    private List<History> histories;
    private LayoutInflater inflater;

    public HistoryListAdapter(Activity context, List<History> histories) {
        this.histories = histories;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public History getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder kept in the tag saves a findViewById on every rebind of a recycled row.
        if (convertView == null) {
            // Inflated against the parent for its layout params but not attached, because the list
            // view attaches rows itself.
            convertView = inflater.inflate(R.layout.history_list_item_view, parent,
                    false);
            holder = new ViewHolder();
            holder.tv_day = (TextView) convertView.findViewById(R.id.tv_day);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label comes from getTime, which holds the text of the day to show.
        holder.tv_day.setText(getItem(position).getTime());

        return convertView;
    }

    static class ViewHolder {
        TextView tv_day;
    }
}
