/*
 * Lists MileageRateData entries as rows showing title, description, a date-period line and an
 * optional selection checkbox. setData wraps the given list in a new ViewDataAdapter, whose
 * getView reuses or creates a ListItem row and binds it to the entry at that position. Ticking a
 * checkbox writes the selection straight into the bound data object and then calls
 * checkBoxSelectHandler; tapping elsewhere on a row calls panelNavigationHandler. getSelected and
 * hasSelected read those flags back from the data list, and modelChanged asks the adapter to
 * redraw after the list changes.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MileageRateListView extends ListView {
    private List<MileageRateData> dataList;
    private MileageRateData.SelectHandler panelNavigationHandler;
    private MileageRateData.SelectHandler checkBoxSelectHandler;
    /**
     * Read only when a ListItem is constructed, so changing it affects rows created afterwards,
     * not rows already on screen.
     */
    private boolean showSelectCheckBox = true;
    private String selectCheckBoxTitle = "Download and Install";

    private ViewDataAdapter adapter;
    /**
     * Holds a reference to every row view the adapter creates; nothing in this class removes
     * entries.
     */
    private List<ListItem> allocated = new ArrayList<MileageRateListView.ListItem>();
    /**
     * Kept as a field so setDividerColor can recolour the divider after it has been installed.
     */
    private GradientDrawable dividerDrawable;


    public MileageRateListView(Context context) {
        this(context, null);
    }
    public MileageRateListView(Context context, AttributeSet attributes) {
        super(context, attributes);

        // Lets focusable children such as the row checkboxes take focus before the list itself
        // does.
        this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        dividerDrawable = new GradientDrawable();
        this.setDivider(dividerDrawable);
        this.setDividerHeight(1);
        dividerDrawable.setColor(Color.GRAY);
        // In the layout editor preview, sample rows stand in for real data.
        if (this.isInEditMode()) {
            createSample();
        }
    }

    public void setDividerColor(int color) {
        dividerDrawable.setColor(color);

    }


    /**
     * Builds 30 entries, ten copies of three title and description pairs, with start and end dates
     * left at their defaults.
     */
    public void createSample() {
        // create data to test the list view

        String[] columnValues = {
             "2019 US Tax Rate",
            "Standard rates from US IRS",
            "2018 US Tax Rate",
            "2018-01-01 to 2018-12-31 standard rates from US IRS",
            "2017 US Tax Rate",
            "2017-01-01 to 2017-12-31 standard rates US IRS this excessively long description that is expected to wrap to the next line in the description text"
        };


        List<MileageRateData> periodList = new ArrayList<MileageRateData>();
        for (int i = 0; i < 10; i++) {
            for(int j = 0; j < columnValues.length; j+=2) {
                MileageRateData rateData = new MileageRateData();
                rateData.setTitle(columnValues[j]);
                rateData.setDescription(columnValues[j+1]);
                rateData.setCurrencyCode("USD");
                periodList.add(rateData);

            }
        }
        setData(periodList);
    }

    /**
     * Requires setData to have run first; before that getData returns null and the loop fails.
     */
    public List<MileageRateData> getSelected() {
        // look at the loaded data and return an array of selected data
        List<MileageRateData> result = new ArrayList<MileageRateData>();
        for (MileageRateData data : getData()) {
            if (data.isSelected()) {
                result.add(data);
            }

        }
        return result;
    }

    /**
     * The list is stored, not copied, so the view and the adapter share it; call modelChanged
     * after changing its contents.
     */
    public void setData(List<MileageRateData> periodList) {
        this.dataList = periodList;
        adapter = new ViewDataAdapter(getContext(), 0, this.dataList);
        this.setAdapter(adapter);
    }

    public List<MileageRateData> getData() {
        return dataList;
    }

    public boolean hasSelected() {
        for (MileageRateData data : this.dataList) {
            if (data.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing before the first setData, since no adapter exists yet.
     */
    public void modelChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();

        }
    }




    /**
     * One row: a vertical text column with weight 1 that takes the free width, and the checkbox at
     * the right end.
     */
    private class ListItem extends LinearLayout implements AttrNamespace {
        private TextView title;
        private CheckBox selectCheckbox;
        private TextView periodTextView;
        private TextView description;

        private MileageRateData data;

        public ListItem(Context context) {
            super(context);

            this.setOrientation(HORIZONTAL);

            LinearLayout columnLayout = new LinearLayout(context);
            columnLayout.setOrientation(VERTICAL);
            this.addView(columnLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));

            AndroidLayoutUtil.setPaddingDips(this, 10);
            title = new MyAppTextView(context);
            title.setTypeface(null, Typeface.BOLD);
            AndroidLayoutUtil.setTextSizeFromDimension(title, R.dimen.edit_drive_ItemLabel_FontSize_Large);
            columnLayout.addView(title);



            description = new MyAppTextView(context);
            AndroidLayoutUtil.setTextSizeFromDimension(description, R.dimen.edit_drive_ItemLabel_FontSize_Medium);

            columnLayout.addView(description);


            periodTextView = new MyAppTextView(context);
            AndroidLayoutUtil.setTextSizeFromDimension(periodTextView, R.dimen.edit_drive_ItemLabel_FontSize_Medium);
            columnLayout.addView(periodTextView);

            selectCheckbox = new MyAppCheckBox(context);
            this.addView(selectCheckbox);
            selectCheckbox.setVisibility(showSelectCheckBox ? VISIBLE : GONE);
            selectCheckbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // data is whichever entry the row was last bound to, so after recycling a
                    // click updates the entry now shown rather than the one shown when the row was
                    // created.
                    data.setSelected(selectCheckbox.isChecked());
                    if (checkBoxSelectHandler != null) {
                        checkBoxSelectHandler.tableSelected(data);
                    }
                }
            });

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (panelNavigationHandler != null) {
                        panelNavigationHandler.tableSelected(data);
                    }
                }
            });

        }

        void setData(MileageRateData data) {
            this.data = data;
            // Setting the checked state from code does not trigger the click listener, so binding
            // neither changes selection nor calls the handler.
            selectCheckbox.setChecked(data.isSelected());
            title.setText(data.getTitle());
            description.setText(data.getDescription());
            // Moves the start one hour forward and the end one hour back before formatting as a
            // UTC date, so an end stored exactly at UTC midnight is shown as the previous day.
            long gmtOffset = DateUtil.hoursToMillis(1);
            SimpleDateFormat formatter = DateUtil.getUtcFormatter("yyyy-MM-dd");

            String rates = "Period: " + formatter.format(data.getStartDate() + gmtOffset) + " to " + formatter.format(data.getEndDate() - gmtOffset);
            periodTextView.setText(rates);
        }
    }


    /**
     * Affects only rows created after the call, because each ListItem reads the flag in its
     * constructor.
     */
    public void setShowSelectCheckBox(boolean showSelectCheckBox) {
        this.showSelectCheckBox = showSelectCheckBox;
    }

    public void setSelectCheckBoxTitle(String title) {
        this.selectCheckBoxTitle = title;
    }

    public void setPanelNavigationHandler(MileageRateData.SelectHandler navigationHandler) {
        this.panelNavigationHandler = navigationHandler;
    }

    public void setCheckBoxSelectHandler(MileageRateData.SelectHandler selectHandler) {
        this.checkBoxSelectHandler = selectHandler;
    }

    private class ViewDataAdapter extends ArrayAdapter<MileageRateData> {

        /**
         * The layout id is never inflated, because getView below builds rows in code.
         */
        ViewDataAdapter(Context context, int layoutId, List<MileageRateData> items) {
            super(context, layoutId, items);

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null convertView means there is no recycled row, so a new ListItem is built and
            // recorded; otherwise the recycled row is cast and rebound.
            if (convertView == null) {
                convertView = new ListItem(getContext());
                allocated.add((ListItem) convertView);
            }
            ListItem listItem = (ListItem) convertView;
            // Reads the view's dataList, which setData sets to the same list this adapter was
            // given.
            MileageRateData line = dataList.get(position);
            listItem.setData(line);
            return convertView;
        }
    }
}
