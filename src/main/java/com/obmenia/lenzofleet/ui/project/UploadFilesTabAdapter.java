package com.obmenia.lenzofleet.ui.project;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Two fixed pages: photos at 0 and videos at 1. Titles come from upload_files_tabs_array, which
 * must have at least two entries.
 */
public class UploadFilesTabAdapter extends FragmentStatePagerAdapter{

    private final ViewPager viewPager;
    private final FragmentManager fManager;
    private String tabs[];
    List<Fragment> mFragments = new ArrayList<Fragment>();
    public UploadVideoListFragment uploadVideoListFragment;
    public UploadPhotoListFragment uploadPhotoListFragment;

    private static final int PAGES = 2;

    public UploadFilesTabAdapter(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.viewPager = viewPager;
        this.fManager = fm;
        // Each fragment is created once per adapter, and getItem returns those same instances.
        // That lets the activity call them through the public fields (see instantiateItem).
        if (uploadVideoListFragment==null)
            uploadVideoListFragment = new UploadVideoListFragment();
        if (uploadPhotoListFragment==null)
            uploadPhotoListFragment = new UploadPhotoListFragment();
        mFragments.add(uploadPhotoListFragment);
        mFragments.add(uploadVideoListFragment);
        tabs = ObmeniaApplication.getAppContext().getResources().getStringArray(R.array.upload_files_tabs_array);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * The pager hands back the fragments the manager restored after a recreation instead of
     * calling getItem, so the public fields are pointed at the fragments actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0)
            uploadPhotoListFragment = (UploadPhotoListFragment) fragment;
        else
            uploadVideoListFragment = (UploadVideoListFragment) fragment;
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }

    @Override
    public int getCount() {
        return PAGES;
    }
}
