/*
 * Covers the sign-in screen: a successful sign-in, restoring a remembered password, a refused
 * password, and the hidden host switch. Successful sign-in is checked through its side effects: an
 * account in AccountManager under the app's type, the session token, user and saved login in
 * PreferenceUtils, and ProjectListActivity started next. The refused case is checked through the
 * toast text and the absence of any account. Fleet.start and Fleet.stop bracket each test.
 */
package com.obmenia.lenzofleet.accounts;

import com.obmenia.lenzofleet.ui.project.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.ProjectListActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        Fleet.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /**
     * Only fills both fields; nothing is submitted.
     */
    private void type(String login, String password) {
        ((EditText) activity.findViewById(R.id.et_login)).setText(login);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
    }

    @Test
    public void signInAddsAccountStoresSessionAndOpensProjects() throws Exception {
        type("promoter1@fleet.test", "promoter123");
        // Tapping the remember row before signing in is what gets the login pair saved, checked
        // through getSavedLoginPass below.
        activity.findViewById(R.id.ll_rememberPass).performClick();
        activity.findViewById(R.id.btLogin).performClick();
        // Sign-in completes asynchronously; the screen finishing marks that it went through.
        Wait.until(() -> activity.isFinishing());

        // Exactly one account of the app's type exists, so the sign-in added it once.
        assertEquals(1, AccountManager.get(activity).getAccountsByType("com.obmenia.lenzofleet").length);
        assertFalse(PreferenceUtils.getSessionToken().isEmpty());
        assertEquals("promoter1@fleet.test", PreferenceUtils.getUser().getEmail());
        // The remembered pair is stored as login and password joined by one comma.
        assertEquals("promoter1@fleet.test,promoter123", PreferenceUtils.getSavedLoginPass());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Remembered as a sign-in saves them; a comma in the password comes back too. */
    @Test
    public void rememberedPasswordComesBackWhole() {
        // Stores the pair directly instead of signing in. The password itself contains a comma, so
        // the stored pair holds two commas.
        PreferenceUtils.rememberPassword(true);
        PreferenceUtils.saveLoginPass("promoter1@fleet.test", "pro,moter123");
        // A fresh screen is built because the remembered pair is read back when the screen is set
        // up. Splitting at every comma would hand back only "pro".
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("pro,moter123", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        type("promoter1@fleet.test", "wrong-password");
        activity.findViewById(R.id.btLogin).performClick();
        // A refusal is reported by a toast, so the wait is for any toast to appear.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.invalid_login_or_password), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A refused sign-in must add no account.
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.obmenia.lenzofleet").length);
    }

    @Test
    public void hostSwitchSavesChosenBaseUrl() {
        // The host chooser starts hidden.
        View hostLayout = activity.findViewById(R.id.hostLayout);
        assertEquals(View.GONE, hostLayout.getVisibility());
        // Typing this particular login and password pair reveals the chooser, as the visibility
        // check right after shows.
        type("devhostuser", "dev");
        assertEquals(View.VISIBLE, hostLayout.getVisibility());

        ((Spinner) activity.findViewById(R.id.host)).setSelection(0);
        // Applying the choice stores the base URL, hides the chooser again and clears the login
        // field.
        activity.findViewById(R.id.updateHost).performClick();

        assertEquals("http://fleet-server.example", PreferenceUtils.getBaseUrl());
        assertEquals(View.GONE, hostLayout.getVisibility());
        assertTrue(((EditText) activity.findViewById(R.id.et_login)).getText().toString().isEmpty());
    }
}
