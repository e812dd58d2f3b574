/*
 * A form screen for entering one drive by hand, and optionally its return trip, with distance,
 * odometer readings, start and end times, category, vehicle, addresses, rate, parking and tolls.
 * Listeners registered in onCreate keep dependent fields in step: the stop odometer follows
 * distance, the mileage value follows distance times rate, and the end time and duration follow
 * each other. When opened through addDriveBeforeOrAfter with an existing drive, it prefills the
 * linked address and places the new drive's times between that drive and its nearest neighbour.
 * Saving runs a chain of confirmation dialogs, saveStateWithChecks to checkDuration to
 * checkSpeedLimits to createAndSaveDrive, where each dialog can continue the chain or send focus
 * back to a field. The saveTarget chosen before the chain decides whether the screen closes or
 * stays open for another entry.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressChangeListener;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.mileagetracker.data.MileageRate;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.task.MetricManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.CalendarDateAndTime;
import com.solvenix.support.DriveDurationEdit;
import com.solvenix.support.EditDriveAddressEditText;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveMileageRateEdit;
import com.solvenix.support.EditDriveMoneyTextEdit;
import com.solvenix.support.EditDriveNoteEditText;
import com.solvenix.support.EditDriveOdometerDisplay;
import com.solvenix.support.EditDriveVehicleSelector;
import com.solvenix.support.MileageDisplay;
import com.solvenix.support.TextChangeListener;
import com.solvenix.support.TimeChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Besides the widget references bound in onCreate, four fields carry state across callbacks:
 * saveTarget, read only at the end of the save chain; addDriveBefore and autoFillReferenceDate,
 * fixed during the prefill in onCreate; and autoFillDurationIfNotModified, which gates automatic
 * time filling.
 */
@ContentView(R.layout.activity_manual_mileage_form_entry)
@UIEIgnored
public class ManualMileageEntryActivity extends ContentViewActivity implements DriveKeys {

    private static final String REENTER = "Reenter";

    private static final String DISTANCE_CHECK = "Check Distance";

    /**
     * The trailing newline puts the formatted distance, appended when the button is built, on a
     * second line of the button label.
     */
    private static final String USE_DISTANCE = "Use distance\n";

    private static final String USE_DURATION = "Use duration\n";

    public static final String USE_VALUE_ENTERED = "Use value\nEntered";

    /**
     * Intent extra keys; addDriveBeforeOrAfter writes them and onCreate reads them back.
     */
    private static final String DRIVE_INDEX_RECORD = "DriveIndexRecord";

    private static final String ADD_BEFORE = "AddBefore";

    private Button drivingDirectionButton;

    private EditDriveOdometerDisplay odometerStart;

    private EditDriveOdometerDisplay odometerStop;

    private MileageDisplay manualDistance;

    private CalendarDateAndTime travelStartDate;

    private CalendarDateAndTime travelEndDate;

    private DriveDurationEdit driveDuration;

    private EditDriveClassificationSelector driveClassificationSelector;

    private EditDriveVehicleSelector vehicleSelector;

    private EditDriveNoteEditText driveNoteEditText;

    private EditDriveAddressEditText driveDestination;

    private EditDriveAddressEditText driveOrigin;

    private EditDriveMoneyTextEdit mileageEditText;

    private EditDriveMileageRateEdit mileageRate;

    private CheckBox lockedMileageRateCheckBox;

    private CheckBox createReverseDrive;

    private EditDriveMoneyTextEdit parkingEditText;

    private EditDriveMoneyTextEdit tollsEditText;

    /**
     * The int field saveTarget defaults to 0, so a save started from the menu or the back-press
     * dialog before either button was used ends as SaveAndExit.
     */
    private static final int SaveAndExit = 0;

    private static final int SaveAndNew = 1;

    private int saveTarget;

    /**
     * True when the new drive is placed before the source drive, false when after; it only matters
     * while a source drive was supplied.
     */
    private boolean addDriveBefore;

    /**
     * Anchor time for automatic placement: a drive added before ends 5 minutes ahead of it, and a
     * drive added after starts 5 minutes past it.
     */
    private long autoFillReferenceDate;

    /**
     * Set true only in the prefill branch of onCreate. Any edit of the start date, duration or end
     * date clears it, and from then on distance changes no longer overwrite the times.
     */
    private boolean autoFillDurationIfNotModified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_mileage_form_entry);

        // All widgets must be bound before any listener below is registered, because each listener
        // reads several of these fields.
        odometerStop = findViewById(R.id.manualEntry_EndOdometerReading);
        odometerStart = findViewById(R.id.manualEntry_StartOdometerReading);
        manualDistance = findViewById(R.id.manualEntry_Distance);
        travelStartDate = findViewById(R.id.manualEntry_TravelStartDate);
        travelEndDate = findViewById(R.id.manualEntry_TravelEndDate);
        driveDuration = findViewById(R.id.manualEntry_Duration);
        driveClassificationSelector = findViewById(R.id.manualEntry_tripCategory);
        vehicleSelector = findViewById(R.id.manualEntry_selected_vehicle);
        driveNoteEditText = findViewById(R.id.manualEntry_Note);
        driveDestination = findViewById(R.id.manualEntry_Destination);
        driveOrigin = findViewById(R.id.manualEntry_Origin);
        mileageEditText = findViewById(R.id.manualEntry_mileageEstimate);
        mileageRate = findViewById(R.id.manualEntry_mileageRate);
        lockedMileageRateCheckBox = findViewById(R.id.manualEntry_lockeEstimateValue);
        createReverseDrive = findViewById(R.id.manualEntry_createReverseDrive);
        drivingDirectionButton = findViewById(R.id.manualEntry_drivingDirectionButton);
        tollsEditText = findViewById(R.id.manualEntry_tolls);
        parkingEditText = findViewById(R.id.manualEntry_parking);

        lockScreenOrientation();

        // The start time defaults to the current time and is not focusable, so the rate lookup in
        // updateRate always has a date to use.
        travelStartDate.setValue(System.currentTimeMillis());
        travelStartDate.setFocusable(false);
        manualDistance.setClearZeroOnFocus(true);
        // Only the distance and duration fields are cleared, the same pair SaveAndNew clears after
        // a save.
        clearEditMarkers();

        // Defaults to Business. Each later category change re-fetches the regional rate for the
        // new category and the current start date.
        driveClassificationSelector.setValue(TripCategoryEnum.Business);
        driveClassificationSelector.setChangeListener(new TripCategoryEnum.ChangeListener() {
            @Override
            public void selectionChanged(TripCategoryEnum tce) {
                updateRate();
            }
        });

        // Unless the rate is locked by the checkbox, every rate change recomputes the mileage
        // value as distance times rate, for example 12 times 0.655 gives 7.86. The rate's currency
        // code is copied onto the value field.
        mileageRate.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!lockedMileageRateCheckBox.isChecked()) {
                    mileageEditText.changeValue(manualDistance.getValue() * mileageRate.getValue());
                    mileageEditText.setCurrencyCode(mileageRate.getCurrencyCode());
                    mileageRate.setCurrencyCode(mileageRate.getCurrencyCode());
                }
            }
        });
        // Both money fields start in the display currency stored in preferences, until a rate
        // change supplies its own code.
        mileageEditText.setCurrencyCode(Prop.getString(this, "prefLocalDisplayCurrencyCode"));
        mileageRate.setCurrencyCode(Prop.getString(this, "prefLocalDisplayCurrencyCode"));

        // Start and stop odometers both begin at the vehicle's stored reading, so the implied
        // distance is zero until the user enters one.
        VehicleProfileRecord vr = VehicleProfileManager.getCurrentManualEditVehicle(this);
        vehicleSelector.setValue(vr);
        odometerStart.setValue(vr.getOdometer());
        odometerStop.setValue(vr.getOdometer());
        // Switching vehicles stores the choice as the current manual-edit vehicle and restarts the
        // odometers from the new vehicle's reading. It keeps the entered distance, takes the
        // vehicle's default category and refreshes the rate for that category.
        vehicleSelector.setVehicleChangeListener(new VehicleProfileRecord.ChangeListener() {
            @Override
            public void selectionChanged(VehicleProfileRecord vehicleProfileRecord) {
                VehicleProfileManager.setCurrentManualEditVehicle(getContext(), vehicleProfileRecord);
                odometerStart.setValue(vehicleProfileRecord.getOdometer());
                odometerStop.setValue(odometerStart.getValue() + manualDistance.getValue());
                driveClassificationSelector.setValue(vehicleProfileRecord.getCategory());
                updateRate();
            }
        });

        // Every distance change moves the stop odometer, for example start 10000 plus 12.5 gives
        // 10012.5, then refreshes the rate. While automatic filling is still active, it also
        // rebuilds start, duration and end from a duration estimated from the distance.
        manualDistance.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                odometerStop.setValue(odometerStart.getValue() + manualDistance.getValue());
                updateRate();

                if (autoFillDurationIfNotModified) {
                    // auto fill in other fields
                    long estimate = estimateDurationFromDistance(manualDistance.getValue());
                    if (addDriveBefore) {

                        // Makes the drive end 5 minutes before the anchor. For a distance of 15
                        // the estimate is 15/35 of an hour, about 25.7 minutes, so the start falls
                        // about 30.7 minutes before the anchor.
                        travelStartDate.setValue(autoFillReferenceDate - estimate - DateUtil.minutesToMillis(5));

                    } else {

                        // Starts 5 minutes after the anchor, so the added drive begins just after
                        // the reference point.
                        travelStartDate.setValue(autoFillReferenceDate + DateUtil.minutesToMillis(5));

                    }
                    driveDuration.setValue(estimate);
                    travelEndDate.setValue(travelStartDate.getValue() + estimate);

                }
            }
        });

        // Editing the start time only stops automatic filling; the end time is not recomputed
        // here.
        travelStartDate.setTimeChangeListener(new TimeChangeListener() {
            @Override
            public void setTime(long time) {
                autoFillDurationIfNotModified = false;
            }
        });
        // The end time is derived from start plus duration on every duration edit.
        driveDuration.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                autoFillDurationIfNotModified = false;
                travelEndDate.setValue(travelStartDate.getValue() + driveDuration.getValue());
            }
        });
        // Duration is derived as end minus start plus 59999 ms. An end exactly 30 minutes after
        // the start gives 30 minutes 59.999 seconds.
        travelEndDate.setTimeChangeListener(new TimeChangeListener() {
            @Override
            public void setTime(long time) {
                autoFillDurationIfNotModified = false;
                driveDuration.setValue(travelEndDate.getValue() - travelStartDate.getValue() + 59999);
            }
        });
        // Marked clean so the value set during setup does not count as a user change in
        // isModified.
        travelEndDate.markClean();

        manualDistance.setClearZeroOnFocus(true);
        manualDistance.requestFocus();

        // One listener is shared by origin and destination, so a change to either address
        // re-evaluates the directions button.
        AddressChangeListener addressChangeListener = new AddressChangeListener() {
            @Override
            public void addressChanged(String address, double lat, double lng) {
                checkToEnableDrivingDirectionsButton();
            }
        };
        driveOrigin.setAddressChangeListener(addressChangeListener);
        driveDestination.setAddressChangeListener(addressChangeListener);

        // The click reads the coordinates at click time, not when the listener was registered.
        drivingDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleDrivingDirections(driveOrigin.getLat(),
                        driveOrigin.getLng(),
                        driveDestination.getLat(),
                        driveDestination.getLng());
            }
        });

        // Loads the rate for the default category and the current time before any prefill changes
        // either one.
        updateRate();

        // Non-null only when the screen was opened through addDriveBeforeOrAfter. Otherwise the
        // form stays with the defaults set above.
        DriveIndexRecord sourceOfPrimeFields = (DriveIndexRecord) getIntent().getSerializableExtra(DRIVE_INDEX_RECORD);
        if (sourceOfPrimeFields != null) {

            // Enables automatic time filling so a later distance entry re-places the drive next to
            // the anchor.
            autoFillDurationIfNotModified = true;
            addDriveBefore = getIntent().getBooleanExtra(ADD_BEFORE, false);

            driveClassificationSelector.setValue(sourceOfPrimeFields.getCategory());
            // Starts as the source's travel date; the neighbour search below may move it to a
            // midpoint.
            autoFillReferenceDate = sourceOfPrimeFields.getTravelDate();

            // The source drive's duration is reused as the new drive's duration for the first
            // placement. Later distance edits replace it with a distance-based estimate.
            long estimate = sourceOfPrimeFields.getDurationMs();

            travelStartDate.setValue(sourceOfPrimeFields.getTravelDate());
            driveDuration.setValue(estimate);
            // The new drive connects to the source: added before, it ends at the source's origin;
            // added after, it starts at the source's destination.
            if (addDriveBefore) {
                driveDestination.setAddress(sourceOfPrimeFields.getOrigin(), sourceOfPrimeFields.getOriginLat(), sourceOfPrimeFields.getOriginLng());

            } else {
                driveOrigin.setAddress(sourceOfPrimeFields.getDestination(),
                        sourceOfPrimeFields.getDestLat(),
                        sourceOfPrimeFields.getDestLng());
            }

            // find the prior drive/next drive
            try {
                // The window comes from DateUtil.getStartOfDay with offset -1 and getEndOfDay with
                // offset 1 around the source date. It includes the source itself, which the break
                // conditions below stop at.
                List<DriveIndexRecord> index = DriveDataManager.readIndexRecords(this,
                        DateUtil.getStartOfDay(sourceOfPrimeFields.getTravelDate(), -1),
                        DateUtil.getEndOfDay(sourceOfPrimeFields.getTravelDate(), 1));
                if (addDriveBefore) {
                    // Records are sorted by travel date, oldest first, as the loop below compares
                    // travel dates. The reference date becomes the midpoint with the last record
                    // visited before the first one that does not travel earlier than the source.
                    Collections.sort(index, new Comparator<DriveIndexRecord>() {
                        @Override
                        public int compare(DriveIndexRecord o1, DriveIndexRecord o2) {
                            return DateUtil.longCompare(o1.getTravelDate(), o2.getTravelDate());
                        }
                    });
                    for (DriveIndexRecord record : index) {
                        if (record.getTravelDate() >= sourceOfPrimeFields.getTravelDate()) {
                            break;
                        }
                        // midpoint between this drive and the source drive
                        autoFillReferenceDate = (record.getTravelDate() + sourceOfPrimeFields.getTravelDate()) / 2;
                    }
                    // Example: source at 14:00, earlier records at 09:00 and 12:00. The anchor
                    // becomes 11:30, then 13:00, and the loop stops at the source. The start is
                    // 13:00 minus the duration minus 5 minutes. With no earlier record, the anchor
                    // stays at 14:00 and the drive ends at 13:55.
                    travelStartDate.setValue(autoFillReferenceDate - estimate - DateUtil.minutesToMillis(5));
                } else { // add after
                    // Mirror of the add-before case: records are sorted by travel date, newest
                    // first. The loop stops at the first record not travelling later than the
                    // source.
                    Collections.sort(index, new Comparator<DriveIndexRecord>() {
                        @Override
                        public int compare(DriveIndexRecord o1, DriveIndexRecord o2) {
                            return DateUtil.longCompare(o2.getTravelDate(), o1.getTravelDate());
                        }
                    });
                    // Example: source at 14:00, later records at 18:00 and 16:00. The anchor
                    // becomes 16:00, then 15:00, and the loop stops at the source, so the new
                    // drive starts at 15:05. A record at exactly the source time ends the loop.
                    for (DriveIndexRecord record : index) {
                        if (record.getTravelDate() <= sourceOfPrimeFields.getTravelDate()) {
                            break;
                        }
                        // midpoint between this drive and the source drive
                        autoFillReferenceDate = (record.getTravelDate() + sourceOfPrimeFields.getTravelDate()) / 2;
                    }
                    travelStartDate.setValue(autoFillReferenceDate + DateUtil.minutesToMillis(5));
                }
                // Duration and end are set after the start is final, so the end equals start plus
                // the source's duration.
                driveDuration.setValue(estimate);
                travelEndDate.setValue(travelStartDate.getValue() + estimate);

            } catch (IOException e) {
                Syslog.e(e);
            }
        }
    }

    private void checkToEnableDrivingDirectionsButton() {
        drivingDirectionButton.setEnabled(isValid(driveOrigin)
                && isValid(driveDestination)
                && !driveOrigin.locationEquals(driveDestination));
    }

    private boolean isValid(EditDriveAddressEditText address) {
        // A latitude or longitude of exactly 0.0 is taken to mean no location has been set.
        return address.getLng() != 0d && address.getLat() != 0d;
    }

    private void startGoogleDrivingDirections(double originLat, double originLng, double destLat, double destLng) {
        // Builds a maps URL with saddr and daddr pairs and targets the Google Maps activity class
        // directly, so only that app receives the request.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr="
                        + originLat + ","
                        + originLng + "&daddr="
                        + destLat + ","
                        + destLng));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    private void updateRate() {
        // The rate is looked up by category and start date. If no rate is found, the previous rate
        // stays. When the new rate changes the field's text, the rate listener recomputes the
        // mileage value.
        MileageRate r = MileageRateDataManager.getRegionDataRate(getContext(), driveClassificationSelector.getValue(), travelStartDate.getValue());
        if (r != null) {
            mileageRate.changeValue(r.getRate());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Returns focus to distance whenever the screen restarts with no distance entered.
        if (StringUtil.isEmpty(manualDistance.getText())) {
            manualDistance.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_manual_entry, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_manual_entry.html");
            return true;
        }

        // The menu save does not set saveTarget, so it finishes with whatever target the last
        // button chose, or SaveAndExit.
        if (id == R.id.menu_item_save_drive) {
            saveStateWithChecks();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only distance and duration are cleared. After SaveAndNew, addresses, category, dates, costs
     * and the advanced start odometer carry over to the next entry.
     */
    private void clearEditMarkers() {
        manualDistance.clear();
        driveDuration.clear();
    }

    /**
     * Used for testing
     */
    @ForTesting("unused")
    public void clearFields(View view) {
        // Also clears both odometers; the clearEditMarkers call then repeats the distance and
        // duration clears.
        odometerStart.clear();
        manualDistance.clear();
        odometerStop.clear();
        driveDuration.clear();
        clearEditMarkers();
    }

    public void saveAndNew(View view) {
        // The target is stored before the check chain starts because createAndSaveDrive reads it
        // only after the user has answered any dialogs.
        saveTarget = SaveAndNew;
        saveStateWithChecks();
    }

    public void saveAndExit(View view) {
        saveTarget = SaveAndExit;
        saveStateWithChecks();
    }

    public void cancel(View view) {
        // Routes through the overridden onBackPressed so unsaved edits still prompt.
        onBackPressed();
    }


    public void saveStateWithChecks() {
        // An empty distance offers only Reenter. Values below 0.1 or above 2500 ask for
        // confirmation. Any other distance goes straight to the duration check.
        if (manualDistance.isEmpty()) {
            alert(DISTANCE_CHECK, "The distance not entered - distance is required. You can either enter it or enter odometer start/stop values", new DialogButton(REENTER) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    manualDistance.focus();
                }
            });
        } else if (manualDistance.getValue() < 0.1) {
            String text = UserUtil.formatDistanceText(this, manualDistance.getValue());
            alertCancellable(DISTANCE_CHECK, "The distance is not entered or calculated is too small. Are you sure you want to use the value " + text,
                    new DialogButton(USE_DISTANCE + text) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkDuration();
                        }
                    },
                    new DialogButton(REENTER) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            manualDistance.focus();
                        }
                    });
        } else if (manualDistance.getValue() > 2500) {
            String text = UserUtil.formatDistanceText(this, manualDistance.getValue());
            alertCancellable(DISTANCE_CHECK, "The distance not entered or calculated is too large. Are you sure you want to use the value " + text,
                    new DialogButton(USE_DISTANCE + text) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkDuration();
                        }
                    },
                    new DialogButton(REENTER) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            manualDistance.focus();
                        }
                    });
        } else {
            checkDuration();
        }
    }

    /**
     * The estimate is computed up front so each error dialog can offer it. Durations that are
     * empty, under one minute or over two days open the dialog; anything else goes on to the speed
     * check.
     */
    public void checkDuration() {
        double distance = manualDistance.getValue();
        long durationEstimateMs = estimateDurationFromDistance(distance);
        String estimateText = DateUtil.formatDurationText(durationEstimateMs);
        if (driveDuration.isEmpty()) {
            durationError("Duration too empty", durationEstimateMs, distance, estimateText);
        } else if (driveDuration.getValue() < DateUtil.minutesToMillis(1)) {
            durationError("Duration too short", durationEstimateMs, distance, estimateText);
        } else if (driveDuration.getValue() > DateUtil.daysToMillis(2)) {
            durationError("Duration too large", durationEstimateMs, distance, estimateText);
        } else {
            checkSpeedLimits();
        }
    }

    /**
     * Piecewise estimate using 23, 35, 55 or 65 units per hour, with 10 extra minutes from 20
     * upward. Examples: 5 gives about 13.0 minutes, 50 gives about 54.5 plus 10, or 64.5 minutes,
     * and 0 gives 0.
     */
    private long estimateDurationFromDistance(double distance) {
        long durationEstimateMs;
        if (distance < 10) {
            durationEstimateMs = (long) (distance / 23.0 * DateUtil.hoursToMillis(1));
        } else if (distance < 20) {
            durationEstimateMs = (long) (distance / 35.0 * DateUtil.hoursToMillis(1));
        } else if (distance < 200) {
            durationEstimateMs = (long) (distance / 55.0 * DateUtil.hoursToMillis(1)) + DateUtil.minutesToMillis(10);
        } else {
            durationEstimateMs = (long) (distance / 65.0 * DateUtil.hoursToMillis(1)) + DateUtil.minutesToMillis(10);
        }
        return durationEstimateMs;
    }

    /**
     * Offers three choices. The estimate is written into the duration field before the speed
     * check; the entered value is kept as is; or focus returns to duration.
     */
    private void durationError(String heading, final long durationEstimateMs, double distance, String estimateText) {
        alertCancellable("Duration check", heading + ". MilesforTax estimated " + estimateText + " for " + UserUtil.formatDistanceText(this, distance) + ". Is this OK? " +
                        "If you enter addresses " +
                        "you may be able to use the route information by a mapping provider to get a better estimate distance or time",
                new DialogButton(USE_DURATION + estimateText) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        driveDuration.setValue(durationEstimateMs);
                        checkSpeedLimits();
                    }
                },
                new DialogButton(USE_VALUE_ENTERED) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkSpeedLimits();
                    }
                },
                new DialogButton(REENTER) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        driveDuration.focus();
                    }
                });
    }

    private void checkSpeedLimits() {
        // The value is in hours despite its name. Example: 30 over 30 minutes is 0.5 hours, giving
        // speed 60. Speeds from 5 to 150 save without a prompt.
        double durationMin = driveDuration.getValue() / (double) DateUtil.hoursToMillis(1);
        if (durationMin > 0) {
            double speed = manualDistance.getValue() / durationMin; // units per Hour
            if (speed < 5) {
                alertCancellable("Speed check", "Speed (distance/time) is low " + UserUtil.formatSpeedForLocal(this, speed) + " continue?", new DialogButton("Continue") {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createAndSaveDrive();
                            }
                        },
                        new DialogButton(REENTER) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                driveDuration.focus();
                            }
                        });
            } else if (speed > 150) {
                alertCancellable("Speed check", "Speed (distance/time) is " + UserUtil.formatSpeedForLocal(this, speed) + " continue?", new DialogButton("Continue") {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createAndSaveDrive();
                            }
                        },
                        new DialogButton(REENTER) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                driveDuration.focus();
                            }
                        });
            } else {
                createAndSaveDrive();
            }
        } else {
            // A zero duration, possible after choosing to keep an empty value, skips the speed
            // check and saves directly.
            createAndSaveDrive();
        }

    }


    public void createAndSaveDrive() {
        // One timestamp is shared by the entry date and trip id of the outbound drive; the reverse
        // drive uses it plus one second.
        long now = System.currentTimeMillis();
        // data validated
        // recalc stopping odometer reading
        odometerStop.setValue(odometerStart.getValue() + manualDistance.getValue());

        PropertyData manDrive = new PropertyData();
        populateDriveWithCommonData(now, manDrive);
        manDrive.setString("destination", driveDestination.getFormattedAddress());
        manDrive.setDoubleP6("destLat", driveDestination.getLat());
        manDrive.setDoubleP6("destLng", driveDestination.getLng());
        manDrive.setString("origin", driveOrigin.getFormattedAddress());
        manDrive.setDoubleP6("originLat", driveOrigin.getLat());
        manDrive.setDoubleP6("originLng", driveOrigin.getLng());
        ControlData.addDeviceInfoForDrive(manDrive);
        try {
            // On failure the error is reported and the method returns before markClean. The form
            // stays modified and no reverse drive is attempted.
            saveDriveData(manDrive);
        } catch (Exception e) {
            askToReportError("Saving drive failed", e);
            return;
        }

        // The reverse drive copies duration, distance, category, rate and costs, and swaps origin
        // and destination. saveDriveData has already moved the start odometer to the stop value,
        // so setting it again here gives the same reading.
        if (createReverseDrive.isChecked()) {

            odometerStart.setValue(odometerStop.getValue());

            PropertyData manDrive2 = new PropertyData();
            long durationMs = driveDuration.getValue();
            // The return starts one outbound duration after the outbound start, at least 5 minutes
            // later. A 3-minute drive gives a return start 5 minutes after the outbound start. The
            // start field keeps this advanced value after saving.
            if (durationMs < DateUtil.minutesToMillis(5)) {
                durationMs = DateUtil.minutesToMillis(5);
            }
            travelStartDate.setValue(travelStartDate.getValue() + durationMs);
            odometerStop.setValue(odometerStart.getValue() + manualDistance.getValue());
            // bump the entry date by one second
            populateDriveWithCommonData(now + 1000, manDrive2);
            manDrive2.setString("destination", driveOrigin.getFormattedAddress());
            manDrive2.setDoubleP6("destLat", driveOrigin.getLat());
            manDrive2.setDoubleP6("destLng", driveOrigin.getLng());
            manDrive2.setString("origin", driveDestination.getFormattedAddress());
            manDrive2.setDoubleP6("originLat", driveDestination.getLat());
            manDrive2.setDoubleP6("originLng", driveDestination.getLng());
            ControlData.addDeviceInfoForDrive(manDrive2);
            try {
                saveDriveData(manDrive2);
            } catch (Exception e) {
                askToReportError("saving reverse drive failed", e);
                return;
            }
        }
        // Clearing the modification flags lets a later back press after SaveAndNew leave without a
        // prompt for data already saved.
        markClean();
        makeToast("Manual entry saved");

        if (saveTarget == SaveAndExit) {
            // Calls the superclass directly so the unsaved-changes prompt in this class's
            // onBackPressed is skipped.
            super.onBackPressed();
        } else if (saveTarget == SaveAndNew) {
            clearEditMarkers();
        }
    }

    private void populateDriveWithCommonData(long now, PropertyData manDrive) {
        // Copies the current widget values into the record. The parking and toll totals are also
        // stored alone and inside estimatedValue.
        manDrive.setString("tripId", DriveDataManager.createTripId(now));
        manDrive.setString("source", "form");
        manDrive.setString("trigger", "manual");
        manDrive.setString("note", driveNoteEditText.getValue());
        manDrive.setLong("entryDate", now);
        manDrive.setLong("travelDate", travelStartDate.getValue());
        manDrive.setLong("duration", driveDuration.getValue());
        manDrive.setDoublePMiles("odometerStart", odometerStart.getValue());
        manDrive.setDoublePMiles("odometerStop", odometerStop.getValue());
        manDrive.setDoublePMiles("manDistance", manualDistance.getValue());
        manDrive.setMileageRate("mileageRate", mileageRate.getValue());
        // estValue and mileage both hold the mileage value alone.
        manDrive.setCurrency("estValue", mileageEditText.getValue());
        manDrive.setCurrency("mileage", mileageEditText.getValue());
        manDrive.setString("currencyCode", mileageEditText.getCurrencyCode());
        manDrive.setBoolean("rateLocked", lockedMileageRateCheckBox.isChecked());
        manDrive.setString("category", driveClassificationSelector.getValue().name());
        manDrive.setCurrency("parkingTotal", parkingEditText.getValue());
        manDrive.setCurrency("tollTotal", tollsEditText.getValue());
        // For example, mileage 7.86, parking 3 and tolls 1.5 give 12.36.
        manDrive.setCurrency("estimatedValue", mileageEditText.getValue() +
                parkingEditText.getValue() +
                tollsEditText.getValue());
    }

    private void saveDriveData(PropertyData manDrive) throws IOException {

        // After the drive is stored, the start odometer moves to the stop reading and the selected
        // vehicle's stored odometer is updated. The next entry, including the reverse drive, then
        // continues from there.
        DriveDataManager.saveDriveWithWebSync(this, manDrive);
        MetricManager.writeMetric(this, MetricManager.MANUAL_ENTRY, manDrive.getLong("duration", 0),
                manDrive.getDouble("manDistance", 0));
        DriveListViewActivity.setMenuToOptionThatIncludesToday(this);
        VehicleProfileRecord vr = vehicleSelector.getSelectedVehicle();
        odometerStart.setValue(odometerStop.getValue());
        vr.setOdometer(odometerStop.getValue());
        VehicleProfileManager.saveFile(this, vr);
        // Sets the list screen's static indexChanged flag on every successful save.
        DriveListViewActivity.indexChanged = true;
    }

    @Override
    public void onBackPressed() {
        // re-commit the distance value before checking for modifications
        manualDistance.changeValue(manualDistance.getValue());

        // Save re-enters the check chain with the current saveTarget. Dismiss leaves the form
        // open. Discard calls the superclass directly to avoid showing this prompt again.
        if (isModified()) {
            alertCancellable("Save Data", "Drive is modified",
                    new DialogButton("Save") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveStateWithChecks();
                        }
                    },
                    new DialogButton("Dismiss") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do here
                        }
                    }, new DialogButton("Discard") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ManualMileageEntryActivity.super.onBackPressed();
                        }
                    }
            );
        } else {
            super.onBackPressed();
        }

    }


    private boolean isModified() {
        // Changes made only to the odometers, rate, rate lock, reverse-drive checkbox or vehicle
        // are not counted, so they alone do not trigger the save prompt.
        return driveDuration.isModified()
                || driveDestination.isModified()
                || driveOrigin.isModified()
                || travelStartDate.isModified()
                || travelEndDate.isModified()
                || driveNoteEditText.isModified()
                || mileageEditText.isModified()
                || driveClassificationSelector.isModified() || parkingEditText.isModified()
                || tollsEditText.isModified() || manualDistance.isModified();
    }

    private void markClean() {
        // Resets the same set of widgets that isModified checks.
        driveDuration.markClean();
        driveDestination.markClean();
        driveOrigin.markClean();
        travelStartDate.markClean();
        travelEndDate.markClean();
        driveNoteEditText.markClean();
        mileageEditText.markClean();
        driveClassificationSelector.markClean();
        parkingEditText.markClean();
        tollsEditText.markClean();
        manualDistance.markClean();
    }

    public static Intent addDriveBeforeOrAfter(Context c, DriveIndexRecord record, boolean addBefore) {
        // The record travels as a Serializable extra and is read back in onCreate with
        // getSerializableExtra.
        Intent intent = new Intent(c, ManualMileageEntryActivity.class);
        intent.putExtra(DRIVE_INDEX_RECORD, record);
        intent.putExtra(ADD_BEFORE, addBefore);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void updateMileage(View view) {
        // Derives distance from the odometers, for example 10012.5 minus 10000 gives 12.5. A
        // negative result leaves distance unchanged and only shows a message.
        double newValue = odometerStop.getValue() - odometerStart.getValue();
        if (newValue >= 0d) {
            // The Distance is set by the mileage update
            manualDistance.changeValue(newValue);
            // The toast appears only when the new distance differs from the last clean value.
            if (manualDistance.isModified()) {
                makeToast("mileage modified " + UserUtil.formatDistanceText(this, newValue));
            }
        } else {
            makeSnackBar("The value entered gives negative mileage\ndistance=" + UserUtil.formatDistanceText(this, newValue));
        }
    }

    public void updateOdometerStart(View view) {
        // Each of these two handlers recomputes one odometer from the other plus or minus the
        // entered distance, leaving distance unchanged.
        odometerStart.changeValue(odometerStop.getValue() - manualDistance.getValue());
    }

    public void updateOdometerStop(View view) {
        odometerStop.changeValue(odometerStart.getValue() + manualDistance.getValue());
    }
}
