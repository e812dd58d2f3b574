/*
 * Opens a date picker set to the day of the given timestamp, with future days blocked, and passes
 * the chosen day to the abstract dateChanged callback as a millisecond timestamp. The constructor
 * shows the dialog at once, but onDateSet runs only when the user confirms, so setRetainTimeOfDay
 * can still be called right after construction. By default the original hour and minute are kept.
 * When they are not kept, the result is midnight of the chosen day.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

abstract public class DateChangeDateDialog implements DatePickerDialog.OnDateSetListener {

    /**
     * The original timestamp, kept so that onDateSet can read the hour and minute back from it.
     */
    private final long dateTime;
    private boolean retainTimeOfDay = true;

    public DateChangeDateDialog(Context context, long dateTime) {

        this.dateTime = dateTime;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateTime);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and DatePickerDialog uses the same numbering, so the value
        // is passed on unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pdd = new DatePickerDialog(context, this, year, month, day);
        // Caps the picker at the current moment, so no day after today can be chosen.
        pdd.getDatePicker().setMaxDate(System.currentTimeMillis());
        pdd.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Example: the original is 14:35 and the user picks 3 March, so the result is 3 March
        // 14:35:00. With retaining off, the result is 3 March 00:00:00.
        if (retainTimeOfDay) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(dateTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            dateChanged(new GregorianCalendar(year, month, day, hour, min, 0).getTimeInMillis());
        } else {
            dateChanged(new GregorianCalendar(year, month, day, 0, 0, 0).getTimeInMillis());
        }
    }

    abstract public void dateChanged(long newDate);

    public void setRetainTimeOfDay(boolean retainTimeOfDay) {
        this.retainTimeOfDay = retainTimeOfDay;
    }
}
