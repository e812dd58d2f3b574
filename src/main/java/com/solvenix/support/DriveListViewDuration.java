/*
 * Shows a duration as right-aligned, single-line text built by UserUtil.formatDurationMinutes with
 * " mins." appended. The long passed to setValue is kept unchanged as both the current and the
 * saved value. So isModified is false right after setValue, and markClean copies the current value
 * to the saved one.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

public class DriveListViewDuration extends LinearLayout implements AttrNamespace, ModifiedField {
    private TextView textView;
    private long dateTime;
    private long savedDate;

    public DriveListViewDuration(Context context) {
        this(context,null);
    }

    public DriveListViewDuration(Context context, AttributeSet group) {
        super(context, group);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, group);
        textView.setGravity(Gravity.END);
        textView.setSingleLine();
        // Weight 1 lets the text view take the remaining space in the row.
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f
        ));
        if (isInEditMode()) {
            // The preview passes a value made by DateUtil.minutesToMillis(38L), the same kind of
            // value setValue formats.
            setValue(DateUtil.minutesToMillis(38L));
        }
    }

    public void setValue(long l) {
        String mssg = UserUtil.formatDurationMinutes(l);
        mssg += " mins.";
        textView.setText(mssg);
        this.dateTime = l;
        savedDate = l;
    }

    public long getValue(){
        return dateTime;
    }

    public void setHint(String hint) {
        textView.setHint(hint);
    }

    public void setEnableEdit(boolean b) {

    }

    public boolean isModified() {
        return dateTime != savedDate;
    }

    public void markClean() {
        savedDate = dateTime;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
