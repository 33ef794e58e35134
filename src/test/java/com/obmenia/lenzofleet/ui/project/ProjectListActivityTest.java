/*
 * Tests the project list screen and its right-hand menu of filter and grouping options. open signs
 * in, builds the activity and finds the project list inside the list_project fragment and the menu
 * list. It then waits for rows and for the activity's facets. openMenu and tapMenu drive the menu
 * by option title, and names flattens the list into one string so whole orderings compare at once.
 * The tests cover filtering, grouping, opening a project, recovery after a failed first load, a
 * refresh of a grouped list with the filter menu open, a promoter with location off, and filter
 * state across mode switches, Done and Cancel.
 */
package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.*;

import com.obmenia.lenzofleet.*;
import com.obmenia.lenzofleet.core.domain.*;
import com.obmenia.lenzofleet.ui.filter.FilterGroupingAdapter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest {

    private ProjectListActivity activity;
    /**
     * list holds the projects; menu is the right-hand options list whose adapter each menu item
     * replaces.
     */
    private ListView list, menu;

    @Before
    public void setUp() {
        Fleet.start();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private void open(String user, String password) throws Exception {
        Fleet.signIn(user, password);
        activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        list = activity.getSupportFragmentManager().findFragmentById(R.id.list_project).getView().findViewById(R.id.listView);
        menu = activity.findViewById(R.id.filter_list);
        // Rows and facets load asynchronously, and the tests need both before touching the menu.
        until(() -> rows(list).size() > 0 && activity.getFacets() != null);
    }

    /** Opens the right menu from the action bar item and waits for its options. */
    private void openMenu(int item) throws Exception {
        // The previous adapter is kept so the wait can tell that the click installed a new
        // FilterGroupingAdapter, rather than passing at once on the old one.
        Object before = menu.getAdapter();
        shadowOf(activity).clickMenuItem(item);
        until(() -> menu.getAdapter() != before && menu.getAdapter() instanceof FilterGroupingAdapter);
    }

    /** Taps the row of the right menu with this title. */
    private void tapMenu(String title) {
        // Rows are matched by exact title in list order and the first match is clicked. A missing
        // title fails the test instead of doing nothing.
        for (int i = 0; i < rows(menu).size(); i++)
            if (((EntryItem) rows(menu).get(i)).getTitle().equals(title)) {
                menu.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no " + title);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (Object row : rows(list))
            names.append(((Project) row).getId() < 0 ? "[" + ((Project) row).getHeader_title() + "]" : ((Project) row).getName()).append(';');
        return names.toString();
    }

    @Test
    public void listsFiltersGroupsAndOpensProjects() throws Exception {
        open("admin", "admin123");
        assertEquals("Summer Juice Sampling;Phone Launch Roadshow;Ramadan Stock Audit;", names());
        // getView(2) renders the third row, so the manager name and the status colour checked here
        // belong to the third project.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Petra Manager", ((TextView) row.findViewById(R.id.tv_pm_name)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.status_new),
                ((ColorDrawable) row.findViewById(R.id.tv_status).getBackground()).getColor());

        // Filter flow: open the Status group, tick NEW, close the option list with Done, then
        // Apply reloads with the filter, leaving one project.
        openMenu(R.id.m_filter);
        tapMenu("Status");
        tapMenu("NEW");
        activity.findViewById(R.id.tv_done).performClick();
        activity.findViewById(R.id.tv_apply).performClick();
        until(() -> names().equals("Ramadan Stock Audit;"));
        // Clear filter brings all three projects back.
        tapMenu("Clear filter");
        until(() -> rows(list).size() == 3);

        openMenu(R.id.m_grouping);
        tapMenu("Project manager");
        // Grouping by project manager puts a bracketed header before each manager's projects,
        // keeping each group's projects in the original order.
        until(() -> names().equals("[Manager:   Paul Manager];Summer Juice Sampling;Phone Launch Roadshow;"
                + "[Manager:   Petra Manager];Ramadan Stock Audit;"));
        openMenu(R.id.m_grouping);
        tapMenu("Clear grouping");
        until(() -> names().equals("Summer Juice Sampling;Phone Launch Roadshow;Ramadan Stock Audit;"));

        // Clicking position 1 opens the info screen for the second project in the list, whose
        // project_id is 2.
        list.performItemClick(null, 1, 1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(2, info.getIntExtra("project_id", 0));
    }

    /** A failed first load leaves the facets to the next load that reaches the server. */
    @Test
    public void facetsArriveAfterAFailedFirstLoad() throws Exception {
        Fleet.signIn("admin", "admin123");
        // The active network is saved and then removed, so the first load fails and shows exactly
        // one toast. It is restored before the manual refresh.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        ProjectListFragment fragment = (ProjectListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_project);
        list = fragment.getView().findViewById(R.id.listView);
        until(() -> ShadowToast.shownToastCount() == 1);
        shadowOf(cm).setActiveNetworkInfo(network);
        // The manual refresh with the network back must bring both the rows and the facets the
        // failed load left unset.
        fragment.onRefresh();
        until(() -> rows(list).size() == 3);
        assertFalse(activity.getFacets().isEmpty());
    }

    /** Opening the filter menu over a grouped list and pulling to refresh loads the grouped list. */
    @Test
    public void groupedListRefreshesWithTheFilterMenuOpen() throws Exception {
        open("admin", "admin123");
        openMenu(R.id.m_grouping);
        tapMenu("Project manager");
        String grouped = "[Manager:   Paul Manager];Summer Juice Sampling;Phone Launch Roadshow;[Manager:   Petra Manager];Ramadan Stock Audit;";
        until(() -> names().equals(grouped));
        openMenu(R.id.m_filter);
        // Toasts are reset so the count below covers only the refresh.
        ShadowToast.reset();
        ProjectListFragment fragment = (ProjectListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_project);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.ll_swipe_refresh);
        // The spinner is set by hand, as a user's pull would set it, so its turning off marks the
        // end of the refresh.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        until(() -> !swipe.isRefreshing());
        // No error toast appears, and the grouping survives a refresh made while the filter menu
        // is open.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(grouped, names());
    }

    @Test
    public void promoterWithLocationOffIsAskedToTurnItOn() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both location providers disabled, the screen prompts a promoter once the list
        // opens.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open("promoter1", "promoter123");
        assertEquals("Summer Juice Sampling;Phone Launch Roadshow;", names());
        // bt_done in the prompt leads to the system location settings; idling the looper lets that
        // start go through.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Switching modes leaves the shown options alone and brings Apply back; Cancel keeps what Done stored. */
    @Test
    public void filterPanelSurvivesModeSwitchesAndCancel() throws Exception {
        open("admin", "admin123");
        openMenu(R.id.m_filter);
        ListAdapter shown = menu.getAdapter();
        openMenu(R.id.m_grouping);
        // The adapter captured in filter mode still has its seven rows after the switch to
        // grouping; openMenu showed that the switch installed a different adapter.
        assertEquals(7, shown.getCount());
        openMenu(R.id.m_filter);
        // Returning to filter mode shows Apply again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_apply).getVisibility());

        tapMenu("Status");
        tapMenu("NEW");
        activity.findViewById(R.id.tv_done).performClick();
        // Cancel after entering the Project manager group keeps the NEW choice stored by Done, so
        // Apply still filters down to one project.
        tapMenu("Project manager");
        activity.findViewById(R.id.tv_cancel).performClick();
        activity.findViewById(R.id.tv_apply).performClick();
        until(() -> names().equals("Ramadan Stock Audit;"));

        // Done without Apply leaves the applied filter as it was: a reload still shows it.
        openMenu(R.id.m_filter);
        tapMenu("Project manager");
        tapMenu("Paul Manager");
        activity.findViewById(R.id.tv_done).performClick();
        activity.findViewById(R.id.tv_cancel).performClick();
        // The reload after Done and Cancel, with no Apply, still shows only the NEW project, not
        // the manager picked in between.
        ProjectListFragment projects = (ProjectListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_project);
        SwipeRefreshLayout swipe = projects.getView().findViewById(R.id.ll_swipe_refresh);
        swipe.setRefreshing(true);
        projects.onRefresh();
        until(() -> !swipe.isRefreshing());
        assertEquals("Ramadan Stock Audit;", names());
    }
}
