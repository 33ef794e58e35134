/*
 * Shows one promoter's profile and lets privileged users message, suspend or remove that promoter
 * from a project. The profile comes either from a serialized promoter passed in the launching
 * intent or from a bare id. onCreate reads the extras, initField binds the views and sets
 * role-based visibility, and getPromoterInfo fetches fresh data on a background task whose success
 * path fills the views through setDataToField. The held promoter field is shared by every task and
 * click handler; while it is null, clicks and the options menu do nothing. Every error reported
 * through showError closes the screen once its dialog is dismissed.
 */
package com.obmenia.lenzofleet.ui.promoter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.history.HistoryListActivity;
import com.obmenia.lenzofleet.ui.message.ComposeMessageActivity;
import com.obmenia.lenzofleet.ui.project.ParticipatedProjectsListActivity;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;
import com.obmenia.lenzofleet.widget.SureDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import roboguice.util.RoboAsyncTask;

public class PromoterInfoActivity extends BaseActivity implements
        View.OnClickListener {

    // views

    private ImageView img_pm, img_location, img_phone, img_sms, img_email;
    private TextView tv_name, tv_project, tv_state, tv_location, tv_phone,
            tv_email, tv_rank, tv_official_id, tv_gender, tv_age, tv_country,
            tv_city, tv_delete;
    private LinearLayout ll_location, ll_state, ll_remove,ll_participants;

    /**
     * Progress dialog of the profile load only; suspend and remove create local dialogs under the
     * same name that shadow this field.
     */
    private AlertDialog loadingDialog;
    private RoboAsyncTask<Promoter> asyncTask;
    /**
     * Shared by suspend and remove, so whichever ran last owns the reference, while each of them
     * builds its own loading dialog.
     */
    private RoboAsyncTask<Boolean> removeTask;
    /**
     * Built once in onCreate before any image is loaded; the rounded displayer draws the photo
     * with a corner radius of 100, and a missing or failing URL shows the no_image drawable.
     */
    protected DisplayImageOptions options;

    /**
     * Null until a promoter arrives in the intent or the id-only load succeeds. Its nullness
     * chooses the id source in every task, the map rows in initField, and whether the menu and
     * clicks act.
     */
    private Promoter promoter;
    /**
     * Set only on the id-only path, from the long extra narrowed to int. It stays 0 otherwise, so
     * the checks against 0 tell the two launch paths apart.
     */
    private int promoter_id;
    /**
     * Used to build a fresh DefaultClient inside each background call.
     */
    @Inject
    private UdidProvider udidProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promoter_profile_view);
        promoter = null;
        initActionBar(true, R.layout.job_header, R.string.promoter_header);
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(
                        new RoundedBitmapDisplayer(100))
                .build();
        // A promoter object wins over an id when both extras are present. The long id is read only
        // when getIntExtra yields -1 for the same key; otherwise promoter_id stays 0.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("promoter_source"))
                promoter = (Promoter) getIntent().getSerializableExtra(
                        "promoter_source");
            else if (getIntent().hasExtra("promoter_id"))
                if (getIntExtra("promoter_id") == -1)
                    promoter_id = (int) getIntent().getLongExtra(
                            "promoter_id", 0);

        }

        // initField must run before the load, since it checks the held promoter to hide the map
        // rows, and the task's success path writes into the views it binds.
        initField();
        getPromoterInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String role = PreferenceUtils.getUser().getRole();
        // Returning false while no promoter is held leaves the menu hidden; the id-only load calls
        // invalidateOptionsMenu after adopting its result, so this runs again. Only admins,
        // coordinators and project managers get the compose item.
        if (promoter == null) {
            return false;
        } else {
            if (role.equals("1_ADMIN")|| role.equals("3_COORDINATOR")|| role.equals("2_PM")) {
                getMenuInflater().inflate(R.menu.promoter_info, menu);
            }

            return true;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The one-entry recipient list is built from the held promoter before the item is
        // identified, and ComposeMessageActivity receives it under "user_ids".
        ArrayList<User> users = new ArrayList<User>();
        User user = new User();
        user.setId(promoter.getId());
        user.setImage(promoter.getImage_url());
        user.setName(promoter.getFull_name());
        user.setRole(promoter.getRole());
        users.add(user);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.m_compose:
                Intent intent = new Intent(this, ComposeMessageActivity.class);
                intent.putExtra("user_ids", users);
                startActivity(intent);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Suspends the promoter through PublicService on a background task, reached only after a yes
     * in initSureDialog. The non-cancelable progress dialog blocks the screen until onFinally
     * dismisses it, whether the call returned or threw.
     */
    private void suspend() {
        final AlertDialog loadingDialog = LightProgressDialog.create(this,
                R.string.base_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        removeTask = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {

                int id;
                // With a passed-in promoter its id is used; otherwise the id from the intent,
                // which is 0 if none was read.
                if (promoter != null)
                    id = promoter.getId();
                else
                    id = promoter_id;
                DefaultClient defaultClient = new DefaultClient(udidProvider);
                return new PublicService(defaultClient).suspend(id);
            }

            @Override
            protected void onSuccess(Boolean success) throws Exception {
                if(success){
                    ToastUtils.show(PromoterInfoActivity.this, R.string.success);
                    finish();
                }else
                    ToastUtils.show(PromoterInfoActivity.this, R.string.server_error);
                super.onSuccess(success);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // showError finishes the activity when its dialog is dismissed, so a failed
                // suspend also leaves the screen.
                showError(e.getMessage());
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        removeTask.execute();
    }

    /**
     * Removes the promoter from the held promoter's project, with the same dialog and result
     * handling as suspend. The call dereferences promoter.getProject(), so it relies on onClick
     * running only while a promoter is held.
     */
    private void remove() {
        final AlertDialog loadingDialog = LightProgressDialog.create(this,
                R.string.base_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        removeTask = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {

                int id;
                if (promoter != null)
                    id = promoter.getId();
                else
                    id = promoter_id;
                DefaultClient defaultClient = new DefaultClient(udidProvider);
                return new PublicService(defaultClient).removeFromProject(id,
                        (int) promoter.getProject().getId());
            }

            @Override
            protected void onSuccess(Boolean success) throws Exception {
                // As in suspend(), only true closes the screen; false keeps it open with a
                // server error.
                if (success) {
                    ToastUtils.show(PromoterInfoActivity.this, R.string.success);
                    finish();
                } else
                    ToastUtils.show(PromoterInfoActivity.this, R.string.server_error);
                super.onSuccess(success);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                showError(e.getMessage());
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        removeTask.execute();
    }

    /**
     * Loads the profile in the background. The loading dialog field is created on the first call
     * and shown again on later calls if hidden.
     */
    private void getPromoterInfo() {
        if (loadingDialog == null) {
            loadingDialog = LightProgressDialog.create(this,
                    R.string.base_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else if (!loadingDialog.isShowing())
            loadingDialog.show();
        asyncTask = new RoboAsyncTask<Promoter>(this) {

            @Override
            public Promoter call() throws Exception {
                int id;
                if (promoter != null)
                    id = promoter.getId();
                else
                    id = promoter_id;
                DefaultClient defaultClient = new DefaultClient(udidProvider);
                // Only a passed-in promoter carries a project, so only then is its project info
                // fetched and attached. setDataToField later reads it to decide removal rights for
                // managers and coordinators. This request runs before the profile request, and an
                // exception in either one ends in onException.
                if (promoter != null)
                    promoter.setProjectInfo(new PublicService(defaultClient)
                            .getProjectInfo((int) promoter.getProject().getId()));
                return new PublicService(defaultClient).getPromoter(id);
            }

            @Override
            protected void onSuccess(Promoter promoter) throws Exception {
                // With an object passed in, fresh profile fields are merged into it so its map
                // fields and project info survive; with only an id, the fetched promoter is
                // adopted with that id.
                if (promoter != null)
                    if (PromoterInfoActivity.this.promoter != null) {
                        initPromoterIfNeeded(promoter);
                        setDataToField(true);
                    } else {
                        PromoterInfoActivity.this.promoter = promoter;
                        // The id from the intent replaces whatever id the server response carried.
                        promoter.setId(promoter_id);
                        setDataToField(false);
                        // The menu was built while no promoter was held; build it again.
                        invalidateOptionsMenu();
                    }
                else
                    showError(getString(R.string.error_loading_promoter_info));
                super.onSuccess(promoter);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDialog.dismiss();
                super.onFinally();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                showError(e.getMessage());
                super.onException(e);
            }
        };
        asyncTask.execute();

    }

    /**
     * Copies the ten profile fields from the fetched promoter into the held one. Its id, project,
     * project info and the current project, state and location used by the map rows stay
     * untouched.
     */
    private void initPromoterIfNeeded(Promoter promoter) {
        this.promoter.setImage_url(promoter.getImage_url());
        this.promoter.setFull_name(promoter.getFull_name());
        this.promoter.setPhone(promoter.getPhone());
        this.promoter.setEmail(promoter.getEmail());
        this.promoter.setRole(promoter.getRole());
        this.promoter.setOfficial_id(promoter.getOfficial_id());
        this.promoter.setBirth_day(promoter.getBirth_day());
        this.promoter.setGender(promoter.getGender());
        this.promoter.setCountry(promoter.getCountry());
        this.promoter.setCity(promoter.getCity());
    }

    /**
     * Shows an error that cannot be cancelled; dismissing it finishes the activity, so each
     * caller's error ends this screen.
     */
    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(this,
                getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                PromoterInfoActivity.this.finish();
            }
        });
        show_dialog.show();
    }

    private void initField() {
        img_pm = finder.find(R.id.img_pm);
        img_location = finder.find(R.id.img_location);
        img_phone = finder.find(R.id.img_phone);
        img_sms = finder.find(R.id.img_sms);
        img_email = finder.find(R.id.img_email);
        tv_name = finder.find(R.id.tv_name);
        tv_project = finder.find(R.id.tv_project);
        tv_state = finder.find(R.id.tv_state);
        tv_location = finder.find(R.id.tv_location);
        tv_phone = finder.find(R.id.tv_phone);
        tv_email = finder.find(R.id.tv_email);
        tv_rank = finder.find(R.id.tv_rank);
        tv_official_id = finder.find(R.id.tv_official_id);
        tv_gender = finder.find(R.id.tv_gender);
        tv_age = finder.find(R.id.tv_age);
        tv_country = finder.find(R.id.tv_country);
        tv_city = finder.find(R.id.tv_city);
        ll_location = finder.find(R.id.ll_location);
        ll_state = finder.find(R.id.ll_state);
        ll_remove = finder.find(R.id.ll_remove);
        ll_participants=finder.find(R.id.ll_participants);
        // The location and history rows need map data and the project, which only a passed-in
        // promoter carries.
        if (promoter == null) {
            ll_location.setVisibility(View.GONE);
            ll_state.setVisibility(View.GONE);
        }

        tv_delete = finder.find(R.id.tv_delete);
        TextView tv_remove = finder.find(R.id.tv_remove);
        tv_delete.setOnClickListener(this);
        tv_remove.setOnClickListener(this);
        ll_state.setOnClickListener(this);
        ll_participants.setOnClickListener(this);
        img_location.setOnClickListener(this);
        img_phone.setOnClickListener(this);
        img_sms.setOnClickListener(this);
        img_email.setOnClickListener(this);
        // Delete and remove start hidden and become visible only for admins here; setDataToField
        // may later show them for the managing PM or for a coordinator of the project.
        tv_delete.setVisibility(View.GONE);
        ll_remove.setVisibility(View.GONE);
        if (PreferenceUtils.getUser().getRole().equals("1_ADMIN"))
            tv_delete.setVisibility(View.VISIBLE);
        if (PreferenceUtils.getUser().getRole().equals("1_ADMIN"))
            ll_remove.setVisibility(View.VISIBLE);
        // An admin who opened the screen with only an id loses the remove row, because removal
        // needs the project that only a passed-in promoter has. Example: launched with id 42 and
        // no promoter object, promoter_id is 42 > 0, so ll_remove goes back to GONE. With promoter
        // null and promoter_id still 0, the row stays visible.
        if (ll_remove.getVisibility() == View.VISIBLE) {
            if (promoter == null)
                if (promoter_id > 0)
                    ll_remove.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the views from the held promoter. isFromMap is true only when a promoter object came
     * in, and it enables the current project, state and location rows that initField otherwise
     * hides.
     */
    private void setDataToField(boolean isFromMap) {
        if (promoter.getImage_url() != null)
            ImageLoader.getInstance()
                    .displayImage(promoter.getImage_url(), img_pm, options);
        else
            img_pm.setImageResource(R.drawable.no_image);
        // getDimension gives pixels for the current density, e.g. a 100dp resource on a 2.0
        // density screen gives 200px, applied as they are.
        img_pm.getLayoutParams().height = (int) getResources().getDimension(
                R.dimen.max_size_project_app_photo);
        img_pm.getLayoutParams().width = (int) getResources().getDimension(
                R.dimen.max_size_project_app_photo);
        tv_name.setText(promoter.getFull_name());
        if (isFromMap) {
            tv_project.setText(Html.fromHtml("<b>"
                    + getString(R.string.pp_current_project) + "</b>   "
                    + promoter.getCurrent_project()));
            tv_state.setText(Html.fromHtml(promoter.getCurrent_state()));
            tv_location.setText(Html.fromHtml("<b>"
                    + getString(R.string.pp_current_location) + "</b>   "
                    + promoter.getCurrent_location()));
        }
        // Each row is a bold label followed by the value, parsed by Html.fromHtml; a null value is
        // concatenated as the text "null".
        tv_phone.setText(Html.fromHtml("<b>" + getString(R.string.pp_phone_number) + "</b>   " + promoter.getPhone()));
        tv_email.setText(Html.fromHtml("<b>" + getString(R.string.pp_email_address) + "</b>   " + promoter.getEmail()));
        tv_rank.setText(Html.fromHtml("<b>" + getString(R.string.pp_rank) + "</b>   " + ServiceUtils.getNormalRole(promoter.getRole())));
        tv_official_id.setText(Html.fromHtml("<b>" + getString(R.string.pp_official_id) + "</b>   " + promoter.getOfficial_id()));
        tv_gender.setText(Html.fromHtml("<b>" + getString(R.string.pp_gender) + "</b>   " + ApiUtils.getNormalGender(promoter.getGender())));
        tv_age.setText(Html.fromHtml("<b>" + getString(R.string.pp_age) + "</b>   " + ApiUtils.dateToAge(promoter.getBirth_day())));
        // Country and city must be non-null, since getName is called on both without a check.
        tv_country.setText(Html.fromHtml("<b>" + getString(R.string.pp_country) + "</b>   " + promoter.getCountry().getName()));
        tv_city.setText(Html.fromHtml("<b>" + getString(R.string.pp_city) + "</b>   " + promoter.getCity().getName()));
        // A project manager gets remove and delete only when they manage this promoter's project.
        // Otherwise remove is hidden, while delete keeps the state initField gave it.
        if (PreferenceUtils.getUser().getRole().equals("2_PM")) {
            if (promoter.getProjectInfo() != null
                    && promoter.getProjectInfo().getProject_manager().getId() == PreferenceUtils
                        .getUser().getId()) {
                    ll_remove.setVisibility(View.VISIBLE);
                    tv_delete.setVisibility(View.VISIBLE);
                }else ll_remove.setVisibility(View.GONE);
        }
        // A coordinator listed among the project's coordinators gets the remove row, never delete.
        // With no match the row keeps its earlier state, and with no project info or no
        // coordinator list it is hidden.
        if (PreferenceUtils.getUser().getRole().equals("3_COORDINATOR")) {
            if (promoter.getProjectInfo() != null
                    && promoter.getProjectInfo().getProject_coordinators() != null) {
                for (User user : promoter.getProjectInfo()
                        .getProject_coordinators())
                    if (user.getId() == PreferenceUtils.getUser().getId())
                        ll_remove.setVisibility(View.VISIBLE);
            } else
                ll_remove.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored until a promoter is held, which covers the id-only launch while
        // its load is still running.
        if (promoter != null)
            switch (v.getId()) {
                case R.id.ll_participants:
                    Intent intent = new Intent(this,
                            ParticipatedProjectsListActivity.class);
                    // Uses the intent id when one was read and falls back to the held promoter's
                    // id. After an id-only load both are equal, since onSuccess copies promoter_id
                    // into the promoter.
                    if(promoter_id > 0 )
                        intent.putExtra("promoter_id", promoter_id);
                    else intent.putExtra("promoter_id", promoter.getId());
                    startActivity(intent);
                    break;
                case R.id.ll_state:
                    // The history screen gets the whole promoter object under the same
                    // "promoter_source" key this screen reads.
                    Intent i = new Intent(this, HistoryListActivity.class);
                    i.putExtra("promoter_source", promoter);
                    setResult(RESULT_OK, i);
                    startActivity(i);
                    break;
                case R.id.img_location:
                    Intent data = new Intent();
                    // Returns a query fragment, e.g. "&assignee=42" for promoter 42, to the
                    // caller and closes this screen.
                    data.putExtra("extra.checkins", "&assignee=" + promoter.getId());
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                // Call, SMS and email are handed to ApiUtils with the promoter's phone or email as
                // stored, with no check for null.
                case R.id.img_phone:
                    ApiUtils.callToPhone(this,
                            promoter.getPhone());
                    break;
                case R.id.img_sms:
                    ApiUtils.sendSMS(this,
                            promoter.getPhone());
                    break;
                case R.id.img_email:
                    ApiUtils.sendFeed(promoter.getEmail(), "", "", this);
                    break;
                // Suspension goes through a confirmation dialog, while tv_remove below starts the
                // removal at once.
                case R.id.tv_delete:
                    initSureDialog(getString(R.string.quest_user_suspend));
                    break;
                case R.id.tv_remove:
                    remove();
                    break;
            }
    }


    /**
     * Builds the confirmation used only for suspension. The header is always the suspend title, a
     * yes answer calls suspend(), and a no answer does nothing here.
     */
    private void initSureDialog(String message) {
        final SureDialog sureDialog = new SureDialog(this,
                getString(R.string.suspend_header), message);
        sureDialog
                .setmItemClickListener(new SureDialog.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(boolean yes) {
                        if (yes)
                            suspend();
                    }
                });
        sureDialog.show();
    }
}
