/*
 * Binds check-ins to one row layout that serves both as a group header and as a check-in row, with
 * the visible part chosen by the sign of the item's id. Each check box writes its state back to
 * the item and into the selection list held by MonitoringListActivity, so ticks survive row
 * recycling and can be read when the map action runs. The context must therefore be a
 * MonitoringListActivity.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.util.ServiceUtils;

import java.util.List;

public class MonitoringListAdapter extends SingleTypeAdapter<CheckIn> {
    protected Activity context;

    public MonitoringListAdapter(Activity context, List<CheckIn> items) {
        super(context.getLayoutInflater(), R.layout.monitor_list_item);
        setItems(items);
        this.context = context;
    }

    @Override
    protected int[] getChildViewIds() {
        // The array order sets the indices used by view(i) and setText(i): 0 check box, 1 name, 2
        // status, 3 role, 4 row body, 5 header body, 6 header text.
        return new int[]{R.id.cb_title, R.id.tv_promoter_name, R.id.tv_status, R.id.tv_promoter_role, R.id.ll_not_header, R.id.ll_header, R.id.tv_header_name};
    }

    @Override
    protected void update(int position, CheckIn item) {
        // Items with a negative id are group headers
        if (item.getId() >= 0) {
            // A fresh listener is attached before setChecked, so the change that setChecked may
            // fire on a recycled row updates this item, not the item the row showed before.
            CheckListener checkListener = new CheckListener();
            checkListener.setItem(item);
            ((CheckBox) view(0)).setOnCheckedChangeListener(checkListener);

            ((CheckBox) view(0)).setChecked(item.isChecked());

            setText(1, item.getAssignee().getFirst_name() + " " + item.getAssignee().getLast_name());

            setText(2, ServiceUtils.getNormalStatus(item.getStatus()));

            // The status cell turns green for CHECKED_IN or OK and red for any other status.
            view(2).setBackgroundColor(context.getResources().getColor(getSourceId(item)));

            setText(3, ServiceUtils.getNormalRole(item.getAssignee().getType()));

            // Both visibilities are set in each branch because a recycled row may last have shown
            // the other kind of item.
            view(5).setVisibility(View.GONE);
            view(4).setVisibility(View.VISIBLE);

        } else {

            view(5).setVisibility(View.VISIBLE);
            view(4).setVisibility(View.GONE);

            setText(6, item.getHeader_title());

        }


    }

    public List<CheckIn> getSelectItems() {
        return ((MonitoringListActivity) context).getSelectItems();
    }


    private int getSourceId(CheckIn in) {
        int icon;
        if (in.getStatus().equals("CHECKED_IN")
                || in.getStatus().equals("OK")) {
            icon = R.color.green;
        } else {
            icon = R.color.red;
        }

        return icon;
    }


    public class CheckListener implements CompoundButton.OnCheckedChangeListener {

        CheckIn item;

        public void setItem(CheckIn item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            setSelectItem(item, isChecked);

            if (isChecked) {
                // The contains check keeps the list free of duplicates when a box is set to true
                // again for an item already selected; removal matches by equals.
                if (!((MonitoringListActivity) context).getSelectItems().contains(item)) {
                    ((MonitoringListActivity) context).getSelectItems().add(item);
                }
            } else {
                ((MonitoringListActivity) context).getSelectItems().remove(item);
            }


        }
    }

    private void setSelectItem(CheckIn item, boolean checked) {
        item.setChecked(checked);

    }

}
