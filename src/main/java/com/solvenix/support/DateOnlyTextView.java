/*
 * Shows a timestamp as two stacked labels, a US-format date and under it a smaller time, and opens
 * a DatePickerDialog on tap once a change listener is set. setTime and setValue redraw both labels
 * and reset the clean baseline. changeTime, called from the picker, only stores the new value and
 * passes it to the listener, so isModified turns true and the labels are redrawn only by setTime.
 */
package com.solvenix.support;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateOnlyTextView extends LinearLayout implements ModifiedField {
    private final Context context;
    private TimeChangeListener changeListener;
    private TextView timeDisplayText;
    private TextView monDayYearText;
    /**
     * Current value in milliseconds; initialDate holds the baseline that isModified compares
     * against.
     */
    private long dateTime;
    private long initialDate;

    public DateOnlyTextView(Context context) {
        this(context, null);
    }

    public DateOnlyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        timeDisplayText = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        monDayYearText = AndroidLayoutUtil.createAppCompatTextView(context, attrs);

        addView(timeDisplayText);
        addView(monDayYearText);

        monDayYearText.setTextSize(9f);
        // Starts at the current time and, through markClean, as unmodified.
        setTime(System.currentTimeMillis());
    }

    public void setValue(long value) {
        setTime(value);
    }

    public void setTime(long time) {
        dateTime = time;
        markClean();
        // Fixed to Locale.US: abbreviated month, day without leading zero, four-digit year.
        timeDisplayText.setText(new SimpleDateFormat("MMM d, yyyy", Locale.US).format(time));
        monDayYearText.setText(DateUtil.formatTimeAPMOnly(time));
    }

    public void changeTime(long time) {
        this.dateTime = time;
        if (changeListener != null)
            changeListener.setTime(dateTime);
    }

    public long getTime() {
        return dateTime;
    }

    public void showDialog() {
        // Uses the default time zone, so the picker's day is the local day of the stored instant.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateTime);

        // Use the stored date as the default date in the picker
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog
        DatePickerDialog dp = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int day) {
                // Only the date fields are replaced, so the hour, minute and second of the stored
                // time are kept.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                changeTime(calendar.getTimeInMillis());
            }
        }, year, month, day);

        // no dates in the future
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.show();
    }

    public void setChangeListener(TimeChangeListener changeListener) {
        this.changeListener = changeListener;
        // The whole layout becomes clickable only with a listener; passing null clears the click
        // handler so taps do nothing.
        if (changeListener != null)
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
        else
            setOnClickListener(null);
    }

    @Override
    public boolean isModified() {
        // Compares raw milliseconds, so even a changed time of day on the same date counts as
        // modified.
        return initialDate != dateTime;
    }

    @Override
    public void markClean() {
        initialDate = dateTime;
    }

    @Override
    public void setEnableEdit(boolean status) {
        // not supported
    }
}
