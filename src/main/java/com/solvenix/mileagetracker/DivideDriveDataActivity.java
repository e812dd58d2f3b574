/*
 * Lets the user split one recorded drive into two by tapping a point on its mapped GPS route. The
 * drive record comes from the launching intent or from the static hand-off. readDriveData loads
 * the drive's property data and GPS samples, and onMapReady draws the route and installs a tap
 * listener. Each tap runs findClickPoint, which turns nearby route samples into up to four
 * DivideOption choices shown as markers and radio buttons; choosing one splits the samples into
 * two segment lists and renders both previews. The divide button confirms, resolves the divide
 * address when it is still blank, then processDivideAndSave trashes the original and saves two new
 * drives built from copies of its property data, so each step relies on the state the step before
 * left in gpsRouteCords, divideOptions, selectedOption and the two segment lists.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.DriveDataComputer;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.tools.GpsDataCompressor;
import com.solvenix.mileagetracker.maps.StaticMapIcon;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.EditDriveMapImageView;
import com.solvenix.support.GoogleCustomMapView;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.ScreenShotCallback;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Divide a drive into two smaller drives
 */
@ContentView(R.layout.activity_drive_data_divide)
@UIEIgnored
public class DivideDriveDataActivity extends ContentViewActivity implements OnMapReadyCallback, DriveKeys {

    public static final int REQUEST_CODE = 1253;
    /**
     * Intent extra key under which createDivideDrive stores the record and onCreate reads it back.
     */
    public static final String SERIAL_DRIVE_RECORD = "driveIndexRecord";
    /**
     * Fallback record that onCreate reads when the intent carries none; set through
     * setDriveIndexRecord and put back or cleared in onDestroy.
     */
    private static DriveIndexRecord handOff;
    /**
     * Map center used by showDefault when no route can be shown.
     */
    private static final LatLng US_CENTER_LAT_LNG = new LatLng(39.8283, -98.5795);

    private PropertyData driveFile;
    private GoogleCustomMapView mapView;
    private Button divideButton;
    private Button resolveAddressButton;
    private BitmapDescriptor greenIcon;
    private BitmapDescriptor redIcon;
    private BitmapDescriptor breakIcon;
    private GoogleMap googleMap;
    /**
     * Box around every GPS sample, built only once readDriveData accepts the route; onMapReady
     * fits the camera to it.
     */
    private LatLngBounds globalBounds;
    /**
     * Collects sample positions in readDriveData; it is final and never reset, so it is filled
     * once per activity.
     */
    private final LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
    /**
     * Route samples in recorded order, with times shifted in readDriveData; DivideOption.index and
     * the segment split both index into this list.
     */
    private List<GpsFileRecord> gpsRouteCords = new ArrayList<>();
    /**
     * Choices from the latest map tap, rebuilt by each findClickPoint scan and capped at four.
     */
    private final List<DivideOption> divideOptions = new ArrayList<>();
    /**
     * Last divide marker added; non-null means the map holds divide markers that clearMap must
     * remove.
     */
    private MarkerOptions divideMarker;
    /**
     * Miles along the whole route, summed anew by each findClickPoint scan and used for the second
     * part's manual distance.
     */
    private double totalDriveDistance = 0;
    private DivideOption selectedOption;
    /**
     * Samples before and after the chosen divide index, filled by setChoiceAndEnable and read by
     * processDivideAndSave.
     */
    private List<GpsFileRecord> segment1GpsData;
    private List<GpsFileRecord>segment2GpsData;
    public static boolean driveDivided;
    /**
     * Hidden image view that shows a map snapshot only while a screenshot is taken.
     */
    private ImageView mapViewForScreenShot;

    private DriveIndexRecord driveIndexRecord;
    /**
     * Holds handOff only when the record came from it, so onDestroy can put the same record back.
     */
    private DriveIndexRecord savedActivityReference;

    private LinearLayout mapLayout1;
    private LinearLayout mapLayout2;
    private EditDriveMapImageView previewMap1;
    private EditDriveMapImageView previewMap2;
    private LinearLayout optionLayout;
    private TextView instructions;

    /**
     * Stores a record for the next onCreate that finds no intent extra; it stays set until an
     * onDestroy replaces it.
     */
    public static void setDriveIndexRecord(DriveIndexRecord driveIndexRecord) {
        handOff = driveIndexRecord;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar bar = getSupportActionBar();
        // The intent extra takes priority; handOff is only read when the extra is missing.
        driveIndexRecord = (DriveIndexRecord) getIntent().getSerializableExtra(SERIAL_DRIVE_RECORD);
        if (driveIndexRecord == null) {
            if (handOff == null) {
                Syslog.e("No drive information passed");
                askToReportError("Expected drive to be divided not passed to editor, going back", new IOException());
                onBackPressed();
            } else {
                // Remembered so onDestroy restores the same hand-off for a later instance of this
                // screen.
                this.savedActivityReference = handOff;
                driveIndexRecord = handOff;
                Syslog.e("using handOff from static location");
            }
        }
        if (bar != null && driveIndexRecord != null) {
            bar.setTitle("Divide Drive");
            final boolean localUse24HourFormat = Prop.getBoolean(this, "prefLocalUse24HourFormat");
            // The subtitle shows the travel time, in 24-hour form when the stored preference asks
            // for it.
            bar.setSubtitle(DateUtil.formatTimeWithLocale(localUse24HourFormat, driveIndexRecord.getTravelDate()));
        }
        lockScreenOrientation();
        // Reads the drive and GPS data before the map is requested, so gpsRouteCords and
        // globalBounds are ready when onMapReady runs.
        readDriveData();
        setContentView(R.layout.activity_drive_data_divide);
        final TextView driveDate = findViewById(R.id.editDriveSplitData_driveList);
        divideButton = findViewById(R.id.editDriveSplitData_divideButton);
        resolveAddressButton = findViewById(R.id.editDriveSplitData_resolveAddress);
        mapView = findViewById(R.id.editDriveSplitData_mapView);
        optionLayout = findViewById(R.id.editDriveSplitData_optionLayout);
        instructions= findViewById(R.id.editDriveSplitData_instructions);
        previewMap1 = findViewById(R.id.editDriveSplitData_mapView1);
        previewMap2 = findViewById(R.id.editDriveSplitData_mapView2);
        mapLayout1 = findViewById(R.id.editDriveSplitData_mapLayout1);
        mapLayout2 = findViewById(R.id.editDriveSplitData_mapLayout2);
        mapViewForScreenShot = findViewById(R.id.editDriveSplitData_mapBackground);
        configureBorder(mapLayout1);
        configureBorder(mapLayout2);
        // The previews and both buttons stay off until a map tap yields divide options.
        setPreviewMapVisible(false);
        divideButton.setEnabled(false);
        resolveAddressButton.setEnabled(false);
        driveDate.setVisibility(View.GONE);
        // The map view needs onCreate forwarded before getMapAsync; the map then arrives in
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Icons for the route's start, end and divide markers: dark green, red and magenta.
        greenIcon = getScaledIcon(0xFF00AA00);
        redIcon = getScaledIcon(Color.RED);
        breakIcon = getScaledIcon(Color.MAGENTA);
    }

    BitmapDescriptor getScaledIcon(int color) {
        return BitmapDescriptorFactory.fromBitmap(getScaledBitmap(color));
    }

    Bitmap getScaledBitmap(int color) {
        return AndroidLayoutUtil.getLocationIcon(this, color);
    }

    /**
     * Passes the record in the intent extra and starts this screen for a result, using result as
     * the request code.
     */
    public static void createDivideDrive(final ContentViewActivity caller, final DriveIndexRecord data, final int result) {
        final Intent intent = new Intent(caller, DivideDriveDataActivity.class);
        intent.putExtra(SERIAL_DRIVE_RECORD, data);
        caller.startActivityForResult(intent, result);
    }

    @Override
    public void takeScreenShot(final ScreenShotCallback callback) {
        if (googleMap == null) {
            IssueReporterActivity.takeScreenshotX(getContext(), getPanel(), callback);
        } else {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(final Bitmap snapshot) {
                    mapViewForScreenShot.setVisibility(View.VISIBLE);
                    mapViewForScreenShot.setBackground(new BitmapDrawable(getResources(), snapshot));
                    IssueReporterActivity.takeScreenshotX(getContext(), getPanel(), callback);
                    mapViewForScreenShot.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sets up one preview image with a cache key made of the trip id, an underscore and key; for
     * example trip 1700 and key "a" give "1700_a". With samples, markers go at the first and last
     * sample, each tapping through to startGoogleMapIntent, and the route is handed to the view;
     * an empty list builds a map with no markers or route.
     */
    private void configure(final String key,
                           final EditDriveMapImageView editDriveMapImageView,
                           final Bitmap originPic,
                           final String fromLabel,
                           final Bitmap destinationPic,
                           final String toLabel,
                           final List<GpsFileRecord> gpsData) {
        editDriveMapImageView.maxPixels(300);
        editDriveMapImageView.setCacheRoot("unmarked_divide_images");
        editDriveMapImageView.setCacheKey(driveIndexRecord.getTripId() + "_" + key);
        editDriveMapImageView.reset();
        editDriveMapImageView.setCacheKey(driveIndexRecord.getTripId() + "_" + key);
        if (!gpsData.isEmpty()) {
            // Add markers to the image as well as listener when they are clicked
            final GpsFileRecord from = gpsData.get(0);
            final GpsFileRecord to = gpsData.get(gpsData.size() - 1);
            final StaticMapIcon fromMarker = editDriveMapImageView.addMarker(fromLabel,
                    originPic,
                    from.lat,
                    from.lng);
            final StaticMapIcon toMarker = editDriveMapImageView.addMarker(toLabel,
                    destinationPic,
                    to.lat,
                    to.lng);
            fromMarker.setListener(new StaticMapIcon.MarkerPositionAdaptor() {
                @Override
                public void markerClicked() {
                    startGoogleMapIntent(gpsData.get(0).lat,
                            gpsData.get(0).lng,
                            fromLabel);
                }
            });
            toMarker.setListener(new StaticMapIcon.MarkerPositionAdaptor() {
                @Override
                public void markerClicked() {
                    startGoogleMapIntent(to.lat, to.lng, toLabel);
                }
            });
            editDriveMapImageView.setGpsData(gpsData);
        }
        editDriveMapImageView.createMap(null);
    }

    /**
     * Only logs the formatted coordinates and the label; no other screen is opened.
     */
    private void startGoogleMapIntent(final double lat, final double lng, final String label) {
        Syslog.i("start intent for " + UserUtil.fCords(lat, lng) + " as " + label);
    }

    /**
     * Loads the drive's property data and its GPS samples. An empty list or fewer than five
     * samples shows an alert whose OK sends the user back; otherwise sample times are shifted onto
     * the drive's entry date and the bounds are built. Any read failure is reported and logged.
     */
    private void readDriveData() {
        // Empties the current list; the read below then replaces it.
        gpsRouteCords.clear();
        try {
            driveFile = DriveDataManager.readDriveData(this, driveIndexRecord);
            gpsRouteCords = GpsDataManager.readObdGpsFile(this, driveIndexRecord);
            if (gpsRouteCords.isEmpty()) {
                alert("Error: No Gps Data", "Divide drive uses Gps data to divide a drive.  This drive does not have any Gps data.\n\n"
                        + "You can create another drive to represent the part that would have been divided off, and "
                        + "just edit this drive to change the mileage.\n\n"
                        + "Press OK to go back.",
                        new DialogButton("OK") {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        });
            } else if (gpsRouteCords.size() < 5) {
                alert("Error: No Gps Data", "Divide drive uses Gps data to divide a drive.  have enough samples to use as edit point.\n\n"
                                + "You can create another drive to represent the part that would have been divided off, and "
                                + "edit this drive to change the mileage.\n\n"
                                + "Press OK to go back.",
                        new DialogButton("OK") {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        });
            } else {
                // Offset that moves the first sample's time onto entryDate: entryDate 1,000,000
                // and first time 400 give 999,600, so a sample at 460 becomes 1,000,060. Gaps
                // between samples are kept, and the trip ids in processDivideAndSave come from
                // these shifted times.
                final long adjustDate = driveFile.getLong("entryDate", 0) - gpsRouteCords.get(0).time;
                for (final GpsFileRecord gps : gpsRouteCords) {
                    latLngBuilder.include(getLatLng(gps));
                    gps.time += adjustDate;
                }
                // Reached only with at least five samples.
                globalBounds = latLngBuilder.build();
            }
        } catch (final Exception ex) {
            askToReportError("while reading the gps drive data. "
                            + "Consider deleting this drive and creating a new manual entry",
                    ex);
            Syslog.e(ex);
        }
    }

    /**
     * Gives a preview layout a square black outline, 2 units converted to pixels wide, over a
     * transparent inside.
     */
    private void configureBorder(final LinearLayout layout) {
        final GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT); //transparent background
        border.setCornerRadius(0);
        border.setStroke(AndroidLayoutUtil.toPx(getContext(), 2), Color.BLACK); //black border with full opacity
        layout.setBackground(border);
    }

    /**
     * Show the preview map section that will allow the selection of the divide part
     *
     * @param visible flag
     */
    public void setPreviewMapVisible(final boolean visible) {
        if (visible) {
            instructions.setVisibility(View.VISIBLE);
            mapLayout1.setVisibility(View.VISIBLE);
            mapLayout2.setVisibility(View.VISIBLE);
        } else {
            instructions.setVisibility(View.INVISIBLE);
            mapLayout1.setVisibility(View.INVISIBLE);
            mapLayout2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns a screen tap into divide choices. It walks every sample once, projects each onto the
     * screen and measures its pixel distance to the tap. A run of samples closer than minDistance
     * becomes one option holding the closest sample of the run; the run ends only at a sample
     * farther than tooFar, so samples between the two limits neither start nor end a run. The same
     * walk sums the route's miles, so each option knows its miles from the start.
     */
    private void findClickPoint(final float clickX, final float clickY) {
        Syslog.d("perform click @ x=" + clickX + " y=" + clickY);
        final Projection projection = googleMap.getProjection();
        // Two separate limits keep a route that wobbles around the near limit from being split
        // into several options.
        final float minDistance = AndroidLayoutUtil.toDips(getContext(), 40);
        final float tooFar = AndroidLayoutUtil.toDips(getContext(), 50);
        final String origin = driveFile.getString("origin");
        // Reset before the scan; when it ends this holds the miles of the whole route.
        totalDriveDistance = 0;
        divideOptions.clear();
        if (gpsRouteCords.size() > 1) {
            optionLayout.removeAllViews();
            int index = 0;
            // last starts at the first sample, so the first step measures from that sample to
            // itself.
            GpsFileRecord last = gpsRouteCords.get(0);
            DivideOption option = null;
            for (final GpsFileRecord gps : gpsRouteCords) {
                totalDriveDistance += last.calculateRadiusMiles(gps);
                final Point pt = projection.toScreenLocation(new LatLng(gps.lat, gps.lng));
                final float distance = distance(pt.x - clickX, pt.y - clickY);
                // Example: a route passing the tap at samples 10 to 14 and again, after moving
                // away, at samples 80 to 83 gives two options, each at the closest sample of its
                // pass. With four options already listed and option null, a further pass starts
                // nothing.
                if (distance < minDistance && (option != null || divideOptions.size() < 4)) {
                    if (option == null) {
                        option = new DivideOption();
                        // driveDistance is the running miles up to and including this sample.
                        option.setData(gps, distance, totalDriveDistance, index);
                        divideOptions.add(option);
                    } else if (distance < option.pointDistance) {
                        option.setData(gps, distance, totalDriveDistance, index);
                    }
                } else if (distance > tooFar) {
                    // A far point closes the run. Once four options exist no new option is started,
                    // and the scan goes on so the total covers the whole route. A new option can
                    // only start after a far point resets option, so there are at most four options.
                    if (divideOptions.size() > 3) {
                        option = null;
                    } else {
                        option = null;
                    }
                }
                index++;
                last = gps;
            }
        }
        // A new tap disables divide until a choice is applied, and address lookup is enabled only
        // when there are options to look up.
        divideButton.setEnabled(false);
        resolveAddressButton.setEnabled(!divideOptions.isEmpty());
        // Removes the previous tap's markers before new ones are added.
        clearMap();
        Syslog.d("Found " + divideOptions.size());
        if (!divideOptions.isEmpty()) {
            for(final DivideOption option: divideOptions) {
                // The label combines the miles from the start with the origin; resolveAddress can
                // later replace it with the resolved address.
                final String title ="Divide " + UserUtil.formatDistance(this, option.driveDistance) + " from:\n" + origin;
                final LatLng cmd = getLatLng(option.latLng);
                divideMarker = new MarkerOptions().position(cmd).title(title).icon(breakIcon).draggable(true);
                googleMap.addMarker(divideMarker);
                final RadioButton button = new AppCompatRadioButton(getContext());
                button.setText(title);
                option.setButton(button);
                optionLayout.addView(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each button applies its own option; the buttons are plain radio buttons
                        // added to a linear layout.
                        setChoiceAndEnable(option);
                    }
                });
                option.setButtonText(title);
            }
            setPreviewMapVisible(true);
            // Clicking the first button applies the first option at once, so the previews and
            // divide button are ready without another tap.
            divideOptions.get(0).button.performClick();
        } else {
            setPreviewMapVisible(false);
        }

    }

    /**
     * Splits the route at the chosen index and previews both parts. The sample at the index goes
     * into neither list: with 10 samples and index 3, part one is samples 0 to 2 and part two is 4
     * to 9. Index 0 or the last index leaves one part empty, which processDivideAndSave rejects.
     */
    private void setChoiceAndEnable(final DivideOption clicked) {
        selectedOption = clicked;
        divideButton.setEnabled(true);
        segment1GpsData = new ArrayList<>();
        segment2GpsData = new ArrayList<>();
        final int size = gpsRouteCords.size();
        final int pick = clicked.index;
        for(int i = 0; i < pick; i++) {
            segment1GpsData.add(gpsRouteCords.get(i));
        }
        for(int i = pick + 1; i < size; i++) {
            segment2GpsData.add(gpsRouteCords.get(i));
        }
        // Part one runs from the drive's origin to the divide point and part two from the divide
        // point to the destination; the keys "a" and "b" keep their cached images apart.
        configure("a",
                previewMap1,
                getScaledBitmap(Color.GREEN),
                driveIndexRecord.getOrigin(),
                getScaledBitmap(Color.MAGENTA),
                "divide",
                segment1GpsData);
        configure("b",
                previewMap2,
                getScaledBitmap(Color.MAGENTA),
                "divide",
                getScaledBitmap(Color.RED),
                driveIndexRecord.getDestination(),
                segment2GpsData);
    }

    /**
     * Clearing the map also removes the route and its end markers, so drawFeatures redraws them;
     * nothing happens before the first divide markers are placed.
     */
    private void clearMap() {
        if (divideMarker != null) {
            googleMap.clear();
            drawFeatures();
            divideMarker = null;
        }
    }

    /**
     * Looks up an address for each current option on a background task, first a stored address
     * within 100 of the point, then a geocoded one. The options are copied first, so a new tap
     * that rebuilds divideOptions does not change the list being walked. Afterwards each option
     * with an address gets its button label rewritten with distance and address; the others keep
     * their label.
     */
    private void resolveAddress() {
        final List<DivideOption> options = new ArrayList<>(divideOptions);
        new BackgroundTask(this, "resolve-address") {
            @Override
            public void doInBackground() {
                for(final DivideOption option: options) {
                    AddressData data = AddressDataManager.lookupAddressDistanceOrNull(getContext(),
                            option.latLng.lat,
                            option.latLng.lng,
                            100);
                    if (data != null) {
                        option.formattedAddress = data.getFormattedAddress();
                        option.setAddressData(data);
                    } else {
                        // Compute the address
                        data = AddressDataManager.geoResolveOrNull(getContext(),
                                option.latLng.lat,
                                option.latLng.lng);
                        // only save if it was resolved
                        if (data != null) {
                            option.formattedAddress = data.getFormattedAddress();
                            option.setAddressData(data);
                        }
                    }
                }
            }

            @Override
            public void onException(final Exception ex) {

            }

            @Override
            public void onPostExecute() {
                for(final DivideOption option: options) {
                    if(!StringUtil.isEmpty(option.formattedAddress)) {
                        final String text = UserUtil.formatDistanceText(getContext(), option.driveDistance) + ", at:\n" + option.formattedAddress;
                        option.setButtonText(text);
                    }
                }
            }
        }.start();
    }

    /**
     * Compute the distance
     *
     * @param x difference
     * @param y difference
     * @return distance
     */
    private float distance(final float x, final float y) {
        // Straight-line pixel distance from the x and y differences; 3 and 4 give 5.
        return (float) Math.sqrt((x * x + y * y));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_drive_data_divide, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_save_drive) {
            return true;
        } else if (id == R.id.menu_item_help) {
            startHelpActivity("activity_edit_drive_split_drive.html");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs the activity's resume, pause and destroy forwarded to it.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Puts back the hand-off this screen used, or clears it to null when the record came from
        // the intent.
        handOff = savedActivityReference;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        final UiSettings gmap = googleMap.getUiSettings();
        gmap.setZoomControlsEnabled(true);
        gmap.setCompassEnabled(false);
        gmap.setAllGesturesEnabled(true);
        gmap.setMyLocationButtonEnabled(true);
        gmap.setMapToolbarEnabled(false);
        this.googleMap.setBuildingsEnabled(true);
        this.googleMap.setMaxZoomPreference(18);
        this.googleMap.setMinZoomPreference(3);
        if (gpsRouteCords != null && !gpsRouteCords.isEmpty()) {
            try {
                drawFeatures();
                setViewPosition(mapView, this.googleMap, globalBounds);
                this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(final LatLng latLng){
                        Syslog.d("Clicked on onMapClick ");
                        final Projection p = DivideDriveDataActivity.this.googleMap.getProjection();
                        // findClickPoint compares screen points, so the tapped position is
                        // projected back to pixels.
                        final Point screenPosition = p.toScreenLocation(latLng);
                        findClickPoint(screenPosition.x, screenPosition.y);
                    }
                });
            } catch (Exception e) {
                showDefault(this.googleMap, "No Location to display");
            }
        } else {
            showDefault(this.googleMap, "Group is empty");
        }
    }

    /**
     * Draw the route with its origin and destination markers
     */
    private void drawFeatures() {
        // Used when the map first appears and by clearMap after the map is cleared.
        drawDriveData(googleMap,
                gpsRouteCords,
                greenIcon,
                driveIndexRecord.getOrigin(),
                redIcon,
                driveIndexRecord.getDestination());
    }

    /**
     * Draw the route data
     *
     * @param map        google map object
     * @param routeData  the data points that make up the route
     * @param startIcon  the start position icon
     * @param startTitle the title of the start marker
     * @param endIcon    the end position icon
     * @param endTitle   the title of the end marker
     */
    private void drawDriveData(final GoogleMap map,
                               final List<GpsFileRecord> routeData,
                               final BitmapDescriptor startIcon,
                               final String startTitle,
                               final BitmapDescriptor endIcon,
                               final String endTitle) {
        // A null or empty route leaves the map untouched and only logs it.
        if (routeData == null) {
            Syslog.fix("data is null");
            return;
        }
        if (routeData.isEmpty()) {
            Syslog.fix("route data is empty");
            return;
        }
        // Removes everything on the map, earlier divide markers included.
        map.clear();
        final PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(AndroidLayoutUtil.toDips(this, 4));
        polylineOptions.color(Color.BLACK);
        // This color replaces the black set just before, so the line is drawn in 0xAA4D90FE.
        polylineOptions.color(0xAA4D90FE);
        polylineOptions.visible(true);
        for (final GpsFileRecord data : routeData) {
            polylineOptions.add(getLatLng(data));
        }
        map.addPolyline(polylineOptions);
        // The start and end markers go at the first and last samples.
        map.addMarker(getIcon(routeData.get(0), startIcon, startTitle));
        map.addMarker(getIcon(routeData.get(routeData.size() - 1), endIcon, endTitle));
    }

    /**
     * Support for building an OBD marker
     *
     * @param data        gps data
     * @param icon        bitmap
     * @param markerLabel marker label
     * @return marker options
     */
    private MarkerOptions getIcon(final GpsFileRecord data, final BitmapDescriptor icon, final String markerLabel) {
        final MarkerOptions markerOptions = new MarkerOptions().position(getLatLng(data)).icon(icon);
        if (!StringUtil.isEmpty(markerLabel)) {
            markerOptions.title(markerLabel);
        }
        return markerOptions;
    }

    /**
     * Scale the view at the new size and position
     *
     * See getCurrent sizes that is bounds of the actual map view scale
     *
     * @param mapView map view control
     * @param googleMap reference to google map
     * @param gpsDataBounds the bounds to use
     */
    private void setViewPosition(final GoogleCustomMapView mapView,
                                 final GoogleMap googleMap,
                                 final LatLngBounds gpsDataBounds) {
        // Width and height come from the custom map view and are converted to pixels for
        // newLatLngBounds.
        final int width = AndroidLayoutUtil.toPx(getContext(), mapView.getCurrentWidth());
        final int height = AndroidLayoutUtil.toPx(getContext(), mapView.getCurrentHeight());
        final int padding = AndroidLayoutUtil.toDips(this, 40);
        try {
            // Bounds need extent in both directions; when all samples share one latitude or one
            // longitude the camera centers on them at zoom 17 instead. A drive running exactly
            // along one line of latitude takes that path.
            if (gpsDataBounds.northeast.latitude != gpsDataBounds.southwest.latitude
                    && gpsDataBounds.northeast.longitude != gpsDataBounds.southwest.longitude) {
                // use the bounds to scale the view
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(gpsDataBounds, width, height, padding));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsDataBounds.getCenter(), 17f));
            }
        } catch (Exception ex) {
            Syslog.e(ex);
            askToReportError("An error occurred in the mapping", ex);
        }
    }

    private LatLng getLatLng(final GpsFileRecord rec) {
        return new LatLng(rec.lat, rec.lng);
    }

    /**
     * Show a default map view for the user
     *
     * @param googleMap the map
     * @param title  marker title
     */
    private void showDefault(final GoogleMap googleMap, final String title) {
        // Shows a titled marker at the center of the United States at zoom 3.
        googleMap.addMarker(new MarkerOptions().position(US_CENTER_LAT_LNG).title(title));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(US_CENTER_LAT_LNG, 3f));
    }

    /**
     * Ask to divide the drive at the selected option
     *
     * @param view control
     */
    public void divide(View view) {
        // The confirmation shows the distance from the origin and the address, which is still
        // blank if no lookup has run; OK starts divideProcess.
        if (selectedOption != null) {
            final String origin = driveFile.getString("origin");
            alertCancellable("Divide Drive",
                    "Divide drive at: " + UserUtil.formatDistanceText(getContext(), selectedOption.driveDistance) + " from\n\n" +
                            origin +
                            "\n\nDivide at approximate address:\n\n" +
                            selectedOption.formattedAddress +
                            "\n\n" + "Press OK to divide and save." + "\n",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            divideProcess();
                        }
                    },
                    DialogButton.cancel());
        } else {
            complain("No divide option selected");
        }
    }

    public void resolveAddress(View view) {
        // Disabled during the lookup; the next tap that finds options enables it again.
        resolveAddressButton.setEnabled(false);
        resolveAddress();
    }

    private void divideProcess() {
        if (selectedOption != null) {
            // A blank address is looked up in the background before the save; a known address
            // saves at once.
            if (StringUtil.isEmpty(selectedOption.formattedAddress)) {
                // Resolve the drive you selected
                resolveSelectedProcessDivideAndSave();
            } else {
                processDivideAndSave();
            }
        } else {
            processDivideAndSave();
        }
    }

    /**
     * Do the work of preparing the divided drives, each is saved.
     *
     * The original drive is sent to the trash first
     */
    private void processDivideAndSave() {
        // Main steps
        // 1. determine the time stamps for each drive and the name of the drive
        // 2. Write the summary data and mark the drive as manual.
        // 3. Move the original drive to the trash directory to be cleared automatically at a later point in time (done first).
        Syslog.i("driveFile startDate="+ DateUtil.formatDateAndTime(driveFile.getLong("entryDate", 0)));
        // A divide at the first or last sample leaves one part empty, and the check returns before
        // anything is deleted.
        if (segment1GpsData.isEmpty() || segment2GpsData.isEmpty()) {
            complain("Choose a divide point between the start and the end of the drive");
            return;
        }
        Syslog.i("divide drive gps startDate="+ DateUtil.formatDateAndTime(segment1GpsData.get(0).time));
        Syslog.i("divide drive gps endDate=" +
                DateUtil.formatDateAndTime(segment1GpsData.get(0).time + driveFile.getLong("duration", 0)));
        try {
            // Raised before the delete, so the flag is set even if a later step throws.
            DriveListViewActivity.indexChanged = true;
            // The original goes to the trash first: the first divided drive takes over its file name.
            DriveDataManager.deleteDrive(this, Collections.singletonList(driveIndexRecord));
            // place the address into the directory of starred addresses
            AddressData address = AddressDataManager.lookupAddressByNameOrNull(this, selectedOption.formattedAddress);
            // The divide address is saved under the drive's category only when no stored address
            // has that formatted address and a lookup supplied the data.
            if (address == null && selectedOption.addressData != null) {
                address = selectedOption.addressData;
                address.setCategory(driveFile.getString("category"));
                AddressDataManager.saveAddress(this, address);
            }
            // With the shifted times, part one's trip id is the first sample's time, which equals
            // the original entryDate.
            long tripId = segment1GpsData.get(0).time;
            // Note: the rest of the duration information will be added by compute
            PropertyData toBeCreated = new PropertyData(driveFile.toJSON(false));
            // Segment data
            DriveDataComputer driveDataCalc1 = new DriveDataComputer();
            // Each part starts from a copy of the original's property data, so fields not
            // overwritten below carry over from the original.
            driveDataCalc1.computeDriveDataFile(toBeCreated, segment1GpsData);
            driveDataCalc1.setTripAndFileName(tripId, toBeCreated);
            // Adjust the manual distance if one is set
            if(toBeCreated.getDouble("manDistance", 0) > 0) {
                final double driveDistance = selectedOption.driveDistance;
                toBeCreated.setDoubleP1("manDistance", driveDistance < 0 ? 0 : driveDistance);
            }
            // Fill in missing values: with the copied rate and value cleared, both follow this
            // part's own distance
            toBeCreated.setMileageRate("mileageRate", 0);
            toBeCreated.setCurrency("estValue", 0);
            DriveDataManager.addMissingValues(this, toBeCreated, true);
            // new destination point data to this point
            toBeCreated.setProperty("destination", selectedOption.formattedAddress);
            toBeCreated.setDoubleP6("destLat", selectedOption.latLng.lat);
            toBeCreated.setDoubleP6("destLng", selectedOption.latLng.lng);
            toBeCreated.setLong("entryDate", tripId);
            // Reduce the file for use in list views
            writeReducedFile(this, new DriveIndexRecord(toBeCreated), segment1GpsData);
            // Do the actual save and sync
            DriveDataManager.saveDriveWithWebSync(this, toBeCreated);
            //--------------------------------------------------------------------------------------------------
            tripId = segment2GpsData.get(0).time;
            // Note: the rest of the duration information will be added by compute
            toBeCreated = new PropertyData(driveFile.toJSON(false));
            // Segment data
            DriveDataComputer driveDataCalc2 = new DriveDataComputer();
            // Here the trip id and file name are set before the compute, the reverse of part one's
            // order.
            driveDataCalc2.setTripAndFileName(tripId, toBeCreated);
            driveDataCalc2.computeDriveDataFile(toBeCreated, segment2GpsData);
            // The check reads the original's manual distance; part two gets the remaining route
            // miles, floored at 0.
            if(driveFile.getDouble("manDistance", 0) > 0) {
                final double driveDistance = totalDriveDistance - selectedOption.driveDistance;
                toBeCreated.setDoubleP1("manDistance", driveDistance < 0 ? 0 : driveDistance);
            }
            // new origin point data at this point
            toBeCreated.setProperty("origin", selectedOption.formattedAddress);
            toBeCreated.setDoubleP6("originLat", selectedOption.latLng.lat);
            toBeCreated.setDoubleP6("originLng", selectedOption.latLng.lng);
            // Reset the costs for this drive, they are not known
            toBeCreated.setCurrency("tollTotal", 0);
            toBeCreated.setCurrency("parkingTotal", 0);
            // Fill in missing values: with the copied rate and value cleared, both follow this
            // part's own distance
            toBeCreated.setMileageRate("mileageRate", 0);
            toBeCreated.setCurrency("estValue", 0);
            DriveDataManager.addMissingValues(this, toBeCreated, false);
            toBeCreated.setLong("entryDate", tripId);
            // Reduce the file for use in list views
            writeReducedFile(this, new DriveIndexRecord(toBeCreated), segment2GpsData);
            // Do the actual save and sync
            DriveDataManager.saveDriveWithWebSync(this, toBeCreated);
            // Notify the user that this has been done successfully
            makeToast("The drive is successfully divided, the original data is in the trash");
            // Calls the base back behavior directly, returning to the caller after both saves.
            try {
                // back to the caller
                super.onBackPressed();
            } catch (final Exception ex) {
                askToReportError("The drives are divided, but the screen cannot return to the previous one", ex);
            }
        } catch (final Exception ex) {
            // The original is already in the trash at this point, so a failure after the delete
            // leaves it there for recovery.
            askToReportError("Something went wrong with trying to save the divided drives. "
                    + "Check the trash to recover the original drive.", ex);
        }
    }

    /**
     * Writes the segment's samples, with their total distance in meters, into the reduced GPS file
     * that belongs to the new drive's file name.
     */
    private static void writeReducedFile(Context ctx, DriveIndexRecord driveIndex, List<GpsFileRecord> data) throws IOException {
        GpsDataCompressor.writeGpsData(GpsDataManager.createReducedFileFromDriveFile(ctx, driveIndex.getFileName()),
                GpsDataCompressor.computeDistanceMeters(data),
                data);
    }

    /**
     * Looks up the selected option's address off the main thread, then saves. Both the success and
     * the exception path call processDivideAndSave, so the drive is divided even when no address
     * is found; the blank address is then written as the new destination and origin.
     */
    private void resolveSelectedProcessDivideAndSave() {
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                final DivideOption option = selectedOption;
                AddressData data = AddressDataManager.lookupAddressDistanceOrNull(getContext(),
                        option.latLng.lat,
                        option.latLng.lng,
                        100);
                if (data != null) {
                    DivideDriveDataActivity.this.selectedOption.setAddressData(data);
                    DivideDriveDataActivity.this.selectedOption.formattedAddress = data.getFormattedAddress();
                } else {
                    // Compute the address
                    data = AddressDataManager.geoResolveOrNull(getContext(),
                            option.latLng.lat,
                            option.latLng.lng);
                    // only save if it was resolved
                    if (data != null) {
                        DivideDriveDataActivity.this.selectedOption.setAddressData(data);
                        DivideDriveDataActivity.this.selectedOption.formattedAddress = data.getFormattedAddress();
                    }
                }
            }

            @Override
            public void onException(final Exception ex) {
                processDivideAndSave();
            }

            @Override
            public void onPostExecute() {
                // just save regardless of address and post the failure
                processDivideAndSave();
            }
        }.start();
    }

    /**
     * One candidate divide point: the closest route sample of a run near the tap, its index in
     * gpsRouteCords, its pixel distance to the tap, the route miles up to it, and its radio
     * button. formattedAddress starts empty, which divideProcess and the label update treat as not
     * yet resolved.
     */
    public static class DivideOption {
        private GpsFileRecord latLng;
        private RadioButton button;
        private double driveDistance;
        private float pointDistance;
        private String formattedAddress = "";
        private int index;
        private AddressData addressData;

        /**
         * Called again while a run continues, replacing the sample whenever a closer one is found.
         */
        public void setData(final GpsFileRecord latLng, final float pointDistance, final double driveDistance, final int index) {
            this.latLng = latLng;
            this.driveDistance = driveDistance;
            this.pointDistance = pointDistance;
            this.index = index;
        }

        public void setButton(final RadioButton b) {
            this.button = b;
        }
        /**
         * Does nothing until setButton has attached a button.
         */
        public void setButtonText(final String text) {
            if (button != null) {
                button.setText(text);
            }
        }

        public void setAddressData(final AddressData data) {
            this.addressData = data;
        }
    }
}
