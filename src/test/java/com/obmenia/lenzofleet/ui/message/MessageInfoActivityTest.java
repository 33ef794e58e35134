/*
 * Checks the message detail screen from both sides on one running Fleet. Opened from a promoter's
 * inbox, it records a like that the server then reports. Opened from the manager's sent side, it
 * shows the like count and opens the recipients list. The open helper builds the detail from the
 * extras a list row would pass and waits for the sender name, which appears only after the message
 * loads.
 */
package com.obmenia.lenzofleet.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageInfoActivityTest {

    /**
     * No sign-in here: the test signs in itself because it acts as two different users in turn.
     */
    @Before
    public void setUp() {
        Fleet.start();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /**
     * message_from carries the side: true opens the message as received, false as sent. The
     * message and the one-item list carry only id 1 at position 0, so the title, body and sender
     * are filled by the screen's own load.
     */
    private static MessageInfoActivity open(boolean inbox) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageInfoActivity.class)
                .putExtra("message_item", new Message(1))
                .putExtra("message_list", new ArrayList<>(Arrays.asList(new Message(1))))
                .putExtra("select_message_position", 0)
                .putExtra("message_from", inbox);
        final MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, intent).setup().get();
        // Waits for the sender name, so that later reads of the title, body and counts do not see
        // empty views.
        Wait.until(() -> "Paul Manager".equals(text(info, R.id.tv_sender_name)));
        return info;
    }

    private static String text(MessageInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Job 3: a promoter reads the message and likes it; its sender sees the like and the recipients. */
    @Test
    public void messageIsReadLikedAndItsRecipientsListed() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        MessageInfoActivity read = open(true);
        assertEquals("Welcome to the summer team", text(read, R.id.tv_message_title));
        assertEquals("Please check in on time and send your daily report.", text(read, R.id.et_message_body));
        read.findViewById(R.id.chb_liked).performClick();
        final PublicService service = new PublicService(new DefaultClient(new UdidProvider()));
        // The like is sent in the background. The test polls the server until message 1 reports
        // liked, and counts a failed call as not yet.
        Wait.until(() -> {
            try {
                return service.getMessage(1).getLiked();
            } catch (Exception e) {
                return false;
            }
        });

        // As the sender, the same message should now count one like.
        Fleet.signIn("pm1", "pm123");
        MessageInfoActivity sent = open(false);
        assertEquals("Likes (1)", text(sent, R.id.tv_liked));
        sent.findViewById(R.id.ll_recipients).performClick();
        Intent intent = shadowOf(sent).getNextStartedActivity();
        MessageRecipientsListActivity recipients = Robolectric.buildActivity(MessageRecipientsListActivity.class, intent)
                .setup().get();
        final MessageRecipientsListFragment list = (MessageRecipientsListFragment) recipients
                .getSupportFragmentManager().findFragmentById(android.R.id.list);
        // Two recipients are expected, checked in the order the fragment holds them.
        Wait.until(() -> list.items.size() == 2);
        assertEquals("Omar Haddad", list.items.get(0).getName());
        assertEquals("Sara Nasser", list.items.get(1).getName());
    }
}
