/*
 * Records one drive. start() seats the task and launches a worker thread, which replays any GPS
 * samples collected by the auto starter and then polls about once a second in doInBackground. Live
 * GPS fixes arrive on the main looper through processGpsSample, which accumulates distance, the
 * bounding box and the origin and destination points. The loop arms a stop trigger after an idle
 * period and exits when the conclusion countdown ends, the run flag is cleared, or a 36 hour limit
 * passes; onDriveEnd then tags addresses, classifies the trip, looks up a rate and saves the
 * drive. The static currentTask and driveLock let only one task be seated and coordinate sleeps,
 * stops and trigger changes across threads.
 */
package com.solvenix.mileagetracker.task;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.AddressListViewActivity;
import com.solvenix.mileagetracker.ContentViewRegistry;
import com.solvenix.mileagetracker.DriveInProgressActivity;
import com.solvenix.mileagetracker.DriveListViewActivity;
import com.solvenix.mileagetracker.MileageRateListViewActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.mileagetracker.control.KeepAliveMessenger;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.DeviceKeys;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.MergeOperation;
import com.solvenix.mileagetracker.data.MileageRate;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRule;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.obd.Obd2Driver;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Recording task
 *
 * Records a single drive from GPS samples and an optional OBD driver on a mileage-collector-task thread. GPS
 * locations arrive on the main looper - hence the synchronization on the shared state.
 */
public class MileageRecorderTask implements DriveKeys, DeviceKeys {
  /**
   * Ceiling for plausible travel between two samples; 300 / 3600 allows about 0.0833 miles per
   * elapsed second, and processGpsSample and the auto-starter replay both discard samples that
   * imply more.
   */
  private static final double MAX_SPEED_MPH = 300.0;

  /**
   * Fifteen minutes in milliseconds; passed to the gpsHistory buffer when it is built.
   */
  private static final long thresholdNoSignalTime = DateUtil.minutesToMillis(15);

  /**
   * Millisecond gaps in GPS reception, 30 seconds up to 6 minutes, used by getIndexForFailureAlert
   * and the failure check in doInBackground.
   */
  private static final int[] gpsSoundAlertBands = {30000, 45000, 60000, 90000, 120000, 180000, 240000, 300000, 360000};

  /**
   * Bounds for both conclusion timeouts: 30 seconds to one hour, enforced by the two timeout
   * setters.
   */
  private static final long MIN_CONCLUSION_TIMEOUT = 30000;
  private static final long MAX_CONCLUSION_TIMEOUT = 3600000L;

  /**
   * Values of the prefAutoStartLocation preference; processGpsSample maps them to last-stop search
   * radii of 0.1 and 0.2 miles.
   */
  private static final String lastStopString = "lastStop";
  private static final String lastStop200String = "lastStop2";
  /**
   * When set through setTestMode it supplies the clock, scaled sleep times and a receiver hook,
   * and it stops tagNewLocationOrNull from calling the geocoder.
   */
  private static TestSystemResource testSystemResource;

  /**
   * The seated task; start() refuses to run while it is non-null, clearTask resets it, and
   * isDriving, isNotDriving and getTask read it.
   */
  private static MileageRecorderTask currentTask;

  /**
   * Object for serialize access to the task
   */
  private static final Object driveLock = new Object();

  private static final String CLASSIFIED_DRIVE = "classified drive to ";

  /**
   * Labels only used in log messages from the address tagging methods.
   */
  private static final String POST_TRIP_ORIGIN = "post-trip-origin";
  private static final String POST_TRIP_DESTINATION = "post-trip-destination";
  /**
   * Fifty feet expressed in miles; a move at or below this is not added to gpsDistance and
   * lastKnown stays put, so several small steps can add up to one counted leg.
   */
  private static final double minDistanceTolerance = UserUtil.feetToMiles(50);
  /**
   * Arguments to requestLocationUpdates: one fix per 1000 ms at most, with no minimum distance
   * between fixes.
   */
  private static final long minUpdateTimeMs = 1000;
  private static final float minDistanceMeters = 0;
  private static final int minNumberOfSamples = 1;

  /**
   * Null only through the test constructor; the notification helpers return early when it is null.
   */
  private final Context context;

  private Thread thread;

  /**
   * Written under driveLock by setRunning and stop; the loop and sleep read it to decide whether
   * to continue.
   */
  private boolean running;
  /**
   * Set by the worker thread under driveLock so start() can tell whether the handshake arrived
   * within its 10 second wait.
   */
  private boolean workerStarted;

  private final Obd2Driver obdDriver;

  /**
   * Listener created on the worker thread; its non-null value also tells doInBackground and
   * createDataPropertyData that GPS is in use.
   */
  private LocationListener gpsReceiver;

  /**
   * Stays null in test mode, so no live updates are requested or removed there.
   */
  private LocationManager locationManager;

  /**
   * Time of the last start, stop or progress notification; updateDriveProgressNotification waits
   * 15000 ms after it before sending again.
   */
  private long lastNotificationUpdate;

  /**
   * Set when start() seats the task and saved as gpsStartTime in the drive record.
   */
  private long gpsStartTime;
  /**
   * Values of the most recent GPS sample, written by processGpsSample and read by writeData, the
   * stop check and the conclusion timeout lookup.
   */
  private float gpsAccuracyMeters;
  private float gpsSpeedMph;
  private float gpsSpeedKm;
  private double gpsLat;
  private double gpsLng;

  /**
   * Bounding box of every sample passed to processGpsSample, seeded from the first one and saved
   * with the drive.
   */
  private double minLat;
  private double maxLat;
  private double minLng;
  private double maxLng;
  /**
   * Position of the first sample; used for origin tagging and for last-stop matching.
   */
  private double originLat;
  private double originLng;
  /**
   * Position of the latest sample; used to tag the destination at drive end.
   */
  private double destLat;
  private double destLng;

  /**
   * False until processGpsSample has seeded origin and bounding box from a first sample.
   */
  private boolean hasGpsBoundingBoxInit;
  /** time we last got a GPS sample message */
  private long lastGpsReceiveTime;
  /** time we last saw the speed above the threshold */
  private long gpsAboveIdleSpeedThresholdTime;
  /**
   * Advanced to now on every loop pass without an armed trigger, or when movement cancels one;
   * getDuration takes the later of this and obdDriveStopTime.
   */
  private long gpsDriveStopTime;
  /**
   * Starts at drive start and is moved to now by the OBD silence check in doInBackground.
   */
  private long obdDriveStopTime;

  /**
   * True from the moment a GPS outage while moving is detected until reception resumes;
   * gpsFailStartTime marks where that outage began.
   */
  private boolean gpsFailureInProgress;
  /**
   * Set once and never cleared, so the popup and error notification for lost GPS appear at most
   * once per drive.
   */
  private boolean gpsFailureAlertSent;
  private long gpsFailStartTime;

  /**
   * Statistics saved with the drive: samples processed, completed outages and their summed length
   * in milliseconds.
   */
  private int gpsReadCount;
  private int gpsFailCount;
  private long gpsFailTimeTotal;

  /**
   * Number of loop passes that read a distance-since-reset value from the OBD driver.
   */
  private int obdReadCount;

  /**
   * Time of the first OBD distance reading and of the most recent OBD report.
   */
  private long obdStartTime;
  private long obdLastReportTime;

  /**
   * First OBD distance-since-reset value of the drive; obdDistance is measured from this baseline.
   */
  private float obdInitialReadingKm;
  // distance since reset reading from OBD in km
  private float obdCurrentReadingKm;

  /**
   * Start of the drive; may be moved back to the first auto-starter sample, and it selects the
   * time-of-day rule and mileage rate at the end.
   */
  private long travelDate;
  /**
   * Fixed at creation; names the drive file and trip id, and unlike travelDate it is not moved
   * later.
   */
  private long entryDate;
  /**
   * Hard limit 36 hours after entryDate; doInBackground exits once the clock passes it.
   */
  private long protectedStopTime;
  private String note = "";

  private TripCategoryEnum tripCategory = TripCategoryEnum.Unclassified;

  /**
   * tracks how the trip was classified
   */
  private String classificationRuleString = "none";

  /**
   * Last OBD distance value seen, compared each pass to flag a new sample for the log.
   */
  private float obdLastDistanceSinceReset;

  private boolean obdHasInitialReading = false;

  private String vin;
  private int obdRpm;
  private int obdSpeedKm;

  /**
   * Profile whose odometer and category feed this drive; onDriveEnd writes the new odometer back
   * when updates are enabled.
   */
  private VehicleProfileRecord vehicle;

  /**
   * Odometer at drive start; the stop reading is always derived as this plus
   * getLegitimateDistance.
   */
  private double odometerStart;
  private String vehicleName;

  /**
   * Distances at the last save; the loop compares current distances against them to decide whether
   * to save early.
   */
  private double savedGpsDistanceTraveled;
  private double savedObdDistanceTraveled;
  /**
   * Time of the last save; the loop forces a staged save once a minute has passed since it.
   */
  private long lastSaveTime;

  /**
   * Recent GPS samples read by the outage check and displacedActive; processGpsSample writes it
   * while holding its own monitor.
   */
  private final GpsDataBuffer gpsHistory = new GpsDataBuffer(thresholdNoSignalTime, 1000);
  private final GpsDataQueue gpsQueue = new GpsDataQueue(8);
  
  /**
   * Last sample from which distance is measured; null means the next sample only starts a new
   * chain and adds no distance.
   */
  private GpsData lastKnown;

  /**
   * Accumulated distances in miles; OBD distance is preferred wherever a single figure is needed,
   * as long as it is positive.
   */
  private double gpsDistance = 0.0;
  private double obdDistance = 0.0;
  /**
   * Seconds left in the conclusion countdown, recomputed each pass while a stop trigger is armed.
   */
  private int pendingSecondsToExit;
  /**
   * Last countdown value that was considered for logging, so each second is handled once.
   */
  private int notifiedPendingSeconds;

  /**
   * OBD status text rebuilt each loop pass when an OBD driver is present.
   */
  private String progressInfo;

  private String businessId;

  private String tripId;

  /**
   * True while the drive is counting down to its end; cleared when movement resumes or a matching
   * trigger cancels it.
   */
  private boolean stopTriggerActive;

  /**
   * Time base for the countdown: arming, clearing and timeout changes all reset it to now.
   */
  private long stopTriggerEventTime = getTimeNow();
  private File gpsObdFile;
  /**
   * Per-drive binary sample log opened in onDriveStart and closed in onDriveEnd; null means sample
   * writes are skipped.
   */
  private BinaryOutputStream logfile;

  /**
   * Countdown length when the car stops outside a classified address; 120000 ms until
   * loadConclusionSettings replaces it.
   */
  private long driveConclusionTimeOutForUnclassifiedAddressMs = 120000L;

  /**
   * Countdown length when the car stops inside an address with a category.
   */
  private long driveConclusionTimeOutForClassifiedAddressMs = 120000L;

  /**
   * The timeout chosen when the trigger was last armed; used by the countdown arithmetic.
   */
  private long conclusionTimeOut = 120000L;
  /**
   * Together with source, identifies what started the drive; external trigger and clear calls are
   * ignored unless both match.
   */
  private String trigger;
  private String source;
  /**
   * Samples gathered before the drive began; replayed once in onDriveStart and then dropped.
   */
  private List<GpsData> gpsAutoStarterData;

  private AddressData originAddress;
  private AddressData destinationAddress;

  /**
   * Parking and toll amounts added from the origin and destination addresses, each counted once
   * when first set.
   */
  private double parkingTotal;
  private double tollTotal;

  /**
   * Rate found at drive end; when null the record omits the rate, region and estimate fields.
   */
  private MileageRate rateInfo;
  /** true indicates algorithm has set the classification - manual sets the category */
  private boolean driveClassified = false;

  private PowerManager.WakeLock wakeLock;
  /**
   * Category set by the user through setTripCategory; used to classify new addresses tagged during
   * this drive.
   */
  private TripCategoryEnum manualCategory = null;
  /**
   * Auto-start flags; drives started this way are deleted at the end when their GPS distance is
   * below a preference minimum.
   */
  private boolean bluetoothAutoStarter;
  private boolean bluetoothTask;
  private boolean gpsAutoStarter;
  /**
   * Values stored and returned through their accessors only; rateLocked is also written into the
   * drive record.
   */
  private double mileageRate;
  private double mileageEstimate;
  private boolean rateLocked;

  /**
   * Counts quick reconnects after a stop trigger; the fifth one raises the unstable device alert.
   */
  private int cancelTriggerCount;

  private boolean updateVehicleProfileEnabled = true;
  private boolean autoClassifyDriveEnabled = true;

  /**
   * True until an origin address has been set; the auto-starter replay tags the origin while it
   * holds.
   */
  private boolean tryToTagOriginAtStartOfTrip;

  /**
   * How long speed must stay below gpsIdleSpeedLimitMph before the loop arms the stop trigger;
   * defaults to 15 minutes.
   */
  private long gpsIdleTimeLimitMs = DateUtil.minutesToMillis(15);

  /**
   * Speeds at or above this, in mph, count as driving and reset the idle clock.
   */
  private float gpsIdleSpeedLimitMph = 10.0f;

  private boolean manualTrigger;

  /**
   * Set when a new GPS sample or OBD distance arrives; the loop writes a log record only when it
   * is set, and writeData clears it.
   */
  private boolean dataSampleAdded;

  public MileageRecorderTask(Context context, String source, String trigger, VehicleProfileRecord vehicle, Obd2Driver obdDriver,
      List<GpsData> gpsAutoStarterData) {
    this.context = context;
    this.trigger = trigger;
    this.source = source;
    // The OBD driver must be assigned before setVehicleProfile, which reads it to decide whether
    // to stamp OBD reference values on the profile.
    this.obdDriver = obdDriver;
    setVehicleProfile(vehicle);
    // Must be assigned before initialize, which derives the travel date from the first
    // auto-starter sample.
    this.gpsAutoStarterData = gpsAutoStarterData;

    ControlData.setDisplayTripUpdateNotificationEnabled(true);
    initialize();
  }

  /**
   * Constructor for use in unit testing
   */
  protected MileageRecorderTask(Obd2Driver obdDriver) {
    // Test constructor: initialize is skipped, so the conclusion timeouts keep their 120000 ms
    // defaults and context stays null.
    this.travelDate = getTimeNow();
    this.entryDate = this.travelDate;
    this.protectedStopTime = this.travelDate;
    this.trigger = "Test";
    this.source = "Test";
    this.context = null;
    this.tripId = DriveDataManager.createTripId(this.travelDate);
    this.obdDriver = obdDriver;
  }

  public Obd2Driver getObdDriver() {
    return obdDriver;
  }


  /**
   * Clock used throughout the task; in test mode the test resource controls it.
   */
  private static long getTimeNow() {
    return testSystemResource != null ? testSystemResource.getTimeNow() : System.currentTimeMillis();
  }

  /**
   * Prepares dates, ids, distance baselines and conclusion timeouts for a new drive; called once
   * from the production constructor.
   */
  private void initialize() {

    Syslog.d("Initializing timers for new drive");

    long currentTimeMillis = getTimeNow();

    // Example: at 10:00 with a first auto-starter sample at 9:52, the limit is 9:55 and travelDate
    // becomes 9:55; with a first sample at 9:58 it becomes 9:58.
    if (gpsAutoStarterData == null || gpsAutoStarterData.isEmpty()) {
      // autostart might not have been selected - but we still need a travel date
      this.travelDate = currentTimeMillis;
    } else {
      // the travel date is taken from the first auto starter sample but never more than 5 minutes back
      long search = currentTimeMillis - DateUtil.minutesToMillis(5);
      this.travelDate = this.gpsAutoStarterData.get(0).getTime();
      if (this.travelDate < search) {
        this.travelDate = search;

      }
    }

    this.entryDate = this.travelDate;
    // Protected stop time: entry date plus 36 hours, after which doInBackground ends the drive
    // regardless of triggers.
    this.protectedStopTime = this.entryDate + DateUtil.hoursToMillis(36);

    // assigned when initialized
    this.tripId = DriveDataManager.createTripId(this.entryDate);

    this.obdHasInitialReading = false;
    this.savedObdDistanceTraveled = 0.0;

    // A baseline of -1 makes the difference to any non-negative gpsDistance at least 1 mile, above
    // the 0.5 mile save threshold.
    this.savedGpsDistanceTraveled = -1;
    this.gpsDistance = 0.0;
    this.obdDistance = 0.0;

    try {

      // Reads both timeouts from preferences; each setter clamps its value and clears any armed
      // trigger, and a failure here is only logged.
      loadConclusionSettings();

    } catch (Exception ex) {
      Syslog.e(ex);
    }

  }

  /**
   * Allows a vehicle profile to be set if not set at start
   * 
   * @param vehicle
   */
  public void setVehicleProfile(VehicleProfileRecord vehicle) {
    // A null profile is refused and any earlier profile stays in place.
    if (vehicle == null) {
      Syslog.fix("trying to set vehicle to null - not accepted");
    } else {
      this.vehicle = vehicle;
      // Snapshot of the odometer at drive start; the stop reading is later computed from it.
      this.odometerStart = vehicle.getOdometer();
      this.vehicleName = vehicle.getVehicleName();

      // if OBD is enabled and we are designating this as a driving task we will force OBD on the the driving record
      // to avoid any issues where the flag is off by mistake
      if (obdDriver != null) {
        // With an OBD driver present the profile is marked OBD enabled and stamped with the VIN,
        // the current odometer as reference mileage and the driver's distance-since-reset as
        // reference km.
        this.vehicle.setObdEnabled(true);

        this.vehicle.setVin(obdDriver.getVin());
        this.vehicle.setObdRefMileage(this.odometerStart);
        this.vehicle.setObdRefKm(obdDriver.getDistanceSinceReset());
        this.vehicle.setEntryDate(getTimeNow());
      }
    }

  }

  /**
   * Builds the drive record, records the current distances and time as the save baseline, then
   * saves it and tells the UI registry. The baseline is updated before the write, so after an
   * IOException the loop waits for the next minute or 0.5 mile change before retrying. Holding
   * driveLock keeps the save from interleaving with trigger changes.
   */
  public void saveStateAndUpdateIndex(boolean stage) {
    synchronized (driveLock) {
      try {
        Syslog.d("saving GpsDistance=" + UserUtil.formatDistanceText(this.context, this.gpsDistance) + " obdDistance="
            + UserUtil.formatDistanceText(this.context, this.obdDistance));
        PropertyData data = createDataPropertyData();
        this.savedGpsDistanceTraveled = this.gpsDistance;
        this.savedObdDistanceTraveled = this.obdDistance;
        this.lastSaveTime = getTimeNow();
        DriveDataManager.saveDriveDataNoStage(context, stage, Collections.singletonList(data));
        ContentViewRegistry.mileageTaskFileUpdated(this);
      } catch (IOException e1) {
        Syslog.e(e1);
      }
    }

  }

  /**
   * Waits up to interval ms, or returns at once when not running; only stop or setRunning(false)
   * ends the wait early.
   */
  protected final void sleep(int interval) {
    if (!this.running) {
      return;
    }

    if (testSystemResource != null) {
      try {
        synchronized (driveLock) {
          // Test mode waits once for the scaled time from the test resource.
          driveLock.wait(testSystemResource.getTestSleepTime(interval));
        }
      } catch (Exception e) {
        // just continue if forcibly woken up
        Syslog.e(e);
      }
    } else {
      // Target time fixed before waiting, so repeated wake-ups from notifyAll, such as
      // triggerStopEvent, only shorten each wait and not the total.
      long targetTime = getTimeNow() + interval;
      try {
        synchronized (driveLock) {
          // must always check running to handle super fast threads
          while (isRunning()) {
            // this is important to recheck the time after each wake up
            long timeLeft = targetTime - getTimeNow();
            if (timeLeft <= 0) {
              break;
            }

            // Releases driveLock while waiting; stop() notifies it, and the loop then sees running
            // cleared and returns.
            driveLock.wait(timeLeft);
          }
        }
      } catch (InterruptedException e) {
        Syslog.e(e);
      }
    }

  }

  /**
   * Clears the run flag and wakes the sleeping worker so doInBackground exits on its next check.
   */
  public final void stop() {
    synchronized (driveLock) {
      Syslog.i("stop() called setting runState to false in mileage collector");
      if (this.running) {
        this.running = false;
        driveLock.notifyAll();
      }
    }
  }

  public final boolean isRunning() {
    return this.running;
  }

  /**
   * Used by start() before the thread runs and by onDriveEnd; notifyAll wakes any sleep waiting on
   * driveLock.
   */
  public final void setRunning(boolean flag) {
    synchronized (driveLock) {
      this.running = flag;
      driveLock.notifyAll();
    }
  }

  private boolean isManualTrigger() {
    return manualTrigger;
  }

  public void setManualTrigger(boolean manualTrigger) {
    this.manualTrigger = manualTrigger;
  }

  /**
   * Writes a log record from the latest GPS and OBD values stamped with the current time.
   */
  private void writeData() {
    long timeNow = getTimeNow();
    writeData(timeNow, this.gpsLat, this.gpsLng, this.gpsSpeedKm, this.gpsAccuracyMeters, this.obdRpm,
        this.obdSpeedKm, this.obdCurrentReadingKm);
  }

  /**
   * Appends one 28 byte record: time as long, latitude and longitude as normalized ints, GPS speed
   * in tenths of km/h, accuracy in whole meters, RPM, OBD speed in tenths of km/h and OBD distance
   * as float. Flushing after each record keeps the file current if the process dies. Write errors
   * are logged and the drive continues.
   */
  private void writeData(long timeNow, double lat, double lng, double gpsSpeedKm, double gpsAccuracyMeters, int obdRpm,
      int obdSpeedKm, float obdCurrentReadingKm) {

    // Cleared even when no log file is open, so the loop does not try again for the same sample.
    this.dataSampleAdded = false;

    if (this.logfile != null) {
      try {
        this.logfile.writeLong(timeNow);
        this.logfile.writeInt(GpsFileRecord.normalizeGpsReading(lat));
        this.logfile.writeInt(GpsFileRecord.normalizeGpsReading(lng));
        this.logfile.writeShort(normalizeSpeedKm(gpsSpeedKm));
        this.logfile.writeShort((short) gpsAccuracyMeters);

        this.logfile.writeShort((short) obdRpm);
        this.logfile.writeShort(normalizeSpeedKm(obdSpeedKm));
        this.logfile.writeFloat(obdCurrentReadingKm);

        this.logfile.flush();
      } catch (Exception e) {
        Syslog.s(e);
      }
    }

  }

  /**
   * Sends the start message and, when prefNotifyOrVibrateOnStartStop is on, plays the start sound
   * and may vibrate.
   */
  private void driveStartNotification() {

    // Set before the null context check so the progress throttle starts at drive start in tests
    // too.
    this.lastNotificationUpdate = getTimeNow();

    if (this.context == null) {
      return;
    }

    String notificationTickerText = "MilesforTax Drive started: " + DateUtil.formatTimeAPMOnly(getStartTime());
    String expandedText = "Drive started: " + DateUtil.formatTimeAPMOnly(getStartTime());

    KeepAliveMessenger messenger2 = getMessenger();
    if (messenger2 != null) {
      messenger2.sendMessage(expandedText, notificationTickerText, DriveInProgressActivity.class);
    }

    if (Prop.getBoolean(context, "prefNotifyOrVibrateOnStartStop")) {
      try {
        String key = Prop.getString(context, "prefDriveRingtoneStart");
        if (!StringUtil.isEmpty(key)) {
          NotificationHelper.play(context, key);
        }
      } catch (Exception e) {
        Syslog.e(e);
      }
      doVibrateNotification(1);
    }
  }

  /**
   * Stop counterpart of driveStartNotification, using the stop sound preference.
   */
  private void driveStopNotification() {
    lastNotificationUpdate = getTimeNow();

    if (this.context == null) {
      return;
    }

    if (Prop.getBoolean(this.context, "prefNotifyOrVibrateOnStartStop")) {
      try {
        String key = Prop.getString(context, "prefDriveRingtoneStop");
        if (!StringUtil.isEmpty(key)) {
          NotificationHelper.play(this.context, key);
        }

      } catch (Exception e) {
        Syslog.e(e);
      }
      doVibrateNotification(1);
    }
  }

  private void doVibrateNotification(int count) {
    try {
      // Vibration needs a second preference besides the start and stop notification one.
      boolean flag = Prop.getBoolean(this.context, "prefVibrateOnStartStop");
      if (flag) {
        NotificationHelper.vibrate(context, 300);
      }
    } catch (Exception e) {
      Syslog.e(e);
    }
  }

  /**
   * Plays the error signal and posts the message to the drive-in-progress screen; a non-empty url
   * adds a notification that opens it.
   */
  private void doErrorNotification(String where, String errorDetails, String url) {
    playError();
    KeepAliveMessenger messenger = getMessenger();
    messenger.sendMessage(where, errorDetails, DriveInProgressActivity.class);
    if (!StringUtil.isEmpty(url)) {
      NotificationHelper.showNotificationRedirectsToUrl(this.context, 5, where, errorDetails, url);
    }
  }

  private void playError() {
    NotificationHelper.vibrate(context, 250, 3);
    try {
      String key = Prop.getString(context, "prefDriveRingtoneError");
      NotificationHelper.play(this.context, key);
    } catch (Exception e) {
      Syslog.e(e);
    }
  }

  /**
   * Package-private hook that switches the clock, sleep and receiver setup to the given test
   * resource.
   */
  static void setTestMode(TestSystemResource testSystemResource) {
    MileageRecorderTask.testSystemResource = testSystemResource;
  }

  /**
   * Starts the drive with a callback that does nothing.
   */
  public boolean start() {
    return start(new Runnable() {
      public void run() {}
    });
  }

  /**
   * Refuses to start when a task is seated or fine location permission is missing, returning
   * false; otherwise creates the worker, seats this task and waits up to 10 seconds for the worker
   * handshake. It returns true once the thread has started; if the handshake never arrives
   * currentTask is cleared again.
   */
  public boolean start(final Runnable callback) {

    if (manualTrigger) {
      Syslog.b("Initializing new Manual drive");
    } else {
      Syslog.b("Initializing new Automated drive");
    }

    synchronized (driveLock) {

      if (currentTask != null) {
        Syslog.i("Task already seated cannot start");
        return false;
      }

      // Fine location permission is needed to start: the GPS provider refuses coarse alone.
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        Syslog.e("no permission to access the GPS location");
        showPupUpAlert("GPS Error", "No permission to run GPS\nPlease enable permissions for MilesforTax");
        return false;
      }


      // Recorded while holding driveLock, before the worker runs.
      gpsStartTime = getTimeNow();

      this.thread = new DaemonThread("mileage-collector-task") {

        @Override
        public void run() {

          // Gives the worker its own looper; location updates themselves are delivered on the main
          // looper passed to requestLocationUpdates.
          Looper.prepare();

          Syslog.d(
              "starting mileage collector Gps=" + (gpsReceiver != null) + " Obd=" + (obdDriver != null));

          // start() holds driveLock until its wait releases it, so this block runs only after
          // start is waiting or has moved on, and the notify cannot be lost; workerStarted covers
          // either case.
          synchronized (driveLock) {
            driveLock.notify();
            workerStarted = true;
          }
          gpsReceiver = new GpsLocationListener(LocationManager.GPS_PROVIDER);

          // In test mode no location manager is obtained, so no live updates are requested and
          // samples come only from direct processGpsSample calls.
          if (testSystemResource != null) {
            testSystemResource.allocatedReceiver();
          } else {
            // what this is doing is getting the GPS signal transferred
            // to the Looper.MainLooper - you are getting the GPS signal on the main
            // application loop instead of blocking the carefully set up GPS threads.

            if (ActivityCompat.checkSelfPermission(MileageRecorderTask.this.context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
              Syslog.e("no permission to access the GPS location");
              return;
            }
            gpsReceiver = new GpsLocationListener(LocationManager.GPS_PROVIDER);

            // Only the production path gets a LocationManager; onDriveEnd removes updates through
            // it.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
          }

          try {
            try {
              // Sets clocks, opens the log, replays auto-starter samples and saves the first
              // record.
              onDriveStart();

              // live fixes are requested only after the auto starter samples have been replayed
              if (locationManager != null) {
                Looper mainLooper = context.getMainLooper();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MileageRecorderTask.minUpdateTimeMs,
                    MileageRecorderTask.minDistanceMeters, gpsReceiver, mainLooper);
              }
              // The caller's callback runs on the worker after setup and before the loop starts.
              callback.run();
              // Blocks until the loop exits for one of its stop conditions.
              doInBackground();
            } catch (Throwable ex) {
              // Catching Throwable lets onDriveEnd still save the drive after any error in setup
              // or the loop.
              Syslog.e(ex);

            } finally {
              try {
                // Runs even after a failure; its own errors are logged so clearTask below still
                // runs.
                onDriveEnd();
              } catch (Exception e) {
                Syslog.e(e);
              }
              Syslog.d("terminated mileage collector");
            }
          } finally {
            // Outer finally frees the task slot even if onDriveEnd throws past its catch.
            clearTask();
          }
        }
      };

      // Set before the thread starts, otherwise the loop's first isRunning check could end the
      // drive at once.
      setRunning(true);
      this.thread.start();
      // Seated while driveLock is held, so a concurrent start call blocks and then sees this task.
      currentTask = this;

      // wait for the worker thread to signal that it started
      try {
        if (!workerStarted) {
          // Waiting releases driveLock, which lets the worker enter its handshake block.
          driveLock.wait(10000);
          if (!this.workerStarted) {
            Syslog.e("unable to start drive thread after 10 seconds - unlocking");
            currentTask = null;
          }
        }

      } catch (Exception ex) {
        Syslog.e(ex);
        currentTask = null;
      }

      MilesforTaxApp.startStopForeground();

      return true;
    }
  }

  private KeepAliveMessenger getMessenger() {
    return MilesforTaxApp.getMessenger();

  }

  /**
   * Partial wake lock keeps the CPU running with the screen off; the 10 hour timeout releases it
   * even if releaseWaitLock is never reached.
   */
  private synchronized void doWakelock(Context context) {
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (pm != null) {
      this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MilesforTax:driveWakeLock");
      this.wakeLock.acquire(DateUtil.hoursToMillis(10));
    }
  }

  private synchronized void releaseWaitLock() {
    try {
      // isHeld is checked because the timed lock may already have expired, and releasing an unheld
      // wake lock throws.
      if (this.wakeLock != null && this.wakeLock.isHeld()) {
        this.wakeLock.release();
      }
    } catch (Exception ex) {
      Syslog.e(ex);
    }
    this.wakeLock = null;
  }

  // synchronized so that the task lock is always released together with the thread reference
  private void clearTask() {
    // Wakes anything waiting on driveLock, such as a start() still waiting for the handshake,
    // before the slot is freed.
    synchronized (driveLock) {
      driveLock.notifyAll();

      this.thread = null;
      MileageRecorderTask.currentTask = null;

      // Resets the auto starter so it can detect the next drive.
      GpsAutoStarter.getInstance().reset();
    }
  }

  /**
   * Shows an alert on the calling screen when the context is a ContentViewActivity; otherwise
   * opens the in-progress screen's dialog and plays the error signal.
   */
  private void showPupUpAlert(final String notificationTickerText, final String alertDialogMessage) {

    if (this.context instanceof ContentViewActivity) {

      ContentViewActivity caller = (ContentViewActivity) this.context;
      caller.alert(notificationTickerText, alertDialogMessage, new DialogButton("OK") {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {
        }
      });
    } else {

      DriveInProgressActivity.showDialog(this.context, notificationTickerText, alertDialogMessage);
      playError();
    }
  }

  private void showPupUpAlert1(final String notificationTickerText, final String alertDialogMessage) {

    // Always call from the UI thread this way:
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {


        if (MileageRecorderTask.this.context instanceof ContentViewActivity) {

          ContentViewActivity caller = (ContentViewActivity) MileageRecorderTask.this.context;
          caller.alert(notificationTickerText, alertDialogMessage, new DialogButton("OK") {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
          });
        }
      }
    });
  }

  /**
   * Starts the clocks, wake lock and notification, opens the per-drive log with its header, adds
   * an early index entry so the drive is listed while recording, replays the auto-starter samples,
   * saves the first record and notifies the UI registry.
   */
  private void onDriveStart() {

    // All activity clocks start here, so the idle period and the duration are measured from drive
    // start.
    lastGpsReceiveTime = getTimeNow();
    gpsAboveIdleSpeedThresholdTime = lastGpsReceiveTime;
    gpsDriveStopTime = lastGpsReceiveTime;
    obdDriveStopTime = lastGpsReceiveTime;

    doWakelock(context);

    this.tryToTagOriginAtStartOfTrip = true;
    driveStartNotification();

    Syslog.i("Trip " + this.tripId + " started ");

    try {

      String fileName = DriveDataManager.makeFileNameFromEntryDate(this.entryDate);
      this.gpsObdFile = GpsDataManager.createGpsObdFileFromDriveFile(this.context, fileName);
      this.logfile = new BinaryOutputStream(this.gpsObdFile);

      // Header: an 8 byte marker, the travel date and a source.trigger label, followed by the
      // records from writeData.
      logfile.write("IMDBHIST".getBytes());
      logfile.writeLong(this.travelDate);

      String label = this.source + "." + this.trigger;
      logfile.writeString(label);

      // create initial teeny tiny index
      PropertyData data = createDataPropertyData();
      // Adds an index entry at once; onDriveEnd later replaces it with MergeOperation.MODIFY.
      DriveDataManager.mergeIndex(this.context, Collections.singletonList(new DriveIndexRecord(data)), MergeOperation.ADD);

    } catch (IOException e) {
      Syslog.e(e);
    }

    // replay the samples collected by the auto starter before the drive was started

    if (this.gpsAutoStarterData != null && !this.gpsAutoStarterData.isEmpty()) {

      Syslog.d("Computing total distance from autostarter");

      GpsData first = this.gpsAutoStarterData.get(0);
      // Moves the travel date back to the first auto-starter sample when that time is positive and
      // earlier.
      if (first.time > 0 && first.time < this.travelDate) {
        this.travelDate = first.time;
      }

      StringWriter sWriter = new StringWriter();
      PrintWriter print = new PrintWriter(sWriter);

      print.println("\nGps data");

      print.println("code time                lat         lng           mph   accuracy  delta  limit");
      print.println("---- ------------------- ----------- ----------- ------- -------- ------- -------");
      GpsData last = null;

      // The first sample only becomes the baseline; each later one is checked against the previous
      // sample, whether that was accepted or not. Example: 10 seconds apart allows 0.833 miles, so
      // a 0.5 mile step is added and a 1 mile step is ignored.
      for (GpsData gpsData : this.gpsAutoStarterData) {
        if (last != null) {
          String msg;
          long diff = gpsData.time - last.time;
          double seconds = (diff) / 1000.0;
          double radius = gpsData.calculateRadiusMiles(last);
          // at most 300 mph = 0.0833 miles per second
          double threshold = seconds * 0.08333333333333333;
          if (radius < threshold) {
            msg = "add";
            processGpsSample(gpsData);

            // Tags the origin once a sample has set originLat and originLng, so the start address
            // is known before live tracking.
            if (this.gpsReadCount >= 1 && this.tryToTagOriginAtStartOfTrip && this.originAddress == null) {
              this.tryToTagOriginAtStartOfTrip = false;
              try {
                setOriginAddressFromLocation();
                // Forces the next loop pass to save, since the origin now belongs in the record.
                this.savedGpsDistanceTraveled = -1;
              } catch (Exception e) {
                Syslog.e(e);
              }
            }

          } else {
            msg = "ign";
          }

          print.println(String.format(msg + "  %s %11.6f %11.6f %7.1f  %7.1f %7.1f %7.1f",
              DateUtil.formatDateAndTime(gpsData.getTime()), gpsData.getLat(), gpsData.getLng(),
              gpsData.getSpeedMph(), gpsData.getAccuracy(), UserUtil.milesToFeet(radius), UserUtil.milesToFeet(threshold)));

          // Every replayed sample after the first is logged, including ignored ones, with zero OBD
          // values.
          if (logfile != null) {
            writeData(gpsData.time, gpsData.lat, gpsData.lng, gpsData.getSpeedKm(), gpsData.accuracy, 0, 0, 0);
          }
        }
        last = gpsData;
      }

      Syslog.i(sWriter.toString());

      Syslog.i("total distance from Gps autostarter " + UserUtil.formatDistanceText(context, this.gpsDistance));

      // Dropped after the replay so it runs only once and the memory is freed.
      this.gpsAutoStarterData = null;
    }

    // First staged save now that replayed distance and origin are known.
    saveStateAndUpdateIndex(true);

    ContentViewRegistry.mileageTaskStarted(this);

    DriveListViewActivity.setMenuToOptionThatIncludesToday(context);
    AddressListViewActivity.setMenuToOptionThatIncludesToday(context);
  }

  /**
   * Main loop on the worker thread. Each pass checks the exit conditions, arms or counts down the
   * stop trigger from GPS idle time, watches for GPS outages while moving, reads OBD distance,
   * logs new samples, saves when due, updates the notification and sleeps about one second. After
   * exit, an outage still in progress is added to the statistics.
   */
  private void doInBackground() {

    int stopTimesLogged = 0;
    while (true) {
      long now = getTimeNow();

      if (this.obdDriver == null && this.gpsReceiver == null) {
        Syslog.e("No way to record drive data  gpsReceiver==null and obdDriver==null");
        break;
      }

      if (!isRunning()) {
        Syslog.i("exiting isRunning()=false user action");
        break;
      }

      // The 36 hour limit from initialize ends the drive even when no trigger fires.
      if (now > this.protectedStopTime) {
        Syslog.i("exiting because exceeded protected stop time");
        break;
      }

      if (this.gpsReceiver != null) {

        // Milliseconds since speed last reached gpsIdleSpeedLimitMph; processGpsSample refreshes
        // that time.
        long gpsStopTime = now - gpsAboveIdleSpeedThresholdTime;

        if (gpsStopTime > this.gpsIdleTimeLimitMs) {
          // user setting - at least 0.1 miles
          float thresholdDistance = Prop.getFloat(context, "prefTagKeepRunningAtWalkingSpeedDisplacement");
          // The displacement preference is floored at 0.1 miles.
          if (thresholdDistance < 0.1f) {
            thresholdDistance = (float) 0.1;
          }
          // With the walking-speed option on, steady slow movement across a large enough area
          // keeps the drive alive instead of arming the trigger.
          if (Prop.getBoolean(context, "prefTagKeepRunningAtWalkingSpeed") && displacedActive(thresholdDistance)) {
            // defer the pending acquisition of the stop trigger
            this.stopTriggerEventTime = now;
            // Resetting the idle clock means displacement is checked again only after another full
            // idle period.
            this.gpsAboveIdleSpeedThresholdTime = now;
            this.gpsDriveStopTime = now;
            Syslog.d("Displaced more than " + UserUtil.formatDistanceText(context, thresholdDistance)
                + " miles deferring the stop event");

          } else {

            // Arms once; while armed, later passes only run the countdown below.
            if (!this.stopTriggerActive) {
              Syslog.d("Internal trigger - stop - gpsAboveIdleSpeedThresholdTime="
                  + DateUtil.formatDateAndTime(this.gpsAboveIdleSpeedThresholdTime) + " Threshold="
                  + this.gpsIdleTimeLimitMs + " ms, time measured " + gpsStopTime + " ms");
              triggerStopEvent();
            }
          }
        }

        if (this.stopTriggerActive) {
          float gpsSpeedCheckLimit = 10f;
          try {
            float pref = Prop.getFloat(context, "prefDriveTriggerResetSpeedMph");
            // A reset speed outside 5 to 30 mph falls back to 10 mph.
            if (pref < 5 || pref > 30) {
              pref = 10f;
            }
            gpsSpeedCheckLimit = pref;
          } catch (Exception e2) {
            Syslog.e(e2);
          }

          // Faster than the reset speed cancels the countdown; stopTimesLogged becomes -1 so the
          // next countdown logs its first minute.
          if (gpsSpeedMph > gpsSpeedCheckLimit) {
            this.gpsDriveStopTime = now;
            Syslog.w("Still moving at " + gpsSpeedMph + "  mph - cancelling the stop event gpsReadCount="
                + this.gpsReadCount);
            clearStopTrigger();
            stopTimesLogged = -1;
          } else {
            // absolute timeout since the loop runs at differing intervals
            this.pendingSecondsToExit = (int) ((this.conclusionTimeOut + this.stopTriggerEventTime - now) / 1000L);

            if (this.pendingSecondsToExit != this.notifiedPendingSeconds) {
              this.notifiedPendingSeconds = this.pendingSecondsToExit;

              // The last 15 seconds are logged each second; above that, once per minute: 75 gives
              // (74) / 60 = 1, and 60 gives 0.
              if (this.pendingSecondsToExit <= 15) {
                Syslog.i("seconds left in countdown to idle " + this.pendingSecondsToExit);
              } else {
                // this tests for the minute tick - can be +1 off it appears
                int minute = (this.pendingSecondsToExit - 1) / 60;
                if (stopTimesLogged != minute) {
                  stopTimesLogged = minute;
                  Syslog.i("seconds left in countdown to idle " + this.pendingSecondsToExit);
                }

              }

            }

            // Countdown finished; onDriveEnd runs after the loop.
            if (this.pendingSecondsToExit <= 0) {
              Syslog.i("exiting because stop trigger fired and completed" + " time left=" + this.pendingSecondsToExit);
              break;
            }
          }
        } else {
          // Without an armed trigger the duration end keeps moving with the clock.
          this.gpsDriveStopTime = now;
          stopTimesLogged = -1;
        }

        // onDriveStart sets this, so the outage check normally runs from the start.
        if (this.lastGpsReceiveTime > 0) {

          long timeOffset = now - this.lastGpsReceiveTime;

          // getIndexForFailureAlert returns the first band above the gap, so this test holds only
          // when the gap exceeds the last band, 360000 ms, at index 8.
          int gpsSoundAlertIndex = getIndexForFailureAlert(timeOffset);

          if (gpsSoundAlertIndex < gpsSoundAlertBands.length && timeOffset > gpsSoundAlertBands[gpsSoundAlertIndex]) {

            // look at the speed of the most recent samples
            int countDuration = 20;
            // Looks at the 20 latest samples; more than 5 above 15 mph means the signal was lost
            // while moving rather than while parked.
            List<GpsData> series = this.gpsHistory.getMostRecentCount(countDuration);

            int count = 0;
            float max = 0;
            for (GpsData data : series) {
              float mph = data.getSpeedMph();
              if (mph > 15) {
                count++;
              }
              if (mph > max) {
                max = mph;
              }
            }

            // if we have more than 5 samples that are over 15 mph
            if (count > 5) {
              if (!this.gpsFailureInProgress) {
                Syslog.w("a gps failure may be in progress signal stopped maxSpeed=" + max + " mph have count= "
                    + count + "/" + series + " samples - sounding the alarm");
                for (GpsData sample : series) {
                  Syslog.d(sample.toString());
                }

                this.gpsFailureInProgress = true;
                // The outage is dated from the last received fix, not from when it was detected.
                this.gpsFailStartTime = this.lastGpsReceiveTime;
              }
              if (!this.gpsFailureAlertSent) {
                this.gpsFailureAlertSent = true;
                String msg = "MilesforTax is not receiving Gps signal" + "\n\n1) Check device settings." + "\n2) Check position of device."
                    + "\n3) Check hardware device." + "\n4) Check android power management settings.\n5) See Help for possible solutions";
                showPupUpAlert("Gps Receiver Problem", msg);

                msg =
                    "No Gps data from Gps - check settings, power management, position of device, may be an issue with device";
                doErrorNotification("Gps Problem", msg, "no_gps_signal.html");
              }

            }

          } else {
            // Index 0 means the gap is under 30000 ms, so reception is back and any open outage is
            // closed and added to the totals.
            if (gpsSoundAlertIndex == 0) {
              if (this.gpsFailureInProgress) {
                this.gpsFailCount++;
                this.gpsFailTimeTotal += now - this.gpsFailStartTime;
                this.gpsFailureInProgress = false;
              }
            }

          }
        }

      }

      if (this.obdDriver != null) {
        // use the last OBD read time if it is after the travel date
        long lastReportTimeMillis = this.obdDriver.getLastDataReadTime();
        // Read times not after the travel date are ignored, so a report from before the drive does
        // not count.
        if (lastReportTimeMillis > this.travelDate) {
          this.obdLastReportTime = lastReportTimeMillis;
        }

        // guard only if last time report time is after the travel date
        if (this.obdLastReportTime > this.travelDate && now - this.obdLastReportTime > 1800000L) {
          // 1800000 ms is 30 minutes without an OBD report.
          Syslog.d("OBD has not reported read Rpm time in 30 minutes " + this.obdLastReportTime + "="
              + DateUtil.formatDateAndTime(this.obdLastReportTime));
          this.obdDriveStopTime = now;
        }
        // Locale.US keeps the decimal separator fixed in the status text.
        this.progressInfo = String.format(Locale.US,
            "rpm=%d, init=%.1f km curr=%.1f km\n%d km/hr change %.1f km, %.1f miles\n", this.obdDriver.getRpm(),
            this.obdInitialReadingKm, this.obdCurrentReadingKm, this.obdDriver.getSpeed(),
            this.obdCurrentReadingKm - this.obdInitialReadingKm, this.obdDistance);

        if (this.vin == null) {
          // VIN taken from the driver once, unless setVin already supplied one.
          this.vin = this.obdDriver.getVin();
        }

        this.obdRpm = this.obdDriver.getRpm();
        this.obdSpeedKm = this.obdDriver.getSpeed();

        if (this.obdDriver.supportsDistanceSinceReset()) {
          // Distance is tracked only when the driver supports a distance-since-reset value.
          this.obdReadCount++;
          this.obdLastReportTime = (this.obdDriver.getLastDataReadTime());
          float value = this.obdDriver.getDistanceSinceReset();

          this.obdCurrentReadingKm = value;

          if (!this.obdHasInitialReading) {
            // The first reading becomes the baseline; a zero reading is warned about but still
            // used.
            this.obdHasInitialReading = true;
            this.obdStartTime = this.obdLastReportTime;

            this.obdInitialReadingKm = value;

            if (this.obdInitialReadingKm == 0f) {
              Syslog.w("unexpected Obd initial reading of " + this.obdInitialReadingKm);
            }
            Syslog.d("setting initial distance to " + this.obdInitialReadingKm + " km");
          }

          if (this.obdDriver.isReadDistanceSinceResentEnabled()) {
            // compute miles from KM
            this.obdDistance = UserUtil.kmToMiles(this.obdCurrentReadingKm - this.obdInitialReadingKm);
          }

          if (this.obdLastDistanceSinceReset != this.obdCurrentReadingKm) {
            this.dataSampleAdded = true;
            this.obdLastDistanceSinceReset = this.obdCurrentReadingKm;
          }
        }

      }

      if (this.gpsReadCount == 0) {
        Syslog.w("gps read count is 0 since drive start");
      }

      // A log record needs at least one GPS fix, so OBD changes before the first fix are not
      // logged.
      if (this.gpsReadCount > 0 && this.dataSampleAdded) {
        writeData();
      }

      // save state when data actually gets changed...
      double gpsDiff = absDiff(this.savedGpsDistanceTraveled, this.gpsDistance);
      double obdDiff = absDiff(this.savedObdDistanceTraveled, this.obdDistance);

      long lastSaveDiff = getTimeNow() - this.lastSaveTime;

      // save once a minute, or sooner if the distance changed by more than 1/2 mile
      if (lastSaveDiff >= DateUtil.minutesToMillis(1)) {
        // Example: 30 seconds after a save with GPS distance grown from 2.3 to 2.9 miles, the 0.6
        // mile change triggers an unstaged save; otherwise the once-a-minute staged save applies.
        saveStateAndUpdateIndex(true);
      } else if (gpsDiff > 0.5 || obdDiff > 0.5) {
        saveStateAndUpdateIndex(false);
      }
      updateDriveProgressNotification();

      ContentViewRegistry.mileageTaskUpdatesReady(this);

      // Only stop or setRunning(false) shortens this wait; trigger changes do not.
      sleep(1000);

      // should NEVER let the ref become null - this is failsafe if it happens
      if (MileageRecorderTask.currentTask == null) {
        // Restores the slot if it was cleared while this thread is still recording.
        MileageRecorderTask.currentTask = this;
        Syslog.e("fail safe - task lock is broken - current task==null while thread still running");
      }

    }

    // An outage still open at exit is counted up to now so the saved statistics include it.
    if (this.gpsFailureInProgress) {
      this.gpsFailCount++;
      this.gpsFailTimeTotal += getTimeNow() - this.gpsFailStartTime;
    }
  }

  /**
   * Takes the samples from the last prefTagKeepRunningAtWalkingSpeedTimePeriod seconds and asks
   * GpsAutoStarter for their bounding box size, using a kernel of 6 above 100 samples, 4 above 50,
   * otherwise 1; returns true when the size reaches the threshold.
   */
  private boolean displacedActive(float thresholdDistanceMiles) {
    int timeLimitSeconds = Prop.getInt(context, "prefTagKeepRunningAtWalkingSpeedTimePeriod");
    List<GpsData> list = this.gpsHistory.getMostRecentWindow(DateUtil.secondsToMillis(timeLimitSeconds));
    int kernelSize = list.size() > 100 ? 6 : (list.size() > 50 ? 4 : 1);
    double boundingSizeMiles = GpsAutoStarter.computeBoundingBoxSizeMiles(list, kernelSize, 0.0f, 100.0f);
    return boundingSizeMiles >= thresholdDistanceMiles;
  }

  /**
   * Tries to reuse the stop saved at the end of the previous drive as this drive's origin. The
   * stop is used only if it was used within 8 hours, has non-zero coordinates and lies within the
   * search radius of the first sample; an existing address with the same name is preferred, then
   * one within 300 of the stop. Failures are logged and leave the origin unset.
   */
  private void tryToMatchLastStopAddressWithCurrentStart(double searchRadiusInMiles) {

    try {
      File file = getLastStopFile();
      if (file.exists()) {
        PropertyData data = new PropertyData(file);
        AddressData lastStopData = new AddressData(data);
        long millis = System.currentTimeMillis() - lastStopData.getLastUsedDate();
        double lastStopLat = lastStopData.getLat();
        double lastStopLng = lastStopData.getLng();

        if (millis > DateUtil.hoursToMillis(8)) {
          Syslog.d("cant use last stop - time is too old " + millis + " ms");
        } else if (lastStopLat == 0 && lastStopLng == 0) {
          Syslog.d(
              "cant use last stop - lat/lng issue " + UserUtil.fCords(lastStopLat) + " " + UserUtil.fCords(lastStopLng));
        } else {
          double actualDist = Haversine.calculateRadiusMiles(lastStopLat, lastStopLng, originLat, originLng);

          if (actualDist > searchRadiusInMiles) {
            Syslog.d("cant use last stop - distance is too far from start "
                + UserUtil.formatDistanceText(context, actualDist));
          } else {
            AddressData existing;

            existing = AddressDataManager.lookupAddressByNameOrNull(context, lastStopData.getFormattedAddress());
            if (existing != null) {
              setOriginAddress(existing);
              Syslog.d("matched start to last stop by address name " + existing.getFormattedAddress());
            } else {
              existing = AddressDataManager.lookupAddressDistanceOrNull(context, lastStopLat, lastStopLng, 300.0);

              if (existing != null) {
                setOriginAddress(existing);
                Syslog.d("matched start last stop by lat-lng - now got " + existing.getFormattedAddress());
              } else {
                Syslog.d("cannot match start to last stop current lat/lng=("
                    + UserUtil.fCords(lastStopLat, lastStopLng) + ") to initial lat/lng=("
                    + UserUtil.fCords(originLat, originLng) + ")");
              }

            }
          }
        }

      } else {
        Syslog.d("last stop file does not exist " + file);
      }
    } catch (Exception e) {
      Syslog.e(e);
    }
  }

  /**
   * Updates usage only for addresses that have a file id; parking and toll are added only when no
   * origin was set yet. Also stops further origin tagging.
   */
  private void setOriginAddress(AddressData address) {

    if (address.getFileId() == null) {
      Syslog.fix("setOriginAddress missing address fileId - address must come from database");
    } else {
      AddressDataManager.updateUsageInfo(context, false, this.getEntryDate(), address);
    }

    if (this.originAddress == null) {
      this.parkingTotal += address.getParkingAmount();
      this.tollTotal += address.getTollAmount();
    }
    this.originAddress = address;
    this.tryToTagOriginAtStartOfTrip = false;
  }

  /**
   * Same as setOriginAddress but marked as an arrival at the current time.
   */
  private void setDestinationAddress(AddressData address) {

    if (address.getFileId() == null) {
      Syslog.fix("setDestinationAddress missing address fileId - address must come from database");
    } else {
      AddressDataManager.updateUsageInfo(context, true, getTimeNow(), address);
    }

    if (this.destinationAddress == null) {
      this.parkingTotal += address.getParkingAmount();
      this.tollTotal += address.getTollAmount();
    }
    this.destinationAddress = address;
  }

  public double getParkingTotal() {
    return this.parkingTotal;
  }

  public void setParkingTotal(double amount) {
    this.parkingTotal = amount;
  }

  /**
   * Tenths of km/h, truncated: 57.86 km/h becomes 578.
   */
  private static short normalizeSpeedKm(double speedKm) {
    double value = speedKm * 10;
    return (short) value;
  }

  /**
   * Example: a 50000 ms gap returns index 2, because 60000 is the first band above it; a gap above
   * every band returns the last index, 8.
   */
  private int getIndexForFailureAlert(long timeOffset) {
    for (int i = 0; i < gpsSoundAlertBands.length; i++) {
      if (gpsSoundAlertBands[i] > timeOffset) {
        return i;
      }
    }

    return gpsSoundAlertBands.length - 1;

  }

  public boolean isAutoClassifyDriveEnabled() {
    return autoClassifyDriveEnabled;
  }

  public void setAutoClassifyDriveEnabled(boolean enable) {
    this.autoClassifyDriveEnabled = enable;
  }

  /**
   * Ends the drive. It stops the loop, closes the log and GPS updates, and plays the stop notice.
   * Auto-started drives below the minimum GPS distance are deleted; any other drive gets its GPS
   * file staged, the vehicle odometer updated, origin and destination tagged, a category and rate,
   * a final save, a metric, a notification, an index update and a saved last stop. In every case
   * the UI registry, the auto starter end time and the wake lock release follow.
   */
  private void onDriveEnd() {

    // Cleared first so a concurrent sleep or caller sees the drive as stopped.
    setRunning(false);
    try {

      Syslog.i("Post Trip " + this.tripId + " ended obdMiles=" + UserUtil.formatDistanceText(context, this.obdDistance)
          + " gpsMiles=" + UserUtil.formatDistanceText(context, this.gpsDistance));

      if (this.logfile != null) {
        // Closed before the GPS file is reduced and staged below.
        this.logfile.close();
        this.logfile = null;
      }
    } catch (Exception ex) {
      Syslog.e(ex);
    }

    if (this.gpsReceiver != null) {
      LocationManager mgr2 = this.locationManager;
      if (mgr2 != null) {
        mgr2.removeUpdates(gpsReceiver);
      }
    }

    driveStopNotification();


    boolean deleteFlag = false;

    // Only auto-started drives can be dropped; the minimum is compared with GPS distance, not OBD
    // distance.
    if (this.bluetoothAutoStarter || this.gpsAutoStarter) {

      float minDistance = Prop.getFloat(context, "prefKeepMinGpsAutoMilesToRecord");
      if (this.gpsDistance < minDistance) {
        deleteFlag = true;

        try {
          Syslog.w("IGNORING DRIVE - recorded distance from " + this.trigger + " is "
              + UserUtil.formatDistanceText(context, this.gpsDistance) + " min distance is "
              + UserUtil.formatDistanceText(context, minDistance));

          DriveDataManager.deleteDriveFromTask(context, this.entryDate);
          ControlData.makeToast("canceled drive - distance was too short gpsDistance="
              + UserUtil.formatDistanceText(context, this.gpsDistance) + " needed at least "
              + UserUtil.formatDistanceText(context, minDistance));
        } catch (Exception e) {
          Syslog.e(e);
        }
      }

    }
    if (!deleteFlag) {

      try {
        GpsDataManager.reduceAndStageGpsFile(context, this.gpsObdFile);
      } catch (Exception e) {
        Syslog.e(e);
      }


      if (this.vehicle == null) {
        Syslog.i("There is no vehicle set - no updating vehicle");
      } else {

        if (this.updateVehicleProfileEnabled) {

          this.vehicle.setLastUsedDate(this.entryDate);
          // Example: odometer 45210.0 plus 12.4 legitimate miles stores 45222.4.
          this.vehicle.setOdometer(this.odometerStart + getLegitimateDistance());
          VehicleProfileManager.saveFile(this.context, this.vehicle);
        }
      }

      try {
        // Fallback when no origin was tagged during the drive; uses the first sample's position.
        if (this.originAddress == null) {
          setOriginAddressFromLocation();
        }
      } catch (Exception e) {
        Syslog.e(e);
      }

      try {

        if (this.destinationAddress == null) {
          // Online geocoding first: a resolved address that already exists by name becomes the
          // destination, and when geocoding fails an existing address near the last position is
          // tried.
          boolean useAddProSeek = Prop.getBoolean(context, "prefDriveUseOnlineGeoCoderFirst");
          if (useAddProSeek) {
            AddressData resolvedAddress = AddressDataManager.geoResolveOrNull(context, destLat, destLng);
            if (resolvedAddress != null) {
              AddressData lookedUpAddress =
                  AddressDataManager.lookupAddressByNameOrNull(context, resolvedAddress.getFormattedAddress());
              if (lookedUpAddress != null) {
                setDestinationAddress(lookedUpAddress);
              } else {
                // just add the address to the DB
                AddressDataManager.saveAddress(context, resolvedAddress);
              }
            } else {
              AddressData address = tagExistingLocationOrNull(POST_TRIP_DESTINATION, this.destLat, this.destLng);
              if (address != null) {
                setDestinationAddress(address);
              }
            }
          } else {

            // Offline order: an existing address near the last position, else a newly geocoded
            // one.
            AddressData address = tagExistingLocationOrNull(POST_TRIP_DESTINATION, this.destLat, this.destLng);
            if (address != null) {
              setDestinationAddress(address);
            } else {
              address = tagNewLocationOrNull(POST_TRIP_DESTINATION, this.destLat, this.destLng);
              if (address != null) {
                setDestinationAddress(address);
              }
            }

          }
        }
      } catch (Exception e) {
        Syslog.e(e);
      }

      try {

        // Rules run in the order from prefClassifierOrder and the first that matches wins: 0 uses
        // the destination's arrival category, 1 the origin's departure category, 2 a time-of-day
        // rule for the travel date. With no match the vehicle category is used when the trip is
        // still unclassified, and classificationRuleString records the rule that decided.
        if (this.autoClassifyDriveEnabled) {
          String str = Prop.getString(context, "prefClassifierOrder");
          // ClassifierOrder.order is passed as the default for the parsed order.
          int[] ruleOrder = StringUtil.getIntArrayFromString(str, ClassifierOrder.order);
          // rules in order that they want to be applied
          for (int ruleId : ruleOrder) {
            // if one of the rules set this to true then stop processing rules
            if (this.driveClassified) {
              break;
            }

            if (ruleId == 0) {
              // arrival rule - classification of the destination address
              if (this.destinationAddress != null && this.destinationAddress.isUseClassWhenArriving()) {

                this.tripCategory = TripCategoryEnum.fromString(this.destinationAddress.getCategory());

                Syslog.d(
                    CLASSIFIED_DRIVE + this.tripCategory + " using on arrival at " + this.destinationAddress.getFormattedAddress());
                this.driveClassified = true;
                this.classificationRuleString = "destination address";
              }
            } else if (ruleId == 1) {
              // departure rule - classification of the originating address
              if (this.originAddress != null && this.originAddress.isUseClassWhenDeparting()) {

                this.tripCategory = TripCategoryEnum.fromString(this.originAddress.getCategory());

                Syslog.d(CLASSIFIED_DRIVE + this.tripCategory + " using on departure from " + this.originAddress.getFormattedAddress());
                this.driveClassified = true;
                this.classificationRuleString = "originating address";
              }

            } else if (ruleId == 2) {
              // time of day rule
              TimeOfDayBasedRule rule = TimeOfDayBasedRuleManager.getTimeOfDayRule(
                  TimeOfDayBasedRuleManager.getDriveTimeOfDayFileName(context), this.travelDate);
              if (rule != null) {
                this.tripCategory = TripCategoryEnum.fromString(rule.getCategory());

                Syslog.d(CLASSIFIED_DRIVE + this.tripCategory + " using time based rule [" + rule.getName() + "]");
                this.driveClassified = true;
                this.classificationRuleString = "time of day rule";
              } else {
                Syslog.d("drive is remains classified");
              }
            }
          }


          // apply vehicle rules if exists
          if (!this.driveClassified) {
            if (TripCategoryEnum.isUnclassified(this.tripCategory)) {
              if (this.vehicle != null) {
                if (!TripCategoryEnum.isUnclassified(this.vehicle.getCategory())) {
                  this.tripCategory = TripCategoryEnum.fromString(this.vehicle.getCategory());

                  Syslog.d(CLASSIFIED_DRIVE + this.tripCategory + " using vehicle classification [" + this.vehicle.getVehicleName() + "]");

                }
              }
            }
            // Marked classified even when the vehicle has no category, keeping whatever category
            // the trip already had.
            this.driveClassified = true;
            this.classificationRuleString = "vehicle profile";
          }
        } else {
          // Auto-classification off keeps the category set through setTripCategory.
          this.driveClassified = true;
          this.classificationRuleString = "manual setting";
        }

      } catch (Exception e) {
        Syslog.e(e);
      }

      // lookup the mileage rate
      try {

        // Rate chosen by final category and travel date, so it must follow classification.
        this.rateInfo = MileageRateDataManager.getRegionDataRate(context, this.tripCategory, this.travelDate);

        if (this.rateInfo == null) {
          Syslog.w("Cannot find mileage rate for " + this.tripCategory + " " + DateUtil.formatDateAndTime(this.travelDate));
        }
      } catch (Exception e) {
        Syslog.e(e);
      }

      try {
        Syslog.i("Saved drive in ready to access mode " + this.tripCategory + " "
            + DateUtil.formatDateAndTime(this.travelDate) + " miles=" + getLegitimateDistance());
        // Built after classification and rate lookup so the saved record carries both.
        PropertyData data = createDataPropertyData();
        DriveDataManager.saveDriveWithWebSync(context, data);

        // Metric kind 1 for manual drives and 2 for automatic ones, with duration and GPS
        // distance.
        MetricManager.writeMetric(context, this.isManualTrigger() ? 1 : 2, getDuration(), this.gpsDistance);
        showDriveStopNotification();
        // Replaces the early index entry added in onDriveStart.
        DriveDataManager.mergeIndex(this.context, Collections.singletonList(new DriveIndexRecord(data)),
            MergeOperation.MODIFY);

        // save the last stop address here
        if (this.destinationAddress != null) {
          // Saved destination is what tryToMatchLastStopAddressWithCurrentStart reads when the
          // next drive starts.
          data = new PropertyData();
          this.destinationAddress.writeToProperty(data);
          data.writeToFile(getLastStopFile(), false, false);
        }

      } catch (Exception e) {
        Syslog.e(e);
      }
    }

    ContentViewRegistry.mileageTaskEnded(this);

    // need to know when the drive ended to keep it from restarting
    GpsAutoStarter.getInstance().setDriveEndTime(System.currentTimeMillis());

    // Released last so the device stays awake through the saves above.
    releaseWaitLock();
  }

  /**
   * Shows notification 6 pointing to the rate list when no rate table covers now, otherwise
   * cancels it; the fixed id makes repeated calls replace or clear the same notification.
   */
  public static void checkMileageTables(Context context) {
    // special case displaying missing mileage rate tables
    if (MileageRateDataManager.getTable(context, System.currentTimeMillis()) == null) {
      Syslog.w("no mileage rate data for the current year");
      NotificationHelper.showNotificationBigStyle(context, 6,
          MileageRateListViewActivity.class, "Mileage Rate Table", "Missing mileage rate data for the current year",
          "Mileage rate tables are missing that include today as a travel date. Install a mileage table. " + "Tap here to see whats installed.");
    } else {
      NotificationHelper.cancelNotification(context, 6);
    }

  }

  /**
   * With online geocoding preferred, an existing address of the same name wins and a new one is
   * set and saved; otherwise an existing address near the origin is tried, then a newly geocoded
   * one. Null results leave the origin unset.
   */
  private void setOriginAddressFromLocation() throws IOException {
    boolean useAddProSeek = Prop.getBoolean(context, "prefDriveUseOnlineGeoCoderFirst");
    if (useAddProSeek) {
      AddressData resolvedAddress = AddressDataManager.geoResolveOrNull(context, this.originLat, this.originLng);
      if (resolvedAddress != null) {
        AddressData lookedUpAddress =
            AddressDataManager.lookupAddressByNameOrNull(context, resolvedAddress.getFormattedAddress());
        if (lookedUpAddress != null) {
          setOriginAddress(lookedUpAddress);
        } else {
          // just add the address to the DB
          setOriginAddress(resolvedAddress);
          AddressDataManager.saveAddress(context, resolvedAddress);
        }
      }
    } else {
      AddressData address = tagExistingLocationOrNull(POST_TRIP_ORIGIN, this.originLat, this.originLng);
      if (address != null) {
        setOriginAddress(address);
      } else {
        address = tagNewLocationOrNull(POST_TRIP_ORIGIN, this.originLat, this.originLng);
        if (address != null) {
          setOriginAddress(address);
        }
      }
    }
  }

  /**
   * Summarizes the finished drive with its GPS distance, manual or automatic, plus a note when the
   * walking-speed monitor is on.
   */
  private void showDriveStopNotification() {

    try {
      KeepAliveMessenger messenger = getMessenger();

      if (messenger != null) {

        String format = UserUtil.formatDistanceText(context, this.gpsDistance);

        boolean isStillRunning = Prop.getBoolean(context, "prefTagKeepRunningAtWalkingSpeed");

        String expandedText;
        String tickerMessage;

        if (this.manualTrigger) {
          expandedText = "manually recorded " + format;
          tickerMessage = "MilesforTax: manually recorded " + format;
        } else {
          expandedText = "automatically recorded " + format;
          tickerMessage = "MilesforTax: automatically recorded " + format;
        }


        if (isStillRunning) {
          expandedText = expandedText + " slow traffic monitor enabled";
        }


        messenger.sendMessage(expandedText, tickerMessage, DriveListViewActivity.class);
        
      }
    } catch (Exception e) {
      Syslog.e(e);
    }

  }

  /**
   * Stored under the app files directory, so it survives between drives.
   */
  private File getLastStopFile() {
    return new File(this.context.getFilesDir(), "config/last_stop_address.json");
  }

  /**
   * Snapshot of the whole drive as a property record; called for every save, the early index entry
   * and the final save, so it must reflect any state in progress.
   */
  private PropertyData createDataPropertyData() {
    PropertyData data = new PropertyData();

    data.setString("note", this.note);
    data.setString("category", this.tripCategory.name());
    data.setProperty("classificationRule", this.classificationRuleString);

    data.setString("businessId", this.businessId);
    data.setString("tripId", tripId);

    data.setString("source", source);
    data.setString("trigger", trigger);

    data.setProperty("travelDate", this.travelDate);
    data.setProperty("entryDate", this.entryDate);

    data.setProperty("duration", getDuration());

    data.setProperty("gpsAutoStarter", this.gpsAutoStarter);
    data.setProperty("bluetoothAutoStarter", this.bluetoothAutoStarter);
    data.setProperty("manualStart", this.manualTrigger);

    data.setString("fileName", DriveDataManager.makeFileNameFromEntryDate(this.entryDate));

    data.setDoubleP1("manDistance", this.getLegitimateDistance());

    // Example: 12.4 miles at a rate of 0.67 gives an estimate of 8.308, written both as estValue
    // and mileage.
    if (this.rateInfo != null) {
      data.setProperty("regionCode", this.rateInfo.getRegionCode());
      double milesTraveledMillage = getLegitimateDistance();
      double manRate = this.rateInfo.getRate();
      double estimate = milesTraveledMillage * manRate;
      data.setMileageRate("mileageRate", manRate);
      data.setCurrency("estValue", estimate);
      data.setCurrency("mileage", estimate);
      data.setString("currencyCode", this.rateInfo.getCurrencyCode());
    }

    // Address text is written only when prefTagGpsWithFormattedAddress is on; coordinates below
    // are always written.
    if (Prop.getBoolean(context, "prefTagGpsWithFormattedAddress")) {
      if (originAddress != null) {

        data.setString("origin", originAddress.getFormattedAddress());
      }
      if (destinationAddress != null) {
        data.setString("destination", destinationAddress.getFormattedAddress());
      }
    }

    data.setDoubleP6("originLat", originLat);
    data.setDoubleP6("originLng", originLng);
    data.setDoubleP6("destLat", destLat);
    data.setDoubleP6("destLng", destLng);

    data.setString("vin", vin);
    data.setProperty("vehicleName", vehicleName);

    double odoStart = odometerStart;
    // Stop reading derived from start plus legitimate distance, consistent with getOdometerStop.
    double odoStop = getOdometerStop();
    data.setDoubleP1("odometerStart", odoStart);
    data.setDoubleP1("odometerStop", odoStop);

    data.setDoublePMiles("gpsDistance", this.gpsDistance);
    data.setDoublePMiles("obdDistance", this.obdDistance);

    data.setDoublePMiles("manDistance", UserUtil.getLegitimateDistance(0.0, this.gpsDistance, this.obdDistance));

    data.setDoubleP6("minLat", this.minLat);
    data.setDoubleP6("maxLat", this.maxLat);
    data.setDoubleP6("minLng", this.minLng);
    data.setDoubleP6("maxLng", this.maxLng);

    data.setProperty("gpsReadCount", this.gpsReadCount);
    data.setProperty("gpsStartTime", this.gpsStartTime);
    data.setProperty("gpsFailCount", this.gpsFailCount);
    data.setProperty("gpsFailTimeTotal", this.gpsFailTimeTotal);
    // GPS stop time is recorded only when a GPS receiver exists.
    if (this.gpsReceiver != null) {
      data.setProperty("gpsStopTime", this.lastGpsReceiveTime);
    }

    data.setProperty("obdReadCount", this.obdReadCount);
    data.setProperty("obdStartTime", this.obdStartTime);
    data.setProperty("obdStopTime", this.obdLastReportTime);
    data.setProperty("obdStart", this.obdInitialReadingKm);
    data.setProperty("obdStop", this.obdCurrentReadingKm);

    data.setProperty("mileageReviewDate", 0);
    data.setProperty("mileageChangedDate", 0);

    data.setCurrency("parkingTotal", this.parkingTotal);
    data.setCurrency("tollTotal", this.tollTotal);

    data.setProperty("rateLocked", rateLocked);

    // Adds device details, then licence state, to every saved record.
    ControlData.addDeviceInfoForDrive(data);

    data.setProperty("subscribed", LicenseManager.isSubscribed());
    data.setProperty("productSku", LicenseManager.getSubscribedProductSku());
    data.setProperty("subscribed.productSerialNo", LicenseManager.getLicenseSerialNumber());

    return data;
  }

  /**
   * Finds a stored address within 300 of the point; 0,0 is treated as no fix because the
   * coordinates stay 0 until a sample arrives.
   */
  private AddressData tagExistingLocationOrNull(String label, double lat, double lng) {
    if (lat == 0.0 && lng == 0.0) {
      Syslog.w(label + " Address is not tagged lat==0 lnt==0");
      return null;
    } else {
      AddressData data = AddressDataManager.lookupAddressDistanceOrNull(context, lat, lng, 300.0);
      if (data != null) {

        Syslog.d("found existing address " + label + " " + fCords(lat) + " " + fCords(lng) + " ["
            + data.getFormattedAddress() + "] classification=" + data.getCategory());

        return data;
      } else {
        Syslog.d("existing address " + label + " " + fCords(lat) + " " + fCords(lng) + " not found in database");
      }
    }
    return null;
  }

  private static String fCords(double lat) {
    return UserUtil.fCords(lat);
  }

  /**
   * Geocodes the point into a new address, classifies it and saves it. A name already stored is
   * reused instead; its bounding box grows to include the point only when a trial copy shows the
   * grown diagonal stays under 0.2. In test mode, or when geocoding fails, it returns null.
   */
  private AddressData tagNewLocationOrNull(String label, double lat, double lng) {

    if (lat == 0.0 && lng == 0.0) {
      Syslog.w(label + " Address is not tagged lat==0 lnt==0");
      return null;
    } else if (testSystemResource != null) {
      Syslog.d("in test mode not calling geocoder");
      return null;
    } else {

      AddressData resolvedAddress = AddressDataManager.geoResolveOrNull(context, lat, lng);
      if (resolvedAddress != null) {

        AddressData dup = AddressDataManager.lookupAddressByNameOrNull(context, resolvedAddress.getFormattedAddress());
        if (dup != null) {
          Syslog.w(label + " new address matches an existing address name, so using that instead [" + dup + "] ");

          if (dup.isBoundingBoxZero()) {
            dup.initBoundingBox();
          }

          // only grow the existing address if it stays small
          AddressData temp = new AddressData();
          // The trial copy tests the growth without changing the stored address.
          temp.copyBoundingBox(dup);
          temp.resizeBoundingBox(lat, lng);
          double addressDiagonalSize = temp.getAddressDiagonalSize();
          if (addressDiagonalSize < 0.2) {
            dup.resizeBoundingBox(lat, lng);
            Syslog.w("Expanding existing address - new addressDiagonalSize="
                + UserUtil.formatDistanceText(true, addressDiagonalSize));
          }

          return dup;
        }

        // if the task has a manual classification then use that
        if (!TripCategoryEnum.isUnclassified(this.manualCategory)) {

          // The user's manual category takes precedence over the vehicle category for new
          // addresses.
          classifyNewAddress(resolvedAddress, this.manualCategory.name());
          Syslog.i(label + ":new address classified from trip " + this.tripCategory + " "
              + resolvedAddress.getFormattedAddress());
        } else {
          // otherwise if the vehicle is tagged with a category... use that
          if (this.vehicle != null && !TripCategoryEnum.isUnclassified(this.vehicle.getCategory())) {
            classifyNewAddress(resolvedAddress, this.vehicle.getCategory());
          } else {
            Syslog.i(label + ":new address is unclassified - no rules match");

            // No category found, so the address is saved as Unclassified.
            resolvedAddress.setCategory(TripCategoryEnum.Unclassified.name());
          }
        }

        try {
          AddressDataManager.saveAddress(this.context, resolvedAddress);
        } catch (IOException e1) {
          Syslog.e(e1);
        }

        return resolvedAddress;

      } else {
        Syslog.e(label + ":cannot tag new location " + UserUtil.fCords(lat), " " + UserUtil.fCords(lng));
        return null;
      }
    }
  }

  /**
   * Sets the category and both usage flags, so the arrival and departure rules in onDriveEnd apply
   * this address's category on later drives.
   */
  private void classifyNewAddress(AddressData address, String category) {

    address.setCategory(category);

    // use the category when arriving at or departing from this address
    address.setUseClassWhenArriving(true);
    address.setUseClassWhenDeparting(true);
  }

  public final String getNote() {
    return this.note;
  }

  public final void setNote(String string) {
    this.note = string;
  }

  public final double getGpsDistance() {
    return gpsDistance;
  }

  public final long getStartTime() {
    return this.travelDate;
  }

  public final double getOdometerStart() {
    return this.odometerStart;
  }

  /**
   * Derived each time, so it follows distance changes during the drive.
   */
  public final double getOdometerStop() {
    double odoStop = this.odometerStart + getLegitimateDistance();
    return odoStop;
  }

  public void setOdometerStart(double odometerStart) {
    this.odometerStart = odometerStart;
  }

  /**
   * Back-solves the start: a stop of 45230.0 with 12.4 miles sets the start to 45217.6.
   */
  public void setOdometerStop(double odometerStop) {
    this.odometerStart = odometerStop - getLegitimateDistance();
  }

  /**
   * Clamps to 30000 through 3600000 ms: 10000 becomes 30000 and 5400000 becomes 3600000.
   */
  public final void setDriveConclusionTimeOutForUnclassifiedAddressMs(long millis) {
    if (millis < 30000) {
      Syslog.w("restraining value of driveConclusionTimeOutForUnclassifiedAddressMs - value too low " + millis
          + " limited to " + MIN_CONCLUSION_TIMEOUT + " ms");
      this.driveConclusionTimeOutForUnclassifiedAddressMs = MIN_CONCLUSION_TIMEOUT;
    } else if (millis > MAX_CONCLUSION_TIMEOUT) {
      Syslog
          .w("restraining value of driveConclusionTimeOutForUnclassifiedAddressMs - value is too high " + millis + "limited to " + MAX_CONCLUSION_TIMEOUT + " ms");
      this.driveConclusionTimeOutForUnclassifiedAddressMs = MAX_CONCLUSION_TIMEOUT;
    } else {
      this.driveConclusionTimeOutForUnclassifiedAddressMs = millis;
      Syslog.d(
          "setting driveConclusionTimeOutForUnclassifiedAddressMs to " + this.driveConclusionTimeOutForUnclassifiedAddressMs + " ms");
    }

    // we have to keep these up to date for this to work correctly
    clearStopTrigger();
  }

  /**
   * Same clamping as the unclassified setter, for stops inside a classified address.
   */
  public final void setDriveConclusionTimeOutForClassifiedAddressMs(long millis) {
    if (millis < MIN_CONCLUSION_TIMEOUT) {
      Syslog.w("restraining value of driveConclusionTimeOutForClassifiedAddressMs - value too low " + millis
          + " limited to " + MIN_CONCLUSION_TIMEOUT + " ms");
      this.driveConclusionTimeOutForClassifiedAddressMs = MIN_CONCLUSION_TIMEOUT;
    } else if (millis > MAX_CONCLUSION_TIMEOUT) {
      Syslog
          .w("restraining value of driveConclusionTimeOutForClassifiedAddressMs - value is too high " + millis + "limited to " + MAX_CONCLUSION_TIMEOUT + " ms");
      this.driveConclusionTimeOutForClassifiedAddressMs = MAX_CONCLUSION_TIMEOUT;
    } else {
      this.driveConclusionTimeOutForClassifiedAddressMs = millis;
      Syslog.d(
          "setting driveConclusionTimeOutForUnclassifiedAddressMs to " + this.driveConclusionTimeOutForClassifiedAddressMs + " ms");
    }

    // we have to keep these up to date for this to work correctly
    clearStopTrigger();
  }

  public final String getTrigger() {
    return this.trigger;
  }

  /**
   * Example: stop times 10:40 and 10:05 with a travel date of 10:00 give 40 minutes.
   */
  public final long getDuration() {
    long latest = Math.max(this.gpsDriveStopTime, this.obdDriveStopTime);
    return latest - this.travelDate;
  }

  public final boolean isStopTriggerActive() {
    return this.stopTriggerActive;
  }

  public long getConclusionTimeOut() {
    return this.conclusionTimeOut;
  }

  public final long getPendingSeconds() {
    return this.pendingSecondsToExit;
  }

  /**
   * Sends a progress update at most every 15000 ms while progress notifications are enabled,
   * showing OBD distance when positive.
   */
  private void updateDriveProgressNotification() {
    if (context != null) {
      if (ControlData.isDisplayTripUpdateNotificationEnabled()) {

        long now = getTimeNow();
        if (now - this.lastNotificationUpdate > 15000) {

          this.lastNotificationUpdate = now;

          KeepAliveMessenger messenger = getMessenger();

          if (messenger != null) {
            String notificationTickerText = "Drive started: " + DateUtil.formatTimeAPMOnly(getStartTime())
                + ", recording - " + UserUtil.formatDistanceText(this.context, getGpsOrOdbDistance());
            messenger.sendMessage(notificationTickerText, "", DriveInProgressActivity.class);
          }
        }
      }
    }

  }

  /**
   * Only the source and trigger that started the drive may cancel its countdown. A reconnect
   * within 20 seconds of an armed trigger counts as unstable, and the alert fires exactly on the
   * fifth such reconnect. Returns whether an armed trigger was cleared.
   */
  public boolean clearBluetoothStopTrigger(String sourceName, String trigger) {

    if (!StringUtil.stringEquals(sourceName, this.source) || !StringUtil.stringEquals(trigger, this.trigger)) {
      Syslog.i("Source=" + sourceName + " trigger=" + trigger + " did not initiate the task - trigger ignored"
          + trigger);

    } else {

      long now = getTimeNow();

      // repeated reconnects shortly after a stop trigger indicate an unstable device
      if (this.stopTriggerActive && (now - this.stopTriggerEventTime) < DateUtil.secondsToMillis(20)) {
        this.cancelTriggerCount++;
        if (this.cancelTriggerCount == 5) {
          Syslog.w("Bluetooth flapping source=[" + source + "] trigger=[" + trigger + "]");
          String title = "MilesforTax Bluetooth Issue";
          String msg = "Bluetooth device is unstable. Excessive connect/disconnects"
              + " - check help for unstable connect/disconnect" + " bluetooth device" + "\n[ " + trigger + " ]";
          showPupUpAlert(title, msg);
          msg = "The bluetooth device set to start this drive is unstable connect/disconnect please check device and reset";
          doErrorNotification("Bluetooth Issue", msg, null);
        }
      }
      return clearStopTrigger();
    }

    return false;
  }

  /**
   * Returns true only when it arms a trigger that was not already armed.
   */
  public boolean triggerStopEvent(String sourceName, String trigger) {
    if (StringUtil.stringEquals(sourceName, this.source) && StringUtil.stringEquals(trigger, this.trigger)) {
      if (isStopTriggerActive()) {
        Syslog.i("trigger stop was already active " + trigger);
      } else {
        return triggerStopEvent();
      }
    } else {
      Syslog.i("Source=" + sourceName + " trigger=" + trigger + " did not initiate the task - trigger stop ignored"
          + trigger);
    }

    return false;
  }

  public boolean clearStopTrigger(String sourceName, String trigger) {
    // The trigger name is compared without case here, unlike the other two source-matching
    // methods.
    if (StringUtil.stringEquals(sourceName, this.source) && StringUtil.equalsIgnoreCase(trigger, this.trigger)) {
      return clearStopTrigger();
    } else {
      Syslog.i("Source=" + sourceName + " trigger=" + trigger + " did not initiate the task - ignored");
    }

    return false;
  }

  /**
   * Returns whether a trigger was armed; the event time is reset in either case only when it was.
   */
  public boolean clearStopTrigger() {
    synchronized (driveLock) {
      if (this.stopTriggerActive) {
        this.stopTriggerActive = false;
        this.stopTriggerEventTime = getTimeNow();
        Syslog.d("clearStopTrigger=" + this.trigger);
        return true;
      }
    }
    return false;
  }

  public int getCancelTriggerCount() {
    return this.cancelTriggerCount;
  }

  /**
   * Picks the timeout for the current position, arms the countdown from now and always returns
   * true; a trigger that is already armed is restarted.
   */
  public boolean triggerStopEvent() {

    synchronized (driveLock) {
      Syslog.d("triggerStopEvent=" + this.trigger);
      updateCurrentDriveConclusionTimeOut();
      this.stopTriggerActive = true;
      this.stopTriggerEventTime = getTimeNow();

      driveLock.notifyAll();
    }
    return true;
  }

  /**
   * Picks the conclusion timeout depending on whether the current position is inside a classified address.
   */
  private void updateCurrentDriveConclusionTimeOut() {
    // Equal timeouts need no address lookup.
    if (this.driveConclusionTimeOutForUnclassifiedAddressMs == this.driveConclusionTimeOutForClassifiedAddressMs) {
      this.conclusionTimeOut = this.driveConclusionTimeOutForUnclassifiedAddressMs;
      Syslog.i("setting conclusion time out from unknown address to " + this.conclusionTimeOut
          + " ms - similar values");
    } else {
      // Uses the latest GPS position to find an enclosing address.
      AddressData address = AddressDataManager.findAddressInsideOrNull(context, gpsLat, gpsLng);

      if (address == null) {
        this.conclusionTimeOut = this.driveConclusionTimeOutForUnclassifiedAddressMs;
        Syslog.i("setting conclusion time out from unknown address to " + this.conclusionTimeOut + " ms "
            + UserUtil.fCords(gpsLat, gpsLng));
      } else if (TripCategoryEnum.fromString(address.getCategory()) == TripCategoryEnum.Unclassified) {
        this.conclusionTimeOut = this.driveConclusionTimeOutForUnclassifiedAddressMs;
        Syslog.i("setting conclusion time out from unclassified known address to " + this.conclusionTimeOut
            + " ms [" + address.getFormattedAddress() + "]");
      } else {
        this.conclusionTimeOut = this.driveConclusionTimeOutForClassifiedAddressMs;
        Syslog.i("setting conclusion time out from classified " + address.getCategory() + " known address to "
            + this.conclusionTimeOut + " ms [" + address.getFormattedAddress() + "]");
      }
    }

    // Floor of 30000 ms for the chosen timeout.
    if (this.conclusionTimeOut < 30000) {
      this.conclusionTimeOut = 30000;
    }

  }

  /**
   * Sets all three timeouts directly, bypassing the 30000 ms floor, and arms the trigger.
   */
  public boolean triggerStopEventTest(int timeOutMillis) {
    synchronized (driveLock) {
      Syslog.d("triggerStopEventFromTestMethod=" + timeOutMillis + " ms");
      this.stopTriggerActive = true;
      this.driveConclusionTimeOutForClassifiedAddressMs = timeOutMillis;
      this.driveConclusionTimeOutForUnclassifiedAddressMs = timeOutMillis;
      this.conclusionTimeOut = timeOutMillis;
      this.stopTriggerEventTime = getTimeNow();
      driveLock.notifyAll();
    }
    return true;

  }

  /**
   * Increase the time out that protects the drive after it stops.
   *
   * @param timeOutMillis
   */
  public void increaseDriveConclusionTimeOut(long timeOutMillis) {

    // Restarts the countdown time and extends both timeouts, clamped to one hour. The setters
    // clear an armed trigger, so the countdown continues only after the loop arms it again.
    synchronized (driveLock) {
      this.stopTriggerEventTime = getTimeNow();
      setDriveConclusionTimeOutForUnclassifiedAddressMs(this.driveConclusionTimeOutForUnclassifiedAddressMs + timeOutMillis);
      setDriveConclusionTimeOutForClassifiedAddressMs(this.driveConclusionTimeOutForClassifiedAddressMs + timeOutMillis);
      updateCurrentDriveConclusionTimeOut();
      driveLock.notifyAll();
    }

  }

  /**
   * Reload the timeouts from the settings.
   */
  public void resetDriveConclusionTimeOut() {

    // Reloads both timeouts from preferences and rechooses the active one from the current
    // position.
    synchronized (driveLock) {
      this.stopTriggerEventTime = getTimeNow();
      loadConclusionSettings();
      updateCurrentDriveConclusionTimeOut();
      driveLock.notifyAll();
    }

  }

  public void clearLastKnown() {
    // The next sample starts a new distance chain without adding the gap.
    this.lastKnown = null;
    Syslog.w("cleared last know gps location from UI called");
  }

  public String getVin() {
    return vin;
  }

  public final void setVin(String string) {
    Syslog.i("setting vin to " + string);

    this.vin = string;
  }

  /**
   * This is what will be recorded in Table
   * 
   * @return
   */
  public double getLegitimateDistance() {
    // OBD distance wins when available
    if (this.obdDistance > 0.0) {
      // Used for the odometer stop, the rate estimate and the manDistance field.
      return this.obdDistance;
    } else {
      return this.gpsDistance;
    }
  }

  /**
   * This is what the UI displays
   * 
   * @return
   */
  private double getGpsOrOdbDistance() {

    // OBD distance wins when available
    if (this.obdDistance > 0.0) {
      return this.obdDistance;
    } else {
      return this.gpsDistance;
    }
  }

  /**
   * Larger of the two distances, unlike getLegitimateDistance, which prefers OBD.
   */
  public final double getDistanceTraveledMiles() {
    return Math.max(obdDistance, gpsDistance);
  }

  /**
   * Delivers each fix, on the main looper, to processGpsSample wrapped with its receive time.
   */
  private final class GpsLocationListener extends GpsLocationAdaptor {
    GpsLocationListener(String className) {
      super(className);
    }

    @Override
    public void onLocationChanged(Location location) {
      // Uses the wall clock rather than getTimeNow, so test clocks do not apply to live fixes.
      GpsData sample = new GpsData(location, System.currentTimeMillis());
      processGpsSample(sample);
    }
  }

  /**
   * Process the sample exposed so it can be called from code
   * 
   * @param sample
   */
  public void processGpsSample(GpsData sample) {

    // History and queue are updated together under the gpsHistory monitor.
    synchronized (gpsHistory) {
      gpsHistory.put(sample);
      gpsQueue.put(sample);
    }

    this.dataSampleAdded = true;

    // Receive time read by the outage check in doInBackground.
    this.lastGpsReceiveTime = getTimeNow();

    this.gpsReadCount++;

    this.gpsLat = sample.getLat();
    this.gpsLng = sample.getLng();

    // The first sample seeds origin and bounding box and may try to match the previous drive's
    // last stop.
    if (!this.hasGpsBoundingBoxInit) {
      this.hasGpsBoundingBoxInit = true;

      this.originLat = this.gpsLat;
      this.originLng = this.gpsLng;

      this.minLat = this.gpsLat;
      this.minLng = this.gpsLng;

      this.maxLat = this.gpsLat;
      this.maxLng = this.gpsLng;

      String startAddressMethod = Prop.getString(context, "prefAutoStartLocation");
      if (lastStopString.equalsIgnoreCase(startAddressMethod)) {
        // Last-stop search radius of 0.1 miles for lastStop and 0.2 miles for lastStop2.
        tryToMatchLastStopAddressWithCurrentStart(0.1);
      } else if (lastStop200String.equalsIgnoreCase(startAddressMethod)) {
        tryToMatchLastStopAddressWithCurrentStart(0.2);
      } else {
        Syslog.d("starting address will be set from drive buffer");
      }

    } else {
      // A value above the maximum cannot also be below the minimum, so a single else-if per axis
      // is enough.
      if (this.gpsLat > this.maxLat) {
        this.maxLat = this.gpsLat;
      } else if (this.gpsLat < this.minLat) {
        this.minLat = this.gpsLat;
      }

      if (this.gpsLng > this.maxLng) {
        this.maxLng = this.gpsLng;
      } else if (this.gpsLng < this.minLng) {
        this.minLng = this.gpsLng;
      }
    }

    // Destination follows every sample, including ones rejected below for speed.
    this.destLat = this.gpsLat;
    this.destLng = this.gpsLng;

    this.gpsAccuracyMeters = sample.getAccuracy();
    this.gpsSpeedKm = sample.getSpeedKm();
    this.gpsSpeedMph = sample.getSpeedMph();

    // Driving speed refreshes the idle clock and cancels an armed countdown.
    if (this.gpsSpeedMph >= this.gpsIdleSpeedLimitMph) {
      this.gpsAboveIdleSpeedThresholdTime = this.lastGpsReceiveTime;

      if (this.stopTriggerActive) {
        Syslog.d("clearing active stop trigger because Gps measured speed is "
            + UserUtil.formatDistanceText(context, this.gpsSpeedMph));
        clearStopTrigger();
      }
    }

    // calculate distance traveled since the last accepted sample
    if (this.lastKnown != null) {

      double distance = this.lastKnown.calculateRadiusMiles(sample);

      double withinSeconds = (sample.time - this.lastKnown.time) / 1000.0;
      if (withinSeconds < 1.0) {
        // Gaps under one second count as one second, so near-simultaneous fixes still get a 0.0833
        // mile allowance.
        withinSeconds = 1.0;
      }

      // 300 mph = 0.083 miles/second
      if (distance > MAX_SPEED_MPH / 3600 * withinSeconds) {

        double actualMph = distance / withinSeconds * 3600.0;

        Syslog.e("Skipping sample as the distance changed is " + UserUtil.formatDistanceText(true, distance) + " in "
            + String.format(Locale.US, "%.2f", withinSeconds) + " seconds or " + String
            .format(Locale.US, "%.2f", actualMph) + " mph (> " +  MAX_SPEED_MPH+" mph)");
        Syslog.e("last known: " + this.lastKnown);
        Syslog.e("current   : " + sample);

        // The rejected sample becomes the new base, so the jump itself is never added.
        this.lastKnown = sample;
        return;
      } 

      if (distance > minDistanceTolerance) {
        this.gpsDistance += distance;
        this.lastKnown = sample;
        this.dataSampleAdded = true;
      }
    } else {
      this.lastKnown = sample;
    }
  }

  public void setGpsIdleSpeedLimitMph(float limitMph) {
    this.gpsIdleSpeedLimitMph = limitMph;
  }

  public TripCategoryEnum getTripCategory() {
    return this.tripCategory;
  }

  /**
   * Also recorded as manualCategory, which classifies new addresses tagged during this drive.
   */
  public void setTripCategory(TripCategoryEnum category) {
    this.tripCategory = category;
    this.manualCategory = category;
  }

  public void setTravelDate(long travelDate) {
    this.travelDate = travelDate;
  }

  public VehicleProfileRecord getVehicle() {
    return this.vehicle;
  }

  public String getTripId() {
    return this.tripId;
  }

  public long getEntryDate() {
    return this.entryDate;
  }

  /**
   * True while a task is seated, including during its start handshake and end processing.
   */
  public static boolean isDriving() {
    return MileageRecorderTask.currentTask != null;
  }

  public static boolean isNotDriving() {
    return MileageRecorderTask.currentTask == null;
  }

  public static MileageRecorderTask getTask() {
    return currentTask;
  }

  /**
   * Travel date plus getDuration, so it moves while the drive is still active.
   */
  public long getTravelEndTime() {
    return this.travelDate + getDuration();
  }

  public void setBusinessId(String businessId) {
    this.businessId = businessId;
  }

  public boolean isBluetoothTask() {
    return this.bluetoothTask;
  }

  public void setBluetoothTask(boolean b) {
    this.bluetoothTask = b;
  }

  public String getProgressInfo() {
    return progressInfo;
  }

  public void setGpsDistance(double gpsDistance) {
    this.gpsDistance = gpsDistance;
  }

  public void setGpsAutoStarter(boolean flag) {
    this.gpsAutoStarter = flag;
  }

  public void setBluetoothAutoStarter(boolean flag) {
    this.bluetoothAutoStarter = flag;
  }

  public void setTollTotal(double tollTotal) {
    this.tollTotal = tollTotal;
  }

  public double getTollTotal() {
    return this.tollTotal;
  }

  public void setMileageRate(double mileageRate) {
    this.mileageRate = mileageRate;
  }

  public double getMileageRate() {
    return this.mileageRate;
  }

  public void setMileageEstimate(double amount) {
    this.mileageEstimate = amount;
  }

  public double getMileageEstimate() {
    return this.mileageEstimate;
  }

  public void setRateLocked(boolean rateLocked) {
    this.rateLocked = rateLocked;
  }

  /**
   * Values are read as milliseconds and clamped by the setters; each setter also clears an armed
   * trigger.
   */
  public void loadConclusionSettings() {
    // use delay at address
    setDriveConclusionTimeOutForClassifiedAddressMs(
        Prop.getInt(this.context, "prefDriveConclusionTimeoutAtAddress"));

    setDriveConclusionTimeOutForUnclassifiedAddressMs(Prop.getInt(this.context, "prefDriveConclusionTimeout"));

  }

  public double getObdDistance() {
    return obdDistance;

  }

  /**
   * Requires both a driver and a live connection.
   */
  public boolean isObdEnabled() {
    return this.obdDriver != null && this.obdDriver.isConnected();
  }

  public String getSource() {
    return source;
  }

  public GpsDataBuffer getGpsHistory() {
    return this.gpsHistory;
  }

  public GpsDataQueue getGpsQueue() {
    return gpsQueue;
  }

  public boolean isUpdateVehicleProfileEnabled() {
    return updateVehicleProfileEnabled;
  }

  public void setUpdateVehicleProfileEnabled(boolean updateVehicleProfileEnabled) {
    this.updateVehicleProfileEnabled = updateVehicleProfileEnabled;
  }

  public void setGpsIdleTimeLimitMs(long timeMs) {
    Syslog.d("Setting gpsIdleTimeLimitMs to " + timeMs + " ms");
    this.gpsIdleTimeLimitMs = timeMs;
  }

  public long getGpsIdleTimeLimitMs() {
    return this.gpsIdleTimeLimitMs;
  }

  /**
   * Absolute difference, used for the distance save threshold.
   */
  private double absDiff(double a, double b) {
    double v = a - b;
    if (v < 0) {
      v = -v;
    }
    return v;
  }

  public void resetTriggerTime() {
  }
}
