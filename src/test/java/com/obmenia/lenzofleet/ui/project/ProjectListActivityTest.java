package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.rows;
import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest {

    private ProjectListActivity activity;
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
        until(() -> rows(list).size() > 0 && activity.getFacets() != null);
    }

    /** Taps the row of the right menu whose title is given. */
    private void tapMenu(String title) throws Exception {
        until(() -> position(title) >= 0);
        int position = position(title);
        menu.performItemClick(null, position, position);
    }

    private int position(String title) {
        List<Object> items = rows(menu);
        for (int i = 0; i < items.size(); i++)
            if (((EntryItem) items.get(i)).getTitle().equals(title)) return i;
        return -1;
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
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Petra Manager", ((TextView) row.findViewById(R.id.tv_pm_name)).getText().toString());
        assertEquals("NEW", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.status_new),
                ((ColorDrawable) row.findViewById(R.id.tv_status).getBackground()).getColor());
        assertTrue(((TextView) row.findViewById(R.id.tv_date)).getText().toString().contains(" to "));

        // filter: status NEW
        shadowOf(activity).clickMenuItem(R.id.m_filter);
        tapMenu("Status");
        tapMenu("NEW");
        activity.findViewById(R.id.tv_done).performClick();
        activity.findViewById(R.id.tv_apply).performClick();
        for (int k = 0; k < 20; k++) { org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks(); Thread.sleep(200); }
        System.out.println("DEBUG names=" + names() + " menu=" + rows(menu).size() + " filter=" + activity.isFilter() + " map=" + activity.getFilterMap() + " facets=" + activity.getFacets().size());
        for (com.obmenia.lenzofleet.core.domain.filter.Facet f : activity.getFacets()) System.out.println("DEBUG facet " + f.getFacet_code() + " " + f.getValue() + " " + f.getValue_id() + " " + f.getId());
        until(() -> names().equals("Ramadan Stock Audit;"));
        tapMenu("Clear filter");
        until(() -> rows(list).size() == 3);

        // group by manager
        shadowOf(activity).clickMenuItem(R.id.m_grouping);
        tapMenu("Project manager");
        until(() -> names().equals("[Manager:   Paul Manager];Summer Juice Sampling;Phone Launch Roadshow;"
                + "[Manager:   Petra Manager];Ramadan Stock Audit;"));
        shadowOf(activity).clickMenuItem(R.id.m_grouping);
        tapMenu("Clear grouping");
        until(() -> names().equals("Summer Juice Sampling;Phone Launch Roadshow;Ramadan Stock Audit;"));

        list.performItemClick(null, 1, 1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(2, info.getIntExtra("project_id", 0));
    }

    @Test
    public void promoterWithLocationOffIsAskedToTurnItOn() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open("promoter1", "promoter123");
        assertEquals("Summer Juice Sampling;Phone Launch Roadshow;", names());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_done).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
