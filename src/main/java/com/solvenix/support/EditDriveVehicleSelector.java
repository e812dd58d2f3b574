/*
 * Builds a vertical panel whose first row holds a round car button and a bold vehicle-name label.
 * Tapping the panel loads the vehicle profiles and shows a single-choice dialog. The dialog
 * preselects the profile whose file id matches the current selection, ignoring case, and falls
 * back to index 0 when none matches. Picking an entry dismisses the dialog and calls changeValue,
 * which updates the label and notifies the change listener. setValue sets both the initial and the
 * selected vehicle without notifying anyone. isModified compares those two by object identity.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class EditDriveVehicleSelector extends LinearLayout implements AttrNamespace, ModifiedField, DependentKeyPanel {
   /**
    * Label text shown until setValue or changeValue supplies a vehicle name.
    */
   public static final String SAMPLE_SELECTED_VEHICLE = "Choose Vehicle";
   /**
    * Baseline for isModified, set by setValue and markClean.
    */
   private VehicleProfileRecord initialVehicle;
   private VehicleProfileRecord selectedVehicle;
   private TextView vehicleTextView;
   private AppCompatRoundButton button;
   private VehicleProfileRecord.ChangeListener listener;
   private int initial;

   public EditDriveVehicleSelector(Context context) {
      this(context, null);
   }

   public EditDriveVehicleSelector(final Context context, AttributeSet attrs) {
      super(context, attrs);
      setOrientation(VERTICAL);
      LinearLayout nameRow = new LinearLayout(context);
      nameRow.setOrientation(HORIZONTAL);
      addView(nameRow);
      button = new AppCompatRoundButton(context);
      button.setImageResource(R.drawable.ic_directions_car_black_24dp);
      button.setButtonSizeDp(40);
      button.setBorderColor(Color.WHITE);
      nameRow.addView(button);
      int sp = AndroidLayoutUtil.toDips(context, 10);
      vehicleTextView = new MyAppTextView(context);
      vehicleTextView.setPadding(sp, 0, 0, 0);
      LayoutParams vehicleLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      vehicleLP.gravity = Gravity.CENTER_VERTICAL;
      nameRow.addView(vehicleTextView, vehicleLP);
      AndroidLayoutUtil.setTextSizeFromDimension(vehicleTextView, R.dimen.edit_drive_ItemLabel_FontSize_Large);
      vehicleTextView.setTypeface(null, Typeface.BOLD);
      vehicleTextView.setText(SAMPLE_SELECTED_VEHICLE);
      setOnClickListener(new View.OnClickListener() {
         // Assigned from dialog.show() before any item can be clicked, so the item handler can
         // dismiss it.
         AlertDialog panel;
         Context cx = EditDriveVehicleSelector.this.getContext();

         @Override
         public void onClick(View v) {
            // The profile list is reloaded on every tap, so the dialog reflects vehicles added
            // since the last one.
            final List<VehicleProfileRecord> profiles = VehicleProfileManager.getVehicleProfiles(getContext());
            List<CharSequence> items = new ArrayList<>();
            int selected = 0;
            int count = 0;
            for (VehicleProfileRecord profile : profiles) {
               items.add(profile.getVehicleName());
               // Matches by file id rather than by object, so a freshly loaded record for the same
               // vehicle is preselected.
               if (selectedVehicle != null && StringUtil.equalsIgnoreCase(profile.getVehicleFileId(), selectedVehicle.getVehicleFileId())) {
                  selected = count;
               }
               ++count;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(cx);
            dialog.setCancelable(true);
            dialog.setTitle("Select Vehicle");
            dialog.setSingleChoiceItems(items.toArray(new CharSequence[0]), selected, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  panel.dismiss();
                  // The index refers to the same profiles list that built the items, so it maps
                  // straight back to a record.
                  selectedVehicle = profiles.get(which);
                  changeValue(selectedVehicle);
               }
            });
            panel = dialog.show();
            panel.setCancelable(true);
            // Passes the shown dialog to ContentViewActivity.setPanel along with this view's
            // context.
            ContentViewActivity.setPanel(getContext(), panel);
         }
      });
   }

   public void setValue(VehicleProfileRecord currentProfile) {
      vehicleTextView.setText(currentProfile.getVehicleName());
      initialVehicle = currentProfile;
      selectedVehicle = currentProfile;
      // Redraws the car button after the selection changes.
      button.invalidate();
   }

   /**
    * Unlike setValue, this leaves initialVehicle as it was, so the view reports a modification,
    * and it notifies the listener.
    */
   public void changeValue(VehicleProfileRecord vehicleProfileRecord) {
      vehicleTextView.setText(vehicleProfileRecord.getVehicleName());
      selectedVehicle = vehicleProfileRecord;
      button.invalidate();
      if (listener != null) {
         listener.selectionChanged(selectedVehicle);
      }
   }

   public VehicleProfileRecord getSelectedVehicle() {
      // When nothing has been chosen, the manager's default profile is returned instead of null.
      return selectedVehicle == null ? VehicleProfileManager.getDefaultVehicleProfile(getContext()) : selectedVehicle;
   }

   public String getVehicleName() {
      // Reads selectedVehicle directly, with no fallback to the default profile.
      return selectedVehicle.getVehicleName();
   }

   @Override public void setEnableEdit(boolean aBoolean) {}

   public void setVehicle(VehicleProfileRecord currentVehicle) {
      setValue(currentVehicle);
   }

   public void setVehicleChangeListener(final VehicleProfileRecord.ChangeListener listener) {
      this.listener = listener;
   }

   @Override
   public boolean isModified() {
      // Compares references, not file ids: two different record objects for the same vehicle count
      // as a change.
      return selectedVehicle != initialVehicle;
   }

   /**
    * Passes the enabled state to the button and label so both render disabled as well.
    */
   @Override public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      button.setEnabled(enabled);
      vehicleTextView.setEnabled(enabled);
   }

   @Override
   public void markClean() {
      initialVehicle = selectedVehicle;
   }

   @Override
   public String toString() {
      return getVehicleName() + " modified=" + isModified();
   }

   @Override public String getDependentKey() {
      return "No Key";
   }

   @Override public String getKeyOrResId() {
      return "No key";
   }
}
