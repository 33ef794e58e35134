/*
 * Opens the feedback screen as a signed-in promoter with text already typed, then presses the
 * feedback menu item. One test reads the recipient and body of the send intent. The other makes
 * activity resolution strict, so no app answers the intent and the screen shows an error toast.
 */
package com.obmenia.lenzofleet.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback goes out as an e-mail through the device's mail app. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private FeedBackActivity activity;

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_sb_text)).setText("The check-in button is hard to find.");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    @Test
    public void feedbackIsMailed() {
        // The recipient array comes from the feedback_email resource and the body from the typed
        // text.
        shadowOf(activity).clickMenuItem(R.id.m_feed_back);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.feedback_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("The check-in button is hard to find.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noMailAppIsReported() {
        // checkActivities(true) makes starting an intent that no activity matches throw
        // ActivityNotFoundException. The screen turns that into the feed_back_error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.m_feed_back);
        assertEquals(activity.getString(R.string.feed_back_error), ShadowToast.getTextOfLatestToast());
    }
}
