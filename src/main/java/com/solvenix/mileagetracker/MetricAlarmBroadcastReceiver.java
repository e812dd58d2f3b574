/*
 * Runs when the metric alarm fires. It takes a partial wake lock, sends metric data, then checks
 * the paid license in the completion callback. If the trial has expired or the check failed, it
 * shows an upgrade or trial message. The wake lock is kept in a field and released by
 * releaseWaitLock, either from each license callback or when an exception is thrown. The order is
 * fixed: lock, send metric, license check, message, release.
 */
package com.solvenix.mileagetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.MileageAccumulator;
import com.solvenix.mileagetracker.data.MileageRate;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.task.MetricManager;
import com.solvenix.mileagetracker.task.MetricManagerCallback;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

public class MetricAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared between onReceive and the asynchronous callbacks, which release it later through
     * releaseWaitLock.
     */
    PowerManager.WakeLock wakeLock = null;

    public MetricAlarmBroadcastReceiver() {
    }

    @Override
    public synchronized void onReceive(final Context context, Intent intent)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            Syslog.d("received alarm to send metric data - allocating 30 sec wakelock");

            try {
                // The 30000 ms timeout lets the system drop the lock after 30 seconds even if no
                // callback ever calls releaseWaitLock.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                wakeLock.acquire(30000);

                // The response code passed to callComplete is ignored. The license check runs
                // whatever the metric call returned.
                MetricManager.sendMetric(MilesforTaxApp.getContext(),
                        new MetricManagerCallback() {
                            @Override
                            public void callComplete(int response) {
                                LicenseManager.checkSubscribedWithPaidLicense(MilesforTaxApp.getContext(),
                                        new LicenseManager.ValidationCallback() {
                                            @Override
                                            public void licenseValid(int days) {
                                                releaseWaitLock();
                                            }

                                            @Override
                                            public void licenseExpired(long days) {
                                                // A false setupFailed means the license expired.
                                                // That lets the non-trial branch below show the
                                                // standard expired notice.
                                                showLicenseExpiredOptions(context, false);
                                                releaseWaitLock();
                                            }

                                            @Override
                                            public void licenseFailed(String message) {
                                                // A true setupFailed signals a failed check, not an
                                                // expiry. Outside trial states this gives the "check
                                                // your account" message.
                                                showLicenseExpiredOptions(context, true);
                                                releaseWaitLock();
                                            }
                                        }
                                );
                            }
                        }
                );
            }
            catch (Exception e)
            {
                // An exception thrown while building or starting the chain releases the lock here,
                // because no callback will run to do it.
                Syslog.e(e);
                releaseWaitLock();
            }
        }
        else
        {
            Syslog.e("there was no package manager available so could not get a wakelock");
        }
    }

    private void showLicenseExpiredOptions(Context context, boolean setupFailed) {
        try {
            if (ControlData.isOnTrialFromDeveloper()) {
                // on trial
                long daysLeft = ControlData.getTrialTimeLeft() / DateUtil.daysToMillis(1);
                double miles = 0;
                // Adds up the total distance from every accumulator in the drive summary to get
                // all recorded miles.
                for(MileageAccumulator mileages : DriveDataManager.readSummary(context).values()) {
                    miles += mileages.getTotal().distance;
                }
                // get estimate of tax ded
                long now = System.currentTimeMillis();
                MileageRate rate = MileageRateDataManager.getRegionDataRate(context, TripCategoryEnum.Business, now);
                String currencyCode = "USD";
                // The default of 0.54 is used when there is no rate or its rate is not positive. A
                // non-null rate still supplies the currency code even when its rate is zero.
                double rateAmount = 0.54;
                if (rate != null) {
                    currencyCode = rate.getCurrencyCode();
                    if (rate.getRate() > 0) {
                        rateAmount = rate.getRate();
                    }
                }
                // For example, 100 miles at 0.54 gives 54. That is above 20, so the longer message
                // with the estimated deduction is shown; 30 miles gives 16.2 and only the short
                // days-left message.
                double taxDeduction = miles * rateAmount;
                if (taxDeduction > 20)
                    LicenseManager.showSubscriptionMessage(context,
                            "There are " + daysLeft + " days left on your trial",
                            "There are " + daysLeft + " days left on your trial MilesforTax recorded " + UserUtil.formatDistance(context, miles) + ". " +
                                    "if these were all business miles the mileage they could be worth approx " + UserUtil.formatCurrency(taxDeduction) + " " + currencyCode + " in deductions (amounts vary). Tap here to upgrade.");
                else
                    LicenseManager.showSubscriptionMessage(context, "There are " + daysLeft + " days left on your trial. Tap here to upgrade.");

            } else if (ControlData.isTrialAvailable()) {
                // Reached only when the user is not on a developer trial but a trial can still be
                // started. Tapping leads to the start-trial intent.
                LicenseManager.showSubscriptionMessage(context, "Your free trial upgrade is available. Tap here to start your trial.", MainActivity.getStartTrialIntent(context));
            } else {
                if (setupFailed)
                    LicenseManager.showSubscriptionMessage(context, "Check to server failed - please check your account", MainActivity.getStartTrialIntent(context));
                else
                    LicenseManager.showUpgradeExpired(context);
            }

        } catch (Exception e) {
            // Failures here are only logged. The callers still call releaseWaitLock after this
            // returns.
            Syslog.e(e);
        }
    }

    /**
     * Synchronized with onReceive on the same receiver. isHeld is checked because the 30 second
     * timeout may already have released the lock. Clearing the field makes a second call do
     * nothing.
     */
    public synchronized void releaseWaitLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
        }

        wakeLock = null;
    }
}
