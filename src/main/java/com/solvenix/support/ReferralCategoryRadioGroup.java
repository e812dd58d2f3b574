/*
 * Radio group offering every ReferralCategory constant as an option, with each button labeled by
 * the constant's toString; both constructors set the same options.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;

import com.solvenix.mileagetracker.data.ReferralCategory;

public class ReferralCategoryRadioGroup extends GenericEnumRadioGroup<ReferralCategory> {

    public ReferralCategoryRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOptions(ReferralCategory.values());
    }

    public ReferralCategoryRadioGroup(Context context) {
        super(context);
        super.setOptions(ReferralCategory.values());
    }

    @Override
    public String getRadioButtonText(ReferralCategory option) {
        return option.toString();
    }
}
