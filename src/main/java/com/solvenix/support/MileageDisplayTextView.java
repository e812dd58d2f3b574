/*
 * Displays a mileage value with a unit label in a non-editable text view. It stores miles and
 * shows miles or kilometres according to the "prefUseImperialUnits" preference. changeValue
 * converts the value and writes one-decimal text, and getValue parses the text back into miles.
 * setValue also records the text as the baseline that isModified compares against. Focus handling
 * and clearing of zero follow the same rules as MileageDisplay, applied through doFocusChanged.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Display miles and allow to be changed.
 */
public class MileageDisplayTextView extends LinearLayout implements AttrNamespace {
    private TextView unitsTextView;

    private TextView textField;

    private String originalValue;

    public static final String SIZING = "88888.9";

    private List<TextChangeListener> textWatchers = new ArrayList<TextChangeListener>();

    public MileageDisplayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(HORIZONTAL);

        textField = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        textField.setGravity(Gravity.END);
        textField.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // measurements
        textField.setText(SIZING);
        // Sample text measured so the view gets a fixed width with weight 1; the constructor then
        // replaces it with empty text or a zero value.
        textField.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int width = textField.getMeasuredWidth();

        // add the views
        this
                .addView(textField, new LayoutParams(width,
                        LayoutParams.WRAP_CONTENT, 1));

        unitsTextView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        this.addView(unitsTextView);

        // value can be changed on focus change
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    changeValue(getValue());

            }
        });

        // Focus changes are routed to doFocusChanged, which acts only while clearZeroOnFocus is
        // true.
        textField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                doFocusChanged();
            }
        });

        // in edit mode, just initialize the value
        if (isInEditMode()) {
            setValue(0);
        } else {
            textField.setText("");
        }
    }

    private boolean clearZeroOnFocus;

    /**
     * Leaving focus reformats the text via getValue and then changeValue, so "7" becomes "7.0".
     * Gaining focus with a zero value empties the text.
     */
    private void doFocusChanged() {
        // value can be changed on focus change
        if (clearZeroOnFocus)
            if (!textField.hasFocus()) {
                changeValue(getValue());
            } else {
                if (getValue() == 0)
                    textField.setText("");
            }
    }

    /**
     * get the value
     */
    public double getValue() {
        if (StringUtil.isEmpty(getText()))
            return 0;

        if (Prop.getBoolean(getContext(), "prefUseImperialUnits")) {
            return DataParser.parseDouble(getText());
        } else {
            // Metric text holds kilometres and is converted back, so the result is always in
            // miles.
            return UserUtil.kmToMiles(DataParser.parseDouble(getText()));
        }
    }

    /**
     * set the value
     */
    public void setValue(double value) {
        // Unlike MileageDisplay.setValue, no listeners are detached and the cursor is not moved;
        // the formatted text becomes the baseline for isModified.
        changeValue(value);
        originalValue = getText();
    }

    /**
     * change the value
     */
    public void changeValue(double value) {
        String unitString;

        // Negative input only raises a toast; the text and unit label keep their previous values.
        if (value < 0) {
            Toast
                    .makeText(getContext(), "Mileage cannot be negative",
                            Toast.LENGTH_LONG).show();
        } else {
            String text;
            if (Prop.getBoolean(getContext(), "prefUseImperialUnits")) {
                unitString = " mi";
                // Locale.US fixes the decimal separator as a dot; e.g. 3.21 miles shows "3.2" with
                // " mi".
                text = String.format(Locale.US, "%.1f", value);
            } else {
                unitString = " km";
                // Converted to kilometres before formatting, so the shown text is the converted
                // value rounded to one decimal.
                value = UserUtil.milesToKm(value);
                text = String.format(Locale.US, "%.1f", value);

            }
            unitsTextView.setText(unitString);
            textField.setText(text);
        }
    }

    public boolean isModified() {
        // Compares the trimmed current text with the text saved by the last setValue;
        // originalValue stays null until setValue has run.
        return StringUtil.isModified(originalValue, getText());
    }

    public boolean isEmpty() {
        return getText().isEmpty();
    }

    public String getText() {
        return textField.getText().toString().trim();
    }

    public void setEditable(boolean editable) {
        textField.setFocusable(editable);
    }

    public void clear() {
        // Goes through setValue, so zero also becomes the new baseline.
        setValue(0.0);
    }

    /**
     * The replacement is the whole source, lowercased and limited to seven characters; e.g.
     * "ABCDEFGH" becomes "abcdefg".
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < source.length(); i++) {
                char c = source.charAt(i);
                c = Character.toLowerCase(c);
                if (builder.length() < 7) {
                    builder.append(c);
                }
            }

            // Return the filtered text
            return builder.toString();
        }

    };

    @Override
    public String toString() {
        return this.getText() + " modified=" + isModified();
    }

    public void setClearZeroOnFocus(boolean clearZeroOnFocus) {
        this.clearZeroOnFocus = clearZeroOnFocus;
        doFocusChanged();
    }

    public void focus() {
        this.textField.requestFocus();
    }

    /**
     * The body is empty: the baseline changes only through setValue, so this call leaves
     * isModified unaffected.
     */
    public void markClean() {
    }

}
