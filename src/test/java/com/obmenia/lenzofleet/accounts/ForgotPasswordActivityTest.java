/*
 * Drives the forgot-password screen with an unknown and a known e-mail. send() types the address,
 * checks that the send button is enabled, clicks it and waits for the message dialog. The test
 * then reads the dialog's header and message, taps done, and checks whether the screen closed: it
 * stays open after an error and closes after success.
 */
package com.obmenia.lenzofleet.accounts;

import com.obmenia.lenzofleet.ui.project.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * Rebuilt in setUp, so the two tests do not share typed text or dialogs.
     */
    private ForgotPasswordActivity activity;

    @Before
    public void setUp() {
        Fleet.start();
        activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Types the address, sends it and returns the message dialog that answers. */
    private Dialog send(String email) throws Exception {
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        // Asserting the button is enabled before clicking makes an address the screen itself
        // rejects fail here, instead of in a wait that never ends.
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
        activity.findViewById(R.id.btn_send).performClick();
        // Waits for the dialog with a message view that is showing. The server's answer comes back
        // asynchronously.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_message) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The view under id is assumed to be a TextView; any other type throws ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void unknownEmailShowsServersMessage() throws Exception {
        Dialog dialog = send("nobody@fleet.test");
        assertEquals(activity.getString(R.string.error), text(dialog, R.id.tv_header));
        // For an unknown address the dialog shows the server's message verbatim under the generic
        // error header.
        assertEquals("No account is registered with this e-mail.", text(dialog, R.id.et_message));
        dialog.findViewById(R.id.bt_done).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void knownEmailShowsSuccessAndCloses() throws Exception {
        Dialog dialog = send("promoter1@fleet.test");
        // For a known address the body is the app's own confirmation string.
        assertEquals(activity.getString(R.string.on_forgot_pass_email), text(dialog, R.id.et_message));
        dialog.findViewById(R.id.bt_done).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the success dialog finishes the screen, unlike the error case above.
        assertTrue(activity.isFinishing());
    }
}
