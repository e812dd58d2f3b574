/*
 * Opens a 24-hour time picker set to the hour and minute of the given timestamp. When the user
 * confirms, the chosen time is combined with the original day and passed to the abstract
 * timeChanged callback in milliseconds.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.solvenix.ui.ContentViewActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

abstract public class DateChangeTimeDialog implements TimePickerDialog.OnTimeSetListener {

	/**
	 * The picker returns only the hour and minute, so the day is taken from the original timestamp
	 * at construction.
	 */
	private final int year;
	private final int month;
	private final int day;

    public DateChangeTimeDialog(ContentViewActivity context, long dateTime) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateTime);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        TimePickerDialog pdd = new TimePickerDialog(context, this, hour, min, true);
        pdd.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

        // Seconds are set to zero. For example, a timestamp on 5 May at 08:12:47 with 09:30 chosen
        // becomes 5 May 09:30:00.
        GregorianCalendar time = new GregorianCalendar(year, month, day, hour, minute, 0);

        timeChanged(time.getTimeInMillis());
    }

    abstract public void timeChanged(long newDate);
}
