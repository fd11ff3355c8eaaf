/*
 * A DialogFragment that shows the platform DatePickerDialog, opening on a given date and passing
 * the picked date to a listener. setDate and setListener must be called before the dialog is
 * created, because onCreateDialog reads both fields only once.
 */
package com.jalvator.laca.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker starting at the given date (today when none), reporting to its listener.
 */
public class SimpleDatePickerDialog extends DialogFragment {
    private Date date;
    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Only the year, month and day of this date are used. Null means the current day.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When no date was set, the picker opens on the current date in the default time zone.
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
        // through unchanged.
        return new DatePickerDialog(getActivity(), listener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
}
