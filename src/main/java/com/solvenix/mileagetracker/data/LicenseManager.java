/*
 * Decides whether paid features may run by checking, in order, a developer trial, a signed license
 * file cached on disk, a Google Play subscription, and finally a license fetched from the
 * developer site. All state is static: the parsed license in mftLicenses and the Google and
 * developer flags, which the check methods set as they go. readLicenseFile or a fetch must fill
 * mftLicenses before the expiry checks read it. A remote fetch runs on a daemon thread, writes the
 * response to the license file, reschedules a refresh alarm and reports through ValidationCallback
 * on the main looper.
 */
package com.solvenix.mileagetracker.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.solvenix.datatools.property.InvalidSignatureException;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.GoogleUpgradeHelper;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.SubscribeViaGooglePlayActivity;
import com.solvenix.mileagetracker.UpdateLicenseAlarmBroadcastReceiver;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.Map;

public class LicenseManager
{
  /**
   * Validator ids passed to licenseValid: VALIDATOR_IAB when the Google check succeeded, DEVELOPER
   * when the developer trial or developer license did.
   */
  public static final int VALIDATOR_IAB = 2;
  public static final int DEVELOPER = 1;
  /**
   * Added with value licenseVersion to every license request before the request is signed.
   */
  private static final String LICENSE_VERSION_KEY = "license.version";
  private static final String licenseVersion = "1.0";
  private static final String MFT_SUBSCRIPTION_FILE = "config/upgrade.json";

  /**
   * Refreshed from the license's productType key whenever the cached license is checked or
   * fetched, and cleared by clearAllSubscriptions.
   */
  private static String subscribedProductSku;
  private static boolean subscribedToGoogle;
  /**
   * Set true only by a passing expiry check of the developer license; reset to false at the start
   * of each drive-start check and each remote fetch.
   */
  private static boolean subscribedToDeveloper;
  // cached subscription manager parsed object - has all the upgrade and license information
  private static PropertyData mftLicenses = new PropertyData();

  /**
   * Keys read from the signed license; end and refresh times are epoch milliseconds, while the
   * grace time is a duration added to the end time.
   */
  public static final String MILESFORTAX_END_SUBSCRIPTION = "subscribed.expireTimeMillis";
  public static final String MILESFORTAX_GRACE_TIME = "subscribed.graceTimeMillis";
  public static final String MILESFORTAX_SUBSCRIBED = "subscribed";
  public static final String MILESFORTAX_PRODUCT_TYPE = "subscribed.productType";
  private static final String MILESFORTAX_PRODUCT_PERIOD = "subscribed.productPeriodMillis";
  private static final String MILESFORTAX_AUTO_RENEW = "subscribed.autoRenew";
  public static final String MILESFORTAX_PRODUCT_KEY = "subscribed.productSerialNo";
  public static final String MILESFORTAX_PRODUCT_SKU = "productSku";

  /**
   * Epoch time at which an active license should next be refreshed; used as the alarm time when
   * positive.
   */
  private static final String SESSION_RENEW_TIME_MILLIS = "subscribed.refreshTimeMillis";

  private static final String SUBSCRIPTION_NOTIFICATION_TITLE = "Upgrade";

  public static String getLicenseSerialNumber()
  {
    return mftLicenses.getString(LicenseManager.MILESFORTAX_PRODUCT_KEY);
  }

  /**
   * Every notification in this class uses id 4, the same id cancelNotification clears.
   */
  public static void showSubscriptionMessage(Context context, String bodyText, String bigText)
  {
    NotificationHelper.showNotificationBigStyle(context, 4, SubscribeViaGooglePlayActivity.class, SUBSCRIPTION_NOTIFICATION_TITLE, bodyText, bigText);
  }

  public static void showSubscriptionMessage(Context context, String bodyText)
  {
    NotificationHelper.showNotification(context, 4, SUBSCRIPTION_NOTIFICATION_TITLE, bodyText, SubscribeViaGooglePlayActivity.class);
  }

  public static void showSubscriptionMessage(Context context, String bodyText, Intent intent)
  {
    NotificationHelper.showNotification(context, 4, SUBSCRIPTION_NOTIFICATION_TITLE, bodyText, intent);
  }

  public static void showUpgradeExpired(Context context)
  {
    String text = "MilesforTax - Upgrade required";
    String message = "License/Upgrade required";
    NotificationHelper.showNotification(context, 4, text, message, SubscribeViaGooglePlayActivity.class);
  }

  public static void showTrialExpired(Context context, final String trialExpireDate)
  {
    final String bodyText = "Trial expired " + trialExpireDate + ". Tap here to subscribe. You can stop the service and notification by turning off the automated start.";
    NotificationHelper.showNotificationBigStyle(context, 4, SubscribeViaGooglePlayActivity.class, SUBSCRIPTION_NOTIFICATION_TITLE, bodyText, bodyText);
  }

  public static void cancelNotification(Context context)
  {
    NotificationHelper.cancelNotification(context, 4);
  }

  /**
   * Results of a license check, delivered through the doCallback helpers on the main thread.
   */
  public interface ValidationCallback
  {
    String EXPIRED = "expired";

    void licenseValid(int validatorId);

    void licenseExpired(long expiredDateMillis);

    void licenseFailed(String error);
  }

  // checks to see if alarm receiver can start the tracking service, without showing prompts etc
  // this will download the upgrade file if necessary / that is why context is required

  public static void checkSubscribedForDriveStart(final MilesforTaxApp context, final ValidationCallback callback)
  {
    // Order of checks: developer trial, then the cached file with grace time allowed, then Google
    // Play, then a remote fetch that also allows grace; the first success returns and skips the
    // rest.
    Syslog.d("checking license to see if autostarter can start drive...");
    if (ControlData.isOnTrialFromDeveloper())
    {
      // on a trial from the developer - trips are always recorded
      doCallbackSuccess(callback, DEVELOPER);
      return;
    }
    // Cleared before the file check so a true left by an earlier run cannot survive a missing or
    // rejected file.
    subscribedToDeveloper = false;
    if (readLicenseFile(context))
    {
      if (checkUpgradeForDriveStart())
      {
        doCallbackSuccess(callback, DEVELOPER);
        return;
      }
    }

    // Reached when no file exists, it fails validation, or the license is past its end time plus
    // grace.
    GoogleUpgradeHelper.checkIfSubscribed(context, new GoogleUpgradeHelper.SubscriptionCallback()
    {
      @Override
      public void success(Map<String, Purchase> purchases)
      {
        doCallbackSuccess(callback, VALIDATOR_IAB);
      }

      @Override
      public void subscriptionsNotSupported()
      {
        // Treated the same as a failed Google check, falling through to the remote fetch.
        failed();
      }

      @Override
      public void failed()
      {
        // fetch license directly from developer website
        fetchRemoteLicenseFile(context, true, new ValidationCallback()
        {
          @Override
          public void licenseValid(int validatorId)
          {
            // The outer caller always sees DEVELOPER here, whatever id the fetch reported.
            doCallbackSuccess(callback, LicenseManager.DEVELOPER);
          }

          @Override
          public void licenseExpired(long expiredDateMillis)
          {
            // An expired license reaches the outer caller the same way as any failure, with the
            // text "upgrade missing/denied".
            licenseFailed(ValidationCallback.EXPIRED);
          }

          @Override
          public void licenseFailed(String error)
          {
            doCallbackFailed(callback, "upgrade missing/denied");
          }
        });
      }
    });
  }

  /**
   * Like the drive-start check but with no developer trial shortcut and no grace time; after a
   * Google failure it uses the developer flag, and only otherwise fetches remotely, handing the
   * caller's callback straight through so expiry reaches it as licenseExpired.
   */
  public static void checkSubscribedWithPaidLicense(final MilesforTaxApp context, final ValidationCallback callback)
  {
    if (readLicenseFile(context))
    {
      // has active subscription - all good
      if (checkUpgradeIsActive())
      {
        doCallbackSuccess(callback, DEVELOPER);
        return;
      }
    }
    GoogleUpgradeHelper.checkIfSubscribed(context, new GoogleUpgradeHelper.SubscriptionCallback()
    {

      @Override
      public void success(Map<String, Purchase> purchases)
      {
        doCallbackSuccess(callback, LicenseManager.VALIDATOR_IAB);
      }


      @Override
      public void subscriptionsNotSupported()
      {
        failed();
      }

      @Override
      public void failed()
      {
        // This method does not reset the flag when the file is missing, so a value left by an
        // earlier check or fetch decides here.
        if (isSubscribedToDeveloper())
        {
          doCallbackSuccess(callback, LicenseManager.DEVELOPER);
        }
        else
        {
          // fetch now from developer website
          fetchRemoteLicenseFile(context, false, callback);
        }
      }
    });

  }

  /**
   * Compares now with the end time, and if past, with end plus grace; e.g. end 1000, grace 500:
   * now 1200 passes via the grace branch, now 1600 fails. Missing keys read as 0, so a license
   * without an end time passes only if the grace value alone exceeds now. The developer flag is
   * set to match the result.
   */
  private static boolean checkUpgradeForDriveStart()
  {
    long expireMillis = mftLicenses.getLong(MILESFORTAX_END_SUBSCRIPTION, 0L);
    long graceMillis = mftLicenses.getLong(MILESFORTAX_GRACE_TIME, 0L);
    long now = System.currentTimeMillis();
    String serialKey = mftLicenses.getString(MILESFORTAX_PRODUCT_KEY);
    subscribedProductSku = mftLicenses.getString(MILESFORTAX_PRODUCT_TYPE);
    if (now < expireMillis)
    {
      Syslog.i("found upgrade to start drive: " + serialKey + " - expires " + DateUtil.formatDateAndTime(expireMillis));
      subscribedToDeveloper = true;
      return true;
    }

    // when the upgrade has expired, the grace time from the license is added
    long graceExpire = expireMillis + graceMillis;
    if (System.currentTimeMillis() < graceExpire)
    {
      Syslog.w("upgrade is past expiration date - graceTime " + (graceMillis) + " ms added to " + serialKey + " - grace-end-date " + DateUtil.formatDateAndTime(expireMillis) + " new grace date " + DateUtil.formatDateAndTime(graceExpire));
      subscribedToDeveloper = true;
      return true;
    }
    subscribedToDeveloper = false;
    Syslog.i("developer upgrade: " + serialKey + " - expired " + DateUtil.formatDateAndTime(expireMillis));
    return false;
  }

  /**
   * Strict check with no grace: active only while now is before the end time, and a missing end
   * time reads 0 and fails.
   */
  public static boolean checkUpgradeIsActive()
  {
    long expireMillis = mftLicenses.getLong(MILESFORTAX_END_SUBSCRIPTION, 0L);
    long now = System.currentTimeMillis();

    subscribedProductSku = mftLicenses.getString(MILESFORTAX_PRODUCT_TYPE);

    String subscriptionKey = mftLicenses.getString(MILESFORTAX_PRODUCT_KEY);
    if (now < expireMillis)
    {
      Syslog.i("found upgrade: " + subscriptionKey + " - expires " + DateUtil.formatDateAndTime(expireMillis));
      subscribedToDeveloper = true;
      return true;
    }
    subscribedToDeveloper = false;
    Syslog.w("upgrade " + subscriptionKey + " is past expiration date: " + DateUtil.formatDateAndTime(expireMillis));
    return false;
  }

  /**
   * Shows errorText both as a toast and as the id-4 notification that opens the subscribe screen.
   */
  private static void showNotificationWithToast(Context context, String errorText)
  {
    ControlData.makeBToast(errorText);
    showNotification(context, errorText);
  }

  private static void showNotification(Context context, String errorText)
  {
    NotificationHelper.showNotification(context, 4, "MilesforTax", errorText, SubscribeViaGooglePlayActivity.class);
  }

  /**
   * config/upgrade.json under the app's private files directory; readLicenseFile, deleteLicense
   * and the fetch writer all use this path.
   */
  private static File getMftSubscriptionFile(Context context)
  {
    return new File(context.getFilesDir(), MFT_SUBSCRIPTION_FILE);
  }

  /**
   * Resets the in-memory license, SKU and Google flag and deletes the file; subscribedToDeveloper
   * is not touched here.
   */
  public static void clearAllSubscriptions(Context context)
  {
    subscribedToGoogle = false;
    subscribedProductSku = null;
    mftLicenses = new PropertyData();
    deleteLicense(context);
  }

  /**
   * True before any load, and after a clear or a rejected file read replaced the cache with an
   * empty PropertyData.
   */
  private static boolean isEmpty()
  {
    return mftLicenses == null || mftLicenses.isEmpty();
  }

  /**
   * Uses the app's HTTP handler for the LICENSE category.
   */
  public static void fetchRemoteLicenseFile(final MilesforTaxApp context, boolean fromDriveAlarm, final ValidationCallback callback)
  {
    fetchRemoteLicenseFile(context, context.getHttpHandler(HttpCategory.LICENSE), fromDriveAlarm, callback);
  }

  /**
   * refreshAfterDriver true lets a license still inside its grace time count as valid; false
   * requires it to be before its end time.
   */
  public static void fetchRemoteLicenseFile(final MilesforTaxApp mainContext, final HttpHandler http, final boolean refreshAfterDriver, final ValidationCallback callback)
  {
    subscribedToDeveloper = false;
    Syslog.i("trying to fetch license from developer site");
    // Without stored account credentials the fetch is abandoned and the caller is failed at once.
    if (!ControlData.readUsernameAndPassword(mainContext))
    {
      Syslog.w("cannot fetch mft license - username and password are not initialized");
      doCallbackFailed(callback, "device account not set");
      return;
    }
    // The request is built from the account ticket data plus license.version, and signed after the
    // version is added.
    final PropertyData req = ControlData.createRequestForTicket();
    req.setProperty(LICENSE_VERSION_KEY, LicenseManager.licenseVersion);
    req.setSignature();
    final String servletName = "getMftLicense.jsp";

    // Network work runs off the calling thread; each outcome is reported through the doCallback
    // helpers, which post to the main looper.
    new DaemonThread("mft-license")
    {
      @Override
      public void run()
      {
        Looper.prepare(); // web service threads do not have a looper
        try
        {
          http.doPost(servletName, req);
          if (http.getResultCode() == 200)
          {
            // The shared cache is replaced before the serial-number check, so a response without a
            // key still stays in memory though it is not written to the file.
            mftLicenses = http.toPropertiesDataValidateSignature();
            long expireMillis = LicenseManager.mftLicenses.getLong(MILESFORTAX_END_SUBSCRIPTION, 0L);
            long graceMillis = LicenseManager.mftLicenses.getLong(MILESFORTAX_GRACE_TIME, 0L);
            String key = LicenseManager.mftLicenses.getString(MILESFORTAX_PRODUCT_KEY);
            // A response without a serial number is reported as a failure and not saved.
            if (StringUtil.isEmpty(key))
            {
              Syslog.i("license key not found: " + mftLicenses.toJSON(false));
              doCallbackFailed(callback, "serialNumber not found");
              return;
            }

            subscribedProductSku = LicenseManager.mftLicenses.getString(MILESFORTAX_PRODUCT_TYPE);
            // Saved before the expiry tests, so later file checks find even an expired license and
            // decide by its dates.
            mftLicenses.writeToFile(getMftSubscriptionFile(mainContext));

            final long now = System.currentTimeMillis();

            // An end time at or before DateUtil's earliest marker date counts as invalid: the
            // refresh alarm is cancelled and the caller gets licenseExpired.
            if (expireMillis <= DateUtil.getEarliestMarkerDate())
            {
              cancelAlarm(mainContext);
              Syslog.i("expireDate=" + expireMillis + " (invalid license before 2014)");
              doCallbackExpired(callback, expireMillis);
              return;
            }
            // The refresh alarm is rescheduled from the new license before the result is decided.
            setLicenseAlarmAfterFileCheck(mainContext);
            // Example with end 1000, grace 500, now 1200: a drive check succeeds here, while a
            // normal check fails the next test and is reported expired.
            if (refreshAfterDriver && now < expireMillis + graceMillis)
            {
              doCallbackSuccess(callback, LicenseManager.DEVELOPER);
              subscribedToDeveloper = true;
              return;
            }
            if (now < expireMillis)
            {
              doCallbackSuccess(callback, LicenseManager.DEVELOPER);
              subscribedToDeveloper = true;
              return;
            }

            // Reached when past the end time, or past end plus grace for drive checks.
            doCallbackExpired(callback, expireMillis);
          }
          else
          {
            // Non-200 responses always show a toast and notification, whereas exceptions below do
            // so only in debuggable builds.
            String err = "License - fetch failed code=" + http.getResultCode();
            showNotificationWithToast(mainContext, err);
            Syslog.e("unable to get license data " + http.getResultCode());
            doCallbackFailed(callback, "http.ResultCode=" + http.getResultCode());
          }
        }
        catch (Exception e)
        {
          if (ControlData.isDebuggable())
          {
            String err = "License - fetch failed " + e;
            showNotificationWithToast(mainContext, err);
          }
          Syslog.e(e + "\n    failed connect for service: " + servletName);
          doCallbackFailed(callback, "connect.error=" + e.toString());
        }
      }
    }.start();
  }

  /**
   * The three helpers drop the result when callback is null and otherwise post it to the main
   * looper; an exception from the callback is logged, not propagated.
   */
  private static void doCallbackSuccess(final ValidationCallback callback, final int validatorId)
  {
    if (callback == null)
      return;
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          callback.licenseValid(validatorId);
        }
        catch (Exception e)
        {
          Syslog.e(e);
        }
      }
    });
  }

  private static void doCallbackExpired(final ValidationCallback callback, final long expireDate)
  {
    if (callback == null)
      return;
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Syslog.i("license expired after http fetch: " + DateUtil.formatDateAndTime(expireDate));
          callback.licenseExpired(expireDate);
        }
        catch (Exception e)
        {
          Syslog.e(e);
        }
      }
    });
  }

  private static void doCallbackFailed(final ValidationCallback callback, final String error)
  {
    if (callback == null)
      return;
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          callback.licenseFailed(error);
        }
        catch (Exception e)
        {
          Syslog.e(e);
        }
      }
    });

  }

  /**
   * Loads the file into mftLicenses only if its signature verifies and it has both the end-time
   * and serial-number keys. A file with an empty signature, one throwing
   * InvalidSignatureException, or one failing to load is deleted; a file with a non-empty wrong
   * signature or a missing key is kept on disk.
   */
  private static boolean readLicenseFile(Context mContext)
  {
    File subFile = getMftSubscriptionFile(mContext);
    if (subFile.exists())
    {
      try
      {
        PropertyData upgradeInfo = new PropertyData(subFile);
        if (upgradeInfo.verifySignature())
        {
          if (upgradeInfo.hasKey(MILESFORTAX_END_SUBSCRIPTION))
          {
            if (upgradeInfo.hasKey(MILESFORTAX_PRODUCT_KEY))
            {
              mftLicenses = upgradeInfo;
              return true;
            }
            else
              Syslog.w("cannot accept license productType key missing");
          }
          else
            Syslog.w("cannot accept license expireDateMillis key missing");
        }
        else
        {
          Syslog.e("invalid signature in subscriptions file " + subFile);
          if (StringUtil.isEmpty(upgradeInfo.getSignature()))
          {
            Syslog.w("deleting file for signature " + subFile);
            deleteLicense(mContext);
          }
        }
      }
      catch (InvalidSignatureException e)
      {
        Syslog.w("deleting file for signature " + subFile);
        deleteLicense(mContext);
      }
      catch (Exception e)
      {
        Syslog.e(e);
        deleteLicense(mContext);
      }
    }
    // Every rejecting path ends here, so a bad file never leaves an older cache in memory.
    mftLicenses = new PropertyData();
    return false;
  }

  public static String getSubscribedProductSku()
  {
    return subscribedProductSku;
  }

  public static void setSubscribedProductSku(String subscribedProductSku)
  {
    LicenseManager.subscribedProductSku = subscribedProductSku;
  }

  /**
   * True if either the Google or the developer source has confirmed a subscription.
   */
  public static boolean isSubscribed()
  {
    return subscribedToGoogle || subscribedToDeveloper;
  }

  public static boolean isOnTrialFromDeveloper()
  {
    return ControlData.isOnTrialFromDeveloper();
  }

  public static boolean isTrialAvailable()
  {
    return ControlData.isTrialAvailable();
  }

  public static boolean isSubscribedToGoogle()
  {
    return subscribedToGoogle;
  }

  public static void setSubscribedToGoogle(boolean subscribed)
  {
    subscribedToGoogle = subscribed;
  }

  public static boolean isSubscribedToDeveloper()
  {
    return subscribedToDeveloper;
  }

  /**
   * A missing file is fine; only a failed delete of an existing file is logged.
   */
  public static void deleteLicense(Context context)
  {
    File licenseFile = getMftSubscriptionFile(context);
    if (licenseFile.exists() && !licenseFile.delete())
      Syslog.e("unable to delete MFT subscription file " + licenseFile);
  }

  /**
   * Built from the same receiver intent and request code 0 as in setLicenseAlarmAfterFileCheck,
   * which is what lets cancel match the scheduled alarm.
   */
  private static void cancelAlarm(Context context)
  {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null)
    {
      Syslog.w("no alarm manager - cannot set alarm");
      return;
    }
    Intent intent = new Intent(context, UpdateLicenseAlarmBroadcastReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    am.cancel(pendingIntent);
  }

  /**
   * Replaces any earlier refresh alarm with one derived from the cached license; no alarm is set
   * when the cache is empty or lacks a serial number or end time.
   */
  private static void setLicenseAlarmAfterFileCheck(Context context)
  {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null)
    {
      Syslog.w("no alarm manager - cannot set alarm");
      return;
    }

    cancelAlarm(context);

    if (isEmpty())
    {
      Syslog.w("Upgrade file is empty - not setting up refresh");
      return;
    }

    long expireMillis = mftLicenses.getLong(MILESFORTAX_END_SUBSCRIPTION, 0L);
    String subscriptionKey = mftLicenses.getString(MILESFORTAX_PRODUCT_KEY);
    if (StringUtil.isEmpty(subscriptionKey))
    {
      Syslog.w("not setting alarm - no license serial number");
      return;
    }
    if (expireMillis == 0L)
    {
      Syslog.w("upgrade end date not found in license manager");
      return;
    }
    Intent intent = new Intent(context, UpdateLicenseAlarmBroadcastReceiver.class);
    boolean autoRenew = mftLicenses.getBoolean(MILESFORTAX_AUTO_RENEW, false);
    long productPeriodMillis = mftLicenses.getLong(MILESFORTAX_PRODUCT_PERIOD, 0L);
    long now = System.currentTimeMillis();
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // Active license: alarm at the refresh time if positive, clamped to the end time, else at the
    // end time; a time already past becomes now plus 10 minutes. E.g. end now+30 days and refresh
    // now+1 day gives an alarm at now+1 day.
    if (now < expireMillis)
    { // active subscription
      long sessionRefreshMillis = mftLicenses.getLong(SESSION_RENEW_TIME_MILLIS, 0L);
      long alarmTime;

      if (sessionRefreshMillis > 0)
      {
        if (sessionRefreshMillis > expireMillis)
        { // this should never happen  - but lets be safe
          sessionRefreshMillis = expireMillis;
        }

        alarmTime = sessionRefreshMillis;
      }
      else
      {
        alarmTime = expireMillis;
      }

      // check if alarm time is in past
      if (alarmTime < now)
      {
        // lets adjust time by an extra 10 minutes to make sure we are past the expire date
        alarmTime = now + DateUtil.minutesToMillis(10);
      }

      // Auto-renewing products with a period repeat every 6 hours from alarmTime with RTC_WAKEUP,
      // which wakes the device; others get one RTC alarm, delivered only once the device is awake.
      if ((productPeriodMillis > 0) && autoRenew)
      {
        long downloadFrequency = DateUtil.hoursToMillis(6);
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, downloadFrequency, pendingIntent);
        Syslog.d("active upgrade expires [" + DateUtil.formatDateAndTime(expireMillis) + "] setting upgrade check alarm to [" + DateUtil.formatDateAndTime(alarmTime) + "] repeats every [" +
          DateUtil.formatDurationText(downloadFrequency) + "]");
      }
      else
      { // not auto renew - just one shot
        am.set(AlarmManager.RTC, alarmTime, pendingIntent);
        Syslog.d("active upgrade expires " + DateUtil.formatDateAndTime(expireMillis) + " non-auto-renew - one-shot set to [" + DateUtil.formatDateAndTime(alarmTime) + "]");
      }
    }
    else
    {
      // Expired within the last 7 days: one alarm a day from now, e.g. expired 3 days ago gives
      // now+1 day; older expiries get no alarm.
      if (expireMillis > now - DateUtil.daysToMillis(7))
      {
        long alarmTime = now + DateUtil.daysToMillis(1);
        am.set(AlarmManager.RTC, alarmTime, pendingIntent);
        Syslog.i("upgrade expired " + DateUtil.formatDateAndTime(expireMillis) + " one-shot alarm daily to [" + DateUtil.formatDateAndTime(alarmTime) + "]");
      }
      else
      {
        Syslog.i("not setting update alarm as primary upgrade [" + subscriptionKey + "] is been expired for " + DateUtil.formatDurationText(expireMillis - now) + " autoRenew=" + autoRenew);
      }
    }
  }

  /**
   * Uses the cached file if it is active without grace, otherwise fetches without grace and hands
   * the fetch result straight to callback.
   */
  public static void checkLicenseUpgradeFileAndRefresh(final MilesforTaxApp context, final ValidationCallback callback)
  {
    if (readLicenseFile(context) && checkUpgradeIsActive())
    {
      doCallbackSuccess(callback, DEVELOPER);
      return;
    }
    fetchRemoteLicenseFile(context, false, callback);
  }


}
