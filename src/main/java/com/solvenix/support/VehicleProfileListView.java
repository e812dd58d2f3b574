/*
 * Lists vehicle profiles, one row per record, each opening the profile editor on tap. setData
 * stores the list and builds a ViewDataAdapter whose getView binds a recycled
 * VehicleProfileItemView; modelDataChanged redraws after the list changes in place. Each row shows
 * the name, an odometer reading, the category, whether the vehicle is the GPS auto-start profile,
 * the Bluetooth devices set to start it and the last-used date. In the layout editor three sample
 * records are shown instead.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.VehicleProfileEditorActivity;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

@UIEIgnored
public class VehicleProfileListView extends ListView implements AttrNamespace
{
    /**
     * Filled by the static block below, which runs when the class loads and therefore before any
     * constructor can call createSample.
     */
    private static String[] samples;
    private List<VehicleProfileRecord> records;
    private ViewDataAdapter adapter;

    public VehicleProfileListView(Context context)
    {
        this(context, null);
    }

    public VehicleProfileListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Lets a row's children take focus first; the list itself gets focus only when no child
        // wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        if (isInEditMode())
        {
            createSample();
        }
    }

    /**
     * The first sample record is built with true and the others with false.
     */
    private void createSample()
    {
        List<VehicleProfileRecord> records = new ArrayList<>();
        boolean first = true;
        for (String s : samples)
        {
            records.add(new VehicleProfileRecord(s, first));
            first = false;
        }
        setData(records);
    }

    static
    {
        samples = new String[3];
        samples[0] = "2000 Honda Civic";
        samples[1] = "2009 F250 Truck";
        samples[2] = "2017 Dodge Caravan";
    }

    /**
     * Keeps the caller's list by reference; getView reads records directly, so later changes to it
     * show after modelDataChanged.
     */
    public void setData(List<VehicleProfileRecord> records)
    {
        this.records = records;
        adapter = new ViewDataAdapter(getContext(), 0, this.records);
        setAdapter(adapter);
    }

    /**
     * Safe to call before setData: with no adapter it does nothing.
     */
    public void modelDataChanged()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private class VehicleProfileItemView extends LinearLayout
    {
        private AppCompatRoundButton classificationButton;
        private final TextView description;
        private final TextView lastUsedDate;
        private final VehicleProfileListViewOdometer odometer;
        private TextView vehicleName;
        private final TextView tapHere;

        public VehicleProfileItemView(Context context)
        {
            this(context, null);
        }

        public VehicleProfileItemView(final Context context, AttributeSet attrs)
        {
            super(context, attrs);
            this.setOrientation(HORIZONTAL);

            classificationButton = new AppCompatRoundButton(context);
            // Set through the round button's own API, with a smaller text size than the drive list
            // uses.
            classificationButton.setButtonSizeDp(30, 48);
            classificationButton.setBorderColor(Color.WHITE);
            classificationButton.setCanvasTextSize(10);
            addView(classificationButton);

            final LinearLayout bodyLayout = new LinearLayout(context);
            bodyLayout.setOrientation(VERTICAL);
            addView(bodyLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

            final LinearLayout labelLayout = new LinearLayout(context);
            labelLayout.setOrientation(HORIZONTAL);

            vehicleName = new MyAppTextView(context);
            vehicleName.setTypeface(null, Typeface.BOLD);
            AndroidLayoutUtil.setTextSizeFromDimension(vehicleName, R.dimen.edit_drive_label_large);

            // Weight 1 on the name pushes the odometer to the right end of the label row.
            labelLayout.addView(vehicleName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));

            odometer = new VehicleProfileListViewOdometer(context);
            labelLayout.addView(odometer);

            bodyLayout.addView(labelLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout itemsLayout = new LinearLayout(context);
            itemsLayout.setOrientation(HORIZONTAL);
            itemsLayout.setGravity(Gravity.TOP);
            bodyLayout.addView(itemsLayout);

            description = new MyAppTextView(context);

            bodyLayout.addView(description);

            lastUsedDate = new MyAppTextView(context);
            AndroidLayoutUtil.setTextSizeFromDimension(lastUsedDate, R.dimen.edit_drive_ItemLabel_FontSize_Medium);

            bodyLayout.addView(lastUsedDate);

            tapHere = new MyAppTextView(context);
            AndroidLayoutUtil.setTextSizeFromDimension(tapHere, R.dimen.edit_drive_ItemLabel_FontSize_Medium);
            // The small text size set on the next line replaces the medium size set just before.
            tapHere.setText(TAP_HERE_FOR_DETAILS);
            AndroidLayoutUtil.setTextSizeFromDimension(tapHere, R.dimen.edit_drive_ItemLabel_FontSize_Small);
            bodyLayout.addView(tapHere);
            AndroidLayoutUtil.setPaddingDips(bodyLayout, 10, 0, 10, 0);

            AndroidLayoutUtil.setPaddingDips(this, 10);

            this.setOnClickListener(
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the editor only when the row lives in a ContentViewActivity;
                            // in any other context the tap does nothing.
                            if (context instanceof ContentViewActivity)
                            {
                                // The record last bound by setData is handed to the editor through
                                // a static setter before the activity starts.
                                VehicleProfileEditorActivity.setVehicle(data);
                                ((ContentViewActivity) context).startActivity(VehicleProfileEditorActivity.class);
                            }
                        }
                    });
        }

        /**
         * Record this row currently shows; read by the click listener, so it must be set by
         * setData before the row can be tapped.
         */
        private VehicleProfileRecord data;

        /**
         * Rebuilds every field on each call, because rows are recycled between records.
         */
        public void setData(VehicleProfileRecord data)
        {
            this.data = data;
            this.vehicleName.setText(data.getVehicleName());
            this.odometer.setValue(data.getOdometer());
            StringBuilder text = new StringBuilder();
            // The description starts with the category's enum constant name, then adds parts
            // joined by " | ".
            text.append(TripCategoryEnum.fromString(data.getCategory()).name());

            String autoStartVehicleProfileId = Prop.getString(getContext(), "prefAutoStartVehicleProfile");
            // " | GPS" is added only when this vehicle's file id equals the id stored under
            // prefAutoStartVehicleProfile.
            if (StringUtil.stringEquals(data.getVehicleFileId(), autoStartVehicleProfileId))
            {
                text.append(" | GPS");
            }

            text.append(" | Bluetooth Autostarter: ");
            // Tracks whether a name was written yet, so the ", " separator goes only between names
            // and "NONE" only when the loop found no match.
            boolean bluetoothListItemsAdded = false;
            String vehicleFileId = data.getVehicleFileId();
            List<BluetoothDeviceProxy> deviceList = BluetoothDeviceManager.getDeviceList();
            // Only devices with start enabled and tied to this vehicle's file id are listed; with
            // devices A and B the text ends "Bluetooth Autostarter: A, B", and with none it ends
            // "NONE".
            for (BluetoothDeviceProxy deviceInfo : deviceList)
            {
                if (deviceInfo.isStartEnabled() && StringUtil.stringEquals(vehicleFileId, deviceInfo.getVehicleFileId()))
                {
                    if (bluetoothListItemsAdded)
                    {
                        text.append(", ");
                    }
                    text.append(deviceInfo.getDeviceName());
                    bluetoothListItemsAdded = true;
                }
            }
            if (!bluetoothListItemsAdded)
            {
                text.append("NONE");
            }

            this.description.setText(text.toString());
            // The last-used date is written in "MMM d, yyyy" form after the label.
            String lastUsedDateText = "Last used: " + DateUtil.format("MMM d, yyyy", data.getLastUsedDate());
            this.lastUsedDate.setText(lastUsedDateText);
            formatDriveClassificationButton(TripCategoryEnum.fromString(data.getCategory()));
        }

        private void formatDriveClassificationButton(TripCategoryEnum tripCategoryEnum)
        {
            this.classificationButton.setText(tripCategoryEnum.getCategoryLetterString());
            this.classificationButton.setFillColor(tripCategoryEnum.getColor());
            this.classificationButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Compile-time constant used as the fixed text of every row's detail hint.
     */
    public static final String TAP_HERE_FOR_DETAILS = "Tap here for details";

    private class ViewDataAdapter extends ArrayAdapter<VehicleProfileRecord>
    {
        ViewDataAdapter(Context context, int textViewResourceId, List<VehicleProfileRecord> objects)
        {
            super(context, textViewResourceId, objects);
        }

        /**
         * Unlike the drive list, there is no range check, so position must lie within records.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            if (row == null)
            {
                // Rows are created in code only when no recycled view is offered.
                row = new VehicleProfileItemView(getContext());
            }

            VehicleProfileItemView item = (VehicleProfileItemView) row;
            item.setData(records.get(position));

            return row;
        }
    }
}
