/*
 * Lets the user view and edit one saved drive: addresses, distances, odometer readings, date,
 * duration, category, vehicle, rates, money totals, a note and an optional map. The caller passes
 * the drive's index record and the list it belongs to through setDriveRecord, and onCreate reads
 * them back through getRecordReferences. onCreate binds the views, wires listeners that keep the
 * distance, odometer, rate and estimate fields consistent, and calls loadDriveData. loadDriveData
 * reads the stored drive properties and hands them to setData, which fills the fields and draws
 * the map. Leaving, saving, deleting and marking unread all check or write the same shared drive
 * object and index record, and then update the list screen's flags.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.control.PropValues;
import com.solvenix.mileagetracker.data.AddressChangeListener;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.mileagetracker.data.MileageRate;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.dialog.EditDriveOdometerChooserDialog;
import com.solvenix.mileagetracker.maps.CustomGoogleMapView;
import com.solvenix.mileagetracker.maps.StaticMapIcon;
import com.solvenix.mileagetracker.maps.StaticWebMapImageView;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.CalendarDateAndTime;
import com.solvenix.support.DriveDurationEdit;
import com.solvenix.support.EditDriveAddressEditText;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveMapImageView;
import com.solvenix.support.EditDriveMileageRateEdit;
import com.solvenix.support.EditDriveMoneyTextEdit;
import com.solvenix.support.EditDriveNoteEditText;
import com.solvenix.support.EditDriveOdometerDisplay;
import com.solvenix.support.EditDriveVehicleSelector;
import com.solvenix.support.LockableScrollView;
import com.solvenix.support.MileageDisplay;
import com.solvenix.support.MileageDisplayTextView;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.MyAppTextView;
import com.solvenix.support.TextChangeListener;
import com.solvenix.support.TimeChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.ui.UIElement;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Editor screen for a single drive. It holds the loaded drive properties in drive and the matching
 * index entry in driveIndexRecord, and writes edits back to both on save. It implements DriveKeys
 * and PropValues but uses string property keys directly.
 */
@ContentView(R.layout.activity_drive_data_editor)
@UIEIgnored
public class DriveDataEditorActivity extends ContentViewActivity implements DriveKeys, PropValues {
    @UIElement(R.id.tripEditor_Note)
    private EditDriveNoteEditText driveNote;

    @UIElement(R.id.tripEditor_EstValue)
    private EditDriveMoneyTextEdit mileageEstimateEditText;

    @UIElement(R.id.tripEditor_parking)
    private EditDriveMoneyTextEdit parkingEditText;

    @UIElement(R.id.tripEditor_tolls)
    private EditDriveMoneyTextEdit tollEditText;

    /**
     * Distance shown in the summary area. Its listener and manualDistance's listener copy the
     * value into each other, so editing either one updates both and recalculates the estimate.
     */
    @UIElement(R.id.tripEditor_LegitDistance)
    private MileageDisplay summaryDistance;

    @UIElement(R.id.tripEditor_origin)
    private EditDriveAddressEditText driveOrigin;
    @UIElement(R.id.tripEditor_destination)
    private EditDriveAddressEditText driveDestination;

    /**
     * Odometer at the end of the drive. save recomputes it as odometerStart plus manualDistance
     * before writing.
     */
    @UIElement(R.id.tripEditor_odometerCurrent)
    private EditDriveOdometerDisplay odometerStop;
    @UIElement(R.id.tripEditor_odometerStart)
    private EditDriveOdometerDisplay odometerStart;
    @UIElement(R.id.tripEditor_obdDistance)
    private MileageDisplayTextView obdDistance;
    @UIElement(R.id.tripEditor_gpsDistance)
    private MileageDisplayTextView gpsDistance;
    /**
     * Distance that save writes as manDistance and that the rate estimate is based on. The GPS and
     * OBD values can be copied into it with useGpsMileage and useObdMileage.
     */
    @UIElement(R.id.tripEditor_manualDistance)
    private MileageDisplay manualDistance;

    @UIElement(R.id.tripEditor_travelDate)
    private CalendarDateAndTime travelDate;
    @UIElement(R.id.tripEditor_duration)
    private DriveDurationEdit driveDuration;

    @UIElement(R.id.tripEditor_classificationRuleTextView)
    private MyAppTextView classificationRuleTextView;

    /**
     * The scroll view is locked while the interactive map is being touched, so map gestures do not
     * scroll the whole form.
     */
    @UIElement(R.id.tripEditor_Scrollview)
    private LockableScrollView tripEditorScrollview;

    @UIElement(R.id.tripEditor_mapLinearLayout)
    private LinearLayout tripEditorMapLinearLayout;

    @UIElement(R.id.tripEditor_tripCategory)
    private EditDriveClassificationSelector classificationSelector;

    @UIElement(R.id.tripEditor_vehicleSelector)
    private EditDriveVehicleSelector vehicleSelector;

    @UIElement(R.id.tripEditor_mileageRate)
    private EditDriveMileageRateEdit mileageRateEdit;

    @UIElement(R.id.tripEditor_lockRateCheckbox)
    private MyAppCheckBox lockedMileageRateCheckBox;

    @UIElement(R.id.tripEditor_showMapCheckBox)
    private CheckBox showMapCheckBox;

    @UIElement(R.id.tripEditor_obdDataLayout)
    private TableRow obdLayout;

    @UIElement(R.id.tripEditor_drivingDirectionButton)
    private Button drivingDirectionButton;

    /**
     * List that the caller's list screen shows. deleteRecord removes driveIndexRecord from it, and
     * onDestroy drops the reference.
     */
    private List<DriveIndexRecord> driveListViewIndexRecords = new ArrayList<DriveIndexRecord>();
    private DriveIndexRecord driveIndexRecord;
    /**
     * Full property set of the drive as read from storage. setData reads from it, and save and
     * markUnread write to it.
     */
    private PropertyData drive;
    private String tripId;
    /**
     * Bounding box of the drive read in setData. A value of zero counts as absent, and only
     * non-zero corners widen the static map's bounds.
     */
    private double minLat;
    private double minLng;
    private double maxLat;
    private double maxLng;
    /**
     * Entry date and trip id are taken from the index record in loadDriveData, because
     * createRecordFromFields cannot rely on the drive properties to carry them.
     */
    private long entryDate;
    /**
     * Kept so that createDriveMap, which can run after onCreate, can pass the original state
     * bundle to the interactive map view's onCreate.
     */
    private Bundle savedInstanceState;
    /**
     * Map style: 0 hides the map, 1 shows a static web map, 2 shows a static image with markers,
     * and any other value shows the interactive map. It starts from the prefShowMapWhenEditing
     * preference.
     */
    private int mapDrawMode;

    /**
     * Created only when createDriveMap draws the interactive map. The lifecycle methods below
     * forward to it only when it is non-null.
     */
    private transient CustomGoogleMapView customGoogleMapView = null;

    /**
     * Called before this screen starts. It puts the record and its list under the keys "record"
     * and "list" in the call-argument list from MilesforTaxApp.createCallArguments, and
     * getRecordReferences reads back the same keys.
     */
    public static void setDriveRecord(List<DriveIndexRecord> driveListViewIndexRecordsX, DriveIndexRecord driveIndexRecord) {
        ArgumentList list = MilesforTaxApp.createCallArguments();
        list.put("record", driveIndexRecord);
        list.put("list", driveListViewIndexRecordsX);
    }

    /**
     * Only read in setData, where it decides whether the GPS and OBD distance fields accept input.
     */
    boolean allowEditGpsObdDistance = false;
    boolean manualEntry = false;

    /**
     * Request code passed to the divide-drive screen from the split menu item.
     */
    private static final int EditDriveDataDivideGps_IDC = 13423;

    /**
     * Sets the layout and looks up each view by id, assigning the same fields that the UIElement
     * annotations name. onCreate calls it before any field is used, so that the listeners below
     * have views to attach to.
     */
    private void mapFields() {
        setContentView(R.layout.activity_drive_data_editor);

        driveNote = (EditDriveNoteEditText) findViewById(R.id.tripEditor_Note);

        mileageEstimateEditText = (EditDriveMoneyTextEdit) findViewById(R.id.tripEditor_EstValue);
        parkingEditText = (EditDriveMoneyTextEdit) findViewById(R.id.tripEditor_parking);
        tollEditText = (EditDriveMoneyTextEdit) findViewById(R.id.tripEditor_tolls);
        summaryDistance = (MileageDisplay) findViewById(R.id.tripEditor_LegitDistance);

        driveOrigin = (EditDriveAddressEditText) findViewById(R.id.tripEditor_origin);
        driveDestination = (EditDriveAddressEditText) findViewById(R.id.tripEditor_destination);

        odometerStop = (EditDriveOdometerDisplay) findViewById(R.id.tripEditor_odometerCurrent);
        odometerStart = (EditDriveOdometerDisplay) findViewById(R.id.tripEditor_odometerStart);

        obdDistance = (MileageDisplayTextView) findViewById(R.id.tripEditor_obdDistance);
        gpsDistance = (MileageDisplayTextView) findViewById(R.id.tripEditor_gpsDistance);
        manualDistance = (MileageDisplay) findViewById(R.id.tripEditor_manualDistance);

        travelDate = (CalendarDateAndTime) findViewById(R.id.tripEditor_travelDate);
        driveDuration = (DriveDurationEdit) findViewById(R.id.tripEditor_duration);

        classificationRuleTextView = (MyAppTextView) findViewById(R.id.tripEditor_classificationRuleTextView);
        tripEditorScrollview = (LockableScrollView) findViewById(R.id.tripEditor_Scrollview);
        tripEditorMapLinearLayout = (LinearLayout) findViewById(R.id.tripEditor_mapLinearLayout);
        classificationSelector = (EditDriveClassificationSelector) findViewById(R.id.tripEditor_tripCategory);
        vehicleSelector = (EditDriveVehicleSelector) findViewById(R.id.tripEditor_vehicleSelector);

        mileageRateEdit = (EditDriveMileageRateEdit) findViewById(R.id.tripEditor_mileageRate);
        lockedMileageRateCheckBox = (MyAppCheckBox) findViewById(R.id.tripEditor_lockRateCheckbox);

        showMapCheckBox = ((CheckBox) findViewById(R.id.tripEditor_showMapCheckBox));
        obdLayout = (TableRow) findViewById(R.id.tripEditor_obdDataLayout);
        drivingDirectionButton = (Button) findViewById(R.id.tripEditor_drivingDirectionButton);
    }

    /**
     * Reads the record and list stored by setDriveRecord. The list cast is unchecked, so the
     * element type depends on what the caller put under "list".
     */
    private void getRecordReferences() {
        ArgumentList list = MilesforTaxApp.getCallArgument();
        driveListViewIndexRecords = (List<DriveIndexRecord>) list.get("list");
        driveIndexRecord = (DriveIndexRecord) list.get("record");
    }

    /**
     * Binds the views, loads the passed record, then wires the listeners before loadDriveData
     * fills the fields. If the record cannot be read, it logs the error and starts leaving the
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapFields();

        try {
            getRecordReferences();
        } catch (Exception ex) {
            Syslog.e(ex);
            onBackPressed();
        }

        lockScreenOrientation();

        this.savedInstanceState = savedInstanceState;
        manualDistance.setClearZeroOnFocus(true);
        summaryDistance.setClearZeroOnFocus(true);


        //default - lets not have these editable unless someone figures out that you can/should .
        gpsDistance.setEditable(false);
        obdDistance.setEditable(false);

        // When the vehicle changes, the odometer readings are moved onto that vehicle's odometer
        // while the drive distance is kept. For example, vehicle odometer 5000 and distance 12
        // give start 5000 and stop 5012. If a start reading already exists, the user is asked to
        // confirm first.
        vehicleSelector.setVehicleChangeListener(new VehicleProfileRecord.ChangeListener() {
            @Override
            public void selectionChanged(final VehicleProfileRecord vpr) {
                if (odometerStart.getValue() > 0.0) {
                    alert("Change the Odometer",
                            "Do you want to change the odometer reading for this drive to match the vehicle",
                            new DialogButton("OK") {
                                public void onClick(DialogInterface dialog, int which) {
                                    odometerStop.changeValue(manualDistance.getValue() + vpr.getOdometer());
                                    odometerStart.changeValue(vpr.getOdometer());
                                }
                            },
                            new DialogButton("No") {
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            });
                } else {
                    odometerStop.changeValue(manualDistance.getValue() + vpr.getOdometer());
                    odometerStart.changeValue(vpr.getOdometer());
                }
            }
        });

        // Category and travel date both take part in the rate lookup, so a change to either one
        // fetches a new rate through changeMileageRate.
        classificationSelector.setChangeListener(new TripCategoryEnum.ChangeListener() {
            @Override
            public void selectionChanged(TripCategoryEnum tce) {
                changeMileageRate();
            }
        });

        travelDate.setTimeChangeListener(new TimeChangeListener() {
            @Override
            public void setTime(long time) {
                changeMileageRate();
            }
        });

        // Any rate edit recalculates the estimate. updateRateEstimate skips this when the rate is
        // locked.
        mileageRateEdit.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                updateRateEstimate();
            }
        });

        manualDistance.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                summaryDistance.setValue(manualDistance.getValue());
                updateRateEstimate();
            }
        });

        summaryDistance.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                manualDistance.setValue(summaryDistance.getValue());
                updateRateEstimate();
            }
        });

        mapDrawMode = Prop.getInt(this, "prefShowMapWhenEditing");
        if(mapDrawMode > 0) {
            showMapCheckBox.setChecked(true);
        }

        // Ticking the box while the mode is 0 switches to the static image with markers (mode 2),
        // so that something is drawn. Mode 2 is kept for later redraws.
        showMapCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapDrawMode == 0) {//user clicked on checkbox, so, default to something useful
                    mapDrawMode = 2;
                }
                createDriveMap();
            }
        });

        // One listener serves both addresses. Any change re-checks whether a directions request
        // makes sense.
        AddressChangeListener addressChanged = new AddressChangeListener() {
            @Override
            public void addressChanged(String address, double latitude, double longitude) {
                    checkToEnableDrivingDirectionsButton();
            }
        };

        driveOrigin.setAddressChangeListener(addressChanged);
        driveDestination.setAddressChangeListener(addressChanged);

        drivingDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startGoogleDrivingDirections(
                        driveOrigin.getLat(),
                        driveOrigin.getLng(),
                        driveDestination.getLat(),
                        driveDestination.getLng()
                );
            }
        });
        // Must come after the listeners are attached, so that the map and the directions button
        // reflect the loaded values.
        loadDriveData();
    }

    /**
     * Looks up the regional rate for the current category and travel date. On a match it fills in
     * the rate and its currency. Filling the rate fires the rate listener, which recalculates the
     * estimate. With no matching rate table, it offers the rate list screen or dismissal and
     * leaves the current rate unchanged.
     */
    private void changeMileageRate() {
        MileageRate mr = MileageRateDataManager.getRegionDataRate(getContext(), classificationSelector.getValue(), travelDate.getDateTime());
        if(mr != null) {
            mileageRateEdit.changeValue(mr.getRate());
            mileageRateEdit.setCurrencyCode(mr.getCurrencyCode());
        } else {
            alert("Rate Table Missing",
                    "Rate table for the travel date is missing. You can cancel and enter a rate here or or a total estimate value" +
                    "your can check for available and load rate tables or ignore",
                    new DialogButton("Mileage Rates...") {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(MileageRateListViewActivity.class);
                        }
                    },
                    new DialogButton("Dismiss") {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });
        }
    }

    /**
     * Estimate is distance times rate, e.g. 20 miles at 0.5 gives 10. It is written only while the
     * rate lock box is unchecked, so a locked drive keeps its stored estimate.
     */
    private void updateRateEstimate() {
        if (!lockedMileageRateCheckBox.isChecked()) {
            double rate = mileageRateEdit.getValue();
            double distanceUsed = manualDistance.getValue();
            double mileageEstimate = distanceUsed * rate;
            mileageEstimateEditText.changeValue(mileageEstimate);
        }
    }

    /**
     * Lets the user pick a start reading from the drive before this one. The stop reading is then
     * set to keep the current distance, e.g. new start 1000 plus distance 15 gives stop 1015.
     */
    public void usePreviousOdometer(View v) {
        new EditDriveOdometerChooserDialog(this).usePreviousOdometer(
                driveIndexRecord,
                odometerStart.getValue(),
                new EditDriveOdometerChooserDialog.ChangeListener() {
                    @Override
                    public void changeOdometer(double newOdoValue) {
                        odometerStart.changeValue(newOdoValue);
                        odometerStop.setValue(newOdoValue + manualDistance.getValue());
                        makeToast("Updated Odometer start to " + UserUtil.formatOdometer(getContext(), newOdoValue));
                    }
                }
        );
    }

    /**
     * Mirror of usePreviousOdometer for the stop reading. The start reading becomes the chosen
     * stop minus the distance, e.g. 1015 minus 15 gives 1000.
     */
    public void useNextOdometer(View v) {
        new EditDriveOdometerChooserDialog(this).useNextOdometer(
                driveIndexRecord,
                odometerStop.getValue(),
                new EditDriveOdometerChooserDialog.ChangeListener() {
                    @Override
                    public void changeOdometer(double newOdoValue) {
                        odometerStop.changeValue(newOdoValue);
                        odometerStart.setValue(newOdoValue - manualDistance.getValue());
                        makeToast("Updated Odometer stop to " + UserUtil.formatOdometer(getContext(), newOdoValue));
                    }
                }
        );
    }

    /**
     * A second guard for starts that have no record to edit, such as when the call arguments were
     * missing. The screen closes straight away.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(driveIndexRecord == null) {
            Syslog.fix("there was no record to edit - onStart failed");
            onBackPressed();
        }
    }

    /**
     * Reads the drive for the index record. An empty result means the index points to a drive with
     * no data, so the user may delete that entry or just leave. A non-empty drive is shown through
     * setData. It is stamped with a review time on first view, and the index record is refreshed
     * from it. Any failure is reported and the screen is left.
     */
    private void loadDriveData() {
        if (driveIndexRecord == null) {
            Syslog.fix("there was no record to edit");
            onBackPressed();
            return;
        }
        entryDate = driveIndexRecord.getEntryDate();
        tripId = driveIndexRecord.getTripId();

        try {
            drive = DriveDataManager.readDriveData(this, driveIndexRecord, false);
            if (drive.isEmpty()) {
                alert("Cannot read drive",
                        "The drive file is empty, although it was previously indexed. It may have been deleted.\n\n" +
                        "Do you want to delete the file?",
                        new DialogButton("Delete") {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Syslog.e("attempt to make index consistent - delete empty file " + driveIndexRecord.getFileName());
                                    DriveDataManager.deleteDrive(getContext(), Collections.singletonList(driveIndexRecord));
                                } catch (IOException ex) {
                                    Syslog.e(ex);
                                }
                                onBackPressed();
                            }
                        },
                        new DialogButton("Cancel") {
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        });
            } else {
                setData(drive);

                // A zero or missing mileageReviewDate means the drive was never reviewed. Opening
                // it here counts as a review, so the time is stored and saved at once.
                if (drive.getLong("mileageReviewDate", 0) == 0) {
                    long currentTime = System.currentTimeMillis();
                    drive.setLong("mileageReviewDate", currentTime);
                    DriveDataManager.saveDriveData(this, true, Collections.singletonList(drive));
                }
                //synchronize the memory object with the index
                driveIndexRecord.readFromProperty(drive);

            }
        } catch (Exception ex) {
            askToReportError("Failed to read actual drive data", ex);
            onBackPressed();
        }
    }

    /**
     * Copies every shown property of the drive into its field, with zero or null defaults for
     * missing keys. It ends by updating the directions button and drawing the map from the new
     * values. The drive counts as manually entered when its source is missing or equals "form",
     * ignoring case.
     */
    public void setData(PropertyData drive) {
        String source = drive.getString("source");
        manualEntry = source == null || "form".equalsIgnoreCase(source);
        driveOrigin.setLocation(
                drive.getString("origin"),
                drive.getDouble("originLat", 0.0d),
                drive.getDouble("originLng", 0.0d)
        );
        driveDestination.setLocation(
                drive.getString("destination"),
                drive.getDouble("destLat", 0.0d),
                drive.getDouble("destLng", 0.0d)
        );

        driveNote.setValue(drive.getString("note"));

        // Editability is set before the values, as the comment below notes.
        gpsDistance.setEditable(allowEditGpsObdDistance);
        obdDistance.setEditable(allowEditGpsObdDistance);
        obdDistance.setEditable(allowEditGpsObdDistance);
        gpsDistance.setEditable(allowEditGpsObdDistance);

        //then set the values which will be editable or not
        obdDistance.setValue(drive.getDouble("obdDistance", 0.0d));
        gpsDistance.setValue(drive.getDouble("gpsDistance", 0.0d));
        manualDistance.setValue(drive.getDouble("manDistance", 0.0d));
        odometerStart.setValue(drive.getDouble("odometerStart", 0.0d));
        odometerStop.setValue(drive.getDouble("odometerStop", 0.0d));
        mileageRateEdit.setValue(drive.getDouble("mileageRate", 0.0d), drive.getString("currencyCode"));
        mileageEstimateEditText.setValue(drive.getDouble("estValue", 0.0d), drive.getString("currencyCode"));
        parkingEditText.setValue(drive.getDouble("parkingTotal", 0.0d));
        tollEditText.setValue(drive.getDouble("tollTotal", 0.0d));
        // The summary shows the distance chosen by UserUtil.getLegitimateDistance, while
        // manualDistance shows the stored manDistance. Setting the summary updates the manual
        // field through the listener.
        summaryDistance.setValue(UserUtil.getLegitimateDistance(drive));

        travelDate.setValue(drive.getLong("travelDate", 0));
        driveDuration.setValue(drive.getLong("duration", 0));

        minLat = drive.getDouble("minLat", 0.0d);
        minLng = drive.getDouble("minLng", 0.0d);
        maxLat = drive.getDouble("maxLat", 0.0d);
        maxLng = drive.getDouble("maxLng", 0.0d);


        TripCategoryEnum classification = TripCategoryEnum.fromString(
                drive.getString("category")
        );
        classificationSelector.setClassification(classification);


        // An empty or missing rule is shown as "N/A".
        String classificationRule = drive.getString("classificationRule");
        if(StringUtil.isEmpty(classificationRule)) {
            classificationRule = "N/A";
        }
        classificationRuleTextView.setText(classificationRule);

        // Falls back to the default vehicle when the stored name does not match one.
        VehicleProfileRecord vpr = VehicleProfileManager.findVehicleByNameOrDefault(this,
                drive.getString("vehicleName")
        );

        vehicleSelector.setValue(vpr);
        lockedMileageRateCheckBox.setChecked(drive.getBoolean("rateLocked", false));
        // The OBD row is hidden only when there is neither an OBD start time nor an OBD distance.
        obdLayout.setVisibility(
                drive.getLong("obdStartTime",0) == 0
                        && drive.getDouble("obdDistance", 0.0d) == 0.0d?
                        View.GONE:View.VISIBLE);

        checkToEnableDrivingDirectionsButton();
        createDriveMap();
    }

    /**
     * Directions need two distinct located addresses. It is disabled if either address lacks
     * coordinates or both point to the same location.
     */
    private void checkToEnableDrivingDirectionsButton() {
        boolean enable = isValid(driveOrigin) && isValid(driveDestination) && !driveOrigin.locationEquals(driveDestination);

        drivingDirectionButton.setEnabled(enable);
    }

    /**
     * A location counts as valid only when both latitude and longitude are non-zero. A point
     * exactly on the equator or prime meridian is therefore treated as unset.
     */
    private boolean isValid(EditDriveAddressEditText lat) {
        return lat.getLng() != 0 && lat.getLat() != 0;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_edit_drive, menu);
        return true;
    }

    /**
     * Every item, including ones not listed here, is reported as handled by returning true. Saving
     * from the menu marks the drive as reviewed now.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_item_help) {
            startHelpActivity("activity_edit_drive_detail.html");
        } else if(id == R.id.menu_item_split_drive) {
            DivideDriveDataActivity.createDivideDrive(this, driveIndexRecord, EditDriveDataDivideGps_IDC);
        } else if(id == R.id.menu_item_delete_drive) {
            deleteRecord(null);
        } else if(id == R.id.menu_item_save_drive) {
            save(true);//here, the drive was marked as viewed
        } else if(id == R.id.menu_item_show_google_map) {
            // The map screen gets a title built from the travel date, in a form like "Jan 05, 2024
            // 3:07 PM".
            final Intent intent = GoogleDriveMappingActivity.createIntentForDrives(this,
                    DateUtil.formatLocalTime("MMM dd, yyyy h:mm a", travelDate.getValue()),
                    Collections.singletonList(driveIndexRecord)
            );
            startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds an index record for drawing the map. The record starts from the drive properties, and
     * its address and coordinate fields are then overwritten with the editor's current, unsaved
     * values.
     */
    private DriveIndexRecord createRecordFromFields() {
        //when you do this, you must not clobber the original drive data (PropertyData). just take fixed metadata
        DriveIndexRecord record = new DriveIndexRecord(drive);
        record.setOrigin(driveOrigin.getFormattedAddress());
        record.setOriginLat(driveOrigin.getLat());
        record.setOriginLng(driveOrigin.getLng());
        record.setDestination(driveDestination.getFormattedAddress());
        record.setDestLat(driveDestination.getLat());
        record.setDestLng(driveDestination.getLng());
        //we cannot count on the auto-generated records always having an entry date
        record.setEntryDate(entryDate);
        //we cannot count on the auto-generated records always having a trip id
        record.setTripId(tripId);
        return record;
    }


    /**
     * Replaces the map area's contents according to mapDrawMode and the show-map box. The box
     * being unticked or mode 0 hides the area. Each visible mode removes the old view first, so
     * repeated calls do not stack maps.
     */
    public void createDriveMap() {
        final DriveIndexRecord record = createRecordFromFields();
        if (mapDrawMode == 0 || !showMapCheckBox.isChecked()) {
            tripEditorMapLinearLayout.setVisibility(LinearLayout.GONE);
        } else if (mapDrawMode == 1) {
            tripEditorMapLinearLayout.setVisibility(LinearLayout.VISIBLE);
            StaticWebMapImageView view = new StaticWebMapImageView(getContext());

            view.setImageFileName(driveIndexRecord.getTripId());
            tripEditorMapLinearLayout.removeAllViews();
            tripEditorMapLinearLayout.addView(view);
            // Centre is the midpoint of origin and destination, e.g. latitudes 40 and 42 give 41.
            view.setMapCenter(
                    (record.getOriginLat() + record.getDestLat())/2.0,
                    (record.getOriginLng() + record.getDestLng())/2.0
            );
            view.addMarker("O", "green", record.getOriginLat(), record.getOriginLng());
            view.addMarker("D", "red", record.getDestLat(), record.getDestLng());
            view.createMap();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGoogleMapIntent(record.getDestLat(), record.getDestLng(), record.getDestination());
                }
            });
        } else if (mapDrawMode != 2) {
            tripEditorMapLinearLayout.setVisibility(LinearLayout.VISIBLE);
            try {
                // Scrolling is re-enabled before the new map exists. Afterwards the touch listener
                // turns it off while the map is touched and back on when released.
                tripEditorScrollview.setScrollingEnabled(true);

                customGoogleMapView = new CustomGoogleMapView(getContext());
                customGoogleMapView.onCreate(savedInstanceState);
                customGoogleMapView.setRecord(record);
                customGoogleMapView.setTouchListener(new CustomGoogleMapView.OnCustomMapViewTouchListener() {
                    @Override
                    public void onTouch(View view, boolean wasTouched) {
                        tripEditorScrollview.setScrollingEnabled(!wasTouched);
                    }
                });
                tripEditorMapLinearLayout.removeAllViews();
                tripEditorMapLinearLayout.addView(customGoogleMapView);

            } catch (Exception e) {//this is when the google play stuff is outdated
                // On failure the interactive-map preference is turned off and the mode drops to 2.
                // The fallback image is drawn by the next call, not by this one.
                complain("Google Play may be out of date. You can use static maps until you update google play");
                Prop.setBoolean(this, "prefUseInteractiveMap", false);
                mapDrawMode = 2;
                Syslog.e(e);
            }

        } else {//static map image with markers
            tripEditorMapLinearLayout.setVisibility(LinearLayout.VISIBLE);
            // Green marker for the origin, red for the destination.
            Bitmap startMarker = AndroidLayoutUtil.getLocationIcon(this, 0xFF00AA00);
            Bitmap endMarker = AndroidLayoutUtil.getLocationIcon(this, 0xFFFF0000);

            EditDriveMapImageView view = new EditDriveMapImageView(getContext());
            tripEditorMapLinearLayout.removeAllViews();
            tripEditorMapLinearLayout.addView(view);

            // Cache key is the trip id, so the stored image follows the drive rather than the
            // view.
            view.setCacheKey(record.getTripId());

            // A marker is added only when both of its coordinates are non-zero. Its label falls
            // back to "origin" or "destination" when the address is empty.
            if (record.getOriginLat() != 0 && record.getOriginLng() != 0) {
                final String label = getValueOrDefault(record.getOrigin(),"origin");
                view.addMarker(label, startMarker, record.getOriginLat(), record.getOriginLng()).setListener(new StaticMapIcon.MarkerPositionAdaptor() {
                    public void markerClicked() {
                        startGoogleMapIntent(record.getOriginLat(), record.getOriginLng(), label);
                    }
                });
            }
            if (record.getDestLat() != 0 && record.getDestLng() != 0) {
                final String label = getValueOrDefault(record.getDestination(), "destination");
                view.addMarker(label, endMarker, record.getDestLat(), record.getDestLng()).setListener(new StaticMapIcon.MarkerPositionAdaptor() {
                    @Override
                    public void markerClicked() {
                        startGoogleMapIntent(record.getDestLat(), record.getDestLng(), label);
                    }
                });
            }

            if (minLat != 0 && minLng != 0) {
                view.adjustBounds(new MapLatLng(minLat, minLng));
            }

            if (maxLat != 0 && maxLng != 0) {
                view.adjustBounds(new MapLatLng(maxLat, maxLng));
            }

            // GPS track data is optional. If reading it fails, a warning is logged and the map is
            // drawn with markers and bounds only.
            try {
                view.setGpsData(GpsDataManager.readObdGpsFile(getContext(), record));
            } catch (Exception ex) {
                Syslog.w(ex.toString());
            }
            view.createMap(null);
        }
    }

    /**
     * True if any editable field reports a change since it was loaded or last marked clean.
     * onBackPressed and unreadRecord use it to decide whether to prompt.
     */
    private boolean isModified() {
        boolean modified = driveNote.isModified() || driveOrigin.isModified()
                || driveDestination.isModified() || mileageEstimateEditText.isModified()
                || manualDistance.isModified() || odometerStop.isModified()
                || odometerStart.isModified() || obdDistance.isModified()
                || gpsDistance.isModified() || vehicleSelector.isModified()
                || driveDuration.isModified() || mileageRateEdit.isModified()
                || lockedMileageRateCheckBox.isModified() || travelDate.isModified()
                || parkingEditText.isModified() || tollEditText.isModified()
                || classificationSelector.isModified();
        return modified;
    }

    /**
     * Resets the change state of the same fields that isModified checks. save calls it, so a later
     * back press does not ask to save again.
     */
    private void markClean() {
        driveNote.markClean();
        driveOrigin.markClean();
        driveDestination.markClean();
        mileageEstimateEditText.markClean();
        manualDistance.markClean();
        odometerStop.markClean();
        odometerStart.markClean();
        obdDistance.markClean();
        gpsDistance.markClean();
        vehicleSelector.markClean();
        driveDuration.markClean();
        mileageRateEdit.markClean();
        lockedMileageRateCheckBox.markClean();
        travelDate.markClean();
        classificationSelector.markClean();
        parkingEditText.markClean();
        tollEditText.markClean();
    }

    /**
     * Treats null and "" alike and returns the default for both.
     */
    private String getValueOrDefault(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }
    /**
     * Opens a labelled point in the Maps app. For example, latitude 1.5, longitude 2.5 and title
     * Home give "geo:1.5,2.5?q=1.5,2.5(Home)". The title is URI-encoded so spaces and brackets do
     * not break the query.
     */
    private void startGoogleMapIntent(double latitude, double longitude, String title) {
        String uri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(title) + ")";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri)
        );
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    /**
     * Opens a route from origin to destination by naming the Maps activity class directly, rather
     * than letting the system pick a handler for the web URL.
     */
    private void startGoogleDrivingDirections(double originLat, double originLng, double destinationLat, double destinationLng) {
        Intent intent = new Intent(
                android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr="+originLat+","+originLng+"&daddr="+destinationLat+","+destinationLng)
        );
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    /**
     * Clears the references to the caller's records, then destroys the interactive map if one was
     * made.
     */
    @Override
    public void onDestroy() {
        driveListViewIndexRecords = null;
        driveIndexRecord = null;
        super.onDestroy();
        if (customGoogleMapView != null) {
            customGoogleMapView.onDestroy();
            customGoogleMapView.removeAllViews();
        }
    }

    /**
     * Forwards pause and resume to the interactive map view, which only exists after
     * createDriveMap built it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (customGoogleMapView != null) {
            customGoogleMapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (customGoogleMapView != null) {
           customGoogleMapView.onResume();
        }
    }

    /**
     * With unsaved changes the user chooses Save, Discard or cancel. Save and Discard both leave
     * through returnToListingView.
     */
    @Override
    public void onBackPressed() {   // detect the "back" button
        if(isModified()) {
            alert("Save Changes",
                    "Drive was modified - save changes?",
                    new DialogButton("Save") {
                        public void onClick(DialogInterface dialog, int which) {
                            save(true);
                            returnToListingView();
                        }
                    },
                    new DialogButton("Discard") {
                        public void onClick(DialogInterface dialog, int which) {
                            sayDiscard();
                            returnToListingView();
                        }
                    },
                    DialogButton.cancel()
            );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Calls the parent's back handling directly, skipping the unsaved-changes prompt in this
     * class's onBackPressed, which would otherwise ask again.
     */
    private void returnToListingView() {
        super.onBackPressed();
    }


    /**
     * After confirmation, the list screen is flagged to rebuild its index and the record is
     * removed from the shared list. The screen is then left and the stored drive deleted. A delete
     * error is reported to the user.
     */
    public void deleteRecord(View v) {
        alert("Delete Drive",
                "Delete the drive ?",
                new DialogButton("Delete") {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            DriveListViewActivity.indexChanged = true;
                            driveListViewIndexRecords.remove(driveIndexRecord);
                            returnToListingView();
                            DriveDataManager.deleteDrive(getContext(), Collections.singletonList(driveIndexRecord));
                        } catch (IOException ex) {
                            askToReportError("an error occurred while trying to delete the drive", ex);
                        }
                    }
                },
                DialogButton.cancel());
    }

    /**
     * Marks the drive as not yet reviewed. With pending edits, Save stores them with a zero review
     * date and Discard marks the stored version unread.
     */
    public void unreadRecord(View v) {
        if (isModified()) {
            alert("Save Changes",
                    "Drive was modified - there are changes.\nSave drive and mark unread, or discard changes and mark unread ?",
                    new DialogButton("Save") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save(false);
                            returnToListingView();
                        }
                    },
                    new DialogButton("Discard") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeToast("discarded");
                            markUnread();
                        }
                    },
                    DialogButton.cancel()
            );
        } else {
            markUnread();
        }
    }

    /**
     * Re-reads the drive from storage, so that unsaved edits are dropped. It then clears the
     * review date, saves with web sync and refreshes the index record before leaving.
     */
    private void markUnread() {
        //if there is a change, dont save it. save the original from the file
        try {
            //important. get properties from unedited file
            drive = DriveDataManager.readDriveData(getContext(), driveIndexRecord);
            DriveDataManager.updateReviewedDate(drive, 0);
            DriveDataManager.saveDriveWithWebSync(getContext(), drive);
            if (driveIndexRecord != null) {
                driveIndexRecord.readFromProperty(drive);
            }
            returnToListingView();
        } catch (IOException ex) {
            askToReportError("an error occurred while trying to mark the drive unread", ex);
        }
    }

    public void saveRecord(View v) {
        save(true);
    }

    /**
     * Copies every field into the drive and saves it. The index record is then refreshed from the
     * drive, and the list screen is flagged to refresh. The flag decides whether the review date
     * passed to storage is now or 0. A failure is reported to the user and leaves the fields
     * marked as modified.
     */
    private void save(boolean updateTheReviewDate) {
        try {
            // Stop is recalculated from start plus distance before anything is written, e.g. 1000
            // plus 12.5 gives 1012.5, so the two odometer values always agree with manDistance.
            odometerStop.setValue(odometerStart.getValue() + manualDistance.getValue());
            drive.setLong("mileageReviewDate", System.currentTimeMillis());//first save as already seen
            drive.setDoublePMiles("manDistance", manualDistance.getValue());
            drive.setMileageRate("mileageRate", mileageRateEdit.getValue());
            drive.setBoolean("rateLocked", lockedMileageRateCheckBox.getValue());
            // The estimate is written under both estValue and mileage.
            drive.setCurrency("estValue", mileageEstimateEditText.getValue());
            drive.setCurrency("mileage", mileageEstimateEditText.getValue());
            drive.setString("currencyCode", mileageEstimateEditText.getCurrencyCode());
            // Total value adds parking and tolls to the mileage estimate, e.g. 10 + 2 + 3 gives
            // 15.
            double value = mileageEstimateEditText.getValue()
                    + parkingEditText.getValue()
                    + tollEditText.getValue();
            drive.setCurrency("estimatedValue", value);
            drive.setLong("travelDate", travelDate.getValue());
            drive.setLong("duration", driveDuration.getValue());
            drive.setString("category", classificationSelector.getValue().name());
            drive.setString("vehicleName", vehicleSelector.getVehicleName());
            drive.setDoublePMiles("odometerStart", odometerStart.getValue());
            drive.setDoublePMiles("odometerStop", odometerStop.getValue());
            drive.setDoublePMiles("gpsDistance", gpsDistance.getValue());
            drive.setDoublePMiles("obdDistance", obdDistance.getValue());
            drive.setString("note", driveNote.getText());

            drive.setString("origin", driveOrigin.getFormattedAddress());
            drive.setDoubleP6("originLat", driveOrigin.getLat());
            drive.setDoubleP6("originLng", driveOrigin.getLng());

            drive.setString("destination", driveDestination.getFormattedAddress());
            drive.setDoubleP6("destLat", driveDestination.getLat());
            drive.setDoubleP6("destLng", driveDestination.getLng());

            // A category the user changed by hand is recorded with the rule "user" in place of the
            // automatic rule.
            if(classificationSelector.isModified()) {
                drive.setProperty("classificationRule", "user");
            }
            value = tollEditText.getValue();
            drive.setCurrency("tollTotal", value);
            value = parkingEditText.getValue();
            drive.setCurrency("parkingTotal", value);
            DriveDataManager.saveDriveDataUpdateReviewDate(this, drive, updateTheReviewDate ? System.currentTimeMillis() : 0);
            //this just copies the updated stuff from the drive to the index
            driveIndexRecord.readFromProperty(drive);
            DriveListViewActivity.recordsUpdated = true;
            makeToast("drive saved");
            markClean();
        } catch (Exception ex) {
            askToReportError("an error occurred while trying to save the drive", ex);
        }
    }

    /**
     * Distance from the two readings, e.g. stop 1020 minus start 1000 gives 20.
     */
    public void updateMileage(View v) {
        manualDistance.changeValue(odometerStop.getValue() - odometerStart.getValue());
    }

    /**
     * Moves the start back from the stop by the distance, e.g. 1020 minus 20 gives 1000.
     */
    public void updateOdometerStart(View v) {
        odometerStart.changeValue(odometerStop.getValue() - manualDistance.getValue());
    }

    /**
     * Moves the stop forward from the start by the distance, e.g. 1000 plus 20 gives 1020.
     */
    public void updateOdometerStop(View v) {
        odometerStop.changeValue(odometerStart.getValue() + manualDistance.getValue());
    }

    /**
     * Copies the GPS distance into the manual distance. Its listener then updates the summary and
     * the estimate.
     */
    public void useGpsMileage(View v) {
        manualDistance.changeValue(gpsDistance.getValue());
    }

    /**
     * Copies the OBD distance into the manual distance. Its listener then updates the summary and
     * the estimate.
     */
    public void useObdMileage(View v) {
        manualDistance.changeValue(obdDistance.getValue());
    }

}
