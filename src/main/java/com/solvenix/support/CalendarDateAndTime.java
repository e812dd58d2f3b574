/*
 * Shows a labelled date-and-time control: a vertical layout holds a label above a button-styled
 * row with a day section (a CalendarButton over a year line) and a time section (a WidgetClockFace
 * over a time line). Every time change goes through setTime, which stores dateTime and refreshes
 * the year and time text, the calendar button and the clock face. While the control is editable,
 * tapping either section opens a platform date or time picker. The picked result flows through
 * updateTime to the TimeChangeListener. setValue and markClean record a baseline in originalTime,
 * so isModified reports edits made after it.
 */
package com.solvenix.support;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarDateAndTime extends LinearLayout 
implements AttrNamespace, ModifiedField {
    
    public static final String SAMPLE_LABEL = "Sample label";
    /**
     * Passed to WidgetClockFace.setSizeSp as the clock face size.
     */
    private static final int DP_CLOCK =35;

    private TextView label;
    private TextView yearTextView;
    private WidgetClockFace clockFace;
    
    private TextView timeOfDayTextView;

    /**
     * Current value in epoch milliseconds; the constructor resets it through setTime, and both
     * pickers read it to choose the date and time they open on.
     */
    private long dateTime = System.currentTimeMillis();

    /**
     * Border stroke colour, transparent by default, so the stroke applied by setBorderWidth and
     * setDrawableBox draws nothing visible unless this changes.
     */
    private int borderColor = Color.TRANSPARENT;

    private int borderWidth = 1;

    /**
     * Shared rounded-rectangle background; setCornerRadius and setBorderWidth only configure it,
     * and it becomes this view's background only when setDrawableBox is called.
     */
    private GradientDrawable boxDrawable = new GradientDrawable();

    /**
     * Remembered by setBackgroundColor so that setDrawableBox can fill the box with the same
     * colour; it stays 0 if no colour was ever set.
     */
    private int backgroundColor;

    /**
     * Read by both section click listeners; when false, taps still arrive but no picker opens.
     * Changed through setEnableEdit.
     */
    private boolean editable = true;

    private TimeChangeListener changeListener;
    
    /**
     * Baseline for isModified. It starts at 0 while the constructor sets dateTime to the current
     * time, so isModified is true until setValue or markClean runs.
     */
    private long originalTime;

    /**
     * When true, the year and time text are formatted in UTC rather than local time; the same flag
     * is forwarded to the calendar button.
     */
    private boolean utcFormatter;

	private CalendarButton calendarButton;
    
    public CalendarDateAndTime(Context context) {
        this(context, null);
    }

    /**
     * Constructs layout by Android
     * @param context
     * @param attrs
     */
    public CalendarDateAndTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        label = new AppCompatTextView(context);
        label.setText(SAMPLE_LABEL);
        
        setOrientation(LinearLayout.VERTICAL);
        addView(label);
        
        // The radius goes onto boxDrawable, which shows only after setDrawableBox installs it as
        // the background.
        setCornerRadius(2);
        
        LinearLayout buttonContainer =new LinearLayout(context);
        
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.BOTTOM);
        
        /*
         * Copy the Button background colour so that the control looks like a button.
         */
        Button buttonExample = new Button(context, attrs);
        buttonContainer.setBackground(buttonExample.getBackground());
        addView(buttonContainer);
        
        LinearLayout daySection = new LinearLayout(context);
        daySection.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.addView(daySection);
        
        // Year line shown under the calendar button; 40 goes through toSps to give its fixed
        // width.
        yearTextView = new MyAppTextView(context);
        
        yearTextView.setLayoutParams(new LayoutParams(AndroidLayoutUtil.toSps(context, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        yearTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        yearTextView.setSingleLine();
        
		calendarButton = new CalendarButton(context);

        daySection.addView(calendarButton);
        daySection.addView(yearTextView);
        
        // Spacer that separates the day section from the time section inside the button row.
        buttonContainer.addView(AndroidLayoutUtil.createLinearSpacer(context, 5, LinearLayout.VERTICAL));
        
        // Time of day section.
        LinearLayout timeOfDay = new LinearLayout(context);
        buttonContainer.addView(timeOfDay);

        timeOfDay.setOrientation(LinearLayout.VERTICAL);
        timeOfDay.setPadding(AndroidLayoutUtil.toDips(context, 10), 0, 0, 0);
        
        clockFace = new WidgetClockFace(context);
        clockFace.setSizeSp(DP_CLOCK);
        // The clock face takes the year text's colour once, here; a later setTextColor call does
        // not change the clock face.
        clockFace.setForegroundColor(yearTextView.getCurrentTextColor());
        
        timeOfDayTextView = new MyAppTextView(context);
        
        timeOfDayTextView.setSingleLine();
        timeOfDayTextView.setLayoutParams(new LayoutParams(AndroidLayoutUtil.toSps(context, 60),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        timeOfDay.addView(clockFace);
        timeOfDay.addView(timeOfDayTextView);

        // Only android:text is read from XML; it becomes the label, and setLabelText hides the
        // label when that text is empty.
        if (attrs != null) {
            setLabelText(AndroidLayoutUtil.getStringResourceValue(getContext(), attrs, "http://schemas.android.com/apk/res/android", "text"));
        }
        
        /*
         * Set up listeners.
         */
        daySection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editable) {
                    showDatePicker();
                }
            }
        });
        
        timeOfDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editable) {
                    showTimePicker();
                }
            }
        });
        
        // Sets a stroke one dip wide, still in the transparent border colour.
        setBorderWidth(AndroidLayoutUtil.toDips(getContext(), 1));
        
        // Sets every display to now, without notifying the listener or touching originalTime.
        setTime(System.currentTimeMillis());
    }

    /* Provide a background color.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Kept so that setDrawableBox can reuse this colour as the box fill.
        backgroundColor = color;
        super.setBackgroundColor(color);
    }
    
    public void setTextColor(int textColor) {
        timeOfDayTextView.setTextColor(textColor);
        label.setTextColor(textColor);
        yearTextView.setTextColor(textColor);
    }
    
    /**
     * The radius of the corners
     * @param radius the radius to use
     */
    public void setCornerRadius(int radius) {
        // The radius is given in dips and converted through AndroidLayoutUtil.toDips before it is
        // applied.
        int corner = AndroidLayoutUtil.toDips(getContext(), radius);
        boxDrawable.setCornerRadius(corner);
    }

    private void setBorderWidth(int width) {
        borderWidth = width;
        boxDrawable.setStroke(borderWidth, borderColor);
    }

    public void setDrawableBox() {
        // Uses a fixed 5-dip radius, replacing whatever setCornerRadius set earlier.
        int cornerRadiusPx = AndroidLayoutUtil.toDips(getContext(), 5);

        boxDrawable.setColor(backgroundColor);
        boxDrawable.setCornerRadius(cornerRadiusPx);        
        boxDrawable.setStroke(borderWidth, borderColor);
        // Replaces this layout's background, so the colour from setBackgroundColor is now drawn as
        // the fill of a rounded, stroked box.
        setBackground(boxDrawable);
    }

    public void setLabelText(String text) {
        label.setText(text);
        // Empty text hides the label with GONE, so it takes no space in the layout.
        if (StringUtil.isEmpty(text)) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the value and indicates it is not modified
     * @param value the value (time in UTC of the modified time)
     */
    public void setValue(long value) {
        // Unlike changeValue, this notifies no listener; markClean then makes this value the
        // baseline, so isModified is false right after.
        setTime(value);
        markClean();
    }
    
    /**
     * Change the time and notify a listener that it has
     * happened.
     * @param value the new time
     */
    public void changeValue(long value) {
        // The listener is notified but the baseline is left alone, so isModified becomes true if
        // the value differs from the last clean value.
        setTime(value);
        if (changeListener != null) {
            changeListener.setTime(value);
        }
    }

    public long getValue() {
        return dateTime;
    }

    private void setTime(long time) {
        // Single update path: the constructor, setValue, changeValue and updateTime all route
        // through here, so the text lines, the calendar button and the clock face stay consistent.
        dateTime = time;
        formatTime(time);
        
        /*
         * Update from time
         */
        calendarButton.setTime(time);
        
        // The clock face gets milliseconds since local midnight whether or not utcFormatter is
        // set.
        long timeOfDay = DateUtil.utcTimeToTimeSinceMidnightLocalTime(time);
        clockFace.setTimeSinceMidnight(timeOfDay);
    }

    /**
     * Update formatter if this has changed
     * @param utcTime <code>true</code> means we will
     * display the time in UTC rather than local time.
     */
    public void setUtcFormatter(boolean utcTime) {
        this.utcFormatter = utcTime;
        calendarButton.setUtcFormatter(utcTime);
        // Re-formats the current value at once, so the text switches time zone without a new
        // setTime.
        formatTime(dateTime);
    }
    
    private void formatTime(long time) {
        // A value that DateUtil.isAnyDateTime accepts shows N/A in both text lines; the calendar
        // button and the clock face still receive it from setTime.
        if (DateUtil.isAnyDateTime(time)) {
            yearTextView.setText("N/A");
            timeOfDayTextView.setText("N/A");
            return;
        } 
        
        SimpleDateFormat yearFormatter;
        SimpleDateFormat timeFormatter;
        // The h:mm a pattern gives 12-hour text with a marker, so 14:05 shows as 2:05 PM.
        if (utcFormatter) {
            yearFormatter =  DateUtil.getUtcFormatter("yyyy");
            timeFormatter =  DateUtil.getUtcFormatter("h:mm a");
        } else {
            yearFormatter = DateUtil.getLocalTimeFormatter("yyyy");
            timeFormatter = DateUtil.getLocalTimeFormatter("h:mm a");
        }
        
        String yearStr = yearFormatter.format(time);
        yearTextView.setText(yearStr);
        String timeOfDay = timeFormatter.format(time);
        timeOfDayTextView.setText(timeOfDay);
    }

    public long getDateTime() {
        return dateTime;
    }

    public void showDatePicker() {

        // The calendar uses the default time zone and starts from dateTime, so the hour, minute
        // and second that the date picker does not set keep their current values.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateTime);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Goes through updateTime so the listener hears about the picked date.
                updateTime(calendar.getTimeInMillis());
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                dateSetListener, year, month, day);
        // Dates after today cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    public void showTimePicker() {
        // Starts from dateTime, so the date part is kept when only the hour and minute are picked.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed so the result is a whole minute; for
                // example, 10:15:42.500 picked as 10:20 becomes 10:20:00.000.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long newDateTime = calendar.getTimeInMillis();
                updateTime(newDateTime);
            }
        };

        // The final true asks the dialog for 24-hour mode.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                timeSetListener, hour, minute, true);
        // A label of "Start" gives the dialog title "Start Time".
        timePickerDialog.setTitle(label.getText() + " Time");

        timePickerDialog.show();

    }

    private void updateTime(long newDateTime) {
        setTime(newDateTime);
        if (changeListener == null) {
            // Without a listener the change stays in this view only and is reported through
            // Syslog.fix.
            Syslog.fix("Change listener was not set");
        } else {
            changeListener.setTime(newDateTime);
        }
    }

    public void setTimeChangeListener(TimeChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public boolean isModified() {
        // Exact millisecond comparison, so picking the same date and time again counts as
        // unmodified.
        return originalTime != dateTime;
    }

    @Override
    public void markClean() {
        originalTime = dateTime;
    }

    @Override
    public void setEnableEdit(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String toString() {
        // Pairs the DateUtil-formatted value with the modified flag.
        return DateUtil.formatDateAndTime(dateTime)
                + " modified=" + isModified();
    }
}
