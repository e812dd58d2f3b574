/*
 * A horizontal pair of a single-line EditText and a small clear button that empties the text when
 * tapped. A text watcher added in the constructor calls doButtonUpdate after every edit; that
 * method shows, hides or greys the button from the showCancelButton mode and the field's enabled,
 * focusable and clickable state. The field keeps a baseline string: isModified compares the
 * current text with it, markClean resets it, and setValue replaces the text while watchers added
 * through addTextChangedListener are detached. Keyboard editor actions reach a single
 * ChangeListener through the search or done listener setters.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ClearableEditText extends LinearLayout implements AttrNamespace, ModifiedField {
    /**
     * Modes read by doButtonUpdate; a value outside 0..3 falls into the switch default and shows
     * the button the same way as BUTTON_AWAYS_SHOW.
     */
    public static final int BUTTON_NEVER_SHOW = 0;
    public static final int BUTTON_VANISH_ON_NO_TEXT = 1;
    public static final int BUTTON_SHOW_DISABLED_ON_NO_TEXT = 2;
    public static final int BUTTON_AWAYS_SHOW = 3;
    /**
     * Tint used in BUTTON_SHOW_DISABLED_ON_NO_TEXT mode while the text is empty; activeColor is
     * restored once text appears.
     */
    private static final int inactiveColor = Color.GRAY;
    private static final int activeColor = ColorThemes.regularEnabledTextColor;
    private final EditText editText;
    private int showCancelButton = BUTTON_SHOW_DISABLED_ON_NO_TEXT;
    private ImageButton cancelButton;
    /**
     * Baseline for isModified, first taken at the end of the constructor, so text supplied through
     * layout attributes counts as unmodified.
     */
    private String originalString;
    /**
     * Holds only watchers added through addTextChangedListener; the constructor's button-update
     * watcher is not in it, so it keeps running while setValue has the others detached.
     */
    private List<TextWatcher> watchers = new ArrayList<TextWatcher>();
    /**
     * Shared by setImeSearchListener and setImeActionListener; whichever is called last replaces
     * the earlier listener.
     */
    private ChangeListener listener;
    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        editText.setLines(1);
        editText.setMaxLines(1);
        editText.setGravity(Gravity.TOP);

        // Registered first, so the button state is refreshed on every text change, including the
        // ones made by the clear button and setValue.
        editText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                doButtonUpdate();
            }
        });

        // Weight 1.0 lets the text take the width left over after the button's fixed square.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
        addView(editText, layoutParams);

        cancelButton = new AppCompatImageButton(context, null, android.R.attr.imageButtonStyle);
        cancelButton.setImageResource(R.drawable.ic_clearable_search_cancel_text);
        cancelButton.setColorFilter(activeColor);
        cancelButton.setMinimumWidth(0);
        cancelButton.setMinimumHeight(0);

        // The icon is shown without background or padding, then given a fixed 30-dip square at the
        // top of the row.
        setTransparentCancelButton();
        setCancelButtonSize(30);

        addView(cancelButton);

        if(attrs != null) {
            // Setting text here already passes through the watcher above, so the button state
            // follows the attribute text.
            editText.setText(AndroidLayoutUtil.getStringResourceValue(attrs, "text"));
            editText.setHint(AndroidLayoutUtil.getStringResourceValue(attrs, "hint"));


            // Only positive values are applied, since 0 is returned when the attribute is absent;
            // a value of 1 also switches the field to single-line via setLines.
            int lines = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "lines", 0);
            if (lines > 0) {
                setLines(lines);
            }
            lines = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 0);
            if (lines > 0) {
                setMaxLines(lines);
            }
            lines = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "minLines", 0);
            if (lines > 0) {
                setMinLines(lines);
            }
        }

        // If params already exist, their width and height are overwritten; otherwise new
        // LinearLayout params with the same sizes are set.
        ViewGroup.LayoutParams parmsObject = getLayoutParams();
        if (parmsObject != null) {
            parmsObject.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parmsObject.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }



        this.setOrientation(HORIZONTAL);

        // Sets the initial button state for the case where no attributes were given and no text
        // change has fired yet.
        doButtonUpdate();
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the watchers, so external listeners see the change and
                // isModified turns true when the baseline was not empty.
                editText.setText("");
            }
        });

        originalString=getText();
    }

    /**
     * Removes the minimum width, padding and background so only the tinted icon takes space.
     */
    public void useTransparentCancelButton() {
        cancelButton.setMinimumWidth(0);
        AndroidLayoutUtil.setPaddingDips(cancelButton, 0);
        cancelButton.setBackground(null);
    }
    public void setTransparentCancelButton() {
        useTransparentCancelButton();
    }

    public void setCancelButtonSize(int dips) {
        // The converted value becomes both width and height, and new params replace the old ones,
        // so this can be called after the button is added.
        int sizes = AndroidLayoutUtil.toDips(getContext(), dips);
        LayoutParams pp = new LayoutParams(sizes, sizes);
        pp.gravity = Gravity.TOP;
        cancelButton.setLayoutParams(pp);
    }

    public void setText(String text) {
        editText.setText(text);
        // Uses the text just set, so for "abc" the cursor lands at index 3.
        editText.setSelection(getText().length()); // put the cursor at the end of the text
    }

    @Override
    public String toString() {
        // For text "abc" changed since the baseline this gives "abc modified=true".
        return editText.getEditableText().toString() + " modified=" + isModified();

    }

    public void removeTextChangedListener(TextWatcher textWatcher) {
        // A missing watcher is only logged; removal from the list and from the EditText still goes
        // ahead.
        if (!watchers.contains(textWatcher))
            Syslog.fix("text watcher is not in the list");
        watchers.remove(textWatcher);
        editText.removeTextChangedListener(textWatcher);
    }

    // calls EditText.addTextChangedListener(watcher) but with tracking
    public void addTextChangedListener(TextWatcher textWatcher) {
        // Tracking here lets setValue detach and reattach the watcher; adding the same watcher
        // twice stores it twice.
        watchers.add(textWatcher);
        editText.addTextChangedListener(textWatcher);
    }


    /**
     * The new mode is not applied at once; it takes effect on the next text change or setEditable
     * call.
     */
    public void setShowCancelButton(int state) {
        showCancelButton = state;
    }

    // This controls the visibility of the cancel button.
    private void doButtonUpdate() {
        // Any of these three states hides the button whatever the mode; setEditable changes
        // focusability and calls this again.
        if (!editText.isEnabled() || !editText.isFocusable() || !editText.isClickable())
            cancelButton.setVisibility(View.GONE); // we should not show a cancel button
        else {
            switch (showCancelButton) {
                default:
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
                case BUTTON_NEVER_SHOW:
                    cancelButton.setVisibility(View.GONE);
                    break;
                case BUTTON_VANISH_ON_NO_TEXT:
                    // When text exists again the tint and enabled state are reset, since another
                    // mode or setEnabled(false) may have changed them.
                    if (editText.length() == 0)
                        cancelButton.setVisibility(View.GONE);
                    else {
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setColorFilter(activeColor);
                        cancelButton.setEnabled(true);
                    }
                    break;
                case BUTTON_SHOW_DISABLED_ON_NO_TEXT:
                    cancelButton.setVisibility(View.VISIBLE);
                    // The button stays visible but grey when empty; only its tint changes here,
                    // not its enabled state.
                    if (editText.length() == 0)
                        cancelButton.setColorFilter(inactiveColor);
                    else {
                        cancelButton.setColorFilter(activeColor);
                        cancelButton.setEnabled(true);
                    }
                    break;
                case BUTTON_AWAYS_SHOW:
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public int length() {
        return editText.length();
    }

    public void setSelection(int start, int end) {
        editText.setSelection(start, end);
    }

    // focuses the text field and shows the soft keyboard
    public void requestTextFocus() {
        editText.requestFocus();
        // SHOW_FORCED asks for the keyboard even if the user did not touch the field; nothing is
        // shown if the service is unavailable.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    // callback for the IME search/done action
    public interface ChangeListener {
        /**
         * Called by the editor action listener installed by setImeSearchListener or
         * setImeActionListener when its matching action arrives.
         */
        void performImeAction();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(CharSequence text) {
        editText.setHint(text);
    }


    public void setError(String message) {
        editText.setError(message);
    }

    public void setTextSize(float sizeInPx) {
        editText.setTextSize(sizeInPx);
    }

    public void setTextSize(int typeOfDimensionalUnits, float sizeInPx) {
        editText.setTextSize(typeOfDimensionalUnits, sizeInPx);
    }

    public void setSingleLine(boolean single) {
        editText.setSingleLine(single);
    }


    public void setSingleLine() {
        editText.setSingleLine(true);
    }

    public void setImeActionId(CharSequence text, int id) {
        editText.setImeActionLabel(text, id);
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    /**
     * A count of 1 also calls setSingleLine so the field acts as single-line input; other counts
     * leave that mode as it was.
     */
    public void setLines(int lines) {
        editText.setLines(lines);
        if (lines == 1)
            editText.setSingleLine();
    }

    public void setMinLines(int lines) {
        editText.setMinLines(lines);
        if (lines == 1)
            editText.setSingleLine();
    }

    public void setMaxLines(int lines) {
        editText.setMaxLines(lines);
        if (lines == 1)
            editText.setSingleLine();
    }

    @Override
    public boolean isModified() {
        return !StringUtil.stringEquals(originalString, getText());
    }

    @Override
    public void markClean() {
        originalString=getText();
    }

    /**
     * Watchers are detached for the set, then markClean makes the new value the baseline, so
     * isModified is false right after; the button still updates through the untracked watcher.
     */
    public void setValue(String value) {
        // make sure change listeners are not fired
        for (TextWatcher l : watchers)
            editText.removeTextChangedListener(l);
        editText.setText(value);
        markClean();
        for (TextWatcher l : watchers)
            editText.addTextChangedListener(l);
    }

    @Override
    public void setEnableEdit(boolean status) {
        // Only the EditText is changed; the button's visibility is not recomputed until the next
        // text change or setEditable.
        editText.setEnabled(status);
    }

    public void setTextSizeFromDimension(int id) {
        AndroidLayoutUtil.setTextSizeFromDimension(this.editText, id);
    }

    public boolean isEmpty() {
        return StringUtil.isEmpty(getText());
    }

    public void setEditable(boolean editable) {
        editText.setFocusable(editable);
        doButtonUpdate();
    }

    public void setImeSearchListener(ChangeListener changeListener) {
        listener = changeListener;
        // Sets the keyboard's action key to search; a following setImeOptions call can override
        // it.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning false for other actions lets the EditText apply its default handling.
                if (listener != null && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    listener.performImeAction();
                    handled = true;
                }
                return handled;
            }
        });
    }
    public void setImeActionListener(ChangeListener changeListener) {
        listener = changeListener;
        // Replaces both the IME option and the editor action listener installed by
        // setImeSearchListener.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (listener != null && actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.performImeAction();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        // Enables or disables the button directly, unlike setEnableEdit, which leaves it alone.
        cancelButton.setEnabled(enabled);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
        // Replaces any listener installed by setImeSearchListener or setImeActionListener, so
        // ChangeListener is then no longer called.
        editText.setOnEditorActionListener(editorActionListener);
    }
}
