/*
 * Checks the comment screen for project 1 under Robolectric, with a promoter signed in between
 * Fleet.start and Fleet.stop. An empty comment is refused with a dialog. A written comment
 * finishes the screen and shows a toast. A screen torn down while sending closes its progress
 * window, and the comment is still sent.
 */
package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.obmenia.lenzofleet.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private CommentActivity open() {
        // Each call builds a new activity through create, start and resume with project_id 1, so
        // the two halves of the first test share no text field.
        return Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("project_id", 1)).setup().get();
    }

    @Test
    public void refusesAnEmptyCommentAndSendsOne() throws Exception {
        CommentActivity empty = open();
        // The text field is untouched here, so the send item leads to the refusal dialog.
        shadowOf(empty).clickMenuItem(R.id.m_feed_back);
        assertEquals("Write some text first.", Wait.dialogMessage());

        final CommentActivity activity = open();
        ((EditText) activity.findViewById(R.id.et_sb_text)).setText("Shelf space doubled today");
        shadowOf(activity).clickMenuItem(R.id.m_feed_back);
        // Sending finishes asynchronously, so the test waits on isFinishing before it reads the
        // toast.
        until(activity::isFinishing);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    }

    /** The screen goes while the comment is on its way: the progress window goes with it, the comment is sent. */
    @Test
    public void leavingWhileSendingReleasesTheProgressWindow() throws Exception {
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("project_id", 1)).setup();
        ((EditText) controller.get().findViewById(R.id.et_sb_text)).setText("Shelf space doubled today");
        shadowOf(controller.get()).clickMenuItem(R.id.m_feed_back);
        // The latest dialog right after the click is the progress window. It is held here so it
        // can still be checked once the activity is gone.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pause, stop and destroy must dismiss the progress window. The toast is then awaited from
        // the send that outlived the screen.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        until(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
    }
}
