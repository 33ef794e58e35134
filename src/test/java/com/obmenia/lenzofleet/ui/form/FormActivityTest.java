/*
 * Drives the dynamic form screen, which builds one child row per field in ll_parent. Answers live
 * in a private formFields map keyed by slug, which these tests read through reflection. The first
 * test covers a whole report. An incomplete submit is rejected, answers survive pause and destroy
 * as a draft, and the draft reopens from the left menu. Once complete, the form is sent, and
 * reopening it afterwards is refused as already submitted. The second test loads a hand-made draft
 * whose field ids equal radio button numbers and checks that each field keeps its own value.
 */
package com.obmenia.lenzofleet.ui.form;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.FormField;
import com.obmenia.lenzofleet.ui.FeedBackActivity;
import com.obmenia.lenzofleet.ui.LeftMenuAdapter;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Job 1: the promoter's report for project 1 at location 1 (seed form 1). */
    @Test
    public void reportIsCheckedKeptAsDraftSubmittedOnceThenRefused() throws Exception {
        // Extras pick project 1, location 1 and form 1, and save_form is true. The draft asserted
        // after destroy depends on that flag.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra("form_project_id", 1).putExtra("form_project_name", "Summer Juice Sampling")
                .putExtra("form_location_id", 1).putExtra("form_location_name", "Mall of the Emirates")
                .putExtra("save_form", true).putExtra("form_id", 1);
        ActivityController<FormActivity> first = Robolectric.buildActivity(FormActivity.class, open).setup();
        final LinearLayout fields = first.get().findViewById(R.id.ll_parent);
        // Fields load asynchronously, and seed form 1 builds 14 rows.
        until(() -> fields.getChildCount() == 14);
        // Row 10 is the weather radio group, and its third button is Other.
        RadioGroup weather = fields.getChildAt(10).findViewById(R.id.radioGroup);
        assertEquals("Other", ((RadioButton) weather.getChildAt(2)).getText().toString());

        submit(first.get());
        // The first submit is made with fields still empty, and the dialog's message lists "-
        // Summary".
        assertTrue(dialogText(), dialogText().contains("- Summary"));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) first.get().findViewById(103)).setText("Busy morning");
        // Pausing and resuming between edits checks that changes made after returning are kept as
        // well.
        first.pause().resume(); // left and come back: what follows is kept as well
        // Row 7 is the requested field: checkboxes plus an "other" text box.
        View requested = fields.getChildAt(7); // checkboxes with "other"
        ((LinearLayout) requested.findViewById(R.id.check_box_group)).getChildAt(0).performClick();
        ((EditText) requested.findViewById(R.id.et_sm_other)).setText("Pomegranate");
        // The full teardown must still leave a saved draft behind.
        first.pause().stop().destroy();
        assertNotNull(PreferenceUtils.getSavedForm());

        // the left menu's saved-report entry, on any screen that has the menu
        FeedBackActivity host = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        final ListView menu = host.findViewById(R.id.fl_left_menu).findViewById(R.id.listView);
        until(() -> menu.getAdapter() != null);
        // Finds the saved-report entry's position by its title, the same way
        // LeftMenuFragmentTest.choose does.
        int saved = 0;
        while (!host.getString(R.string.lm_report_template_active_saved).equals(((LeftMenuAdapter) menu.getAdapter()).getItem(saved).getTitle()))
            saved++;
        menu.performItemClick(menu.getAdapter().getView(saved, null, menu), saved, saved);
        // The intent started by the menu entry opens the form restored from the draft, with the
        // earlier text and checkbox still set.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        LinearLayout restored = form.findViewById(R.id.ll_parent);
        assertEquals("Busy morning", ((EditText) form.findViewById(103)).getText().toString());
        requested = restored.getChildAt(7);
        assertTrue(((CheckBox) ((LinearLayout) requested.findViewById(R.id.check_box_group)).getChildAt(0)).isChecked());
        assertEquals("Pomegranate", ((EditText) requested.findViewById(R.id.et_sm_other)).getText().toString());

        // The rest of the form is filled in: the plus on row 1, the third spinner choice on row 8,
        // the second checkbox on row 6 and weather's other text.
        restored.getChildAt(1).findViewById(R.id.img_plus).performClick();
        ((Spinner) restored.getChildAt(8).findViewById(R.id.drop_down)).setSelection(2);
        ((LinearLayout) restored.getChildAt(6).findViewById(R.id.check_box_group)).getChildAt(1).performClick();
        ((EditText) form.findViewById(292929 + 111)).setText("Windy"); // weather's "other" box
        // The field on row 11 opens an AlertDialog picker. Accepting it with the positive button
        // fills the field's text.
        restored.getChildAt(11).findViewById(R.id.drop_age).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) restored.getChildAt(11).findViewById(R.id.drop_age)).getText().length() > 0);

        // sent once: the ticked choice in the values, the "other" text as the value
        Field formFields = FormActivity.class.getDeclaredField("formFields");
        formFields.setAccessible(true);
        FormField answer = ((Map<String, FormField>) formFields.get(form)).get("requested");
        // values holds only the ticked first choice, Lemon, while value holds the "other" text,
        // Pomegranate.
        assertEquals("[Lemon]", answer.getValues().keySet().toString());
        assertEquals("Pomegranate", answer.getValue());
        submit(form);
        // A successful send finishes the screen and removes the draft.
        until(form::isFinishing);
        assertNull(PreferenceUtils.getSavedForm());

        // Opening the same form again with the same extras leads to the already-submitted message.
        Robolectric.buildActivity(FormActivity.class, open).setup();
        until(() -> dialogText().contains("already been submitted"));
    }

    /** A draft whose radio field 1 numbers its buttons 1, 2, 3, beside text field 2 and number field 3. */
    @Test
    public void fieldsSharingIdsWithRadioButtonsKeepTheirOwnValues() throws Exception {
        // Field 0 is text with id 2 and field 1 is radio with id 1 and three choices. Field 2 is a
        // number with id 3. The order values lay them out as rows 0, 1 and 2.
        PreferenceUtils.saveForm(new JSONObject().put("id", 2).put("form_project_id", 1).put("form_location_id", 1)
                .put("form_project_name", "Summer Juice Sampling").put("form_location_name", "Mall of the Emirates")
                .put("fields", new JSONObject()
                        .put("0", new JSONObject().put("id", 2).put("slug", "note").put("label", "Note").put("field_type", 1).put("order", 1))
                        .put("1", new JSONObject().put("id", 1).put("slug", "crowd").put("label", "Crowd").put("field_type", 8).put("order", 2)
                                .put("choices", new JSONArray().put("Busy").put("Normal").put("Quiet")))
                        .put("2", new JSONObject().put("id", 3).put("slug", "visitors").put("label", "Visitors").put("field_type", 13).put("order", 3)))
                .toString(), new HashMap<String, FormField>());
        FormActivity form = Robolectric.buildActivity(FormActivity.class).setup().get();
        LinearLayout fields = form.findViewById(R.id.ll_parent);
        ((RadioGroup) fields.getChildAt(1).findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        // The plus button raises the empty number field to 1.0.
        fields.getChildAt(2).findViewById(R.id.img_plus).performClick();
        Field formFields = FormActivity.class.getDeclaredField("formFields");
        formFields.setAccessible(true);
        Map<String, FormField> values = (Map<String, FormField>) formFields.get(form);
        // Each slug keeps its own answer: the radio clicks leave note empty, and visitors shows
        // only the plus.
        assertEquals("Normal", values.get("crowd").getValue());
        assertEquals("", values.get("note").getValue());
        assertEquals("1.0", values.get("visitors").getValue());
    }

    /**
     * Presses the submit menu item, confirms with the dialog's yes button, then idles the main
     * looper so work posted by the submit runs.
     */
    private static void submit(FormActivity form) throws Exception {
        shadowOf(form).clickMenuItem(R.id.m_submit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns an empty string when there is no dialog or no message view, so contains() is never
     * called on null.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.et_message);
        return text == null ? "" : text.getText().toString();
    }
}
