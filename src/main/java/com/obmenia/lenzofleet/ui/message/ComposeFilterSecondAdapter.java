/*
 * Binds Facet rows, each showing the facet's value through ServiceUtils.getValue next to a
 * checkbox tied to the facet's selected flag. fragment_id picks one of the activity's promoter,
 * customer or employee filter maps, and the list stored there under selected_facet_code becomes
 * saved. Saved entries decide each matching row's checkbox. getSelectedItems gathers the facets
 * now flagged selected, for storing back into the map.
 */
package com.obmenia.lenzofleet.ui.message;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.ObmeniaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ComposeFilterSecondAdapter extends ObmeniaTypeAdapter<Facet> {
    /**
     * Public so ComposeFacetPromoterListFragment can toggle saved entries and keep them in step
     * with rows.
     */
    public List<Facet> saved = new ArrayList<>();
    protected ComposeRecipientsTabActivity context;

    public ComposeFilterSecondAdapter(ComposeRecipientsTabActivity context, List<Facet> items, int fragment_id) {
        super(context.getLayoutInflater(), R.layout.filter_facet_list_item);
        setItems(items);
        // A missing key or an id other than 1 to 3 leaves saved as a new empty list, so rows just
        // show their own flags.
        switch (fragment_id) {
            case 1:
                if (context.promotersFilter.containsKey(context.selected_facet_code)) {
                    saved = context.promotersFilter.get(context.selected_facet_code);
                }
                break;
            case 2:
                if (context.customersFilter.containsKey(context.selected_facet_code))
                    saved = context.customersFilter.get(context.selected_facet_code);
                break;
            case 3:
                if (context.employeesFilter.containsKey(context.selected_facet_code))
                    saved = context.employeesFilter.get(context.selected_facet_code);
                break;
        }
        this.context = context;

    }

    @Override
    protected int[] getChildViewIds() {
        return new int[]{R.id.tv_name, R.id.cb_title};
    }

    protected void update(int position, final Facet item) {
        setText(0, ServiceUtils.getValue(item.getValue()));
        final CheckBox checkBox = view(1);
        checkBox.setTag(position);
        // The row position is stored as the tag and parsed back to find the facet to update; the
        // listener is attached before setChecked so the calls below also update the facet.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = Integer.valueOf(buttonView.getTag().toString());
                if (getItem(pos) != null)
                    getItem(pos).setSelected(isChecked);
            }
        });
        checkBox.setChecked(item.isSelected());
        // A saved facet with the same id sets the box to the saved state, true or false,
        // overriding the row's own flag.
        for (Facet aSaved : saved)
            if (aSaved.getId() == item.getId()) {
                checkBox.setChecked(aSaved.isSelected());
            }
    }

    /**
     * The result is a new list, which ComposeFacetPromoterListFragment stores in promotersFilter
     * on Apply.
     */
    public List<Facet> getSelectedItems() {
        List<Facet> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
            if (((Facet) items[i]).isSelected())
                result.add((Facet) items[i]);
        return result;
    }

}
