/*
 * Shows one form as a column of generated input rows, keeps each answer in a map of FormField
 * objects keyed by slug, and posts that map to the server on submit. The form comes either from
 * preferences, when the intent has no form id, or from a background fetch; either way
 * initViewFromForm then builds one row per field. Each input view carries its field's slug as tag,
 * and listeners use that tag to find the FormField to update, so the map, not the views, holds the
 * answers. Pause, stop and destroy each write the form and map back to preferences while save_form
 * is set.
 */
package com.obmenia.lenzofleet.ui.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.Form;
import com.obmenia.lenzofleet.core.domain.FormField;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.FormDatePicker;
import com.obmenia.lenzofleet.widget.FormTimePicker;
import com.obmenia.lenzofleet.widget.MessageDialog;
import com.obmenia.lenzofleet.widget.SureDialog;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * Serves as click listener for the plus and minus buttons of number rows and as checked-change
 * listener for checkboxes; radio groups, spinners and pickers use their own anonymous listeners
 * instead.
 */
public class FormActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set only after a successful submit, so the saves run by onPause, onStop and onDestroy skip
     * writing the form back once it has been cleared.
     */
    private boolean on_clear = false;
    /**
     * Read from the intent; while true the form is stored on each pause, stop and destroy. Some
     * load and submit failures clear it so the draft is not stored again.
     */
    private boolean save_form = false;
    /**
     * -1 means no id was passed, which makes onCreate restore the stored form instead of fetching
     * one.
     */
    private int form_id;
    private Form form;
    private RoboAsyncTask<Boolean> submitTask;
    private RoboAsyncTask<Form> formTask;


    @Inject
    private UdidProvider udidProvider;

    // UI
    private LinearLayout ll_parent;
    private ImageView img_logo;
    private TextView tv_form_name;
    /**
     * Shared by all radio fields of the form; each choice button id is its field id times the next
     * counter value, so multipliers keep growing from field to field. Example: field id 4 with
     * three choices on a fresh counter gives ids 4, 8 and 12; a following field with id 5 then
     * gets 20, 25 and so on.
     */
    private AtomicInteger radio_counter;

    // int project id
    private int checkedInProjectId;
    /**
     * The checked-in project and location values come from intent extras; the ints stay 0 and the
     * strings null when an extra is absent, and setProjectInfoToForm copies all four into the
     * form.
     */
    private String checkedInProjectName;

    // int location id
    private int checkedInLocationId;
    private String checkedInLocationName;

    /**
     * Holds the answers keyed by slug; the listeners in this class resolve a view's tag through
     * it, and submit and saveForm send or store it.
     */
    private HashMap<String, FormField> formFields;
    /**
     * Radio groups by slug, so the text watcher of an "other" edit text can check a button in its
     * own group.
     */
    private HashMap<String, RadioGroup> radio_groups;

    /**
     * Base for the ids of "other" controls: the other radio button gets this value times the field
     * id and its edit text this value plus the field id. Example: field id 3 gives button id
     * 878787 and edit text id 292932.
     */
    private final int id_radio_other = 292929;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_parent_view);
        initActionBar(R.id.tvTitle, "", true);
        form_id = -1;
        // Each extra is read only when present, so missing ones keep the defaults set above.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("form_id")) {
                form_id = getIntent().getIntExtra("form_id", -1);
            }
            if (getIntent().hasExtra("save_form")) {
                save_form = getIntent().getBooleanExtra("save_form", false);
            }
            if (getIntent().hasExtra("form_project_id")) {
                checkedInProjectId = getIntExtra("form_project_id");
            }
            if (getIntent().hasExtra("form_project_name")) {
                checkedInProjectName = getIntent().getStringExtra("form_project_name");
            }
            if (getIntent().hasExtra("form_location_id")) {
                checkedInLocationId = getIntExtra("form_location_id");
            }
            if (getIntent().hasExtra("form_location_name")) {
                checkedInLocationName = getIntent().getStringExtra("form_location_name");
            }
        }

        // Posts one of two integers on the default event bus depending on the flag's value;
        // nothing is posted when the extra is absent.
        if (getIntent().hasExtra("project_alarm_warning")) {
            if (getIntent().getBooleanExtra("project_alarm_warning", false)) {
                EventBus.getDefault().post(25);
            } else {
                EventBus.getDefault().post(24);
            }
        }
        ll_parent = finder.find(R.id.ll_parent);
        img_logo = finder.find(R.id.img_logo);
        tv_form_name = finder.find(R.id.tv_form_name);
        // Fresh for each activity, so radio id multipliers restart at 1 for each opened form.
        radio_counter = new AtomicInteger();
        radio_groups = new HashMap<>();

        // Without a form id the stored draft is used; its own id then replaces -1 so a later
        // submit reaches the right URL.
        if (form_id == -1) {

            form = getSavedForm();

            // getSavedForm already shows a closing error dialog when reading fails and returns
            // null; finish here also covers a draft that is simply absent.
            if (form == null) {
                finish();
            } else {
                form_id = form.getId();
                formFields = new HashMap<>();
                for (FormField formField : form.getFormFields()) {
                    formFields.put(formField.getSlug(), formField);
                }


                // A stored draft opened for saving needs a location name on the form or a project
                // name from the intent; with neither, the error dialog closes the screen on
                // dismiss and no views are built.
                if (save_form &&
                        TextUtils.isEmpty(form.getCheckedInLocationName()) && TextUtils.isEmpty
                                (checkedInProjectName)) {
                    showError(getString(R.string.error_on_form_no_project), true);
                } else {
                    // The title here is the draft's stored creation date, while a freshly fetched
                    // form shows today's date instead.
                    initActionBar(R.id.tvTitle, form.getCreatedDate(), true);
                    initViewFromForm();
                }
            }
        } else {
            getForm();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Submit goes through a yes/no dialog first, and submit runs only on yes.
            case R.id.m_submit:
                initSureDialog(getString(R.string.quest_before_submit_form));
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Runs three checks in order, each stopping with a dialog: network, required fields, then
     * project and location ids. Only when all pass does it start the upload.
     */
    private void submit() {
        if (!getNetworkConnection()) {
            showError(getString(R.string.error_no_internet), false);
        } else {
            String error_text = "";
            // A required field counts as missing when its single value is empty and its values
            // map, used by checkboxes, is empty too. Labels are joined one per line after a dash,
            // so missing fields A and B give "- A\n- B"; their order follows the HashMap, not the
            // form.
            for (FormField field : formFields.values()) {
                if (field.isRequired() && TextUtils.isEmpty(field.getValue()) && field.getValues().size() <= 0) {
                    if (error_text.length() > 0) {
                        error_text += "\n- " + field.getLabel();
                    } else {
                        error_text += "- " + field.getLabel();
                    }
                }
            }
            if (!TextUtils.isEmpty(error_text)) {
                showError(error_text, getString(R.string.error_on_register));
            } else {

                // Ids are read from the form, not from the intent fields; both 0 and -1 are
                // treated as no project or location.
                if (form.getCheckedInProjectId() == 0 || form.getCheckedInProjectId() == -1) {
                    showError(getString(R.string.error_on_zero_project), getString(R.string.error));
                } else if (form.getCheckedInLocationId() == -1 || form.getCheckedInLocationId() == 0) {
                    showError(getString(R.string.error_on_zero_location), getString(R.string.error));
                } else {

                    // The non-cancelable progress dialog blocks input until onFinally dismisses
                    // it, whichever way the task ends.
                    AlertDialog dialog = LightProgressDialog.create(this, R.string.base_loading);
                    dialog.setCancelable(false);
                    dialog.show();
                    submitTask = new RoboAsyncTask<Boolean>(this) {
                        @Override
                        public Boolean call() throws Exception {
                            DefaultClient client = new DefaultClient(udidProvider);
                            // The URL is ApiUtils.getUrl("/forms/") followed by the id and a
                            // slash, so form id 12 appends "12/"; answers and ids go along as
                            // separate arguments.
                            return new PublicService(client).submitForm(formFields, ApiUtils.getUrl("/forms/") + String.valueOf(form_id) + "/", form.getCheckedInProjectId(), form.getCheckedInLocationId());
                        }

                        @Override
                        protected void onException(Exception e) throws RuntimeException {
                            // getMessage() may be null here. A "500" reply finishes without
                            // keeping the draft. An "already submitted" reply drops the saved copy
                            // but leaves the screen open.
                            if (String.valueOf(e.getMessage()).contains("500")) {
                                save_form = false;
                                ToastUtils.show(FormActivity.this, getString(R.string.server_error));
                                FormActivity.this.finish();
                            } else {
                                // A message matching neither case keeps save_form, so the draft is
                                // stored again when the screen pauses.
                                if (String.valueOf(e.getMessage()).contains("submitted")) {
                                    save_form = false;
                                    PreferenceUtils.clearSavedForm();
                                }
                                ToastUtils.show(FormActivity.this, e.getMessage());
                                super.onException(e);
                            }
                        }

                        @Override
                        protected void onSuccess(Boolean aBoolean) throws Exception {
                            ToastUtils.show(FormActivity.this, R.string.success);
                            // Clearing the stored form and setting on_clear before finish means
                            // the onPause, onStop and onDestroy that follow do not write it back.
                            PreferenceUtils.clearSavedForm();
                            on_clear = true;
                            setResult(RESULT_OK);
                            FormActivity.this.finish();
                            super.onSuccess(aBoolean);
                        }

                        @Override
                        protected void onFinally() throws RuntimeException {
                            dialog.dismiss();
                            super.onFinally();
                        }
                    };

                    submitTask.execute();
                }
            }


        }
    }

    /**
     * Fetches the form for form_id with the checked-in project and location ids, then fills
     * formFields, stamps project info and builds the views once the result arrives.
     */
    private void getForm() {
        AlertDialog dialog = LightProgressDialog.create(this, R.string.base_loading);
        dialog.setCancelable(false);
        dialog.show();
        formTask = new RoboAsyncTask<Form>(this) {
            @Override
            public Form call() throws Exception {
                DefaultClient client = new DefaultClient(udidProvider);
                return new PublicService(client).getForm(ApiUtils.getUrl("/forms/") + String.valueOf(form_id) + "/", checkedInProjectId,
                        checkedInLocationId);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The dialog closes the screen on dismiss; the stored draft is dropped and
                // save_form cleared, so that closing stores nothing.
                showError(e.getMessage(), true);
                save_form = false;
                PreferenceUtils.clearSavedForm();
                super.onException(e);
            }

            @Override
            protected void onSuccess(Form loadedForm) throws Exception {
                // A null result leaves the screen with no field views built.
                if (loadedForm != null) {
                    form = loadedForm;
                    formFields = new HashMap<>();
                    for (FormField formField : form.getFormFields()) {
                        formFields.put(formField.getSlug(), formField);
                    }

                    // Project info is copied into the form only when a project name came with the
                    // intent.
                    if (!TextUtils.isEmpty(checkedInProjectName)) {
                        setProjectInfoToForm();
                    }

                    // The pattern has no space after the comma, unlike the "MMM dd, yyyy" used by
                    // setProjectInfoToForm; the title is today's date in UTC.
                    SimpleDateFormat formatUTC = new SimpleDateFormat("MMM dd,yyyy");
                    formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = new Date();
                    initActionBar(R.id.tvTitle, formatUTC.format(date), true);
                    initViewFromForm();

                    // Without save_form the form is still shown, but an error dialog that does not
                    // close the screen is raised over it.
                    if (!save_form) {
                        showError(getString(R.string.not_checking_open_form_error), getString(R.string.error));
                    }

                }
                super.onSuccess(loadedForm);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                dialog.dismiss();
                super.onFinally();
            }
        };
        formTask.execute();
    }

    /**
     * Builds views in the order of form.getFormFields(), appending each to ll_parent; the header
     * image is shown only when a header URL is set.
     */
    private void initViewFromForm() {
        if (!TextUtils.isEmpty(form.getHeader())) {
            // Spaces in the URL are encoded as %20 before Picasso loads it.
            Picasso.with(this).load(form.getHeader().replace(" ", "%20")).into(img_logo);
            img_logo.setVisibility(View.VISIBLE);
        }
        tv_form_name.setText(form.getTitle());
        for (FormField field : form.getFormFields()) {
            // Types map to builders: 1, 2, 3 and 14 to text rows; 5 and 55 to checkboxes without
            // and with an "other" box; 6 to a spinner; 8 and 88 to radio groups without and with
            // an "other" choice; 10 and 15 to a date picker; 13 to a number row; 111 to a
            // date-time row; 999 to a section header. Any other type gets no view and so cannot be
            // edited here.
            switch (field.getField_type()) {
                case 1:
                case 2:
                case 3:
                    createTextView(field);
                    break;
                case 14:
                    createTextView(field);
                    break;
                case 5:
                    createChBoxView(field, false);
                    break;
                case 55:
                    createChBoxView(field, true);
                    break;
                case 6:
                    createSpinnerView(field);
                    break;
                case 8:
                    createRadioView(field, false);
                    break;
                case 88:
                    createRadioView(field, true);
                    break;
                case 10:
                    createDatePicker(field);
                    break;
                case 13:
                    createNumberView(field);
                    break;
                case 15:
                    createDatePicker(field);
                    break;
                case 111:
                    createDateTimePicker(field);
                    break;
                case 999:
                    createSectionBreak(field);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 19) {
            finish();
        }
    }

    private void createSectionBreak(FormField field) {
        View view = getLayoutInflater().inflate(R.layout.form_section_break, null);
        TextView tv_header_name = (TextView) view.findViewById(R.id.tv_header_name);
        tv_header_name.setText(field.getLabel());
        ll_parent.addView(view);
    }

    /**
     * Choices fill the spinner; a stored value selects the first equal choice before the listener
     * is attached.
     */
    private void createSpinnerView(FormField field) {
        View view = getLayoutInflater().inflate(R.layout.form_spiner_picker, null);
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        Spinner drop_down = (Spinner) view.findViewById(R.id.drop_down);
        tv_label.setText(field.getLabel());

        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }


        drop_down.setAdapter(new ArrayAdapter(this, R.layout.form_drop_down_text, field.getChoices()));

        drop_down.setTag(field.getSlug());

        if (!TextUtils.isEmpty(field.getValue())) {

            for (int i = 0; i < field.getChoices().length; i++) {
                if (field.getChoices()[i].equals(field.getValue())) {
                    drop_down.setSelection(i);
                    break;
                }
            }
        }

        drop_down.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the field's choices, which lines up because the adapter was
                // built from the same array.
                if (parent.getTag() != null && parent.getTag() instanceof String && formFields.get(parent.getTag()) != null) {
                    formFields.get(parent.getTag()).setValue(formFields.get(parent.getTag()).getChoices()[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ll_parent.addView(view);
    }

    /**
     * Builds a row whose time view opens a time picker on tap; the value stored for the field is
     * the picked time.
     */
    private void createDateTimePicker(FormField field) {
        View view = getLayoutInflater().inflate(R.layout.form_date_time_picker, null);
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        TextView drop_age = (TextView) view.findViewById(R.id.drop_age);
        TextView drop_time = (TextView) view.findViewById(R.id.drop_time);
        tv_label.setText(field.getLabel());

        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }

        final FormTimePicker time_picker = new FormTimePicker();
        time_picker.init(drop_time, field.getSlug());

        time_picker.setmItemClickListener(new FormTimePicker.OnDataSetListener() {
            @Override
            public void onItemClick(int hours, int minute, String slug) {
                // Stores hours and minutes as "HH:mm:00" in local time, so hours 9 and minute 5
                // give "09:05:00"; seconds are always zero.
                if (formFields.get(slug) != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, hours);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    Date date = calendar.getTime();
                    SimpleDateFormat formatLocal = new SimpleDateFormat("HH:mm");
                    formatLocal.setTimeZone(TimeZone.getDefault());
                    formFields.get(slug).setValue(formatLocal.format(date) + ":00");
                }
            }
        });

        // Dots in a stored value become colons for display, so "09.05" shows as "09:05".
        if (!TextUtils.isEmpty(field.getValue())) {
            drop_time.setText(field.getValue().replace(".", ":"));
        }

        drop_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_picker.show(getSupportFragmentManager(), "picker");
            }
        });

        // add picker to parent
        ll_parent.addView(view);
    }

    private void createDatePicker(FormField field) {
        View view = getLayoutInflater().inflate(R.layout.form_date_picker, null);
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        TextView drop_age = (TextView) view.findViewById(R.id.drop_age);
        tv_label.setText(field.getLabel());

        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }

        final FormDatePicker picker = new FormDatePicker();
        picker.init(drop_age, field.getSlug());

        picker.setmItemClickListener(new FormDatePicker.OnDataSetListener() {
            @Override
            public void onItemClick(int year, int month, int monthDay, String slug) {
                // Stores the picked day as yyyy-MM-dd in local time; the date view's own text is
                // set by the picker, not here.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, monthDay);

                Date date = calendar.getTime();
                SimpleDateFormat formatLocal = new SimpleDateFormat("yyyy-MM-dd");
                formatLocal.setTimeZone(TimeZone.getDefault());
                if (formFields.get(slug) != null) {
                    formFields.get(slug).setValue(formatLocal.format(date));
                }

            }
        });

        // Only the shown text is restored here; the field's value is already in the map.
        if (!TextUtils.isEmpty(field.getValue())) {
            drop_age.setText(field.getValue());
        }

        drop_age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.show(getSupportFragmentManager(), "picker");
            }
        });


        // add picker to parent
        ll_parent.addView(view);
    }

    /**
     * The multi-line layout is used only for type 2; the other types share the single-line one.
     */
    private void createTextView(FormField field) {
        View view = getLayoutInflater().inflate(R.layout.form_generic_text, null);

        if (field.getField_type() == 2) {
            view = getLayoutInflater().inflate(R.layout.form_multi_line_text, null);
        }
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        EditText et_sm_other = (EditText) view.findViewById(R.id.et_sm_other);
        tv_label.setText(field.getLabel());

        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }

        if (!TextUtils.isEmpty(field.getDefault_value())) {
            et_sm_other.setText(field.getDefault_value());
        }

        if (!TextUtils.isEmpty(field.getPlaceholder_text())) {
            et_sm_other.setHint(field.getPlaceholder_text());
        }

        // A stored value is set after the default, so it wins; both are set before the watcher is
        // attached, so restoring does not write the value again.
        if (!TextUtils.isEmpty(field.getValue())) {
            et_sm_other.setText(field.getValue());
        }


        // The field id becomes the view id and the slug its tag; the watcher finds the field
        // through the tag.
        et_sm_other.setId(field.getId());
        et_sm_other.setTag(field.getSlug());

        et_sm_other.addTextChangedListener(new GenericTextWatcher(et_sm_other));

        // Types 3 and 14 get email and URI keyboards; others keep the layout's input type.
        switch (field.getField_type()) {
            case 3:
                et_sm_other.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 10:
                et_sm_other.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                break;
            case 14:
                et_sm_other.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case 111:
                et_sm_other.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                break;
        }


        ll_parent.addView(view);
    }

    /**
     * Each choice becomes a checkbox tagged with the slug; checked choices are kept as keys of the
     * field's values map, while the optional "other" text goes into the field's single value.
     */
    private void createChBoxView(FormField field, boolean other) {
        View view = getLayoutInflater().inflate(R.layout.form_check_box_button, null);
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        EditText et_sm_other = (EditText) view.findViewById(R.id.et_sm_other);
        LinearLayout check_box_group = (LinearLayout) view.findViewById(R.id.check_box_group);
        tv_label.setText(field.getLabel());

        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }

        if (field.getChoices() != null) {
            for (String string : field.getChoices()) {
                CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.form_check_box, null);
                checkBox.setTag(field.getSlug());
                checkBox.setText(string);
                // A choice is pre-checked when the values map already has it as a key; this
                // happens before the listener is attached.
                if (field.getValues().size() > 0) {
                    if (field.getValues().containsKey(string)) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setOnCheckedChangeListener(this);
                check_box_group.addView(checkBox);
            }
        }
        if (other) {
            view.findViewById(R.id.ll_sm_other).setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(field.getValue())) {
            et_sm_other.setText(field.getValue());
        }

        // The watcher reads the tag only when text changes, so setting the tag after attaching it
        // still works.
        et_sm_other.addTextChangedListener(new GenericTextWatcher(et_sm_other));

        et_sm_other.setTag(field.getSlug());
        ll_parent.addView(view);
    }

    /**
     * Builds one radio button per choice plus an optional "other" button, pre-checks the button
     * matching the stored value, then listens for changes. The group is kept in radio_groups for
     * the text watcher.
     */
    private void createRadioView(FormField field, boolean other) {
        View view = getLayoutInflater().inflate(R.layout.form_radio_button, null);
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        EditText et_sm_other = (EditText) view.findViewById(R.id.et_sm_other);
        tv_label.setText(field.getLabel());


        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }

        boolean is_choice = false;
        int saved_id = 0;


        if (field.getChoices() != null) {
            for (String string : field.getChoices()) {
                RadioButton radio_view = (RadioButton) getLayoutInflater().inflate(R.layout.form_r_button, null);
                radio_view.setTag(field.getSlug());
                radio_view.setText(string);
                radio_view.setId(field.getId() * radio_counter.incrementAndGet());
                // A stored value equal to a choice marks that choice, and saved_id keeps its id to
                // check after all buttons are added.
                if (!TextUtils.isEmpty(field.getValue())) {
                    if (field.getValue().equals(string)) {
                        is_choice = true;
                        saved_id = radio_view.getId();
                    }
                }
                radioGroup.addView(radio_view);
            }
        }

        if (other) {
            et_sm_other.setVisibility(View.VISIBLE);
            RadioButton radio_view = (RadioButton) getLayoutInflater().inflate(R.layout.form_r_button, null);
            radio_view.setTag(field.getSlug());
            et_sm_other.setTag(field.getSlug());
            et_sm_other.setId(id_radio_other + field.getId());
            radio_view.setText(getString(R.string.mf_other));
            radio_view.setId(id_radio_other * field.getId());
            // A stored value matching no choice is taken as the "other" text and selects the
            // "other" button.
            if (!TextUtils.isEmpty(field.getValue())) {
                if (!is_choice) {
                    et_sm_other.setText(field.getValue());
                    saved_id = id_radio_other * field.getId();
                }
            }
            radioGroup.addView(radio_view);
        }

        // Zero means nothing matched; the group is checked before its listener is attached, so
        // restoring does not write the value.
        if (saved_id != 0) {
            radioGroup.check(saved_id);
        }

        et_sm_other.addTextChangedListener(new GenericTextWatcher(et_sm_other));

        ll_parent.addView(view);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Looks up the checked button by id within this group, using the ids set above;
                // other views in the activity may share the id.
                CompoundButton radioButton = (CompoundButton) group.findViewById(checkedId);
                if (radioButton.getTag() instanceof String) {
                    if (formFields.get(radioButton.getTag()) != null) {
                        // Only a button whose text is literally "Other" reads the edit text, found
                        // by adding id_radio_other to the field id; empty text stores the
                        // localized "other" label instead.
                        if (!radioButton.getText().toString().equals("Other")) {
                            formFields.get(radioButton.getTag()).setValue(radioButton.getText().toString());
                        } else {
                            int id = id_radio_other + formFields.get(radioButton.getTag()).getId();
                            EditText editText = (EditText) FormActivity.this.findViewById(id);
                            if (editText != null && !TextUtils.isEmpty(editText.getText().toString())) {
                                formFields.get(radioButton.getTag()).setValue(editText.getText().toString());
                            } else if (editText != null) {
                                formFields.get(radioButton.getTag()).setValue(getString(R.string.mf_other));
                            }
                        }
                    }
                }
            }
        });

        radio_groups.put(field.getSlug(), radioGroup);
    }

    /**
     * Labels longer than 10 characters get the two-line layout. The edit text's id is the field
     * id, which onClick uses to find it inside the row, and the plus and minus buttons carry the
     * slug so onClick can reach the field.
     */
    private void createNumberView(FormField field) {
        View view;
        if (field.getLabel().length() > 10) {
            view = getLayoutInflater().inflate(R.layout.form_two_line_number_text, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.form_number_text, null);
        }
        TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
        TextView tv_help = (TextView) view.findViewById(R.id.tv_help);
        final EditText et_sm_other = (EditText) view.findViewById(R.id.et_sm_other);
        LinearLayout img_plus = (LinearLayout) view.findViewById(R.id.img_plus);
        LinearLayout img_minus = (LinearLayout) view.findViewById(R.id.img_minus);

        tv_label.setText(field.getLabel());

        if (!TextUtils.isEmpty(field.getHelp_text())) {
            tv_help.setVisibility(View.VISIBLE);
            tv_help.setText(field.getHelp_text());
        }

        if (!TextUtils.isEmpty(field.getDefault_value())) {
            et_sm_other.setText(field.getDefault_value());
        }

        if (!TextUtils.isEmpty(field.getPlaceholder_text())) {
            et_sm_other.setHint(field.getPlaceholder_text());
        }

        et_sm_other.setId(field.getId());


        if (!TextUtils.isEmpty(field.getValue())) {
            et_sm_other.setText(field.getValue());
        }

        et_sm_other.addTextChangedListener(new GenericTextWatcher(et_sm_other));

        img_plus.setOnClickListener(this);
        img_minus.setOnClickListener(this);
        et_sm_other.setTag(field.getSlug());
        img_plus.setTag(field.getSlug());
        img_minus.setTag(field.getSlug());

        ll_parent.addView(view);


    }


    /**
     * With finish true, dismissing sets RESULT_CANCELED and closes the screen; the dialog can't be
     * cancelled, so the user must dismiss it.
     */
    private void showError(String error, final boolean finish) {
        MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finish) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
        show_dialog.show();
    }

    /**
     * Shows a titled message that leaves the screen open.
     */
    private void showError(String error, String title) {
        MessageDialog show_dialog = new MessageDialog(this, title, error);
        show_dialog.setCancelable(false);
        show_dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only tagged views whose slug is in formFields are handled.
        if (v.getTag() != null && v.getTag() instanceof String && formFields.containsKey(v.getTag())) {
            // Resolves the number EditText by field id within the clicked button's row. The
            // clicked view's id only decides the direction.
            View view = ((View) v.getParent()).findViewById(formFields.get(v.getTag()).getId());
            switch (v.getId()) {
                case R.id.img_minus:
                    setPlusMinus(view, false);
                    break;
                case R.id.img_plus:
                    setPlusMinus(view, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Steps by whole units and writes the sum back as a Double string, so "3" with plus becomes
     * "4.0" and an empty box with plus becomes "1.0". The new text fires the watcher, which stores
     * it as the field's value.
     */
    private void setPlusMinus(View v, boolean plus) {
        EditText text = (EditText) v;
        String value = text.getText().toString();
        if (TextUtils.isEmpty(value)) {
            value = "0";
        }
        int step;
        if (plus) {
            step = 1;
        } else {
            step = -1;
        }
        // never decrement below zero
        if (!plus && Double.valueOf(value) < 1) {
            step = 0;
        }
        // A value of 0.5 with minus keeps step 0 and stays "0.5"; 1 with minus gives "0.0".
        text.setText(String.valueOf(Double.valueOf(value) + step));
    }

    /**
     * Only checkboxes are handled; each checked choice is stored with its text as both key and
     * value.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!(buttonView instanceof RadioButton)) {
            if (buttonView instanceof CheckBox) {
                if (buttonView.getTag() != null && buttonView.getTag() instanceof String && formFields.get(buttonView.getTag()) != null) {
                    if (isChecked) {
                        formFields.get(buttonView.getTag()).getValues().put(buttonView.getText().toString(), buttonView.getText().toString());
                    } else {
                        // Unchecking the last remaining choice swaps in a fresh empty map instead
                        // of removing the key.
                        if (formFields.get(buttonView.getTag()).getValues().size() > 1) {
                            formFields.get(buttonView.getTag()).getValues().remove(buttonView.getText().toString());
                        } else {
                            formFields.get(buttonView.getTag()).setValues(new HashMap<String, String>());

                        }
                    }
                }
            }
        }
    }


    /**
     * Copies the edit text's content into the FormField named by the view's tag after every
     * change; views without a string tag are ignored.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (view.getTag() != null && view.getTag() instanceof String) {
                if (formFields.get(view.getTag()) != null) {
                    formFields.get(view.getTag()).setValue(s.toString());

                    // typing into the "other" field of a radio group selects its "other" button
                    if (formFields.get(view.getTag()).getField_type() == 88) {
                        // The other button's id is id_radio_other times the field id, as
                        // createRadioView sets it; when no view has that id, the id equal to the
                        // field's own id is checked instead.
                        int id = id_radio_other * formFields.get(view.getTag()).getId();
                        if (findViewById(id) != null) {
                            radio_groups.get(view.getTag()).check(id);
                        } else if (findViewById(formFields.get(view.getTag()).getId()) != null) {
                            radio_groups.get(view.getTag()).check(formFields.get(view.getTag()).getId());
                        }
                    }
                }
            }

        }


    }

    /**
     * saveForm runs on pause, stop and destroy alike, each time writing the current answers again.
     */
    @Override
    protected void onDestroy() {
        saveForm();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        saveForm();
        super.onStop();
    }

    @Override
    protected void onPause() {
        saveForm();
        super.onPause();
    }

    private void saveForm() {
        // Every pause, stop and destroy writes the form again, so later edits are kept; nothing
        // is written after a submit that succeeded.
        if (!on_clear && save_form) {
            try {
                // A form without a project name gets the intent's project and location copied in
                // first, so the stored JSON carries them.
                if (form != null) {
                    if (TextUtils.isEmpty(form.getCheckedInProjectName())) {
                        setProjectInfoToForm();
                    }

                    PreferenceUtils.saveForm(form.getJson(), formFields);
                }
            } catch (Exception e) {
                // Any save failure shows a dialog that closes the screen on dismiss.
                showError(e.getMessage(), true);
            }
        }
    }


    /**
     * Writes the intent's project and location names and ids into the form's JSON and its fields.
     * form_created_date goes into the JSON only when the form has no created date, but
     * setCreatedDate gets today's UTC date each time. A JSON parse failure shows a toast and
     * closes the screen.
     */
    private void setProjectInfoToForm() {
        try {
            SimpleDateFormat formatUTC = new SimpleDateFormat("MMM dd, yyyy");
            formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            JSONObject object = new JSONObject(form.getJson());
            object.put("form_project_name", checkedInProjectName);
            object.put("form_project_id", checkedInProjectId);

            object.put("form_location_name", checkedInLocationName);
            object.put("form_location_id", checkedInLocationId);
            if (TextUtils.isEmpty(form.getCreatedDate())) {
                object.put("form_created_date", formatUTC.format(date));
            }
            form.setJson(object.toString());
            form.setCheckedInLocationId(checkedInLocationId);
            form.setCheckedInProjectId(checkedInProjectId);
            form.setCheckedInLocationName(checkedInLocationName);
            form.setCheckedInProjectName(checkedInProjectName);

            form.setCreatedDate(formatUTC.format(date));

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(this, e.getMessage());
            finish();
        }

    }

    /**
     * Returns null both when nothing is stored and when reading fails; in the failure case a
     * dialog also closes the screen.
     */
    private Form getSavedForm() {
        Form form = null;
        try {
            form = PreferenceUtils.getSavedForm();
        } catch (Exception e) {
            showError(e.getMessage(), true);
        }
        return form;
    }


    private void initSureDialog(String text) {
        SureDialog sureDialog = new SureDialog(this, getString(R.string.m_submit), text);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean yes) {
                if (yes) {
                    submit();
                }

            }
        });
        sureDialog.show();
    }
}
