/*
 * Builds the side navigation menu of the sliding screens and routes taps on it to other activities
 * or to sign-out. A loader started in onActivityCreated fills the entry list according to the
 * stored user's role. onLoadFinished wraps that list in an adapter for the list view, which
 * onViewCreated has already found, since it runs first. A tap is dispatched on the entry's icon
 * resource id and either starts a new activity and finishes the current one, or closes the sliding
 * menu. Sign-out runs a background service call behind a blocking progress dialog and, on success,
 * clears stored session data before leaving the activity.
 */
package com.obmenia.lenzofleet.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.accounts.AccountConstants;
import com.obmenia.lenzofleet.accounts.ChangePassAcitivty;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Item;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.ui.about.AboutTabActivity;
import com.obmenia.lenzofleet.ui.form.FormActivity;
import com.obmenia.lenzofleet.ui.message.MessageTabActivity;
import com.obmenia.lenzofleet.ui.message.ReceivedListActivity;
import com.obmenia.lenzofleet.ui.monitoring.MonitoringMapActivity;
import com.obmenia.lenzofleet.ui.project.ProjectListActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.ListViewScrolls;
import com.obmenia.lenzofleet.widget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class LeftMenuFragment extends DialogFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Item>>, View.OnClickListener{

	/**
	 * Pixel height of the theme's action bar; it stays 0 when the attribute cannot be resolved,
	 * and then the account header keeps its layout height.
	 */
	private int actionBarHeight;
	/**
	 * Entry list handed to the loader; loadData appends to it and returns this same object.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	private LeftMenuAdapter adapter;
	private TextView user_name;
	private ListViewScrolls list_view;
	@Inject PublicService publicService;
	private RoboAsyncTask<Boolean> logout_task;
	/**
	 * Shown by logout() before its task runs and dismissed in the task's onFinally.
	 */
	private AlertDialog loading_dialog;

	public LeftMenuFragment(){}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_content, null);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Id 0 is this fragment's only loader; initLoader reuses an existing loader with that id
		// instead of starting a new load.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		user_name = (TextView) view.findViewById(R.id.tv_user_name);
		user_name.setText(PreferenceUtils.getUser().getName());
		
		TypedValue tv = new TypedValue();
		// Resolving with references followed leaves a dimension in tv.data, which is converted to
		// pixels using the current display density.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}

		if(actionBarHeight > 0){
			// Makes the account header row exactly as tall as the action bar.
			view.findViewById(R.id.rlAccount).getLayoutParams().height = actionBarHeight;
		}
		list_view = (ListViewScrolls) view.findViewById(R.id.listView);
		list_view.setOnItemClickListener(this);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = null;
		// Entries are identified by their icon drawable, so each case must match an icon set in
		// loadData; an unmatched icon leaves intent null and only closes the menu.
		switch (adapter.getItem(position).getIconId()) {
		case R.drawable.projects_icon:
			// Tapping the screen already shown leaves intent null, so the menu just closes instead
			// of restarting that activity.
			if (!(getActivity() instanceof ProjectListActivity)) {
				intent = new Intent(getActivity(), ProjectListActivity.class);
			} 
			break;
		case R.drawable.active_icon:
			// For promoters, a saved form opens FormActivity with save_form set and returns early,
			// keeping the current activity open. With no saved form, or if reading it throws (the
			// message is toasted), intent stays null and the menu closes.
			if (PreferenceUtils.getUser().getRole()
					.equals("6_PROMOTER")) {
				try {
					if (PreferenceUtils.getSavedForm() != null) {
						intent = new Intent(getActivity(), FormActivity.class);
						intent.putExtra("save_form", true);
						startActivity(intent);
						return;
					}
				} catch (Exception e) {
					ToastUtils.show(getActivity(), e.getMessage());
				}

			} else {
				intent = new Intent(getActivity(), ReportActivity.class);
			}
			break;
		case R.drawable.monitoring_icon:
			if (!(getActivity() instanceof MonitoringMapActivity)) {
				intent = new Intent(getActivity(),
						MonitoringMapActivity.class);
			} 
			break;
		case R.drawable.messages:
			if (!(getActivity() instanceof MessageTabActivity)) {
				// Admin, PM and coordinator roles get the tabbed message screen; every other role
				// gets the received list.
				if(PreferenceUtils.getUser().getRole().equals("1_ADMIN")
						|| PreferenceUtils.getUser().getRole().equals("2_PM")
						|| PreferenceUtils.getUser().getRole().equals("3_COORDINATOR")){
					intent = new Intent(getActivity(),
							MessageTabActivity.class);
				} else {
					intent = new Intent(getActivity(),
							ReceivedListActivity.class);
				}
			} 
			break;
		case R.drawable.reset_icon:
			if (!(getActivity() instanceof ChangePassAcitivty)) {
				intent = new Intent(getActivity(),ChangePassAcitivty.class);
			} 
			break;
		case R.drawable.about_icon:
			if (!(getActivity() instanceof AboutTabActivity)) {
				intent = new Intent(getActivity(), AboutTabActivity.class);
			}
			break;
		case R.drawable.feedback_icon:
			if (!(getActivity() instanceof FeedBackActivity)) {
				intent = new Intent(getActivity(),FeedBackActivity.class);
			} 
			break;
		case R.drawable.sign_out_icon:
			// logout() works asynchronously; intent stays null here, so the menu closes while the
			// progress dialog shows.
			logout();
			break;
		}
		// Navigation replaces the current activity rather than stacking on it; otherwise the host,
		// which must be a SlidingBaseActivity, toggles its menu.
		if(intent != null){
			startActivity(intent);
			getActivity().finish();
		} else {
			((SlidingBaseActivity)getActivity()).toggle();
		}
	}

	@Override
	public Loader<List<Item>> onCreateLoader(int id, final Bundle args) {
		return new ThrowableLoader2<List<Item>>(getActivity(), items){
			@Override
			public List<Item> loadData() throws Exception {

				// The order of the adds fixes the menu order. Only the role changes it: promoters
				// get the saved-template label for the report entry and no monitoring entry.
				items.add(new EntryItem(1, getString(R.string.lm_projects),R.drawable.projects_icon));
				if(PreferenceUtils.getUser().getRole().equals("6_PROMOTER"))
					items.add(new EntryItem(2,  getString(R.string.lm_report_template_active_saved),R.drawable.active_icon));
				else
					items.add(new EntryItem(2,  getString(R.string.lm_reports),R.drawable.active_icon));
				if(!PreferenceUtils.getUser().getRole().equals("6_PROMOTER"))
					items.add(new EntryItem(3,  getString(R.string.lm_monitoring),R.drawable.monitoring_icon));
				
				items.add(new EntryItem(4,  getString(R.string.lm_messages),R.drawable.messages));
				items.add(new EntryItem( 6,  getString(R.string.lm_pass_reset),R.drawable.reset_icon));
				items.add(new EntryItem(7,  getString(R.string.lm_feedback_sned),R.drawable.feedback_icon));
				items.add(new EntryItem(8,  getString(R.string.lm_about),R.drawable.about_icon));
				items.add(new EntryItem(9,  getString(R.string.lm_log_out),R.drawable.sign_out_icon));

				// Returns the field itself, so the delivered list and items are the same object.
				return items;
			}
		};
	}


	@Override
	public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
		// Builds the adapter from the delivered list: a loader kept across a recreation hands back
		// the list it filled, not this fragment's items field.
		adapter = new LeftMenuAdapter(getActivity(), data);
		list_view.setAdapter(adapter);		
	}


	@Override
	public void onLoaderReset(Loader<List<Item>> loader) {

	}
	
	private void logout() {
		
		// Not cancelable, so the user cannot dismiss it; onFinally closes it after either outcome.
		loading_dialog = LightProgressDialog.create(getActivity(), R.string.sign_off_loading);
		loading_dialog.setCancelable(false);
		loading_dialog.show();

		logout_task = new RoboAsyncTask<Boolean>(getActivity()) {

			@Override
			public Boolean call() throws Exception {
				// Runs off the main thread; an exception thrown here goes to onException instead
				// of onSuccess.
				return publicService.logout();
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				// Any completed call counts, whatever Boolean the service returns; the session and
				// CSRF tokens are blanked first.
				PreferenceUtils.saveSessionToken("");
				PreferenceUtils.saveCSRFToken("");
				// A promoter's id is saved as the last user id before the stored user is changed.
				if(PreferenceUtils.getUser().getRole().equals("6_PROMOTER")){
					PreferenceUtils.saveLastUserId(String.valueOf(PreferenceUtils.getUser().getId()));
				}

				AccountManager manager = AccountManager.get(context);
				Account[] accounts = manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE);
				// Only the first account of the app's type is removed, and the welcome screen
				// opens only when such an account exists; in either case the activity then
				// finishes.
				if (accounts.length > 0) {
					// get the (first) account
					manager.removeAccount(accounts[0], null, null);
					// show the login form for the user to login
					startActivity(new Intent(getActivity(), WelcomeActivity.class));
				}
				// The stored user record is kept, with its email blanked.
				User user =PreferenceUtils.getUser();
				user.setEmail("");
				PreferenceUtils.saveUser(user);
				getActivity().finish();
				super.onSuccess(aBoolean);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				// Shows the exception message in a dialog; the progress dialog is still closed by
				// onFinally.
				showError(e.getMessage());
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// Runs after success or failure, so the progress dialog does not stay open.
				loading_dialog.dismiss();
				super.onFinally();
			}

		};
		logout_task.execute();
	}


	@Override
	public void onClick(View v) {
		
	}
	
	private void showError(String error){
		// Error dialog that cannot be cancelled; its dismiss listener does nothing.
		MessageDialog show_dialog = new MessageDialog(getActivity(), getString(R.string.error), error);
		show_dialog.setCancelable(false);
		show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {}});
		show_dialog.show();
	}
}
