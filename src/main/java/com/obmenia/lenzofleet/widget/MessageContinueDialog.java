/*
 * Shows a title, a message and two buttons, and reports the choice to a listener as false for
 * cancel or true for continue before closing. The message passes through checkMessage in the
 * constructor, which logs it and swaps recognised network error texts for localized timeout or
 * no-connection strings, so init displays the translated text. The listener must be set with
 * setmItemClickListener before either button is tapped, since both handlers call it directly.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;

public class MessageContinueDialog extends Dialog {

    private Context context;
    private String title;
    private String message;
    private String btn_text;
    private OnActionItemClickListener mItemClickListener;

    public MessageContinueDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = checkMessage(message);
        this.context = context;

        init(context);
    }

    public MessageContinueDialog(Context context, String title, String message, String btn_text) {
        super(context);
        this.title = title;
        this.message = checkMessage(message);
        this.context = context;
        // A non-empty btn_text later relabels the cancel button; null or empty keeps the layout's
        // own label.
        this.btn_text = btn_text;

        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(context);
        View mainView = li.inflate(R.layout.error_continue_dialog, null);
        setContentView(mainView);
        // The dialog's own findViewById works here because setContentView has just installed
        // mainView.
        TextView tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setText(title);
        EditText et_message = (EditText) findViewById(R.id.et_message);
        et_message.setText(message);


        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button bt_cancel = (Button) mainView.findViewById(R.id.bt_cancel);
        if(!TextUtils.isEmpty(btn_text)){
            bt_cancel.setText(btn_text);
        }

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onItemClick(false);
                dismiss();
            }
        });
        Button bt_continue = (Button) mainView.findViewById(R.id.bt_continue);

        bt_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onItemClick(true);
                dismiss();
            }
        });
    }


    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnActionItemClickListener{
        void onItemClick(boolean confirmed);
    }


    public String checkMessage(String msg){
        Log.i("Error ", msg);
        // Checks run in order and the first match wins: "Socket" with "timed out", or
        // "SocketTime", give the timeout string; "Socket" with "closed", "HostException",
        // "Connect" or "Connection" give the no-internet string; any other text is returned
        // unchanged. For example "java.net.UnknownHostException: host" matches the fourth test.
        if(msg.contains("Socket") && msg.contains("timed out")){
            msg = ObmeniaApplication.getAppContext().getString(R.string.error_time_out);
        } else if(msg.contains("SocketTime")){
            msg = ObmeniaApplication.getAppContext().getString(R.string.error_time_out);
        } else if(msg.contains("Socket") && msg.contains("closed")){
            msg = ObmeniaApplication.getAppContext().getString(R.string.error_no_internet);
        } else if(msg.contains("HostException")){
            msg = ObmeniaApplication.getAppContext().getString(R.string.error_no_internet);
        }else if(msg.contains("Connect")|| msg.contains("Connection")){
            msg = ObmeniaApplication.getAppContext().getString(R.string.error_no_internet);
        }
        // Only the message is translated this way; the title is shown exactly as passed.
        return msg;
    }
}
