package com.obmenia.lenzofleet.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker that reports the chosen year, zero-based month and day to the listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public interface OnDataSetListener {
        public void onItemClick(int year, int month, int day_of_month);
    }

    private OnDataSetListener mOnDataSetListener;

    public void setmItemClickListener(OnDataSetListener mItemClickListener) {
        this.mOnDataSetListener = mItemClickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // A listener must be set first; it is called without a null check.
        mOnDataSetListener.onItemClick(year, month, dayOfMonth);
    }
}
