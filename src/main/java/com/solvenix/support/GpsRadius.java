/*
 * Edits a GPS radius as a whole number in a right-aligned decimal text field, and tracks whether
 * the text differs from a saved baseline. setValue rounds the value to no decimals and makes it
 * the baseline. It keeps the registered text watchers detached while it writes, so loading a value
 * neither fires them nor marks the field modified. changeValue writes through the watchers without
 * moving the baseline, and markClean accepts the current text as the baseline.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsRadius extends LinearLayout implements AttrNamespace, ModifiedField
{
    private String         originalValue;
    private String         stringValue;
    private EditText       textField;
    private List<TextChangeListener> watchers = new ArrayList<>();


    public GpsRadius(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);

        /*
         * Numbers aligned right by default
         */
        textField.setGravity(Gravity.END);
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        textField.setInputType(inputType);
        LayoutParams childlp =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        addView(textField, childlp);
        // The initial 0 gives a baseline of "0" before any watcher is added.
        setValue(0.0f);
    }

    public GpsRadius(Context context)
    {
        this(context, null);
    }


    public float getValue()
    {
        // Reads the trimmed text, so typed input counts; parsing is left to DataParser.parseFloat.
        return DataParser.parseFloat(getText());
    }


    public void setValue(float value)
    {
        for (TextChangeListener watcher : watchers) {
            textField.removeTextChangedListener(watcher);
        }
        changeValue(value);
        // The baseline is the rounded string, so setValue(12.6f) stores "13" as both the text and
        // the baseline.
        originalValue = stringValue;
        for (TextChangeListener watcher : watchers) {
            textField.addTextChangedListener(watcher);
        }
    }

    public void removeTextChangedListener(TextChangeListener textWatcher)
    {
        if (!watchers.contains(textWatcher)) {
            Syslog.fix("text watcher is not in the list");
        }
        // An unknown watcher is only logged; it is still removed from both the list and the field.
        watchers.remove(textWatcher);
        textField.removeTextChangedListener(textWatcher);
    }

    public void addTextChangedListener(TextChangeListener after)
    {
        watchers.add(after);
        textField.addTextChangedListener(after);
    }

    public void setFocusOrChangeListener(Runnable changeListener)
    {
    }

    @Override
    public boolean isModified()
    {
        // Compares against the current field text, so typing in the field is reflected here.
        return StringUtil.isModified(originalValue,getText());
    }

    @Override
    public void markClean()
    {
        originalValue = getText();
    }

    @Override
    public void setEnableEdit(boolean enableEdit)
    {
        textField.setEnabled(enableEdit);
    }

    public boolean isEmpty()
    {
        return getText().isEmpty();
    }

    public void changeValue(float value)
    {
        // No decimals are kept, so 12.6 is shown as "13"; Locale.US fixes the formatting whatever
        // the device locale.
        stringValue = String.format(Locale.US, "%.0f", value);
        textField.setText(stringValue);
    }

    /**
     * Returns the trimmed field text that getValue, isEmpty and isModified all use.
     */
    public String getText()
    {
        return textField.getText().toString().trim();
    }

    public void setEditable(boolean focusable)
    {
        textField.setFocusable(focusable);
    }

    public void clear()
    {
        setValue(0);
    }

    @Override
    public String toString() {
        // Uses the last formatted value rather than any text typed since.
        return stringValue + " modified=" + isModified();
    }
}
