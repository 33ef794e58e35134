/*
 * Non-cancelable yes/no confirmation dialog. The constructor stores the title and message,
 * inflates the layout, writes both into the views and routes both buttons to onClick. onClick
 * reports the choice to the listener and then always dismisses.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;

public class SureDialog extends Dialog implements View.OnClickListener{

    private String btn_text;
    private OnActionItemClickListener mItemClickListener;
    private Context context;
    private String title;
    private String message;

    public SureDialog(Context context, String title, String message) {
        super(context);
        // Title and message must be stored before init runs, because init copies them into the
        // views.
        this.title = title;
        this.message = message;
        this.context = context;
        init(context);
    }

    private void init(Context context) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mainView = LayoutInflater.from(context).inflate(
                R.layout.sure_dialog, null);

        setContentView(mainView);
        setCancelable(false);

        // Looking views up on the dialog works here only because setContentView has already run.
        TextView tv_title = (TextView) findViewById(R.id.tv_header);
        EditText et_message = (EditText) findViewById(R.id.et_message);

        tv_title.setText(title);
        et_message.setText(message);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btn_yes = (Button) mainView.findViewById(R.id.btn_yes);
        Button btn_no = (Button) mainView.findViewById(R.id.btn_no);

        btn_yes.setOnClickListener(this);
        btn_no.setOnClickListener(this);

    }

    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @Override
    public void onClick(View v) {

        // Yes reports true and No reports false. Any other view id skips the listener but still
        // reaches dismiss. The listener must be set before either button is pressed.
        switch (v.getId()){
            case R.id.btn_no:
                mItemClickListener.onItemClick(false);
                break;
            case R.id.btn_yes:
                mItemClickListener.onItemClick(true);
                break;
        }

        dismiss();
    }

    /**
     * isConfirmed is true only when the Yes button was pressed.
     */
    public interface OnActionItemClickListener {
        void onItemClick(boolean isConfirmed);
    }
}
