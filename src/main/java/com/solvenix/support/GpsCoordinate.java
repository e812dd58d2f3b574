/*
 * Edits one GPS coordinate in a right-aligned decimal text field, shown with six decimal places,
 * and reports whether the text differs from a saved baseline. setValue writes a formatted value
 * and makes it the baseline. It detaches the registered text watchers while it writes, so loading
 * a value neither fires them nor counts as a change. changeValue writes text without touching the
 * baseline or the watchers. The watcher list is kept here so setValue can detach and reattach
 * them.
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

public class GpsCoordinate extends LinearLayout implements AttrNamespace, ModifiedField
{
    private String                       originalValue;
    private String                       stringValue;
    private        EditText              textField;
    private        List<TextChangeListener> watchers = new ArrayList<>();


    public GpsCoordinate(Context context, AttributeSet attrs)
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
        // Minimum width is eight times the text size; with 40 px text the view is at least 320 px
        // wide.
        int minWidth = (int) ((8f * textField.getTextSize()));
        setMinimumWidth(minWidth);
        // Starts at 0, so the baseline is "0.000000" before any watcher can be added.
        setValue(0d);
    }

    public GpsCoordinate(Context context)
    {
        this(context, null);
    }


    public double getValue()
    {
        // Parses the trimmed text, including anything the user typed, through
        // DataParser.parseDouble.
        return DataParser.parseDouble(getText());
    }

    public void setValue(double value)
    {
        for (TextChangeListener watcher : watchers) {
            textField.removeTextChangedListener(watcher);
        }

        changeValue(value);
        // The baseline is the formatted string, so setValue(12.5) stores "12.500000" as both the
        // text and the baseline.
        originalValue=stringValue;
        for (TextChangeListener watcher : watchers) {
            textField.addTextChangedListener(watcher);
        }
    }

    public void removeTextChangedListener(TextChangeListener textWatcher)
    {
        if (!watchers.contains(textWatcher)) {
            Syslog.fix("text watcher is not in the list");
        }
        // An unknown watcher is only logged; removal still goes ahead on both the list and the
        // field.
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
        // Compares the baseline with the text currently in the field, including typed text.
        return StringUtil.isModified(originalValue,getText());
    }

    @Override
    public void markClean()
    {
        // Accepts what is on screen as the new baseline, so isModified is false until the text
        // changes again.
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

    public void changeValue(double value)
    {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; 12.5 becomes
        // "12.500000".
        stringValue = String.format(Locale.US, "%.6f", value);
        textField.setText(stringValue);
    }

    private String getText()
    {
        return textField.getText().toString().trim();
    }

    /**
     * Controls whether the field can take focus, separate from setEnableEdit, which enables or
     * disables it.
     */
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
        // Shows the last formatted value, not text typed since then.
        return stringValue + " modified=" + isModified();
    }
}
