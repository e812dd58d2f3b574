/*
 * Builds an odometer entry from a minus button, a decimal field, a unit label, and a plus button.
 * Values go in and come out in miles. When the prefUseImperialUnits preference is false,
 * changeValue shows kilometres and getValue converts the text back to miles. Each button reads
 * getValue, adds or subtracts 1, and writes the result through changeValue, so in metric mode one
 * click moves the reading by one mile shown as kilometres. setValue detaches watchers, writes, and
 * records the clean baseline.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditDriveOdometerDisplay extends LinearLayout implements AttrNamespace, ModifiedField {
   /**
    * Widest expected reading: seven digits and one decimal place. The constructor measures it to
    * fix the field's minimum width.
    */
   public static final String SIZING_TEXT = "8888888.9";

   private final EditText editText;
   private final RoundPlusMinusControlButton decrementButton;
   private final RoundPlusMinusControlButton incrementButton;
   private final TextView units;

   private final List<TextChangeListener> watchers = new ArrayList<>();
   /**
    * Trimmed text recorded by markClean; isModified compares against it.
    */
   private String stringValue;

   public EditDriveOdometerDisplay(Context context, AttributeSet attrs) {
      super(context, attrs);
      editText = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
      decrementButton = new RoundPlusMinusControlButton(context, false);
      decrementButton.setForegroundColor(editText.getCurrentTextColor());
      incrementButton = new RoundPlusMinusControlButton(context, true);
      incrementButton.setForegroundColor(editText.getCurrentTextColor());
      int height = AndroidLayoutUtil.toDips(context, 24);
      addView(decrementButton, getCenteredLayout(height));
      editText.setGravity(Gravity.END);
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // Measures the sample text so the field keeps a width that fits a full reading even after
      // shorter values replace it.
      editText.setText(SIZING_TEXT);
      editText.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      int width = editText.getMeasuredWidth();
      setMinimumWidth(width);
      units = new AppCompatTextView(context);
      units.setTextColor(editText.getCurrentTextColor());
      addView(editText, new LayoutParams(width, LayoutParams.WRAP_CONTENT, 1));
      addView(units);
      addView(incrementButton, getCenteredLayout(height));
      // Shows 123 in the preferred unit and marks it clean; watchers are still empty here.
      setValue(123);
      setShowSigns(true);

      decrementButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Reads the value in miles, steps it by one mile, and redisplays it in the preferred
            // unit.
            changeValue(getValue() - 1);
         }
      });

      incrementButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            changeValue(getValue() + 1);
         }
      });

      setMinimumHeight(incrementButton.getMeasuredHeight());
      editText.setSingleLine();
   }

   public EditDriveOdometerDisplay(Context context) {
      this(context, null);
   }

   @NonNull
   private LayoutParams getCenteredLayout(int height) {
      // A square, vertically centred slot, so both round buttons line up with the field's text.
      LayoutParams lp = new LayoutParams(height, height);
      lp.gravity = Gravity.CENTER_VERTICAL;
      return lp;
   }

   public void setShowSigns(boolean showSigns) {
      if (showSigns) {
         incrementButton.setVisibility(VISIBLE);
         decrementButton.setVisibility(VISIBLE);
      } else {
         incrementButton.setVisibility(GONE);
         decrementButton.setVisibility(GONE);
      }
   }

   public void setValue(double value) {
      for (TextChangeListener watcher : watchers) {
         editText.removeTextChangedListener(watcher);
      }
      changeValue(value);
      // Records the current text as the baseline even when changeValue rejected a negative value
      // and left the text unchanged.
      markClean();
      for (TextChangeListener watcher : watchers) {
         editText.addTextChangedListener(watcher);
      }
   }

   public void changeValue(double value) {
      if (value < 0) {
         // Negative readings are refused with a toast, and the previous text stays in place.
         Toast.makeText(getContext(), "Odometer cannot be negative", Toast.LENGTH_LONG).show();
         return;
      }
      String str;
      String units;
      if (Prop.getBoolean(getContext(), "prefUseImperialUnits")) {
         units = "mi ";
         // Locale.US keeps '.' as the decimal mark, so 12345.67 becomes "12345.7" whatever the
         // device locale.
         str = String.format(Locale.US, "%.1f", value);
      } else {
         units = "km ";
         // The input is in miles; metric mode converts it before formatting, and the label
         // switches to "km ".
         value = UserUtil.milesToKm(value);
         str = String.format(Locale.US, "%.1f", value);
      }
      this.units.setText(units);
      editText.setText(str);
   }

   public void removeTextChangedListener(TextChangeListener watcher) {
      // An unknown watcher is only reported; the code still tries to remove it.
      if (!watchers.contains(watcher)) {
         Syslog.fix("text watcher is not in the list");
      }
      watchers.remove(watcher);
      editText.removeTextChangedListener(watcher);
   }

   public void addTextChangedListener(TextChangeListener watcher) {
      watchers.add(watcher);
      editText.addTextChangedListener(watcher);
   }

   @Override public void setEnableEdit(boolean aBoolean) {}

   public double getValue() {
      // The text is in the displayed unit, so metric readings are converted back to miles before
      // returning.
      double value = DataParser.parseDouble(getText());
      if (Prop.getBoolean(getContext(), "prefUseImperialUnits")) {
         return value;
      } else {
         return UserUtil.kmToMiles(value);
      }
   }

   @Override
   public boolean isModified() {
      return StringUtil.isModified(getText(), stringValue);
   }

   @Override
   public void markClean() {
      stringValue = getText();
   }

   public boolean isEmpty() {
      // True for blank or whitespace-only text, since getText trims.
      return getText().isEmpty();
   }

   private String getText() {
      return editText.getText().toString().trim();
   }

   public void setEditable(boolean editable) {
      // Only focusability changes; the plus and minus buttons still change the value.
      editText.setFocusable(editable);
   }

   public void clear() {
      // Sets zero as a clean value through the same path as setValue.
      setValue(0);
   }

   @Override
   public String toString() {
      // Reports the value in miles, not the displayed text.
      return getValue() + " modified=" + isModified();
   }
}
