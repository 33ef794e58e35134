/*
 * Ends the signed-in state as soon as it is constructed, then shows a non-cancelable notice whose
 * single button opens LoginActivity. The constructor replaces the saved session and CSRF tokens
 * and removes the first account of the app's type, if there is one, before the dialog is shown, so
 * creating it has these effects even if show is never called.
 */
package com.obmenia.lenzofleet.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.accounts.LoginActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;

public class LogedOutDialog extends Dialog {

    private Context context;
    private OnActionItemClickListener mItemClickListener;

    public LogedOutDialog(final Context context) {
        super(context);
        this.context = context;

        PreferenceUtils.saveSessionToken("");
        PreferenceUtils.saveCSRFToken("");

        Account[] accounts = AccountManager.get(context).getAccountsByType("com.obmenia.lenzofleet");
        if (accounts.length > 0) {
            // Only accounts[0] is removed; with a null callback and handler, the result of the
            // removal is not observed.
            AccountManager.get(context).removeAccount(accounts[0], null, null);
        }

        // With cancel disabled, the back key and taps outside do not close the dialog, so the
        // button is the only way out.
        setCancelable(false);
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(context);
        View mainView = li.inflate(R.layout.loged_out_dialog, null);
        setContentView(mainView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button bt_done = (Button) mainView.findViewById(R.id.bt_done);

        bt_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, LoginActivity.class));
                Process.killProcess(Process.myPid());


            }
        });
    }


    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnActionItemClickListener {
        void onItemClick(boolean confirmed);
    }
}
