/*
 * Checks how JsonSingleHelper.showListError presents errors that PublicService calls raise, on a
 * bare activity, signed in as a promoter against the server Fleet starts and stops. A reply naming
 * fields must become an ErrorListDialog and no toast, and a reply with only a message must become
 * a toast and no dialog.
 */
package com.obmenia.lenzofleet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.ListView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.ErrorItem;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.widget.ErrorListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JsonSingleHelperTest {

    private PublicService service;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1@fleet.test", "promoter123");
        service = new PublicService(new DefaultClient(new UdidProvider()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** A reply naming fields at fault is shown as a list: the field, then its errors. */
    @Test
    public void fieldErrorsShowAsList() throws Exception {
        Exception e = null;
        try {
            // A blank comment makes the server reject it with a field error on content.
            service.sendComment(1, " ");
            fail("the server accepted an empty comment");
        } catch (Exception x) {
            e = x;
        }

        JsonSingleHelper.showListError(activity, e, true);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ErrorListDialog);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Row 0 is the header naming the field, row 1 the first error under it.
        ErrorItem header = (ErrorItem) list.getAdapter().getItem(0);
        ErrorItem error = (ErrorItem) list.getAdapter().getItem(1);
        assertTrue(header.isHeader());
        assertEquals("content", header.getMessage());
        assertFalse(error.isHeader());
        assertEquals("required", error.getMessage());
        // A field error must not also raise a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    /** A reply with only a message shows that message, not the raw JSON. */
    @Test
    public void plainErrorShowsItsMessage() throws Exception {
        CheckIn out = new CheckIn();
        out.setProject_id(1);
        out.setStatus("CHECKED_OUT");
        Exception e = null;
        try {
            // Checking out without a prior check-in makes the server refuse with a message-only
            // reply.
            service.checkIn(out, 1);
            fail("the server accepted a check-out without a check-in");
        } catch (Exception x) {
            e = x;
        }

        JsonSingleHelper.showListError(activity, e, true);

        // The toast carries only the server's message text.
        assertEquals("You are not checked in to this project.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
