/*
 * Binds History entries to rows that show a formatted time and a status label whose colour depends
 * on the status. The list is held by reference, so the adapter renders whatever list the activity
 * passed in. getView recycles row views through a ViewHolder stored in each row's tag.
 */
package com.obmenia.lenzofleet.ui.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.History;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;

import java.util.List;

public class HistoryDetailListAdapter extends BaseAdapter {
    private Activity context;
    private List<History> histories;
    private LayoutInflater inflater;

    public HistoryDetailListAdapter(Activity context, List<History> histories) {
        this.context = context;
        // The list is stored by reference; getCount and getItem read it directly.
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        History history = getItem(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is supplied; the two EditText lookups are
        // cached in the tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_deail_item_view, parent,
                    false);
            holder = new ViewHolder();

            holder.et_time = (EditText) convertView
                    .findViewById(R.id.et_time);
            holder.et_status = (EditText) convertView
                    .findViewById(R.id.et_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The time and status strings are formatted by ApiUtils and ServiceUtils before display,
        // and the colour comes from getSourceId.
        holder.et_time.setText(ApiUtils.stringToTime(history.getTime()));
        holder.et_status.setText(ServiceUtils.getNormalStatus(history.getStatus()));
        holder.et_status.setTextColor(context.getResources().getColor(getSourceId(history)));

        return convertView;
    }

    /**
     * Picks the status text colour: green for CHECKED_IN or OK, red otherwise.
     *
     * @param in
     * @return
     */
    private int getSourceId(History in) {
        // getStatus must be non-null because equals is called on it; the match is exact and
        // case-sensitive, so a status of "ok" gets red.
        return (in.getStatus().equals("CHECKED_IN") || in.getStatus().equals("OK"))
                ? R.color.green : (R.color.red);
    }

    static class ViewHolder {
        EditText et_time;
        EditText et_status;
    }
}
