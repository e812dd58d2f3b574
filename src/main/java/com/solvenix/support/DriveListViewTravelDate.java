/*
 * Shows a date-time value as one line of text, formatted by DateUtil.getLocalTimeFormatter with a
 * changeable pattern, and takes part in the modified-field checks. setValue formats and stores the
 * value and resets the saved baseline that isModified and markClean work with.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.util.DateUtil;

/**
 * Single line textview for date and time display.
 */
public class DriveListViewTravelDate extends LinearLayout implements AttrNamespace, ModifiedField {
    private long dateTime;
    private long savedDate;

    private TextView textView;
    /**
     * The default pattern shows only the time followed by a comma, such as 3:05 PM,.
     */
    private String format = "h:mm a,";

    public DriveListViewTravelDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        if (isInEditMode()) {
            setValue(System.currentTimeMillis());
        }
    }

    public DriveListViewTravelDate(Context context) {
        this(context, null);
    }

    public void setValue(long dateTime) {
        // The pattern is applied only here, so setFormat must be called before setValue for a new
        // pattern to show; changing it afterwards does not redraw the text.
        textView.setText(DateUtil.getLocalTimeFormatter(format).format(dateTime));
        this.dateTime = dateTime;
        savedDate = dateTime;
    }

    /**
     * Return the current date value measured from the unix epoch.
     */
    public long getDateTime() {
        return this.dateTime;
    }

    public long getValue() {
        return this.dateTime;
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setHint(String hint) {
        textView.setHint(hint);
    }


    @Override
    public boolean isModified() {
        return dateTime != savedDate;
    }

    @Override
    public void markClean() {
        savedDate = dateTime;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
