/*
 * Watches GPS fixes in the background and starts a GPS-triggered mileage recorder task when speed,
 * sample count, straight-line distance and bounding-box tests all pass and the license check
 * approves. A single instance runs a daemon thread whose monitorLoop attaches the location
 * listener, polls every 8 seconds, cycles the listener for power save when the device stays idle,
 * detaches it while a drive task exists and raises notifications when fixes stop arriving.
 * Location callbacks on the main looper feed gpsDataReceived, which queues samples and runs the
 * start tests. Both threads share the sample queue, the power-save reference time and the status
 * flags, and the loop waits on the instance as its monitor.
 */
package com.solvenix.mileagetracker.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.ContentViewRegistry;
import com.solvenix.mileagetracker.DriveInProgressActivity;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.SetUpActivity;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.NotificationPosition;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.ui.ForTesting;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all autostarter state in one instance; the monitor thread and the location callbacks both
 * read and write its fields, and notifications from stop, reset and loadPreferences cut the loop's
 * timed waits short.
 */
public class GpsAutoStarter implements NotificationPosition {

    private static final String GPS_TASK = "gpsTask";
    private static final String GPS_SPEED_TRIGGER = "gpsAutoStart";

    /**
     * Created lazily by getInstance under the class lock, using the application context.
     */
    private static GpsAutoStarter instance;

    /**
     * The monitor is the instance itself; sleep waits on it, and stop, reset and loadPreferences
     * call notifyAll on it so a waiting loop wakes early and sees the change.
     */
    private final Object monitor = this;
    /**
     * Set true by start and false by stop, but monitorLoop overwrites it from the preferences at
     * the top of every pass; sleep and polledWaitForDriveConclusion stop waiting once it is false.
     */
    private boolean runnable;
    private Thread monitorThread;
    private final MilesforTaxApp context;
    private LocationManager locationManager;

    private boolean addedGpsSample;
    private boolean failedToGetGpsSignal;
    private final GpsDataQueue gpsDataQueue = new GpsDataQueue(600);
    private final GPSLocationListener listener;
    /**
     * Passed to requestLocationUpdates so fixes arrive no more often than every 3 seconds and with
     * no distance filter; minDistMeters is also reused as a zero speed bound in one logging path.
     */
    private static final long minUpdateTimeMs = 3000;
    private static final float minDistMeters = 0;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private final OrientationSensor orientationSensor;

    /**
     * 0 means no license alert yet in the current sequence; values 1 to 6 index alertSequenceList
     * for repeat alerts, and 7 triggers the final alert and the 12 hour block.
     */
    private int licenseFailedAlertSequence;
    private boolean licenseFailureTestFlag;

    /**
     * Minimum diagonal, in feet, of the recent samples' bounding box before a start request is
     * sent.
     */
    private static final int BOUNDING_BOX_REQUIRED_FEET = 300;
    /**
     * Passed with 0 as the speed bounds to the queue lookups, and used as the minimum speed for
     * counting a step in computeDistanceForStart.
     */
    private static final float MIN_DISTANCE_SPEED = 3f;
    /**
     * Speed cap in mph: a step between two fixes is clipped to the distance this speed covers in
     * the step's time.
     */
    private static final float MAX_SPEED_LIMIT_SEARCH_SAMPLE = 100f;
    /**
     * Floor for the start speed preference; loadPreferences replaces any lower value with 8 mph.
     */
    private static final float LOW_THRESHOLD_SPEED = 3f;

    /**
     * A start needs at least 5 samples in the 4 minute lookback and at least 3 in the 60 second
     * speed window.
     */
    private static final int MIN_TRIGGER_DISTANCE_SAMPLES_REQUIRED = 5;
    private static final int MIN_TRIGGER_SPEED_SAMPLES_REQUIRED = 3;

    private static final String GPS_AUTO_STARTER_ERROR = "Gps Autostarter Error";
    private static final int GPS_ACCURACY_REQUIRED_START = 0;

    /**
     * Last moment of detected activity; power save is entered once more than powerSaveIdleTimeMs
     * has passed since it.
     */
    private long powerSaveReferenceTime;
    /**
     * Default until loadPreferences reads the battery timeout preference.
     */
    private long powerSaveIdleTimeMs = DateUtil.minutesToMillis(15);
    private boolean enablePowerSave = true;
    private float gpsMinStartSpeed; //mph trigger the speed recording
    private static final int POLL_TIME_MS = 8 * 1000;  //idle wake up poll interval
    private static final int ERROR_TIME_MS = 30 * 1000;

    private boolean sendAudioNotificationForListenerError;
    private static final int GPS_ACCURACY_REQUIRED_DISTANCE = 0;
    private static final long LICENSE_ERROR_TIME_MS = DateUtil.minutesToMillis(5);

    private boolean gpsListenerAttached;
    private long listenerAttachedTime;

    /**
     * Default distance threshold; loadPreferences clamps it between 520 and 3000 feet.
     */
    private double gpsMinLinearDistanceFeet = 520;
    private static final int SEARCH_TIME_FOR_START_SPEED_SECONDS = 60;
    private static final int LOOK_BACK_TIME_FOR_DISTANCE_MINUTES = 4;

    private static final int MIN_LINEAR_DISTANCE_TO_START_FEET = 520;
    private static final int MAX_LINEAR_DISTANCE_TO_START_FEET = 3000;

    private int gpsReadCount;

    /**
     * Delays in ms, counted from alertSequenceTimeOfError, before each repeated license alert: at
     * sequence 3 a repeat waits until 30000 ms have passed since the first alert. Index 0 is never
     * read, because sequence 0 is handled by the first branch of notifyLicenceFailed.
     */
    private static final int[] alertSequenceList = {
            0,
            5000,
            15000,
            30000,
            60000,
            300000,
            600000
    };
    /**
     * Time of the first license alert in the current sequence; the repeat delays are measured from
     * it.
     */
    private long alertSequenceTimeOfError;


    private static TestSystemResource testSystemResource;
    /**
     * Set by each accepted sample and reset to 0 by start; diagnoseSignalNotReceived measures the
     * silence from it.
     */
    private long lastGpsEventTime;
    /**
     * Updated by every sample faster than 15 mph that reaches past the early return in
     * gpsDataReceived; the license wait ends 30 minutes after it.
     */
    private long lastTimeSpeedMoreThan15mph;
    /**
     * Wall-clock time until which samples are ignored and the loop sleeps; 0 means no block.
     */
    private long blockAutoStarterUntilTimeMillis;
    private final boolean debugSensor = false;

    /**
     * Set after the last license alert; while true, samples are only used to track speed until 30
     * minutes pass with none above 15 mph.
     */
    private boolean licenseIssueWaitUntilDriveStop;

    /**
     * Reads the start speed without the 3 mph floor; loadPreferences applies the floor when the
     * listener attaches.
     */
    private GpsAutoStarter(MilesforTaxApp context) {
        this.context = context;
        this.listener = new GPSLocationListener(LocationManager.GPS_PROVIDER);
        this.gpsMinStartSpeed = Prop.getFloat(context, "prefAutoStartSensitivity");
        this.orientationSensor = new OrientationSensor(this.context);
    }

    public static synchronized GpsAutoStarter getInstance() {
        if (instance == null) {
            instance = new GpsAutoStarter(MilesforTaxApp.getContext());
        }
        return instance;
    }

    /**
     * Runs under the monitor and notifies it so a sleeping loop sees new values;
     * activateGpsListener calls it on every successful attach, so preference changes take effect
     * at the next attach.
     */
    public void loadPreferences() {
        synchronized (monitor) {
            Syslog.i("loading preferences");
            this.gpsMinStartSpeed = Prop.getFloat(context, "prefAutoStartSensitivity");
            // Example: a stored 2.5 mph is below 3 and becomes 8 mph.
            if (gpsMinStartSpeed < LOW_THRESHOLD_SPEED) {
                Syslog.w("gpsMinStartSpeed is " + gpsMinStartSpeed + " mph and is less than " + LOW_THRESHOLD_SPEED + " resetting to 8 so drives are not kept alive");
                gpsMinStartSpeed = 8;
            }
            // Example: 0.05 miles is 264 feet, raised to 520; 1 mile is 5280 feet, lowered to
            // 3000.
            gpsMinLinearDistanceFeet = UserUtil.milesToFeet(Prop.getFloat(context, "prefAutoStarterDistanceSensitivity"));
            if (gpsMinLinearDistanceFeet < MIN_LINEAR_DISTANCE_TO_START_FEET) {
                gpsMinLinearDistanceFeet = MIN_LINEAR_DISTANCE_TO_START_FEET;
            }
            if (gpsMinLinearDistanceFeet > MAX_LINEAR_DISTANCE_TO_START_FEET) {
                gpsMinLinearDistanceFeet = MAX_LINEAR_DISTANCE_TO_START_FEET;
            }


            String powerSaveCode = Prop.getString(context, "prefAutoStartBatteryTimeout");
            Syslog.i("GpsMode powerSaveCode=" + powerSaveCode);
            // The stored string is read as milliseconds. Example: "600000" is 10 minutes and kept;
            // "0" is raised to one minute; a digit string too long for a long throws and falls
            // back to 5 minutes.
            if (powerSaveCode != null && StringUtil.isAllDigits(powerSaveCode)) {
                try {
                    powerSaveIdleTimeMs = Long.parseLong(powerSaveCode);
                    if (powerSaveIdleTimeMs < DateUtil.minutesToMillis(1)) {
                        powerSaveIdleTimeMs = DateUtil.minutesToMillis(1);
                    } else if (powerSaveIdleTimeMs > DateUtil.minutesToMillis(30)) {
                        powerSaveIdleTimeMs = DateUtil.minutesToMillis(30);
                    }
                } catch (Exception e) {
                    powerSaveIdleTimeMs = DateUtil.minutesToMillis(5);
                }
                // After clamping, the idle time is at least one minute, so any all-digit string
                // enables power save; null or a string with other characters disables it.
                enablePowerSave = true && powerSaveIdleTimeMs > 0;
            } else {
                enablePowerSave = false;
            }
            Syslog.d("enablePowerSave " + enablePowerSave);
            orientationSensor.setOrientationChanged();
            monitor.notifyAll();
        }
    }

    /**
     * Wraps each fix with getTimeNow, the test clock when one is set, and hands it to
     * gpsDataReceived; it runs on the looper given at registration, which is the main looper.
     */
    protected final class GPSLocationListener extends GpsLocationAdaptor {

        GPSLocationListener(String provider) {
            super(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = getTimeNow();
            GpsData data = new GpsData(location, now);
            gpsDataReceived(data);
        }
    }

    /**
     * Starts the autostarter if it is not running and both the general and the
     * Gps autostart preferences are enabled.
     */
    public void generalStart() {
        // Uses the same test that monitorLoop repeats at each pass, so a thread started here is
        // not stopped by its first check.
        if (!isRunning() && ControlData.isGeneralAutoStartEnabled(context) && Prop.getBoolean(context, "prefGpsAutoStartEnabled")) {
            start();
        }
    }

    /**
     * Fetches the system services outside the lock, then resets error, alert, block and
     * license-wait state under the monitor. A thread is created only when none exists; if the old
     * thread is still exiting, setting runnable makes that thread call start again at its end.
     */
    public void start() {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        synchronized (monitor) {
            runnable = true;
            failedToGetGpsSignal = false;
            licenseFailedAlertSequence = 0;
            blockAutoStarterUntilTimeMillis = 0;
            alertSequenceTimeOfError = 0;
            lastGpsEventTime = 0;
            sendAudioNotificationForListenerError = true;
            licenseIssueWaitUntilDriveStop = false;
            if (monitorThread == null) {
                orientationSensor.start(); //register the orientation sensor reader
                monitorThread = new DaemonThread("gps-autostarter-driver-thread") {
                    @Override
                    public void run() {
                        // Gives the thread its own looper; the location listener itself is
                        // registered on the main looper.
                        Looper.prepare();
                        monitorLoop();
                    }
                };
                monitorThread.start();
            } else {
                Syslog.i("monitor thread already running");
            }
        }// monitor
    } //start

    /**
     * Clearing the queue keeps stale samples from counting toward a later start; the notify wakes
     * the loop from its wait.
     */
    public void stop() {
        synchronized (monitor) {
            orientationSensor.stop();
            runnable = false;
            gpsDataQueue.clear();
            monitor.notifyAll();
        }
    }

    /**
     * Attaches the Gps listener to the location manager on the main looper and reloads
     * the preferences. Shows an error notification when the location service or the
     * location permissions are not available.
     */
    private void activateGpsListener() {
        // Checks run in order: service missing, provider off, already attached, then permission.
        // Every error here uses notification id 5, which a successful attach cancels; when the
        // listener is already attached the method only logs.
        if (locationManager == null) {
            Syslog.w("unable to allocate location manager");
            NotificationHelper.showNotification(context, 5,
                    GPS_AUTO_STARTER_ERROR,
                    "Location service not available - hardware missing - gps autostarter off-line");
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Syslog.w("location manager GPS service provider is not enabled");
            NotificationHelper.showNotification(context, 5,
                    GPS_AUTO_STARTER_ERROR,
                    "Location service is disabled - gps autostarter off-line until service is enabled");
        } else if (gpsListenerAttached) {
            Syslog.fix("location manager listener is already allocated from the last engagement - help");
        } else {
            NotificationHelper.cancelNotification(context, 5);
            try {
                Looper looper = context.getMainLooper();
                // Setup stops when fine location is denied: the GPS provider needs it. The user is
                // alerted only when an email is set in ControlData.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!StringUtil.isEmpty(ControlData.getEmail())) {
                        NotificationHelper.showNotification(context, 5,
                                GPS_AUTO_STARTER_ERROR,
                                "Unable to access Gps. Check permissions in Application Manager");
                        String errorRingtone = Prop.getString(context, "prefDriveRingtoneError");
                        NotificationHelper.play(context, errorRingtone);
                        NotificationHelper.vibrate(context, 500);
                    }
                    return;
                }
                // With a test resource set, registration is replaced by a callback to it so tests
                // can inject fixes.
                if (testSystemResource != null) {
                    testSystemResource.allocatedReceiver();
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            minUpdateTimeMs, minDistMeters, listener, looper);
                }

                /*
                 read the preferences for the gps signal - this would change periodically over time
                 */
                loadPreferences();

                // Per-attach reset: listenerAttachedTime starts the 180 second grace before the
                // loop may report missing data, and powerSaveReferenceTime makes the idle period
                // count from the attach.
                alertSequenceTimeOfError = 0;
                long timeNow = getTimeNow();
                sendAudioNotificationForListenerError = true;

                gpsListenerAttached = true;
                listenerAttachedTime = timeNow;
                powerSaveReferenceTime = timeNow;
                if (enablePowerSave) {
                    Syslog.i("allocated location manager - power save enabled=true idleTime=" + powerSaveIdleTimeMs + " ms");
                } else {
                    Syslog.i("allocated location manager - power save enabled=false");
                }
            } catch (Throwable e) {
                NotificationHelper.showNotification(context, 5,
                        GPS_AUTO_STARTER_ERROR,
                        "Unable to access Gps. Check permissions in Application Manager",
                        SetUpActivity.class);
                Syslog.e(e);
            }
        }
    } //activateGpsListener

    /**
     * Called by monitorLoop when fresh samples are missing; it sets failedToGetGpsSignal, which
     * the next accepted sample clears. The sound and vibration play only once per attach, because
     * activateGpsListener and start set sendAudioNotificationForListenerError back to true.
     */
    private void diagnoseSignalNotReceived() {
        failedToGetGpsSignal = true;
        if (powerManager != null) {
            boolean powerSaveOn = false;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {  //android 5
                powerSaveOn = powerManager.isPowerSaveMode();
            }

            // Uses the wall clock. Example: if no sample came since start, lastGpsEventTime is 0,
            // so the duration exceeds 3 days and, with power saving off, no notification is shown.
            long durationMs = System.currentTimeMillis() - lastGpsEventTime;
            String durationText;
            if (durationMs > DateUtil.daysToMillis(2)) {
                durationText = "Milesfortax did not receive from the Gps since more than 2 days";
            } else {
                durationText = "Milesfortax did not receive from the Gps since " + DateUtil.formatDuration(durationMs);
            }

            boolean screenOnInteractive = false;
            // isInteractive is available from API 20; older devices fall back to isScreenOn.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                screenOnInteractive = powerManager.isInteractive();
            } else {
                screenOnInteractive = powerManager.isScreenOn();
            }

            // Provider enabled but silent: the message depends on power save mode, screen state
            // and SDK level; after more than 3 days of silence without power save, nothing is
            // shown.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (sendAudioNotificationForListenerError) {
                    String localSpeakerRingtone = Prop.getString(context, "prefDriveRingtoneError");
                    NotificationHelper.play(context, localSpeakerRingtone);
                    NotificationHelper.vibrate(context, 500);
                    sendAudioNotificationForListenerError = false;
                }
                if (powerSaveOn) {
                    if (screenOnInteractive) {
                        NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 5,
                                "Gps Power Saver Issue",
                                "Gps provider is disabled when screen is On",
                                "Gps provider is disabled when screen is On. Check permissions and the Location services in android settings. The autostarter cannot start when no information comes from the GPS",
                                "error_gps_auto_starter.html#provider_disabled_when_screen_is_on"
                        );
                    } else {
                        NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 5,
                                "Gps Power Saver Issue",
                                "Gps provider is disabled when screen is Off",
                                "Gps provider is disabled when screen is OFF. Check if you are running a power save mode that turns of the GPS when the screen is off. If you are running a power saver that disables the GPS please adjust the setting to allow the GPS to work. The autostarter cannot start when no information comes from the GPS",
                                "error_gps_auto_starter.html#provider_disabled_when_screen_is_off");
                    }
                    Syslog.e("GPS provider is not enabled - check power savers");
                } else if (durationMs > DateUtil.daysToMillis(3)) {
                    //no notification after more than 3 days without data
                } else {
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                        NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 5,
                                "Error: Gps Provider Issue",
                                "Gps provider failed related to sdk",
                                "Error: Gps provider - data receive timeout. Please check your system. " + durationText + ". There are many reasons for this including power settings, slow Gps lock times ...If you are running a power saver that disables the GPS please adjust the setting to allow the GPS to work. The autostarter cannot start when no information comes from the GPS",
                                "error_gps_auto_starter.html#provider_issues");
                    } else {
                        NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 5,
                                "Error: Gps provider failure",
                                "Gps provider failure - data not received",
                                "Milesfortax did not receive location data " + durationText + " while in the background. Please bring Milesfortax to foreground to see if that fixes the issue. The autostarter and gps based mileage recorder may not work as intended. Tap here to see your options",
                                "error_gps_auto_starter.html#provider_issues_when_sdk30"
                        );
                    }
                }
            } else {
                //display the autoStarter error message now
                NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 5,
                        "Gps Location Provider", "Gps provider is disabled",
                        "Gps provider is disabled. Please turn on location services and Check permissions and the Location options for Milesfortax in android settings. GPS autostarter cannot start when no information comes from the GPS",
                        "error_gps_auto_starter.html#provider_disabled");
                failedToGetGpsSignal = false;
            }
        }
    }

    /**
     * Uses getTimeNow, so tests with a test resource control the elapsed time.
     */
    private long getTimeDiff(long timeThen) {
        long timeNow = getTimeNow();
        return timeNow - timeThen;
    }

    private boolean getRunnableFromPreferences() {
        return ControlData.isGeneralAutoStartEnabled(context) && Prop.getBoolean(context, "prefGpsAutoStartEnabled");
    }

    /**
     * Each pass re-reads the enable preferences, reattaches a detached listener, honors the
     * license block, waits out any drive task, handles power save, checks for missing data and
     * then waits 8 seconds. When the loop ends it detaches the listener and clears monitorThread
     * under the lock.
     */
    private void monitorLoop() {
        Syslog.i("starting Gps autostarter monitor thread " );
        try {
            ControlData.makeBToast("Gps autostarter activated");
            activateGpsListener();
            while (true) {
                synchronized (monitor) {
                    runnable = getRunnableFromPreferences();
                    if (!runnable) {
                        break;
                    }
                }
                // The listener can be detached here after a failed attach, a power-save cycle or a
                // drive wait; the orientation baseline is refreshed so an earlier position does
                // not count as movement.
                if (!gpsListenerAttached) { //reactivate the gps listener, skip power save mode, power save timer
                    activateGpsListener();
                    orientationSensor.clearErrors();
                    orientationSensor.measureOrientation();
                    orientationSensor.storeLastOrientation();
                    if (!gpsListenerAttached) {
                        sleep(30000);
                        continue;
                    }
                }
                // While the 12 hour license block lasts, the loop only waits in 5 minute steps.
                if (shouldBlockAutoStarterFromError()) {
                    sleep(LICENSE_ERROR_TIME_MS);
                    continue;
                }
                // A drive task exists: the listener is detached until the drive ends, then
                // reattached, and the pass starts over.
                if (MileageRecorderTask.getTask() != null) {
                    polledWaitForDriveConclusion();
                    continue;
                }
                // Either a rotation change or more than 200 feet of box size in recent samples
                // counts as activity; with neither, once the idle time has passed and the sensor
                // reports no errors, the listener is cycled and the pass restarts.
                if (enablePowerSave) {
                    try {
                        if (orientationSensor.measureOrientation() && orientationSensor.rotationOrientationChanged())
                        {
                            touchPowerSaveTime();
                        }
                        else if (traversalDetected())
                        {
                            touchPowerSaveTime();
                        }
                        else if (getTimeDiff(powerSaveReferenceTime) > powerSaveIdleTimeMs && !orientationSensor.hasErrors()) {
                            enterPowerSaveMode();
                            touchPowerSaveTime();
                            continue;
                        }
                    } catch (OrientationSensorException e) {
                        Syslog.e(e);
                    }
                }
                // Example: with the listener attached for over 180 seconds and the newest sample
                // 130 seconds old, this check reports missing data on each 8 second poll until a
                // sample arrives.
                if ((gpsDataQueue.isEmpty()
                        || getTimeNow() - gpsDataQueue.getMostRecent().time > DateUtil.secondsToMillis(120)
                ) && gpsListenerAttached && (getTimeNow() - listenerAttachedTime) > DateUtil.secondsToMillis(180)
                ) {
                    diagnoseSignalNotReceived();
                }
                sleep(POLL_TIME_MS);
            }
        } catch (Exception e) {
            Syslog.e(e);
            runnable = false;
        }
        deactivateGpsListener();
        Syslog.i("deactivating thread for Gps autostarter" );
        ControlData.makeBToast("Gps autostarter deactivated");
        synchronized (monitor) {
            // Clearing the thread lets a later start() create a new monitor thread. A start()
            // that arrived while this thread was exiting creates the new thread here.
            monitorThread = null;
            if (runnable) {
                start();
            }
        }
    }

    private void showSensorStatusForDebug()
    {
        boolean driving = MileageRecorderTask.isDriving();
        boolean empty = gpsDataQueue.isEmpty();
        String lastSample;
        if (empty)
        {
            lastSample = "none";
        }
        else
        {
            // Uses lastGpsEventTime rather than the newest queued sample, so the age is the time
            // since the last accepted sample.
            long ms = getTimeNow() - lastGpsEventTime;
            lastSample = ms + " ms ago";
        }
        String gpsList = !gpsListenerAttached ? "no " : "yes"; //deactivated=no
        String msg = "lastGpsSample=" + lastSample
                + " runnable=" + runnable + " driving=" + driving
                + " gpsListener=" + gpsList;
        Syslog.d(msg);
    }

    /**
     * Compares against the wall clock, not getTimeNow, so a test clock does not move the end of
     * the block.
     */
    private boolean shouldBlockAutoStarterFromError() {
        return blockAutoStarterUntilTimeMillis > 0 && (System.currentTimeMillis() < blockAutoStarterUntilTimeMillis);
    }

    /**
     * Polls every 8 seconds while the recorder reports driving; afterwards the idle timer restarts
     * and the listener is reattached, which reloads the preferences.
     */
    private void polledWaitForDriveConclusion() {
        deactivateGpsListener();
        while (runnable && MileageRecorderTask.isDriving()) {
            sleep(POLL_TIME_MS);
        }
        powerSaveReferenceTime = getTimeNow();
        activateGpsListener();
    }

    /**
     * Clears addedGpsSample so traversalDetected waits for a new sample before it measures again.
     */
    private void touchPowerSaveTime() {
        orientationSensor.storeLastOrientation();
        powerSaveReferenceTime = getTimeNow();
        addedGpsSample = false;
    }

    /**
     * Measures only when a sample arrived since the last check. Example: samples from the last 5
     * minutes spanning a box with a 250 foot diagonal count as movement, because 250 is more than
     * 200.
     */
    private boolean traversalDetected() {
        boolean detected = false;
        if (!addedGpsSample) {
            //do not compute
        } else {
            addedGpsSample = false;
            long now = System.currentTimeMillis();
            long lookBackTimeMillis = now - DateUtil.minutesToMillis(5);
            ArrayList<GpsData> samples = gpsDataQueue.get(lookBackTimeMillis, now, 0f, MIN_DISTANCE_SPEED);
            int skip = 1;
            double distanceMiles = computeBoundingBoxSizeMiles(samples, skip, 0f, MAX_SPEED_LIMIT_SEARCH_SAMPLE);
            double distanceFeet = UserUtil.milesToFeet(distanceMiles);
            if (distanceFeet > 200) {
                detected = true;
            }
        }
        return detected;
    }

    /**
     * Detaches the listener, runs the orientation sleep mode and reattaches; a sleep-mode failure
     * is only logged, so the listener is still reattached.
     */
    private void enterPowerSaveMode() {
        deactivateGpsListener();
        try {
            orientationSensor.enterOrientationSleepMode();
        } catch (Exception e) {
            Syslog.e(e);
        }
        activateGpsListener();
    }

    /**
     * Only logs the end time and calls reset; the time is not otherwise stored.
     */
    void setDriveEndTime(long driveEndTimeMs) {
        Syslog.i("gps autostarter received drive end time " + DateUtil.formatDateAndTime(driveEndTimeMs));
        reset();
    }

    /**
     * Only acts when a listener is attached, so repeated calls are harmless; a held wake lock is
     * released together with the listener.
     */
    private void deactivateGpsListener() {
        synchronized (monitor) {
            if (locationManager != null && gpsListenerAttached) {
                locationManager.removeUpdates(listener);
                if (wakeLock != null) {
                    wakeLock.release();
                }
                gpsListenerAttached = false;
                Syslog.i("deallocated/disabled location manager");
            }
        }
    }

    /**
     * Runs on the main looper thread while monitorLoop runs on its own thread. Samples are ignored
     * while a drive runs or a license block lasts; otherwise each one is queued, published to
     * ContentViewRegistry and tested for a start.
     */
    public void gpsDataReceived(GpsData gpsData) {
        if (MileageRecorderTask.isDriving() || shouldBlockAutoStarterFromError()) {
            return;
        }
        ++gpsReadCount; //can be used for testing
        if (gpsDataQueue.isEmpty() && MileageRecorderTask.isNotDriving()) {
            Syslog.i("first sample of GPS " + gpsData);
        }
        gpsDataQueue.put(gpsData);
        long timeNow = getTimeNow();
        lastGpsEventTime = timeNow;
        failedToGetGpsSignal = false;
        addedGpsSample = true;
        ContentViewRegistry.gpsDataUpdateReady(gpsDataQueue, gpsReadCount);
        MileageRecorderTask task = MileageRecorderTask.getTask();
        float INITIAL_TURN_ON_SPEED = 15f;
        // The 15 mph mark only feeds the license wait below; it does not take part in the start
        // tests.
        if (gpsData.getSpeedMph() > INITIAL_TURN_ON_SPEED) {
            lastTimeSpeedMoreThan15mph = timeNow;
        }

        /*
        after too many license errors, wait until no speed above 15 mph
        was seen for 30 minutes before handling samples again
         */
        if (this.licenseIssueWaitUntilDriveStop) {
            long TIME_MORE_THAN_15_MPH = DateUtil.minutesToMillis(30);
            if ((timeNow - this.lastTimeSpeedMoreThan15mph) > TIME_MORE_THAN_15_MPH) {
                this.licenseIssueWaitUntilDriveStop = false;
            }
            return;
        }

        // A sample at or above the start speed refreshes the power-save timer. With no task, three
        // tests follow in order: enough samples in the last 60 seconds, enough samples in the last
        // 4 minutes, then straight-line distance and bounding-box size.
        if (gpsData.getSpeedMph() >= gpsMinStartSpeed) {
            powerSaveReferenceTime = timeNow;
            if (task == null) {
                long gpsStartSpeedWindowMs = DateUtil.secondsToMillis(SEARCH_TIME_FOR_START_SPEED_SECONDS);
                long begTime = timeNow - gpsStartSpeedWindowMs;
                long endTime = timeNow;
                float minimumQualityThreshold = 0;
                float maximumQualityThreshold = gpsMinStartSpeed;
                ArrayList<GpsData> samplesAboveThreshold = gpsDataQueue.get(begTime, endTime,
                        minimumQualityThreshold, maximumQualityThreshold);

                boolean canStartTrip = true;
                // Example: with fixes every 3 seconds about 20 arrive in 60 seconds; if the queue
                // returns fewer than 3 for the window and the 0 to start-speed bounds, no start is
                // tried.
                if (samplesAboveThreshold.size() < MIN_TRIGGER_SPEED_SAMPLES_REQUIRED) {
                    Syslog.d("speed is " + UserUtil.formatSpeedText(true, gpsData.getSpeedMph())
                            + ". samples above threshold "
                            + gpsMinStartSpeed + " mph in last " + (gpsStartSpeedWindowMs / 1000) + " seconds, count=" + samplesAboveThreshold.size() + " of " + gpsDataQueue.size());
                    canStartTrip = false;
                }

                if (canStartTrip) {
                    long startTimeMs = timeNow;
                    long lookBackWindowMs = DateUtil.minutesToMillis(LOOK_BACK_TIME_FOR_DISTANCE_MINUTES);
                    long lookBackTimeMillis = startTimeMs - lookBackWindowMs;
                    ArrayList<GpsData> samples = gpsDataQueue.get(lookBackTimeMillis, timeNow, 0, MIN_DISTANCE_SPEED);
                    // Fewer than 5 samples: the distance is computed only for the log line.
                    if (samples.size() < MIN_TRIGGER_DISTANCE_SAMPLES_REQUIRED)
                    {
                        double distanceMiles = computeLinearDistanceMiles(samples, minDistMeters, MAX_SPEED_LIMIT_SEARCH_SAMPLE);
                        Syslog.d("found too few distance samples="
                                + samples.size() + " of total queue samples=" + gpsDataQueue.size()
                                + " samples in window "
                                + lookBackWindowMs + " ms"
                                + " - distance computed=" + UserUtil.formatDistanceText(context, distanceMiles));
                    } else {
                        double linearDistanceMiles = computeDistanceForStart(context, gpsData, samples);
                        // Example: with the 520 foot minimum, a straight-line distance of 0.1
                        // miles, which is 528 feet, passes.
                        if (UserUtil.milesToFeet(linearDistanceMiles) >= gpsMinLinearDistanceFeet) {
                            double distanceMiles = computeBoundingBoxSizeMiles(samples, 1, 0, MAX_SPEED_LIMIT_SEARCH_SAMPLE);
                            double distanceFeet = UserUtil.milesToFeet(distanceMiles);
                            Syslog.d("computed bounding box distance=" + ((int) distanceFeet) + " ft");
                            // Driving is checked again, since a task may have started since the
                            // first check in this method.
                            if (distanceFeet >= BOUNDING_BOX_REQUIRED_FEET && !MileageRecorderTask.isDriving()) {
                                checkSubscribedForAutoStartAndSendStartRequest(distanceMiles, samples);
                            }
                        }
                    }
                }
            } else {
                // A running task started by this autostarter with its stop trigger active has that
                // trigger cleared by this fast sample.
                if (StringUtil.stringEquals(GPS_SPEED_TRIGGER, task.getTrigger())
                        && task.isStopTriggerActive()) {
                    Syslog.d("clearing stop trigger");
                    task.clearStopTrigger(GPS_TASK, GPS_SPEED_TRIGGER);
                }
            }
        }
    } //gpsDataReceived

    /**
     * Needs a non-empty list, since it reads the first and last sample; gpsData is used only for
     * the log line.
     */
    private static double computeDistanceForStart(Context context, GpsData gpsData, List<GpsData> samples) {
        long startTimeMs = samples.get(0).getTime();
        long endTimeMs = samples.get(samples.size() - 1).getTime();
        long durationMs = endTimeMs - startTimeMs;
        double distance = computeLinearDistanceMiles(samples, MIN_DISTANCE_SPEED, MAX_SPEED_LIMIT_SEARCH_SAMPLE);
        Syslog.d("speed is " + gpsData.getSpeedMph() + " samples=" + samples.size()
                + " initial time " + DateUtil.formatDateAndTime(startTimeMs) + " additional time=" + durationMs
                + " linear distance=" + UserUtil.formatDistanceText(context, distance));
        return distance;
    }

    /*
     waits on the monitor for the given time or until the monitor is notified;
     only a short wait is used when a test resource is set
     */
    private void sleep(long sleepTimeMs) {
        if (!runnable) {
            return;
        }
        synchronized (monitor) {
            if (testSystemResource != null) {
                try {
                    monitor.wait(100);
                } catch (Exception e) {
                    Syslog.e(e);
                }
            } else if (sleepTimeMs > 0) {
                try {
                    monitor.wait(sleepTimeMs);
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        }
    }

    /*
    uses the clock of the test resource when one is set
     */
    public long getTimeNow() {
        return (testSystemResource != null) ? testSystemResource.getTimeNow() : System.currentTimeMillis();
    }

    /**
     * Checks only the GPS autostart preference, not the general one that generalStart also
     * requires.
     */
    public static boolean isAutoStartingEnabled(Context context) {
        return Prop.getBoolean(context, "prefGpsAutoStartEnabled");
    }

    /**
     * Called at the end of a drive: the queue is cleared so a new start needs fresh samples, the
     * idle timer restarts and any license wait is lifted.
     */
    public void reset() {
        synchronized (monitor) {
            touchPowerSaveTime(); //uses the getTimeNow()
            gpsDataQueue.clear();
            monitor.notifyAll();
            this.licenseIssueWaitUntilDriveStop = false;
        }
    }

    @ForTesting
    public void setLicenseFailureTestFlag(boolean licenseFailureTestFlag) {
        this.licenseFailureTestFlag = licenseFailureTestFlag;
    }

    /**
     * Refreshes the idle timer, then asks LicenseManager to validate; the callback either starts
     * the task or escalates license alerts. Example sequence: the first failure alerts fully,
     * repeats follow once 5, 15, 30, 60, 300 and 600 seconds have passed since that first alert,
     * and the next failure blocks for 12 hours.
     */
    private void checkSubscribedForAutoStartAndSendStartRequest(final double distanceMiles, final List<GpsData> samples) {
        powerSaveReferenceTime = getTimeNow();
        if (MileageRecorderTask.isDriving()) {
            licenseFailedAlertSequence = 0;
            gpsDataQueue.clear();
            Syslog.d("drive task in process");
        } else {
            LicenseManager.checkSubscribedForDriveStart(this.context, new LicenseManager.ValidationCallback() {
                @Override
                public void licenseExpired(long expiredDate) {
                    notifyLicenceFailed();
                }

                @Override
                public void licenseValid(int id) {
                    Syslog.i("license approved - starting");
                    licenseFailedAlertSequence = 0;
                    orientationSensor.clearErrors();
                    // With the test flag set, a valid license is treated as a failure so the alert
                    // path can be exercised.
                    if (licenseFailureTestFlag) {
                        notifyLicenceFailed();
                    } else {
                        startGpsLicenseApproved(distanceMiles, samples);
                    }
                }

                @Override
                public void licenseFailed(String reason) {
                    notifyLicenceFailed();
                }

                private void notifyLicenceFailed() {
                    // First failure: records the time that the repeat delays count from and shows
                    // the full alert, the main screen alert and the upgrade notice.
                    if (licenseFailedAlertSequence <= 0) {
                        Syslog.i("license denied - alert sequence 0");
                        alertSequenceTimeOfError = getTimeNow();
                        NotificationHelper.showAndPlaySubscriptionError(context, licenseFailureTestFlag);
                        MainActivity.startMainActivityCreateAutoStartFailedAlert(context, "GPS");
                        NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 4,
                                "Upgrade not found, Gps Autostarter",
                                "Gps autostarter cannot start",
                                "MilesforTax was unable to start recording a drive because there was no License or Upgrade found for the Gps autostarter. Upgrade or subscription was not installed or a trial period has expired.\nPlease check MilesforTax license/upgrade then cycle the Gps autostart ON switch again.\nIf you need an upgrade to continue to use the autostarter.",
                                "error_upgrade_gps_auto_starter.html");
                        ++licenseFailedAlertSequence;
                        LicenseManager.showUpgradeExpired(context);
                    } else if (licenseFailedAlertSequence < alertSequenceList.length) {
                        if (getTimeNow() - alertSequenceTimeOfError >= alertSequenceList[licenseFailedAlertSequence]) {
                            NotificationHelper.showAndPlaySubscriptionError(context, licenseFailureTestFlag);
                            ++licenseFailedAlertSequence;
                        }
                    } else if (licenseFailedAlertSequence == alertSequenceList.length) {
                        NotificationHelper.showAndPlaySubscriptionError(context, licenseFailureTestFlag);
                        ++licenseFailedAlertSequence;
                        final long TWELVE_HOURS = DateUtil.hoursToMillis(12);
                        blockAutoStarterUntilTimeMillis = System.currentTimeMillis() + TWELVE_HOURS;
                        Syslog.e("displaying too many license errors");
                        licenseIssueWaitUntilDriveStop = true;
                        Prop.setBoolean(context, "prefGeneralAutoStarters", false);
                        stop();
                    }
                }
            });
        }
    }

    /*
    starts a Gps triggered drive recorder task with the filtered Gps samples
     */
    private void startGpsLicenseApproved(double distanceMiles, List<GpsData> samples) {
        Syslog.i("starting from Gps autostarter initial distance=" + UserUtil.formatDistanceText(context, distanceMiles));
        NotificationHelper.cancelNotification(context, 5);
        NotificationHelper.cancelNotification(context, 4);
        String vehicleProfile = Prop.getString(context, "prefAutoStartVehicleProfile");
        VehicleProfileRecord vehicleProfileRecord = VehicleProfileManager.getVehicleProfileRecordOrDefault(context, vehicleProfile);
        MileageRecorderTask task = new MileageRecorderTask(context, GPS_TASK, GPS_SPEED_TRIGGER, vehicleProfileRecord, null, samples);
        task.setGpsAutoStarter(true);
        task.setGpsIdleTimeLimitMs(DateUtil.secondsToMillis(60));
        task.setAutoClassifyDriveEnabled(true);
        task.setGpsIdleSpeedLimitMph(gpsMinStartSpeed);

        if (task.start()) {
            Toast.makeText(context, "MilesforTax - Gps auto started", Toast.LENGTH_SHORT).show();
            gpsDataQueue.clear();
            DriveInProgressActivity.checkAndPushDriveInProgressScreen(context);
        } else {
            Syslog.e("cannot start GPS task - lock failed");
        }
    }

    /*
    Computed the linear distance traveled for the drive
    It units set to MILES
    */
    private static double computeLinearDistanceMiles(List<GpsData> samples, float minimumQualityThreshold, float maximumQualityThreshold) {
        double distance = 0;
        for (int i = 1; i < samples.size(); i++) {
            GpsData from = samples.get(i - 1);
            GpsData to = samples.get(i);
            double dist = Haversine.calculateRadiusMiles(from.lat, from.lng, to.lat, to.lng);
            float sampleDeltaTimeSeconds = (Math.abs(to.time - from.time)) / 1000f;
            float speed = from.getSpeedMph();
            if (speed > maximumQualityThreshold) {
                Syslog.w("computed speed in playback is " + from.getSpeedMph() + " dist=" + dist * 5280 + " feet deltaTime=" + sampleDeltaTimeSeconds);
            }
            double maxDistanceAllowed = maximumQualityThreshold * sampleDeltaTimeSeconds / 3600f; //mph times seconds to miles
            if (dist > maxDistanceAllowed) {
                Syslog.w("distance=" + UserUtil.formatDistance(true, dist)
                        + " limited to maxDist=" + UserUtil.formatDistance(true, maxDistanceAllowed)
                        + "  based on max allowable speed of " + maximumQualityThreshold
                        + " mph deltaTime=" + sampleDeltaTimeSeconds);
                dist = maxDistanceAllowed;
            }

            // The speed test uses the earlier sample of each pair, so the last sample's own speed
            // never decides whether a step counts.
            if (speed > minimumQualityThreshold) {
                distance += dist;
            }
        }
        return distance;
    }

    /*
     Measure the bounding rectangle that will hold all the
     samples from a given start from the left bottom
     to the right top.
     Only every componentsFilterCount-th sample whose speed lies within the
     thresholds is used.
     */
    public static double computeBoundingBoxSizeMiles(List<GpsData> samples, int componentsFilterCount, float minimumQualityThreshold, float maximumQualityThreshold) {
        double dist = 0.0;
        if (!samples.isEmpty()) {
            if (componentsFilterCount < 1) {
                componentsFilterCount = 1;
            }
            GpsData outOfRange = null;
            GpsData first = samples.get(0);
            double maxLat = first.lat;
            double maxLng = first.lng;
            double minLat = first.lat;
            double minLng = first.lng;
            for (int i = componentsFilterCount; i < samples.size(); i += componentsFilterCount)
            {
                GpsData gpsData = samples.get(i);
                float speed = gpsData.getSpeedMph();
                if (speed < minimumQualityThreshold || speed > maximumQualityThreshold) {
                    outOfRange = gpsData;
                } else {
                    double lat = gpsData.lat;
                    double lng = gpsData.lng;
                    // The else-if is enough because minLat never exceeds maxLat, so a value cannot
                    // be above the maximum and below the minimum at once.
                    if (lat > maxLat) {
                        maxLat = lat;
                    } else if (lat < minLat) {
                        minLat = lat;
                    }
                    if (lng > maxLng) {
                        maxLng = lng;
                    } else if (lng < minLng) {
                        minLng = lng;
                    }
                }
            }
            if (outOfRange != null) {
                Syslog.w("Sampled Gps data speed was out of range: " + outOfRange);
            }
            // The size is the haversine distance between the box's opposite corners, its diagonal.
            dist = Haversine.calculateRadiusMiles(minLat, minLng, maxLat, maxLng);
        }
        return dist;
    }

    /**
     * Reflects the last value set by start, stop or monitorLoop's preference check.
     */
    public boolean isRunning() {
        return runnable;
    }

    @ForTesting(value = "Called from test features in main")
    public void testSendStartRequest() {
        long now = System.currentTimeMillis();
        long lookBackTimeMillis = DateUtil.minutesToMillis(15);
        long startTime = now - lookBackTimeMillis;
        ArrayList<GpsData> samples = gpsDataQueue.get(startTime, now, 0f, MIN_DISTANCE_SPEED);
        double distance = (!samples.isEmpty()) ? computeDistanceForStart(context, samples.get(0), samples) : 0.;
        if (!MileageRecorderTask.isDriving()) {
            checkSubscribedForAutoStartAndSendStartRequest(distance, samples);
        }
    }

    /**
     * Set while fixes are missing with the provider enabled; cleared by the next sample or when
     * the provider is found disabled.
     */
    public boolean isFailedToGetGpsSignal() {
        return failedToGetGpsSignal;
    }

    @ForTesting
    public static void setTestSystemResource(TestSystemResource testSystemResource) {
        GpsAutoStarter.testSystemResource = testSystemResource;
    }

    public OrientationSensor getOrientationSensor() {
        return orientationSensor;
    }
}
