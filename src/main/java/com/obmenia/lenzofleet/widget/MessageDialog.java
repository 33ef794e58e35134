/*
 * Shows a title, a message and one button that simply closes the dialog. The message goes through
 * checkMessage in the constructor, which logs it and replaces recognised socket, host and
 * connection error texts with localized timeout or no-internet strings. The button label comes
 * from the layout unless a non-empty btn_text is passed to the four-argument constructor.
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

public class MessageDialog extends Dialog {

    private Context context;
    private String title;
    private String message;
    private String btn_text;
    private OnActionItemClickListener mItemClickListener;

    public MessageDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = checkMessage(message);
        this.context = context;

        init(context);
    }

    public MessageDialog(Context context, String title, String message, String btn_text) {
        super(context);
        
        this.title = title;
        // checkMessage runs before init, so the text set on et_message is already translated; msg
        // must be non-null because contains is called on it.
        this.message = checkMessage(message);
        this.context = context;
        this.btn_text = btn_text;

        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(context);
        View mainView = li.inflate(R.layout.uni_dialog, null);
        setContentView(mainView);
        TextView tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setText(title);
        EditText et_message = (EditText) findViewById(R.id.et_message);
        et_message.setText(message);


        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button bt_done = (Button) mainView.findViewById(R.id.bt_done);
        // TextUtils.isEmpty treats null and "" alike, so the three-argument constructor keeps the
        // layout's label.
        if(!TextUtils.isEmpty(btn_text)){
            bt_done.setText(btn_text);
        }

        bt_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // First match wins: "java.net.SocketTimeoutException: timed out" hits the first test,
        // while "java.net.ConnectException: refused" falls through to the last; text that matches
        // nothing is shown as given.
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
        return msg;
    }
}
