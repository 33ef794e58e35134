/*
 * Shows the promoters of one project, named by the project_id extra, and lets the user message a
 * chosen subset. The list is a ProjectPromotersListFragment whose adapter holds each user's
 * selected flag. The activity reads those flags back through the fragment when the compose item is
 * picked and passes the users to ComposeMessageActivity. A select-all box writes show_all and
 * every loaded item's flag, and its row stays hidden until the fragment reports a non-empty load.
 */
package com.obmenia.lenzofleet.ui.project;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.message.ComposeMessageActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

import java.util.ArrayList;

public class ProjectPromotersListActivity extends BaseActivity {

    /**
     * The fragment reads this to build each request URL; it stays 0 when the extra is missing,
     * which makes onCreate call finish.
     */
    public int project_id;
    /**
     * Mirrors the select-all box; the adapter reads it each time a row is bound.
     */
    public Boolean show_all = false;
    public LinearLayout ll_cb_select;
    public CheckBox cb_other;
    private ProjectPromotersListFragment listFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_promoter_acitivty_view);
        initActionBar(true, R.layout.job_header, R.string.project_promoters_header);
        if (getIntent().hasExtra("project_id")) {
            project_id = getIntExtra("project_id");
        }
        if (project_id == 0) {
            finish();
        }
        // The fragment is declared in the layout under android.R.id.list, so it exists once
        // setContentView has run; its adapter is what the select-all listener walks.
        listFragment = (ProjectPromotersListFragment) getSupportFragmentManager().findFragmentById(android.R.id.list);
        cb_other = finder.find(R.id.cb_other);
        ll_cb_select = finder.find(R.id.ll_cb_select);

        // Ticking or unticking it selects or clears every loaded promoter, and the rows are
        // redrawn.
        cb_other.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                show_all = isChecked;
                for (int i = 0; i < listFragment.adapter.getCount(); i++)
                    listFragment.adapter.getItem(i).setSelected(isChecked);
                listFragment.adapter.notifyDataSetChanged();
            }
        });
        // Stays hidden until the fragment's onLoadFinished receives at least one promoter.
        ll_cb_select.setVisibility(View.GONE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Role strings must match exactly; any other role gets no menu items, so the compose
        // action cannot be reached.
        String role = PreferenceUtils.getUser().getRole();
        // Inflate the menu; this adds items to the action bar if it is present.
        if (role.equals("1_ADMIN") || role.equals("3_COORDINATOR") || role.equals("2_PM"))
            getMenuInflater().inflate(R.menu.promoter_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.m_compose:
                // An empty selection shows an error dialog and returns false instead of opening
                // the composer.
                if (getSelectedItems().size() == 0) {
                    showError(getString(R.string.error_on_recipients_empty));
                    result = false;
                } else {
                    Intent intent = new Intent(this, ComposeMessageActivity.class);
                    intent.putExtra("user_ids",getSelectedItems());
                    startActivity(intent);
                }

            default:
        }
        return result;
    }

    /**
     * Copies the fragment's selection into a new ArrayList, which is the form put into the
     * user_ids extra.
     */
    private ArrayList<User> getSelectedItems() {
        ArrayList<User> users = new ArrayList<>();
        for (User user : listFragment.getSelectedUsers()) {
            users.add(user);
        }
        return users;
    }

    /**
     * Shows a cancelable dialog titled with the error string; dismissing it does nothing further.
     */
    private void showError(String error) {
        final MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(true);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        show_dialog.show();
    }
}
