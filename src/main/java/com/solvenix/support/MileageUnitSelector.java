/*
 * Lets the user pick the distance unit, miles as true or kilometres as false, from a row with an
 * icon and a bold "mi" or "km" label that opens a two-item single-choice dialog. A dialog choice
 * goes through changeValue, which updates the label and notifies the listener. setValue sets the
 * unit from code silently and records it as the clean baseline that isModified compares against.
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

import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;

public class MileageUnitSelector extends LinearLayout implements AttrNamespace, ModifiedField {

    @Override
    public void setEnableEdit(boolean status) {
        // TODO "setEnableEdit" not implemented
    }

    private OptionChangeListener listener;
    /**
     * Defaults to miles, but the label stays empty until a value is set, except in the editor
     * preview.
     */
    private boolean currentOption = true;
    /**
     * Defaults to false, so before setValue or markClean runs, the default miles value reports as
     * modified.
     */
    private boolean initialOption;
    private AlertDialog panel;
    private TextView textView;


    public MileageUnitSelector(Context context) {
        this(context, null);
    }
    public MileageUnitSelector(Context context, AttributeSet attributes) {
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

        if (this.isInEditMode()) {
            changeValue(true);
        }

        // The following code causes this text view to display a drop down menu with choices
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayMenu();
            }
        });

    }

    private void displayMenu() {
        String menu[] = {
                "mi",
                "km"
        };
        // Dialog row 0 is "mi" and row 1 is "km", matching the true and false mapping used in the
        // item handler and in fillText.
        int index = currentOption == true ? 0 : 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle("Select Distance Unit");
        builder.setSingleChoiceItems(menu, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeValue(which == 0);
                panel.dismiss();
            }
        });
        panel = builder.show();
        panel.setCancelable(true);
        ContentViewActivity.setPanel(getContext(), panel);
    }

    private void fillText(boolean option) {
         textView.setText(option ? "mi" : "km");
    }


    /**
     * Notifies the listener but keeps the baseline, so a user choice that differs from the loaded
     * unit makes isModified true.
     */
    private void changeValue(boolean option) {
        currentOption = option;
        fillText(option);
        if (listener != null) {
            listener.optionChanged(option);
        }
    }






    /**
     * sets the unit (true for miles) without notifying the listener.
     */
    public void setValue(boolean option) {
        fillText(option);
        currentOption = option;
        // Makes the value just set the baseline, so isModified returns false until the user picks
        // a different unit.
        markClean();
    }




    public interface OptionChangeListener {
        void optionChanged(boolean option);
    }

    public void setOptionChangeListener(OptionChangeListener listener) {
        this.listener = listener;
    }

    public boolean getValue() {
        return currentOption;
    }

    @Override
    public boolean isModified() {
        return initialOption != currentOption;
    }

    @Override
    public void markClean() {
        initialOption = currentOption;
    }
}
