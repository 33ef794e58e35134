/*
 * Feeds a ListView with ErrorItem rows, each row using one layout that holds both a header section
 * and an error section. getView inflates a row once, caches its child views in a ViewHolder stored
 * as the view tag, and on every call shows exactly one section according to isHeader, putting the
 * item's message in that section's text view.
 */
package com.obmenia.lenzofleet.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.ErrorItem;

import java.util.List;

public class ErrorLitAdapter extends BaseAdapter {

    private List<ErrorItem> errors;
    private Context context;
    private final LayoutInflater li;

    public ErrorLitAdapter(Context context, List<ErrorItem> errors) {
        this.errors = errors;
        this.context = context;

        li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return errors.size();
    }

    @Override
    public ErrorItem getItem(int i) {
        return errors.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        ErrorItem error = getItem(position);
        // A recycled view already carries the ViewHolder set in the inflation branch, so
        // findViewById runs only once per row view.
        ViewHolder holder = null;
        if (v == null) {
            v = li.inflate(R.layout.error_list_item, null);
            holder = new ViewHolder();
            holder.ll_header = (LinearLayout) v.findViewById(R.id.ll_header);
            holder.ll_not_header = (LinearLayout) v.findViewById(R.id.ll_not_header);
            holder.tv_header_name = (TextView) v.findViewById(R.id.tv_header_name);
            holder.tv_error = (TextView) v.findViewById(R.id.tv_error);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Both visibilities are set on every call because a recycled row may last have shown the
        // other kind of item; setting only one would leave both sections visible.
        if (error.isHeader()) {
            holder.ll_header.setVisibility(View.VISIBLE);
            holder.ll_not_header.setVisibility(View.GONE);
            holder.tv_header_name.setText(error.getMessage());
        } else {
            holder.ll_header.setVisibility(View.GONE);
            holder.ll_not_header.setVisibility(View.VISIBLE);
            holder.tv_error.setText(error.getMessage());
        }


        return v;

    }

    static class ViewHolder {
        LinearLayout ll_header;
        LinearLayout ll_not_header;
        TextView tv_header_name;
        TextView tv_error;

    }
}
