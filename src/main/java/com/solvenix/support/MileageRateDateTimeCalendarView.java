/*
 * A compact date-time editor made of a label (hidden until set), the time of day above an optional
 * "MMM d, yyyy" date line, and a calendar button. Tapping the view opens a time picker and the
 * button opens a date picker, both only while editing is allowed and the view is enabled. A chosen
 * value goes through updateTime, which refreshes the text and the button and then notifies the
 * TimeChangeListener. dateTime holds the current value in epoch milliseconds and initialTime the
 * baseline for isModified: setValue sets both, while setTime changes only the shown value. Text is
 * formatted in UTC or the device zone, depending on setUtcFormatter.
 */
package com.solvenix.support;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * edit a date/time and show a calendar button to edit
 */
public class MileageRateDateTimeCalendarView extends LinearLayout implements
        AttrNamespace, ModifiedField {

    private final TextView labelView;

    private final TextView timeOfDayTextView;

    private final TextView monDayYearText;

    private final CalendarButton calendarButton;

    /**
     * Baseline for isModified, set by setValue and markClean; it starts at 0.
     */
    private long initialTime;

    /**
     * When true, the pickers and the text use UTC instead of the device time zone.
     */
    private boolean utcFormatter;

    private long dateTime;

    /**
     * Cleared by setEnableEdit; together with enabled it gates both picker dialogs.
     */
    private boolean editable = true;

    private boolean showMonthDayYear = true;

    private boolean enabled = true;

    private TimeChangeListener changeListener;

    private final GregorianCalendar calendar = new GregorianCalendar();


    public MileageRateDateTimeCalendarView(Context context) {
        this(context, null);
    }

    public MileageRateDateTimeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);

        LinearLayout mainPanel = new LinearLayout(context);

        labelView = new AppCompatTextView(context);
        AndroidLayoutUtil.setTextSizeFromDimension(labelView, R.dimen.edit_drive_label_medium);
        AndroidLayoutUtil.setPaddingDips(labelView, 0, 0, 0, 5);
        labelView.setVisibility(GONE);

        timeOfDayTextView = new AppCompatTextView(context);

        LinearLayout timeDatePanel = new LinearLayout(context);
        timeDatePanel.setOrientation(LinearLayout.VERTICAL);
        timeOfDayTextView
                .setMinWidth(AndroidLayoutUtil.toDips(context, 60));
        timeDatePanel.addView(timeOfDayTextView);
        mainPanel.addView(timeDatePanel);

        monDayYearText = new AppCompatTextView(context);
        timeDatePanel.addView(monDayYearText);

        TextView landScapeSpacerA = new AppCompatTextView(context);
        landScapeSpacerA.setText("   ");
        mainPanel.addView(landScapeSpacerA);

        setMinimumWidth(AndroidLayoutUtil.toDips(context, 50));
        calendarButton = new CalendarButton(context);
        mainPanel.addView(calendarButton);

        // Shows the current time until setValue is called. Because initialTime is still 0,
        // isModified reports true until setValue or markClean runs.
        setTime(System.currentTimeMillis());

        /*
         * use the android:title attribute as the label
         */
        if (attrs != null) {
            // Reads the standard android:title attribute, so a layout can set the label without
            // custom attributes; with no title the label stays hidden.
            String title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
            if (title != null) {
                setLabel(title);
            }
        }

        this.addView(labelView);
        this.addView(mainPanel);

        // Passes the guard in setOnClickListener below, which accepts only this listener.
        this.setOnClickListener(timePickerListener);

        calendarButton.setOnClickListener(datePickerListener);

    }

    public void setValue(long value) {
        this.dateTime = value;
        this.initialTime = value;
        setTime(value);
    }

    View.OnClickListener timePickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (editable && enabled)
                showTimePicker();
        }
    };

    View.OnClickListener datePickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (editable && enabled)
                showDatePicker();
        }
    };

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Any listener other than timePickerListener is logged and ignored, so outside code cannot
        // replace the tap-to-edit behaviour.
        if (l != timePickerListener) {
            Syslog.fix("illegal call to click listener");
        } else {
            super.setOnClickListener(l);
        }
    }

    public void setUtcFormatter(boolean utcFormatter) {
        this.utcFormatter = utcFormatter;
        if (this.utcFormatter) {
            this.calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            this.calendar.setTimeZone(TimeZone.getDefault());
        }
        // The button gets the same mode, and the current value is reformatted at once so the text
        // matches the new zone.
        this.calendarButton.setUtcFormatter(this.utcFormatter);
        formatTime(this.dateTime);
    }

    private void formatTime(long time) {
        // The 24-hour preference chooses "HH:mm" (e.g. 14:05) or "hh:mm a" (e.g. 02:05 PM).
        boolean use24Hour = Prop.getBoolean(getContext(),
                "prefLocalUse24HourFormat");

        if (utcFormatter) {

            if (use24Hour) {
                timeOfDayTextView.setText(DateUtil.getUtcFormatter("HH:mm")
                        .format(time));
            } else {
                timeOfDayTextView.setText(DateUtil.getUtcFormatter("hh:mm a")
                        .format(time));
            }
        } else {
            if (use24Hour) {
                timeOfDayTextView.setText(DateUtil.getLocalTimeFormatter(
                        "HH:mm").format(time));
            } else {
                timeOfDayTextView.setText(DateUtil.getLocalTimeFormatter(
                        "hh:mm a").format(time));
            }
        }

        // With the date line turned off, the date view stays in the layout with empty text.
        if (!showMonthDayYear) {
            monDayYearText.setText("");
        } else if (this.utcFormatter) {
            monDayYearText.setText(DateUtil.getUtcFormatter("MMM d, yyyy")
                    .format(time));
        } else {
            monDayYearText.setText(DateUtil.getLocalTimeFormatter(
                    "MMM d, yyyy").format(time));
        }
    }

    public void setTime(long value) {
        this.dateTime = value;
        // Keeps the calendar button and both text lines in step with dateTime. initialTime is not
        // touched, so isModified still compares against the old baseline.
        calendarButton.setTime(value);
        formatTime(value);
    }

    public long getValue() {
        return this.dateTime;
    }

    public void setShowMonthDayYear(boolean showMonthDayYear) {
        this.showMonthDayYear = showMonthDayYear;
        // Re-runs setTime with the unchanged value only to redraw the date line.
        setTime(this.dateTime);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Kept separately so the click listeners can check it; the calendar button is enabled or
        // disabled in step.
        this.enabled = enabled;
        this.calendarButton.setEnabled(enabled);
    }

    public void showDatePicker() {
        // A fresh calendar in UTC or the device zone, set from dateTime, so the picker opens on
        // the date the text shows.
        GregorianCalendar calendar = new GregorianCalendar();

        if (this.utcFormatter) {
            calendar.setTimeZone(DateUtil.getTimeZoneUtc());
        }

        calendar.setTimeInMillis(dateTime);
        int year = calendar.get(GregorianCalendar.YEAR);
        int month = calendar.get(GregorianCalendar.MONTH);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes through
        // unchanged; e.g. March goes in and comes back as 2.
        int day = calendar.get(GregorianCalendar.DATE);

        DatePickerDialog dpd = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m,
                                          int d) {
                        // Replaces only year, month and day; the hour, minute, seconds and
                        // milliseconds of the old value are kept.
                        calendar.set(GregorianCalendar.YEAR, y);
                        calendar.set(GregorianCalendar.MONTH, m);
                        calendar.set(GregorianCalendar.DATE, d);
                        updateTime(calendar.getTimeInMillis());
                    }

                }, year, month, day);
        // disallow selecting future dates
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
        dpd.show();
    }

    public void showTimePicker() {
        GregorianCalendar calendar = new GregorianCalendar();

        if (this.utcFormatter) {
            calendar.setTimeZone(DateUtil.getTimeZoneUtc());
        }

        calendar.setTimeInMillis(dateTime);
        // Reads HOUR_OF_DAY (0 to 23) for the dialog, which always opens in 24-hour mode whatever
        // the preference.
        int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        int minute = calendar.get(GregorianCalendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // Keeps the date and sets the time with seconds and milliseconds zeroed,
                        // so picking 9:30 gives exactly 09:30:00.000 in the chosen zone.
                        calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(GregorianCalendar.MINUTE, minute);
                        calendar.set(GregorianCalendar.SECOND, 0);
                        calendar.set(GregorianCalendar.MILLISECOND, 0);
                        updateTime(calendar.getTimeInMillis());
                    }
                }, hour, minute, true);
        tpd.show();
    }

    /**
     * The display is updated first and the listener told afterwards; a missing listener is only
     * logged, and the view still shows the new time.
     */
    private void updateTime(long time) {
        this.setTime(time);
        if (changeListener == null) {
            Syslog.fix("Change listener was not set");
        } else {
            changeListener.setTime(time);
        }
    }

    public void setChangeListener(TimeChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setLabel(String title) {
        labelView.setText(title);
        // The label stays GONE until a title is given here or through android:title.
        labelView.setVisibility(VISIBLE);

    }

    /**
     * Colours the label and both text lines; the calendar button keeps its own colours.
     */
    public void setTextColor(int colorArg) {
        labelView.setTextColor(colorArg);
        timeOfDayTextView.setTextColor(colorArg);
        monDayYearText.setTextColor(colorArg);

    }

    public void setLabelTextSizePx(int pxArg) {
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxArg);
    }

    @Override
    public boolean isModified() {
        // Any difference in milliseconds counts, including a change made only through setTime.
        return this.dateTime != this.initialTime;
    }

    @Override
    public void setEnableEdit(boolean enable) {
        // Only blocks the picker dialogs; the view and the button stay enabled.
        editable = enable;
    }

    @Override
    public void markClean() {
        this.initialTime = this.dateTime;

    }
}
