/*
 * Lets the user pick a capture source. A tap on the camera entry reports 1 and a tap on the video
 * entry reports 2 to the listener, and either tap then closes the dialog.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;

public class UploadPickerDialog extends Dialog {

    private String title;
    private String message;
    private String btn_text;
    private OnActionItemClickListener mItemClickListener;
    private Context context;

    public UploadPickerDialog(Context context) {
        super(context);
        this.message = message;
        this.context = context;
        init(context);
    }

    /**
     * This dialog stays cancelable, so back or an outside tap closes it without any callback.
     */
    private void init(Context context) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mainView = LayoutInflater.from(context).inflate(
                R.layout.upload_picker_view, null);

        setContentView(mainView);

        TextView et_camera = (TextView) mainView.findViewById(R.id.et_camera);
        TextView et_video = (TextView) mainView.findViewById(R.id.et_video);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        et_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener must be set before either entry is tapped, since it is called
                // without a check.
                mItemClickListener.onItemClick(1);

                dismiss();
            }
        });

        et_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mItemClickListener.onItemClick(2);

                dismiss();
            }
        });

    }

    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * sourceType is 1 for the camera entry and 2 for the video entry.
     */
    public interface OnActionItemClickListener {
        void onItemClick(int sourceType);
    }
}
