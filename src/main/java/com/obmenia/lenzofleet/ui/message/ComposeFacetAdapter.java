/*
 * Renders filter facets on the compose screen, one text view per row showing the facet code passed
 * through ServiceUtils.getNormalValue. The constructor casts its Activity to
 * ComposeRecipientsTabActivity, so the adapter must be created from that activity.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.Activity;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.util.ServiceUtils;

import java.util.List;

public class ComposeFacetAdapter extends SingleTypeAdapter<Facet> {


    protected ComposeRecipientsTabActivity context;

    public ComposeFacetAdapter(Activity context, List<Facet> items) {
        super(context.getLayoutInflater(), R.layout.filter_grouping_list_item);
        setItems(items);
        this.context = (ComposeRecipientsTabActivity) context;
    }

    @Override
    protected int[] getChildViewIds() {
        return new int[]{R.id.tv_name};
    }

    @Override
    protected void update(int position, Facet item) {
        // Index 0 refers to the only view id returned by getChildViewIds.
        setText(0, ServiceUtils.getNormalValue(item.getFacet_code()));
    }
}
