/*
 * Shows one radio button per enum constant and tracks which constant is selected. A subclass
 * supplies each button's label through getRadioButtonText and calls setOptions to build the
 * buttons. Every button shares one checked-change listener, which unchecks the other buttons,
 * records the chosen constant and tells the registered ChangeListener. setSelectedRadioButton sets
 * the selection from code without notifying anyone. It also stores that value as the baseline
 * isModified compares against, so it belongs after setOptions, with the loaded value.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.solvenix.log.Syslog;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericEnumRadioGroup <T extends Enum<?>>extends RadioGroup
{
    /**
     * One params object is shared by every button: wrap-content in both directions with an equal
     * weight of 0.25 each, so spare row width is split evenly among the buttons.
     */
    private static final RadioGroup.LayoutParams radioParams =
            new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        1.0f / 4);

    private final Context context;
    /**
     * Pairs each constant with its button in the order given to setOptions; both selection paths
     * walk this list to find the button for a value.
     */
    private List<RadioEntry> list = new ArrayList<>();
    private ChangeListener<T> listener;
    private T selectedValue;
    private T initialValue;

    private CompoundButton.OnCheckedChangeListener thisGroupListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // A missing listener is only logged; the selection is still recorded below.
            if (listener == null) {
                Syslog.fix("associated radio group button changed but no listener "
                        + GenericEnumRadioGroup.this.getClass().getName());
            }
            // Only a check event is acted on; the uncheck calls made by the loop below never reach
            // this listener, because it is detached while they run.
            if (isChecked) {
                for (RadioEntry entry : list) {
                    /*
                     * To prevent stack overflow, turn OFF listener while changing values
                     */
                    entry.button.setOnCheckedChangeListener(null);
                    /*
                     * all others must be Unchecked
                     */
                    boolean newState = button == entry.button;
                    entry.button.setChecked(newState);
                    /*
                     * Turn the listener back ON after changing values
                     */
                    entry.button.setOnCheckedChangeListener(thisGroupListener);
                }

                // The chosen constant is found by the button's identity, and the loop stops at the
                // first match.
                for (RadioEntry entry : list) {
                    if (button == entry.button) {
                        selectedValue = entry.value;
                        if (listener != null)
                            listener.selectionChanged(entry.value);
                        break;
                    }
                }
            }
        }
    };

    public GenericEnumRadioGroup(Context context)
    {
        super(context);
        this.context = context;
    }

    public GenericEnumRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public abstract String getRadioButtonText(T value);

    protected void setOptions(T[] values)
    {
        list.clear();
        for (T value : values) {
            RadioEntry entry = new RadioEntry();
            entry.value = value;
            entry.button = new AppCompatRadioButton(context);
            entry.button.setText(getRadioButtonText(value));
            entry.button.setLayoutParams(radioParams);
            entry.button.setOnCheckedChangeListener(thisGroupListener);
            addView(entry.button);
            list.add(entry);
        }
    }

    public void setSelectedRadioButton(T value)
    {
        for (RadioEntry entry : list) {
            /*
             * To prevent stack overflow, turn OFF listener while changing values
             */
            entry.button.setOnCheckedChangeListener(null);
            // Enum constants are matched by identity; a null or unlisted value leaves every button
            // unchecked and selectedValue unchanged, yet still becomes the baseline below.
            if (value == entry.value) {
                /*
                 * Found it. User explicitly set the value so we don't call the
                 * user's listener.
                 */
                selectedValue = value;
                entry.button.setChecked(true);
            }
            else {
                entry.button.setChecked(false);
            }
            /*
             * Turn the listener back ON after changing values
             */
            entry.button.setOnCheckedChangeListener(thisGroupListener);
        }
        initialValue = value;
    }

    public void setChangeListener(ChangeListener<T> listener)
    {
        this.listener = listener;
    }

    public void setEnableButtons(boolean enable)
    {
        for (RadioEntry entry : list) {
            entry.button.setEnabled(enable);
        }
    }

    public T getSelectedValue()
    {
        return selectedValue;
    }

    public boolean isModified()
    {
        // Identity is enough for enum constants: this turns true once the user picks something
        // other than the value last given to setSelectedRadioButton, and false again if they pick
        // that value back.
        return initialValue != selectedValue;
    }

    /**
     * Holds one constant and the button that shows it.
     */
    private class RadioEntry
    {
        T value;
        RadioButton button;
    }

    public interface ChangeListener<T>
    {
        public void selectionChanged(T newValue);
    }
}
