/*
 * Shows the message inbox screen: it hosts the list fragment under a toolbar, shows an unread
 * count in the title and switches a selection mode on and off from the toolbar. Selection mode is
 * tracked in is_check_shown and in the "message_check_box_visible" preference, and each change is
 * announced by posting the integer 7 on the greenrobot EventBus. The activity registers on the bus
 * in onCreate and onResume and unregisters in onStop and onDestroy, so it receives integer events
 * only while it is visible.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;

public class ReceivedListActivity extends SlidingBaseActivity {

    private ReceivedFragment receivedFragment;
    public Toolbar toolbar;
    private TextView toolbar_title;
    public boolean is_check_shown = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.received_list_acitivty_view);

        // The isRegistered guard matters because onResume registers as well, and registering the
        // same subscriber twice would fail.
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);

        toolbar = finder.find(R.id.tool_bar);
        toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.message_inbox_header);
        toolbar.setNavigationIcon(R.drawable.menu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        receivedFragment = (ReceivedFragment)getSupportFragmentManager().findFragmentById(android.R.id.list);
    }

    @Override
    protected void onResume() {
        // onStop unregisters, so returning to the foreground must register again or integer events
        // stop arriving.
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
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A count of 0 shows the plain inbox header; any other count appends it in #189EAF through
     * Html, so 3 gives the header followed by "   (3)".
     */
    public void setUnreadMessages(int count) {
        if(count == 0) {
            toolbar_title.setText(R.string.message_inbox_header);
        } else {
            toolbar_title.setText(Html.fromHtml(getString(R.string.message_inbox_header) + "<font color='#189EAF'>"
                    + "   (" + String.valueOf(count) + ")" + "</font>"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.received_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home does two jobs: outside selection mode it toggles the sliding menu, and
                // inside it restores the menu icon, clears the flag and preference, and posts 7 so
                // list views hide their checkboxes.
                if(!is_check_shown){
                    toggle();
                } else {
                    toolbar.setNavigationIcon(R.drawable.menu);
                    is_check_shown = false;
                    PreferenceUtils.setMessageVisible("message_check_box_visible", false);
                    de.greenrobot.event.EventBus.getDefault().post(7);
                }
                break;

            case R.id.m_delete:

                // The first delete press enters selection mode, shows the close icon and posts 7;
                // a press while already selecting posts 8 instead.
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
        // Only event 9 is passed to the base handler; every other integer, including the 7 and 8
        // this class posts, is ignored here.
        switch (event) {
            case 9:
                super.onEventMainThread(event);
                break;
        }
    }

}
