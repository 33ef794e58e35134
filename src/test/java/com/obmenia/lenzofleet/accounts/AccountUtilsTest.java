/*
 * Checks AccountUtils' two rules against real inputs. The first test gets an actual refused-login
 * exception from the login endpoint at PreferenceUtils.getBaseUrl() and asks isUnauthorized about
 * it, about the same exception wrapped, and about unrelated exceptions. The second test feeds
 * validateEmail an address, a bare name and an empty string. Fleet.start and Fleet.stop bracket
 * every test.
 */
package com.obmenia.lenzofleet.accounts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

    @Before
    public void setUp() {
        Fleet.start();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** The exception a connection throws on a refused login (401) counts as unauthorized; others do not. */
    @Test
    public void unauthorizedOnlyFor401() throws Exception {
        // Uses a plain HttpURLConnection rather than the app's request library, so the exception
        // under test is the one the platform itself throws for an error status.
        HttpURLConnection c = (HttpURLConnection) new URL(PreferenceUtils.getBaseUrl() + "/mobile-login/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"username\":\"admin@fleet.test\",\"pass\":\"wrong\"}".getBytes("UTF-8"));
        }
        IOException refused = null;
        try {
            // With an error status, getInputStream throws an IOException instead of returning a
            // body. The catch keeps that exception. If nothing were thrown, refused would stay
            // null for the assertions.
            c.getInputStream();
        } catch (IOException e) {
            refused = e;
        }

        assertTrue(AccountUtils.isUnauthorized(refused));
        // The same exception wrapped in the request library's unchecked HttpRequestException must
        // still count, so the rule has to see through the wrapper.
        assertTrue(AccountUtils.isUnauthorized(new HttpRequest.HttpRequestException(refused)));
        // An IOException with no 401 behind it must not count, so the rule cannot rest on the
        // exception's class alone.
        assertFalse(AccountUtils.isUnauthorized(new IOException("Connection refused")));
        assertFalse(AccountUtils.isUnauthorized(new Exception("No internet connection")));
    }

    /** Sign-in is offered only for an e-mail address. */
    @Test
    public void emailRule() {
        assertTrue(AccountUtils.validateEmail("promoter1@fleet.test"));
        assertFalse(AccountUtils.validateEmail("promoter1"));
        assertFalse(AccountUtils.validateEmail(""));
    }
}
