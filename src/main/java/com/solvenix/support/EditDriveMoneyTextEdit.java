/*
 * Builds a money input row from three children: a currency-symbol label, a decimal-number field,
 * and a currency-code label. setValue writes the amount with a fixed number of decimals, records
 * that text as the clean baseline for isModified, and detaches the registered watchers while it
 * writes. changeValue and losing focus also reformat the text, but they leave the watchers
 * attached and keep the baseline. The watchers list mirrors every listener attached to the field,
 * which lets setValue take them off and put them back. Call setPrecision before setValue, because
 * only later formatting uses the new precision.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DataParser;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EditDriveMoneyTextEdit extends LinearLayout implements AttrNamespace, ModifiedField {

   /**
    * Holds the same listeners that are attached to textField, so setValue can detach and reattach
    * them around a programmatic write.
    */
   private List<TextChangeListener> watchers = new ArrayList<>();

   private TextView currencyCodeTextView;

   private EditText textField;
   private TextView currencySymbolTextView;
   /**
    * Trimmed text from the last setValue or markClean call; isModified compares against it.
    */
   private String originalValue;
   /**
    * Decimal places used by formatDisplay; the default 2 makes 3.5 display as "3.50".
    */
   private int digits = 2;
   private boolean selectAllOnFocus;

   public EditDriveMoneyTextEdit(Context context, AttributeSet attrs) {
      super(context, attrs);
      currencySymbolTextView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
      textField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
      currencyCodeTextView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
      textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      textField.setGravity(Gravity.END);
      addView(currencySymbolTextView);
      // A weight of 1 lets the number field take the width left between the symbol and the code
      // labels.
      addView(textField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
      // The code label starts from the stored preference; setValue(value, code) or setCurrencyCode
      // can replace it.
      currencyCodeTextView.setText(Prop.getString(context, "prefLocalDisplayCurrencyCode"));
      addView(currencyCodeTextView);
      // Sets "0.00" (at the default precision) as the first clean baseline; no watchers exist yet
      // at this point.
      setValue(0);
      textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean b) {
            if (b) {
               if (selectAllOnFocus) {
                  textField.selectAll();
               }
            } else {
               // Typing "3.5" and leaving the field rewrites it as "3.50". Watchers see this
               // rewrite, and isModified then compares the rewritten text with the baseline.
               formatDisplay(getValue());
            }
         }
      });
   }

   public EditDriveMoneyTextEdit(Context context) {
      this(context, null);
   }

   public void setValue(double value, String currencyCode) {
      // An empty code keeps the label's current code and only updates the amount.
      if (!StringUtil.isEmpty(currencyCode)) {
         currencyCodeTextView.setText(currencyCode);
      }
      setValue(value);
   }

   public void setValue(double value) {
      for (TextChangeListener watcher : watchers) {
         textField.removeTextChangedListener(watcher);
      }
      formatDisplay(value);
      originalValue = getText();
      // Puts the caret after the last character of the freshly formatted text.
      textField.setSelection(getText().length());
      for (TextChangeListener watcher : watchers) {
         textField.addTextChangedListener(watcher);
      }
   }

   public void setSelectAllOnFocus(boolean b) {
      selectAllOnFocus = b;
   }

   /**
    * Unlike setValue, attached watchers fire here and the baseline stays the same, so the change
    * counts as a modification.
    */
   public void changeValue(double value) {
      formatDisplay(value);
   }

   private void formatDisplay(double value) {
      // String.format without a locale uses the default locale, so the decimal separator follows
      // the device settings.
      String pattern = "%." + digits + "f";
      textField.setText(String.format(pattern, value));
   }

   public double getValue() {
      String text = getText();
      // Blank or whitespace-only text reads as 0 instead of being parsed.
      if (StringUtil.isEmpty(text)) {
         return 0;
      }
      return DataParser.parseDouble(text);
   }

   @Override
   public boolean isModified() {
      // Compares strings, not numbers, so "3.5" against a baseline of "3.50" counts as modified.
      return !StringUtil.stringEquals(originalValue, getText());
   }

   private String getText() {
      return textField.getText().toString().trim();
   }

   @Override
   public void markClean() {
      originalValue = getText();
   }

   @Override
   public void setEnableEdit(boolean enableEdit) {
      textField.setEnabled(enableEdit);
   }

   public void setPrecision(int i) {
      digits = i;
   }

   public void setCurrencyCode(String code) {
      currencyCodeTextView.setText(code);
   }

   public void setCurrencySymbol(String code) {
      currencySymbolTextView.setText(code);
   }

   @Override
   public String toString() {
      return getText() + " modified=" + isModified();
   }

   public void removeTextChangedListener(TextChangeListener watcher) {
      // An unknown watcher is only reported; the code still tries to remove it from both the list
      // and the field.
      if (!watchers.contains(watcher)) {
         Syslog.fix("text watcher is not in the list");
      }
      watchers.remove(watcher);
      textField.removeTextChangedListener(watcher);
   }

   public void addTextChangedListener(TextChangeListener watcher) {
      watchers.add(watcher);
      textField.addTextChangedListener(watcher);
   }

   /**
    * Detaches every tracked watcher and then empties the list, so later setValue calls reattach
    * nothing.
    */
   public void removeTextChangedListeners() {
      for (TextWatcher watcher : watchers) {
         textField.removeTextChangedListener(watcher);
      }
      watchers.clear();
   }

   public void setCurrencyCodeVisible(boolean b) {
      currencyCodeTextView.setVisibility(b?VISIBLE:GONE);
   }

   public void setCurrencySymbolVisible(boolean b) {
      currencySymbolTextView.setVisibility(b?VISIBLE:GONE);
   }

   public String getCurrencyCode() {
      return currencyCodeTextView.getText().toString();
   }
}
