/*
 * Fills and submits the applicant registration form end to end, then checks what the server made
 * of it. fillAndSubmit waits for the city, country and nationality lists, types the fields and
 * picks from spinners. It also drives the date picker and the camera screen, and runs the
 * social-media and job-source screens through pick(). Robolectric never runs a started activity on
 * its own, so each sub-screen is built by hand and its result passed back with receiveResult. One
 * test changes the default time zone, which tearDown restores from zone.
 */
package com.obmenia.lenzofleet.accounts;

import com.obmenia.lenzofleet.ui.project.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.JobSource;
import com.obmenia.lenzofleet.core.domain.ErrorItem;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.widget.ErrorListDialog;
import com.obmenia.lenzofleet.widget.squarecamera.CameraActivity;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private RegisterActivity activity;

    @Before
    public void setUp() {
        Fleet.start();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Fleet.stop();
        // Puts back the zone captured when the test instance was built, so the change made by the
        // birth-day test does not leak into other tests.
        TimeZone.setDefault(zone);
    }

    private final TimeZone zone = TimeZone.getDefault();

    private static int count(Spinner spinner) {
        // A spinner with no adapter yet counts as zero, so the wait below can poll before the
        // lists have loaded.
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the screen the click started for a result and hands its result back. */
    private <T extends Activity> void pick(int rowId, Class<T> type, int... clicks) {
        // The click must start an activity for a result; the assertion below checks it is the
        // expected screen.
        activity.findViewById(rowId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Built with the exact intent the form sent, so the screen sees the same extras it would
        // in the app.
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        for (int click : clicks)
            screen.findViewById(click).performClick();
        // The listed clicks must end with the screen finishing, or its result would not be final.
        assertTrue(screen.isFinishing());
        // Delivers the screen's result code and intent to the form as the system would, through
        // its onActivityResult.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Fills the whole form as an applicant does, with the given e-mail, and submits it. */
    private void fillAndSubmit(String email) throws Exception {
        final Spinner city = activity.findViewById(R.id.drop_city);
        final Spinner country = activity.findViewById(R.id.drop_country);
        final Spinner nationality = activity.findViewById(R.id.drop_nationality);
        // Polls until the three lists hold 4, 3 and 4 entries, the counts the loaded data gives.
        Wait.until(() -> count(city) == 4 && count(country) == 3 && count(nationality) == 4);

        type(R.id.et_first_name, "Lina");
        type(R.id.et_last_name, "Karim");
        type(R.id.et_official_id, "784-2000-1111111-1");
        type(R.id.et_email, email);
        type(R.id.et_phone, "+971500000099");
        ((Spinner) activity.findViewById(R.id.drop_gender)).setSelection(1);
        city.setSelection(1);
        activity.findViewById(R.id.ll_english).performClick();

        // Tapping the age row shows a DatePickerDialog. Idling the looper lets it appear before it
        // is fetched as the latest dialog.
        activity.findViewById(R.id.drop_age).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 2 is March: the picked date is 15 March 2000, the
        // "2000-03-15" checked after submission.
        date.updateDate(2000, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The image tap shows a chooser dialog, and its et_camera entry starts CameraActivity for
        // a result.
        activity.findViewById(R.id.imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.et_camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        camera.findViewById(R.id.capture_image_button).performClick();
        // The result intent's data URI names the file the photo was written to. The next line
        // overwrites that file at its path.
        Intent photo = shadowOf(camera).getResultIntent();
        // Robolectric's camera hands over an empty picture: put a real one in its place.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getData().getPath()));
        // Hands the photo result back to the form with the camera screen's own result code.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), photo);

        // Picks WhatsApp on the social-media screen, then confirms.
        pick(R.id.ll_social, SocialMediaUsedActivity.class, R.id.ll_sm_whats_app, R.id.bt_done);
        // Picks the friend row on the job-source screen, then confirms.
        pick(R.id.ll_job_source, JobSourceActivity.class, R.id.ll_sm_friend, R.id.bt_done);
        // Runs what the two results posted, so the form is up to date before submitting.
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btSubmit).performClick();
    }

    @Test
    public void applicationIsSentAndConfirmed() throws Exception {
        // In a zone 4 hours ahead of UTC, local midnight on 15 March is 20:00 on 14 March in UTC.
        // A birth day that passed through UTC would come back a day early and fail the final
        // check.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai")); // ahead of UTC
        fillAndSubmit("lina.karim@fleet.test");
        Wait.until(() -> activity.isFinishing());
        assertEquals(OnRegisteredActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the birth day picked (15 March 2000) is the one stored
        Fleet.signIn("admin", "admin123");
        // Signed in as the administrator, the test looks the new promoter up by e-mail.
        // configureRequest adds the client's settings to the request before it is sent.
        HttpRequest found = HttpRequest.get(ApiUtils.getUrl("/api/promoters/?search=lina.karim"));
        new DefaultClient(new UdidProvider()).configureRequest(found);
        // Takes the id of the first search result, so the search must match the new applicant
        // first.
        int id = new JSONObject(found.body()).getJSONArray("results").getJSONObject(0).getInt("id");
        // Reads the stored record by id and compares its birth day string with the date picked in
        // the form.
        assertEquals("2000-03-15", new PublicService(new DefaultClient(new UdidProvider())).getPromoter(id).getBirth_day());
    }

    /** The job source comes back with the last choice only, and "other" needs its text. */
    @Test
    public void jobSourceHoldsOneChoice() {
        // An earlier job source with "Radio" as its other text is passed in, as a reopened screen
        // would receive it.
        JobSource earlier = new JobSource();
        earlier.setOther("Radio");
        JobSourceActivity screen = Robolectric.buildActivity(JobSourceActivity.class,
                new Intent().putExtra("job_source", earlier)).setup().get();
        View done = screen.findViewById(R.id.bt_done);
        screen.findViewById(R.id.ll_sm_friend).performClick();
        // With "other" chosen, done stays disabled: the earlier "Radio" does not count as the text
        // "other" needs.
        screen.findViewById(R.id.ll_sm_other).performClick();
        assertFalse(done.isEnabled());
        // Choosing web after friend and other must leave web as the only choice.
        screen.findViewById(R.id.ll_sm_web).performClick();
        done.performClick();
        // The result comes back under the same "job_source" key it was passed in with.
        JobSource chosen = (JobSource) shadowOf(screen).getResultIntent().getSerializableExtra("job_source");
        // Only web is set; friend and the other text were both dropped.
        assertTrue(chosen.isWeb_site() && !chosen.isFriend() && TextUtils.isEmpty(chosen.getOther()));
    }

    @Test
    public void serverFieldErrorsAreListed() throws Exception {
        // This e-mail already belongs to an existing promoter, so the server turns the application
        // down.
        fillAndSubmit("promoter1@fleet.test");
        // Field errors come back in an ErrorListDialog rather than the message dialog the other
        // screens use.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof ErrorListDialog);
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The first two items of the list's adapter are asserted in order: "email", then "unique".
        assertEquals("email", ((ErrorItem) list.getAdapter().getItem(0)).getMessage());
        assertEquals("unique", ((ErrorItem) list.getAdapter().getItem(1)).getMessage());
        // The form stays open after the errors so they can be corrected.
        assertTrue(!activity.isFinishing());
    }
}
