/*
 * Drives the message composer and its recipient picker under Robolectric against Fleet, which is
 * started and signed in as a project manager before each test and stopped after. A test builds the
 * composer and clicks its recipients row. It then builds the picker from the intent the composer
 * started for a result, opens the filter pager and walks its pages by index, and waits on the
 * recipients fragment's items, which load in the background. One helper taps Send and reads the
 * refusal dialog's text; the other clicks a list row once a matching item has loaded. The send
 * test ends by signing in as a recipient and reading that user's inbox through the service
 * directly.
 */
package com.obmenia.lenzofleet.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.ItemListFragment;
import com.obmenia.lenzofleet.widget.ViewPager;

import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {

    /**
     * Fleet must be running before sign-in, and the signed-in manager is the sender the composer
     * acts for in each test.
     */
    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("pm1", "pm123");
    }

    @After
    public void tearDown() {
        // Stops what setUp started, so each test runs against its own start of Fleet.
        Fleet.stop();
    }

    /**
     * Taps Send and returns the text shown in the message view of the latest dialog. The composer
     * is expected to refuse and explain why rather than send, so the returned text is that reason.
     */
    private static String refusal(ComposeMessageActivity compose) {
        shadowOf(compose).clickMenuItem(R.id.m_send);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_message)).getText().toString();
    }

    /** Clicks the first row of the list fragment whose item passes the test. */
    private static <E> void clickRow(final ItemListFragment<E> page, final Predicate<E> which) throws Exception {
        // Rows come from a background load, so it waits until a loaded item matches; without the
        // wait the adapter could still be empty and the loop would click nothing.
        Wait.until(() -> page.items.stream().anyMatch(which));
        ListView list = (ListView) page.getView().findViewById(R.id.listView);
        // Scans the adapter rather than page.items, so the clicked position is the one the
        // ListView holds. The first match wins; if the adapter has no match, the method returns
        // without clicking.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (which.test((E) list.getAdapter().getItem(i))) {
                // Only the position is passed; no row view is supplied, and the id is zero.
                list.performItemClick(null, i, 0);
                return;
            }
    }

    /** Job 5: the location filter leaves the promoters assigned at the chosen location. */
    @Test
    public void locationFilterKeepsPromotersAssignedThere() throws Exception {
        // setup() runs the composer through create, start and resume, so its views and menu exist
        // before they are clicked.
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
        compose.findViewById(R.id.ll_recipients).performClick();
        // The recipients row starts the picker for a result, and the test builds the picker itself
        // from that recorded intent.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        ComposeRecipientsTabActivity picker = Robolectric.buildActivity(ComposeRecipientsTabActivity.class, pick).setup().get();
        shadowOf(picker).clickMenuItem(R.id.m_filter);
        ViewPager pages = (ViewPager) picker.findViewById(R.id.filter_pager);
        ComposeFilterTabsAdapter filters = (ComposeFilterTabsAdapter) pages.getAdapter();
        // Page 0 is the filter's category list; tapping the location entry must move the pager to
        // page 5, which is checked before that page is used.
        filters.getItem(0).getView().findViewById(R.id.ll_location).performClick();
        assertEquals(5, pages.getCurrentItem());
        // Picks the location row by its name. Apply on page 5 then returns to the categories, and
        // Apply on page 0 runs the filter.
        clickRow((ComposeLocationListFragment) filters.getItem(5), (BaseItem l) -> l.getName().equals("Yas Mall"));
        filters.getItem(5).getView().findViewById(R.id.tv_apply).performClick();
        filters.getItem(0).getView().findViewById(R.id.tv_apply).performClick();

        final RecipientsFragment users = picker.tabAdapter.recipientsFragment;
        // The list reloads in the background. The test waits until it is non-empty and holds only
        // promoters, so the checks below read the filtered result and not the earlier unfiltered
        // one.
        Wait.until(() -> !users.items.isEmpty() && users.items.stream().allMatch(u -> u.getRole().equals("6_PROMOTER")));
        // Exactly one promoter, with id 8, is expected at the chosen location.
        assertEquals(1, users.items.size());
        assertEquals(8, users.items.get(0).getId());
    }

    /** Job 5: empty fields are refused; recipients found by a filter get the message in their inbox. */
    @Test
    public void messageReachesRecipientsChosenByFilter() throws Exception {
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
        // With nothing typed, the first refusal concerns the empty title, before recipients are
        // considered.
        assertEquals(compose.getString(R.string.error_on_title_empty), refusal(compose));
        ((EditText) compose.findViewById(R.id.et_title)).setText("Stock check");
        ((EditText) compose.findViewById(R.id.et_message_bodyody)).setText("Count the shelves today.");
        // Once title and body are filled, the refusal moves on to the missing recipients, so the
        // checks run title first, then recipients.
        assertEquals(compose.getString(R.string.error_on_recipients_empty), refusal(compose));

        compose.findViewById(R.id.ll_recipients).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        ComposeRecipientsTabActivity picker = Robolectric.buildActivity(ComposeRecipientsTabActivity.class, pick).setup().get();
        shadowOf(picker).clickMenuItem(R.id.m_filter);
        ViewPager pages = (ViewPager) picker.findViewById(R.id.filter_pager);
        ComposeFilterTabsAdapter filters = (ComposeFilterTabsAdapter) pages.getAdapter();
        // employees -> the facet "role" -> its value 6_PROMOTER -> apply both
        filters.getItem(0).getView().findViewById(R.id.ll_employees).performClick();
        // Employees opens page 1, the facet list; picking the role facet must move to page 8, that
        // facet's values.
        assertEquals(1, pages.getCurrentItem());
        clickRow((ComposeFacetEmployeeFragment) filters.getItem(1), (Facet f) -> f.getFacet_code().equals("role"));
        assertEquals(8, pages.getCurrentItem());
        clickRow((ComposeFacetEmployeeListFragment) filters.getItem(8), (Facet f) -> f.getValue().equals("6_PROMOTER"));
        // Apply on the value page returns to page 1, and Apply there runs the filter.
        filters.getItem(8).getView().findViewById(R.id.tv_apply).performClick();
        assertEquals(1, pages.getCurrentItem());
        filters.getItem(1).getView().findViewById(R.id.tv_apply).performClick();

        final RecipientsFragment users = picker.tabAdapter.recipientsFragment;
        // Three promoters match the role filter. Waiting on both the count and the roles keeps a
        // stale unfiltered list from passing.
        Wait.until(() -> users.items.size() == 3
                && users.items.stream().allMatch(u -> u.getRole().equals("6_PROMOTER")));
        // Ticks users 8 and 9, so the composer should later show a count of 2 picked.
        clickRow(users, (User u) -> u.getId() == 8);
        clickRow(users, (User u) -> u.getId() == 9);
        shadowOf(picker).clickMenuItem(R.id.m_done);
        // Hands the picker's result back to the composer as the answer to the original request,
        // because the test built both activities itself.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("2", ((TextView) compose.findViewById(R.id.tv_selected_recipients)).getText().toString());

        // Send works in the background, and the composer finishing marks that it is done, so the
        // server read below sees the message.
        shadowOf(compose).clickMenuItem(R.id.m_send);
        Wait.until(compose::isFinishing);
        // Switches the session to a promoter expected to be among the picked recipients; the
        // service below uses that session.
        Fleet.signIn("promoter2", "promoter123");
        // Reads the first page, up to 20 messages, with true selecting the received side as in the
        // inbox test.
        List<Message> inbox = new PublicService(new DefaultClient(new UdidProvider()))
                .getMessages(true, "page=1&per_page=20").getItems();
        assertTrue(inbox.stream().anyMatch(m -> m.getSubject().equals("Stock check")));
    }

    /** Job 5 offline: the filter's facet pages report that they could not load. */
    @Test
    public void facetPagesReportLoadErrorsWhenOffline() throws Exception {
        // Clearing the active network makes the app see no connection before the picker is built.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The picker is built here without an intent from the composer.
        ComposeRecipientsTabActivity picker = Robolectric.buildActivity(ComposeRecipientsTabActivity.class).setup().get();
        // Employee loading starts with the picker, and its failure must appear as a toast.
        Wait.until(() -> ShadowToast.showedToast(picker.getString(R.string.error_loading_employees)));
        // The customer tab then tries customers and promoters; showedToast looks at every toast
        // shown so far, so both are found whichever came first.
        picker.findViewById(R.id.ll_customer).performClick();
        Wait.until(() -> ShadowToast.showedToast(picker.getString(R.string.error_loading_customers))
                && ShadowToast.showedToast(picker.getString(R.string.error_loading_promoters)));
    }
}
