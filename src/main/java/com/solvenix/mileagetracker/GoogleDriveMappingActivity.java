/*
 * Shows one or more recorded drives on a Google map. A caller builds the intent with
 * createIntentForDrives, which packs the drive records into a serializable MileageRecordGroup.
 * onCreate reads the group back, sets the title and starts the asynchronous map load. onMapReady
 * then plots markers, GPS paths and bounds for each drive and positions the camera, while the
 * MapView's lifecycle is forwarded from the activity's own callbacks. With no group, or no usable
 * coordinate, a single marker at the centre of the US is shown instead.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.mileagetracker.data.MileageRecordGroup;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

@ContentView(R.layout.activity_google_drive_mapping)
@UIEIgnored
public class GoogleDriveMappingActivity extends ContentViewActivity implements OnMapReadyCallback {

    /**
     * Intent extra keys shared by createIntentForDrives and onCreate.
     */
    private static final String KEY_GROUP = "driveGroup";
    private static final String KEY_TITLE = "title";
    private MapView mapView;
    TextView driveListText;
    MileageRecordGroup group;
    // center of the US, shown when there is nothing to map
    private static LatLng US_CENTER_LAT_LNG = new LatLng(39.8283, -98.5795);

    /**
     * The records are added to a new group named after the title, and the group travels in the
     * intent as a Serializable extra. The title is also stored separately so onCreate can use it
     * directly.
     */
    public static Intent createIntentForDrives(Context context, String title, List<DriveIndexRecord> records) {
        Intent intent = new Intent(context, GoogleDriveMappingActivity.class);
        MileageRecordGroup group = new MileageRecordGroup(title);
        group.getRecords().addAll(records);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_GROUP, group);
        return intent;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_drive_mapping);

        this.driveListText = (TextView) this.findViewById(R.id.mapViewActivity_driveList);

        // Without a group the user is alerted and OK backs out; the rest of onCreate still runs,
        // and onMapReady then shows the default location.
        group = (MileageRecordGroup) getIntent().getSerializableExtra(KEY_GROUP);
        if (group != null) {
            StringBuilder text = new StringBuilder();

            // Builds one line per drive with its date, time and formatted distance,
            // newline-separated, so two drives give two lines.
            for (DriveIndexRecord record: group.getRecords()) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append("Drive " + DateUtil.formatDateAndTime(record.getTravelDate()) + ", " +
                        UserUtil.formatDistanceText(this, record.getDistance()));

            }
            driveListText.setText(text.toString());

        } else {
            this.alert("Error", "drive list was not initialize", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
        }
        // The drive list text is filled but kept hidden.
        this.driveListText.setVisibility(View.GONE);

        this.mapView = (MapView) this.findViewById(R.id.mapViewActivity_mapView);



        // MapView needs the Bundle forwarded to its onCreate before getMapAsync; onMapReady is
        // called back later on this activity.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(this);

        // A non-empty title extra wins; otherwise the title is built from the group name, and with
        // neither the default title stays.
        String title = getIntent().getStringExtra(KEY_TITLE);
        if (!StringUtil.isEmpty(title)) {
            this.setTitle(title);
        } else {
            if (group != null) {
                this.setTitle("Drive Map for: "+group.getGroupName());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The lifecycle calls are forwarded so the map can resume, pause and release its resources
        // together with the activity.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Start markers are green, end markers red and intermediate origins grey; the icons come
        // from getScaledIcon.
        BitmapDescriptor startIcon = getScaledIcon(0xff00aa00);
        BitmapDescriptor endIcon = getScaledIcon(0xffff0000);
        int countMarkers = 0;
        BitmapDescriptor interIcon = getScaledIcon(0xff888888);
        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setZoomControlsEnabled(true);
        settings.setAllGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        googleMap.setBuildingsEnabled(true);
        // Zoom is limited to the range 3 to 18, so the default view at zoom 3 is the widest
        // allowed.
        googleMap.setMaxZoomPreference(18.0f);
        googleMap.setMinZoomPreference(3.0f);

        if (group == null) {
            showDefault(googleMap, "Group is empty");
            return;
        }


        // Every plotted point and each drive's stored extent feed one bounds builder, which later
        // frames the camera.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        DriveIndexRecord lastRecord = null;
        try {
            for (DriveIndexRecord record : group.getRecords()) {
                lastRecord = record;
                countMarkers++;
                // Only the first drive's origin gets the start icon and every later origin is
                // marked as an intermediate stop. A chain of three drives therefore shows one
                // green and two grey origins, plus the red end.
                if (countMarkers == 1) {
                    addMarker(googleMap, builder,
                            record.getOriginLat(),
                            record.getOriginLng(),
                            record.getOrigin(), startIcon);
                } else {
                    addMarker(googleMap, builder,
                            record.getOriginLat(),
                            record.getOriginLng(),
                            record.getOrigin(),
                            interIcon);
                }

                try {
                    PropertyData propData = DriveDataManager.readDriveData(this, record);
                    // The stored drive data gives its extent as max and min latitude and
                    // longitude. A corner is added only if both of its coordinates are non-zero,
                    // since 0.0 is the default for a missing key. A failure reading this data is
                    // logged, and the drive still gets its path.
                    double topMostLat = propData.getDouble("maxLat", 0.0);
                    double bottomMostLat = propData.getDouble("minLat", 0.0);
                    double rightMostLng = propData.getDouble("maxLng", 0.0);
                    double leftMostLng = propData.getDouble("minLng", 0.0);
                    if (topMostLat != 0.0 && rightMostLng != 0.0) {
                        builder.include(new LatLng(topMostLat, rightMostLng));
                    }
                    if (bottomMostLat != 0.0 && leftMostLng != 0.0) {
                        builder.include(new LatLng(bottomMostLat, leftMostLng));
                    }

                } catch (Exception err) {
                    Syslog.e(err);
                }
                try {
                    // The drive's GPS points are drawn as a path and added to the bounds; read
                    // errors are logged per drive, so one bad drive does not stop the others.
                    List<GpsFileRecord> prevOcurrances = GpsDataManager.readObdGpsFile(this.getContext(), record);

                    addMileagePathDetail(googleMap, builder, prevOcurrances);
                } catch (Exception err) {
                    Syslog.e(err);
                }
            }
            // The end marker uses only the last drive's destination.
            if (lastRecord != null) {
                addMarker(googleMap, builder,
                        lastRecord.getDestLat(),
                        lastRecord.getDestLng(),
                        lastRecord.getDestination(),
                        endIcon);
            }

            DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
            mapView.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // The padding is derived from 80 through toDips, and the camera frame uses the full
            // display width and height.
            int padding = AndroidLayoutUtil.toDips(this, 80); // offset from edges of the map in pixels
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // fails when nothing was included, which shows the default location instead
            LatLngBounds bounds = builder.build();
            try {
                // Bounds with zero height or zero width, such as one drive whose only plotted
                // point is its origin, are centred at zoom 17 instead of being fitted.
                if (bounds.northeast.latitude == bounds.southwest.latitude ||
                        (bounds.northeast.longitude == bounds.southwest.longitude)) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17.0f));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                }
            } catch (Exception wtf) {
                Syslog.e(wtf);
                // On a camera error, the error is logged, the bounds fitting is retried and the
                // user is asked to report it.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                askToReportError("An error occurred in the mapping", wtf);
            }
        } catch (Exception bigErr) {
            // Failures while reading the group or placing markers also end here, and the US
            // default view is shown with this message.
            showDefault(googleMap, "No Location to display");
        }
    }


    /**
     * Turns the coloured location bitmap from AndroidLayoutUtil into a map marker icon.
     */
    BitmapDescriptor getScaledIcon(int color) {
        return BitmapDescriptorFactory.fromBitmap(getScaledBitmap(color));
    }

    Bitmap getScaledBitmap(int color) {
        return AndroidLayoutUtil.getLocationIcon(this, color);
    }

    /**
     * Marks the US centre with the message as its title and zooms out to level 3.
     */
    private void showDefault(GoogleMap googleMap, String msg) {
        googleMap.addMarker(new MarkerOptions().position(US_CENTER_LAT_LNG).title(msg));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(US_CENTER_LAT_LNG, 3.0f));
    }

    /**
     * Skips the point when either coordinate is exactly 0.0, treating it as unset; otherwise the
     * point both extends the bounds and gets a titled marker.
     */
    private void addMarker(GoogleMap googleMap, LatLngBounds.Builder builder, double lat, double lng, String desc, BitmapDescriptor icon) {
        if (lat != 0.0 && lng != 0.0) {
            LatLng position = new LatLng(lat, lng);
            builder.include(position);
            googleMap.addMarker(new MarkerOptions().position(position).title(desc).icon(icon));

        }
    }

    /**
     * A path needs at least two GPS records, so fewer draws nothing. Points where both latitude
     * and longitude are 0.0 are dropped. Unlike addMarker, a point with only one zero coordinate
     * is kept.
     */
    private void addMileagePathDetail(GoogleMap googleMap, LatLngBounds.Builder builder, List<GpsFileRecord> prevOccurances) {
        PolylineOptions polyLineOptions;
        if (prevOccurances.size() > 1) {
            polyLineOptions = new PolylineOptions();
            polyLineOptions.width(AndroidLayoutUtil.toDips(this, 4));
            polyLineOptions.color(0xff000000);
            polyLineOptions.color(Color.parseColor("#aa4D90FE"));
            polyLineOptions.visible(true);
            // Each GpsFileRecord is read through its MapLatLng coordinates, and every kept point
            // extends the bounds as well as the line.
            for (MapLatLng bar : prevOccurances) {
                if (bar.lat == 0.0 && bar.lng == 0.0) {
                    continue;
                }
                LatLng ll = new LatLng(bar.lat, bar.lng);
                builder.include(ll);
                polyLineOptions.add(ll);
            }
            googleMap.addPolyline(polyLineOptions);
        }
    }
}
