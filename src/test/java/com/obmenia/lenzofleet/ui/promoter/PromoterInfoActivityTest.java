/*
 * Drives PromoterInfoActivity under Robolectric against the server that Fleet starts before each
 * test and stops after it, signing in as different users to check what the profile screen shows
 * and what its taps start. Each test builds the screen from an Intent carrying either a
 * promoter_id or a whole Promoter as promoter_source. It then waits with Wait.until for the data
 * to load and follows the recorded Intents by building the list, history and detail screens
 * itself. One test changes the default time zone and restores it in a finally block, so later
 * tests see the old zone.
 */
package com.obmenia.lenzofleet.ui.promoter;

import static com.obmenia.lenzofleet.ui.project.Wait.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.*;
import com.obmenia.lenzofleet.core.domain.*;
import com.obmenia.lenzofleet.ui.history.*;
import com.obmenia.lenzofleet.ui.project.*;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PromoterInfoActivityTest {

    /**
     * Set by open; the text and tap helpers read it, so open must run before either of them.
     */
    private PromoterInfoActivity activity;

    @Before
    public void setUp() {
        Fleet.start();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(PromoterInfoActivity.class, intent).setup().get();
        // The name is filled only once the promoter has loaded, so an empty tv_name means the
        // screen is not ready yet; Wait.until pumps the main looper until then, or fails after 15
        // s.
        until(() -> text(R.id.tv_name).length() > 0);
    }

    private String text(int id) {
        return Wait.text(activity, id);
    }

    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        // Robolectric records started activities instead of launching them, so this returns the
        // Intent the click started (null if it started none) and callers build the target screen
        // with start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <A extends Activity> A start(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void showsContactsProjectsAndSuspends() throws Exception {
        Fleet.signIn("admin", "admin123");
        // Only the id is passed, so the phone, rank and city checked below come from what the
        // screen loads for promoter 8.
        open(new Intent().putExtra("promoter_id", 8L));
        assertTrue(text(R.id.tv_phone).endsWith("+971500000008"));
        assertTrue(text(R.id.tv_rank).endsWith("Silver"));
        assertTrue(text(R.id.tv_city).endsWith("Dubai"));
        // With no current state to show, the state row stays hidden for a screen opened by id.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_state).getVisibility());
        // opened by id: the menu offers compose once the promoter has loaded
        ShadowLooper.idleMainLooper();
        assertNotNull(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.m_compose));

        // Each contact icon is checked by the Intent it starts: a call to the promoter's number,
        // an sms: URI and an email addressed to the promoter.
        Intent call = tap(R.id.img_phone);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+971500000008", call.getDataString());
        assertEquals("sms:+971500000008", tap(R.id.img_sms).getDataString());
        assertEquals("promoter1@fleet.test", tap(R.id.img_email).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Intent projects = tap(R.id.ll_participants);
        ListView list = start(ParticipatedProjectsListActivity.class, projects).findViewById(R.id.listView);
        // The project list fills in the background, so the test waits for both rows before reading
        // the first.
        until(() -> rows(list).size() == 2);
        assertEquals("Summer Juice Sampling", ((Project) rows(list).get(0)).getName());

        // Suspending: the confirm dialog's yes button sends it and the screen finishes on success;
        // afterwards the server refuses that promoter, which Fleet.signIn reports as
        // IllegalStateException.
        activity.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(activity::isFinishing);
        try {
            Fleet.signIn("promoter1", "promoter123");
            fail("a suspended promoter signed in");
        } catch (IllegalStateException refused) {
            // expected
        }
    }

    /** West of UTC, for a project that started in the month before last of last year. */
    @Test
    public void historyListsEveryDayFromTheStart() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Etc/GMT+5 is five hours west of UTC, because the sign in Etc zone names is inverted, so
        // the start at midnight UTC falls on the evening before in local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+5"));
        try {
            Fleet.signIn("pm1", "pm123");
            LocalDate today = LocalDate.now();
            // Today minus one year and two months, moved to day 1 of that month, so the range
            // always spans at least fourteen months and crosses a year end.
            LocalDate first = today.minusYears(1).minusMonths(2).withDayOfMonth(1);
            Promoter promoter = new Promoter();
            promoter.setId(8);
            promoter.setProject(new Project(new JSONObject().put("id", 1).put("name", "Summer Juice Sampling")
                    .put("start_date", first + "T00:00:00+0000")));
            HistoryListActivity days = start(HistoryListActivity.class, new Intent().putExtra("promoter_source", promoter));
            ListView dayList = days.findViewById(R.id.list);
            // One row per day with both ends included, hence the +1 on the day difference.
            assertEquals(ChronoUnit.DAYS.between(first, today) + 1, dayList.getAdapter().getCount());
            dayList.performItemClick(null, 0, 0);
            // Row 0 is the start day, and its history query must carry the UTC start date, not the
            // local date of the day before.
            assertTrue(shadowOf(days).getNextStartedActivity().getStringExtra("history_param").contains("&date=" + first + "&"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A promoter registered with a birthday that comes tomorrow, thirty years on. */
    @Test
    public void ageCountsOnlyBirthdaysPassed() throws Exception {
        // Born thirty years ago tomorrow, so the thirtieth birthday has not come yet and the age
        // must read 29, not the 30 a plain difference of years gives.
        String born = LocalDate.now().minusYears(30).plusDays(1) + "T00:00:00+0000";
        // Registers through the public sign-up endpoint as a multipart form with a one-byte photo;
        // created() is true only for an HTTP 201 reply.
        assertTrue(HttpRequest.post(PreferenceUtils.getBaseUrl() + "/api/mpromoters/")
                .part("first_name", "Lina").part("last_name", "Saleh").part("email", "lina@fleet.test")
                .part("phone", "+971500000011").part("gender", "f").part("date_of_birth", born)
                .part("officialID", "784-1996-0000000-1").part("mobile_type", "android").part("country", "1")
                .part("city", "1").part("nationality", "1").part("job_source", "{}").part("language", "{}")
                .part("file", "me.jpg", "image/jpeg", new ByteArrayInputStream(new byte[]{1})).created());
        Fleet.signIn("admin", "admin123");
        // The new promoter's id is found by searching the admin promoter list for the name.
        long id = Wait.server().getComposeUsers("/api/promoters/?page=1&per_page=20&search=lina").getItems().get(0).getId();
        open(new Intent().putExtra("promoter_id", id));
        assertTrue(text(R.id.tv_age), text(R.id.tv_age).endsWith(" 29"));
    }

    @Test
    public void managerReadsTheHistoryAndRemovesFromProject() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        // This check-in is the single history entry the manager reads for today below.
        Wait.checkIn(1, 1);

        // as the monitoring screens open the profile, for a project that started this month
        Fleet.signIn("pm1", "pm123");
        Calendar today = Calendar.getInstance();
        // The project starts on day 1 of the current month at midnight UTC, so the day list holds
        // at least as many rows as today's day of month.
        String start = new SimpleDateFormat("yyyy-MM-01'T'00:00:00+0000", Locale.US).format(today.getTime());
        Promoter promoter = new Promoter();
        promoter.setId(8);
        promoter.setProject(new Project(new JSONObject().put("id", 1).put("name", "Summer Juice Sampling").put("start_date", start)));
        promoter.setCurrent_project("Summer Juice Sampling");
        promoter.setCurrent_state("Checked in");
        promoter.setCurrent_location("Mall of the Emirates");
        open(new Intent().putExtra("promoter_source", promoter));
        // The remove row is used only once it is shown.
        until(() -> activity.findViewById(R.id.ll_remove).getVisibility() == View.VISIBLE);

        HistoryListActivity days = start(HistoryListActivity.class, tap(R.id.ll_state));
        ListView dayList = days.findViewById(R.id.list);
        // one row a day from the start, today last
        int position = dayList.getAdapter().getCount() - 1;
        assertTrue(position + 1 >= today.get(Calendar.DAY_OF_MONTH));
        // The last row is today, the day of the check-in made above.
        dayList.performItemClick(null, position, position);
        Intent day = shadowOf(days).getNextStartedActivity();
        ListView checkIns = start(HistoryDetailListActivity.class, day).findViewById(R.id.list);
        until(() -> rows(checkIns).size() == 1);
        assertEquals("CHECKED_IN", ((History) rows(checkIns).get(0)).getStatus());

        activity.findViewById(R.id.tv_remove).performClick();
        until(activity::isFinishing);
        // After the removal, the by_project list for project 1 holds two promoters.
        assertEquals(2, Wait.server().getComposeUsers("/api/promoters/by_project/?page=1&per_page=20&project=1").getItems().size());

        // removing again fails on the server: the screen stays open with the error
        open(new Intent().putExtra("promoter_source", promoter));
        until(() -> activity.findViewById(R.id.ll_remove).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tv_remove).performClick();
        // The server's refusal shows as a toast with the app's server_error text, while the screen
        // stays open.
        until(() -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // show on map: the caller gets the promoter's check-ins query
        activity.findViewById(R.id.img_location).performClick();
        // Tapping the location icon sets a result rather than starting a screen; its
        // extra.checkins holds the assignee filter for promoter 8.
        assertEquals("&assignee=8", shadowOf(activity).getResultIntent().getStringExtra("extra.checkins"));
    }
}
