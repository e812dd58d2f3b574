/*
 * Builds a two-row find bar: the top row holds a ClearableEditText with next, previous and a
 * second clear button, and the bottom row holds match-case and whole-word checkboxes plus a
 * message label. The bar holds no search logic; callers take the buttons through getters to attach
 * click handlers, read the checkbox states, add text watchers that pass through to the inner
 * field, and report results with setMessage. Text calls go to ClearableEditText, so its modified
 * tracking and own clear button still apply.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.milesfortax.R;

public class ClearableEditTextSearchBar extends LinearLayout {
    private final ClearableEditText editText;
    private ImageButton cancelButton;
    private ImageButton findNextButton;
    private ImageButton findPrevButton;
    private CheckBox selectWholeWord;
    private CheckBox selectMatchCase;
    private TextView messages;

    public ClearableEditTextSearchBar(Context context) {
        this(context, null);
    }

    public ClearableEditTextSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // two rows
        // search, two buttons, cancel button
        // main message area + checkboxes
        this.setOrientation(LinearLayout.VERTICAL);

        LinearLayout controlArea = new LinearLayout(context);
        controlArea.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(controlArea);

        // The inner field already carries its own clear button; setLines(1) also makes it
        // single-line.
        editText = new ClearableEditText(context);
        editText.setLines(1);
        cancelButton = createButton(context, R.drawable.ic_clearable_search_cancel_text);
        findNextButton = createButton(context, R.drawable.ic_arrow_downward_white_24dp);
        findPrevButton = createButton(context, R.drawable.ic_arrow_upward_white_24dp);

        // Weight 1 gives the text field whatever width the three buttons leave in the row.
        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        controlArea.addView(editText, layoutParamsText);

        controlArea.addView(findNextButton);
        controlArea.addView(findPrevButton);
        controlArea.addView(cancelButton);

        // Starts hidden because the inner field has its own clear button; callers can show this
        // one through getCancelButton.
        cancelButton.setVisibility(GONE);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through ClearableEditText.setText, so watchers fire and the cursor moves to
                // the end.
                editText.setText("");
            }
        });

        LinearLayout messageArea = new LinearLayout(context);
        messageArea.setOrientation(LinearLayout.HORIZONTAL);
        messageArea.setBaselineAligned(true);
        this.addView(messageArea);

        messageArea.setOrientation(LinearLayout.HORIZONTAL);
        messageArea.setBaselineAligned(true);

        selectMatchCase = new MyAppCheckBox(context);
        selectMatchCase.setText("Match Case");
        messageArea.addView(selectMatchCase);

        selectWholeWord = new MyAppCheckBox(context);
        selectWholeWord.setText("Words ");
        messageArea.addView(selectWholeWord);

        messages = new AppCompatTextView(context);
        // Placeholder text shown until setMessage is called.
        messages.setText("-- : --");
        // Uses the checkbox's current text color so the label matches the checkboxes beside it.
        messages.setTextColor(selectMatchCase.getCurrentTextColor());
        AndroidLayoutUtil.setPaddingDips(messages, 5, 0, 0, 5);
        messageArea.addView(messages);
    }

    /**
     * Zero minimum sizes let the icon decide the button size instead of the theme's minimums.
     */
    public AppCompatImageButton createButton(Context context, int theResource) {
        AppCompatImageButton button = new AppCompatImageButton(context, null, android.R.attr.imageButtonStyle);
        button.setImageResource(theResource);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        return button;
    }

    public ClearableEditText getEditText() {
        return editText;
    }

    /**
     * Replaces the given view's background with a transparent fill and a 1-pixel red square
     * outline, discarding any earlier background.
     */
    public final void setShowBorder(View theView) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(0);
        gd.setStroke(1, Color.RED);
        theView.setBackground(gd);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public String toString() {
        return editText.toString();
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        // Passes to the tracked list of the inner field, so its setValue suspends this watcher
        // too.
        editText.addTextChangedListener(textWatcher);
    }

    public void removeTextChangedListener(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }

    public int length() {
        return editText.length();
    }

    public void setSelection(int start, int end) {
        editText.setSelection(start, end);
    }

    public String getText() {
        return editText.getText();
    }

    public ImageButton getFindNextButton() {
        return findNextButton;
    }

    public ImageButton getFindPrevButton() {
        return findPrevButton;
    }

    public ImageButton getCancelButton() {
        return cancelButton;
    }

    public void setMessage(String msg) {
        messages.setText(msg);
    }

    /**
     * Only the two checkboxes change; the message label stays visible.
     */
    public void setSearchOptionsVisible(boolean newStatus) {
        int newForcedState = newStatus ? VISIBLE : GONE;
        selectWholeWord.setVisibility(newForcedState);
        selectMatchCase.setVisibility(newForcedState);
    }

    public boolean isMatchWordEnabled() {
        return selectWholeWord.isChecked();
    }

    public boolean isMatchCaseEnabled() {
        return selectMatchCase.isChecked();
    }

    public void setSearchOptionsClickHandler(OnClickListener listener) {
        // One listener serves both checkboxes, so it must check the clicked view if it needs to
        // tell them apart.
        selectMatchCase.setOnClickListener(listener);
        selectWholeWord.setOnClickListener(listener);
    }

    public void requestTextFocus() {
        editText.requestTextFocus();
    }
}
