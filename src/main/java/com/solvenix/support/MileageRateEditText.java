/*
 * An uppercase, single-line text field that tracks whether its value has changed since setValue or
 * markClean, and can require an exact length. An internal focus listener clears any error, shows
 * errorMessage when the length differs from the expected count, and otherwise forwards the event
 * to the listener given through setOnFocusChangeListener. setAlphaOrLetterOnly adds an input
 * filter that keeps only letters and digits, uppercased.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.solvenix.milesfortax.R;
import com.solvenix.util.StringUtil;

public class MileageRateEditText extends AppCompatEditText implements
        ModifiedField {

    private View.OnFocusChangeListener listener;

    private int expectedCount;

    private String errorMessage;

    private String originalValue;

    public MileageRateEditText(Context context) {
        this(context, null);
    }

    public MileageRateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSingleLine();
        AndroidLayoutUtil.setTextSizeFromDimension(this, R.dimen.edit_drive_label_medium);

        // show an error when the text does not have the expected length
        super.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Clears the previous error on every focus change, whether entering or leaving.
                setError(null);

                // A count of 0 or less turns the check off. When the length is wrong, the error is
                // shown and the outside listener is not called; e.g. with 17 expected, "ABC"
                // fails.
                if (expectedCount > 0) {
                    if (getText().toString().length() != expectedCount) {
                        setError(errorMessage);
                        return;
                    }
                }

                if (listener != null)
                    listener.onFocusChange(view, hasFocus);
            }
        });


    }

    public void setAlphaOrLetterOnly() {
        addFilter(new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                StringBuilder builder = new StringBuilder();

                // Walks only the inserted range, uppercasing each character and dropping anything
                // that is not a letter or digit; e.g. typing "ab-1" inserts "AB1".
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    c = Character.toUpperCase(c);
                    if (Character.isLetterOrDigit(c)) {
                        builder.append(c);
                    }
                }

                // Return the filtered text
                return builder;
            }
        });

    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Stored rather than registered, so the internal length check stays installed and runs
        // first.
        this.listener = l;
    }

    public void setExpect(int expect, String errorMessage) {
        this.expectedCount = expect;
        this.errorMessage = errorMessage;
    }

    private void addFilter(InputFilter filter) {
        // Copies the existing filters and appends the new one, so filters set earlier keep
        // working.
        InputFilter[] vehicleFilters = getFilters();
        InputFilter[] dsNewArray = new InputFilter[vehicleFilters.length + 1];
        System.arraycopy(vehicleFilters, 0, dsNewArray, 0, vehicleFilters.length);
        dsNewArray[dsNewArray.length - 1] = filter;
        this.setFilters(dsNewArray);
    }

    public void setValue(String text) {
        if (text != null) {
            // Stored and shown uppercased, so setValue("abc") makes "ABC" the baseline; null stays
            // null.
            text = text.toUpperCase();
        }
        originalValue = text;
        super.setText(text);

    }

    public String getValue() {
        return this.getText().toString().toUpperCase();
    }

    @Override
    public boolean isModified() {
        // Both sides are uppercase, so a difference in letter case alone never counts as modified.
        return !StringUtil.isEquals(originalValue, getValue());
    }

    @Override
    public void setEnableEdit(boolean enable) {
        // Disables the whole field rather than only blocking input.
        setEnabled(enable);
    }

    @Override
    public void markClean() {
        this.originalValue = getValue();
    }

    @Override
    public String toString() {
        return this.getValue() + " modified=" + isModified();
    }

}
