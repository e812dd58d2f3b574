/*
 * Shows a car button beside the chosen vehicle's name, and lets the user pick another vehicle from
 * a single-choice dialog opened by clicking the whole view. The dialog lists
 * VehicleProfileManager.getAnyVehicle() first, then the stored vehicle profiles. A choice goes
 * through changeValue, which updates the label and notifies the ChangeListener. setValue, and
 * setVehicle which calls it, set the selection without notifying and make it the baseline, and
 * isModified reports whether the selection is a different object from that baseline.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This displays a car icon button next to the name of the vehicle associated with the drive.
 * A click opens a dialog to choose the vehicle.
 * Layout:
 * <pre>
 *     [icon]  Best Car
 *
 * </pre>
 */
public class DriveListViewVehicleSelector  extends LinearLayout implements AttrNamespace, ModifiedField {
    public static final String SAMPLE_SELECTED_VEHICLE = "Choose Vehicle";

    private AppCompatRoundButton button;
    private TextView vehicleTextView;
    /**
     * Fetched once per view and reused both as the first dialog entry and as the starting
     * selection.
     */
    private VehicleProfileRecord anyVehicle =  VehicleProfileManager.getAnyVehicle();
    private VehicleProfileRecord selectedVehicle;
    private VehicleProfileRecord initialVehicle;
    private int initial;
    private VehicleProfileRecord.ChangeListener listener;

    public DriveListViewVehicleSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(HORIZONTAL);
        addView(linearLayout);

        button = new AppCompatRoundButton(context);
        button.setImageResource(R.drawable.ic_directions_car_black_24dp);
        button.setButtonSizeDp(35);
        button.setBorderColor(Color.WHITE);
        linearLayout.addView(button);

        int textPad = AndroidLayoutUtil.toDips(context, 10);
        vehicleTextView = new MyAppTextView(context);
        vehicleTextView.setPadding(textPad, 0, 0, 0);
        LinearLayout.LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.addView(vehicleTextView, textViewLayoutParams);
        AndroidLayoutUtil.setTextSizeFromDimension(vehicleTextView, R.dimen.edit_drive_ItemLabel_FontSize_Large);

        // Until setValue runs, the label shows the placeholder text while selectedVehicle already
        // holds anyVehicle.
        vehicleTextView.setText(SAMPLE_SELECTED_VEHICLE);
        selectedVehicle = anyVehicle;

        setOnClickListener(new OnClickListener() {
            AlertDialog panel;

            @Override
            public void onClick(View v) {
                // The list is rebuilt on every click, so newly added profiles appear. Index 0 is
                // always anyVehicle, so the dialog's which index maps directly into this list.
                final List<VehicleProfileRecord> vehicles = new ArrayList<>();
                vehicles.add(anyVehicle);
                vehicles.addAll(VehicleProfileManager.getVehicleProfiles(getContext()));
                List<String> vehicleNames = new ArrayList<>();
                int i = 0;
                // Preselects the entry whose file id matches the current selection, ignoring case.
                // With no match it stays 0, the any-vehicle entry; with several matches the last
                // one wins.
                int initial = 0;
                for (VehicleProfileRecord vehicle : vehicles) {
                    vehicleNames.add(vehicle.getVehicleName());
                    if (selectedVehicle != null && StringUtil.equalsIgnoreCase(vehicle.getVehicleFileId(), selectedVehicle.getVehicleFileId())) {
                        initial = i;
                    }
                    i++;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setTitle("Select Vehicle");
                alertDialogBuilder.setSingleChoiceItems(vehicleNames.toArray(new String[0]), initial, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // panel is assigned from show() before any item can be clicked, so it is
                        // set when this handler runs.
                        panel.dismiss();
                        selectedVehicle = vehicles.get(which);
                        changeValue(selectedVehicle);
                    }
                });
                panel = alertDialogBuilder.show();
                panel.setCancelable(true);
                ContentViewActivity.setPanel(getContext(), panel);
            }
        });
    }

    public DriveListViewVehicleSelector(Context context) {
        this(context, null);
    }


    public void setValue(VehicleProfileRecord value) {
        // Unlike changeValue, this does not call the listener, and it replaces the baseline used
        // by isModified.
        vehicleTextView.setText(value.getVehicleName());
        initialVehicle = value;
        this.selectedVehicle = initialVehicle;
        button.invalidate();
    }

    public void changeValue(VehicleProfileRecord value) {
        vehicleTextView.setText(value.getVehicleName());
        selectedVehicle = value;
        button.invalidate();
        if (listener != null) {
            listener.selectionChanged(selectedVehicle);
        }
    }

    public VehicleProfileRecord getSelectedVehicle() {
        return selectedVehicle;
    }

    public String getVehicleName() {
        return selectedVehicle.getVehicleName();
    }

    /**
     * Set a new vehicle choice. This is equivalent to setValue
     *
     * @param vehicle
     */
    public void setVehicle(VehicleProfileRecord vehicle) {
        setValue(vehicle);
    }

    /**
     * Set a listener to know when a vehicle change takes place.
     *
     * @param listener
     */
    public void setVehicleChangeListener(VehicleProfileRecord.ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isModified() {
        // Compares object references rather than file ids, so a different record object for the
        // same vehicle still counts as modified.
        return this.selectedVehicle != this.initialVehicle;
    }

    @Override
    public void markClean() {
        this.initialVehicle = this.selectedVehicle;
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
    }
}
