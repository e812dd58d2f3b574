/*
 * Draws a LinearLayout inside a rounded border by keeping one GradientDrawable with a transparent
 * fill as its background and restyling it through the setters. Width, color and radius are
 * converted with AndroidLayoutUtil.toDips. The constructor applies a width of 1 and a radius of 5,
 * then overrides the radius and color from res-auto XML attributes when they are present.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvenix.util.StringUtil;

public class BorderLinearLayout extends LinearLayout implements AttrNamespace {
    public static final String CORNER_RADIUS = "cornerRadius";
    public static final String BORDER_COLOR = "borderColor";
    /**
     * This is the view's background. setStroke takes width and color together, so both are kept in
     * fields and each setter passes the stored value of the other.
     */
    private GradientDrawable borderDrawable = new GradientDrawable();
    private int borderWidth = 2;
    private int borderColor = Color.GREEN;


    public BorderLinearLayout(Context context) {
        this(context, null);
    }

    public BorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderDrawable.setColor(Color.TRANSPARENT);
        setBackground(borderDrawable);
        setBorderWidth(1);
        setCornerRadius(5);

        // Each attribute is applied only when its raw value is non-empty, so unset attributes keep
        // the defaults set above.
        if(attrs != null) {
            if (!StringUtil.isEmpty(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", CORNER_RADIUS))) {
                setCornerRadius(attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", CORNER_RADIUS, 0));
            }

            if (!StringUtil.isEmpty(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", BORDER_COLOR))) {
                setBorderColor(attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", BORDER_COLOR, 0));
            }
        }
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        borderDrawable.setStroke(AndroidLayoutUtil.toDips(getContext(), this.borderWidth), this.borderColor);
    }

    public void setBorderWidth(int width) {
        this.borderWidth = width;
        borderDrawable.setStroke(AndroidLayoutUtil.toDips(getContext(), this.borderWidth), this.borderColor);
    }

    public void setCornerRadius(int cornerRadiusDips) {
        cornerRadiusDips = AndroidLayoutUtil.toDips(getContext(), cornerRadiusDips);
        borderDrawable.setCornerRadius(cornerRadiusDips);
    }
}
