/*
 * Shows a trip category as a round button carrying the category's letter and color, next to a bold
 * label with its name, and opens a single-choice dialog of every TripCategoryEnum value when the
 * row is tapped. setClassification and the setValue overloads set both the baseline and the shown
 * category without notifying anyone. changeClassification, which the dialog uses, changes only the
 * shown category and then calls the change listener. As a result isModified turns true after a
 * user pick and stays so until markClean moves the baseline. formatDisplay is the single place
 * where the selected category and the visuals are updated together.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;

import java.util.ArrayList;
import java.util.List;

public class EditDriveClassificationSelector
    extends LinearLayout implements AttrNamespace, ModifiedField
    {
    private AppCompatRoundButton button;
    /**
     * Baseline for isModified; both fields start as Unclassified, but the constructor then sets
     * both to Business.
     */
    private TripCategoryEnum initialCategory = TripCategoryEnum.Unclassified;
    private TripCategoryEnum selectedCategory = TripCategoryEnum.Unclassified;
    private TextView driveClassTextView;
    private String title = "Select Drive Classification";
    /**
     * Only called from changeClassification, never when a value is set programmatically.
     */
    private TripCategoryEnum.ChangeListener listener;

    public EditDriveClassificationSelector(Context context)
        { this(context, null); }

    public EditDriveClassificationSelector(Context context, AttributeSet attrs)
        {
        super(context, attrs);

        setOrientation(HORIZONTAL);

        button = new AppCompatRoundButton(context);
        addView(button);

        button.setButtonSizeDp(40);

        driveClassTextView = new AppCompatTextView(context);
        driveClassTextView.setTextColor(Color.WHITE);
        driveClassTextView.setPadding(AndroidLayoutUtil.toDips(context, 10), 0, 0, 0);
        LayoutParams lp =
            new LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(driveClassTextView, lp);

        AndroidLayoutUtil.setTextSizeFromDimension(driveClassTextView, R.dimen.edit_drive_ItemLabel_FontSize_Large);
        driveClassTextView.setTypeface(null, Typeface.BOLD);
        button.setInnerFillColor(Color.LTGRAY);
        button.setTextColor(Color.WHITE);

        button.setBorderColor(Color.WHITE);

        // Uses setClassification rather than changeClassification, so a new selector reports
        // unmodified and fires no listener.
        setClassification(TripCategoryEnum.Business);

        setOnClickListener
            (new OnClickListener()
            {
            // Assigned from builder.show() below; the item listener reads it only when the user
            // taps an entry, which is after show has returned.
            AlertDialog panel;

            Context context = getContext();

            @Override
            public void onClick(View view)
                {
                List<String> list = new ArrayList();
                TripCategoryEnum[] tces = TripCategoryEnum.values();
                // Index of the selected category in values(), so the dialog opens with it checked;
                // for example, if the third constant is selected, current is 2.
                int current = 0;
                int i = 0;
                for (TripCategoryEnum tce : tces)
                    {
                    list.add(tce.name());
                    if (tce == selectedCategory)
                        current = i;
                    i++;
                    }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle(getTitle());
                builder.setSingleChoiceItems
                    (list.toArray(new String[0]), current,
                     new DialogInterface.OnClickListener()
                     {
                     @Override
                     public void onClick(DialogInterface di, int which)
                         {
                         // which is a position in the list built above from values() in the same
                         // order, so indexing values() gives back the tapped constant.
                         TripCategoryEnum tce = TripCategoryEnum.values()[which];
                         panel.dismiss();
                         changeClassification(tce);
                         }
                     });
                panel = builder.show();
                panel.setCancelable(true);
                ContentViewActivity.setPanel(getContext(), panel);
                }
            });
        }

    public String getTitle()
        { return title; }

    /**
     * Sets selectedCategory as well as the button letter, fill color and label, so callers only
     * need this one call to keep state and display in step.
     */
    private void formatDisplay(TripCategoryEnum category)
        {
        selectedCategory = category;
        button.setText(category.getCategoryLetterString());
        button.setFillColor(selectedCategory.getColor());
        button.setTextColor(Color.WHITE);
        driveClassTextView.setText(category.name());
        }

    public void changeClassification(String classification)
        { changeClassification(TripCategoryEnum.fromString(classification)); }

    /**
     * User-level change: the baseline is untouched, so this counts as a modification, and the
     * listener, if set, gets the new category.
     */
    public void changeClassification(TripCategoryEnum category)
        {
        formatDisplay(category);
        if (listener != null)
            listener.selectionChanged(category);
        }

    /**
     * Resets the baseline to the new category, so isModified is false right afterwards.
     */
    public void setClassification(TripCategoryEnum category)
        {
        initialCategory = category;
        formatDisplay(category);
        }

    public void setClassification(String classification)
        { setClassification(TripCategoryEnum.fromString(classification)); }

    public void setValue(TripCategoryEnum category)
        { setClassification(category); }

    public void setValue(String classification)
        { setClassification(TripCategoryEnum.fromString(classification)); }

    public void setChangeListener(TripCategoryEnum.ChangeListener listener)
        { this.listener = listener; }

    public TripCategoryEnum getSelectedCategory()
        { return getValue(); }

    public TripCategoryEnum getValue()
        { return selectedCategory; }

    @Override
    public boolean isModified()
        { return initialCategory != selectedCategory; }

    @Override
    public void markClean()
        { initialCategory = selectedCategory; }

    public String getCategoryName()
        { return selectedCategory.name(); }

    @Override
    public void setEnableEdit(boolean _enable)
        {}

    public void setTitle(String title)
        { this.title = title; }

    public String toString()
        {
        return
            selectedCategory
            + " modified="
            + isModified();
        }
    }
