/*
 * Shows the live state of the drive being recorded and lets the user edit its vehicle, category,
 * odometers, parking, tolls and note. onCreate reads the shared MileageRecorderTask and wires
 * listeners so that each edit starts or extends a TimingThread countdown. While that thread
 * exists, mileageTaskUpdatesReady leaves the heading and both odometers alone, so typed values are
 * not overwritten. When the countdown runs out or is cancelled, timerCompleted writes the screen
 * back into the task through updateTaskFromScreen. Static helpers build the intents that open this
 * screen, one of them with the flag that turns on normal back navigation.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.support.DriveDurationEdit;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveMoneyTextEdit;
import com.solvenix.support.EditDriveNoteEditText;
import com.solvenix.support.EditDriveOdometerDisplay;
import com.solvenix.support.EditDriveVehicleSelector;
import com.solvenix.support.MileageDisplay;
import com.solvenix.support.PreferenceView;
import com.solvenix.support.SwitchPreferenceView;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

/**
 * Activity used to display the current trip stats
 * 
 */
@ContentView(R.layout.activity_drive_in_progress)
@UIEIgnored
public class DriveInProgressActivity extends ContentViewActivity {
   private TextView screenHeading;
   private MileageDisplay gpsDistance;
   private MileageDisplay obdDistance;
   private EditDriveVehicleSelector vehicleSelector;
   private EditDriveOdometerDisplay odometerStop;
   private EditDriveOdometerDisplay odometerStart;
   private TableRow tripInProgressObdDistanceRow;
   private DriveDurationEdit duration;
   private CheckBox autoClassifyDriveCheckBox;
   private CheckBox editDataCheckbox;
   private ProgressBar timeLeftToEditProgressBar;
   /**
    * Non-null only while an edit countdown runs; mileageTaskUpdatesReady tests it to decide
    * whether to refresh the heading and odometers. It is read and replaced under the activity's
    * monitor in resetCountDownTimer, cancelEditTimer and the thread's own exit.
    */
   private TimingThread timingThread;
   private EditDriveClassificationSelector driveClassificationSelector;
   private SwitchPreferenceView showDriveInProgress;
   private EditDriveMoneyTextEdit parking;
   private EditDriveMoneyTextEdit tolls;
   private EditDriveNoteEditText driveNote;
   /**
    * Intent extra key read by onBackPressed and mileageTaskEnded to choose between a normal back
    * step and returning to the main activity; only createIntentEnableBack sets it true.
    */
   private static final String ENABLE_BACK = "enableBack";
   /**
    * Length in milliseconds of the edit countdown: 25 seconds without an edit before the screen
    * values are written to the task.
    */
   private final int SCREEN_IDLE_TIME = 25000;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_drive_in_progress);

      // find screen widgets
      screenHeading = (TextView) findViewById(R.id.formHeading);
      timeLeftToEditProgressBar = (ProgressBar) findViewById(R.id.tripInProgressTimeRemainingOnEdit);

      obdDistance = (MileageDisplay) findViewById(R.id.tripInProgressObdDistance);
      gpsDistance = (MileageDisplay) findViewById(R.id.tripInProgressGpsDistance);
      odometerStop = (EditDriveOdometerDisplay) findViewById(R.id.odometerCurrent);
      odometerStart = (EditDriveOdometerDisplay) findViewById(R.id.odometerStart);

      autoClassifyDriveCheckBox = (CheckBox) findViewById(R.id.tripInProgressAutoClassifyDriveCheckBox);
      editDataCheckbox = (CheckBox) findViewById(R.id.tripInProgressEditCurrentCheckBox);
      duration = (DriveDurationEdit) findViewById(R.id.tripInProgressDuration);

      tripInProgressObdDistanceRow = (TableRow) findViewById(R.id.tripInProgressObdDistanceRow);
      driveClassificationSelector = (EditDriveClassificationSelector) findViewById(R.id.tripInProgressCategoryRadioGroup);
      showDriveInProgress = (SwitchPreferenceView) findViewById(R.id.prefStartAppWithDriveInProgressScreen);
      vehicleSelector = (EditDriveVehicleSelector) findViewById(R.id.tripInProgressVehicleChooser);
      parking = (EditDriveMoneyTextEdit) findViewById(R.id.activity_drive_in_progress_parking);
      tolls = (EditDriveMoneyTextEdit) findViewById(R.id.activity_drive_in_progress_tolls);
      driveNote = (EditDriveNoteEditText) findViewById(R.id.activity_drive_in_progress_drive_note);

      final MileageRecorderTask task = MileageRecorderTask.getTask();
      // With no drive recording there is nothing to show, so the user goes to the main activity.
      // The return skips all listener setup below.
      if (task == null) {
         gotoMainActivity();
         return;
      }
      // keep the screen open
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      lockScreenOrientation();

      showDriveInProgress.setPostClickListener(new PreferenceView.PostClickListener() {
         @Override
         public void onValueChanged(View sourceView) {
            // Only switching the preference off acts here, by writing the preference false and
            // offering the dialog; switching it back on does nothing in this listener.
            if (!showDriveInProgress.isChecked()) {
               DriveInProgressActivity.this.doNotShowThisScreen(null);
            }

         }
      });

      editDataCheckbox.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // Checking starts or extends the countdown. Unchecking cancels the thread, which
            // wakes, posts timerCompleted and so writes the screen values into the task.
            if (DriveInProgressActivity.this.editDataCheckbox.isChecked()) {
               resetCountDownTimer();
            } else {
               cancelEditTimer();
            }
         }
      });

      // auto-classify trip selector setup
      autoClassifyDriveCheckBox.setChecked(task.isAutoClassifyDriveEnabled());
      autoClassifyDriveCheckBox.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // The auto-classify flag goes to the task at once rather than waiting for the
            // countdown to finish.
            task.setAutoClassifyDriveEnabled(autoClassifyDriveCheckBox.isChecked());
            resetCountDownTimer();
         }
      });

      // vehicle selector setup
      vehicleSelector.setVehicle(task.getVehicle());
      vehicleSelector.setVehicleChangeListener(new VehicleProfileRecord.ChangeListener() {

         @Override
         public void selectionChanged(VehicleProfileRecord newVehicle) {
            // set the default start mileage for the drive to the current
            // odometer setting
            task.setOdometerStart(newVehicle.getOdometer());
            DriveInProgressActivity.this.odometerStart.changeValue(newVehicle.getOdometer());
            DriveInProgressActivity.this.odometerStop.changeValue(task.getGpsDistance() + newVehicle.getOdometer());
            resetCountDownTimer();
         }
      });

      // drive classification selector setup
      driveClassificationSelector.setValue(task.getTripCategory());

      driveClassificationSelector.setChangeListener(new TripCategoryEnum.ChangeListener() {

         @Override
         public void selectionChanged(TripCategoryEnum value) {
            // disable the auto-classify setting, since the user just overrode
            // the auto-classify
            DriveInProgressActivity.this.autoClassifyDriveCheckBox.setChecked(false);
            task.setTripCategory(value);
            resetCountDownTimer();
         }
      });

      // odometer start setup
      odometerStart.setValue(task.getOdometerStart());
      odometerStart.addTextChangedListener(new TextChangeListener() {

         @Override
         public void afterTextChanged(Editable data) {
            // Keeps stop minus start equal to the GPS distance, e.g. start 12000 plus 15.5 gives
            // stop 12015.5. The task is not changed here; the odometers are stored together in
            // updateTaskFromScreen.
            odometerStop.setValue(odometerStart.getValue() + task.getGpsDistance());
            resetCountDownTimer();

         }
      });

      // odometer stop setup
      odometerStop.setValue(task.getOdometerStop());
      odometerStop.addTextChangedListener(new TextChangeListener() {

         @Override
         public void afterTextChanged(Editable data) {
            // Inverse of the start listener: a typed stop of 12020 with 15.5 driven sets start to
            // 12004.5.
            odometerStart.setValue(odometerStop.getValue() - task.getGpsDistance());
            resetCountDownTimer();
         }
      });

      // parking selector setup
      parking.setValue(task.getParkingTotal());
      parking.addTextChangedListener(new TextChangeListener() {

         @Override
         public void afterTextChanged(Editable data) {
            // Parking and toll totals are written to the task on every text change as well as in
            // updateTaskFromScreen.
            task.setParkingTotal(parking.getValue());
            resetCountDownTimer();
         }
      });

      // tolls selector setup
      tolls.setValue(task.getTollTotal());
      tolls.addTextChangedListener(new TextChangeListener() {

         @Override
         public void afterTextChanged(Editable data) {
            task.setTollTotal(tolls.getValue());
            resetCountDownTimer();
         }
      });

      // Distances and duration come only from the task and are display-only.
      gpsDistance.setEditable(false);
      obdDistance.setEditable(false);
      duration.setEnableEdit(false);

   }

   @Override
   protected void onStart() {
      super.onStart();
      MileageRecorderTask task = MileageRecorderTask.getTask();
      if (task == null) {
         gotoMainActivity();
         return;
      }
      // Re-reads every editable value from the task on each start, so changes made while the
      // screen was hidden are shown.
      autoClassifyDriveCheckBox.setChecked(task.isAutoClassifyDriveEnabled());
      vehicleSelector.setVehicle(task.getVehicle());
      driveClassificationSelector.setValue(task.getTripCategory());
      driveNote.setValue(task.getNote());
      tolls.setValue(task.getTollTotal());
      parking.setValue(task.getParkingTotal());

      // Fills the heading, odometers, distances and duration from the same task.
      mileageTaskUpdatesReady(task);
   }

   /**
    * Automatically modifies the startup option for automatically displaying
    * this screen if a drive starts
    */
   public void doNotShowThisScreen(View view) {
      // save flag not to display the drive in progress screen
      Prop.setBoolean(this, "prefStartAppWithDriveInProgressScreen", false);
      // The preference is already saved before the dialog opens, so it stays off whichever button
      // is pressed. Background runs onBackPressed, which cancels the timer and navigates, then
      // moves the task to the back. Resume stores the screen values through updateAndContinue.
      alert("Hint",
            "This screen wont be shown again when a drive starts until you restore it. "
                  + "You can restore this screen by using the miles for tax settings or switching "
                  + "it back on during a drive.\n" + "Push task to background", new DialogButton("Background") {
               public void onClick(DialogInterface dialog, int which) {
                  onBackPressed();
                  moveTaskToBack(true);
               }
            }, new DialogButton("Resume") {
               public void onClick(DialogInterface dialog, int which) {
                  updateAndContinue(null);
               };
            });
   }

   /**
    * Create the options menu
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.activity_drive_in_progress, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The help item opens the page for this screen; all other items go to the base class.
      if (item.getItemId() == R.id.menu_item_help) {
         startHelpActivity("activity_drive_in_progress.html");
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Execute a lap for the drive
    */
   @FutureImplementation("unused")
   private void executeLap() {
      MileageRecorderTask task = MileageRecorderTask.getTask();
      if (task == null) {
         gotoMainActivity();
         return;
      }
      // A lap only makes sense while the task runs; otherwise the user is told and sent to the
      // main activity.
      if (task.isRunning()) {
         try {
            // end the current drive
            task.stop();

            // set the bottom limit for the next drive
            double lastOdometerStopValue = task.getOdometerStop();
            odometerStop.setValue(lastOdometerStopValue);

            // The new drive reuses the old one's source, trigger, vehicle and OBD driver. A false
            // return from start is reported but not retried.
            MileageRecorderTask newDrive = new MileageRecorderTask(this, task.getSource(), task.getTrigger(), task.getVehicle(), task.getObdDriver(),
                  null);

            if (!newDrive.start()) {
               complain("cannot start a new drive in the lap");
            }
         } catch (Exception e) {
            Syslog.e(e);
            complain("Execute lap failed to start a new drive");
         }
      } else {
         // main drive has already ended
         alert("Cannot Lap", "The current drive is already ended. Start a new drive instead", new DialogButton("OK") {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               gotoMainActivity();

            }
         });
      }

   }

   @Override
   protected void onDestroy() {
      // Stops the countdown thread so it is not left running after the screen is destroyed.
      cancelEditTimer();
      super.onDestroy();

   }

   @Override
   protected void onPause() {
      super.onPause();

   }

   @Override
   protected void onResume() {
      super.onResume();

   }

   private void gotoMainActivity() {
      goToMainActivityAndClearActivityStack();

   }

   /**
    * Reset the count down timer if another user action was activated
    */
   private synchronized void resetCountDownTimer() {

      // An existing thread only has its deadline pushed out by SCREEN_IDLE_TIME from now, so at
      // most one countdown is referenced. Synchronization with cancelEditTimer and the thread's
      // exit keeps the check and the assignment together.
      if (timingThread != null) {
         timingThread.touch();
      } else {
         timingThread = new TimingThread();
         timingThread.start();
      }
      // The bar shows a full countdown at once instead of waiting for the thread's next 100 ms
      // tick.
      timeLeftToEditProgressBar.setProgress(100);

   }

   /**
    * Cancel the count down timer
    */
   private synchronized void cancelEditTimer() {
      // After cancel the field is nulled here, so the thread's exit check no longer matches itself
      // and leaves the field alone.
      if (timingThread != null) {
         timingThread.cancel();
         timingThread = null;
      }
   }

   @Override
   public void mileageTaskUpdatesReady(MileageRecorderTask task) {
      // Heading priority: a pending stop always shows in red with its seconds. Otherwise the green
      // status is written only when no countdown runs, because during edits timerProgress owns the
      // heading.
      if (task.isStopTriggerActive()) {
         screenHeading.setTextColor(Color.RED);
         String text = "Drive Termination Pending " + task.getPendingSeconds() + " secs";
         screenHeading.setText(text);
      } else if (timingThread == null) {
         screenHeading.setTextColor(Color.GREEN);
         String text = "";
         if (task.isObdEnabled()) {
            text = "OBD-II Drive in progress";
         } else {
            text = "GPS Drive in progress";
         }
         String vin = task.getVin();
         // A non-empty VIN is appended, e.g. "OBD-II Drive in progress" followed by a space and
         // the VIN.
         if (vin != null && !vin.isEmpty()) {
            text += " " + vin;
         }
         screenHeading.setText(text);
      }

      // The OBD distance row is shown only for OBD drives and removed from layout otherwise.
      if (task.isObdEnabled()) {
         tripInProgressObdDistanceRow.setVisibility(View.VISIBLE);
      } else {
         tripInProgressObdDistanceRow.setVisibility(View.GONE);
      }

      // While the user edits (edit countdown running) the odometers keep the typed values until
      // updateTaskFromScreen() stores them.
      if (timingThread == null) {
         odometerStop.setValue(task.getOdometerStop());
         odometerStart.setValue(task.getOdometerStart());
      }
      // Duration and distances refresh even during edits, since the user cannot change them.
      duration.setValue(task.getDuration());
      gpsDistance.setValue(task.getGpsDistance());
      obdDistance.setValue(task.getObdDistance());
   }

   @Override
   public void mileageTaskStarted(MileageRecorderTask task) {

   }

   @Override
   public void mileageTaskEnded(MileageRecorderTask task) {
      // After base handling, navigation follows the same rule as onBackPressed.
      super.mileageTaskEnded(task);
      makeToast("Drive ended and saved");

      if (this.getIntent().getBooleanExtra(ENABLE_BACK, false)) {
         super.onBackPressed();
      } else {
         gotoMainActivity();
      }
   }

   /**
    * Update the drive and continue but leave the activity to where it was
    */
   public void updateAndContinue(View v) {
      // Stops the countdown before storing values. A thread already cancelled still posts
      // timerCompleted once it wakes.
      cancelEditTimer();
      final MileageRecorderTask task = MileageRecorderTask.getTask();
      if (task != null) {
         updateTaskFromScreen(task);
         makeToast("Drive Saved and Resumed");

      }
   }

   // convert the buttons to run mode
   private void setButtonsToRunMode() {
      // Empties the progress bar to show editing is over, then stores the screen values if a drive
      // still exists.
      timeLeftToEditProgressBar.setProgress(0);
      MileageRecorderTask task = MileageRecorderTask.getTask();
      if (task != null) {
         updateTaskFromScreen(task);
         makeToast("Drive Resumed");
      }
   }

   /**
    * Update the current task state from the screen
    */
   private void updateTaskFromScreen(MileageRecorderTask task) {
      // update the task with any changes
      task.setAutoClassifyDriveEnabled(autoClassifyDriveCheckBox.isChecked());

      // Only selectors changed by the user are written; markClean keeps the next call from writing
      // them again.
      if (vehicleSelector.isModified()) {
         task.setVehicleProfile(vehicleSelector.getSelectedVehicle());
         vehicleSelector.markClean();
      }
      if (driveClassificationSelector.isModified()) {
         task.setTripCategory(driveClassificationSelector.getValue());
         driveClassificationSelector.markClean();
      }
      // Both odometers are written together when either changed, so start and stop always reach
      // the task as a pair.
      if (odometerStart.isModified() || odometerStop.isModified()) {
         task.setOdometerStart(odometerStart.getValue());
         task.setOdometerStop(odometerStop.getValue());
         odometerStart.markClean();
         odometerStop.markClean();
      }
      task.setAutoClassifyDriveEnabled(autoClassifyDriveCheckBox.isChecked());
      // Note, parking and tolls are written on every call, whether or not they changed.
      task.setNote(driveNote.getText());
      task.setParkingTotal(parking.getValue());
      task.setTollTotal(tolls.getValue());
   }

   /**
    * Apply temporary timeout for idle times when drives are parked when taking a
    * break.
    * 
    * @param view The view clicked to cause the increase in time out.
    */
   public void increaseDriveConclusionTimeout(View view) {
      final MileageRecorderTask task = MileageRecorderTask.getTask();
      if (task != null) {
         long conclusionTimeout = task.getConclusionTimeOut();
         final long MAX_CONCLUSION_TIME_OUT = DateUtil.minutesToMillis(30);
         // Adds 10 minutes per press, capped at 30. For example, 5 gives 15 and 25 gives 35, which
         // is clamped to 30; at 30 only the toast is shown.
         if (conclusionTimeout < MAX_CONCLUSION_TIME_OUT) {
            conclusionTimeout = conclusionTimeout + DateUtil.minutesToMillis(10);
            if (conclusionTimeout > MAX_CONCLUSION_TIME_OUT) {
               conclusionTimeout = MAX_CONCLUSION_TIME_OUT;
            }
            final long newTime = conclusionTimeout;
            alert("", "The new idle time will stop this drive after " + DateUtil.formatDurationMinutes(newTime)
                  + " minutes. If you want to stop the drive you will need to stop it manually. Do you want to apply this new idle time",
                  new DialogButton("OK") {
                     public void onClick(DialogInterface dialog, int which) {
                        // The new timeout applies to classified and unclassified stop addresses
                        // alike, and only after the user confirms.
                        task.setDriveConclusionTimeOutForClassifiedAddressMs(newTime);
                        task.setDriveConclusionTimeOutForUnclassifiedAddressMs(newTime);
                     };
                  }, DialogButton.cancel());
         } else {
            makeToast("Already at Max drive conclusion time limit");
         }
      }
   }

   /**
    * Forcibly stop the current drive
    * 
    * @param view the view that initiated the end of the drive
    */
   public void stopDrive(View view) {
      alert("Confirm Stop Drive", "Please confirm stop current drive in progress", new DialogButton("Stop") {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            MileageRecorderTask task = MileageRecorderTask.getTask();
            if (task != null) {
               // Screen edits are stored before stopping so they are saved with the drive. The GPS
               // auto-starter is reset even when no task exists.
               updateTaskFromScreen(task);
               task.stop();
            }
            GpsAutoStarter.getInstance().reset();
            makeToast("Cleared GPS Drive Queue");

         }
      }, new DialogButton("Dismiss") {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // no action
         }
      });

   }

   /**
    * Handle the back button. If the intent enables back then perform the normal
    * back behaviour, otherwise return to the main activity.
    */
   @Override
   public void onBackPressed() {
      // The countdown is cancelled before leaving so its thread does not keep posting to this
      // activity.
      cancelEditTimer();
      if (this.getIntent().getBooleanExtra(ENABLE_BACK, false)) {
         super.onBackPressed();
      } else {
         gotoMainActivity();
      }
   }

   /**
    * Internal thread to track the time since last user interaction
    * 
    */
   class TimingThread extends Thread {
      /**
       * Loop flag set true at the start of run and cleared by cancel; the loop ends on its next
       * check.
       */
      boolean runnable;
      long timeOut = (SCREEN_IDLE_TIME);
      /**
       * Written by touch from the UI thread and read by the loop, so it is volatile to make each
       * new deadline visible.
       */
      volatile long timeToResume;
      /**
       * Remaining milliseconds, written by the loop and read by timerProgress on the UI thread.
       */
      long timeLeft = 0;

      private final Runnable timerProgress = new Runnable() {
         @Override
         public void run() {
            screenHeading.setTextColor(Color.YELLOW);
            // Whole seconds by integer division, e.g. 12500 ms left shows "12 secs". The bar gets
            // the remaining time against the full timeout.
            String text = "Editing Fields: Trip resumes in " + timeLeft / 1000 + " secs";
            screenHeading.setText(text);
            timeLeftToEditProgressBar.setProgress(StringUtil.asPercentage(timeLeft, timeOut));
         }
      };

      private final Runnable timerCompleted = new Runnable() {
         @Override
         public void run() {
            // Unchecks the edit box so the screen matches the finished countdown, then writes the
            // values into the task.
            editDataCheckbox.setChecked(false);
            setButtonsToRunMode();
         }
      };

      TimingThread() {
         // Names the thread so it can be told apart in thread dumps and logs.
         this.setName("EditSuspendTimer");
      }

      /**
       * The loop wakes every 100 ms and posts a progress update to the UI thread while time
       * remains and the thread has not been cancelled. Either exit posts timerCompleted exactly
       * once and then clears the activity's timingThread reference if it still points to this thread.
       */
      public void run() {
         this.runnable = true;
         try {
            // timeLeft is recomputed from the deadline on each pass, so a touch that moves the
            // deadline takes effect on the next tick.
            timeToResume = System.currentTimeMillis() + timeOut;
            while (true) {
               long now = System.currentTimeMillis();
               timeLeft = timeToResume - now;
               if (now < timeToResume && runnable) {
                  DriveInProgressActivity.this.runOnUiThread(timerProgress);
                  // Waits on this thread's monitor rather than sleeping, so cancel's notifyAll
                  // wakes the loop before the 100 ms pass.
                  this.eSleep(100);
               } else {
                  DriveInProgressActivity.this.runOnUiThread(timerCompleted);
                  break;
               }
            }
            synchronized (DriveInProgressActivity.this) {
               if (DriveInProgressActivity.this.timingThread == this) {
                  DriveInProgressActivity.this.timingThread = null;
               }
            }
         } catch (Exception e) {
            Syslog.e(e);
         }
      }

      public synchronized void cancel() {
         // Clears the flag and wakes any pending wait, so the loop ends almost at once and posts
         // timerCompleted.
         this.runnable = false;
         this.notifyAll();
      }

      private synchronized void eSleep(int time) {
         try {
            // wait releases this monitor while waiting, which lets cancel acquire it and notify.
            wait(time);
         } catch (InterruptedException e) {
            Syslog.e(e);
         }
      }

      public void touch() {
         // Moves the deadline a full timeout from now and refreshes the heading at once. It has no
         // effect on a thread whose loop has already ended.
         timeToResume = timeOut + System.currentTimeMillis();
         DriveInProgressActivity.this.runOnUiThread(timerProgress);
      }
   }

   /**
    * Start this activity on the main thread with an alert title and message
    */
   public static void showDialog(final Context context, final String title, final String message) {
      // Posting to the main looper lets callers on any thread start the activity.
      Handler h = new Handler(context.getMainLooper());
      h.post(new Runnable() {

         @Override
         public void run() {
            Intent intent = getTouchedIntent(context);
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("alert", true);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            context.startActivity(intent);
         }
      });
   }

   /**
    * get the intent for starting this activity.
    */
   public static Intent getTouchedIntent(Context context) {
      // Plain explicit intent for this activity; callers add flags and extras.
      Intent intent = new Intent(context, DriveInProgressActivity.class);
      return intent;
   }

   /**
    * Display bring the drive in progress activity to the front of the screen
    * 
    * @param ctx
    *           the context in which the activity will be pushed
    */
   public static void checkAndPushDriveInProgressScreen(Context ctx) {
      // Opens the screen only while the preference is on; a failure to start is logged and
      // swallowed.
      if (Prop.getBoolean(ctx, "prefStartAppWithDriveInProgressScreen")) {

         try {
            Intent intent = getTouchedIntent(ctx);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
         } catch (Exception e) {
            Syslog.e(e);
         }
      }
   }

   public static Intent createIntentEnableBack(Context context) {
      Intent intent = DriveInProgressActivity.getTouchedIntent(context);
      // The only place that sets ENABLE_BACK, so back and drive end return to the caller instead
      // of the main activity.
      intent.putExtra(ENABLE_BACK, true);
      return intent;
   }

}
