/*
 * Hosts the list of projects a promoter took part in, for the promoter id passed as the
 * "promoter_id" extra. The list fragment is found in the layout under android.R.id.list, and it
 * reads promoter_id from this activity when it builds its requests.
 */
package com.obmenia.lenzofleet.ui.project;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.widget.MessageDialog;

public class ParticipatedProjectsListActivity extends BaseActivity {

    /**
     * Public so the fragment can read it; it stays 0 when the extra is absent, which ends the
     * screen.
     */
    public int promoter_id;
    private ParticipatedProjectsListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.participated_project_acitivty_view);
        initActionBar(true, R.layout.job_header, R.string.project_participated_header);
        if (getIntent().hasExtra("promoter_id")) {
            promoter_id = getIntExtra("promoter_id");
        }
        if (promoter_id == 0) {
            finish();
        }
        listFragment = (ParticipatedProjectsListFragment) getSupportFragmentManager().findFragmentById(android.R.id.list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so the home item and any other item stop here.
        return true;
    }

    /**
     * The dialog is cancelable and its dismiss listener does nothing, so closing it leaves this
     * screen open.
     */
    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(true);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        show_dialog.show();
    }

}
