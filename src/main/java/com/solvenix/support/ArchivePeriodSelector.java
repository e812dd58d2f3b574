package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A form widget to make it possible to archive data before a certain ending date.
 *
 * Holds a DateRangePresetMenu {@link DateRangePresetMenu} to limit the options to those that the data would support.
 * Makes it plain that the values symbolize a selection of all data through the end date.
 *
 * The summary view is not added to the layout, so the control is simply a title and then the range selector
 *
 */
public class ArchivePeriodSelector extends LinearLayout {

    private DateRangePresetMenu dateRangePresetMenu;
    private TextView titleView;
    private TextView summaryView;


    public ArchivePeriodSelector(Context context) {
        this(context, null);
    }

    public ArchivePeriodSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
        this.titleView = new AppCompatTextView(context);
        this.dateRangePresetMenu = new DateRangePresetMenu(context);
        this.addView(titleView);
        this.summaryView = new AppCompatTextView(context);
        this.addView(dateRangePresetMenu);
        // The archive preset list is loaded first, and then "previous-year-1" is selected from it
        // as the default.
        this.dateRangePresetMenu.setArchiveList();
        this.dateRangePresetMenu.setValue("previous-year-1");
        AndroidLayoutUtil.setPaddingDips(this.dateRangePresetMenu, 0, 10, 0, 0);
        // A tap anywhere on the control is forwarded to the preset menu as a click.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dateRangePresetMenu.performClick();
            }
        });

        this.setTitle("Select archive period cut off date");
    }

    /**
     * Range changes are reported straight from the preset menu. This layout adds no listener of
     * its own.
     */
    public void setRangeChangeListener(TimeRangeChangeListener timeRangeChangeListener) {
        this.dateRangePresetMenu.setTimeRangeChangeListener(timeRangeChangeListener);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setSummary(String summary) {
        this.summaryView.setText(summary);
    }

    /**
     * The cut-off date comes only from the menu's current selection.
     */
    public long getEndDate() {
        return this.dateRangePresetMenu.getEndDate();
    }
}
