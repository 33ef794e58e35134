/*
 * Hosts filter pages in a pager whose paging is turned off, so pages change only through integer
 * events on the default EventBus. Those events are handled on the main thread, and only while the
 * fragment's view exists.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.widget.ViewPager;

import de.greenrobot.event.EventBus;

/**
 * Right menu of the recipients screen (held by R.layout.compose_fragment): the filter pages of
 * ComposeFilterTabsAdapter. The integer events 11 to 21 that the pages post turn to page n - 11.
 */
public class ComposeFilterTabsFragment extends Fragment {

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compose_filter_tabs_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.filter_pager);
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(new ComposeFilterTabsAdapter(getChildFragmentManager()));
        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistered together with the view, so no event reaches viewPager after the view is
        // gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(Integer page) {
        // For example, event 13 shows page 2. Integers outside 11 to 21 are ignored here.
        if (page >= 11 && page <= 21)
            viewPager.setItem(page - 11);
    }
}
