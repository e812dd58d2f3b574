/*
 * Edits a mileage rate as decimal text, with a currency code label beside it. Values are shown
 * with a fixed number of decimals. setValue detaches the registered watchers, formats the text,
 * moves the cursor to the end and records the text as the baseline, then reattaches the watchers.
 * isModified compares the trimmed text with that baseline as text, so "0.5" and "0.500" count as
 * different. Focus changes clear a zero value when the field is entered and reformat the text when
 * the field is left.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EditDriveMileageRateEdit
        extends LinearLayout implements AttrNamespace, ModifiedField {
    private EditText textField;

    /**
     * Only watchers registered through this class are tracked, which lets setValue detach them
     * while it rewrites the text.
     */
    private List<TextChangeListener> watchers = new ArrayList<>();
    private String originalValue;
    /**
     * Number of decimals shown; 3 shows 0.25 as "0.250".
     */
    private int digits = 3;
    private TextView currencyCodeTextView;

    public EditDriveMileageRateEdit(Context context) {
        this(context, null);
    }

    public EditDriveMileageRateEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        /* build up the layout */
        textField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textField.setGravity(Gravity.END);
        textField.setText("");

        currencyCodeTextView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);

        addView(textField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // The label starts with the code stored in preferences; setValue and setCurrencyCode can
        // replace it.
        currencyCodeTextView.setText(Prop.getString(context, "prefLocalDisplayCurrencyCode"));
        addView(currencyCodeTextView);

        /* set up default display */
        setValue(0.0d);

        /* make sure the display is all initialized before adding listeners */

        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Leaving the field reformats the parsed text, so "1.2" becomes "1.200". This
                // happens with watchers attached and does not move the baseline. Entering a field
                // whose value is zero empties it for typing.
                if (!b) {
                    formatDisplay(getValue());
                } else if (getValue() == 0.0d) textField.setText("");
            }
        });
    }

    public void setValue(double globalValue,
            String valueCurrencyCode) {
        // An empty code leaves the current label as it is.
        if (!StringUtil.isEmpty(valueCurrencyCode))
            currencyCodeTextView.setText(valueCurrencyCode);

        setValue(globalValue);
    }

    /**
     * Because the baseline is taken from the reformatted text, isModified is false right after
     * this call.
     */
    public void setValue(double value) {
        for (TextChangeListener listener : watchers)
            textField.removeTextChangedListener(listener);

        formatDisplay(value);
        // move cursor to the right end of the displayed text
        textField.setSelection(getText().length());
        // Set the original value for use in determining if the value of the field has changed
        originalValue = getText();

        for (TextChangeListener listener : watchers)
            textField.addTextChangedListener(listener);
    }

    private void formatDisplay(double value) {
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        String format = "%." + digits + "f";
        textField.setText(String.format(format, value));
    }

    public boolean isModified() {
        return !StringUtil.stringEquals(originalValue, getText());
    }

    public void markClean() {
        originalValue = getText();
    }

    @Override
    public void setEnableEdit(boolean enable) { }

    /**
     * Affects only later formatting; the text already shown is not changed.
     */
    public void setPrecision(int digits) {
        this.digits = digits;
    }

    public double getValue() {
        return DataParser.parseDouble(getText());
    }

    public String getText() {
        return textField.getText().toString().trim();
    }

    public void setCurrencyCode(String currencyCode) {
        currencyCodeTextView.setText(currencyCode);
    }

    public String getCurrencyCode() {
        return currencyCodeTextView.getText().toString();
    }

    /**
     * Unlike setValue, watchers stay attached and the baseline is not updated, so this counts as a
     * user-visible change.
     */
    public void changeValue(double value) {
        formatDisplay(value);
    }

    public void removeTextChangedListener(TextChangeListener listener) {
        // Logs when the watcher was never registered, but still removes it from the text field.
        if (!watchers.contains(listener)) Syslog.fix("text watcher is not in the list");
        watchers.remove(listener);
        textField.removeTextChangedListener(listener);
    }

    public void addTextChangedListener(TextChangeListener listener) {
        watchers.add(listener);
        textField.addTextChangedListener(listener);
    }

    public void removeTextChangedListeners() {
        for (TextWatcher listener : watchers)
            textField.removeTextChangedListener(listener);
        watchers.clear();
    }

    public String toString() {
        return getText() + " modified=" + isModified();
    }
}
