/*
 * Shows a non-cancelable alarm dialog that names the checked-in project and location. Those names
 * come from a saved alarm project, or from a saved form when no alarm project is stored. init()
 * picks the source and fills in either a warning text or a reminder text, depending on
 * isRepeatAlarm. It also wires the Done button, which tells the listener which source supplied the
 * data, clears the app's notifications and closes the dialog. The listener must be set before Done
 * can be pressed, because the click handler calls it without checking.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.AlarmProject;
import com.obmenia.lenzofleet.core.domain.Form;
import com.obmenia.lenzofleet.util.PreferenceUtils;

public class ProjectAlarmDialog extends Dialog {

    private Context context;
    private OnActionItemClickListener mItemClickListener;
    private boolean isRepeatAlarm;
    private Form form;
    private AlarmProject alarmProject;

    public ProjectAlarmDialog(Context context, boolean isRepeatAlarm) {
        super(context);
        this.context = context;
        this.isRepeatAlarm = isRepeatAlarm;
        // With cancel disabled, back presses and outside taps do nothing, so Done is the only way
        // this dialog closes.
        setCancelable(false);
        init();
    }

    private void init() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View mainView = LayoutInflater.from(context).inflate(
                R.layout.project_alarm_dialog, null);

        setContentView(mainView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A saved alarm project takes precedence, and the saved form is read only when none is
        // stored.
        alarmProject = PreferenceUtils.getSavedAlarmProject();

        String project = null;
        String location = null;
        if (alarmProject == null) {
            try {
                form = PreferenceUtils.getSavedForm();
            } catch (Exception e) {
                // If neither source can be read, the views are left unfilled and show() shows
                // nothing.
                dismiss();
                return;
            }
            // A missing form is handled like an unreadable one: dismiss and stop before any view
            // is touched.
            if (form == null) {
                dismiss();
                return;
            }
            // Both names are upper-cased below, so each source must supply non-null project and
            // location names.
            project = form.getCheckedInProjectName();
            location = form.getCheckedInLocationName();
        } else {
            project = alarmProject.getProjectName();
            location = alarmProject.getLocationName();
        }


        TextView tv_header = (TextView) mainView.findViewById(R.id.tv_header);
        EditText et_message = (EditText) mainView.findViewById(R.id.et_message);

        // The format strings take the project first and the location second, both upper-cased, and
        // Html.fromHtml renders any markup the string resource carries.
        if (isRepeatAlarm) {
            tv_header.setText(context.getString(R.string.warning_title));
            et_message.setText(Html.fromHtml(context.getString(R.string.on_alarm_warning, project.toUpperCase(), location.toUpperCase())));
        } else {
            tv_header.setText(context.getString(R.string.reminder_title));
            et_message.setText(Html.fromHtml(context.getString(R.string.on_alarm_reminder, project.toUpperCase(), location.toUpperCase())));
        }

        Button bt_done = (Button) mainView.findViewById(R.id.bt_done);
        bt_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reports true when the names came from the alarm project and false when they came
                // from the form, following the same precedence as init().
                if (alarmProject != null) {
                    mItemClickListener.onItemClick(true);
                } else if (form != null) {
                    mItemClickListener.onItemClick(false);
                }
                // Notifications are cleared before the dialog goes away, so the alarm notification
                // disappears together with the dialog.
                clearNotification();
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // Without an alarm project or a form there is nothing to show and no Done to close it.
        if (alarmProject != null || form != null) super.show();
    }

    /**
     * Cancels the notification with id 999, then cancels every notification this app has posted.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(999);
        notificationManager.cancelAll();
    }

    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * isSaved is true when the saved alarm project supplied the data and false when the saved form
     * did.
     */
    public interface OnActionItemClickListener {
        void onItemClick(boolean isSaved);
    }
}
