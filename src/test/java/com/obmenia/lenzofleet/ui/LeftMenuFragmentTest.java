/*
 * Checks the sliding left menu that several screens share: which entries each role sees, what
 * clicking them does, signing out, and surviving recreation. The static helpers wait for the
 * menu's adapter, read the entry titles through LeftMenuAdapter and click an entry by its string
 * resource. setUp keeps the stub server so the sign-out test can query it directly.
 */
package com.obmenia.lenzofleet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.ui.about.AboutTabActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import com.github.kevinsawicki.http.HttpRequest;

import fleetstub.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The left menu: entries by role, opening screens, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuFragmentTest {

    /**
     * Returned by Fleet.start so the sign-out test can call the server's logout URL with the old
     * session.
     */
    private FleetServer server;

    @Before
    public void setUp() {
        server = Fleet.start();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** The left menu's list once its entries are loaded. */
    static ListView menuOf(SlidingBaseActivity activity) throws Exception {
        // The list sits inside the fl_left_menu container. Its entries load asynchronously, so the
        // adapter stays null until they arrive.
        final ListView list = (ListView) activity.findViewById(R.id.fl_left_menu).findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Casts the adapter to LeftMenuAdapter to read each entry's title, in list order.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((LeftMenuAdapter) list.getAdapter()).getItem(i).getTitle());
        return titles;
    }

    /** Clicks the entry with the given title. */
    static void choose(ListView list, int title) {
        // The position is the title's index among the entries, and it is used as both position and
        // id.
        int position = titles(list).indexOf(list.getContext().getString(title));
        // The click goes through the list's item listener as a tap would, with a view made by the
        // adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void promoterMenuOpensScreensAndClosesOnCurrent() throws Exception {
        // signIn returns the user, whose name the menu header shows.
        User user = Fleet.signIn("promoter1", "promoter123");
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ListView list = menuOf(activity);

        assertEquals(user.getName(), ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        // A promoter sees seven entries, with Saved report and without Reports or Monitoring.
        assertEquals(Arrays.asList("Projects", "Saved report", "Messages", "Change password",
                "Send feedback", "About", "Sign out"), titles(list));

        // The entry of the current screen only closes the menu.
        activity.showMenu();
        // Choosing the entry of the screen already shown starts no activity and leaves this one
        // running.
        choose(list, R.string.lm_feedback_sned);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Another entry opens its screen and closes this one.
        choose(list, R.string.lm_about);
        assertEquals(AboutTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void managerMenuHasMonitoringAndOpensReports() throws Exception {
        Fleet.signIn("pm1", "pm123");
        AboutTabActivity activity = Robolectric.buildActivity(AboutTabActivity.class).setup().get();
        ListView list = menuOf(activity);

        // A manager sees eight entries: Reports and Monitoring appear, and Saved report does not.
        assertEquals(Arrays.asList("Projects", "Reports", "Monitoring", "Messages", "Change password",
                "Send feedback", "About", "Sign out"), titles(list));

        choose(list, R.string.lm_reports);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The reports screen has the left menu too.
        ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, next).setup().get();
        // The reports screen built from that intent shows the same eight entries.
        assertEquals(8, menuOf(reports).getAdapter().getCount());
    }

    @Test
    public void signOutClearsSessionAndShowsLogin() throws Exception {
        Fleet.signIn("pm1", "pm123");
        String session = PreferenceUtils.getSessionToken();
        final Activity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        choose(menuOf((SlidingBaseActivity) activity), R.string.lm_log_out);
        // Signing out finishes the screen asynchronously, so the test polls for it.
        Wait.until(activity::isFinishing);

        // The server ended the session.
        assertEquals(403, HttpRequest.get(server.url() + "/logout/").header("sessionid", session).code());
        assertEquals("", PreferenceUtils.getSessionToken());
        assertEquals("", PreferenceUtils.getCSRFToken());
        // No account of the app's type remains on the device.
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.obmenia.lenzofleet").length);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A screen recreated for a configuration change keeps its menu entries. */
    @Test
    public void menuKeepsItsEntriesWhenTheScreenIsRecreated() throws Exception {
        Fleet.signIn("pm1", "pm123");
        ActivityController<AboutTabActivity> controller = Robolectric.buildActivity(AboutTabActivity.class).setup();
        assertEquals(8, menuOf(controller.get()).getAdapter().getCount());
        // recreate() rebuilds the activity as for a configuration change, and get() then returns
        // the new instance, so menuOf reads the new list.
        controller.recreate();
        assertEquals(8, menuOf(controller.get()).getAdapter().getCount());
    }
}
