/*
 * Shows a title-less dialog with two choices and reports which one was tapped through
 * OnActionItemClickListener, passing 1 for the camera row and 2 for the gallery row, then closes
 * itself. The listener is held in a field set by setmItemClickListener, which must be called
 * before a choice is tapped because both click handlers call it directly.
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

public class CameraPickerDialog extends Dialog {

    private Context context;
    private String title;
    private String message;
    private String btn_text;
    private OnActionItemClickListener mItemClickListener;

    public CameraPickerDialog(Context context) {
        super(context);
        this.message = message;
        this.context = context;
        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(context);
        View mainView = li.inflate(R.layout.camera_picker_view, null);
        setContentView(mainView);
        TextView et_camera = (TextView) mainView.findViewById(R.id.et_camera);
        TextView et_gallery = (TextView) mainView.findViewById(R.id.et_gallery);



        // A transparent window background lets the inflated layout's own shape and margins show
        // instead of the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        et_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onItemClick(1);
                dismiss();
            }
        });

        et_gallery.setOnClickListener(new View.OnClickListener() {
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
     * This dialog only ever passes 1 (camera row) or 2 (gallery row) to onItemClick.
     */
    public interface OnActionItemClickListener{
        void onItemClick(int i);
    }
}
