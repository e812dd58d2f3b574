/*
 * Plain button helpers: a Button subclass plus two factories, one for a text label and one for an
 * upper-case label.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class UIButton extends Button implements AttrNamespace
{
    public UIButton(Context context)
    {
        this(context, null);
    }

    public UIButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static UIButton createLabel(Context context, String text)
    {
        UIButton button = new UIButton(context);
        button.setText(text);
        return button;
    }

    /**
     * Returns a framework Button, not a UIButton, styled with the image-button style attribute;
     * the text is upper-cased up front and also through setAllCaps.
     */
    public static Button createAllCapLabel(Context context, String text)
    {
        Button button = new Button(context, null, android.R.attr.imageButtonStyle);
        button.setText(text.toUpperCase());
        button.setAllCaps(true);
        return button;
    }
}
