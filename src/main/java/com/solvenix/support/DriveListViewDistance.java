/*
 * Shows a distance held in miles as single-line, right-aligned text, in miles or kilometres
 * depending on the prefUseImperialUnits preference. setValue sets both the current and the saved
 * value, so isModified is false right after it.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.util.UserUtil;

import java.util.Locale;

public class DriveListViewDistance extends LinearLayout implements AttrNamespace, ModifiedField {
    private TextView textView;
    private double currentValue;
    private double savedValue;

    public DriveListViewDistance(Context context) {
        this(context, null);
    }

    public DriveListViewDistance(Context context, AttributeSet group) {
        super(context, group);
        setOrientation(VERTICAL);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, group);
        textView.setGravity(Gravity.END);
        textView.setSingleLine();
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (isInEditMode()) {
            setValue(7882.345D);
        }
    }

    public void setValue(double miles) {
        String mssg;
        // The preference is read on every call, so a change of units shows on the next setValue.
        boolean useImperial = Prop.getBoolean(getContext(), "prefUseImperialUnits");
        if (useImperial) {
            // %5.1f pads to five characters with one decimal: 7882.345 gives "7882.3 mi" and 3.0
            // gives "  3.0 mi".
            mssg = String.format(Locale.US, "%5.1f", miles) + " mi";
        } else {
            double km = UserUtil.milesToKm(miles);
            mssg = String.format(Locale.US, "%5.1f", km) + " km";
        }
        textView.setText(mssg);
        // The stored value stays in miles even when kilometres are shown.
        this.currentValue = miles;
        savedValue = miles;
    }

    public double getValue() {
        return currentValue;
    }

    public void setHint(String hint) {
        textView.setHint(hint);
    }

    public void setEnableEdit(boolean b) {
    }

    public boolean isModified() {
        return currentValue != savedValue;
    }

    public void markClean() {
        savedValue = currentValue;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
