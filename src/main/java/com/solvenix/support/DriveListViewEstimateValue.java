/*
 * Shows a money estimate as right-aligned text, prefixed by the currency symbol from the
 * prefLocalDisplayCurrencySymbol preference. setValue stores the number as both the current and
 * the saved value, so isModified is false right after it.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.util.StringUtil;

import java.util.Locale;

public class DriveListViewEstimateValue extends LinearLayout implements AttrNamespace, ModifiedField {
    private TextView textView;
    private double currentValue;
    private double savedValue;

    public DriveListViewEstimateValue(Context context) {
        this(context, null);
    }

    public DriveListViewEstimateValue(Context context, AttributeSet group) {
        super(context, group);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, group);
        textView.setGravity(Gravity.END);
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        if (isInEditMode()) {
            setValue(2.345D);
        }
    }

    public void setValue(double value) {
        String mssg;
        // The preference is read through the application context from MilesforTaxApp, not through
        // the view's own context.
        Context context = MilesforTaxApp.getContext();
        String currencySymbol = Prop.getString(context, "prefLocalDisplayCurrencySymbol");
        if (StringUtil.isEmpty(currencySymbol)){
            // An empty or missing symbol falls back to the literal "$$".
            currencySymbol = "$$";
        }
        // %7.2f pads to seven characters with two decimals: 12.5 with the fallback symbol becomes
        // "$$   12.50", which is one separator space plus two pad spaces.
        String val = String.format(Locale.US, "%7.2f", value);
        mssg = currencySymbol + " " + val;
        textView.setText(mssg);
        this.currentValue = value;
        savedValue = value;
    }

    public double getValue() {
        return currentValue;
    }

    public void setHint(String hint) {
        textView.setHint(hint);
    }

    public void setEnableEdit(boolean b) {

    }

    public boolean isModified() {
        return currentValue != savedValue;
    }

    public void markClean() {
        savedValue = currentValue;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
