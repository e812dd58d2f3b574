/*
 * A duration entry field: a single-line edit sized to fit a sample string, followed by a fixed "
 * minutes" label. Typed text is filtered to digits, signs, point, spaces and unit letters, and
 * each edit reparses it into durationMs. On every focus change the value is checked against a 0–24
 * h range and, when valid, rewritten in canonical form through setValue. setValue detaches the
 * internal watcher and the registered listeners while it writes, so neither reacts to that text.
 * It then records the text as the baseline that isModified compares against.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DriveDurationEdit extends LinearLayout implements AttrNamespace, ModifiedField {
    private String originalString;
    /**
     * Set by processInput and reset by markClean; checkError only flags a negative duration once
     * the text has been parsed since the last markClean.
     */
    private boolean textChanged = false;
    /**
     * Milliseconds; recomputed from the whole text by processInput, or assigned directly by
     * changeValue.
     */
    private long durationMs;
    /**
     * When set by checkError, the focus listener leaves the text as typed, so the error stays
     * beside the text that caused it.
     */
    boolean hasError = false;
    public static final String MINUTES = " minutes";
    public static final String SIZING = "88888.9";
    private EditText textField;
    /**
     * Outside listeners are kept here as well as on the field, so setValue can detach them while
     * it writes and then reattach them.
     */
    private List<TextChangeListener> textWatchers = new ArrayList<>();
    TextWatcher watcher = new TextChangeListener() {
        @Override
        public void afterTextChanged(Editable s) {
            processInput();
        }
    };

    /**
     * Lets through only digits, signs, the decimal point, spaces and the unit letters d, h, m and s.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Keeps only allowed characters, lowercased, from the inserted slice; the result
            // replaces that slice, so "2H" becomes "2h" and a paste of only disallowed characters
            // inserts nothing.
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = Character.toLowerCase(source.charAt(i));
                if (c == '+'
                        || c == '-'
                        || c == '.'
                        || c == ' '
                        || Character.isDigit(c)
                        || c == 'd'
                        || c == 'm'
                        || c == 'h'
                        || c == 's'
                ) {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    };

    public DriveDurationEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        textField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        textField.setSingleLine();
        textField.setGravity(Gravity.END);
        textField.setText("");
        // The sample text is measured once, and its width becomes the field's fixed layout width,
        // so the field does not resize as the user types.
        textField.setText(SIZING);
        textField.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int fieldwidth = textField.getMeasuredWidth();
        addView(textField, new LayoutParams(fieldwidth, LayoutParams.WRAP_CONTENT));

        TextView place = new AppCompatTextView(context);
        place.setText(MINUTES);
        addView(place);
        // Replaces the sizing text with a formatted zero and makes it the clean baseline; the
        // watcher and filter are attached only after this.
        setValue(0);

        textField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Example: "1h 30" parses to 3,600,000 + 1,800,000 = 5,400,000 ms, which is within
                // 24 h, so setValue rewrites it in canonical form.
                processInput();
                checkError();
                if (!hasError) {
                    if (durationMs == 0 && hasFocus) { // only zero on focus
                        textField.setText("");
                    } else {
                        setValue(durationMs);
                    }
                }
            }
        });
        textField.addTextChangedListener(watcher);
        textField.setFilters(new InputFilter[]{filter});
    }

    public DriveDurationEdit(Context context) {
        this(context, null);
    }

    /**
     * Parses the text into a duration. Numbers may be followed by a unit (d, h, m or s);
     * a trailing number without a unit is taken as minutes.
     */
    private void processInput() {
        String s = getText().toLowerCase();
        StringBuilder sb = new StringBuilder();
        long oneMinute = DateUtil.minutesToMillis(1l);
        // Reset so each call sums over the whole current text rather than adding to an earlier
        // result.
        durationMs = 0;
        for (char c : s.toCharArray()) {
            if (c == '.' || c == '+' || c == '-' || Character.isDigit(c)) {
                sb.append(c);
            } else if (c == ' ') {
                continue;
            } else if (c == 'd') {
                // Each unit letter consumes the pending number; the double product is narrowed to
                // long by the compound assignment, so "1.5h" adds 5,400,000 ms and fractions of a
                // millisecond are dropped.
                durationMs += DataParser.parseDouble(sb.toString()) * DateUtil.daysToMillis(1);
                sb = new StringBuilder();
            } else if (c == 'h') {
                durationMs += DataParser.parseDouble(sb.toString()) * DateUtil.hoursToMillis(1);
                sb = new StringBuilder();
            } else if (c == 'm') {
                durationMs += DataParser.parseDouble(sb.toString()) * DateUtil.minutesToMillis(1);
                sb = new StringBuilder();
            } else if (c == 's') {
                durationMs += DataParser.parseDouble(sb.toString()) * DateUtil.secondsToMillis(1);
                sb = new StringBuilder();
            } else {
                // error
                textField.setError("Invalid time unit use (s,second| m,minutes|h,hours|d,days");
                return;
            }
        }
        String balance = sb.toString().trim();
        if (!StringUtil.isEmpty(balance)) {
            // Example: "2d 15" adds 2 × 86,400,000 for the "d", then 15 × 60,000 for the leftover
            // "15".
            durationMs += DataParser.parseDouble(balance) * DateUtil.minutesToMillis(1);
        }
        textChanged = true;
    }

    private void checkError() {
        hasError = false;
        // The upper bound is strict, so exactly 86,400,000 ms (24 h) passes; a value above it is
        // flagged even when the text has not changed.
        if (durationMs < 0 && textChanged) {
            textField.setError("Invalid duration 0\nRange is 0 to 1440 minutes (24h)");
            hasError = true;
        } else if (durationMs > DateUtil.hoursToMillis(24)) {
            hasError = true;
            textField.setError("Invalid duration\nRange is 1 to 1440 minutes (24h)");
        } else {
            textField.setError(null);
        }
    }

    /**
     * Set duration in milliseconds
     *
     * @param duration
     */
    public void setValue(long duration) {
        // Detaching first keeps setText from reparsing or notifying outside listeners; durationMs
        // therefore stays exactly the passed value.
        textField.removeTextChangedListener(watcher);
        for (TextWatcher wt : textWatchers) {
            textField.removeTextChangedListener(wt);
        }

        changeValue(duration);
        markClean();

        for (TextWatcher wt : textWatchers) {
            textField.addTextChangedListener(wt);
        }
        // Moves the caret to the end of the rewritten text before editing resumes.
        textField.setSelection(textField.length());
        textField.addTextChangedListener(watcher);
    }

    /**
     * Unlike setValue, listeners stay attached and no baseline is recorded, so the watcher
     * reparses the formatted text, outside listeners fire, and isModified reports any difference.
     */
    public void changeValue(long duration) {
        this.durationMs = duration;
        textField.setText(DateUtil.formatDurationMinutes(duration));
    }

    public long getValue() {
        // Reparses first so the result matches the visible text; as a side effect this sets
        // textChanged.
        processInput();
        return durationMs;
    }

    @Override
    public boolean isModified() {
        return StringUtil.isModified(getText(), originalString);
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
        // Blocks focus and typing only; the text can still be changed through setValue or
        // changeValue.
        textField.setFocusable(enableEdit);
        textField.setFocusableInTouchMode(enableEdit);
    }

    @Override
    public void markClean() {
        originalString = getText();
        textChanged = false;
    }

    public void setHintValue(String hint) {
        textField.setHint(hint);
    }

    public void clear() {
        setValue(0);
    }

    public String getText() {
        return textField.getText().toString();
    }

    public boolean isEmpty() {
        return getText().trim().isEmpty();
    }

    public void removeTextChangedListener(TextChangeListener wt) {
        textWatchers.remove(wt);
        textField.removeTextChangedListener(wt);
    }

    public void addTextChangedListener(TextChangeListener wt) {
        textWatchers.add(wt);
        textField.addTextChangedListener(wt);
    }

    /**
     * Removes only outside listeners; the internal watcher stays attached.
     */
    public void removeTextChangedListeners() {
        for (TextWatcher wt : textWatchers) {
            textField.removeTextChangedListener(wt);
        }
        textWatchers.clear();
    }

    @Override
    public String toString() {
        return getText() + " modified=" + isModified();
    }

    public void focus() {
        textField.requestFocus();
    }
}
