/*
 * Tests the promoters list of project 1 for a manager signed in before each test. The compose item
 * gathers the selected promoters into a List of User under the user_ids extra for the compose
 * screen, and refuses with a dialog when none is selected. Rows are rendered by calling the
 * adapter's getView directly, so the tests can tick boxes in row views and reuse those views as a
 * scrolling ListView would. cb_other selects every row, and single rows can still be unticked
 * afterwards.
 */
package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.obmenia.lenzofleet.*;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.ui.message.ComposeMessageActivity;
import com.obmenia.lenzofleet.ui.promoter.PromoterInfoActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectPromotersListActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("pm1", "pm123");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    @Test
    public void composesToSelectedPromotersAndOpensAProfile() throws Exception {
        ProjectPromotersListActivity activity = Robolectric.buildActivity(ProjectPromotersListActivity.class,
                new Intent().putExtra("project_id", 1)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Three promoters belong to project 1, and the list fills asynchronously.
        until(() -> rows(list).size() == 3);
        assertEquals("Omar Haddad", ((User) rows(list).get(0)).getName());

        shadowOf(activity).clickMenuItem(R.id.m_compose);
        // With nothing ticked, compose shows this dialog instead of starting a screen.
        assertEquals("Select at least one promoter.", Wait.dialogMessage());

        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cb_message)).setChecked(true);
        // Only the second row is ticked, so exactly that promoter is sent.
        shadowOf(activity).clickMenuItem(R.id.m_compose);
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        List<User> to = (List<User>) compose.getSerializableExtra("user_ids");
        assertEquals(1, to.size());
        assertEquals("Sara Nasser", to.get(0).getName());

        ((CheckBox) activity.findViewById(R.id.cb_other)).setChecked(true);
        // All three rows are drawn after cb_other is ticked, and the compose that follows carries
        // all three.
        for (int i = 0; i < 3; i++) list.getAdapter().getView(i, null, list);
        shadowOf(activity).clickMenuItem(R.id.m_compose);
        assertEquals(3, ((List<User>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("user_ids")).size());

        // Clicking the third row opens that promoter's profile, with the id passed as a long
        // promoter_id of 10.
        list.performItemClick(null, 2, 2);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromoterInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(10L, profile.getLongExtra("promoter_id", 0));
    }

    /** Ticks and unticks stay as the user left them when their rows are redrawn or recycled. */
    @Test
    public void selectionSurvivesRedrawnRows() throws Exception {
        ProjectPromotersListActivity activity = Robolectric.buildActivity(ProjectPromotersListActivity.class,
                new Intent().putExtra("project_id", 1)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        until(() -> rows(list).size() == 3);
        View row = list.getAdapter().getView(1, null, list);
        ((CheckBox) row.findViewById(R.id.cb_message)).setChecked(true);
        // The ticked row view is reused first for its own position and then for position 0, as
        // recycling does. The tick must stay with the promoter at position 1 and not follow the
        // view.
        list.getAdapter().getView(1, row, list);
        list.getAdapter().getView(0, row, list);
        shadowOf(activity).clickMenuItem(R.id.m_compose);
        List<User> to = (List<User>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("user_ids");
        assertEquals(1, to.size());
        assertEquals("Sara Nasser", to.get(0).getName());

        ((CheckBox) activity.findViewById(R.id.cb_other)).setChecked(true);
        // After cb_other selects all three, row 0 is unticked through a fresh view and that view
        // is redrawn, leaving 3 - 1 = 2 selected.
        row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.cb_message)).setChecked(false);
        list.getAdapter().getView(0, row, list);
        shadowOf(activity).clickMenuItem(R.id.m_compose);
        assertEquals(2, ((List<User>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("user_ids")).size());
    }
}
