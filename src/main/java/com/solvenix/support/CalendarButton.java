/*
 * Draws a small calendar icon with two text lines over a calendar drawable. By default the lines
 * show month then day; with showYear they show month and day, then year. setTime fills the lines
 * from a millisecond time using local or UTC formatters, and shows ANY over -- for 0 or -1.
 * formatDisplay sets the font sizes, fills the lines with placeholder text and measures them to
 * fix the icon's width. Because setShowYear and setBaseFontSizeSps both call formatDisplay,
 * setTime has to be called after them to show a date again.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;

import java.util.Locale;

/**
 * Simple Calendar icon
 */

public class CalendarButton extends LinearLayout implements AttrNamespace {
    /**
     * Shown on the first line when the time is 0 or -1, which stand for no specific date.
     */
    public static final String ANY_STRING = "ANY";
    private TextView line1;
    private TextView line2;
    /**
     * Stored as given, even for 0 or -1, so getTime returns those values unchanged.
     */
    private long time = System.currentTimeMillis();
    private boolean showYear;
    /**
     * Read only when setTime formats, so a change takes effect at the next setTime call.
     */
    private boolean utcFormatter;
    private int baseFontSizeSps = 14;
    private ImageView calendarImage;
    private LinearLayout calendarImageLayout;

    public CalendarButton(Context context) {
        this(context, null);
    }

    public CalendarButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        calendarImageLayout = new LinearLayout(context);
        calendarImageLayout.setOrientation(VERTICAL);
        line1 = createCenterText(context);
        line1.setTextColor(Color.WHITE);
        line1.setSingleLine();

        calendarImageLayout.addView(line1);
        line2 = createCenterText(context);
        line2.setTextColor(Color.BLACK);
        line2.setSingleLine();
        calendarImageLayout.addView(line2);

        addView(calendarImageLayout);
        calendarImage = new AppCompatImageView(context);
        calendarImage.setImageResource(R.drawable.ic_calendar_button_blue_gray);
        // The image view itself is not added to the layout; its drawable serves as the column
        // background, so setEnabled can tint it and apply it again.
        calendarImageLayout.setBackground(calendarImage.getDrawable());

        if (this.isInEditMode()) {
            // A fixed sample date for the layout editor preview.
            setTime(DateUtil.parseUtcDateString("2017-04-29", 0));
        }

        formatDisplay();
    }

    @NonNull
    private AppCompatTextView createCenterText(Context context) {
        AppCompatTextView line1 = new AppCompatTextView(context);
        line1.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams childParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        childParams.gravity = Gravity.CENTER_HORIZONTAL;
        line1.setLayoutParams(childParams);
        return line1;
    }

    public void setDrawableResId(int drawableResId) {
        calendarImageLayout.setBackgroundResource(drawableResId);
    }


    public void setImageResource(int resId) {
        calendarImageLayout.setBackgroundResource(resId);
    }

    public void setTime(long time) {
        this.time = time;
        // A time of 0 shows ANY over --; any other time, such as a late-April timestamp with
        // showYear off, shows the month, for example APR, over the day, 29.
        if(time == 0 || time == -1) {
            line1.setText(ANY_STRING);
            line2.setText("--");
        }else {
            formatTime(time);
        }
    }

    private void formatTime(long time) {
        if (showYear) {
            if (utcFormatter) {
                // Uppercased with Locale.US, so the case change does not depend on the device's
                // locale rules.
                line1.setText(DateUtil.getUtcFormatter("MMMdd").format(time).toUpperCase(Locale.US));
                line2.setText(DateUtil.getUtcFormatter("yyyy").format(time).toUpperCase(Locale.US));
            } else {
                line1.setText(DateUtil.getLocalTimeFormatter("MMMdd").format(time).toUpperCase(Locale.US));
                line2.setText(DateUtil.getLocalTimeFormatter("yyyy").format(time).toUpperCase(Locale.US));
            }
        } else {
            if (utcFormatter) {
                line1.setText(DateUtil.getUtcFormatter("MMM").format(time).toUpperCase(Locale.US));
                line2.setText(DateUtil.getUtcFormatter("dd").format(time).toUpperCase(Locale.US));
            } else {
                line1.setText(DateUtil.getLocalTimeFormatter("MMM").format(time).toUpperCase(Locale.US));
                line2.setText(DateUtil.getLocalTimeFormatter("dd").format(time).toUpperCase(Locale.US));
            }
        }
    }


    public void setUtcFormatter(boolean utcFormatter) {
        this.utcFormatter = utcFormatter;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        line1.setEnabled(enabled);
        line2.setEnabled(enabled);
        // A grey tint marks the disabled state; the drawable is set as the background again after
        // the filter changes.
        if (!enabled) {
            calendarImage.setColorFilter(Color.GRAY);
        } else {
            calendarImage.clearColorFilter();
        }
        calendarImageLayout.setBackground(calendarImage.getDrawable());
    }

    private void formatDisplay() {
        if (showYear) {
            // Year mode uses a smaller bold first line for month and day and a full-size second
            // line for the year; the default base of 14 gives 9.8sp over 14sp.
            line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSizeSps*.7f);
            line1.setText("MMM88");
            line1.setTypeface(null, Typeface.BOLD);
            line2.setTypeface(null, Typeface.NORMAL);
            line2.setText("8888");
            line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSizeSps);
        } else {
            // Month-day mode uses 0.9 times the base for both lines, 12.6sp for the default 14,
            // with the day in bold.
            line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSizeSps*0.9f);
            line1.setText(" MMM ");
            line1.setTypeface(null, Typeface.NORMAL);
            line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSizeSps*0.9f);
            line2.setTypeface(null, Typeface.BOLD);
            line2.setText("88");

        }

        // size the calendar background to the wider of the two placeholder lines
        line1.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The wider placeholder sets the width. If MMM88 measures 40px and 8888 measures 30px, the
        // icon becomes 40px wide, so real dates of similar width fit without resizing.
        int line1Width = line1.getMeasuredWidth();
        line2.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int line2Width = line2.getMeasuredWidth();
        int width = line1Width > line2Width ? line1Width : line2Width;
        calendarImageLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    public void setShowYear(boolean showYear) {
        this.showYear = showYear;
        formatDisplay();
    }

    /**
     * Resizes both lines relative to the new value and measures the icon width again.
     */
    public void setBaseFontSizeSps(int eachTextFontSizeSps) {
        baseFontSizeSps = eachTextFontSizeSps;
        formatDisplay();
    }
}
