/*
 * Supplies a two-page tab pager. The constructor creates one AboutFragment and one TermsFragment
 * and keeps them in a list, and getItem returns the list entry at the pager position, so position
 * 0 is the about page and 1 is the terms page.
 */
package com.obmenia.lenzofleet.ui.about;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obmenia.lenzofleet.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class AboutTabAdapter extends FragmentStatePagerAdapter {


    private final FragmentManager fManager;
    private AboutFragment about_fragment;
    private TermsFragment terms_fragment;
    List<Fragment> mFragments = new ArrayList<Fragment>();

    private final ViewPager viewPager;

    public AboutTabAdapter(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.viewPager = viewPager;
        this.fManager = fm;

        if (about_fragment == null) {
            about_fragment = new AboutFragment();}
        if (terms_fragment == null) {
            terms_fragment = new TermsFragment();}
        mFragments.add(about_fragment);
        mFragments.add(terms_fragment);
    }


    /**
     * Must equal the number of fragments added in the constructor; getCount reports this value,
     * and a larger one would make getItem read past the end of the list.
     */
    private static final int PAGES = 2;

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return mFragments.get(position);
    }


    @Override
    public int getCount() {
        return PAGES;
    }
}
