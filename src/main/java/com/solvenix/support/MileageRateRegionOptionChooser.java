/*
 * Shows the current region option as a clickable row with an icon and a bold label; a click opens
 * a single-choice dialog of the options' display texts with the current one preselected. A choice
 * goes through changeValue(Option), which updates the label and currentOption and, when a listener
 * is set, runs the option's performAction; each default option forwards its program code to the
 * listener. setValue selects silently, while changeValue(String) notifies and falls back to the
 * first option. getValue returns the program code of the current option.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Similar to a RadioGroup / checkbox group, but allows for a larger menu size and removes the need for reserving the full
 * width of the device.
 */
public class MileageRateRegionOptionChooser extends LinearLayout implements AttrNamespace {
    /**
     * programMenu is reduced to letters and digits in the constructor and is the value passed to
     * the listener; displayMenu is kept as given and shown to the user.
     */
    public abstract static class Option {
        String programMenu;
        String displayMenu;
        Option(String programMenu, String displayMenu) {
            this.programMenu = getAlphaOrDigit(programMenu);
            this.displayMenu = displayMenu;
        }
        public abstract void performAction();
    };

    private OptionChangeListener listener;


    /**
     * Each performAction reads listener without a null check; changeValue calls it only after
     * checking that listener is set.
     */
    private Option[]  options = {
            new Option ("All", "All") {
                @Override
                public void performAction() {
                    listener.optionChanged(programMenu);
                }
            },
            new Option ("US", "US IRS Based Estimate") {
                @Override
                public void performAction() {
                    listener.optionChanged(programMenu);
                }
            },
            new Option ("CA", "Canada Auto allowance") {
                @Override
                public void performAction() {
                    listener.optionChanged(programMenu);
                }
            }
    };
    /**
     * Null until a value is set, in which case getValue returns null and the dialog preselects the
     * first entry.
     */
    private Option currentOption;

    /**
     * Kept so the dialog's item handler can dismiss the dialog it belongs to.
     */
    private AlertDialog panel;
    private TextView textView;


    public MileageRateRegionOptionChooser(Context context) {
        this(context, null);
    }
    public MileageRateRegionOptionChooser(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.setOrientation(LinearLayout.HORIZONTAL);

        AppCompatImageView imageView = new AppCompatImageView(context);
        imageView.setColorFilter(ColorThemes.getAccentComponentColor(true));
        imageView.setImageResource(R.drawable.ic_radio_button_checked_more_right_24dp);
        this.addView(imageView);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, attributes);
        AndroidLayoutUtil.setPaddingDips(textView, 10, 0, 0, 0);
        textView.setTypeface(null, Typeface.BOLD);

        this.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0F // the weight
                ));

        // The layout editor preview shows the first option.
        if (this.isInEditMode()) {
            changeValue(options[0]);
        }

        // The following code causes this text view to display a drop down menu with choices
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayMenu();
            }
        });

    }

    /**
     * Matching is by identity, so if currentOption is not in the current array (for example after
     * setOptions), selected stays 0.
     */
    private void displayMenu() {
        List<String> values = new ArrayList<String>();
        int index = 0;
        int selected = 0;
        for(Option option :  this.options) {
            values.add(option.displayMenu);
            if (option == currentOption) {
                selected = index;
            }
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle("Select Region");
        builder.setSingleChoiceItems(values.toArray(new String[0]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same array that produced the display list, so the chosen text
                // and the option line up.
                changeValue(options[which]);
                panel.dismiss();
            }
        });
        panel = builder.show();
        panel.setCancelable(true);
        ContentViewActivity.setPanel(getContext(), panel);

    }


    private void changeValue(Option ratePticker) {
        textView.setText(ratePticker.displayMenu);
        currentOption = ratePticker;
        if (listener != null) {
            ratePticker.performAction();
        }

    }






    /**
     * use text based on the display name displayed in the dialog.
     */
    public void setValue(String text) {
        Option option = findOption(text);
        if (option != null) {
            textView.setText(option.displayMenu);
            currentOption = option;
        } else {
            textView.setText(text);
            if (options.length > 0) {
                currentOption = options[0];
            }
        }
    }

    /**
     * Returns the first option whose program code or display text matches, ignoring case, in array
     * order.
     */
    private Option findOption(String text) {
        for(Option option : options) {
            if (StringUtil.equalsIgnoreCase(option.programMenu, text)
                    || StringUtil.equalsIgnoreCase(option.displayMenu, text)) {
                return option;
            }
        }
        return null;
    }

    /**
     * locate based on the name associated with the value
     * @param name
     */
    public void changeValue(String name) {
        name = getAlphaOrDigit(name);
        Option option = findOption(name);
        if (option != null) {
            changeValue(option);
        } else if (options.length > 0) {
            changeValue(options[0]);
        } else {
            Syslog.fix("the array of options is empty");
        }

    }




    /**
     * Character.isLetterOrDigit is Unicode-aware, so accented letters and non-Latin digits are
     * kept; null is passed through unchanged.
     */
    private static String getAlphaOrDigit(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for(char ch : name.toCharArray()) {
            if (Character.isLetterOrDigit(ch)) {
                result.append(ch);
            }
        }
        return result.toString();
    }



    public interface OptionChangeListener {
        void optionChanged(String programMenu);
    }

    public void setListener(OptionChangeListener listener) {
        this.listener = listener;
    }

    public String getValue() {
        return currentOption == null ? null : this.currentOption.programMenu;
    }

    /**
     * currentOption is not reset, so it may point to an option outside the new array until the
     * next selection.
     */
    public void setOptions(Option[] options) {
        this.options = options;
    }
}
