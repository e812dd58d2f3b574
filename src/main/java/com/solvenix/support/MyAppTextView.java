/*
 * Text view that starts in the theme's regular enabled text colour and switches between the
 * enabled and disabled theme colours when setEnabled is called.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.control.ColorThemes;

public class MyAppTextView extends AppCompatTextView {



    public MyAppTextView(Context context) {
        this(context, null);
    }
    public MyAppTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.setTextColor(ColorThemes.regularEnabledTextColor);
    }

    public static MyAppTextView create(Context myContext, String myLabel) {
        MyAppTextView result = new MyAppTextView(myContext, null);
        result.setText(myLabel);
        return result;
    }

    /**
     * Only the colour changes; super.setEnabled is not called, so the view's own enabled flag
     * keeps its previous value.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setTextColor(ColorThemes.regularEnabledTextColor);
        }
        else {
            setTextColor((ColorThemes.regularDisabledTextColor));
        }
    }
}
