/*
 * Wraps a single classification button in a LinearLayout and lets the user pick a TripCategoryEnum
 * from a dialog. setValue stores the category as both the saved baseline and the current
 * selection, and restyles the button. Tapping the layout builds a single-choice list of every enum
 * name. A pick updates the selection and the button letter, tells the change listener and closes
 * the dialog. isModified compares the selection with the baseline, and markClean makes the
 * selection the new baseline.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.ui.ContentViewActivity;

import java.util.ArrayList;
import java.util.List;

public class DriveListViewClassificationSelector extends LinearLayout
        implements AttrNamespace, ModifiedField {
    private final DriveListViewClassificationButton button;

    /**
     * The current pick; category below is the saved baseline that isModified compares against.
     */
    private TripCategoryEnum selectedCategory;
    private TripCategoryEnum category;

    private TripCategoryEnum.ChangeListener listener;

    public DriveListViewClassificationSelector(Context context) {
        this(context, null);
    }

    public DriveListViewClassificationSelector(final Context context, AttributeSet res) {
        super(context, res);
        button = new DriveListViewClassificationButton(context);
        addView(button);
        button.setButtonSizeDp(60);

        button.setInnerFillColor(Color.LTGRAY);
        button.setButtFillColor(Color.GRAY);

        button.setInboundConnector(Color.LTGRAY);
        button.setOutboundConnector(Color.LTGRAY);
        button.setConnectorWidth(AndroidLayoutUtil.toDips(context, 2));
        button.setShowButtonBevel(true);
        // Layout previews show a Business value.
        if (isInEditMode()) {
            setValue(TripCategoryEnum.Business);
        }

        setOnClickListener(new OnClickListener() {
            final Context context = getContext();
            AlertDialog panel;

            @Override
            public void onClick(View v) {
                List<String> items = new ArrayList<>();
                // index stays 0 when category is null or not found, so the first item is
                // preselected.
                int index = 0, i = 0;
                for (TripCategoryEnum captionEnum : TripCategoryEnum.values()) {
                    items.add(captionEnum.name());
                    // Preselection follows the baseline category, not selectedCategory, so a pick
                    // not yet marked clean is not the one highlighted the next time.
                    if (captionEnum == category) {
                        index = i;
                    }
                    i++;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle("Select Drive Classification");
                builder.setSingleChoiceItems(items.toArray(new String[0]), index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The item position maps back through values(), the same order used to
                        // build the list.
                        selectedCategory = TripCategoryEnum.values()[item];
                        // Only the letter changes here; the inner colour set by setValue stays as
                        // it was.
                        button.setText(selectedCategory.getCategoryLetterString());
                        if (listener != null) {
                            listener.selectionChanged(selectedCategory);
                        }
                        // panel refers to the dialog created just below; each click builds a new
                        // dialog and overwrites the field.
                        panel.dismiss();
                    }
                });
                panel = builder.create();
                ContentViewActivity.setPanel(getContext(), panel);
            }
        });
    }

    public TripCategoryEnum getValue() {
        return selectedCategory;
    }

    public void setValue(String value) {
        // The result of fromString goes through setValue, where null becomes Unclassified.
        setValue(TripCategoryEnum.fromString(value));
    }

    /**
     * Sets baseline and selection together, so isModified is false right after this call.
     */
    public void setValue(TripCategoryEnum cat) {
        if ((cat == null)) {
            cat = TripCategoryEnum.Unclassified;
        }
        category = cat;
        selectedCategory = cat;
        button.setText(cat.getCategoryLetterString());
        button.setInnerFillColor(cat.getColor());
        button.setDrawRoundBorder(true);
        button.setDrawButt(false);
        button.setRoundBorderColor(Color.WHITE);
        button.setTextColor(Color.WHITE);
    }

    public void setChangeListener(TripCategoryEnum.ChangeListener changeListener) {
        this.listener = changeListener;
    }

    public void setEnableEdit(boolean b) {
    }

    public TripCategoryEnum getSelectedCategory() {
        return getValue();
    }

    public void setConnectorColor(int color) {
        button.setInboundConnector(color);
        button.setOutboundConnector(color);
    }

    public void setConnectorWidth(int width) {
        button.setConnectorWidth(width);
    }

    public void setButtonBevel(boolean b) {
        button.setShowButtonBevel(b);
    }

    public void setButtonSizeDp(int dp) {
        button.setButtonSizeDp(dp);
    }

    @Override
    public boolean isModified() {
        // Enum constants are singletons, so comparing references is enough.
        return selectedCategory != category;
    }

    @Override
    public void markClean() {
        category = selectedCategory;
    }

    public void setButtFillColor(int buttFillColor) {
        button.setButtFillColor(buttFillColor);
    }
}
