/*
 * Provides a read-only date field with a red clear button: tapping the layout or the text opens a
 * date picker, and the clear button resets the value to NO_APPLICABLE_DATE. The value is held in
 * currentValue as epoch milliseconds. formatDisplay renders it in UTC as a long date or N/A, and
 * also stores a yyyy-MM-dd string for getSpecialDate. The picker reads and writes calendar fields
 * in UTC, so the picked day matches the displayed day. No listener is notified of changes; callers
 * read getValue or getSpecialDate.
 */
package com.solvenix.support;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ClearableDateEditText extends LinearLayout implements AttrNamespace {

    /**
     * Value for no date; it is shown as N/A rather than as a formatted date.
     */
    public static final long NO_APPLICABLE_DATE = 0;

    private static final String N_A = "N/A";

    private final AppCompatImageButton cancelButton;

    private EditText textView;

    private long currentValue;

    /**
     * Set by formatDisplay; it stays null until setValue runs or a date is picked.
     */
    private String specialDate;

    public ClearableDateEditText(Context context) {
        this(context, null);
    }

    public ClearableDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);

        textView = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        textView.setSingleLine();
        addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f)); 
        
        // Not focusable, so no keyboard opens; taps reach the click listener, which opens the
        // picker.
        textView.setFocusable(false);
        textView.setHint("tap here to change date");

        cancelButton = new AppCompatImageButton(context, null, android.R.attr.imageButtonStyle);
        
        cancelButton.setImageResource(R.drawable.ic_clearable_search_cancel_text);
        cancelButton.setColorFilter(Color.RED);

        AndroidLayoutUtil.setPaddingDips(cancelButton, 0);
        
        // Do not use default size as this often isn't what you want.
        cancelButton.setMinimumWidth(0);
        cancelButton.setMinimumHeight(0);

        // Remove the default button background.
        cancelButton.setBackground(null);
        
        // 30 is converted through toDips, giving a square button that setCancelButtonSize centres
        // vertically.
        setCancelButtonSize(30);
        
        addView(cancelButton);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBirthDay();
            }
        };
        setOnClickListener(clickListener);
        textView.setOnClickListener(clickListener);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through setValue, so the text becomes N/A and any error is
                // removed.
                setValue(NO_APPLICABLE_DATE);
            }
        });
    }

    public void setCancelButtonSize(int sp) {
        int px = AndroidLayoutUtil.toDips(getContext(), sp);
        LayoutParams layoutParams = new LayoutParams(px, px);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        cancelButton.setLayoutParams(layoutParams);
    }

    public void setValue(long value) {
        currentValue = value;
        formatDisplay();
    }

    private void formatDisplay() {
        final SimpleDateFormat reverseFormatter = DateUtil.getUtcFormatter("yyyy-MM-dd");
        // Computed before the N/A check, so for NO_APPLICABLE_DATE it holds the date of epoch 0
        // rather than an empty value.
        specialDate = reverseFormatter.format(currentValue);

        if (currentValue == NO_APPLICABLE_DATE) {
            textView.setText(N_A);
        } else {
            // Shows the full month name, the day without padding, a comma and the four-digit year,
            // all in UTC.
            final SimpleDateFormat format = DateUtil.getUtcFormatter("MMMM d, yyyy");
            textView.setText(format.format(currentValue));
        }
        // Removes any error previously set on the text field after each display update.
        textView.setError(null);
    }

    public double getValue() {
        return currentValue;
    }

    private void changeBirthDay() {
        // Fields are read and set in UTC, matching the display. From 0, the picker opens on the
        // UTC date of the epoch.
        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(currentValue);

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Keeps the time of day from the previous value, since the calendar was started
                // from currentValue.
                currentValue = calendar.getTimeInMillis();
                formatDisplay();
            }
        };
        
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                dateSetListener, year, month, day);
        // Dates after today cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    public String getSpecialDate() {
        return specialDate;
    }
}
