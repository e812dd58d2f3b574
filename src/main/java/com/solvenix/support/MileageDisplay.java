/*
 * Shows a mileage value next to a unit label and lets the user edit it. Callers always deal in
 * miles, while the text shows miles or kilometres according to the "prefUseImperialUnits"
 * preference. setValue and changeValue convert miles to the display unit and write one-decimal
 * text, and getValue parses the text back into miles. setValue also records the text as the
 * baseline for isModified and markClean, and keeps registered TextChangeListeners from seeing its
 * own edits. While clearZeroOnFocus is set, entering the field clears a zero and leaving it
 * reformats the text.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvenix.log.Syslog;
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
public class MileageDisplay extends LinearLayout implements AttrNamespace,
        ModifiedDecimalField {
    private TextView unitsTextView;

    private EditText textField;

    private String originalValue;

    /**
     * Seven-character sample text measured in the constructor to fix the field's width.
     */
    public static final String SIZING = "88888.9";

    public MileageDisplay(Context context) {
        this(context, null);
    }

    private String unitString;

    /**
     * Listeners registered through addTextChangedListener, kept here so setValue can detach and
     * reattach them around programmatic text changes.
     */
    private List<TextChangeListener> textWatchers = new ArrayList<TextChangeListener>();

    public MileageDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(HORIZONTAL);

        textField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        textField.setGravity(Gravity.END);
        textField.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        unitsTextView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);

        // measurements
        textField.setText(SIZING);
        // Measured with the sample text in place; the width found becomes the field's fixed width
        // with layout weight 1, and the sample is replaced further down.
        textField.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int width = textField.getMeasuredWidth();

        // add the views
        this
                .addView(textField, new LayoutParams(width,
                        LayoutParams.WRAP_CONTENT, 1));
        this.addView(unitsTextView);

        // value can be changed on focus change
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    changeValue(getValue());

            }
        });

        // Focus changes go through doFocusChanged, which does nothing unless clearZeroOnFocus is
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
     * Leaving focus round-trips the text through getValue and changeValue, so it is normalized to
     * one decimal: "12" becomes "12.0" and empty text becomes "0.0". Gaining focus with a value of
     * 0 empties the field so the user can type without deleting the zero first.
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

        // Imperial text is already in miles; metric text holds kilometres and is converted back,
        // so callers always get miles.
        if (Prop.getBoolean(getContext(), "prefUseImperialUnits")) {
            return DataParser.parseDouble(getText());
        } else {
            return UserUtil.kmToMiles(DataParser.parseDouble(getText()));
        }
    }

    /**
     * set the value
     */
    @Override
    public void setValue(double value) {
        // Detaches the registered listeners so the text written by changeValue does not reach them
        // as a user edit.
        for (TextChangeListener textWatcher : textWatchers) {
            textField.removeTextChangedListener(textWatcher);
        }
        changeValue(value);
        // Moves the cursor to the end of the new text and takes that text as the unmodified
        // baseline.
        textField.setSelection(getText().length());
        originalValue = getText();

        for (TextChangeListener textWatcher : textWatchers) {
            textField.addTextChangedListener(textWatcher);
        }
    }

    public void removeTextChangedListener(TextChangeListener listener) {
        if (!this.textWatchers.contains(listener))
            Syslog.fix("text watcher is not in the list");
        this.textWatchers.remove(listener);
        textField.removeTextChangedListener(listener);
    }

    public void addTextChangedListener(TextChangeListener listener) {
        this.textWatchers.add(listener);
        textField.addTextChangedListener(listener);
    }

    /**
     * change the value
     */
    public void changeValue(double value) {
        // A negative value only shows a toast and leaves both the text and the unit label
        // unchanged.
        if (value < 0) {
            Toast
                    .makeText(getContext(), "Mileage cannot be negative",
                            Toast.LENGTH_LONG).show();
        } else {
            String text;
            if (Prop.getBoolean(getContext(), "prefUseImperialUnits")) {
                unitString = " mi";
                // Locale.US forces a dot as the decimal separator whatever the device locale; e.g.
                // 12.34 miles shows "12.3" with " mi".
                text = String.format(Locale.US, "%.1f", value);
            } else {
                unitString = " km";
                // The miles value is converted to kilometres before formatting, so reading it back
                // through getValue can differ from the input by the one-decimal rounding.
                value = UserUtil.milesToKm(value);
                text = String.format(Locale.US, "%.1f", value);

            }
            unitsTextView.setText(unitString);
            textField.setText(text);
        }
    }

    @Override
    public boolean isModified() {
        // Compares the trimmed current text with the baseline recorded by setValue or markClean.
        return StringUtil.isModified(originalValue, getText());
    }

    @Override
    public void markClean() {
        originalValue = getText();
    }

    @Override
    public void setEnableEdit(boolean enable) {
        textField.setEnabled(enable);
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
        // Resets to zero through setValue, which also makes zero the unmodified baseline.
        setValue(0.0);
    }

    public void removeTextChangedListeners() {
        // Unlike removeTextChangedListener, drops every registered listener at once and empties
        // the list.
        for (TextWatcher watcher : textWatchers) {
            textField.removeTextChangedListener(watcher);
        }
        textWatchers.clear();
    }

    /**
     * Builds the replacement from the whole source, lowercased and cut to its first seven
     * characters (the length of SIZING); e.g. inserting "12345678" yields "1234567".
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
        // Applies the new mode at once, so a field that already has focus and shows zero is
        // emptied immediately.
        doFocusChanged();
    }

    public void focus() {
        this.textField.requestFocus();
    }

}
