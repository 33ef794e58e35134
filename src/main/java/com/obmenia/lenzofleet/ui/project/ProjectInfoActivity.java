/*
 * Shows one project's details and lets the signed-in user check in or out at one of its locations,
 * open its report form, and reach its files, participants and comments. onCreate takes the project
 * id from the intent. getProjectInfo then loads the check-in status (promoter role only) and the
 * project on a background task, and setDataToField fills the views. A check-in runs checkIn, then
 * getCheckedInStatus, then MapActivity for request 17, then onActivityResult and finalCheckin.
 * finalCheckin posts the status, starts or stops CheckInService, and sets or cancels the end-time
 * alarm. The steps share is_checked_in, checkedInStatus and selected_location_id, plus
 * preference-stored values: the selected location, the saved report form and the alarm project.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.AlarmProject;
import com.obmenia.lenzofleet.core.domain.Assignee;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.CheckinStatus;
import com.obmenia.lenzofleet.core.domain.Form;
import com.obmenia.lenzofleet.core.domain.FormField;
import com.obmenia.lenzofleet.core.domain.Location;
import com.obmenia.lenzofleet.core.domain.ProjectInfo;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.CheckInService;
import com.obmenia.lenzofleet.core.service.ProjectAlarmReceiver;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivityLocation;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.form.FormActivity;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.JsonSingleHelper;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.MessageContinueDialog;
import com.obmenia.lenzofleet.widget.MessageDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

/**
 * Uses members inherited from BaseActivityLocation: finder for view lookup, latLng for the last
 * position, isLocationOn, initActionBar and getIntExtra. It handles its own clicks and
 * swipe-to-refresh.
 */
public class ProjectInfoActivity extends BaseActivityLocation implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Set only by a successful load; checkIn, onClick, the dropdown listener and the alarm helpers
	 * read it, so they expect a load to have finished.
	 */
	private ProjectInfo projectInfo;
	private MessageDialog show_dialog;
	/**
	 * Whether the current user is checked in here. It is set from the server status in
	 * getProjectInfo and getCheckedInStatus, flipped after a successful check-in call, and reset
	 * to false before reloads from onRefresh, request 19 or a forced checkout. It picks both the
	 * button text and whether finalCheckin sends CHECKED_IN or CHECKED_OUT.
	 */
	private boolean is_checked_in = false;

	/**
	 * Shared progress dialog. getProjectInfo and finalCheckin reuse it when present, while
	 * refreshLatLon and getCheckedInStatus always replace it with a new one.
	 */
	private AlertDialog loadingDialog;

	private TextView tv_customer;
	private TextView tv_start_date;
	private TextView tv_end_date;
	private TextView tv_location_city;
	private TextView tv_time_between;
	private TextView tv_location_name;
	private TextView tv_operations_coordinators;
	private TextView tv_supervisor;
	private TextView tv_channel;
	private TextView tv_project_manager;
	private TextView tv_participants;
	private TextView tv_project_report;
	private LinearLayout ll_bottom_button;
	private LinearLayout ll_participants;
	private View divider_customer;
	private View divider_participants;
	private LinearLayout ll_upload_file;
	private LinearLayout ll_project_report;
	private LinearLayout ll_comment;
	private View divider_comment;
	private View divider_upload;

	private Button btn_check_in;

	private RoboAsyncTask<ProjectInfo> asyncTask;
	private RoboAsyncTask<Boolean> check_in_task;
	private RoboAsyncTask<Boolean> sign_off_task;
	private RoboAsyncTask<Boolean> submitTask;

	private int project_id;
	/**
	 * Report form read from preferences by getFormIfNeeded. While it is non-null, checkIn refuses
	 * a new check-in and offers to reopen the form instead.
	 */
	private Form form;
	/**
	 * Fields of form keyed by slug, built only when form is non-null; a later duplicate slug
	 * replaces the earlier field.
	 */
	private HashMap<String, FormField> formFields;

	private Spinner drop_location;
	private TextView tv_location_select;
	private LinearLayout ll_location_to_select;

	/**
	 * Id of the location picked in drop_location. It stays 0 until a pick and becomes -1 when the
	 * prompt row is picked; checkIn and hasFormOnCheckedOut treat both 0 and -1 as no location
	 * chosen.
	 */
	private int selected_location_id;
	private TextView tv_title;
	private SwipeRefreshLayout ll_swipe_refresh;
	private MenuItem sign_off;
	private MenuItem refresh_latlon;
	private SafeAsyncTask<Boolean> refresh_task;
	private User user;
	/**
	 * When true (from the finish_activity extra), a successful check-out returns RESULT_OK and
	 * closes this screen; showContinueError opens a second instance this way.
	 */
	private boolean finishActivity;
	/**
	 * Server status for this project, kept only while checked in: getProjectInfo and
	 * getCheckedInStatus set it back to null otherwise, so null here also means not checked in.
	 * Its selected location drives hasForm and setExtrasToIntent.
	 */
	private CheckinStatus checkedInStatus;
	private TextView tv_selected_location;
	/**
	 * Position returned by MapActivity under request code 17 and sent by finalCheckin with the
	 * check-in.
	 */
	private LatLng current_latlng;
	
	/**
	 * Injected and passed to every DefaultClient that the background tasks create.
	 */
	@Inject
	private UdidProvider udidProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_info_view);
		initActionBar(true, R.layout.job_header, R.string.project_info_header);
		finishActivity = false;
		// Must be read before initField and onCreateOptionsMenu, which both branch on this user's
		// role.
		user = PreferenceUtils.getUser();
		initField();
		// A project can be named by a plain project_id extra or by a serialized AlarmProject under
		// project_source, the key getAlarmIntent also uses; either one starts a load.
		if (getIntent().getExtras() != null) {
			if (getIntent().hasExtra("project_id")) {
				project_id = getIntExtra("project_id");
				getProjectInfo();
			}
			if (getIntent().hasExtra("finish_activity")) {
				finishActivity = getIntent().getExtras().getBoolean(
						"finish_activity");
			}
			if (getIntent().hasExtra("project_source")) {
				AlarmProject alarmProject = (AlarmProject) getIntent()
						.getSerializableExtra("project_source");

				project_id = alarmProject.getProjectId();
				getProjectInfo();
				// Posts integer 25 to the default EventBus when the warning flag is true, and 24
				// when it is present but false.
				if (getIntent().hasExtra("project_alarm_warning")) {
					if (getIntent().getBooleanExtra(
							"project_alarm_warning", false)) {
						EventBus.getDefault().post(25);
					} else {
						EventBus.getDefault().post(24);
					}

				}
			}
		}
		// Reads the saved form synchronously, so form is known before any click can reach checkIn.
		getFormIfNeeded();
	}

	/**
	 * Reloads the saved form from preferences and rebuilds formFields. If the read throws, the
	 * trace is printed and form keeps its previous value. If the saved form is now null,
	 * formFields keeps its old map.
	 */
	private void getFormIfNeeded() {
		try {
			form = PreferenceUtils.getSavedForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (form != null) {
			formFields = new HashMap<>();
			for (FormField formField : form.getFormFields()) {
				formFields.put(formField.getSlug(), formField);
			}
		}

	}

	/**
	 * Returns true when the form fails validation, meaning some required field has an empty value
	 * and an empty values list. It stops at the first such field and needs formFields to have been
	 * built.
	 */
	private boolean checkFormForValidation() {
		boolean notValidate = false;
		for (FormField field : formFields.values()) {
			if (field.isRequired()) {
				if (TextUtils.isEmpty(field.getValue())
						&& field.getValues().size() <= 0) {
					notValidate = true;
					break;
				}
			}
		}
		return notValidate;
	}

	/**
	 * Loads status and project on a background task and fills the views on success. A failure
	 * shows an error dialog that closes the screen when dismissed.
	 */
	private void getProjectInfo() {
		if (loadingDialog == null) {
			loadingDialog = LightProgressDialog.create(this,
					R.string.base_loading);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		} else if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		asyncTask = new RoboAsyncTask<ProjectInfo>(this) {
			@Override
			public ProjectInfo call() throws Exception {
				DefaultClient client = new DefaultClient(udidProvider);
				// For promoters the status is fetched before the project, so is_checked_in is
				// already current when setDataToField runs in onSuccess; other roles keep whatever
				// value is_checked_in had.
				if (PreferenceUtils.getUser().getRole()
						.equals("6_PROMOTER")) {
					checkedInStatus = new PublicService(client)
							.isCheckedIn(project_id);
					if (checkedInStatus != null) {
						is_checked_in = checkedInStatus.is_checked_in();
						if (!is_checked_in) {
							checkedInStatus = null;
							// When not checked in, a saved alarm project that points at this
							// project is cleared by saving an empty string, the same value
							// cancelAlarm stores.
							if (PreferenceUtils.getSavedAlarmProject() != null) {
								if (project_id == PreferenceUtils
										.getSavedAlarmProject().getProjectId()) {
									PreferenceUtils.saveAlarmProject("");
								}
							}
						}
					}
				}
			
				return new PublicService(client).getProjectInfo(project_id);
			}

			@Override
			protected void onSuccess(ProjectInfo projectInfo) throws Exception {
				if (projectInfo != null) {
					ProjectInfoActivity.this.projectInfo = projectInfo;
					// Copies the server-selected location into preferences and looks up its name
					// among the form locations; if no id matches, the stored name stays as it was.
					if ((checkedInStatus != null)
							&& (checkedInStatus.getSelected_location() != 0)) {
						PreferenceUtils.setSelectedLocation(checkedInStatus
								.getSelected_location());
						for (Location location : projectInfo
								.getForm_locations()) {
							if (checkedInStatus.getSelected_location() == location
									.getId()) {
								PreferenceUtils.setSelectedLocationName(location
										.getName());
								break;
							}
						}
					}
					setDataToField(projectInfo);
					// sign_off exists only after the menu was inflated for roles 2_PM and 1_ADMIN,
					// and it is shown only when the project manager's id equals the current user's
					// id.
					if (sign_off != null) {
						if (user.getRole().equals("2_PM")
								|| user.getRole().equals(
										"1_ADMIN")) {
							sign_off.setVisible(true);
							if (projectInfo.getProject_manager().getId() != PreferenceUtils
									.getUser().getId()) {
								sign_off.setVisible(false);
							}
						}
					}
				}
				
				super.onSuccess(projectInfo);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				showError(e.getMessage(), true);
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// Runs for both the first load and pull-to-refresh, so the swipe spinner is
				// stopped here as well as the dialog.
				loadingDialog.dismiss();
				if (ll_swipe_refresh.isRefreshing())
					ll_swipe_refresh.setRefreshing(false);
				super.onFinally();
			}
		};
		asyncTask.execute();
	}

	/**
	 * Treats an exception from isLocationOn as location off, after showing its message.
	 */
	private boolean isLocationEnabled() {
		boolean enabled = false;
		try {
			enabled = super.isLocationOn();
		} catch (Exception e) {
			showError(e.getMessage());
		}
		return enabled;
	}

	/**
	 * checkedIn is the state before the call: false sends CHECKED_IN and true sends CHECKED_OUT.
	 * It is reached only from onActivityResult with a non-null current_latlng, and projectInfo
	 * must already be loaded.
	 */
	private void finalCheckin(final boolean checkedIn) {
		if (loadingDialog == null) {
			if (is_checked_in) {
				loadingDialog = LightProgressDialog.create(this,
						R.string.check_out_loading);
			} else {
				loadingDialog = LightProgressDialog.create(this,
						R.string.check_in_loading);
			}
			loadingDialog.setCancelable(true);
			loadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (asyncTask != null) {
								asyncTask.cancel(true);
							}
						}
					});
			loadingDialog.show();
		} else if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		check_in_task = new RoboAsyncTask<Boolean>(this) {
			@Override
			public Boolean call() throws Exception {
				CheckIn checkIn = new CheckIn();
				// The assignee id is the stored user's id narrowed to int.
				checkIn.setAssignee_id((int) user.getId());
				checkIn.setProject_id(project_id);
				if (!checkedIn) {
					checkIn.setStatus("CHECKED_IN");
				} else {
					checkIn.setStatus("CHECKED_OUT");
				}
				checkIn.setLat(current_latlng.latitude);
				checkIn.setLon(current_latlng.longitude);
				DefaultClient client = new DefaultClient(udidProvider);
				// The location sent is the one stored in preferences by the dropdown listener or
				// by a status sync, not selected_location_id.
				return new PublicService(client).checkIn(checkIn,
						PreferenceUtils.getSelectedLocation());
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				// false: the server refused (session lost), so nothing changes here.
				if (!aBoolean)
					return;
				// Clears the repeat flag and the checked-in project id and stops CheckInService
				// before branching. A check-in therefore restarts the service from a clean state,
				// and a check-out leaves it stopped.
				PreferenceUtils.setRepeatedAlarm(false);
				PreferenceUtils.setCheckedInProjectId(0);
				stopService(new Intent(ProjectInfoActivity.this,
						CheckInService.class));
				if (!checkedIn) {
					PreferenceUtils.setIntervalEndTime(ApiUtils
							.getEndTime(projectInfo.getEnd_time()));
					// an end time before the start time lies on the next day (+1440 minutes)
					PreferenceUtils.setIntervalEndTime(ApiUtils
							.getEndTime(projectInfo.getStart_time() > projectInfo
									.getEnd_time() ? projectInfo.getEnd_time() + 1440
									: projectInfo.getEnd_time()));
					// createAlarm reads the selected location from preferences, so the preference
					// must be set before this call.
					createAlarm();
					PreferenceUtils
							.setCheckedInProjectId(projectInfo.getId());
					startService(new Intent(ProjectInfoActivity.this,
							CheckInService.class));
				} else {
					// On check-out, the saved report form and the alarm are dropped; cancelAlarm
					// also stores an empty alarm project.
					PreferenceUtils.clearSavedForm();
					PreferenceUtils
							.saveAlarmProject("");
					cancelAlarm();
				}

				// After check-in the dropdown is swapped for the chosen location name. After
				// check-out the dropdown is rebuilt with the prompt at index 0, so adapter
				// position p maps to form location p - 1.
				if (!checkedIn) {
					btn_check_in.setText(R.string.btn_check_out);
					ToastUtils.show(ProjectInfoActivity.this,
							R.string.check_in_success);
					drop_location.setVisibility(View.GONE);
					tv_selected_location.setVisibility(View.VISIBLE);
					tv_selected_location.setText(PreferenceUtils
									.getSelectedLocationName());
					tv_location_select
							.setText(R.string.tv_project_selected_location);

				} else {
					btn_check_in.setText(R.string.btn_check_in);
					ToastUtils.show(ProjectInfoActivity.this,
							R.string.check_out_success);
					List<String> locations = new ArrayList<>();
					for (Location locs : projectInfo.getForm_locations()) {
						locations.add(locs.getName());
					}
					if (locations.size() > 0) {
						locations
								.add(0,
										getString(R.string.tv_project_select_location));
						drop_location.setAdapter(new ArrayAdapter<>(
								ProjectInfoActivity.this,
								R.layout.drop_down_text, locations));
						ll_location_to_select.setVisibility(View.VISIBLE);
						drop_location.setVisibility(View.VISIBLE);
						tv_selected_location.setVisibility(View.GONE);
						tv_selected_location
								.setText(PreferenceUtils
										.getSelectedLocationName());
						tv_location_select
								.setText(R.string.tv_project_select_location);
					} else
						ll_location_to_select.setVisibility(View.GONE);
					// Set when this screen was opened by showContinueError so the user can check
					// out of another project; RESULT_OK tells the opener the check-out finished.
					if (finishActivity) {
						setResult(RESULT_OK);
						finish();
					}
				}
				is_checked_in = !is_checked_in;
				super.onSuccess(aBoolean);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				JsonSingleHelper.showListError(ProjectInfoActivity.this, e,
						true);
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// Runs after success or failure and, unless the screen is closing, reads the state
				// back from the server. The resulting is_checked_in comes from that call, not from
				// the toggle above.
				loadingDialog.dismiss();
				if (!isFinishing())
					getCheckedInStatus(project_id, false);
				super.onFinally();
			}
		};
		check_in_task.execute();
	}

	/**
	 * Entry from the check-in button, given the current state. A project with status NEW is
	 * refused. While a saved form exists, the user is offered to open it (request 18). Otherwise a
	 * check-in needs a picked location and asks the server with id -1 whether the user is checked
	 * in anywhere, and a check-out re-checks this project with checkForOut true.
	 */
	private void checkIn(boolean checkedIn) {
		loadingDialog = null;
		if (projectInfo.getStatus().equals("NEW")) {
			showError(getString(R.string.error_new_status_project));
		} else {
			if (form != null) {
				String message = getString(
						R.string.error_on_project_has_open_form, form
								.getCheckedInProjectName().toUpperCase(), form
								.getCheckedInLocationName().toUpperCase(), form
								.getCreatedDate());
				showContinueError(message, true, null);
			} else {
				if (!checkedIn) {
					if ((selected_location_id == -1)
							|| (selected_location_id == 0)) {
						showError(getString(R.string.pr_info_location_select_error));
					} else {
						getCheckedInStatus(-1, false);
					}
				} else {
					getCheckedInStatus(project_id, true);
				}
			}
		}
	}

	/**
	 * Roles 2_PM and 1_ADMIN get the sign-off item, hidden until getProjectInfo confirms the
	 * manager; 6_PROMOTER gets the position-refresh item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (user.getRole().equals("2_PM")
				|| user.getRole().equals(
						"1_ADMIN")) {
			getMenuInflater().inflate(R.menu.projects_info, menu);
			sign_off = menu.findItem(R.id.m_sign_off);
			sign_off.setVisible(false);
		}
		if (user.getRole().equals("6_PROMOTER")) {
			getMenuInflater().inflate(R.menu.projects_info_promoter, menu);
			refresh_latlon = menu.findItem(R.id.m_refresh);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.m_sign_off:
			signOff();
			break;
		case R.id.m_refresh:
			// latLng is the inherited last position. Without one, the error dialog closes the
			// screen.
			if (latLng != null) {
				refreshLatLon();
			} else {
				showError(
						getString(R.string.message_set_location),
						true);
			}
			break;
		}
		return true;
	}

	/**
	 * Binds the views and sets visibility by role. Promoters get the check-in button, upload,
	 * comment and location picker. Other roles get the report label text and no picker, and a
	 * second promoter check hides participants and customer.
	 */
	private void initField() {
		tv_title = finder.find(R.id.tv_name);
		tv_customer = finder.find(R.id.tv_customer);
		divider_customer = finder.find(R.id.divider_customer);
		tv_start_date = finder.find(R.id.tv_start_date);
		tv_end_date = finder.find(R.id.tv_end_date);
		tv_location_city = finder.find(R.id.tv_location_city);
		tv_time_between = finder.find(R.id.tv_time_between);
		tv_location_name = finder.find(R.id.tv_location_name);
		tv_operations_coordinators = finder
				.find(R.id.tv_operations_coordinators);
		tv_supervisor = finder.find(R.id.tv_supervisor);
		tv_channel = finder.find(R.id.tv_channel);
		tv_project_manager = finder.find(R.id.tv_project_manager);
		tv_participants = finder.find(R.id.tv_participants);
		ll_participants = finder.find(R.id.ll_participants);
		divider_participants = finder.find(R.id.divider_participants);
		tv_project_report = finder.find(R.id.tv_project_report);
		ll_bottom_button = finder.find(R.id.ll_bottom_button);
		ll_upload_file = finder.find(R.id.ll_upload_file);
		btn_check_in = finder.find(R.id.btn_check_in);
		ll_bottom_button.setVisibility(View.GONE);
		ll_upload_file.setVisibility(View.GONE);
		ll_project_report = finder.find(R.id.ll_project_report);
		ll_comment = finder.find(R.id.ll_comment);
		divider_comment = finder.find(R.id.divider_comment);
		divider_upload = finder.find(R.id.divider_upload);
		drop_location = finder.find(R.id.drop_location);
		ll_location_to_select = finder
				.find(R.id.ll_location_to_select);
		tv_selected_location = finder
				.find(R.id.tv_selected_location);
		tv_location_select = finder
				.find(R.id.tv_location_select);

		ll_swipe_refresh = finder
				.find(R.id.ll_swipe_refresh);
		if (user.getRole().equals("6_PROMOTER")) {
			ll_bottom_button.setVisibility(View.VISIBLE);
			ll_upload_file.setVisibility(View.VISIBLE);
			ll_comment.setVisibility(View.VISIBLE);
			divider_comment.setVisibility(View.VISIBLE);
			ll_location_to_select.setVisibility(View.VISIBLE);
		} else {
			tv_project_report.setText(getString(R.string.tv_project_report_see));
			divider_participants.setVisibility(View.GONE);
			ll_project_report.setVisibility(View.GONE);
			divider_upload.setVisibility(View.GONE);
			ll_location_to_select.setVisibility(View.GONE);
		}
		if (PreferenceUtils.getUser().getRole()
				.equals("6_PROMOTER")) {
			ll_participants.setVisibility(View.GONE);
			divider_participants.setVisibility(View.GONE);
			divider_customer.setVisibility(View.GONE);
			tv_customer.setVisibility(View.GONE);
		}
		ll_participants.setOnClickListener(this);
		ll_upload_file.setOnClickListener(this);
		ll_project_report.setOnClickListener(this);
		ll_comment.setOnClickListener(this);
		btn_check_in.setOnClickListener(this);
		ll_swipe_refresh.setOnRefreshListener(this);
		// Adapter position 0 is the prompt row, recognised by its text, so position p picks form
		// location p - 1. For example, locations [A, B] give the rows [prompt, A, B], and position
		// 2 selects B. The id and name are also stored in preferences for finalCheckin and
		// createAlarm.
		drop_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (projectInfo != null) {
					if (projectInfo.getForm_locations().size() > 0) {
						if (parent.getAdapter() != null) {
							if (!parent
									.getAdapter()
									.getItem(position)
									.toString()
									.equals(getString(R.string.tv_project_select_location))) {
								selected_location_id = projectInfo
										.getForm_locations().get(position - 1)
										.getId();
								PreferenceUtils
										.setSelectedLocation(selected_location_id);
								PreferenceUtils
										.setSelectedLocationName(projectInfo
												.getForm_locations()
												.get(position - 1).getName());
							} else {
								selected_location_id = -1;
							}
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fills the labelled fields with bold labels through Html. Promoters see the form location
	 * names and other roles the plain location list. It then rebuilds the dropdown and sets the
	 * button and location views from is_checked_in.
	 */
	private void setDataToField(ProjectInfo projectInfo) {
		this.projectInfo = projectInfo;
		tv_customer.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_customer) + "</b>   "
				+ projectInfo.getCustomer()));
		tv_start_date
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.tv_start_date) + "</b>   "
						+ ApiUtils.stringToDate(projectInfo.getStart_date())));
		tv_end_date.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_end_date) + "</b>   "
				+ ApiUtils.stringToDate(projectInfo.getEnd_date())));
		tv_location_city.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_location_city) + "</b> "
				+ getListByCommas(projectInfo.getCities())));
		tv_time_between.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_time_between) + "</b>   "
				+ ApiUtils.getDateCurrentTimeZone(projectInfo.getStart_time())
				+ " - "
				+ ApiUtils.getDateCurrentTimeZone(projectInfo.getEnd_time())));
		if (PreferenceUtils.getUser().getRole().equals("6_PROMOTER")) {
			tv_location_name.setText(Html.fromHtml("<b>"
					+ getString(R.string.tv_location_name) + "</b> "
					+ getLocationListByCommas(projectInfo.getForm_locations())));
		} else {
			tv_location_name.setText(Html.fromHtml("<b>"
					+ getString(R.string.tv_location_name) + "</b> "
					+ getListByCommas(projectInfo.getLocations())));
		}
		tv_operations_coordinators.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_operations_coordinators) + "</b> "
				+ getListByCommas(projectInfo.getCoordinators())));
		tv_supervisor.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_supervisor) + "</b>   "
				+ getListByCommas(projectInfo.getSupervisors())));
		tv_channel.setText(Html.fromHtml("<b>" + getString(R.string.tv_channel)
				+ "</b> " + projectInfo.getChannel()));
		tv_project_manager.setText(Html.fromHtml("<b>"
				+ getString(R.string.tv_project_manager) + "</b> "
				+ projectInfo.getManager()));
		tv_title.setText(projectInfo.getTitle());

		List<String> locations = new ArrayList<>();
		for (Location locs : projectInfo.getForm_locations()) {
			locations.add(locs.getName());
		}
		// With no form locations, the picker row is hidden, which leaves no way to choose a
		// location.
		if (locations.size() > 0) {
			locations.add(0, getString(R.string.tv_project_select_location));
			drop_location.setAdapter(new ArrayAdapter<>(this,
					R.layout.drop_down_text, locations));
		} else
			ll_location_to_select.setVisibility(View.GONE);

		if (is_checked_in) {
			btn_check_in.setText(R.string.btn_check_out);
			drop_location.setVisibility(View.GONE);
			tv_selected_location.setVisibility(View.VISIBLE);
			tv_selected_location.setText(PreferenceUtils.getSelectedLocationName());
			tv_location_select.setText(R.string.tv_project_selected_location);
			// A stored selected location of -1 while checked in hides the picker row entirely.
			if (PreferenceUtils.getSelectedLocation() == -1) {
				ll_location_to_select.setVisibility(View.GONE);
			}
		} else {
			btn_check_in.setText(R.string.btn_check_in);
			tv_location_select.setText(R.string.tv_project_select_location);
			drop_location.setVisibility(View.VISIBLE);
			tv_selected_location.setVisibility(View.GONE);
			ll_location_to_select.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins the items with ", ", so [a, b, c] gives "a, b, c" and an empty list gives "".
	 */
	private String getListByCommas(List<String> list) {
		String ret = "";
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1)
				ret += list.get(i);
			else
				ret += list.get(i) + ", ";
		}
		return ret;
	}

	/**
	 * Same join over location names; [A, B] gives "A, B".
	 */
	private String getLocationListByCommas(List<Location> list) {
		String ret = "";
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1)
				ret += list.get(i).getName();
			else
				ret += list.get(i).getName() + ", ";
		}
		return ret;
	}

	/**
	 * Not cancelable, so the user must dismiss it explicitly. Dismissal closes the screen only
	 * when finish_activity is true. The dialog is kept in show_dialog.
	 */
	private void showError(String error, final boolean finish_activity) {
		show_dialog = new MessageDialog(this,
				getString(R.string.error), error);
		show_dialog.setCancelable(false);
		show_dialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (finish_activity)
							finish();
					}
				});
		show_dialog.show();
	}

	/**
	 * Posts a sign-off for the loaded project. A true result shows a success toast; a false result
	 * or an exception adds nothing beyond the base task behaviour.
	 */
	private void signOff() {
		final AlertDialog signOffDialog = LightProgressDialog.create(this,
				R.string.sign_off_loading);
		signOffDialog.setCancelable(false);
		signOffDialog.show();
		sign_off_task = new RoboAsyncTask<Boolean>(this) {
			@Override
			public Boolean call() throws Exception {
				DefaultClient client = new DefaultClient(udidProvider);
				return new PublicService(client).projectSignOff(projectInfo);
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				if (aBoolean) {
					ToastUtils.show(ProjectInfoActivity.this,
							R.string.success);
				}
				super.onSuccess(aBoolean);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				signOffDialog.dismiss();
				super.onFinally();
			}
		};
		sign_off_task.execute();
	}

	/**
	 * Returns the name of the form location matching checkedInStatus's selected location, or null
	 * when none matches. checkedInStatus must be non-null.
	 */
	private String getSelectedLocationName() {
		String locationName = null;
		for (Location location : projectInfo.getForm_locations()) {
			if (checkedInStatus.getSelected_location() == location.getId()) {
				locationName = location.getName();
				break;
			}
		}
		return locationName;
	}

	/**
	 * Needs checkedInStatus non-null. In onClick it runs only after hasForm found a match, and a
	 * match requires that status.
	 */
	private void setExtrasToIntent(Intent intent) {
		intent.putExtra("form_project_id", project_id);
		intent.putExtra("form_project_name",
				projectInfo.getTitle());
		intent.putExtra("form_location_id",
				checkedInStatus.getSelected_location());
		intent.putExtra("form_location_name",
				getSelectedLocationName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_upload_file: {
			Intent intent = new Intent(this, UploadFilesTabActivity.class);
			intent.putExtra("project_source", projectInfo.getId());
			startActivity(intent);
			break;
		}
		case R.id.ll_participants: {
			Intent intent = new Intent(this, ProjectPromotersListActivity.class);
			intent.putExtra("project_id", project_id);
			startActivity(intent);
			break;
		}
		// Report click, for promoters only. When checked in with a template for the checked-in
		// location, it opens the saved form if it is the same template, refuses if a different
		// form is saved, and otherwise opens a new form with project and location extras. When not
		// checked in, it refuses while any form is saved and otherwise uses hasFormOnCheckedOut
		// for the template or the error to show.
		case R.id.ll_project_report: {
			if (PreferenceUtils.getUser().getRole()
					.equals("6_PROMOTER")) {
				if (hasForm() != -1) {
					try {
						if ((PreferenceUtils.getSavedForm() != null)
								&& (hasForm() != PreferenceUtils.getSavedForm()
										.getId())) {
							showError(getString(R.string.quest_open_new_form));
							break;
						}
						if ((PreferenceUtils.getSavedForm() != null)
								&& (hasForm() == PreferenceUtils.getSavedForm()
										.getId())) {
							Intent intent = new Intent(this,
									FormActivity.class);
							// save_form is added only when the saved form belongs to the loaded
							// project.
							if (form.getCheckedInProjectId() == projectInfo
									.getId()) {
								intent.putExtra("save_form", true);
							}
							startActivityForResult(intent, 16);
							break;
						}
					} catch (Exception e) {
						showError(e.getMessage(), false);
					}

					Intent intent = new Intent(this, FormActivity.class);
					setExtrasToIntent(intent);
					intent.putExtra("save_form", true);
					intent.putExtra("form_id", hasForm());
					startActivityForResult(intent, 16);
					break;
				} else {
					if (this.checkedInStatus != null) {
						showError(getString(R.string.error_no_form), false);
					} else {
						try {
							if (PreferenceUtils.getSavedForm() != null) {
								showError(getString(R.string.quest_open_new_form));
								break;
							} else {
								if (hasFormOnCheckedOut() != -1
										&& hasFormOnCheckedOut() != -2) {
									Intent intent = new Intent(this,
											FormActivity.class);
									intent.putExtra("form_id", hasFormOnCheckedOut());
									startActivityForResult(intent, 16);

								} else {
									if (hasFormOnCheckedOut() == -1) {
										showError(getString(R.string.error_no_form));
									} else
										if (hasFormOnCheckedOut() == -2) {
										showError(getString(R.string.pr_info_location_select_error));
									}
								}
							}
						} catch (Exception e) {
							showError(e.getMessage(), false);
						}
					}
				}
			}
			break;
		}
		case R.id.ll_comment: {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("project_id", project_id);
			startActivity(intent);
			break;
		}

		// With location services off, the error dialog also closes the screen.
		case R.id.btn_check_in:
			if (!isLocationEnabled()) {
				showError(getString(R.string.message_set_location), true);
			} else {
				checkIn(is_checked_in);
			}
			break;
		}
	}

	/**
	 * Returns the report template of the first assignee entry that matches the current user, has a
	 * non-zero template and has the checked-in location; otherwise -1, which includes not being
	 * checked in. For example, an entry (user 7, location 5, template 9) with checked-in location
	 * 5 gives 9.
	 */
	private int hasForm() {
		int formId = -1;
		for (Assignee assignee : projectInfo.getAssignee()) {
			if ((assignee.getAssignee_id() == PreferenceUtils.getUser().getId())
					&& (assignee.getReport_template() != 0)
					&& (this.checkedInStatus != null)
					&& (this.checkedInStatus.getSelected_location() == assignee
							.getLocation())) {
				formId = assignee.getReport_template();
				break;
			}
		}
		return formId;
	}

	/**
	 * -2 means the user has a template but no location is picked; it is returned at the first such
	 * entry before any location is compared. Otherwise the result is the template of the entry at
	 * the picked location, or -1. For example, entry (location 5, template 9): picked 5 gives 9,
	 * picked 7 gives -1, picked -1 gives -2.
	 */
	private int hasFormOnCheckedOut() {
		int formId = -1;
		for (Assignee assignee : projectInfo.getAssignee()) {
			if ((assignee.getAssignee_id() == PreferenceUtils.getUser().getId())
					&& (assignee.getReport_template() != 0)) {
				if ((selected_location_id == -1) || (selected_location_id == 0)) {
					formId = -2;
					break;
				} else {
					if (selected_location_id == assignee.getLocation()) {
						formId = assignee.getReport_template();
						break;
					}
				}
			}
		}
		return formId;
	}

	/**
	 * Same dialog as the two-argument form, but local and never closing the screen.
	 */
	private void showError(String error) {
		MessageDialog show_dialog = new MessageDialog(this,
				getString(R.string.error), error);
		show_dialog.setCancelable(false);
		show_dialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
		show_dialog.show();
	}

	/**
	 * On confirm, startForm reopens the saved form (request 18). Otherwise it opens another
	 * instance for the project named in checkedInStatus, with finish_activity so that instance
	 * closes itself after its check-out (request 1). This parameter shadows the field and may be
	 * null only when startForm is true. Declining does nothing.
	 */
	private void showContinueError(String error, final boolean startForm,
			final CheckinStatus checkedInStatus) {
		MessageContinueDialog dialog = new MessageContinueDialog(this,
				getString(R.string.error), error);
		dialog.setmItemClickListener(new MessageContinueDialog.OnActionItemClickListener() {
			@Override
			public void onItemClick(boolean confirmed) {
				if (confirmed) {
					if (startForm) {
						Intent intent = new Intent(ProjectInfoActivity.this,
								FormActivity.class);
						intent.putExtra("save_form", true);
						startActivityForResult(intent, 18);
					} else {
						Intent intent = new Intent(ProjectInfoActivity.this,
								ProjectInfoActivity.class);
						intent.putExtra("project_id",
								checkedInStatus.getCheckedProjectId());
						intent.putExtra("finish_activity", true);
						startActivityForResult(intent, 1);
					}
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests 16 and 18 come back from FormActivity and re-read the saved form. Request 17 is
		// MapActivity's position, which finalCheckin needs. Request 19 clears the state and
		// reloads.
		if (requestCode == 16) {
			getFormIfNeeded();
		} else if (requestCode == 17) {
			if (resultCode == RESULT_OK) {
				current_latlng = data.getParcelableExtra("LOCATION");
				if (current_latlng == null) {
					showError(
							getString(R.string.message_set_location),
							false);
				} else {
					finalCheckin(is_checked_in);
				}
			}
		} else if (requestCode == 18) {
			getFormIfNeeded();
		} else if (requestCode == 19) {
			is_checked_in = false;
			getProjectInfo();
		}
	}

	/**
	 * Sends a CheckIn holding only the coordinates, plus the stored selected location; no status,
	 * project or assignee is set. Both a false result and an exception give the refresh-error
	 * toast.
	 */
	private void refreshLatLon() {
		final CheckIn checkIn = new CheckIn();
		checkIn.setLat(latLng.getLatitude());
		checkIn.setLon(latLng.getLongitude());
		loadingDialog = LightProgressDialog.create(this, R.string.base_loading);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		refresh_task = new SafeAsyncTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				DefaultClient client = new DefaultClient(udidProvider);
				return new PublicService(client).checkIn(checkIn,
						PreferenceUtils.getSelectedLocation());
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				if (aBoolean)
					ToastUtils.show(ProjectInfoActivity.this,
							R.string.refresh_success);
				else
					ToastUtils.show(ProjectInfoActivity.this,
							R.string.error_on_refresh);
				super.onSuccess(aBoolean);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				ToastUtils.show(ProjectInfoActivity.this,
						R.string.error_on_refresh);
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				loadingDialog.dismiss();
				super.onFinally();
			}
		};
		refresh_task.execute();
	}

	/**
	 * projectId -1 asks whether the user is checked in anywhere. It either offers to open that
	 * project or, if free, opens MapActivity for request 17. With a real id and checkForOut true,
	 * it confirms the user is still checked in before opening the map. With a real id and
	 * checkForOut false, it only syncs fields and preferences, as finalCheckin does afterwards.
	 */
	private void getCheckedInStatus(final int projectId,
			final boolean checkForOut) {

		loadingDialog = LightProgressDialog.create(this, R.string.base_loading);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		SafeAsyncTask<CheckinStatus> task = new RoboAsyncTask<CheckinStatus>(
				this) {
			@Override
			public CheckinStatus call() throws Exception {
				DefaultClient client = new DefaultClient(udidProvider);
				return new PublicService(client).isCheckedIn(projectId);
			}

			@Override
			protected void onSuccess(CheckinStatus checkinStatus)
					throws Exception {
				// null: the session is lost (HTTP 403), which the logged-out dialog reports.
				if (checkinStatus == null)
					return;
				if (checkForOut) {
					if (projectId != -1) {
						checkedInStatus = checkinStatus;
						// The server already shows this project checked out, so the user is told
						// (the message differs when a form is saved) and the screen reloads
						// instead of sending a check-out.
						if (!checkedInStatus.is_checked_in()) {
							if (PreferenceUtils.getSavedForm() != null) {
								showError(getString(R.string.error_on_force_checkout_have_report));
							} else {
								showError(getString(R.string.error_on_force_checkout));
							}
							is_checked_in = false;
							getProjectInfo();
						} else {
							Intent intent = new Intent(
									ProjectInfoActivity.this,
									MapActivity.class);
							startActivityForResult(intent, 17);
						}
					}
				} else {
					if (projectId != -1) {
						checkedInStatus = checkinStatus;
						// Same sync as in getProjectInfo: store the server's location and its
						// name, then keep the status only while checked in.
						if (checkedInStatus.getSelected_location() != 0) {
							PreferenceUtils
									.setSelectedLocation(checkedInStatus
											.getSelected_location());
							for (Location location : projectInfo
									.getForm_locations()) {
								if (checkedInStatus.getSelected_location() == location
										.getId()) {
									PreferenceUtils
											.setSelectedLocationName(location
													.getName());
									break;
								}
							}
						}
						is_checked_in = checkedInStatus.is_checked_in();
						if (!is_checked_in)
							checkedInStatus = null;
					} else {
						// Already checked in elsewhere: the title, location name and time fill the
						// message, and confirming opens that project so the user can check out
						// there.
						if (checkinStatus.is_checked_in()) {
							String message = getString(
									R.string.error_on_project_already_checked,
									checkinStatus.getCheckedProjectTitle()
											.toUpperCase(),
									checkinStatus.getLocationName()
											.toUpperCase(),
									ApiUtils.stringToDate(checkinStatus
											.getCheckedTime()));
							showContinueError(message, false, checkinStatus);
						} else {
							Intent intent = new Intent(
									ProjectInfoActivity.this,
									MapActivity.class);
							startActivityForResult(intent, 17);
						}
					}
				}
				super.onSuccess(checkinStatus);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				ToastUtils.show(ProjectInfoActivity.this, e.getMessage());
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				loadingDialog.dismiss();
				super.onFinally();
			}
		};
		task.execute();
	}

	/**
	 * Resets the state before reloading. Promoters get it rebuilt from the server, while other
	 * roles stay false.
	 */
	@Override
	public void onRefresh() {
		is_checked_in = false;
		getProjectInfo();
	}

	/**
	 * Saves the alarm project as JSON, schedules an RTC_WAKEUP broadcast to ProjectAlarmReceiver
	 * at getCalendar's time, and enables that receiver component so it can receive it. getCalendar
	 * is called twice, and each call recomputes from the current clock.
	 */
	private void createAlarm() {
		AlarmProject alarmProject = new AlarmProject();
		alarmProject.setProjectId(projectInfo.getId());
		alarmProject.setProjectName(projectInfo.getTitle());
		alarmProject.setLocationId(PreferenceUtils.getSelectedLocation());
		alarmProject.setLocationName(PreferenceUtils.getSelectedLocationName());
		alarmProject.setDateString(ApiUtils.getDateCurrentTimeZone(projectInfo
				.getEnd_time()));
		alarmProject.setDateTimeMillis(getCalendar().getTimeInMillis());
		PreferenceUtils.saveAlarmProject(alarmProject.toJson());
		getAlarm().set(AlarmManager.RTC_WAKEUP,
				getCalendar().getTimeInMillis(),
				getAlarmIntent(alarmProject));
		getPackageManager().setComponentEnabledSetting(getAlarmComponent(),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * PendingIntent matching ignores extras, so the intent built without an AlarmProject matches
	 * the one createAlarm set (same receiver, request code 1). The receiver is then disabled and
	 * the saved alarm project cleared.
	 */
	private void cancelAlarm() {
		getAlarm().cancel(getAlarmIntent(null));
		getPackageManager().setComponentEnabledSetting(getAlarmComponent(),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		PreferenceUtils.saveAlarmProject("");
	}

	private AlarmManager getAlarm() {
		return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Request code 1 and flags 0 are shared by createAlarm and cancelAlarm so that both address
	 * the same pending broadcast.
	 */
	private PendingIntent getAlarmIntent(AlarmProject alarmProject) {
		Intent intent = new Intent(this, ProjectAlarmReceiver.class);
		if (alarmProject != null)
			intent.putExtra("project_source", alarmProject);
		return PendingIntent.getBroadcast(this, 1, intent, 0);
	}

	/**
	 * Builds a calendar from the project end time in the current time zone. If that moment has
	 * already passed, it moves one day ahead; for example, an end time two hours ago becomes 22
	 * hours from now.
	 */
	private Calendar getCalendar() {
		Calendar calendar = ApiUtils.getCalendarCurrentTimeZone(projectInfo
				.getEnd_time());
		if (calendar.getTimeInMillis() < System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	/**
	 * The receiver whose enabled state createAlarm and cancelAlarm switch.
	 */
	private ComponentName getAlarmComponent() {
		return new ComponentName(this, ProjectAlarmReceiver.class);
	}

}
