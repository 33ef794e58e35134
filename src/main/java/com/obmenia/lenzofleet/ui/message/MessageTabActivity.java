/*
 * Sets up the managers' message screen: a two-page pager with received and sent fragments, a tab
 * strip bound to it, and a toolbar whose title carries the unread count. Selection mode is kept in
 * three places that change together: is_check_shown, the toolbar icon and the
 * message_check_box_visible preference. Each change is followed by event 7 on the EventBus, and a
 * delete request is posted as event 8. getCurrentTab lets the fragments tell which tab is showing.
 */
package com.obmenia.lenzofleet.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.ViewPager;

/**
 * Messages screen of managers: tab 0 is the inbox, tab 1 the sent messages. Selection mode works
 * as in ReceivedListActivity; the fragments check the current tab before deleting.
 */
public class MessageTabActivity extends SlidingBaseActivity {

    private ViewPager viewPager;
    public Toolbar toolbar;
    private TextView toolbar_title;
    /**
     * True while selection mode is on; ReceivedFragment also resets it when a delete dialog
     * closes.
     */
    public boolean is_check_shown = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_tabs_view);

        // Guarded because EventBus throws when the same subscriber registers twice; onResume
        // registers again as well.
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);

        final String[] titles = getResources().getStringArray(R.array.message_tabs_array);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setPagingEnabled(false);
        // The state adapter may destroy pages and rebuild them, so each call returns a new
        // fragment. Position 0 gives ReceivedFragment and any other position gives SentFragment.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new ReceivedFragment() : new SentFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public int getCount() {
                // Must not exceed the length of message_tabs_array, which getPageTitle indexes by
                // position.
                return 2;
            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setAllCaps(true);
        tabs.setIndicatorColorResource(R.color.text_blue);
        tabs.setDividerColorResource(android.R.color.transparent);
        tabs.setIndicatorHeight(5);
        tabs.setTabBackground(R.drawable.background_message_tab);
        tabs.setTextColorResource(R.color.tab_text_colors);
        tabs.setViewPager(viewPager);

        // Kept in a public field so ReceivedFragment can reset its navigation icon when selection
        // mode ends.
        toolbar = finder.find(R.id.tool_bar);
        toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.message_header);
        toolbar.setNavigationIcon(R.drawable.menu);
        setSupportActionBar(toolbar);
        // Blank so only toolbar_title shows text, since it is the one that can carry the unread
        // count.
        getSupportActionBar().setTitle("");
    }

    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onResume() {
        // Registers again because onStop unregisters; the guard avoids a second registration when
        // onCreate has already run.
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Unregistered on stop, so a hidden screen does not react to bus events until onResume
        // registers it again.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Same header as the promoter's inbox: the count of unread messages follows the title.
     */
    public void setUnreadMessages(int count) {
        // For example, a count of 3 shows the header followed by "   (3)" in the highlight color,
        // while 0 shows the plain header.
        if(count == 0) {
            toolbar_title.setText(R.string.message_header);
        } else {
            toolbar_title.setText(Html.fromHtml(getString(R.string.message_header) + "<font color='#189EAF'>"
                    + "   (" + String.valueOf(count) + ")" + "</font>"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_tab_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Outside selection mode home toggles the sliding menu. In selection mode it
                // leaves that mode without deleting anything.
                if(!is_check_shown){
                    toggle();
                } else {
                    toolbar.setNavigationIcon(R.drawable.menu);
                    is_check_shown = false;
                    PreferenceUtils.setMessageVisible("message_check_box_visible", false);
                    de.greenrobot.event.EventBus.getDefault().post(7);
                }
                break;

            case R.id.m_compose:
                startActivity(new Intent(this, ComposeMessageActivity.class));
                break;

            case R.id.m_delete:
                // The first press turns selection mode on. A second press while checkboxes show
                // posts 8, the delete request that the inbox fragment acts on.
                if (!is_check_shown) {
                    is_check_shown = true;
                    toolbar.setNavigationIcon(R.drawable.close_icon);
                    PreferenceUtils.setMessageVisible("message_check_box_visible", true);
                    de.greenrobot.event.EventBus.getDefault().post(7);
                } else {
                    de.greenrobot.event.EventBus.getDefault().post(8);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEventMainThread(Integer event) {
        switch (event) {
            case 9:
                super.onEventMainThread(event);
                break;
        }
    }

}
