/*
 * Shows an odometer reading right-aligned on one line, stored as given and displayed in miles or
 * kilometres according to the prefUseImperialUnits preference.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.milesfortax.R;
import com.solvenix.util.UserUtil;

import java.util.Locale;

/**
 * Single line display of an odometer reading.
 * Layout:
 * <pre>
 *     86457.3
 *
 * </pre>
 */
public class DriveListViewOdometer extends LinearLayout implements AttrNamespace {

    private TextView textView;
    private double currentValue;

    public DriveListViewOdometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        textView.setGravity(Gravity.END);
        AndroidLayoutUtil.setTextSizeFromDimension(textView, R.dimen.edit_drive_label_small);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (isInEditMode()) {
            setValue(2.345);
        }
    }

    public DriveListViewOdometer(Context context) {
        this(context, null);
    }

    /**
     * The value is taken as miles. With imperial units off it is converted with UserUtil.milesToKm
     * for display only, while currentValue keeps the unconverted number. The preference is read on
     * each call, so a later unit change shows only after setValue runs again.
     */
    public void setValue(double odometer) {
        String displayValue;
        boolean imperial = Prop.getBoolean(getContext(), "prefUseImperialUnits");
        if (imperial) {
            // %05.1f keeps one decimal and zero-pads to five characters: 2.345 shows as 002.3,
            // while 86457.3 is already longer than five and shows unchanged.
            displayValue = String.format(Locale.US, "%05.1f", odometer);
        } else {
            displayValue = String.format(Locale.US, "%05.1f", UserUtil.milesToKm(odometer));
        }
        textView.setText(displayValue);
        currentValue = odometer;
    }

    public double getValue() {
        return currentValue;
    }
}
