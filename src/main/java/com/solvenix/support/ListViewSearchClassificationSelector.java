/*
 * Lets the user pick a set of trip categories, kept as a bit mask to which each selected
 * TripCategoryEnum adds its own mask. The view shows either a title row or a row of round buttons,
 * one per category in enum order, led by a select-all checkbox. Tapping the view opens a
 * multi-choice dialog whose OK applies a new mask, tapping a button toggles that one category, and
 * the checkbox selects all or none. Each path ends in selectionMask, from which button colors and
 * the checkbox are redrawn, and user changes are reported to the listener.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * creates a multi-choice dialog
 *
 */
public class ListViewSearchClassificationSelector extends LinearLayout implements AttrNamespace, ButtonNames {
    public static final int DISPLAY_MODE_BUTTON_TEXT = 0;
    public static final int DISPLAY_MODE_BUTTON_ROW = 1;
    /**
     * Bit mask of selected categories. It starts as -1, with every bit set, so getSelectionMask
     * returns -1 until something changes it.
     */
    private int selectionMask;
    /**
     * Mask edited while the dialog is open; it is applied only on OK.
     */
    private int newMask;
    private final CheckBox selectAllButtons;
    private final TextView textView;
    private String title;
    private final LinearLayout variableSizeTextView;
    private final LinearLayout fixedCountSizeButtonView;
    /**
     * Built from list in the same order, so position k in the dialog, in buttonList and in list
     * names the same category.
     */
    private final List<StatefulButton> buttonList = new ArrayList<StatefulButton>();
    private final TripCategoryEnum[] list = TripCategoryEnum.values();
    private SelectionChangeListener listener;
    private AlertDialog panel;

    public ListViewSearchClassificationSelector(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        final LinearLayout container = new LinearLayout(context);
        AndroidLayoutUtil.setPaddingDips(container, 10, 0, 0, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        variableSizeTextView = new LinearLayout(context);
        variableSizeTextView.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(variableSizeTextView);

        final AppCompatImageView imageView = new AppCompatImageView(context);
        imageView.setColorFilter(ColorThemes.getAccentComponentColor(true));
        imageView.setImageResource(R.drawable.ic_radio_button_checked_more_right_24dp);
        variableSizeTextView.addView(imageView);

        textView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        textView.setTypeface(null, Typeface.BOLD);
        AndroidLayoutUtil.setPaddingDips(textView, 10, 0, 0, 0);
        // The title comes from android:text when that is given, and from the fixed default below
        // otherwise.
        if (attrs != null) {
            title = AndroidLayoutUtil.getStringResourceValue(getContext(), attrs, "http://schemas.android.com/apk/res/android", "text");
        }
        if (StringUtil.isEmpty(title)) {
            title = "Drive classification filter";
        }
        setTitleText(title);
        variableSizeTextView.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        fixedCountSizeButtonView = new LinearLayout(context);
        container.addView(fixedCountSizeButtonView);

        selectAllButtons = new MyAppCheckBox(context);
        AndroidLayoutUtil.setPaddingDips(selectAllButtons, 0, 0, 25, 0);
        fixedCountSizeButtonView.addView(selectAllButtons);

        for (final TripCategoryEnum tce : list) {
            final StatefulButton button = new StatefulButton(context, tce);
            buttonList.add(button);
            fixedCountSizeButtonView.addView(button);
        }
        // Must come after the buttons are added, because it sets their state and colors and the
        // checkbox from the mask.
        setSelectionMask(-1);

        // Starts in the button row; the title row stays hidden until
        // setDisplayMode(DISPLAY_MODE_BUTTON_TEXT) is called.
        setDisplayMode(DISPLAY_MODE_BUTTON_ROW);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                displayMenu();
            }
        });
        selectAllButtons.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled when this runs; 0xff sets the low eight bits
                // and 0 clears all of them.
                if (selectAllButtons.isChecked()) {
                    changeValue(0xff);
                } else {
                    changeValue(0);
                }
            }
        });
        updateCheckBoxFromButtonChange();
    }

    public ListViewSearchClassificationSelector(Context context) {
        this(context, null);
    }

    public void setTitleText(final String text) {
        title = text;
        textView.setText(text);
    }

    public void setDisplayMode(int mode) {
        // Mode 0 shows the title row and mode 1 the button row; any other value is logged and
        // treated as mode 1.
        if (mode == DISPLAY_MODE_BUTTON_TEXT) {
            variableSizeTextView.setVisibility(View.VISIBLE);
            fixedCountSizeButtonView.setVisibility(View.GONE);

        } else if (mode == DISPLAY_MODE_BUTTON_ROW) {
            variableSizeTextView.setVisibility(View.GONE);
            fixedCountSizeButtonView.setVisibility(View.VISIBLE);

        } else {
            Syslog.fix("Need to specify the correct display mode (0, 1) got " + mode);
            variableSizeTextView.setVisibility(View.GONE);
            fixedCountSizeButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads selectionMask and sets each button's selected flag and color from it; the checkbox is
     * checked only when every button is selected. With masks 1, 2 and 4 and a selectionMask of 3,
     * two of three buttons are on and the checkbox is cleared.
     */
    private void updateCheckBoxFromButtonChange() {
        int checkCounter = 0;
        for (final StatefulButton button : buttonList) {
            button.selected = ((selectionMask & button.categoryEnum.getMask()) != 0);
            if (button.selected) {
                checkCounter++;
            }
            button.updateColor();
        }
        selectAllButtons.setChecked((checkCounter == buttonList.size()));
    }

    private void displayMenu() {
        // Seeds the checked states from the buttons, which mirror selectionMask.
        final String[] labels = new String[buttonList.size()];
        final boolean[] checkedItems = new boolean[buttonList.size()];
        for (int i = 0; i < labels.length; i++) {
            final StatefulButton button = buttonList.get(i);

            labels[i] = button.categoryEnum.getRadioText();
            checkedItems[i] = button.selected;
        }
        // Starting from the current mask means OK with no toggles reapplies it unchanged.
        newMask = selectionMask;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMultiChoiceItems(labels, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, final int which, final boolean isChecked) {
                // The dialog writes each toggle into checkedItems before calling back, so the mask
                // is rebuilt from the whole array, with list[k] paired with item k; items 0 and 2
                // checked with masks 1 and 4 give 5.
                newMask = 0;
                for (int k = 0; k < checkedItems.length; k++) {
                    if (checkedItems[k]) {
                        newMask |= list[k].getMask();
                    }
                }
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Dismisses first, then applies the mask and notifies the listener.
                panel.dismiss();
                changeValue(newMask);
            }
        });
        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Leaves selectionMask unchanged; newMask is reset the next time the dialog opens.
                panel.dismiss();
            }
        });
        // Both dialog buttons dismiss through panel, so it is assigned from the shown dialog here.
        panel = builder.show();
        panel.setCancelable(true);
        ContentViewActivity.setPanel(getContext(), panel);
    }

    private void updateTextFromMask() {
        final StringBuilder builder = new StringBuilder();
        int buttonCount = 0;
        for (final StatefulButton button : buttonList) {
            if (button.selected) {
                if (buttonCount > 0) {
                    builder.append(" | ");
                }
                builder.append(button.categoryEnum.getRadioText());
                buttonCount++;
            }
        }
    }

    /**
     * ORs together the masks of the selected buttons, so masks 1 and 4 give 5. Bits outside every
     * category mask, such as the upper bits of the initial -1, are dropped.
     */
    private void updateMaskFromButtons() {
        selectionMask = 0;
        for (StatefulButton button : buttonList) {
            if (button.selected) {
                selectionMask |= button.categoryEnum.getMask();
            }
        }
    }

    /**
     * Shared by the checkbox and the dialog's OK button: stores the mask, redraws, then reports
     * selectionMask to the listener if one is set.
     */
    private void changeValue(final int newMask) {
        setSelectionMask(newMask);
        if (listener != null) {
            listener.selectionChanged(selectionMask);
        }
    }

    /**
     * Redraws from the new mask but does not notify the listener.
     */
    public void setSelectionMask(int newMask) {
        selectionMask = newMask;
        updateTextFromMask();
        updateCheckBoxFromButtonChange();
    }

    public int getSelectionMask() {
        return selectionMask;
    }

    public void setListener(SelectionChangeListener listener) {
        this.listener = listener;
    }

    private class StatefulButton extends LinearLayout {
        AppCompatRoundButton button;
        TripCategoryEnum categoryEnum;
        /**
         * Starts true and is overwritten from the mask by the first
         * updateCheckBoxFromButtonChange.
         */
        boolean selected = true;

        public StatefulButton(Context context, final TripCategoryEnum categoryEnum) {
            super(context);
            this.categoryEnum = categoryEnum;
            button = new AppCompatRoundButton(context);
            button.setButtonSizeDp(40);
            button.setText(categoryEnum.getCategoryLetterString());
            button.setText(categoryEnum.getCategoryLetterString());
            updateColor();
            this.addView(button);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Toggles this button, rebuilds the mask from all buttons, then redraws from
                    // that mask; the rebuild must come first because the redraw reads
                    // selectionMask.
                    selected = !selected;
                    updateMaskFromButtons();

                    updateCheckBoxFromButtonChange();
                    updateTextFromMask();
                    if (listener != null) {
                        listener.selectionChanged(selectionMask);
                    }
                }
            });
        }

        public void setSelected(int newMask) {
            selected = ((newMask & categoryEnum.getMask()) != 0);
            updateColor();
        }

        /**
         * A selected button gets a green border filled with the category color, an unselected one
         * a gray border with a light gray fill; the text is white in both cases.
         */
        private void updateColor() {
            if (selected) {
                button.setBorderColor(Color.GREEN);
                button.setFillColor(categoryEnum.getColor());
            } else {
                button.setBorderColor(Color.GRAY);
                button.setFillColor(Color.LTGRAY);
            }
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * Receives the mask after a change made through the checkbox, a button or the dialog;
     * setSelectionMask alone does not call it.
     */
    public interface SelectionChangeListener {
        void selectionChanged(@SuppressWarnings("hiding") int mask);
    }
}
