/*
 * Test hook that the activity calls instead of real Play billing when set.
 */
package com.solvenix.mileagetracker;

import android.content.Context;

import com.solvenix.ui.ForTesting;

@ForTesting
public abstract class SubscribeViaGooglePlayMock {
    public abstract void launchPurchaseFlow(Context context, String productSku);
}
