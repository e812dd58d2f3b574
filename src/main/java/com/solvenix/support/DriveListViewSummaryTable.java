/*
 * Builds a table of drive totals by category: a bold header row, then one row for the total and
 * one for each of six categories. Each CategorySummaryRow adds itself to the table when
 * constructed, so the order of creation in the constructor fixes the order on screen. setValue
 * takes a MileageAccumulator and copies each CategoryAccumulator's drive count, distance and
 * expense into the matching row. Every cell comes from the same helper chain, which gives it
 * padding, a weight and a thin white outline over the table's blue background.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.CategoryAccumulator;
import com.solvenix.mileagetracker.data.MileageAccumulator;
import com.solvenix.util.UserUtil;

import java.util.Locale;

/**
 * This component is a table for displaying the accumulation of drives by
 * category.
 *
 * Layout:
 * <pre>
 *      Summary   Drives     Miles      Value
 *      Total          6      10.9    $  34.14
 *           Business      2      10.9    $  34.14
 *          Relocation      1       3.1    $    .00
 *                Other      1       3.1    $    .00
 *        Unclassified      2       3.8    $    .00
 *
 * </pre>
 */
public class DriveListViewSummaryTable extends TableLayout {

    /**
     * Row holders; each row is already attached to the table by its own constructor, so these
     * references are needed only to update values.
     */
    private CategorySummaryRow total;
    private CategorySummaryRow business;
    private CategorySummaryRow charity;
    private CategorySummaryRow medical;
    private CategorySummaryRow relocation;
    private CategorySummaryRow other;
    private CategorySummaryRow unclassified;

    public DriveListViewSummaryTable(Context context) {
        this(context, null);
    }

    public DriveListViewSummaryTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        TableRow row = createTableRow();
        // Header cells use color -1, which is Color.WHITE, and weights .4/.2/.2/.2 that match the
        // data rows so the columns line up.
        row.addView(createTextViewBold("Summary",-1, Gravity.START, .4));
        row.addView(createTextViewBold("Drives",-1, Gravity.END, .2));
        row.addView(createTextViewBold("Miles",-1, Gravity.END, .2));
        row.addView(createTextViewBold("Value",-1, Gravity.END, .2));
        addView(row);

        // This must come after the header row is added, because each row appends itself to this
        // table and rows appear in the order they are added.
        total = new CategorySummaryRow(context, "Total");
        business = new CategorySummaryRow(context, "Business");
        charity = new CategorySummaryRow(context, "Charity");
        medical = new CategorySummaryRow(context, "Medical");
        relocation = new CategorySummaryRow(context, "Relocation");
        other = new CategorySummaryRow(context, "Other");
        unclassified = new CategorySummaryRow(context, "Unclassified");

        setBackgroundColor(Color.BLUE);
    }

    private TableRow createTableRow() {
        TableRow tableRow = new TableRow(getContext());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);
        return tableRow;
    }

    /**
     * Updates the existing rows in place without adding or removing any, so it can be called again
     * whenever the accumulator changes.
     */
    public void setValue(MileageAccumulator accumulator) {
        setSummaryTableValue(total, accumulator.getTotal());
        setSummaryTableValue(business, accumulator.getBusiness());
        setSummaryTableValue(charity, accumulator.getCharity());
        setSummaryTableValue(medical, accumulator.getMedical());
        setSummaryTableValue(relocation, accumulator.getRelocation());
        setSummaryTableValue(other, accumulator.getOther());
        setSummaryTableValue(unclassified, accumulator.getUnclassified());
    }

    private void setSummaryTableValue(CategorySummaryRow row, CategoryAccumulator accumulator) {
        // showValue is always true here, so every row shows a dollar amount, zero included.
        row.setValues(accumulator.getDriveCount(), accumulator.getDistance(), true, accumulator.getTotalExpense());
    }

    private TextView createTextViewBold(String text, int textColor, int gravity, double weight) {
        TextView textView = createTextView(text, textColor, gravity, weight);
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    private TextView createTextView(String text, int textColor, int gravity, double weight) {
        TextView textView = createTextViewWithBorder(text, gravity, weight);
        textView.setTextColor(textColor);
        return textView;
    }

    private TextView createTextViewWithBorder(String text, int gravity, double weight) {
        TextView view = new TextView(getContext());
        // The weight shares the row's width among cells in proportion, so a .4 cell gets twice the
        // space of a .2 cell.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, (float) weight);
        int pad5 = AndroidLayoutUtil.toDips(getContext(), 5);
        view.setPadding(pad5, 0, pad5, 0);
        view.setLayoutParams(layoutParams);
        view.setText(text);
        view.setGravity(gravity);
        // A transparent fill with a white stroke draws only a cell outline, letting the table's
        // blue background show through.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);
        shape.setStroke(AndroidLayoutUtil.toDips(getContext(), 1), Color.WHITE);
        view.setBackground(shape);
        return view;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }


    /**
     * This provides components to hold the values for a single summary row.
     */
    private class CategorySummaryRow extends TableRow {
        /**
         * These initializers run after super(context) and before the constructor body, so the
         * cells exist when the constructor adds them; the placeholder texts are replaced by
         * setText and setValues.
         */
        TextView name = createTextViewBold("category", Color.WHITE, Gravity.START, .4);
        TextView count = createTextView("drives", Color.YELLOW, Gravity.END, .2);
        TextView miles = createTextView("miles", Color.YELLOW, Gravity.END, .2);
        TextView value = createTextView("value", Color.YELLOW, Gravity.END, .2);

        /**
         * At the end of the constructor the row attaches itself to the enclosing table, so
         * creating a row is enough to display it.
         */
        private CategorySummaryRow(Context context, String name) {
            super(context);
            this.name.setText(name);
            addView(this.name);
            addView(count);
            addView(miles);
            addView(value);
            // Add to TableLayout, which is the parent object.
            DriveListViewSummaryTable.this.addView(this);
        }

        public void setValues(int count, double miles, boolean showValue, double value) {
            this.count.setText(String.valueOf(count));
            // A zero distance shows as a plain 0 instead of going through UserUtil.formatDistance.
            if (miles == 0) {
                this.miles.setText("0");
            } else {
                this.miles.setText(UserUtil.formatDistance(getContext(),miles));
            }
            if (!showValue) {
                this.value.setText("");
            } else {
                // %6.2f right-aligns to six characters: 34.14 becomes $  34.14 and 0 becomes $
                // 0.00.
                this.value.setText(String.format(Locale.US, "$ %6.2f", value));
            }
        }
    }
}
