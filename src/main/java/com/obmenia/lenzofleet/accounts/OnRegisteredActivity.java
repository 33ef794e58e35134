package com.obmenia.lenzofleet.accounts;

import android.os.Bundle;
import android.view.View;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.BaseActivity;

/**
 * Shown after a successful registration: tells the applicant the application was received. Done
 * closes it, back to the sign-in screen.
 */
public class OnRegisteredActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_registered);
        initActionBar(false, R.layout.job_header, R.string.reg_header);

        finder.find(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
