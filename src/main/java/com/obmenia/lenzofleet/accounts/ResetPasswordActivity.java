/*
 * Shows a change-password form with old, new and repeated-new fields and a titled custom action
 * bar header. One shared watcher re-runs updateEnablement after each edit, keeping Save enabled
 * only while all three fields are non-empty. A Save click then checks that the new password and
 * its repeat match before acting.
 */
package com.obmenia.lenzofleet.accounts;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.TextWatcherAdapter;

public class ResetPasswordActivity extends BaseActivity {

    private EditText et_old_password;
    private EditText et_new_password;
    private EditText et_re_new_password;
    private Button btn_save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_pass_view);

        initActionBar();

        et_old_password = finder.find(R.id.et_old_password);
        et_new_password = finder.find(R.id.et_new_password);
        et_re_new_password = finder.find(R.id.et_re_new_password);
        btn_save = finder.find(R.id.btn_save);
        // Starts disabled because the fields begin empty and the watcher only runs after an edit.
        btn_save.setEnabled(false);

        TextWatcher watcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateEnablement();
            }
        };

        et_old_password.addTextChangedListener(watcher);
        et_new_password.addTextChangedListener(watcher);
        et_re_new_password.addTextChangedListener(watcher);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The match check happens only on click, so Save is enabled even when the new and
                // repeated passwords differ. The comparison is exact and case-sensitive.
                if (twoPassEnabled()) {
                    // TODO:
                    //reset pass method here
                }
            }
        });
    }

    private boolean passwordEnabled() {
        return !TextUtils.isEmpty(et_old_password.getText())
                && !TextUtils.isEmpty(et_new_password.getText())
                && !TextUtils.isEmpty(et_re_new_password.getText());
    }

    private void updateEnablement() {
        boolean enable = passwordEnabled();
        btn_save.setEnabled(enable);
    }

    private boolean twoPassEnabled() {
        // Both empty would compare equal, but the button cannot be clicked then because
        // passwordEnabled keeps it disabled.
        return et_new_password.getText().toString().equals(et_re_new_password.getText().toString());
    }

    private void initActionBar() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The header is inflated without a parent; its size comes from the MATCH_PARENT params
        // given to setCustomView below.
        View headerView = getLayoutInflater().inflate(R.layout.job_header, null);
        ((TextView) headerView.findViewById(R.id.tvTitle)).setText(R.string.reset_pass_header);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        getSupportActionBar().setCustomView(headerView, lp);
        // A transparent icon leaves the custom title header visible without the app icon beside
        // it.
        getSupportActionBar().setIcon(android.R.color.transparent);
    }
}
