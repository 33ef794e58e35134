/*
 * Drives the change-password screen for a signed-in promoter through a refused current password
 * and an accepted change. Each test signs in, builds the screen and calls change(), which fills
 * and saves the form and then waits for the answering message dialog. The test then checks the
 * dialog's texts, taps its done button and sees whether the screen closes. Each test ends by
 * signing in with the password the account should have after that test.
 */
package com.obmenia.lenzofleet.accounts;

import com.obmenia.lenzofleet.ui.project.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class ChangePassAcitivtyTest {

    /**
     * Rebuilt in setUp after the sign-in, so every test starts from a fresh screen with a session
     * in place.
     */
    private ChangePassAcitivty activity;

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter2@fleet.test", "promoter123");
        activity = Robolectric.buildActivity(ChangePassAcitivty.class).setup().get();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Fills the three fields, saves and returns the message dialog that answers. */
    private Dialog change(String current, String next) throws Exception {
        ((EditText) activity.findViewById(R.id.et_old_password)).setText(current);
        ((EditText) activity.findViewById(R.id.et_new_password)).setText(next);
        ((EditText) activity.findViewById(R.id.et_re_new_password)).setText(next);
        // The answer to the save arrives asynchronously, so the result is read only after the wait
        // below.
        activity.findViewById(R.id.btn_save).performClick();
        // Requiring an et_message view tells the message dialog apart from any other dialog that
        // may be latest, and isShowing makes sure it has actually been shown.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_message) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        Dialog dialog = change("not-my-password", "secret99");
        // On refusal the header carries the generic error string, while the body only has to
        // contain the server's sentence.
        assertEquals(activity.getString(R.string.error), ((TextView) dialog.findViewById(R.id.tv_header)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.et_message)).getText().toString().contains("The current password is wrong."));
        dialog.findViewById(R.id.bt_done).performClick();
        // Runs what the done click posted before the finishing check reads the outcome.
        ShadowLooper.idleMainLooper();
        // After an error, closing the dialog leaves the screen open so the user can try again.
        assertFalse(activity.isFinishing());
        // Signing in with the original password afterwards relies on the refused change having
        // left it in place.
        Fleet.signIn("promoter2@fleet.test", "promoter123");
    }

    @Test
    public void changeLeadsBackToSignInWithTheNewPassword() throws Exception {
        Dialog dialog = change("promoter123", "secret99");
        // On success the message is exactly the app's changed-password string, not the server's
        // text.
        assertEquals(activity.getString(R.string.on_changed_pass), ((TextView) dialog.findViewById(R.id.et_message)).getText().toString());
        dialog.findViewById(R.id.bt_done).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // After the change the user is sent back to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The final sign-in uses the new password, which only works if the server stored it.
        Fleet.signIn("promoter2@fleet.test", "secret99");
    }
}
