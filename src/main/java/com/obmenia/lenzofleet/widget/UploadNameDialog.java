/*
 * Asks for a name for an upload and hands it back to a listener. An extra background-upload button
 * appears only for photos. Both upload buttons pass a non-empty name, with a flag saying which
 * button was used, then clear the field, hide the keyboard and dismiss. An empty field only
 * receives focus. The cancel image closes the dialog without a callback. Open it with showDialog
 * so the background button's visibility matches the file type.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obmenia.lenzofleet.R;

public class UploadNameDialog extends Dialog {

    private String btn_text;
    private OnActionItemClickListener mItemClickListener;
    private Context context;
    private EditText et_message;
    /**
     * Package-visible because showDialog toggles its visibility each time the dialog is opened.
     */
    Button bt_back_ground;

    public UploadNameDialog(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    private void init(final Context context) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mainView = LayoutInflater.from(context).inflate(
                R.layout.upload_name_dialog, null);

        setContentView(mainView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button bt_done = (Button) mainView.findViewById(R.id.bt_upload);
        bt_back_ground = (Button) mainView.findViewById(R.id.bt_upload_bg);
        et_message = (EditText) mainView.findViewById(R.id.et_message);

        if(!TextUtils.isEmpty(btn_text)){
            bt_done.setText(btn_text);
        }

        bt_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name leaves the dialog open and moves focus to the field, so the
                // listener is never called with "".
                if (!TextUtils.isEmpty(et_message.getText().toString())) {
                    mItemClickListener.onItemClick(et_message.getText().toString(), false);
                    // The field is cleared after the callback, so a reused dialog opens empty next
                    // time.
                    et_message.setText("");
                    try {
                        // A failure to hide the keyboard is only printed and does not prevent the
                        // dismiss that follows.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_message.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dismiss();
                } else {
                    et_message.requestFocus();
                }
            }
        });

        bt_back_ground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(et_message.getText().toString())) {
                    // Same checks as the main button, but reports isBackground as true.
                    mItemClickListener.onItemClick(et_message.getText().toString(), true);
                    et_message.setText("");
                    try {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_message.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dismiss();
                } else {
                    et_message.requestFocus();
                }
            }
        });

        // Cancel closes the dialog without notifying the listener and leaves any typed text in
        // place.
        mainView.findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Shows the background button only for photos, for example showDialog(false) hides it for a
     * video, and then displays the dialog.
     */
    public void showDialog(boolean isPhoto) {

        if (isPhoto) {
            bt_back_ground.setVisibility(View.VISIBLE);
        } else {
            bt_back_ground.setVisibility(View.GONE);
        }

        super.show();
    }

    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * isBackground is true only when the background-upload button was used.
     */
    public interface OnActionItemClickListener {
        void onItemClick(String name, boolean isBackground);
    }
}
