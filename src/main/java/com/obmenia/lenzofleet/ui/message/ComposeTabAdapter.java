/*
 * Pager adapter with a fixed pair of fragments: the recipients list at position 0 and the selected
 * recipients at position 1. It keeps both instances in public fields so the activity can call them
 * directly.
 */
package com.obmenia.lenzofleet.ui.message;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ComposeTabAdapter extends FragmentStatePagerAdapter {

    /**
     * The order in which fragments are added sets their page positions.
     */
    List<Fragment> mFragments =  new ArrayList<Fragment>();

    public  SelectedRecipientsFragment selectedRecipientsFragment;
    public  RecipientsFragment recipientsFragment;

    public ComposeTabAdapter(FragmentManager fm) {
        super(fm);

        if(selectedRecipientsFragment==null)
            selectedRecipientsFragment = new SelectedRecipientsFragment();
        if(recipientsFragment==null)
            recipientsFragment = new RecipientsFragment();

        mFragments.add(recipientsFragment);
        mFragments.add(selectedRecipientsFragment);

    }

    @Override
    public Fragment getItem(int position) {
        // Returns the pre-built instance for the position instead of creating a new fragment.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

}
