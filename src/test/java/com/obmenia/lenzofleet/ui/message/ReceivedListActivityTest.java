/*
 * Exercises a promoter's inbox. setUp starts Fleet, signs in the promoter, builds the inbox
 * activity and waits until its fragment holds the one message. Both tests therefore begin from a
 * loaded list kept in the two fields. One test checks the unread row's bold name, the count in the
 * toolbar title and the extras of the intent a row click starts. The other goes through selection
 * mode, deletes everything and confirms on the server that the inbox is empty.
 */
package com.obmenia.lenzofleet.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceivedListActivityTest {

    private ReceivedListActivity activity;
    private ReceivedFragment inbox;

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        activity = Robolectric.buildActivity(ReceivedListActivity.class).setup().get();
        inbox = (ReceivedFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.list);
        // Loading is asynchronous; without this wait the tests could read an empty list.
        Wait.until(() -> inbox.items.size() == 1);
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Job 1: the promoter's inbox shows the unread message bold, counts it, and a row opens it. */
    @Test
    public void inboxShowsUnreadMessageAndRowOpensIt() {
        assertEquals("Welcome to the summer team", inbox.items.get(0).getSubject());
        // The toolbar title ends in the unread count, here (1) for the one unread message.
        assertTrue(((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString().endsWith("(1)"));
        ListView list = (ListView) inbox.getView().findViewById(R.id.listView);
        // Builds a fresh row view from the adapter to read its styling, independent of what the
        // list has laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.tv_name)).getTypeface().getStyle());

        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageInfoActivity.class.getName(), opened.getComponent().getClassName());
        // message_from true tells the detail that it was opened from the inbox.
        assertTrue(opened.getBooleanExtra("message_from", false));
        assertEquals(1, ((Message) opened.getSerializableExtra("message_item")).getId());
    }

    /** Job 4: delete enters selection mode, select all, a second delete asks and deletes on the server. */
    @Test
    public void selectedMessagesAreDeletedOnTheServer() throws Exception {
        View header = inbox.getView().findViewById(R.id.ll_check_box);
        // The first delete only enters selection mode, which shows the check-box header.
        shadowOf(activity).clickMenuItem(R.id.m_delete);
        assertEquals(View.VISIBLE, header.getVisibility());
        ((CheckBox) inbox.getView().findViewById(R.id.cb_other)).setChecked(true);

        // With all rows selected, the second delete asks for confirmation, and yes deletes.
        shadowOf(activity).clickMenuItem(R.id.m_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Wait.until(() -> inbox.items.isEmpty());
        // Once the list is empty, the header hides again, ending selection mode.
        assertEquals(View.GONE, header.getVisibility());
        PublicService service = new PublicService(new DefaultClient(new UdidProvider()));
        // A separate service call with the promoter's session checks that the deletion reached the
        // server, not just the list.
        assertTrue(service.getMessages(true, "page=1&per_page=20").getItems().isEmpty());
    }
}
