/*
 * Supplies the pages of the recipients filter pager from a fixed list of eleven fragment instances
 * built once in the constructor. The list order sets page positions: 0 is the filter menu, 1 to 3
 * the employee, customer and promoter facet lists, and 4 to 7 the channel, location, city and
 * project lists. Positions 8 to 10 hold the employee, customer and promoter facet value lists.
 * getItem returns the prebuilt instance, so each position always maps to the same fragment object.
 */
package com.obmenia.lenzofleet.ui.message;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ComposeFilterTabsAdapter extends FragmentStatePagerAdapter {
    /**
     * Its index is the pager position, so adding or reordering entries moves every later page.
     */
    List<Fragment> mFragments = new ArrayList<Fragment>();
    private ComposeFacetEmployeeFragment employeeFragment;
    private ComposeFilterFragment composeFilterFragment;
    private ComposeFacetCustomerFragment customerFragment;
    private ComposeFacetPromoterFragment promoterFragment;
    private ComposeChannelListFragment channelListFragment;
    private ComposeLocationListFragment locationListFragment;
    private ComposeCityListFragment cityListFragment;
    private ComposeProjectListFragment projectListFragment;

    private ComposeFacetEmployeeListFragment composeFacetEmployeeListFragment;
    private ComposeFacetCustomerListFragment composeFacetCustomerListFragment;
    private ComposeFacetPromoterListFragment composeFacetPromoterListFragment;

    /**
     * Must equal the number of fragments added below, because getItem indexes mFragments directly
     * and a larger count would make the pager ask for a missing position.
     */
    private static final int PAGES = 11;

    public ComposeFilterTabsAdapter(FragmentManager fm) {
        super(fm);
        if (composeFilterFragment == null)
            composeFilterFragment = new ComposeFilterFragment();
        if (employeeFragment == null)
            employeeFragment = new ComposeFacetEmployeeFragment();
        if (customerFragment == null)
            customerFragment = new ComposeFacetCustomerFragment();
        if (promoterFragment == null)
            promoterFragment = new ComposeFacetPromoterFragment();
        if (channelListFragment == null)
            channelListFragment = new ComposeChannelListFragment();
        if (locationListFragment == null)
            locationListFragment = new ComposeLocationListFragment();
        if (cityListFragment == null)
            cityListFragment = new ComposeCityListFragment();
        if (projectListFragment == null)
            projectListFragment = new ComposeProjectListFragment();
        if (composeFacetEmployeeListFragment == null)
            composeFacetEmployeeListFragment = new ComposeFacetEmployeeListFragment();
        if (composeFacetCustomerListFragment == null)
            composeFacetCustomerListFragment = new ComposeFacetCustomerListFragment();
        if (composeFacetPromoterListFragment == null)
            composeFacetPromoterListFragment = new ComposeFacetPromoterListFragment();

        // ComposeFacetPromoterFragment sits at position 3 and ComposeFacetPromoterListFragment at
        // 10.
        mFragments.add(composeFilterFragment);
        mFragments.add(employeeFragment);
        mFragments.add(customerFragment);
        mFragments.add(promoterFragment);
        mFragments.add(channelListFragment);
        mFragments.add(locationListFragment);
        mFragments.add(cityListFragment);
        mFragments.add(projectListFragment);
        mFragments.add(composeFacetEmployeeListFragment);
        mFragments.add(composeFacetCustomerListFragment);
        mFragments.add(composeFacetPromoterListFragment);
    }


    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this when it needs a page, and it gets the instance made
        // in the constructor rather than a new fragment.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return PAGES;
    }

}
