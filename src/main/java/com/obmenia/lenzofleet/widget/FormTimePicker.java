/*
 * Shows a time picker that starts at the current hour and minute and follows the device's 12- or
 * 24-hour setting; on confirmation it writes the time into a given TextView and passes it, with a
 * slug, to a listener. init and setmItemClickListener must both be called before the user
 * confirms, since onTimeSet uses the TextView and the listener directly.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class FormTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private TextView drop_age;
    private String slug;

    public void init(TextView drop_age, String slug) {
        this.drop_age = drop_age;
        this.slug = slug;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }


    public interface OnDataSetListener{
        public void onItemClick(int hourOfDay, int minute, String slug);
    }

    private OnDataSetListener mOnDataSetListener;

    public void setmItemClickListener(OnDataSetListener mItemClickListener) {
        this.mOnDataSetListener = mItemClickListener;
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Numbers are joined without zero padding, so 9 hours and 5 minutes displays as "9:5".
        drop_age.setText(hourOfDay + ":" + minute);
        mOnDataSetListener.onItemClick(hourOfDay, minute, this.slug);
    }
}
