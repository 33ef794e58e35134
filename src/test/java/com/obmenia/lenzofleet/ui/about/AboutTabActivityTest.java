/*
 * Builds the about screen as a signed-in promoter and checks that its action bar has two tabs
 * backed by a ViewPager. The first page's text contains the app name. Selecting the second tab
 * moves the pager to page 1, which shows the terms text.
 */
package com.obmenia.lenzofleet.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** About: a tab about the app and a tab with its terms. */
@RunWith(RobolectricTestRunner.class)
public class AboutTabActivityTest {

    @After
    public void tearDown() {
        Fleet.stop();
    }

    @Test
    public void aboutAndTermsTabs() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        AboutTabActivity activity = Robolectric.buildActivity(AboutTabActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, bar.getTabCount());

        // At start the pager's first child is the about page.
        TextView about = (TextView) pager.getChildAt(0).findViewById(R.id.tv_text);
        assertTrue(about.getText().toString().contains(activity.getString(R.string.app_name)));

        bar.selectTab(bar.getTabAt(1));
        // Idling the main looper runs the work left pending by the tab selection before the pager
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        // The terms page is found by its text across all pager children, so this check does not
        // depend on child order.
        assertEquals(activity.getString(R.string.terms_text), text(pager, R.string.terms_text));
    }

    /** The text of the page showing the given string, or null. */
    private static String text(ViewPager pager, int string) {
        // Checks every child page and returns null when none shows the string, which fails the
        // assertEquals above.
        for (int i = 0; i < pager.getChildCount(); i++) {
            String text = ((TextView) pager.getChildAt(i).findViewById(R.id.tv_text)).getText().toString();
            if (text.equals(pager.getContext().getString(string)))
                return text;
        }
        return null;
    }
}
