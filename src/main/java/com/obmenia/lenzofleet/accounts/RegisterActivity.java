/*
 * Collects a promoter's registration form, checks it and sends it to the server in the background.
 * On create, every view is wired to write its choice into one shared Promoter. A chain of
 * background tasks then loads cities, then countries, then nationalities into the three list
 * spinners. A photo comes from the in-app camera or an image chooser, and the social media and job
 * source choices come back from child activities through onActivityResult. On submit,
 * handleRegister gathers every missing item into one dialog, then checks the email format, copies
 * the text fields onto the Promoter and posts it, opening the confirmation screen on success.
 */
package com.obmenia.lenzofleet.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.Country;
import com.obmenia.lenzofleet.core.domain.JobSource;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.core.domain.SocialMedia;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.JsonSingleHelper;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.CameraPickerDialog;
import com.obmenia.lenzofleet.widget.DatePickerFragment;
import com.obmenia.lenzofleet.widget.ErrorListDialog;
import com.obmenia.lenzofleet.widget.MessageDialog;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChooserType;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenImage;
import com.obmenia.lenzofleet.widget.imagechooser.api.ImageChooserListener;
import com.obmenia.lenzofleet.widget.imagechooser.api.ImageChooserManager;
import com.obmenia.lenzofleet.widget.squarecamera.CameraActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * The activity is its own listener for image chooser callbacks, for clicks on the language rows,
 * the social and job source rows and the submit button, and for check changes on the four language
 * boxes.
 */
public class RegisterActivity extends BaseActivity implements ImageChooserListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * This request code routes the in-app camera result to its own branch in onActivityResult,
     * apart from the chooser's request codes and the child activity codes 28 and 29.
     */
    private static final int REQUEST_CAMERA = 1;
    private Spinner drop_gender, drop_country, drop_nationality, drop_city, drop_car_availability, drop_data_availability, drop_type_of_mobile_device;
    /**
     * Holds the last chooser request type so reinitializeImageChooser can rebuild the manager with
     * it when a result arrives and the manager is null.
     */
    private int chooserType;
    private Button btSubmit;
    private EditText et_first_name, et_middle_name, et_last_name, et_official_id, et_email, et_phone, et_sm_other;
    private ImageView imageView;


    /**
     * Path returned by imageChooserManager.choose(). It is handed back to the manager through
     * reinitialize when the manager has to be rebuilt.
     */
    private String filePath;
    private DatePickerFragment pickerFragment;
    private CameraPickerDialog dialog;
    /**
     * A plain TextView that acts as the age field. Clicking it opens the date picker, and the
     * picked date is written into it as text.
     */
    private TextView drop_age;

    private ProgressBar pb_loading;
    private LinearLayout ll_arabic, ll_urdu, ll_english, ll_other, ll_social, ll_job_source;
    private TextView tv_name, tv_age, tv_gender, tv_official_id, tv_email, tv_phone, tv_country, tv_city, tv_nationality, tv_has_car, tv_has_data, tv_mobile_type, tv_language, tv_job_source;

    private CheckBox cb_arabic, cb_english, cb_urdu, cb_other;

    private ImageChooserManager imageChooserManager;

    private RoboAsyncTask<String> regTask;

    /**
     * The single object that every spinner, checkbox, date and photo callback writes into and that
     * handleRegister finally posts. It is created first in initFields, before any listener can
     * fire.
     */
    private Promoter reg_user;
    /**
     * Each list is kept in the same order as the names in its spinner's adapter, so a spinner
     * position maps straight to a list index.
     */
    private List<Country> country, nationality, city;
    /**
     * HTML snippet appended to each required label. The labels go through Html.fromHtml so it
     * renders as a red asterisk.
     */
    private String RED_STAR = "<font color='#EE0000'>   *</font>";
    private RoboAsyncTask<List<Country>> countriesTask;
    private RoboAsyncTask<List<Country>> citiesTask;

    @Inject
    private UdidProvider udidProvider;

    /**
     * Set only from the result of the social media activity (request 28) and passed back to it
     * when it is reopened, so the previous choice carries over.
     */
    private SocialMedia socialMedia;
    /**
     * Set only from the result of the job source activity (request 29). handleRegister treats null
     * as a missing item.
     */
    private JobSource jobSource;
    private Uri outputFileUri = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout must be set before initFields, because every finder.find call looks views up
        // in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        initActionBar();
        initFields();

        // Starts the loading chain: cities first, then countries from the cities task's onFinally,
        // then nationalities from the countries task's onSuccess.
        getCities();

    }

    /**
     * Looks up the views, builds the required labels, wires the listeners that fill reg_user, and
     * sets up the photo and date pickers. Listeners only record state here; nothing is checked
     * until submit.
     */
    private void initFields() {

        // Must be created before the listeners below, since each one writes into this instance as
        // soon as it fires.
        reg_user = new Promoter();

        /** find spinners **/
        drop_gender = finder.find(R.id.drop_gender);
        drop_age = finder.find(R.id.drop_age);
        drop_country = finder.find(R.id.drop_country);
        drop_nationality = finder.find(R.id.drop_nationality);
        drop_city = finder.find(R.id.drop_city);
        drop_car_availability = finder.find(R.id.drop_car_availability);
        drop_data_availability = finder.find(R.id.drop_data_availability);
        drop_type_of_mobile_device = finder.find(R.id.drop_type_of_mobile_device);
        pb_loading = finder.find(R.id.pb_loading);
        // The progress bar is only shown while the image chooser is open. It and the photo swap
        // visibility in chooseImage, onActivityResult and onImageChosen.
        pb_loading.setVisibility(View.GONE);


        //labels texts
        tv_name = finder.find(R.id.tv_name);
        tv_name.setText(Html.fromHtml(getResources().getString(R.string.name) + RED_STAR));

        tv_gender = finder.find(R.id.tv_gender);
        tv_gender.setText(Html.fromHtml(getResources().getString(R.string.gender) + RED_STAR));

        tv_age = finder.find(R.id.tv_age);
        tv_age.setText(Html.fromHtml(getResources().getString(R.string.age) + RED_STAR));

        tv_official_id = finder.find(R.id.tv_official_id);
        tv_official_id.setText(Html.fromHtml(getResources().getString(R.string.official_id) + RED_STAR));

        tv_country = finder.find(R.id.tv_country);
        tv_country.setText(Html.fromHtml(getResources().getString(R.string.country) + RED_STAR));

        tv_nationality = finder.find(R.id.tv_nationality);
        tv_nationality.setText(Html.fromHtml(getResources().getString(R.string.nationality) + RED_STAR));

        tv_email = finder.find(R.id.tv_email);
        tv_email.setText(Html.fromHtml(getResources().getString(R.string.email) + RED_STAR));

        tv_has_data = finder.find(R.id.tv_has_data);
        tv_has_data.setText(Html.fromHtml(getResources().getString(R.string.data_availability) + RED_STAR));

        tv_phone = finder.find(R.id.tv_phone);
        tv_phone.setText(Html.fromHtml(getResources().getString(R.string.phone) + RED_STAR));

        tv_language = finder.find(R.id.tv_language);
        tv_language.setText(Html.fromHtml(getResources().getString(R.string.language) + RED_STAR));

        tv_has_car = finder.find(R.id.tv_has_car);
        tv_has_car.setText(Html.fromHtml(getResources().getString(R.string.car_availability) + RED_STAR));

        tv_mobile_type = finder.find(R.id.tv_mobile_type);
        tv_mobile_type.setText(Html.fromHtml(getResources().getString(R.string.type_of_mobile_device) + RED_STAR));

        tv_job_source = finder.find(R.id.tv_job_source);
        tv_job_source.setText(Html.fromHtml(getResources().getString(R.string.title_how_did_you_know) + RED_STAR));

        tv_city = finder.find(R.id.tv_city);
        tv_city.setText(Html.fromHtml(getResources().getString(R.string.city) + RED_STAR));


        btSubmit = finder.find(R.id.btSubmit);
        btSubmit.setOnClickListener(this);


        ll_arabic = finder.find(R.id.ll_arabic);
        ll_urdu = finder.find(R.id.ll_urdu);
        ll_english = finder.find(R.id.ll_english);
        ll_other = finder.find(R.id.ll_other);
        ll_arabic.setOnClickListener(this);
        ll_urdu.setOnClickListener(this);
        ll_english.setOnClickListener(this);
        ll_other.setOnClickListener(this);

        ll_social = finder.find(R.id.ll_social);
        ll_job_source = finder.find(R.id.ll_job_source);
        ll_social.setOnClickListener(this);
        ll_job_source.setOnClickListener(this);


        imageView = finder.find(R.id.imageView);
        // The dialog field is assigned just below. This runs only on click, after initFields has
        // finished, so it is set by then.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        dialog = new CameraPickerDialog(this);
        dialog.setmItemClickListener(new CameraPickerDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(int id) {
                // Option id 1 opens the in-app camera. Any other id opens the gallery chooser.
                if (id == 1) {
                    takePicture();
                } else {
                    chooseImage();
                }
            }
        });


        pickerFragment = new DatePickerFragment();
        pickerFragment.setmItemClickListener(new DatePickerFragment.OnDataSetListener() {
            @Override
            public void onItemClick(int year, int month, int day_of_month) {
                // The label shows the month one-based and without padding: picking 2000, month
                // index 2, day 5 shows "2000-3-5".
                drop_age.setText(year + "-" + (month + 1) + "-" + day_of_month);
                // Date.UTC takes the year as an offset from 1900 and a zero-based month, like the
                // picker's month. Picking 2000, month 2, day 15 builds 15 March 2000 at midnight
                // UTC.
                Date date = new Date(Date.UTC(year - 1900, month, day_of_month, 0, 0, 0));
                long utcTime = date.getTime() / 1000;

                DateFormat df;
                df = new SimpleDateFormat("yyyy-MM-dd");

                String utc_time = df.format(date);



                reg_user.setBirth_day(utc_time);

                // Only this UTC-formatted string is kept, replacing the local one set just above.
                // The Date is midnight UTC, so the stored day is the one picked and shown in any
                // time zone: 2000-3-15 is stored as "2000-03-15".
                SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd");
                formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateUTC = formatUTC.format(date);

                reg_user.setBirth_day(dateUTC);
            }
        });

        //arrays
        drop_gender.setAdapter(ArrayAdapter.createFromResource(this, R.array.drop_gender, R.layout.drop_down_text));

        drop_age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerFragment.show(getSupportFragmentManager(), "picker");
            }
        });
        drop_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry in the gender array maps to "m" and every other position to "f".
                reg_user.setGender(position == 0 ? "m" : "f");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        drop_car_availability.setAdapter(ArrayAdapter.createFromResource(this, R.array.drop_car_availability, R.layout.drop_down_text));
        // The data spinner uses the same two-choice array as the car spinner. Position 0 is read
        // as true by both listeners.
        drop_data_availability.setAdapter(ArrayAdapter.createFromResource(this, R.array.drop_car_availability, R.layout.drop_down_text));
        drop_type_of_mobile_device.setAdapter(ArrayAdapter.createFromResource(this, R.array.drop_type_of_mobile_device, R.layout.drop_down_text));

        drop_car_availability.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores true and any other position false. The field is filled only
                // after the spinner first reports a selection.
                reg_user.setHas_car(position == 0 ? true : false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        drop_data_availability.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Until this fires, has_mobile_data stays null, and handleRegister reports it as
                // missing when it is null.
                reg_user.setHas_mobile_data(position == 0 ? true : false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        drop_type_of_mobile_device.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored mobile type is the localized string itself, so its value depends on
                // the device's language.
                if (position == 0)
                    reg_user.setMobile_type(getString(R.string.smart_phone));
                else
                    reg_user.setMobile_type(getString(R.string.basic_phone));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        drop_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the list the country task filled in the same order as the adapter's
                // names.
                reg_user.setCountry(country.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        drop_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reg_user.setNationality(nationality.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        drop_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The city list is assigned in the cities task's onSuccess, right after its
                // adapter is set.
                reg_user.setCity(city.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        et_first_name = finder.find(R.id.et_first_name);
        et_middle_name = finder.find(R.id.et_middle_name);
        et_last_name = finder.find(R.id.et_last_name);
        et_official_id = finder.find(R.id.et_official_id);
        et_email = finder.find(R.id.et_email);
        et_phone = finder.find(R.id.et_phone);
        et_sm_other = finder.find(R.id.et_sm_other);

        cb_arabic = finder.find(R.id.cb_arabic);
        cb_english = finder.find(R.id.cb_english);
        cb_urdu = finder.find(R.id.cb_urdu);
        cb_other = finder.find(R.id.cb_other);

        // Each row click below flips its checkbox, and the flip comes back here through
        // onCheckedChanged. That is how the language flags reach reg_user.
        cb_arabic.setOnCheckedChangeListener(this);
        cb_english.setOnCheckedChangeListener(this);
        cb_urdu.setOnCheckedChangeListener(this);
        cb_other.setOnCheckedChangeListener(this);

    }


    /**
     * Replaces the action bar title with the custom job_header view, whose title text is the
     * registration header. The icon is made transparent so only the up arrow and the header show.
     */
    private void initActionBar(){
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        View headerView = this.getLayoutInflater().inflate(R.layout.job_header, null);
        ((TextView) headerView.findViewById(R.id.tvTitle)).setText(R.string.reg_header);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(headerView, lp);

        getSupportActionBar().setIcon(android.R.color.transparent);

    }

    /**
     * Loads the city list in the background and fills the city spinner, keeping the spinner
     * disabled while the request runs.
     */
    private void getCities() {

        citiesTask = new RoboAsyncTask<List<Country>>(this) {
            @Override
            public List<Country> call() throws Exception {

                // call() runs off the UI thread, so disabling the spinner has to be posted to the
                // UI thread. onFinally, which runs on the UI thread, enables it again.
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        drop_city.setEnabled(false);
                    }
                });

                DefaultClient client = new DefaultClient(udidProvider);
                PublicService service = new PublicService(client);
                // One request with per_page=200. Only that single response fills the spinner; no
                // later pages are fetched here.
                return service.getCountriesAndNationalities("/api/cities/?per_page=200");
            }

            @Override
            protected void onSuccess(List<Country> countries) throws Exception {
                // Builds the display names in list order, so adapter position n shows the name of
                // city n.
                List<String> countryName = new ArrayList<>();
                for (Country country : countries) {
                    countryName.add(country.getName());
                }

                drop_city.setAdapter(new ArrayAdapter<String>(RegisterActivity.this, R.layout.drop_down_text, countryName));
                city = countries;
                super.onSuccess(countries);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {

                ToastUtils.show(RegisterActivity.this, e.getMessage());
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {

                drop_city.setEnabled(true);

                // Starting the country load from onFinally means it runs whether or not the cities
                // request succeeded. The loads run one after another, never at the same time.
                getCountries(true);
                super.onFinally();
            }


        };
        citiesTask.execute();
    }

    /**
     * With isCountry true this loads countries and then chains a call with false to load
     * nationalities. Both calls share the countriesTask field, and the second replaces the first.
     */
    private void getCountries(final boolean isCountry) {

        countriesTask = new RoboAsyncTask<List<Country>>(this) {
            @Override
            public List<Country> call() throws Exception {
                DefaultClient client = new DefaultClient(udidProvider);
                PublicService service = new PublicService(client);

                // Both spinners are disabled for either load, since one task builds both lists.
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        drop_country.setEnabled(false);
                        drop_nationality.setEnabled(false);
                    }
                });
                return isCountry ? service.getCountriesAndNationalities("/api/countries/?per_page=200") : service.getCountriesAndNationalities("/api/nationalities/?per_page=200");
            }


            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Shows the failure as a toast. With the chain as written, a failed country load
                // means the nationality load is never started.
                ToastUtils.show(RegisterActivity.this, e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {

                // Runs after each of the two loads, so both spinners are enabled again after the
                // country load and again after the nationality load.
                drop_country.setEnabled(true);
                drop_nationality.setEnabled(true);

                super.onFinally();
            }

            @Override
            public void onSuccess(List<Country> countries) {

                List<String> countryName = new ArrayList<>();
                for (Country country : countries) {
                    countryName.add(country.getName());
                }

                if (isCountry) {
                    drop_country.setAdapter(new ArrayAdapter<String>(RegisterActivity.this, R.layout.drop_down_text, countryName));
                    country = countries;
                    // The nationality request starts only after the country spinner and list are
                    // set.
                    getCountries(false);
                } else {
                    drop_nationality.setAdapter(new ArrayAdapter<String>(RegisterActivity.this, R.layout.drop_down_text, countryName));
                    nationality = countries;
                }
            }
        };
        countriesTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Looks up an item with the home id in the inflated menu and hides it if one exists. The
        // up arrow set in initActionBar is handled in onOptionsItemSelected.
        final MenuItem item = menu.findItem(android.R.id.home);
        if (item != null) {
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from either chooser request goes to the image manager, which reports back
        // through onImageChosen or onError.
        if (resultCode == RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
            if (imageChooserManager == null) {
                // The manager can be null here, for example if the activity was rebuilt while the
                // chooser was open. It is recreated from chooserType and filePath before the
                // result is passed on.
                reinitializeImageChooser();
            }

            imageChooserManager.submit(requestCode, data);
        } else if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
            pb_loading.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

        } if (resultCode == RESULT_OK && requestCode == 28) {
            if (data != null && data.hasExtra("sm_used"))
                socialMedia = (SocialMedia) data.getSerializableExtra("sm_used");

        } else if (resultCode == RESULT_OK && requestCode == 29) {
            if (data != null && data.hasExtra("job_source"))
                jobSource = (JobSource) data.getSerializableExtra("job_source");
        }

        // The camera result is handled whenever data is present; resultCode is not checked in this
        // branch.
        if (requestCode == REQUEST_CAMERA && data != null) {
            pb_loading.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Uri uri = data.getData();

            imageView.setImageURI(uri);

            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            // The size is the dimension in pixels divided by screen density. A 240-pixel dimension
            // at density 2.0 gives 120.
            param.height = (int) (getResources().getDimension(R.dimen.max_size_job_app_photo) / getResources().getDisplayMetrics().density);
            param.width = (int) (getResources().getDimension(R.dimen.max_size_job_app_photo) / getResources().getDisplayMetrics().density);

            reg_user.setImage_path(uri);

            // The returned URI's path is read as a file path. The upload file is set only if that
            // file exists, and handleRegister reports a missing photo while it is null.
            File resizedFile = new File(uri.getPath());

            if (resizedFile.exists())
                reg_user.setImg_file(resizedFile);
        }
    }

    /**
     * Opens the in-app camera screen. Its result comes back in onActivityResult under
     * REQUEST_CAMERA.
     */
    private void takePicture() {
        Intent startCustomCameraIntent = new Intent(this, CameraActivity.class);
        startActivityForResult(startCustomCameraIntent, REQUEST_CAMERA);
    }

    /**
     * Returns an empty string when every required text field is filled. Otherwise it returns one
     * "- label" line per missing item, joined by newlines: a blank last name and a blank phone
     * give "- Name\n- Phone".
     */
    private String checkEditTextForEmpty() {
        String text = "";
        // Either a blank first name or a blank last name adds the single Name entry. The middle
        // name is never checked.
        if (TextUtils.isEmpty(et_first_name.getText()) || TextUtils.isEmpty(et_last_name.getText()))
            text = "- " + getString(R.string.name);

        if (TextUtils.isEmpty(et_official_id.getText())) {
            if (text.length() > 0) {
                text += "\n- " + getString(R.string.official_id);
            }else{
                text += "- " + getString(R.string.official_id);
            }
        }
        if (TextUtils.isEmpty(et_email.getText())) {
            if (text.length() > 0)
                text += "\n- " + getString(R.string.email);
            else
                text += "- " + getString(R.string.email);
        }
        if (TextUtils.isEmpty(et_phone.getText())) {
            if (text.length() > 0)
                text += "\n- " + getString(R.string.phone);
            else
                text += "- " + getString(R.string.phone);
        }
        // With "Other" ticked, an empty free-text field is reported under the language label, not
        // as a separate item.
        if (cb_other.isChecked() && TextUtils.isEmpty(et_sm_other.getText())) {
            if (text.length() > 0)
                text += "\n- " + getString(R.string.language);
            else
                text += "- " + getString(R.string.language);
        }
        return text;
    }

    /**
     * True only when the email field is non-empty and AccountUtils.validateEmail accepts it.
     * handleRegister checks it only after every required item is present.
     */
    private boolean emailEnabled() {
        return !TextUtils.isEmpty(et_email.getText()) && AccountUtils.validateEmail(et_email.getText().toString());
    }


    private void chooseImage() {
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        // A new manager is built on every pick, and its request type is kept in chooserType for
        // reinitializeImageChooser.
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, "obmenia", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            // Once the chooser is launched, the photo is hidden and progress shown until a result
            // arrives. A non-OK result for either request in onActivityResult restores them.
            filePath = imageChooserManager.choose();
            pb_loading.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the manager with the stored request type and path, and re-registers this activity
     * as listener before reinitialize, so the pending result still reaches onImageChosen.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, "obmenia", true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    public void onImageChosen(final ChosenImage chosenImage) {

        // The callback's thread is not assumed, so view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_loading.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // The small thumbnail is used both for the preview and as the file uploaded with
                // the registration, not the full image.
                Uri uri = Uri.parse(new File(chosenImage.getFileThumbnailSmall()).toString());
                imageView.setImageURI(uri);

                ViewGroup.LayoutParams param = imageView.getLayoutParams();
                param.height = (int) (getResources().getDimension(R.dimen.max_size_job_app_photo) / getResources().getDisplayMetrics().density);
                param.width = (int) (getResources().getDimension(R.dimen.max_size_job_app_photo) / getResources().getDisplayMetrics().density);

                reg_user.setImage_path(uri);
                reg_user.setImg_file(new File(chosenImage.getFileThumbnailSmall()));
            }
        });


    }

    /**
     * Chooser errors are ignored here, so the progress bar set in chooseImage stays visible after
     * an error.
     */
    @Override
    public void onError(final String reason) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_arabic:
                // Clicking anywhere on a language row flips its checkbox. The checkbox listener
                // then updates reg_user.
                cb_arabic.setChecked(cb_arabic.isChecked() ? false : true);
                break;
            case R.id.ll_english:
                cb_english.setChecked(cb_english.isChecked() ? false : true);
                break;
            case R.id.ll_urdu:
                cb_urdu.setChecked(cb_urdu.isChecked() ? false : true);
                break;
            case R.id.ll_other:
                cb_other.setChecked(cb_other.isChecked() ? false : true);
                break;

            case R.id.ll_social:

                final Intent intent = new Intent(this, SocialMediaUsedActivity.class);
                if (socialMedia != null) {
                    // The current choice is sent under the same "sm_used" key that
                    // onActivityResult reads back.
                    intent.putExtra("sm_used", socialMedia);
                }
                startActivityForResult(intent, 28);
                break;
            case R.id.ll_job_source:
                final Intent intent2 = new Intent(this, JobSourceActivity.class);

                if (jobSource != null)
                    intent2.putExtra("job_source", jobSource);

                startActivityForResult(intent2, 29);

                break;

            case R.id.btSubmit:

                handleRegister();
                break;
        }
    }

    /**
     * Gathers every missing item into one message before checking anything else. Order of lines:
     * text fields, job source, mobile data, photo, birth date, language.
     */
    private void handleRegister() {
        String error_text = checkEditTextForEmpty();

        if (jobSource == null) {
            if (error_text.length() > 0)
                error_text += "\n- " + getString(R.string.title_how_did_you_know);
            else
                error_text += "- " + getString(R.string.title_how_did_you_know);
        }
        // Null here means the data spinner never reported a selection.
        if (reg_user.isHas_mobile_data() == null) {
            if (error_text.length() > 0)
                error_text += "\n- " + getString(R.string.data_availability);
            else
                error_text += "- " + getString(R.string.data_availability);
        }
        if (reg_user.getImg_file() == null) {
            if (error_text.length() > 0)
                error_text += "\n- " + getString(R.string.photo);
            else
                error_text += "- " + getString(R.string.photo);
        }
        if (TextUtils.isEmpty(reg_user.getBirth_day())) {
            if (error_text.length() > 0)
                error_text += "\n- " + getString(R.string.age);
            else
                error_text += "- " + getString(R.string.age);
        }
        // The first three language flags come from reg_user, set by onCheckedChanged. "Other" is
        // read from the checkbox because nothing about it is stored on reg_user until submit.
        if (!reg_user.isArabic() && !reg_user.isEnglish() && !reg_user.isUrdu() && !cb_other.isChecked()) {
            if (error_text.length() > 0)
                error_text += "\n- " + getString(R.string.language);
            else
                error_text += "- " + getString(R.string.language);
        }

        if (error_text.length() > 0 || !error_text.equals("")) {
            showError(error_text, getString(R.string.error_on_register));
        } else if (!emailEnabled()) {
            showError(getString(R.string.wrong_email));
        } else {

            // The text fields are copied onto reg_user only after both checks pass. The spinner,
            // date, photo and language values are already on it.
            reg_user.setSocialMedia(socialMedia);
            reg_user.setJobSource(jobSource);
            reg_user.setFirst_name(et_first_name.getText().toString());
            reg_user.setSecond_name(et_middle_name.getText().toString());
            reg_user.setLast_name(et_last_name.getText().toString());
            reg_user.setOfficial_id(et_official_id.getText().toString());
            reg_user.setEmail(et_email.getText().toString());
            reg_user.setPhone(et_phone.getText().toString());
            // The free-text language is only sent when "Other" is checked. Otherwise any earlier
            // value on reg_user is cleared.
            if (cb_other.isChecked()) reg_user.setOther(et_sm_other.getText().toString()); else reg_user.setOther(null);

            final AlertDialog loadingDialog = LightProgressDialog.create(this, R.string.base_loading);
            // The non-cancellable dialog blocks the form until onFinally dismisses it, whether the
            // request succeeds or fails.
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            regTask = new RoboAsyncTask<String>(this) {

                @Override
                public String call() throws Exception {
                    DefaultClient client = new DefaultClient(udidProvider);
                    PublicService service = new PublicService(client);
                    return service.register(reg_user);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String string) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any response that is not JSON, or has a status other than "error", counts as
                    // a successful registration. An "error" status that is not a list error shows
                    // the server's message.
                    if (jsonObject != null && jsonObject.optString("status").equals("error")) {


                        // List-style errors show every server message in one dialog. If building
                        // that dialog throws, a generic server error is shown instead.
                        if (JsonSingleHelper.isListError(jsonObject)) {
                            try {
                                ErrorListDialog list_dialog = new ErrorListDialog(RegisterActivity.this, JsonSingleHelper.errorHandler(jsonObject));
                                list_dialog.show();

                            } catch (Exception e) {
                                showError(getString(R.string.server_error));
                            }
                        } else {
                            showError(jsonObject.optString("message", getString(R.string.server_error)));
                        }


                    } else {
                        // Finishing after the confirmation screen starts keeps Back from returning
                        // to the submitted form.
                        startActivity(new Intent(RegisterActivity.this, OnRegisteredActivity.class));
                        finish();
                    }

                }

                @Override
                protected void onFinally() throws RuntimeException {
                    loadingDialog.dismiss();
                    super.onFinally();
                }
            };
            regTask.execute();


        }
    }

    /**
     * The up arrow ends the screen with RESULT_CANCELED. The method returns true for any item, so
     * no item is passed on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }

        return true;
    }

    /**
     * A back press also sets RESULT_CANCELED and finishes the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.cb_arabic:
                reg_user.setArabic(isChecked);
                break;
            case R.id.cb_english:
                reg_user.setEnglish(isChecked);
                break;
            case R.id.cb_urdu:
                reg_user.setUrdu(isChecked);
                break;
            case R.id.cb_other:
                // "Other" only enables or disables the free-text field. Its value is read at
                // submit time, not stored here.
                et_sm_other.setEnabled(isChecked);
                break;

        }
    }

    /**
     * Uses the generic error title. Both overloads are non-cancellable and move focus to the email
     * field when dismissed.
     */
    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et_email.requestFocus();

            }
        });
        show_dialog.show();
    }

    /**
     * Takes the title separately, as the missing-fields list shows it under the registration error
     * title.
     */
    private void showError(String error, String title) {
        MessageDialog show_dialog = new MessageDialog(this, title, error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et_email.requestFocus();
            }
        });
        show_dialog.show();
    }
}
