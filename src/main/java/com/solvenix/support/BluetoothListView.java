/*
 * Shows a list of Bluetooth devices, one row each, and lets the user choose whether each device
 * starts tracking. setData wraps the given list in an ArrayAdapter whose getView reuses or builds
 * a BluetoothListViewItemView and binds the record at that position. updateViews asks the adapter
 * to redraw the rows after records change. Each row lays out the device name, address, state and
 * vehicle in a table, with a switch and an OBD-II icon on the right. Flipping the switch writes
 * the new start flag into the bound record, saves it through BluetoothDeviceManager, calls
 * MilesforTaxApp.startStopForeground and redraws the list. Tapping a row hands its record to the
 * settings activity for editing.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.mileagetracker.ApplicationSettingsPagerActivity;
import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BluetoothListView extends ListView implements AttrNamespace {

    /**
     * Null until setData runs, which is why updateViews checks it before notifying.
     */
    private ArrayAdapter<BluetoothDeviceProxy> adapter;
    /**
     * The same list object that is passed to setData and held by the adapter, so in-place edits to
     * it appear after updateViews; getView reads rows from it by position.
     */
    private List<BluetoothDeviceProxy> records;

    public BluetoothListView(Context context) {
        this(context, null);
    }

    public BluetoothListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor has no saved devices, so three sample rows are bound instead.
        if (this.isInEditMode()) {
            createUiSample(context);
        }
    }

    /**
     * Builds three sample proxies, with OBD on for Device 1 and off for Devices 2 and 3, and binds
     * them through setData the same way as real data.
     */
    private void createUiSample(Context context) {
        String[] names = {"Device 1", "Device 2", "Device 3"};
        boolean [] obdFlags = {true, false, false};
        List<BluetoothDeviceProxy> list = new ArrayList<>();
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            BluetoothDeviceProxy proxy = new BluetoothDeviceProxy(context, name, name + " Address", 0);
            proxy.setObdEnabled(obdFlags[i]);
            list.add(proxy);
        }

        setData(list);
    }

    /**
     * Makes the list call getView again for visible rows, so each row re-reads its record; does
     * nothing before setData.
     */
    public void updateViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call builds a new adapter over the given list. The padding is computed once here and
     * applied only to rows built from scratch.
     */
    public void setData(List<BluetoothDeviceProxy> records) {
        final int padding = AndroidLayoutUtil.toDips(getContext(), 10);
        this.records = records;

        // Resource id 0 is passed because getView is overridden and never inflates a layout from
        // it.
        adapter = new ArrayAdapter<BluetoothDeviceProxy>(getContext(), 0, this.records) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BluetoothListViewItemView itemView;
                // A non-null convertView is a row this adapter built earlier, so the cast holds,
                // and it already carries its padding.
                if (convertView == null) {
                    itemView = new BluetoothListViewItemView(getContext());
                    itemView.setPadding(padding, padding, padding, padding);
                } else {
                    itemView = (BluetoothListViewItemView) convertView;
                }
                // Reads from the records parameter, which is the same list the adapter holds.
                itemView.setData(records.get(position));

                return itemView;
            }
        };

        this.setAdapter(adapter);
    }

    /**
     * One row: a 5dp strip on the left that turns blue when start is enabled, a left column with a
     * hidden heading over a four-row table, and a right column with the switch and the OBD-II
     * icon. The class is non-static, so its switch listener can call the outer list's updateViews.
     */
    public class BluetoothListViewItemView extends LinearLayout {
        private static final String START_OBD = "ON: Start OBD-II protocol";
        private static final String START_NORMAL = "ON: Start when device connects";
        private static final String START_DISABLED = "Off: Ignored";

        private static final String N_A_VEHICLE = "N/A (tap to configure)";
        private static final String UNASSIGNED = "Unassigned";
        private static final String NOT_FOUND = "Vehicle Profile Not Found";

        private final TextView deviceNameTextView;
        private final TextView panelHeadingTextView;
        private final TextView startProfileNameView;
        private final TextView modeTextView;
        private final TextView deviceAddress;
        private final ImageView obd2Icon;
        private final SwitchCompat onOffSwitch;
        private final View activeIndicator;
        /**
         * The record shown now. It is replaced on every setData, so the switch listener and the
         * tap handler act on whichever record was bound last.
         */
        private BluetoothDeviceProxy data;

        /**
         * Runs on user toggles, because setData detaches it while restoring the checked state.
         * After saving, updateViews redraws the rows so this row's state text, strip and colors
         * match the new flag.
         */
        private final CompoundButton.OnCheckedChangeListener onOffCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                data.setStartEnabled(onOffSwitch.isChecked());
                BluetoothDeviceManager.saveDevice(getContext(), data);

                MilesforTaxApp.startStopForeground();

                updateViews();
            }
        };

        public BluetoothListViewItemView(Context context) {
            this(context, null);
        }

        public BluetoothListViewItemView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Children are added left to right: the indicator strip, then the left column (weight
            // 1, so it takes spare width), then the right column.
            setOrientation(HORIZONTAL);
            activeIndicator = new View(context);
            this.addView(activeIndicator, new LayoutParams(AndroidLayoutUtil.toDips(context, 5), LayoutParams.MATCH_PARENT));
            final int padding = AndroidLayoutUtil.toDips(context, 5);

            LinearLayout leftLayout = new LinearLayout(context);
            leftLayout.setPadding(padding, 0, 0, 0);
            this.addView(leftLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            leftLayout.setOrientation(VERTICAL);
            panelHeadingTextView = createTextView("Bluetooth autostarter");
            leftLayout.addView(panelHeadingTextView);
            // The heading is built but hidden; setEnabled still updates it.
            panelHeadingTextView.setVisibility(View.GONE);
            TableLayout table = new TableLayout(context);
            table.setOrientation(VERTICAL);
            leftLayout.addView(table, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            deviceNameTextView = new MyAppTextView(context);
            deviceNameTextView.setTypeface(null, Typeface.BOLD);
            AndroidLayoutUtil.setTextSizeFromDimension(deviceNameTextView, R.dimen.edit_drive_ItemLabel_FontSize_Large);
            addTableRowText(createTableRow(table), "Device: ", deviceNameTextView);

            deviceAddress = createTextView("");
            addTableRowText(createTableRow(table), "Address:  ", deviceAddress);

            modeTextView = createTextView("");
            addTableRowText(createTableRow(table), "State: ", modeTextView);

            startProfileNameView = createTextView("");
            addTableRowText(createTableRow(table), "Vehicle: ", startProfileNameView);

            LinearLayout rightLayout = new LinearLayout(context);
            rightLayout.setOrientation(VERTICAL);
            this.addView(rightLayout);

            onOffSwitch = new SwitchCompat(context);

            rightLayout.addView(onOffSwitch);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(HORIZONTAL);
            obd2Icon = new AppCompatImageView(context);
            obd2Icon.setPadding(padding, padding*3, padding, padding);

            obd2Icon.setImageResource(R.drawable.ic_obd2_with_border_black);
            ImageView settings = new AppCompatImageView(context);
            settings.setPadding(padding, padding*3, padding, padding);
            settings.setImageResource(R.drawable.ic_settings_white_24dp);

            linearLayout.addView(obd2Icon);
            rightLayout.addView(linearLayout);

            // Placeholder text until setData sets the vehicle line.
            startProfileNameView.setText("Default Vehicle");

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    editProfile();
                }
            });

            // setData unhooks this listener around its setChecked call and hooks it again
            // afterwards.
            onOffSwitch.setOnCheckedChangeListener(onOffCheckedChangeListener);

            // The ripple background is skipped in the editor preview.
            if (!isInEditMode()) {
                setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
            }
        }

        private TableRow createTableRow(TableLayout table) {
            TableRow row = new TableRow(getContext());
            table.addView(row);
            return row;
        }

        private void addTableRowText(TableRow row, String caption, TextView view) {
            row.addView(createTextView(caption));
            row.addView(view);
        }

        /**
         * Acts only when the row's context is ApplicationSettingsPagerActivity; in any other
         * context a tap does nothing.
         */
        private void editProfile() {
            Context context= getContext();
            if(context instanceof ApplicationSettingsPagerActivity) {
                ((ApplicationSettingsPagerActivity)context).editBluetoothProfile(data);
            }
        }

        /**
         * Besides the row itself, only the state text and the heading change state, because
         * LinearLayout does not pass setEnabled on to its children; the switch and the other
         * labels are left as they are.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            modeTextView.setEnabled(enabled);
            panelHeadingTextView.setEnabled(enabled);
        }

        @NonNull
        private TextView createTextView(String s) {
            TextView textView = new MyAppTextView(getContext());
            textView.setText(s);
            return textView;
        }

        /**
         * Must run before the switch can be toggled, since the listener reads data. For example, a
         * record with start on, OBD off and an empty vehicle id shows a blue strip, a hidden icon,
         * "ON: Start when device connects" and "Unassigned".
         */
        public void setData(BluetoothDeviceProxy data) {
            this.data = data;
            deviceNameTextView.setText(data.getDeviceName());
            deviceAddress.setText(this.data.getAddress());
            // detach the listener so restoring the saved state does not trigger a save
            onOffSwitch.setOnCheckedChangeListener(null);
            onOffSwitch.setChecked(this.data.isStartEnabled());
            onOffSwitch.setOnCheckedChangeListener(onOffCheckedChangeListener);
            // With start off, the vehicle line shows the N/A prompt whatever vehicleFileId holds,
            // and the OBD icon still follows the stored OBD flag.
            if (!this.data.isStartEnabled()) {
                modeTextView.setText(START_DISABLED);
                startProfileNameView.setText(N_A_VEHICLE);
                modeTextView.setTextColor(ColorThemes.regularEnabledTextColor);
                obd2Icon.setVisibility(this.data.isObdEnabled()?VISIBLE:INVISIBLE);
                activeIndicator.setBackgroundColor(Color.TRANSPARENT);
                startProfileNameView.setTextColor(ColorThemes.regularEnabledTextColor);

            } else {
                activeIndicator.setBackgroundColor(Color.BLUE);
                if (!this.data.isObdEnabled()) {
                    obd2Icon.setVisibility(INVISIBLE);
                    modeTextView.setText(START_NORMAL);
                } else {
                    obd2Icon.setVisibility(VISIBLE);
                    modeTextView.setText(START_OBD);
                }

                modeTextView.setTextColor(getResources().getColor(R.color.editable));
                // An empty id means no vehicle was chosen. A non-empty id whose profile lookup
                // returns null is shown in red as not found.
                String vehicleFileId = this.data.getVehicleFileId();
                if (StringUtil.isEmpty(vehicleFileId)) {
                    startProfileNameView.setText(UNASSIGNED);
                    startProfileNameView.setTextColor(ColorThemes.regularEnabledTextColor);
                } else {
                    VehicleProfileRecord record = VehicleProfileManager.getVehicleProfileRecordOrNull(getContext(), vehicleFileId);
                    if (record != null) {
                        startProfileNameView.setText(record.getVehicleName());
                        startProfileNameView.setTextColor(ColorThemes.regularEnabledTextColor);
                    } else {
                        startProfileNameView.setTextColor(Color.RED);
                        startProfileNameView.setText(NOT_FOUND);
                    }
                }
            }
        }

    }
}
