/*
 * Turns the vehicle selector into a preference bound to the android:key XML attribute, and adds a
 * summary label and a hidden error label. Three key checks can each show a yellow error: the key
 * is empty, the key is not known to Prop, or, in the layout editor, the view's resource-id name
 * differs from the key. At run time the constructor loads the stored vehicle file id and selects
 * that profile, or the default one. A listener then writes each new selection's file id back under
 * the same key. When attrs is null, none of this setup runs.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.StringUtil;

public class EditDriveVehicleSelectorPreference extends EditDriveVehicleSelector {
   private TextView errorTextView;
   private TextView summaryTextView;
   private String key;

   public EditDriveVehicleSelectorPreference(Context context) {
      this(context, null);
   }

   public EditDriveVehicleSelectorPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      summaryTextView = new AppCompatTextView(context);
      addView(summaryTextView);
      errorTextView = new AppCompatTextView(context);
      addView(errorTextView);
      errorTextView.setVisibility(GONE);

      if (attrs != null) {
         // A summary given as a string resource is used first; otherwise the literal attribute
         // text is shown.
         int summaryResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "summary", 0);
         if (summaryResId != 0) {
            summaryTextView.setText(summaryResId);
         } else {
            summaryTextView.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "summary"));
         }

         key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
         if (StringUtil.isEmpty(key)) {
            showError("key is not defined");
         } else if (!Prop.isKeyDefined(key)) {
            showError("key [" + key + "] is not in Prop.java");
         } else {
            // In the layout editor only the id-versus-key check runs; stored preferences are
            // neither read nor written there.
            if (isInEditMode()) {
               int id = getId();
               // Views without an id skip the match check.
               if (id != 0 && id != NO_ID) {
                  String s = UIElementUtil.getResIdFieldName(R.id.class, getId());
                  if (StringUtil.isEmpty(s)) {
                     showError("cannot find resId for " + String.format("x%x", id));
                  } else {
                     if (!StringUtil.stringEquals(s, key)) {
                        showError("key [" + key + "] does not match resId [" + s + "]");
                     }
                  }
               }
            } else {
               if (StringUtil.isEmpty(key)) {
                  Syslog.fix("missing key");
               } else {
                  String vehicleFileId = Prop.getString(getContext(), key);
                  // setVehicle goes through setValue, which does not notify. The loaded vehicle is
                  // therefore clean, and nothing is written back on startup.
                  setVehicle(VehicleProfileManager.getVehicleProfileRecordOrDefault(getContext(), vehicleFileId));
                  setVehicleChangeListener(new VehicleProfileRecord.ChangeListener() {
                     @Override
                     public void selectionChanged(VehicleProfileRecord newSelection) {
                        // Stores the file id, not the display name, so the next load can find the
                        // profile again.
                        Prop.setString(getContext(), key, newSelection.getVehicleFileId());
                     }
                  });
               }
            }
         }
      }
   }

   private void showError(String errorMessage) {
      // The error label starts out GONE and becomes visible only when a check fails.
      errorTextView.setVisibility(VISIBLE);
      errorTextView.setTextColor(Color.YELLOW);
      errorTextView.setText(errorMessage);
   }
}
