/*
 * Lists Bluetooth devices, with a checkbox on each row that assigns the device to the current
 * vehicle and a switch that sets the device's start flag. setData wraps the given list in an
 * ArrayAdapter whose rows are BluetoothListViewItemView instances. Each row reads the shared
 * vehicleFileId when it is bound, so setVehicle must be called before rows are bound, or be
 * followed by updateViews. Row changes are reported to CheckListViewListener as assignToVehicle or
 * saveDeviceState. In the layout editor, the list is filled with five sample devices.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BluetoothCheckListView extends ListView implements AttrNamespace {
    private ArrayAdapter<BluetoothDeviceProxy> adapter;
    private List<BluetoothDeviceProxy> records;
    private CheckListViewListener checkListViewListener;
    /**
     * Shared by all rows; it is read both when a row is bound and when its checkbox changes.
     */
    private String vehicleFileId;

    public BluetoothCheckListView(Context context) {
        this(context, null);
    }

    public BluetoothCheckListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            createUiSample(context);
    }

    private void createUiSample(Context context) {
        String[] titles = {"Device 1", "Device 2", "Device 3", "Device 4","Device 5"};
        List<BluetoothDeviceProxy> list = new ArrayList<>();
        for (int i=0; i<titles.length; i++) {
            String name = titles[i];
        	list.add(new BluetoothDeviceProxy(context, name, name+" Address", 0));
        }
        setData(list);
    }

    /**
     * The adapter is built over the same list object, so getView can index the records field
     * directly. Resource id 0 is never inflated because getView is overridden.
     */
    public void setData(List<BluetoothDeviceProxy> records) {
        int padding = AndroidLayoutUtil.toDips(getContext(), 10);
        this.records = records;
        adapter = new ArrayAdapter<BluetoothDeviceProxy>(getContext(), 0, this.records) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BluetoothListViewItemView lv;
                // Padding is applied only to newly created rows; recycled rows already have it.
                if (convertView == null) {
                    lv = new BluetoothListViewItemView(getContext());
                    lv.setPadding(padding, padding, padding, padding);

                } else {
                    lv = (BluetoothListViewItemView) convertView;
                }
               lv.setData(BluetoothCheckListView.this.records.get(position));
                return lv;
            }
        };
        setAdapter(adapter);

    }

    public class BluetoothListViewItemView extends LinearLayout {
        private final CheckBox checkBox;
        private final SwitchCompat onOffSwitch;
        private BluetoothDeviceProxy data;
        /**
         * Checking assigns the device to the current vehicle; unchecking reports a null vehicle
         * id.
         */
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkListViewListener != null) {
                	if (isChecked) {
                		checkListViewListener.assignToVehicle(vehicleFileId, data);
                	} else {
                		checkListViewListener.assignToVehicle(null, data);
                	}
                }
            }
        };

        /**
         * With no listener set, the switch moves but the device's start flag is not changed or
         * saved.
         */
        CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkListViewListener != null) {
                	data.setStartEnabled(isChecked);
            		checkListViewListener.saveDeviceState(vehicleFileId, data);
                }
            }
        };
        
        public BluetoothListViewItemView(Context context) {
            this(context, null);
        }

        public BluetoothListViewItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(LinearLayout.VERTICAL);

            checkBox = new AppCompatCheckBox(context);
            onOffSwitch = new SwitchCompat(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.addView(checkBox, new LayoutParams(-2, -2, 1));
            linearLayout.addView(onOffSwitch);

            addView(linearLayout);
            if (!isInEditMode())
                setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }

        /**
         * Listeners are detached before the checked states are set, so binding a recycled row does
         * not fire assign or save callbacks for the new device. They are reattached afterward. The
         * checkbox is checked when StringUtil.equalsIgnoreCase matches the current vehicle id
         * against the device's vehicle id.
         */
        public void setData(BluetoothDeviceProxy lv) {
            this.data = lv;
            removeListener();
            checkBox.setText(lv.getDeviceName());
            checkBox.setChecked(StringUtil.equalsIgnoreCase(vehicleFileId, lv.getVehicleFileId()));
            onOffSwitch.setChecked(lv.isStartEnabled());
            setListener();
        }

        private void setListener(CompoundButton.OnCheckedChangeListener listener) {
            checkBox.setOnCheckedChangeListener(listener);
            onOffSwitch.setOnCheckedChangeListener(listener);
        }

        private void setListener() {
            checkBox.setOnCheckedChangeListener(listener);
            onOffSwitch.setOnCheckedChangeListener(switchListener);
        }

        private void removeListener() {
            checkBox.setOnCheckedChangeListener(null);
            onOffSwitch.setOnCheckedChangeListener(null);
        }
    }


    /**
     * Does not redraw existing rows; call updateViews afterward.
     */
    public void setVehicle(String vehicleFileId) {
        this.vehicleFileId = vehicleFileId;
    }

    /**
     * Does nothing until setData has created the adapter.
     */
    public void updateViews() {
    	if (adapter != null)
    	adapter.notifyDataSetChanged();
    }

    public void setCheckListViewListener(CheckListViewListener checkListViewListener) {
        this.checkListViewListener = checkListViewListener;
    }

    public interface CheckListViewListener {
        void assignToVehicle(String fileName, BluetoothDeviceProxy bluetoothDeviceProxy);
        
        /**
         * The first argument carries the current vehicle id and may be null if setVehicle was
         * never called.
         */
        void saveDeviceState(String fileName, BluetoothDeviceProxy bluetoothDeviceProxy);
    }
}
