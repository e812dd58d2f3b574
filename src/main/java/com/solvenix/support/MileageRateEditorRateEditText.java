/*
 * Shows a rate-per-mile value as an editable decimal field with a currency label beside it,
 * converting to per-kilometre for display when metric is chosen. The stored rate is always per
 * mile: formatDisplay divides by UserUtil.milesToKm(1.0D) for metric, and the constructor's text
 * listener multiplies typed text back by the same factor. Every TextChangeListener, including that
 * internal one, lives in the watchers list and is detached around programmatic redraws in
 * setValue, setUseImperial and on focus loss, so listeners see only user edits. isModified
 * compares the rate with the baseline saved by markClean, which setValue calls.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class MileageRateEditorRateEditText extends LinearLayout implements AttrNamespace, ModifiedField {
    public static final String USD = " USD";
    /** preparation for rendering the edit text so that it is large enough for different monetary values */
    private static final String SIZING_TEXT = "8888.0000";


    @Override
    public void setEnableEdit(boolean status) {
        // TODO "setEnableEdit" not implemented
    }

    private EditText textField;
    /**
     * Baseline for isModified; only markClean writes it, and setValue calls markClean.
     */
    private double originalValue;
    private TextView currencyCodeTextView;
    /**
     * Always per mile, whatever the display unit; only the text shown is converted.
     */
    private double ratePerMile;

    /**
     *
     * @param digits - number of digits past decimal places
     */
    public void setPrecision(int digits) {
        this.digits = digits;
    }

    // We expect a single TextWatcher, but we must be prepared to handle multiple TextWatcher instances.
    private List<TextChangeListener> watchers = new ArrayList<TextChangeListener>();
    /**
     * Decimal places used in the "%.<digits>f" format, so the default 3 shows a zero rate as
     * "0.000".
     */
    private int digits = 3;

    private boolean useImperial = true;

    public MileageRateEditorRateEditText(Context context) {
        this(context, null);
    }
    public MileageRateEditorRateEditText(Context context, AttributeSet attributes) {
        super(context, attributes);
        textField = AndroidLayoutUtil.createAppCompatEditText(context, attributes);
        textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textField.setGravity(Gravity.END);

        // The wide sample text is measured unfocused, and the resulting width is fixed in the
        // layout params below, so later values up to nine characters fit without resizing the
        // field.
        textField.setText(SIZING_TEXT);
        // measure the size without the field being focused.
        textField.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int desiredWidth = textField.getMeasuredWidth();
        currencyCodeTextView = AndroidLayoutUtil.createAppCompatTextView(context, attributes);
        addView(textField, new LinearLayout.LayoutParams(
                desiredWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        currencyCodeTextView.setText(USD);
        // Clearing here fires nothing, because the watchers list is still empty until the listener
        // is added at the end of the constructor.
        textField.setText("");
        addView(currencyCodeTextView);
        // Draws the initial "0.000" and makes zero the clean baseline.
        setValue(0.0);
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the field, watchers are detached while the text is normalised (for
                // example "1.5" becomes "1.500" with three digits), so normalising does not count
                // as an edit.
                if (hasFocus == false) {
                    removeWatchers();

                    formatDisplay();

                    addWatchers();
                } else {
                    // On entering the field, a zero value is cleared so the user does not have to
                    // delete "0.000" before typing.
                    if (getValue() == 0.0) {
                        textField.setText("");

                    }
                }
            }
        });
        // Added through this class's own method, so it joins the watchers list and is detached
        // with the others during programmatic redraws; that keeps formatted text from being parsed
        // back into the rate.
        this.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                if (useImperial) {
                    ratePerMile = DataParser.parseDouble(getText()); // convert Imperial
                }
                else {
                    // Inverse of the division in formatDisplay: a typed per-km figure times the
                    // factor from milesToKm(1.0D) gives the stored per-mile rate.
                    ratePerMile = DataParser.parseDouble(getText()) * UserUtil.milesToKm(1.0D); // convert Metric
                }

            }
        });

    }

    /**
     * Sets the rate from code without notifying listeners and makes it the new clean baseline, so
     * isModified is false afterwards.
     */
    public void setValue(double ratePerMile) {
        removeWatchers();
        this.ratePerMile = ratePerMile;
        formatDisplay();
        addWatchers();
        markClean();

    }

    private void addWatchers() {
        for(TextWatcher watcher : watchers) {
            textField.addTextChangedListener(watcher);
        }
    }

    private void removeWatchers() {
        for(TextWatcher watcher : watchers) {
            textField.removeTextChangedListener(watcher);
        }
    }

    /**
     * Changes only the displayed unit; the stored per-mile rate and the modified state stay the
     * same.
     */
    public void setUseImperial(boolean value) {
        removeWatchers();
        useImperial = value;
        formatDisplay();
        addWatchers();
    }

    private void formatDisplay() {
        String format = "%." + digits + "f";
        if (useImperial) {
            textField.setText(String.format(format, getValue()));
        }
        else {
            textField.setText(String.format(format, getValue() / UserUtil.milesToKm(1.0D)));

        }

    }

    /**
     * Exact double comparison, so any change, even one from rounding the text, counts as a
     * modification.
     */
    public boolean isModified() {
        return originalValue != this.ratePerMile;
    }

    public void markClean() {
        originalValue = ratePerMile;
    }

    public double getValue() {
        return ratePerMile;
    }

    private String getText() {
        return textField.getText().toString().trim(); // remove surrounding whitespace.
    }

    public void setCurrencyCode(String code) {
        currencyCodeTextView.setText(code);
    }

    /**
     * Unlike setValue, watchers stay attached, so listeners fire and the internal one reparses the
     * formatted text into the rate. The baseline is also kept, so a different value makes
     * isModified true.
     */
    public void changeValue(double ratePerMile) {
        this.ratePerMile = ratePerMile;
        formatDisplay();

    }

    /**
     * A listener that is not registered is only logged; the removal calls still run and are
     * harmless.
     */
    public void removeTextChangedListener(TextChangeListener textChangeListener) {
        if (watchers.contains(textChangeListener) == false) {
            Syslog.fix("text watcher is not in the list");
        }
        this.watchers.remove(textChangeListener);
        textField.removeTextChangedListener(textChangeListener);
    }

    public void addTextChangedListener(TextChangeListener textChangeListener) {
        this.watchers.add(textChangeListener);
        textField.addTextChangedListener(textChangeListener);
    }

    /**
     * Clears every listener, including the one added in the constructor, so after this call typed
     * text no longer updates the stored rate.
     */
    public void removeTextChangedListeners() {
        for(TextWatcher listener : watchers) {
            textField.removeTextChangedListener(listener);
        }
        watchers.clear();
    }

    @Override
    public String toString() {
        return getText() + " modified=" + isModified();
    }


}
