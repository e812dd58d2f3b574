/*
 * A horizontal layout that acts as a flat button: an icon followed by a text label. It copies the
 * text colour, text size and, when attributes are given, the text from an AppCompatButton built
 * from the same attributes, so XML button styling carries over. A drawableLeft resource becomes
 * the icon. Outside the layout editor the background is a ripple drawable from
 * ContentViewAnimator; in the editor an empty label shows SAMPLE instead.
 */
package com.solvenix.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.support.AttrNamespace;
import com.solvenix.support.MyAppTextView;
import com.solvenix.util.StringUtil;

public class RippleTransparentButton extends LinearLayout implements AttrNamespace {

    @FutureImplementation("unused")
    public static final int LEFT = 0;
    @FutureImplementation("unused")
    public static final int TOP = 1;
    @FutureImplementation("unused")
    public static final int RIGHT = 2;
    @FutureImplementation("unused")
    public static final int BOTTOM = 3;

    private final MyAppTextView textView;
    private final ImageView iconImage;

    public RippleTransparentButton(Context context) {
        this(context, null);

    }

    public RippleTransparentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        iconImage = new AppCompatImageView(context);
        textView = new MyAppTextView(context);

        // This button is never added to the layout; it only resolves the style values read below.
        Button button = new AppCompatButton(context, attrs);
        setTextColor(button.getCurrentTextColor());
        // Outside edit mode this is replaced by the ripple background set at the end of the
        // constructor.
        setBackgroundColor(Color.TRANSPARENT);
        // The button reports its size in pixels, so COMPLEX_UNIT_PX applies it without scaling it
        // again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize());
        if (attrs != null) {
            textView.setText(button.getText());
            // A missing attribute yields the default 0; both 0 and -1 are treated as no icon.
            final int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "drawableLeft", 0);
            if (resId != 0 && resId != -1) {
                setImageResource(resId);
            }

        }
        // The icon is added first, so it sits left of the text in the horizontal row.
        addView(iconImage);
        addView(textView);
        if (isInEditMode()) {
            if (StringUtil.isEmpty(getText().toString())) {
                setText(SAMPLE);
            }
        } else {
            setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
        }
    }

    public static final String SAMPLE = "Sample";

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setImageResource(int resId) {
        try {
            // Exceptions from loading the resource are logged instead of being thrown to the
            // caller.
            iconImage.setImageResource(resId);
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    private void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
