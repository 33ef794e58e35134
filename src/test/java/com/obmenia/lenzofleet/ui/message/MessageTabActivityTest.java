/*
 * Runs the manager's message tabs: switches the pager to the Sent tab, finds its fragment among
 * those attached, and waits for the one message. It then opens that message's detail from its row,
 * deletes it there after confirming, and passes the detail's result back to the list itself. The
 * list must then be empty, and the compose menu item must start the composer.
 */
package com.obmenia.lenzofleet.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTabActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("pm1", "pm123");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Job 2: the manager's Sent tab lists the sent message; deleted in its detail, it leaves the list. */
    @Test
    public void sentTabListsSentMessagesAndDropsOneDeletedInDetail() throws Exception {
        MessageTabActivity activity = Robolectric.buildActivity(MessageTabActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        SentFragment sent = null;
        // Picks the fragment by exact class; subclasses and other tabs are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getClass() == SentFragment.class)
                sent = (SentFragment) f;
        // Copied into a final local so the wait lambdas can use it.
        final SentFragment list = sent;
        Wait.until(() -> list.items.size() == 1);
        assertEquals(1, activity.getCurrentTab());
        assertEquals("Welcome to the summer team", list.items.get(0).getSubject());

        ListView listView = (ListView) list.getView().findViewById(R.id.listView);
        listView.performItemClick(null, 0, 0);
        // The row starts the detail for a result, and the test builds the detail from that
        // recorded intent.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        final MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, open).setup().get();
        Wait.until(() -> "Welcome to the summer team".equals(
                ((android.widget.TextView) info.findViewById(R.id.tv_message_title)).getText().toString()));
        shadowOf(info).clickMenuItem(R.id.m_delete);
        // Delete asks for confirmation first; the yes button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Wait.until(info::isFinishing);
        // The detail must finish with RESULT_OK, which is what the list acts on below.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // Delivers the detail's result straight to the fragment with request code 5, because the
        // test built the detail itself; the row must then leave the adapter.
        list.onActivityResult(5, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertEquals(0, listView.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.m_compose);
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
                .endsWith("ComposeMessageActivity"));
    }
}
