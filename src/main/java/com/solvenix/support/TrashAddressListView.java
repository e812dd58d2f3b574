/*
 * Lists address records, each row showing a category badge, the address, its last-used time and a
 * selection checkbox. setData takes the caller's list, allocates a parallel selected array and
 * installs a new adapter whose getView binds rows by position. Rows write their checkbox into
 * selected at their bound position and read it back on each bind, so selection follows the record
 * rather than the recycled row view. isAllSelected, isAnySelected and getSelected all read that
 * same array. The layout editor preview shows five empty records.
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

import java.util.ArrayList;
import java.util.List;

public class TrashAddressListView
        extends ListView {

    private ViewDataAdapter adapter;
    /**
     * Indexed like records and reallocated only in setData, so each new list starts with nothing
     * selected.
     */
    private boolean[] selected = {};
    /**
     * setData keeps the caller's list itself, getData returns it and the adapter holds the same
     * list, so edits made through it show after notifyDataModelChanged.
     */
    private List<PropertyData> records = new ArrayList<PropertyData>();

    public TrashAddressListView(Context context) {
        this(context, null);
    }

    public TrashAddressListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {

            List<PropertyData> preview = new ArrayList<PropertyData>();
            for (int i = 0; i < 5; i++) {
                PropertyData d = new PropertyData();
                preview.add(d);
            }
            setData(preview);

        }

    }

    /**
     * Does nothing before setData, since no adapter exists yet.
     */
    public void notifyDataModelChanged() {
        if (this.adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int size() {
        return records.size();
    }

    public List<PropertyData> getData() {
        return this.records;
    }

    public boolean isAllSelected() {
        // An empty list reports false here, where the loop alone would return true.
        if (records.isEmpty()) {
            return false;
        }
        for (boolean b : selected) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    public boolean isAnySelected() {
        if (records.isEmpty()) {
            return false;
        }
        for (boolean b : selected) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    private class AddressItemLayout
            extends LinearLayout
            implements AttrNamespace {
        public static final String SAMPLE_DRIVES_DISTANCE_ESTIMATE = " Sample drives | distance | estimate";
        private final AppCompatTextView addressTextView;
        private final AppCompatTextView descriptionTextView;

        /**
         * Rewritten on each bind, so the checkbox listener writes to the row's current index after
         * the view is recycled.
         */
        int position;
        private PropertyData data;
        private AppCompatRoundButton classificationButton;
        private CheckBox selectItemCheckBox;

        public AddressItemLayout(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            classificationButton = new AppCompatRoundButton(context);
            classificationButton.setCanvasTextSize(12);
            classificationButton.setBorderColor(Color.WHITE);
            addView(classificationButton);
            // Created here but added after the text column, so it sits at the right end of the
            // row.
            selectItemCheckBox = new AppCompatCheckBox(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Weight 1 gives the text column the width left between the badge and the checkbox.
            addView(linearLayout, new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1));

            addressTextView = new AppCompatTextView(context);
            descriptionTextView = new AppCompatTextView(context);
            addressTextView.setSingleLine();
            linearLayout.addView(addressTextView);
            linearLayout.addView(descriptionTextView);
            addView(selectItemCheckBox);
            int marginsAndPadding = AndroidLayoutUtil.toDips(context, 5);
            AndroidLayoutUtil.setPaddingDips(this, 0, 5, 0, 15);
            linearLayout.setPadding(marginsAndPadding, 0, 0, 0);

            selectItemCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A checkbox toggles itself before onClick runs, so isChecked already holds
                    // the new value.
                    selected[position] = selectItemCheckBox.isChecked();
                }
            });
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping anywhere on the row goes through the checkbox, toggling it and
                    // running the listener above.
                    selectItemCheckBox.performClick();
                }
            });
        }

        public void setData(int position, final PropertyData data) {
            this.position = position;
            this.data = data;
            addressTextView.setText(getAddress(data.getString("formattedAddress")));
            // 0L is the default passed for a missing lastUsed, and the result is formatted into
            // the description either way.
            final long lastUsed = data.getLong("lastUsed", 0L);
            final String lastUsedString = "Last Used: " + DateUtil.getLocalTimeFormatter("h:mma MMM d yyyy").format(lastUsed);
            descriptionTextView.setText(lastUsedString);
            TripCategoryEnum cat = TripCategoryEnum.fromString(data.getString("category"));
            formatDriveClassificationButton(cat);
            // Restores this record's selection, since the reused view may still show another
            // record's checkbox state.
            selectItemCheckBox.setChecked(selected[position]);
        }

        private void formatDriveClassificationButton(TripCategoryEnum cat) {
            this.classificationButton.setText(cat.getCategoryLetterString());
            this.classificationButton.setFillColor(cat.getColor());
            this.classificationButton.setTextColor(Color.WHITE);
        }

        private String getAddress(String address) {
            // A missing address shows as an empty line rather than passing null to setText.
            if (address == null) {
                return "";
            }
            return address;
        }


    }

    public boolean[] getSelected() {
        return selected;
    }

    private class ViewDataAdapter
            extends ArrayAdapter<PropertyData> {

        /**
         * Resource 0 is never inflated, because getView is overridden and builds its rows in code.
         */
        ViewDataAdapter(Context context,
                        int resource,
                        List<PropertyData> objects) {
            super(context,
                    resource,
                    objects);
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            // New rows are built only when the list has no recycled view to offer.
            if (convertView == null) {
                convertView = new AddressItemLayout(getContext());
            }
            // A position past records keeps the row's previous content unchanged.
            if (position < records.size()) {
                ((AddressItemLayout) convertView).setData(position, records.get(position));
            }
            return convertView;
        }
    }

    public void setData(List<PropertyData> data) {
        records = data;

        // Replacing the data clears every selection, as a new boolean array is all false.
        selected = new boolean[records.size()];
        adapter = new ViewDataAdapter(getContext(),
                0,
                records);
        setAdapter(adapter);
    }
}
