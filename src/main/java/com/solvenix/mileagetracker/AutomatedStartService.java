/*
 * Runs as a long-lived started service that turns Bluetooth connect and disconnect events, custom
 * OBD-II engine start and stop broadcasts, and location-provider changes into starting or stopping
 * a MileageRecorderTask. The static start helper launches it. onCreate builds the single
 * Notification.Builder that every status message reuses. onStartCommand registers the receivers
 * once, runs the standby setup once per instance under the shared lock, then decides whether to
 * stay in the foreground. Connect and engine-start events look up the matching
 * BluetoothDeviceProxy and either clear a pending stop on a running task or, with no task, run an
 * asynchronous license check whose callbacks start a task or post an error notice; disconnect and
 * engine-stop events ask the running task to stop.
 */
package com.solvenix.mileagetracker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.KeepAliveMessenger;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.NotificationPosition;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.obd.Obd2Driver;
import com.solvenix.mileagetracker.task.AutomatedStartScheduler;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Repeated onStartCommand calls stay cheap because the runnable and registeredReceivers flags skip
 * work already done. The standby setup and the foreground switch both run inside synchronized
 * blocks on the static lock, so those two steps cannot interleave across calls.
 */
public class AutomatedStartService extends Service implements KeepAliveMessenger, Product, NotificationPosition {
    public AutomatedStartService() {
    }

//*************************************** START/STOP ********************************************   */
    public static ComponentName start(Context context) {
        // From API 26 the service must be started with startForegroundService and must then call
        // startForeground within a few seconds; onStartCommand does that through
        // startStopForeground. Any exception, such as a background-start restriction, posts
        // notification id 2 and returns null instead of a ComponentName.
        try {
            Syslog.i("automated service start invoked");
            Intent intent = new Intent(context, AutomatedStartService.class);
            if (Build.VERSION.SDK_INT >= 26) { // Android O
                return context.startForegroundService(intent);
            } else {
                return context.startService(intent);
            }
        } catch (Exception e) {
            NotificationHelper.showNotification(MilesforTaxApp.getContext(), 2, "Service error", "unable to start service");
            Syslog.e(e);
            return null;
        }
    }

    /**
     * Scans the running services for this class's name and returns its foreground flag. It returns
     * false when the ActivityManager is unavailable or the service is not listed. From API 26
     * getRunningServices returns only the caller's own services, which is enough here because only
     * this class is matched.
     */
    private boolean isServiceInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (AutomatedStartService.class.getName().equals(service.service.getClassName())) {
                    return service.foreground;
                }
            }
        }
        return false;
    }

    /**
     * Every start request lands here, so each step is guarded. Receivers are registered only on
     * the first call. The standby setup (OBD drivers, GPS starter, status broadcast) runs only
     * while runnable is false, and onDestroy resets that flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Syslog.d("bluetooth automated start service started");
        // Called before the checks below, which read the BluetoothDeviceManager device lists.
        BluetoothDeviceManager.initialize(MilesforTaxApp.getContext());
        if (!registeredReceivers) initializeBluetoothReceiver();
        synchronized (lock) {
            if (runnable) {
                // lastMessageTime is static and moves forward only when more than one minute has
                // passed since its stored value: calls at 0 s, 30 s and 70 s store 0 s and then 70
                // s.
                long d = System.currentTimeMillis();
                if (d - lastMessageTime > DateUtil.minutesToMillis(1)) {
                    lastMessageTime = d;
                }
                Syslog.d("service already running");
            } else {
                this.runnable = true;
                Syslog.d("automated start in standby");
                startNativeBluetoothDevices();
                startNativeGpsDevices();
                systemStatusChanged();
            }
        }
        // The base Service result keeps the service restartable. It is returned only when some
        // auto-start source is enabled; otherwise START_NOT_STICKY lets the system leave the
        // service stopped after killing it.
        int r = super.onStartCommand(intent, flags, startId);
        // Runs on every start request, repeats included, so the foreground state follows the
        // current settings each time and the startForegroundService obligation is met.
        startStopForeground();
        if (isAutoStartingEnabled(this)) {
            return r;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * Creates the only notification builder before any message can be sent; every sender returns
     * early with a log entry while it is null. The default tap target is MainActivity, and the
     * service then registers itself with the app object as its keep-alive messenger.
     */
    @Override
    public void onCreate() {

        notificationBuilder = NotificationHelper.createNotificationWithTitle(this, "");
        notificationBuilder.setContentTitle("MilesforTax");
        notificationBuilder.setContentText(MONITORING_DEVICE_MOTION);
        notificationBuilder.setAutoCancel(true);
        setTargetIntent(MainActivity.class);
        super.onCreate();
        MilesforTaxApp.getContext().registerKeepAliveService(this);
    }

    /**
     * Request code 0 with FLAG_IMMUTABLE: PendingIntent.getActivity hands back an existing
     * PendingIntent when an equal intent for the same component was created before, so each
     * activity class gets its own reusable intent. Only the builder changes; the shown
     * notification updates on the next show call.
     */
    private void setTargetIntent(Class<? extends ContentViewActivity> t) {
        Intent appIntent = new Intent(this, t);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
    }
//*************************************** MESSAGES  ********************************************   */

    @Override
    synchronized public void sendBigStyleMessage(String shortMessage, String message, Class<? extends ContentViewActivity> targetIntentForPendingIntent) {
        // Skips the update when both texts equal the previous ones, ignoring case, so repeated
        // status calls do not re-post. Unlike sendMessage it leaves the title and tap intent in
        // the builder unchanged and hands the target class and detail text to NotificationHelper
        // for the expanded style. It is synchronized on this instance, unlike the other senders.
        try {
            if (notificationBuilder != null) {
                if (StringUtil.equalsIgnoreCase(lastMessage, shortMessage) && StringUtil.equalsIgnoreCase(lastDetail, message)) {
                    return;
                }
                lastMessage = shortMessage;
                lastDetail = message;
                notificationBuilder.setContentText(shortMessage);
                notificationBuilder.setWhen(System.currentTimeMillis());
                Intent intent = new Intent(this, CancelTaskNotificationBroadcastReceiver.class);
                // The delete intent fires CancelTaskNotificationBroadcastReceiver when the user
                // dismisses the notification. With request code 0 all three senders share one such
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setDeleteIntent(pendingIntent);
                NotificationHelper.showNotificationBigStyle(this, 1, targetIntentForPendingIntent, notificationBuilder, message);
            } else {
                Syslog.fix("notification is null");
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

    @Override
    public void sendMessage(String shortMessage, String message, Class<? extends ContentViewActivity> appIntent) {
        // Three-argument form: sets the title back to the fixed app title and leaves lastTitle
        // untouched. The short text also becomes the big-text body, so the expanded view shows the
        // same line, and the detail string goes only to the ticker. A null appIntent keeps the
        // previous tap target.
        try {
            if (notificationBuilder != null) {
                if (StringUtil.equalsIgnoreCase(lastMessage, shortMessage) && StringUtil.equalsIgnoreCase(lastDetail, message)) {
                    return;
                }
                lastMessage = shortMessage;
                lastDetail = message;
                notificationBuilder.setContentTitle("MilesforTax");
                notificationBuilder.setContentText(shortMessage);
                notificationBuilder.setTicker(message);
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(shortMessage));
                if (appIntent != null) setTargetIntent(appIntent);
                Intent intent = new Intent(this, CancelTaskNotificationBroadcastReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setDeleteIntent(pendingIntent);
                // Posts under id 1, the same id startForeground uses, so this replaces the content
                // of the foreground notification.
                NotificationHelper.showNotification(this, 1, notificationBuilder);
            } else {
                Syslog.fix("notification is null");
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * Four-argument form, used by the timer and schedule status lines. The title is part of the
     * duplicate check, so changing only the title still re-posts. lastTitle is written only here.
     */
    public void sendMessage(String title, String shortMessage, String message, Class<? extends ContentViewActivity> appIntent) {
        try {
            if (notificationBuilder != null) {
                if (StringUtil.equalsIgnoreCase(lastMessage, shortMessage) && StringUtil.equalsIgnoreCase(lastDetail, message)
                        && StringUtil.equalsIgnoreCase(lastTitle, title)) {
                    return;
                }
                lastMessage = shortMessage;
                lastDetail = message;
                lastTitle = title;
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(shortMessage);
                notificationBuilder.setTicker(message);
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(shortMessage));
                if (appIntent != null) setTargetIntent(appIntent);
                Intent intent = new Intent(this, CancelTaskNotificationBroadcastReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setDeleteIntent(pendingIntent);
                NotificationHelper.showNotification(this, 1, notificationBuilder);
            } else {
                Syslog.fix("notification is null");
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

//*************************************** foreground service  ********************************************   */

    private void startStopForeground() {
        // Captured once so the notification timestamp and the status text built in
        // showAutomatedStarterInfo use the same instant.
        long t = System.currentTimeMillis();
        synchronized (lock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // always enter foreground first, then leave it again if nothing needs it
                notificationBuilder.setWhen(t);
                // On API 26+ a service launched with startForegroundService must call
                // startForeground within a few seconds or the system stops the app. That is why
                // this runs on every call, even when the service is about to leave the foreground
                // again.
                startForeground(1, notificationBuilder.build());
                startForegroundRunning = true;
                Syslog.i("ran start-foreground for android-O");
                notificationBuilder.setWhen(t);
                // stopForeground(true) also removes notification id 1; showAutomatedStarterInfo
                // below cancels that id again in the same case.
                if (!shouldStartForeground()) {
                    stopForeground(true);
                    startForegroundRunning = false;
                    Syslog.i("ran stop-foreground for android-O because no devices are set to autostart");
                }
            } else {
                // Before API 26 there is no start deadline, so startForeground and stopForeground
                // are called only when the wanted state differs from startForegroundRunning.
                if (shouldStartForeground()) {
                    if (!startForegroundRunning) {
                        startForeground(1, notificationBuilder.build());
                        startForegroundRunning = true;
                        Syslog.i("ran start-foreground regular android");
                    }
                } else {
                    if (startForegroundRunning) {
                        stopForeground(true);
                        startForegroundRunning = false;
                        Syslog.i("ran stop-foreground regular android");
                    }
                }
            }
        }
        // When auto-start is on but the service is not found in the foreground, a failure notice
        // goes to id 2 instead of the status text. With auto-start off the status path still runs
        // and can show text, because a drive, the countdown or the scheduler may keep
        // shouldStartForeground true.
        if (!isAutoStartingEnabled(this) || isServiceInForeground()) {
            showAutomatedStarterInfo(t);
        } else {
            NotificationHelper.showNotificationBigStyle(this, 2, null, "Service failed",
                    "Service was unable to start - check...",
                    "Service exited or was unable to stay in standby mode\nCheck power manager setting or if MilesforTax is put to sleep");
        }
    }

    /**
     * Keep-alive hook that rebuilds the status text from the current time; the duplicate checks in
     * the senders keep unchanged text from being re-posted.
     */
    @Override
    public void checkStatus() {
        showAutomatedStarterInfo(System.currentTimeMillis());
    }

    /**
     * Picks one status line. If nothing needs the foreground, id 1 is cancelled. Otherwise a
     * stored re-enable time wins, then the scheduler, then the general auto-start switch. Branches
     * that need a license check post their text later from the callback, and licenseFailed leaves
     * the notification as it was.
     */
    private void showAutomatedStarterInfo(long time) {
        if (!shouldStartForeground()) {
            NotificationHelper.cancelNotification(this, 1);
            return;
        }
        // Stored as an absolute time in epoch milliseconds, with 0 or less meaning no timer.
        // Subtracting now gives the time remaining, and timerOn + time restores the absolute value
        // for the clock text.
        long timerOn = Prop.getLong(AutomatedStartService.this, "reEnableAutoStarterOnStartupDateMs");
        if (timerOn > 0) {
            timerOn = timerOn - time;
            // Rounds the remaining time to whole minutes by adding 29 s before the integer
            // division: 89,000 ms gives 118,000 / 60,000 = 1, and 91,000 ms gives 120,000 / 60,000
            // = 2. Under two minutes the exact duration is shown, otherwise the rounded minutes.
            long min = (timerOn + DateUtil.secondsToMillis(29)) / DateUtil.minutesToMillis(1);
            SimpleDateFormat f = DateUtil.getLocalTimeFormatter("h:mm a");
            String timeStr = f.format(timerOn + time);
            // Both branches lay out the text the same way; only the title differs, telling whether
            // a schedule waits behind the timer.
            if (AutomatedStartScheduler.getInstance().isFutureActionEnabled()) {
                if (min < 2) {
                    sendMessage(SCHEDULER_SUSPENDED, TIMER_RESUMES_SCHEDULER_AT + timeStr + " ... " + DateUtil.formatDuration(timerOn), null, MainActivity.class);
                } else {
                    sendMessage(SCHEDULER_SUSPENDED, TIMER_RESUMES_SCHEDULER_AT + timeStr + " ... " + DateUtil.formatDuration(min * DateUtil.minutesToMillis(1)), null, MainActivity.class);
                }
            } else {
                if (min < 2) {
                    sendMessage(AUTOMATED_START_OFF, RE_ENABLE_MONITORING_AT + timeStr + " ... " + DateUtil.formatDuration(timerOn), null, MainActivity.class);
                } else {
                    sendMessage(AUTOMATED_START_OFF, RE_ENABLE_MONITORING_AT + timeStr + " ... " +
                            DateUtil.formatDuration(min * DateUtil.minutesToMillis(1)), null, MainActivity.class);
                }
            }
        } else {
            if (AutomatedStartScheduler.getInstance().isFutureActionEnabled()) {
                if (ControlData.isGeneralAutoStartEnabled(this)) {
                    // The check answers asynchronously through ValidationCallback. An expired
                    // license replaces the status with the upgrade notice, whose tap opens the
                    // subscription activity.
                    LicenseManager.checkSubscribedForDriveStart(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
                        @Override
                        public void licenseExpired(long expiresMs) {
                            sendMessage(AUTOMATED_START_UPGRADE_REQUIRED, null, SubscribeViaGooglePlayActivity.class);
                        }

                        @Override
                        public void licenseValid(int expiresMs) {
                            showMonitoringMessage();
                        }

                        @Override
                        public void licenseFailed(String s) {
                        }
                    });
                } else {
                    // end is the absolute time of the scheduler's next turn-on event. With now at
                    // Mon 22:00 and end at Tue 06:00, the weekday names differ and the gap is 8 h,
                    // giving "tomorrow at 6:00 AM". An end of Mon 23:30 gives "at 11:30 PM", and
                    // an end of Wed 09:00 is 35 h away, giving "on Wed 9:00 AM".
                    long end = AutomatedStartScheduler.getInstance().getTimeRemainingUntilNextTurnOnEvent(time) + time;
                    String today = DateUtil.getLocalTimeFormatter("E").format(time);
                    String enableDate = DateUtil.getLocalTimeFormatter("E").format(end);
                    // Days are compared by their short weekday name. Same name less than 24
                    // hours ahead gives "at" plus time. A different day less than 24 hours ahead
                    // gives "tomorrow". Anything further gives weekday plus time.
                    if (StringUtil.equalsIgnoreCase(today, enableDate) && end - time < DateUtil.daysToMillis(1)) {
                        sendMessage(AUTOMATED_START_OFF, SCHEDULE_RE_ENABLES_MONITORING + "at " + DateUtil.getLocalTimeFormatter("h:mm a").format(end), null,
                                AutomatedStarterScheduleActivity.class);
                    } else {
                        if (end - time < DateUtil.daysToMillis(1)) {
                            sendMessage(AUTOMATED_START_OFF, SCHEDULE_RE_ENABLES_MONITORING + "tomorrow at " + DateUtil.getLocalTimeFormatter("h:mm a").format(end), null,
                                    AutomatedStarterScheduleActivity.class);
                        } else {
                            sendMessage(AUTOMATED_START_OFF, SCHEDULE_RE_ENABLES_MONITORING + "on " + DateUtil.getLocalTimeFormatter("E h:mm a").format(end), null,
                                    AutomatedStarterScheduleActivity.class);
                        }
                    }
                }
            } else {

                // With no timer and no scheduled action, the general switch alone chooses between
                // the monitoring text (after a license check) and the plain off text.
                if (ControlData.isGeneralAutoStartEnabled(this)) {
                    LicenseManager.checkSubscribedForDriveStart(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
                        @Override
                        public void licenseExpired(long expiresMs) {
                            sendMessage(AUTOMATED_START_UPGRADE_REQUIRED, null, SubscribeViaGooglePlayActivity.class);
                        }

                        @Override
                        public void licenseValid(int expiresMs) {
                            showMonitoringMessage();
                        }

                        @Override
                        public void licenseFailed(String s) {
                        }
                    });
                } else {
                    sendMessage(AUTOMATED_START_OFF, null, MainActivity.class);
                }
            }
        }
    }

    /**
     * The default status line, also set as the initial content text in onCreate.
     */
    private void showMonitoringMessage() {
        sendMessage(MONITORING_DEVICE_MOTION, null, MainActivity.class);
    }

    /**
     * Registers all three receivers and starts the asynchronous headset-profile query, then sets
     * registeredReceivers. onStartCommand checks that flag before calling here, and onDestroy
     * checks it before unregistering.
     */
    private void initializeBluetoothReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("com.solvenix.obd2.ENGINE_START");
        intentFilter.addAction("com.solvenix.obd2.ENGINE_STOP");
        intentFilter.addAction("com.solvenix.obd2.CONNECTED");
        intentFilter.addAction("com.solvenix.obd2.DISCONNECTED");
        if (Build.VERSION.SDK_INT >= 33) { // Android T
            // On API 33+ the receiver is not exported, so the custom com.solvenix.obd2 actions only
            // arrive when sent from inside this app. System Bluetooth broadcasts still arrive.
            registerReceiver(broadcastConnectBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastConnectBroadcastReceiver, intentFilter);
        }
        startupFromAlreadyRunningHeadSetProfile();
        addBluetoothProviderChangeBroadcastReceiver();
        addGpsProviderChangeBroadCastReceiver();
        registeredReceivers = true;
    }


    private void addBluetoothProviderChangeBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Listens only for the system adapter-state and bond-state broadcasts, so no export flag
        // is passed here.
        registerReceiver(bluetoothControllerChangeBroadcastReceiver, filter);
    }

    private void addGpsProviderChangeBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsProviderChangeBroadcastReceiver, filter);
    }

//*************************************** BACKGROUND BLUETOOTH RECEIVER LISTENING  ********************************************   */

    private final BroadcastReceiver broadcastConnectBroadcastReceiver = new BroadcastReceiver() {
        // Every action, the custom OBD-II ones included, must carry a BluetoothDevice in
        // EXTRA_DEVICE; without one the intent is only logged. ACL connect and disconnect run the
        // start and stop checks, engine start and stop run the OBD task path, and the OBD connect
        // and disconnect actions only notify status observers.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                Syslog.d("received intent " + intent.getAction() + " " + device.getName() + " " + device.getAddress());
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    Syslog.d("Bluetooth connected - " + device.getName());
                    setConnected(device);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    Syslog.d("Bluetooth disconnected - " + device.getName());
                    setDisconnected(device);
                } else if ("com.solvenix.obd2.ENGINE_START".equals(action)) {
                    Syslog.i("Bluetooth OBD-II Engine start - " + device.getName());
                    startFromObdEngineStartedTrigger(device);
                } else if ("com.solvenix.obd2.ENGINE_STOP".equals(action)) {
                    Syslog.i("Bluetooth OBD-II Engine stop - " + device);
                    stopFromObdEngineStoppedTrigger(device);
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    Syslog.d("Bluetooth found - " + device.getName());
                } else if ("com.solvenix.obd2.CONNECTED".equals(action)) {
                    systemStatusChanged();
                } else if ("com.solvenix.obd2.DISCONNECTED".equals(action)) {
                    systemStatusChanged();
                }
            } else {
                Syslog.w("received message with no bluetooth device " + action);
            }
        }
    };
    /**
     * Adapter on/off and bond changes re-initialize the device manager and notify registered
     * views; this receiver never starts or stops a task itself.
     */
    private final BroadcastReceiver bluetoothControllerChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Syslog.d("Bluetooth state change " + intent.getAction());
            BluetoothDeviceManager.initialize(MilesforTaxApp.getContext());
            ContentViewRegistry.systemBluetoothStateChanged();
        }
    };
    /**
     * Location-provider toggles refresh the status observers only. The GPS starter is not
     * re-evaluated here; that happens in startNativeGpsDevices during the standby setup.
     */
    private final BroadcastReceiver gpsProviderChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            systemStatusChanged();
            ContentViewRegistry.systemLocationProviderStateChanged();
        }
    };

    /**
     * Asks the headset profile about devices that were connected before the receivers existed.
     * getProfileProxy answers asynchronously through the listener. The connected callback only
     * logs each device and closes the proxy. The disconnected callback passes each device still
     * listed to setDisconnected.
     */
    protected void startupFromAlreadyRunningHeadSetProfile() {
        final BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
            private BluetoothHeadset mBluetoothHeadset;

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (proxy instanceof BluetoothHeadset) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                    for (BluetoothDevice b : list) {
                        if (mBluetoothHeadset.isAudioConnected(b)) {
                            Syslog.i("found profile device " + b.getName());
                        } else {
                            Syslog.d("found profile device (not connected) " + b.getName());
                        }
                    }
                    // The proxy is closed right after the scan, but the listener keeps its
                    // reference; onServiceDisconnected reads that reference and then clears it.
                    blueToothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);  // free-up
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (mBluetoothHeadset != null) {
                    List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                    if (list.isEmpty()) {
                        Syslog.d("Bluetooth headset profile disconnected - no devices");
                    } else {
                        Syslog.d("Bluetooth headset profile service disconnected");
                        for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
                            Syslog.d("Bluetooth headset profile - " + device.getName());
                            setDisconnected(device);
                        }
                    }
                    mBluetoothHeadset = null;
                } else {
                    Syslog.d("blue tooth profile is null");
                }
            }
        };
        // A null default adapter means the device has no Bluetooth hardware, so no proxy is
        // requested and the listener is never called.
        if (blueToothAdapter == null) {
            Syslog.w("startup from already running profile = no bluetooth adaptor on this device");
        } else if (!blueToothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.HEADSET)) {
            Syslog.e("getProfileProxy failed");
        } else {
            Syslog.d("getProfileProxy succeeded");
        }
    }

    /**
     * A disconnect is acted on only when the adapter exists and is enabled, and only for devices
     * known to BluetoothDeviceManager. With the adapter off, this path triggers no stop.
     */
    protected void setDisconnected(BluetoothDevice target) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Syslog.e("adaptor is null - " + target.getAddress() + " " + target.getName());
        } else if (!adapter.isEnabled()) {
            Syslog.i("set disconnected adaptor is not enabled - " + target.getAddress() + " " + target.getName());
        } else {

            BluetoothDeviceProxy device = BluetoothDeviceManager.findDevice(target);
            if (device != null) {
                stopFromBluetoothTrigger(device);
            } else {
                Syslog.d("device not found by address " + target.getAddress() + " " + target.getName());
            }
        }
    }
//*************************************** ENGINE START AND STOP FROM OBD ********************************************   */

    protected void startFromObdEngineStartedTrigger(final BluetoothDevice target) {
        // Handles engine start from an OBD-II adapter; unknown devices are ignored. If a drive is
        // already running, the OBD stop trigger for this device name is cleared. If none is
        // running, a new OBD task starts from the license callback.
        final BluetoothDeviceProxy deviceProxy = BluetoothDeviceManager.findDevice(target);
        if (deviceProxy == null) {
            Syslog.i("cannot find device " + target);
            return;
        }
        final MileageRecorderTask task = MileageRecorderTask.getTask();
        if (task != null) {
            boolean turnedBluetoothOff = task.clearBluetoothStopTrigger(BLUETOOTH_OBD2_TASK, target.getName());
            if (!turnedBluetoothOff) {
                Syslog.w("failed to clear stop trigger in progress");
            }
        } else {
            if (ControlData.isGeneralAutoStartEnabled(this)) {
                // Asynchronous. The task starts from licenseValid; both failure callbacks post
                // notice id 4, which a later successful start cancels.
                LicenseManager.checkSubscribedForDriveStart(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
                    @Override
                    public void licenseExpired(long expiresMs) {
                        bluetoothAutoStartError(deviceProxy);
                    }

                    @Override
                    public void licenseValid(int expiresMs) {
                        startObdBluetoothLicenseApproved(deviceProxy);
                    }

                    @Override
                    public void licenseFailed(String s) {
                        bluetoothAutoStartExpired(deviceProxy);
                    }
                });
            } else {
                Syslog.i("general start disabled for: " + target);
            }
        }
    }

    /**
     * Builds the OBD task with the running driver for this device, passing null through when none
     * is found. The driver reads distance only when the device has OBD mileage enabled. The drive
     * is auto-classified, and its GPS idle limit is 60 s.
     */
    private void startObdBluetoothLicenseApproved(final BluetoothDeviceProxy bluetoothDevice) {
        Obd2Driver driver = BluetoothDeviceManager.findRunningDriver(bluetoothDevice);
        if (driver != null) {
            driver.setReadDistanceSinceResentEnabled(bluetoothDevice.isObdMileageEnabled());
        }
        VehicleProfileRecord profile = getVehicleProfileRecord(bluetoothDevice);
        MileageRecorderTask task = new MileageRecorderTask(AutomatedStartService.this,
                BLUETOOTH_OBD2_TASK, bluetoothDevice.getName(),
                profile, driver, null);
        task.setBluetoothAutoStarter(true);
        task.setAutoClassifyDriveEnabled(true);
        task.setGpsIdleTimeLimitMs(DateUtil.secondsToMillis(60));
        // start returns false when the task lock is already held. On success the id 4 error notice
        // from an earlier failed start is removed and the drive screen is pushed.
        if (task.start()) {
            NotificationHelper.cancelNotification(this, 4); // remove the error notice
            makeToast("starting OBD monitor");
            DriveInProgressActivity.checkAndPushDriveInProgressScreen(this);
        } else {
            Syslog.e("cannot start OBD task - lock failed");
        }
    }

    /**
     * Routes engine stop to the running task under the OBD key. With an unknown device or no task
     * running, it only logs.
     */
    protected void stopFromObdEngineStoppedTrigger(BluetoothDevice target) {
        BluetoothDeviceProxy device = BluetoothDeviceManager.findDevice(target);
        if (device == null) {
            Syslog.d("the device was not found - obd " + target);
            return;
        }
        MileageRecorderTask task = MileageRecorderTask.getTask();
        if (task == null) {
            Syslog.w("engine stop from OBD-II was ignored because no task in progress");
        } else {
            if (task.triggerStopEvent(BLUETOOTH_OBD2_TASK, target.getName())) {
                makeToast("Stopping from OBD signal");
            } else {
                Syslog.i("failed to acknowledge stop from OBD disconnect");
            }
        }
    }

    /**
     * Handles ACL connect. With a task running, a reconnect clears a pending stop. With no task,
     * the device must be start-enabled and not OBD to start a drive, and even then only when the
     * general switch is on and the asynchronous license check passes.
     */
    private void setConnected(BluetoothDevice target) {
        final BluetoothDeviceProxy device = BluetoothDeviceManager.findDevice(target);
        if (device == null) {
            Syslog.d("start connected the device is not found " + target.getName());

        } else {
            MileageRecorderTask task = MileageRecorderTask.getTask();
            if (task != null) {
                // An OBD-enabled device never starts a task on its ACL connect alone; it waits for
                // the engine-start broadcast. A pending stop is cleared only while the driver
                // reports rpm above zero. A device without a driver clears nothing.
                if (device.isObdEnabled()) {
                    if (device.getDriver() != null && device.getDriver().getRpm() > 0) {
                        boolean turnedBluetoothOff = task.clearBluetoothStopTrigger(BLUETOOTH_OBD2_TASK, target.getName());
                        if (!turnedBluetoothOff) {
                            Syslog.d("failed to clear stop trigger in progress");
                        }
                    }
                } else {
                    boolean turnedBluetoothOff = task.clearBluetoothStopTrigger(BLUETOOTH_TASK, target.getName());
                    if (!turnedBluetoothOff) {
                        Syslog.d("failed to clear stop trigger in progress");
                    }
                }
            } else if (!device.isStartEnabled()) {
                Syslog.w("device " + device + " is not set to start profile [" + device.getVehicleFileId() + "]");
            } else if (device.isObdEnabled()) {
                // OBD devices start a drive only from the engine-start broadcast handled in
                // startFromObdEngineStartedTrigger.
                Syslog.i("waiting for Engine rpm to initiate task");
            } else {
                if (ControlData.isGeneralAutoStartEnabled(this)) {

                    LicenseManager.checkSubscribedForDriveStart(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
                        @Override
                        public void licenseExpired(long expiresMs) {
                            bluetoothAutoStartExpired(device);
                        }

                        @Override
                        public void licenseValid(int expiresMs) {
                            startBluetoothLicenseApproved(device);
                        }

                        @Override
                        public void licenseFailed(String s) {
                            bluetoothAutoStartError(device);
                        }
                    });

                } else {
                    Syslog.i("general start disabled for: " + target);
                }
            }
        }
    }

    /**
     * Plain Bluetooth trigger. When prefStartObdWithBluetoothTrigger is set, this device has no
     * driver, and another connected OBD-II device has one, that driver is borrowed. For example, a
     * car-audio connection with an OBD adapter also connected gives a task using the adapter's
     * driver; a driver of this device always takes precedence.
     */
    private void startBluetoothLicenseApproved(BluetoothDeviceProxy device) {
        VehicleProfileRecord profile = getVehicleProfileRecord(device);

        Syslog.d("Checking if there is also an connected OBD device in priority ");

        BluetoothDeviceProxy obdDeviceProxy = BluetoothDeviceManager.getConnectedObd();
        Obd2Driver driver = device.getDriver();
        if (obdDeviceProxy != null && Prop.getBoolean(AutomatedStartService.this, "prefStartObdWithBluetoothTrigger")) {
            if (driver == null && obdDeviceProxy.getDriver() != null) {
                Syslog.i("Using a connected OBD-II which did not start the profile [" + obdDeviceProxy.getDeviceName() + "]");
                driver = obdDeviceProxy.getDriver();
            }
        }

        final String deviceName = device.getDeviceName();
        makeToast("starting BT " + deviceName + " Trigger");
        // Uses BLUETOOTH_TASK as the trigger key; stopFromBluetoothTrigger sends its stop event
        // under the same key.
        MileageRecorderTask task = new MileageRecorderTask(AutomatedStartService.this,
                BLUETOOTH_TASK, deviceName, profile, driver, null);
        task.setBluetoothAutoStarter(true);
        task.setAutoClassifyDriveEnabled(true);
        task.setGpsIdleTimeLimitMs(DateUtil.secondsToMillis(60));
        if (task.start()) {
            NotificationHelper.cancelNotification(this, 4); // remove the error notice
            makeToast("cannot start bluetooth task");
            DriveInProgressActivity.checkAndPushDriveInProgressScreen(this);

        } else {
            Syslog.e("cannot lock or start mileage recorder task");
        }
    }

    /**
     * Posts notice id 4, which opens the named help page, then raises an alert in the main
     * activity, plays the subscription error sound and shows the upgrade screen.
     */
    private void bluetoothAutoStartError(BluetoothDeviceProxy device) {
        final String deviceName = device.getName();

        NotificationHelper.showNotificationBigStyleRedirectsToUrl(this, 4, deviceName + " unable to start", deviceName + " unable to start drive",
                "MilesforTax was unable to start drive with the " + deviceName + " autostarter. There was an upgrade required that was not installed.\n"
                        + "Tap here to see more about this issue. You can turn the autostarter on again and not get the alerts if you upgrade.", "error_upgrade_bluetooth_auto_starter.html");

        MainActivity.startMainActivityCreateAutoStartFailedAlert(this, deviceName);
        NotificationHelper.playSubscriptionErrorSound(this);
        LicenseManager.showUpgradeExpired(this);
    }

    /**
     * Runs the same four steps as bluetoothAutoStartError with expiry wording. Both post under id
     * 4, so each replaces the other.
     */
    private void bluetoothAutoStartExpired(BluetoothDeviceProxy device) {
        final String deviceName = device.getName();
        NotificationHelper.showNotificationBigStyleRedirectsToUrl(this, 4, deviceName + " unable to start", deviceName + " unable to start drive",
                "MilesforTax was unable to start drive with the " + deviceName + " autostarter. The current upgrade has expired.\n"
                        + "Tap here to see more about this issue. You can turn the autostarter on again and not get the alerts if you upgrade.", "error_upgrade_bluetooth_auto_starter.html");
        MainActivity.startMainActivityCreateAutoStartFailedAlert(this, deviceName);
        NotificationHelper.playSubscriptionErrorSound(this);
        LicenseManager.showUpgradeExpired(this);
    }

    /**
     * Maps the device's vehicle file id to a profile and falls back to the default profile when no
     * record matches.
     */
    private VehicleProfileRecord getVehicleProfileRecord(BluetoothDeviceProxy device) {
        VehicleProfileRecord profile = VehicleProfileManager.getVehicleProfileRecordOrNull(this, device.getVehicleFileId());
        if (profile == null) {
            profile = VehicleProfileManager.getDefaultVehicleProfile(this);
            Syslog.w("Cannot find vehicle with device name - using the default " + profile.getVehicleName());
        } else {
            Syslog.d("Switching to vehicle " + profile.getVehicleName());
        }
        return profile;
    }

    /**
     * System status changed - send event to observers subscribing to status changes.
     */
    public void systemStatusChanged() {
        ContentViewRegistry.systemStatusChanged();
    }


    /**
     * Synchronized on the instance, not on lock. If stop is not enabled for the device, nothing
     * happens, and it is silent when the device is OBD and no drive runs. If stop is enabled but
     * no task runs, it only logs. Otherwise the task gets a stop event under BLUETOOTH_TASK, OBD
     * devices included.
     */
    private synchronized void stopFromBluetoothTrigger(BluetoothDeviceProxy device) {

        final String deviceName = device.getDeviceName();
        MileageRecorderTask task = MileageRecorderTask.getTask();
        if (!device.isStopDeviceEnabled()) {
            if (task == null && device.isObdEnabled()) {
                return;
            }
            Syslog.i("device " + device + " is not set to stop-trigger mileage recorder");
        } else if (task == null) {
            Syslog.i("stop from trigger device " + device + " is not running");
        } else {
            task.triggerStopEvent(BLUETOOTH_TASK, deviceName);
        }
    }

    /**
     * Each receiver is unregistered in its own try block, so a failure on one still lets the
     * others be removed. stopForeground does not clear startForegroundRunning, so the flag still
     * shows whether the service was in the foreground when destroyed. In that case notice id 2 and
     * a 500 ms vibration are raised.
     */
    @Override
    public void onDestroy() {
        if (shouldStartForeground()) makeToast("automated service stopped without user action");
        if (registeredReceivers) {
            try {
                unregisterReceiver(broadcastConnectBroadcastReceiver);
            } catch (Exception e) {
                Syslog.e(e.toString());
            }

            try {
                unregisterReceiver(bluetoothControllerChangeBroadcastReceiver);
            } catch (Exception e) {
                Syslog.e(e.toString());
            }
            try {
                unregisterReceiver(gpsProviderChangeBroadcastReceiver);
            } catch (Exception e) {
                Syslog.e(e);
            }
            registeredReceivers = false;
        }
        runnable = false;
        stopForeground(true);
        if (startForegroundRunning) {
            Syslog.e("service destroyed");
            NotificationHelper.showNotification(MilesforTaxApp.getContext(), 2, "Service error", "service was killed by system");
            NotificationHelper.vibrate(this, 500);
        } else {
            Syslog.i("service destroyed");
        }
    }

    /**
     * stopService leads to onDestroy, which unregisters the receivers and leaves the foreground.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, AutomatedStartService.class);
        context.stopService(intent);
    }

    /**
     * Brings the GPS starter in line with the settings: stopped when GPS auto-start or location
     * services are off, started when both are on. It is called only on a change of state.
     */
    private void startNativeGpsDevices() {
        GpsAutoStarter gps = GpsAutoStarter.getInstance();
        if (!GpsAutoStarter.isAutoStartingEnabled(this) || !ControlData.isLocationServiceEnabled(this)) {
            if (gps.isRunning()) {
                gps.stop();
            }
        } else {
            if (!gps.isRunning()) {
                gps.generalStart();
            }
        }
    }

    /**
     * Starts the driver of each start-enabled OBD device that is not running, and only while some
     * auto-start source is enabled. Drivers already running are left alone even when auto-start is
     * off.
     */
    private void startNativeBluetoothDevices() {
        if (isAutoStartingEnabled(this)) {
            for (BluetoothDeviceProxy b : BluetoothDeviceManager.getObdDeviceList()) {
                if (b.isObdEnabled() && b.isStartEnabled() && !b.isRunning()) {
                    BluetoothDeviceManager.startObd2(this, b);
                }
            }
        }
    }

    private void makeToast(String s) {
        Toast.makeText(this, "MilesforTax - " + s, Toast.LENGTH_SHORT).show();
    }

    private boolean shouldStartForeground() {
        return shouldStartForeground(this);
    }


    /**
     * The foreground is needed while a drive runs, while any auto-start source is on, while the
     * auto-starter countdown runs, or while the scheduler holds a future action.
     */
    private static boolean shouldStartForeground(Context context) {
        return MileageRecorderTask.isDriving() || isAutoStartingEnabled(context) || AutoStarterCountDownManager.isAutoStarterCountDownTimerRunning() || AutomatedStartScheduler.getInstance().isFutureActionEnabled();
    }

    /**
     * The general switch gates everything: with it off the result is false even if GPS or devices
     * are set to start. Otherwise GPS auto-start, or any start-enabled device in the full device
     * list (not only OBD ones), gives true. An empty list with GPS off gives false.
     */
    public static boolean isAutoStartingEnabled(Context context) {
        if (!ControlData.isGeneralAutoStartEnabled(context)) {
            return false;
        }
        if (GpsAutoStarter.isAutoStartingEnabled(context)) {
            return true;
        }
        for (BluetoothDeviceProxy b : BluetoothDeviceManager.getDeviceList()) {
            if (b.isStartEnabled()) {
                return true;
            }
        }
        return false;
    }


//*************************************** variables  ********************************************   */
    private static final String TIMER_RESUMES_SCHEDULER_AT = "Timer resumes scheduler at ";
    private static final String SCHEDULER_SUSPENDED = "Automated start off, Schedule suspended.";
    private static final String SCHEDULE_RE_ENABLES_MONITORING = "Monitoring device motion resumes ";
    private static final String RE_ENABLE_MONITORING_AT = "Monitoring enabled at ";
    private static final String AUTOMATED_START_OFF = "Automated start is off.";
    private static final String AUTOMATED_START_UPGRADE_REQUIRED = "Automated start - upgrade required.";
    private static final String MONITORING_DEVICE_MOTION = "Monitoring device connections and motion.";
    /**
     * Trigger keys passed to MileageRecorderTask when starting, clearing and stopping. OBD engine
     * events use the first; plain Bluetooth events use the second.
     */
    private static final String BLUETOOTH_OBD2_TASK = "obd2Task";
    private static final String BLUETOOTH_TASK = "bluetoothTask";
    private static long lastMessageTime;
    /**
     * Static, so the standby setup and foreground switching share one monitor across all
     * instances.
     */
    private static final Object lock = new Object();
    /**
     * Last texts posted by the senders, compared ignoring case so identical content is not posted
     * again.
     */
    private String lastMessage;
    private String lastTitle;

    private String lastDetail;
    /**
     * True between a startForeground call and the next stopForeground in startStopForeground. The
     * pre-API-26 switching and the error notice in onDestroy read it.
     */
    private boolean startForegroundRunning;
    private boolean registeredReceivers;
    /**
     * Created in onCreate and reused for every update, so each sender changes only some fields and
     * the rest carry over from earlier calls.
     */
    private Notification.Builder notificationBuilder;
    /**
     * Set once the standby setup in onStartCommand has run for this instance; cleared in
     * onDestroy.
     */
    private boolean runnable;

    /**
     * Binding is not supported; callers only start and stop the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
