/*
 * Builds and posts Android notifications, plays tones and drives vibration for the mileage app.
 * Every notification path starts at createNotification, which adds the icon, auto-cancel,
 * lock-screen visibility and, on O and later, the one shared low-importance channel.
 * createNotificationWithTitle adds the version-dependent title, and the public show methods add
 * text, a style and optionally a tap intent before ending in showNotification(context, id,
 * builder), which builds and posts under the given id. Tones and vibration patterns run on their
 * own daemon threads, so callers do not wait for them, and getRingtoneNotifications lists the tone
 * values that play understands.
 */
package com.solvenix.mileagetracker.control;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.CustomWebViewActivity;
import com.solvenix.mileagetracker.Product;
import com.solvenix.mileagetracker.SubscribeViaGooglePlayActivity;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Implementing NotificationPosition lets ids such as SUBSCRIPTION_UPGRADE be used here without
 * qualification.
 */
@SuppressWarnings("deprecation") // Notification and Builder deprecated, but is returned from builder.build()
public class NotificationHelper implements Product, NotificationPosition {

    /**
     * Returns an unbuilt builder; the caller still has to set content and post it, usually through
     * showNotification with the builder.
     */
    public static Notification.Builder createNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher_staus_bar);
        // auto cancel on touching the notification
        builder.setAutoCancel(true);
        // version requirements
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the notification shows its full content on the lock screen and
            // displays its time.
            setVisibleOutSideLockScreen(context, builder);
        }
        // The channel must be bound before the builder is built, because on O and later a
        // notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // register the notification channel and bind the builder to it
            createNotificationChannel(context, builder);
        }
        // must call Builder.build() 
        return builder;
    }

    /**
     * The collapsed view shows message, and the expanded inbox view shows "MilesforTax - " plus
     * the title over one line per messageLines entry, then summary. For example, title "Sync" with
     * lines "3 drives" and "12.4 mi" expands to "MilesforTax - Sync" above those two lines.
     * messageLines must not be null, since it is iterated before the guarded post.
     */
    public static void showNotification(Context context, int notificationId,
                                        Class<? extends ContentViewActivity> redirectActivity,
                                        String title, String message, List<String> messageLines, String summary) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(message);
        // big style
        String bigStyleTitle = "MilesforTax - " + title;
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        inboxStyle.setBigContentTitle(bigStyleTitle);
        inboxStyle.setSummaryText(summary);
        for (String messageLine : messageLines) {
            inboxStyle.addLine(messageLine);
        }
        builder.setStyle(inboxStyle);
        // pending intents
        if (redirectActivity != null) {
            Intent intent = new Intent(context, redirectActivity);
            // NEW_TASK is needed to start an activity from a non-activity context such as a
            // service; CLEAR_TOP reuses a running instance of the target and closes activities
            // above it instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every pending intent in this class uses request code 0 with FLAG_CANCEL_CURRENT.
            // Posting a new notification whose intent equals an earlier one (same target, action
            // and data) therefore cancels the earlier PendingIntent, and only the newest
            // notification's tap keeps working.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        builder.setAutoCancel(true);
        showNotification(context, notificationId, builder);
    }

    /**
     * Works like the inbox variant but uses BigTextStyle: message is the collapsed line and
     * summary the full expanded text. A null redirectActivity leaves the notification without a
     * tap action.
     */
    public static void showNotificationBigStyle(Context context, int notificationId,
                                                Class<? extends Activity> redirectActivity, String title, String message, String summary) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(message);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(summary);
        builder.setStyle(bigTextStyle);
        // pending intents
        if (redirectActivity != null) {
            Intent intent = new Intent(context, redirectActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        builder.setAutoCancel(true);
        showNotification(context, notificationId, builder);
    }

    /**
     * Takes a builder the caller already prepared, for example from createNotificationWithTitle,
     * and only adds the expanded summary, the optional tap target and auto-cancel before posting.
     */
    public static void showNotificationBigStyle(Context context, int notificationId,
                                                Class<? extends Activity> redirectActivity, Notification.Builder builder, String summary) {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(summary);
        builder.setStyle(bigTextStyle);
        // redirection on selecting notification
        if (redirectActivity != null) {
            Intent intent = new Intent(context, redirectActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        builder.setAutoCancel(true);
        showNotification(context, notificationId, builder);
    }

    /**
     * Plain title and text with no tap action; touching it only dismisses it through the
     * auto-cancel set in createNotification.
     */
    public static void showNotification(Context context, int notificationId, String title, String message) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(message);
        showNotification(context, notificationId, builder);
    }

    /**
     * Unlike the variants above, this always attaches an intent for activityClass, with no null
     * check.
     */
    public static void showNotification(Context context, int notificationId,
                                        String title, String message, Class<? extends Activity> activityClass) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(message);
        // pending intent for the activity
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        showNotification(context, notificationId, builder);
    }

    public static void showNotification(Context context, int notificationId,
                                        String title, String message, Intent intent) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(message);

        // setFlags replaces whatever flags the caller already put on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        showNotification(context, notificationId, builder);
    }

    public static void showNotificationRedirectsToUrl(Context context, int notificationId,
                                                      String title, String summary, String helpUrl) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(summary);

        if (helpUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ControlData.getHostEnvironment().getHelpErrorUrl() + helpUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        showNotification(context, notificationId, builder);
    }

    /**
     * Builds the same help URL as the method above, but the page opens inside the app's web view
     * activity titled "MilesforTax Help", and the notification gets a big-text expansion.
     */
    public static void showNotificationBigStyleRedirectsToUrl(Context context, int notificationId,
                                                              String title, String message, String summary, String helpUrl) {
        Notification.Builder builder = createNotificationWithTitle(context, title);
        builder.setContentText(message);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(summary);
        builder.setStyle(bigTextStyle);

        if (helpUrl != null) {
            helpUrl = ControlData.getHostEnvironment().getHelpErrorUrl() + helpUrl;
            // Start the help activity
            Intent intent = CustomWebViewActivity.createWebViewIntent(context, "MilesforTax Help", helpUrl);
            Syslog.d("Starting help for " + helpUrl);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        showNotification(context, notificationId, builder);
    }

    /**
     * Before O, the title is always prefixed. For example, "Sync" becomes "MilesforTax - Sync",
     * and an empty or null title becomes "MilesforTax". On O and later the title is set as given,
     * without the prefix.
     */
    public static Notification.Builder createNotificationWithTitle(Context context, String title) {
        Notification.Builder builder = createNotification(context);
        // enforce information in the title for pre O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (StringUtil.isEmpty(title)) {
                builder.setContentTitle("MilesforTax");
            } else {
                builder.setContentTitle("MilesforTax - " + title);
            }
        } else {
            builder.setContentTitle(title);
        }
        return builder;
    }

    /**
     * Every show method ends here. notify replaces any notification already shown under the same
     * id, and any exception from build or notify is logged, not thrown, so a failed post is silent
     * to the caller.
     */
    public static void showNotification(Context context, int notificationId, Notification.Builder builder) {
        try {
            getNotificationManagerFromContext(context).notify(notificationId, builder.build());
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    /**
     * clear a notification form the notification tray
     */
    public static void clearNotification(Context context, int position) {
        // Same as cancelNotification; position is a notification id from NotificationPosition.
        cancelNotification(context, position);
    }

    /**
     * cancel a notification form the notification tray
     */
    public static void cancelNotification(Context context, int position) {
        try {
            getNotificationManagerFromContext(context).cancel(position);
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    /**
     * The show and cancel paths call this inside their try blocks, so a failure here is logged
     * there.
     */
    private static NotificationManager getNotificationManagerFromContext(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Deletes every notification channel registered for this app.
     */
    public static void clearChannels(Context context) {
        // On O and later this also removes the shared channel, and the next createNotification
        // call re-creates it with the current settings. This lets changed channel settings take
        // effect, because Android keeps an existing channel's importance and sound once it is
        // created. Before O nothing happens.
        NotificationManager nMgr = getNotificationManagerFromContext(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // walk the registered channels and clear them
            Iterator<NotificationChannel> channels = nMgr.getNotificationChannels().iterator();
            while (channels.hasNext()) {
                NotificationChannel channel = channels.next();
                nMgr.deleteNotificationChannel(channel.getId());
            }
        }
    }

    // private methods
    private static synchronized void createNotificationChannel(Context context, Notification.Builder builder) {
        // Synchronized so the existence check and the creation are not interleaved between
        // threads. Every notification uses the fixed id "MilesforTax_channel_id" on a
        // low-importance channel with no sound, no vibration and no badge.
        try {
            NotificationManager nMgr = getNotificationManagerFromContext(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "MilesforTax_channel_id";
                // check for an existing channel
                boolean channelExists = nMgr.getNotificationChannel(channelId) != null;
                if (!channelExists) {
                    Syslog.i("Creating channel for " + channelId);
                    NotificationChannel channel = new NotificationChannel(channelId, "MilesforTax Messages",
                            NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription("MilesforTax messages description");
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    channel.setSound(null, null);
                    // The count is reset only on the builder whose call happens to create the
                    // channel.
                    builder.setNumber(0);
                    // create
                    nMgr.createNotificationChannel(channel);
                }

                // set the channel ID
                builder.setChannelId(channelId);
            }
        } catch (Exception e) {
            // Any failure is logged, and the builder is left without a channel id.
            Syslog.e(e);
            Syslog.e("device does not support notification channels");
        }
    }

    /**
     * Errors are caught as Throwable, so a device missing these builder methods still gets its
     * notification.
     */
    private static void setVisibleOutSideLockScreen(Context context, Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setShowWhen(true);
            } catch (Throwable e) {
                Syslog.d("failed to invoke NotificationBuilder.setVisibility() " + e);
            }
        }
    }

    //
    // Vibration - FYI from Android vibrate() docs
    //
    // @RequiresPermission(VIBRATE)
    // public void vibrate(VibrationEffect vibe)

    // @Deprecated
    // public void vibrate(long milliseconds)
    //
    // "Since API Level 26 this method is not supported for apps running on Android 8.0 (API level 26) and higher.
    // Devices with API level higher than 26 may behave differently. Apps on devices running on Android 8.0 (API level 26) should use vibrate(VibrationEffect)."
    // <uses-permission android:name="android.permission.VIBRATE"/>

    public static void vibrate(Context context, int ms) {
        // Does nothing when the device returns no vibrator service.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(ms);
        }
    }

    /**
     * Runs sets pulses of ms milliseconds on a daemon thread, sleeping 500 ms after each. vibrate
     * returns at once, so pulses start 500 ms apart: vibrate(ctx, 250, 2) gives 250 on, 250 off,
     * 250 on. A sets value of zero or less does nothing, and an interrupt ends the pattern early.
     */
    public static void vibrate(Context context, int ms, int sets) {
        // do it asynch
        new DaemonThread("vibrator") {
            public void run() {
                for (int i = 0; i < sets; ++i) {
                    // up
                    NotificationHelper.vibrate(context, ms);

                    // down
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * args alternate pulse and gap lengths: the loop vibrates args[i], sleeps args[i+1] and
     * advances i by two. For example, (200, 100, 300) vibrates 200, sleeps 100, vibrates 300 and
     * stops; each gap counts from the start of the previous pulse. A call with exactly two ints
     * binds to the (ms, sets) overload instead.
     */
    public static void vibrate(final Context context, final int... args) {
        // do it asynch
        new DaemonThread("vibrator") {
            public void run() {
                for (int i = 0; i < args.length; ++i) {
                    // up
                    NotificationHelper.vibrate(context, args[i]);
                    // A last entry with no gap after it ends the loop right after its pulse.
                    if (i + 1 >= args.length) {
                        break;
                    }
                    // down
                    try {
                        Thread.sleep(args[i + 1]);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // Together with the loop's own ++i, this skips the gap entry just slept.
                    ++i;
                }
            }
        }.start();
    }

    /**
     * Posts under SUBSCRIPTION_UPGRADE, so a repeat replaces the previous notice, and tapping it
     * opens SubscribeViaGooglePlayActivity. When disableIfError is true the notice stays silent;
     * when false the phone also vibrates and plays the error tone.
     */
    public static void showAndPlaySubscriptionError(Context context, boolean disableIfError) {
        NotificationHelper.showNotificationBigStyle(context, SUBSCRIPTION_UPGRADE, SubscribeViaGooglePlayActivity.class,
                "Subscription", "Unable to start drive.",
                "Unable to start drive automatically. An upgrade or subscription is required for automated start.  One or more automated features were or are enabled but are not permitted to start a drive.");
        Syslog.e("license approval failed - notification sent and played");
        // play failed to start drive sound if not silent
        if (!disableIfError) {
            playSubscriptionErrorSound(context);
        }
    }

    public static void playSubscriptionErrorSound(Context context) {
        // Two 250 ms pulses and the tone Prop returns for "prefDriveRingtoneError" each run on
        // their own thread, so they overlap.
        NotificationHelper.vibrate(context, 250, 2);
        NotificationHelper.play(context, Prop.getString(context, "prefDriveRingtoneError"));

    }

    /**
     * Starts a daemon thread and passes it to the worker below, which waits on that thread until
     * playback ends.
     */
    public static void play(final Context context, final String ringTone) {
        // do it asynch
        new DaemonThread("ring-tone-player") {
            public void run() {
                NotificationHelper.play(this, context, ringTone);
            }
        }.start();
    }

    public static void play(DaemonThread thread, Context context, String ringtone) {
        // ringtone takes the values listed by getRingtoneNotifications, matched ignoring case:
        // empty or "silent" plays nothing, four keywords map to bundled raw sounds, "default" maps
        // to the system notification tone, and anything else is parsed as a ringtone URI. The
        // calling thread is blocked until playback ends.
        if (StringUtil.isEmpty(ringtone) || StringUtil.equalsIgnoreCase(ringtone, "silent")) {
            // nothing to do
            return;
        }

        Ringtone r;
        if (StringUtil.equalsIgnoreCase(ringtone, "default_start")) { // do not localize
            r = RingtoneManager.getRingtone(context, resolveContentPath(context, R.raw.charming_bell));
        } else if (StringUtil.equalsIgnoreCase(ringtone, "default_stop")) { // do not localize
            r = RingtoneManager.getRingtone(context, resolveContentPath(context, R.raw.good_news));
        } else if (StringUtil.equalsIgnoreCase(ringtone, "default_error")) { // do not localize
            r = RingtoneManager.getRingtone(context, resolveContentPath(context, R.raw.beep_beep_beep));
        } else if (StringUtil.equalsIgnoreCase(ringtone, "beep_once")) { // do not localize
            r = RingtoneManager.getRingtone(context, resolveContentPath(context, R.raw.single_short_beep_u));
        } else if (StringUtil.equalsIgnoreCase(ringtone, "default")) { // do not localize
            // use system default notification tone
            r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else if (StringUtil.isEmpty(ringtone)) {
            Syslog.w("cannot play ringTone with value [" + ringtone + "]");
            return;
        } else {
            r = RingtoneManager.getRingtone(context, Uri.parse(ringtone));
        }

        // simply play the ringtone
        if (r != null) {
            r.play();
            // wait until finished
            while (r.isPlaying()) {
                // Checks again every 100 ms through the passed thread until the tone finishes.
                thread.wakeSleep(100L);
            }
            // be sure to stop/release
            r.stop();
        } else {
            // getRingtone returned null, so nothing plays and only a warning is logged.
            Syslog.w("tone not found for [" + ringtone + "]");
        }
    }

    private static Uri resolveContentPath(Context context, int id) {
        return Uri.parse("android.resource://" + context.getPackageName() + File.separator + id);
    }

    /**
     * names and values are parallel lists: each call appends to both, so index i of names labels
     * index i of values.
     */
    private static void addBuiltIn(List<String> names, List<String> values, String name, String path) {
        names.add(name);
        values.add(path);
    }

    public static void getRingtoneNotifications(Context context, List<String> names, List<String> values) {
        // the built-in entries first, then the system notification tones
        addBuiltIn(names, values, "Silent", "");
        addBuiltIn(names, values, "Default Start", "default_start"); // do not localize
        addBuiltIn(names, values, "Default Stop", "default_stop"); // do not localize
        addBuiltIn(names, values, "Default Error", "default_error"); // do not localize
        addBuiltIn(names, values, "System Default", "default"); // do not localize
        addBuiltIn(names, values, "Beep Once", "beep_once"); // do not localize

        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // getRingtoneUri takes the cursor position, so the URI matches the row whose title was
            // just read.
            String notificationUri = ringtoneManager.getRingtoneUri(cursor.getPosition()).toString();

            names.add(notificationTitle);
            values.add(notificationUri);
        }
    }

}
