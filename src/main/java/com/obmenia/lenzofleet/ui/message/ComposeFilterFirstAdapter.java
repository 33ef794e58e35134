/*
 * Binds BaseItem rows, each a name and a checkbox whose state is written back into the item's
 * selected flag. The type_fragment argument picks which of the activity's saved lists (projects,
 * cities, channels or locations) forces matching rows to show as checked. getSelectedItems then
 * collects the items currently flagged selected.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.widget.ObmeniaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ComposeFilterFirstAdapter extends ObmeniaTypeAdapter<BaseItem> {
    /**
     * The saved list stays empty when type_fragment is not 1 to 4 or setSaved is never called, and
     * then no row is forced on.
     */
    private List<BaseItem> saved = new ArrayList<>();
    protected Activity context;

    public ComposeFilterFirstAdapter(Activity context,List<BaseItem> items, int type_fragment) {
        super(context.getLayoutInflater(), R.layout.filter_facet_list_item);
        setItems(items);
        this.context = context;
        // The casts need context to be a ComposeRecipientsTabActivity for values 1 to 4; other
        // values skip the cast.
        switch (type_fragment){
            case 1:
                saved = ((ComposeRecipientsTabActivity)context).projects;
                break;
            case 2:
                saved = ((ComposeRecipientsTabActivity)context).cities;
                break;
            case 3:
                saved = ((ComposeRecipientsTabActivity)context).channels;
                break;
            case 4:
                saved = ((ComposeRecipientsTabActivity)context).locations;
                break;
        }

    }

    @Override
    protected int[] getChildViewIds() {
        return new int[]{R.id.tv_name,R.id.cb_title};
    }

    protected void update(int position, final BaseItem item) {
        setText(0,item.getName());
        final CheckBox checkBox = view(1);
        checkBox.setTag(position);
        // The listener goes on before setChecked, so both setChecked calls below write through to
        // the item; the position tag set above tells a recycled checkbox which row it now holds.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = Integer.valueOf( buttonView.getTag().toString());
                if(getItem(pos)!=null)
                    getItem(pos).setSelected(isChecked);
            }
        });
        checkBox.setChecked(item.isSelected());
        // A saved match ticks the box, and through the listener marks the item selected, even when
        // the item's own flag was false.
        for(BaseItem aSaved : saved)
            if(aSaved.getId() == item.getId())
                checkBox.setChecked(true);
    }

    public List<BaseItem> getSelectedItems(){
        List<BaseItem> result = new ArrayList<>();
        // Uses the adapter's items array, so it reflects flags changed by checkbox clicks and by
        // saved matches from rows that have been bound.
        for (int i=0;i<items.length;i++)
            if(((BaseItem)items[i]).isSelected())
                result.add((BaseItem)items[i]);
        return result;
    }

    public void setSaved(List<BaseItem> savedList){
        this.saved = savedList;
    }
}
