/*
 * Runs a license refresh when an alarm broadcast arrives, keeping the CPU awake while it works.
 * onReceive takes a partial wake lock capped at 30 seconds, then asks LicenseManager to check for
 * an upgrade file and refresh. Whichever callback answers (valid, expired or failed) releases the
 * lock, and so does the catch path if the call throws. Expired and failed results show a
 * subscription message that opens the Google Play subscribe screen. The lock sits in a field that
 * both synchronized methods share.
 */
package com.solvenix.mileagetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.LicenseManager;

public class UpdateLicenseAlarmBroadcastReceiver extends BroadcastReceiver {

	PowerManager.WakeLock wakeLock;

	@Override
    public synchronized void onReceive(final Context context, final Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            Syslog.d("received alarm to check license data - allocating 30 sec wakelock");
            try {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                // The timeout lets the lock lapse by itself if no callback ever arrives.
                wakeLock.acquire(30 * 1000);
                LicenseManager.checkLicenseUpgradeFileAndRefresh(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
                    @Override
                    public void licenseValid(int Days) {
                        Syslog.i("fetch license - upgrade check was successful");
                        releaseWaitLock();
                    }

                    @Override
                    public void licenseExpired(long l) {
                        LicenseManager.showSubscriptionMessage(context,"upgrade expired ", new Intent(context,SubscribeViaGooglePlayActivity.class));
                        releaseWaitLock();
                    }

                    @Override
                    public void licenseFailed(String s) {
                        LicenseManager.showSubscriptionMessage(context,"upgrade check failed ", new Intent(context,SubscribeViaGooglePlayActivity.class));
                        releaseWaitLock();
                    }


                });
            } catch (Exception e) {
               releaseWaitLock();
                Syslog.e(e);
            }
        } else {
            Syslog.e("there was no package manager available so could not get a wakelock");
        }
    }

    public synchronized void releaseWaitLock() {
        // The isHeld check keeps release from running on a lock whose 30-second timeout has
        // already lapsed or that another path has already released.
        if (wakeLock != null && wakeLock.isHeld())  wakeLock.release();
        wakeLock = null;
    }



}
