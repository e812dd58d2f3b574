/*
 * Displays a distance stored in miles as right-aligned text in miles or kilometres, chosen from
 * the prefUseImperialUnits setting on each setValue call, and keeps the raw value for getValue.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.util.UserUtil;

import java.util.Locale;

/**
 * An element in the vehicle profile drive list view that keeps track of its internal value and sets the text
 */
public class VehicleProfileListViewOdometer extends LinearLayout implements AttrNamespace
{
    private TextView textView;
    private double currentValue;

    public VehicleProfileListViewOdometer(Context context)
    {
        this(context, null);
    }

    public VehicleProfileListViewOdometer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOrientation(VERTICAL);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        textView.setGravity(Gravity.END);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isInEditMode())
        {
            setValue(2.3450);
        }
    }

    public void setValue(double value)
    {
        String distanceText;
        // The setting is read on every call, so a unit change shows only at the next setValue.
        boolean useImperialUnits = Prop.getBoolean(getContext(), "prefUseImperialUnits");

        if (useImperialUnits)
        {
            // "%05.1f" pads with zeros to at least five characters and one decimal, so 2.345 reads
            // "002.3 mi"; a value such as 12345.6 is wider and shown in full.
            distanceText = String.format(Locale.US, "%05.1f", value) + " mi";
        }
        else
        {
            // The value is treated as miles and converted before formatting, using the same
            // pattern.
            distanceText = String.format(Locale.US, "%05.1f", UserUtil.milesToKm(value)) + " km";
        }

        textView.setText(distanceText);
        // Keeps the value as given in miles, whichever unit was displayed.
        currentValue = value;
    }

    public double getValue() {
        return currentValue;
    }

}
