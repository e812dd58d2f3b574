package com.solvenix.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

/**
 * Check box with its label first and the box after it, at the end of the view.
 */
public class ReverseCheckBox extends AppCompatCheckBox {

    public ReverseCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The box drawable keeps following the checked state as an end compound drawable.
        Drawable box = CompoundButtonCompat.getButtonDrawable(this);
        setButtonDrawable(null);
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, box, null);
    }
}
