/*
 * Money field variant that hides both currency labels and selects the whole amount on focus, so
 * typing replaces it.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;

public class EditDriveMoneyTextEditNoSym extends EditDriveMoneyTextEdit {

   public EditDriveMoneyTextEditNoSym(Context context) {
      this(context, null);
   }

   public EditDriveMoneyTextEditNoSym(Context context, AttributeSet attrs) {
      super(context, attrs);
      setCurrencyCodeVisible(false);
      setCurrencySymbolVisible(false);
      setSelectAllOnFocus(true);
   }
}
