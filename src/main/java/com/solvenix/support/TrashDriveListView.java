/*
 * Shows drive records as a scrolling list of rows, each with a checkbox, and tracks which rows are
 * ticked. The records list and the selected array run in parallel by position: setData replaces
 * both and builds a new ViewDataAdapter, getView binds a recycled DriveItemLayout to one position,
 * and clicks on a row write back into selected at that position. Callers read the live list and
 * array through getData and getSelected. After changing the list in place, notifyDataModelChanged
 * redraws the rows, but only setData resizes the selection array.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class TrashDriveListView extends ListView
{
    /**
     * Shares positions with selected: index i of both refers to the same drive.
     */
    private List<PropertyData> records = new ArrayList<>();
    /**
     * One flag per record, all false after setData; starts empty so the selection queries work
     * before any data is set.
     */
    private boolean[] selected = new boolean[0];
    private ViewDataAdapter adapter;

    public TrashDriveListView(Context context)
    {
        this(context, null);
    }

    public TrashDriveListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // In the layout editor there is no real data, so five blank records are bound to show
        // placeholder rows.
        if (isInEditMode())
        {
            List<PropertyData> records = new ArrayList<>();
            for (int i = 0; i < 5; ++i)
            {
                records.add(new PropertyData());
            }
            setData(records);
        }
    }

    /**
     * Does nothing before the first setData, because no adapter exists yet.
     */
    public void notifyDataModelChanged()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    public int size()
    {
        return records.size();
    }

    /**
     * Returns the list itself, not a copy, so changes made through it show in the view after
     * notifyDataModelChanged.
     */
    public List<PropertyData> getData()
    {
        return records;
    }

    /**
     * An empty list counts as not all selected even though the loop would find no false flag; with
     * three records flagged true, false, true the loop returns false at the second flag.
     */
    public boolean isAllSelected()
    {
        if (records.isEmpty())
        {
            return false;
        }
        for (boolean f : selected)
        {
            if (!f)
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true at the first ticked flag; an empty list returns false straight away.
     */
    public boolean isAnySelected()
    {
        if (records.isEmpty())
        {
            return false;
        }
        for (boolean f : selected)
        {
            if (f)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call clears every tick, because the selection array is reallocated at the new list's
     * size.
     */
    public void setData(List<PropertyData> records)
    {
        this.records = records;
        this.selected = new boolean[records.size()];

        adapter = new ViewDataAdapter(getContext(), 0, this.records);
        setAdapter(adapter);
    }

    /**
     * Returns the live array, so callers read the ticks made by row clicks without any copying.
     */
    public boolean[] getSelected()
    {
        return selected;
    }

    /**
     * One list row: a round category button on the left, a vertical body holding the description
     * and the from and to addresses, and the select checkbox on the right.
     */
    private class DriveItemLayout extends LinearLayout implements AttrNamespace
    {
        private AppCompatRoundButton classificationButton;
        private final AppCompatTextView descriptionTextView;
        private final LinearLayout header;
        private final AppCompatTextView addressFromTextView;
        private final AppCompatTextView addressToTextView;

        private PropertyData data;
        private CheckBox selectItemCheckBox;
        /**
         * The adapter position this row is bound to at the moment; rows are recycled, so the click
         * listeners read it at click time rather than capturing it once.
         */
        int position;

        public DriveItemLayout(Context context)
        {
            super(context);
            this.setOrientation(HORIZONTAL);
            this.setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            classificationButton = new AppCompatRoundButton(context);
            classificationButton.setCanvasTextSize(12);
            classificationButton.setBorderColor(Color.WHITE);
            addView(classificationButton);

            selectItemCheckBox = new AppCompatCheckBox(context);
            final LinearLayout bodyLayout = new LinearLayout(context);
            bodyLayout.setOrientation(VERTICAL);
            // Weight 1 lets the body take the width left over between the button and the checkbox.
            addView(bodyLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));

            header = new LinearLayout(context);
            bodyLayout.addView(header);
            descriptionTextView = new AppCompatTextView(context);
            header.addView(descriptionTextView);

            addressFromTextView = new AppCompatTextView(context);
            addressFromTextView.setSingleLine();
            bodyLayout.addView(addressFromTextView);

            addressToTextView = new AppCompatTextView(context);
            addressToTextView.setSingleLine();
            bodyLayout.addView(addressToTextView);

            // Added after the body so the checkbox ends up at the right edge of the row.
            this.addView(selectItemCheckBox);


            int padd = AndroidLayoutUtil.toDips(context, 5);

            // The same value gives the row top and bottom padding and the body left padding,
            // separating the text from the button.
            setPadding(0, padd, 0, padd);
            bodyLayout.setPadding(padd, 0, 0, 0);

            selectItemCheckBox.setOnClickListener(
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A direct tap on the checkbox has already flipped it, so only its new
                            // state is copied into the selection.
                            selected[position] = selectItemCheckBox.isChecked();
                        }
                    });
            this.setOnClickListener(
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A tap anywhere else on the row toggles the checkbox by hand and then
                            // stores the result, so both paths leave the checkbox and
                            // selected[position] in step.
                            selectItemCheckBox.setChecked(!selectItemCheckBox.isChecked());
                            selected[position] = selectItemCheckBox.isChecked();
                        }
                    });
        }

        /**
         * Called by the adapter each time a row is shown; it must reset every field because the
         * view may have last shown another record.
         */
        public void setData(int position, PropertyData data)
        {
            this.position = position;
            this.data = data;

            addressFromTextView.setText(getAddress("From: ", data.getString("origin")));
            addressToTextView.setText(getAddress("To: ", data.getString("destination")));

            // A record without travelDate falls back to 0, which is formatted as a real time
            // rather than left blank.
            long tripDate = data.getLong("travelDate", 0);
            // Builds a line such as distance text, then the time in "h:mma MMM d yyyy" form, then
            // the duration followed by " mins", joined with ", ".
            String description = UserUtil.formatDistanceTextForDriveListView(getContext(), UserUtil.getLegitimateDistance(data)) +
                    ", " +
                    DateUtil.getLocalTimeFormatter("h:mma MMM d yyyy").format(tripDate) +
                    ", " +
                    DateUtil.formatDurationMinutes(data.getLong("duration", 0)) +
                    " mins";
            descriptionTextView.setText(description);
            formatDriveClassificationButton(TripCategoryEnum.fromString(data.getString("category")));
            // Restores the tick from the shared array, so a recycled row does not carry over the
            // checkbox state of its earlier position.
            selectItemCheckBox.setChecked(selected[position]);
        }

        /**
         * Keeps the label even when there is no address, e.g. an empty origin gives "From: " and
         * "Main St" gives "From: Main St".
         */
        private String getAddress(String prefix, String address)
        {
            if (StringUtil.isEmpty(address))
            {
                return prefix;
            }
            else
            {
                return prefix + address;
            }
        }

        public static final String SAMPLE_DRIVES_DISTANCE_ESTIMATE = " Sample drives | distance | estimate";

        /**
         * The category sets both the letter and the fill colour of the round button; text is
         * always white.
         */
        private void formatDriveClassificationButton(TripCategoryEnum tripCategoryEnum)
        {
            this.classificationButton.setText(tripCategoryEnum.getCategoryLetterString());
            this.classificationButton.setFillColor(tripCategoryEnum.getColor());
            this.classificationButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Binds records to DriveItemLayout rows; the resource id passed in is never used because
     * getView builds its rows in code.
     */
    private class ViewDataAdapter extends ArrayAdapter<PropertyData>
    {
        ViewDataAdapter(final Context context, final int textViewResourceId, final List<PropertyData> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View row, final ViewGroup parent)
        {
            // A new row is created only when the list has no recycled view to hand back.
            if (row == null)
            {
                row = new DriveItemLayout(getContext());
            }

            // For a position past the end of records, the row is returned as it is, still showing
            // what it last held.
            if (position < records.size())
            {
                ((DriveItemLayout) row).setData(position, records.get(position));
            }
            return row;
        }
    }
}
