/*
 * Shows a title-less, transparent dialog pinned to the top of the window that counts down 15
 * seconds in a text field. It dismisses itself when the count ends or the cancel image is tapped.
 * Each constructor calls init, which inflates the layout, fills the header and first countdown
 * text, wires the cancel tap and then starts the timer that the tap handler cancels.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;

public class WaiterDialog extends Dialog {

    private String title;
    private String message;

    private EditText text;

    private ImageView img_cancel;

    private CountDownTimer timer;

    private final int TIME_TO_WAIT = 15000;

    public WaiterDialog(Context context){
        super(context);

        init(context);
    }

    public WaiterDialog(Context context, String title, String message, String btn_text){
        super(context);
        // Assigned before init so the header shows this title instead of the default one.
        this.title = title;

        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);

        View mainView = inflater.inflate(R.layout.waiter_dialog, null);
        setContentView(mainView);

        TextView title = (TextView) findViewById(R.id.tv_header);
        title.setText(this.title != null ? this.title : "IDENTIFYING LOCATION");

        text = (EditText) findViewById(R.id.et_message);
        // Shows the full wait, "Please allow: 15 seconds", before the first tick arrives.
        text.setText(performTick(TIME_TO_WAIT));

        img_cancel = (ImageView) findViewById(R.id.img_cancel);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        getWindow().getAttributes().gravity = Gravity.TOP;

        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the timer first keeps it from ticking and finishing after the dialog is
                // gone.
                timer.cancel();
                dismiss();
            }
        });

        // The timer field is only set by this call, and the cancel handler relies on it.
        startTimer();

    }

    private void startTimer() {
        // Ticks every 1000 ms across the 15000 ms wait, refreshing the text about once a second.
        timer = new CountDownTimer(TIME_TO_WAIT, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                text.setText(performTick(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();
    }

    /**
     * Rounds milliseconds to whole seconds: 14500 ms gives 14.5, rounded to 15, while 400 ms gives
     * 0.
     */
    String performTick(long millisUntilFinished) {
        return "Please allow: " + String.valueOf(Math.round(millisUntilFinished * 0.001f)) + " seconds";
    }

    public interface OnActionItemClickListener {
        public void onItemClick(boolean positive);
    }
}
