/*
 * Shows a date dialog that opens on today's date and, on confirm, writes the date into a form
 * field and notifies a listener. init() and setmItemClickListener must both be called before the
 * dialog can be confirmed, because onDateSet uses the TextView and the listener without null
 * checks.
 */
package com.obmenia.lenzofleet.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker that writes the chosen date into a TextView and reports it with the slug given to
 * init().
 */
public class FormDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private TextView drop_age;
    /**
     * Handed back unchanged with every chosen date.
     */
    private String slug;
    private OnDataSetListener mOnDataSetListener;

    public void init(TextView drop_age, String slug) {
        this.drop_age = drop_age;
        this.slug = slug;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    public interface OnDataSetListener {
        public void onItemClick(int year, int month, int monthDay, String slug);
    }

    public void setmItemClickListener(OnDataSetListener mItemClickListener) {
        this.mOnDataSetListener = mItemClickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, so month + 1 gives the calendar month; for example,
        // month 0 and day 5 become "-01-05" after the year. Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale.
        drop_age.setText(String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month + 1, dayOfMonth));
        // The listener still receives the zero-based month, unlike the text above.
        mOnDataSetListener.onItemClick(year, month, dayOfMonth, this.slug);
    }
}
