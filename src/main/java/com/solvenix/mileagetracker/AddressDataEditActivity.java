/*
 * Android screen for editing one stored address. It reads the AddressData placed in the app's
 * call-argument map by setAddress, fills the date, text, money, checkbox and GPS widgets from it,
 * and writes the widget values back through AddressDataManager on save. Editing the radius
 * recomputes the bounding-box corners and redraws the static map, and the two lookup dialogs fill
 * the address text and coordinates from a geocoder. A dirty check across the widgets protects back
 * navigation and "mark unread"; a successful save resets it with markClean. onDestroy clears the
 * call arguments, so setAddress has to run before each launch.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.AddressDataReceiver;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.mileagetracker.dialog.WidgetLocationProposalDialog;
import com.solvenix.mileagetracker.maps.StaticMapIcon;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.DateOnlyTextView;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveMapImageView;
import com.solvenix.support.EditDriveMoneyTextEdit;
import com.solvenix.support.GpsCoordinate;
import com.solvenix.support.GpsRadius;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;

@UIEIgnored
@ContentView(R.layout.activity_address_data_edit)
/**
 * Editor that allows the user to change the data for an address.
 *
 */
public class AddressDataEditActivity extends ContentViewActivity {
    /**
     * Title shared by the two validation alerts in the save flow; checkCoordinates spells out the
     * same text as a literal.
     */
    private static final String ADDRESS_ENTRY_ERROR = "Address Entry Error";
    /**
     * Record being edited, taken from the call arguments in onCreate. A null file id marks an
     * address that was never stored: delete then just leaves, and setScreenFromData skips
     * persisting it.
     */
    private AddressData data;

    private DateOnlyTextView firstSeen;
    private DateOnlyTextView lastUsed;
    private TextView visitCountTextView;
    private TextView mapZoomTextView;
    private ClearableEditText formattedAddressEditText;
    private EditDriveClassificationSelector driveClassificationSelector;
    private EditDriveMoneyTextEdit parkingMoneyTextEdit;
    private EditDriveMoneyTextEdit tollsMoneyTextEdit;
    private MyAppCheckBox classifyArriving;
    private MyAppCheckBox classifyDeparting;
    private EditDriveMapImageView addressImageEditor;
    /**
     * Centre of the address. A value of exactly 0 counts as "not set": generateMap skips drawing
     * when both are 0, and checkCoordinates warns when either is 0.
     */
    private GpsCoordinate latitude, longitude;
    private GpsRadius radius;
    /**
     * Bounding-box corners. They are recomputed when the radius changes, replaced by a geocoder
     * result, and saved directly onto the record.
     */
    private GpsCoordinate maxLat, maxLng, minLat, minLng;

    /**
     * Hands the address to the next instance of this screen through the app-wide argument map
     * under the key "address", which onCreate reads back. Call it before starting the activity.
     */
    public static void setAddress(AddressData p) {
        MilesforTaxApp.createCallArguments().put("address", p);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_data_edit);

        // Clears the list screen's change flag; save and delete set it back to true, so the list
        // can tell whether this visit altered stored addresses.
        AddressListViewActivity.setIndexChanged(false);
        formattedAddressEditText = (ClearableEditText) findViewById(R.id.addressEditor_formattedAddress);
        formattedAddressEditText.setTransparentCancelButton();
        formattedAddressEditText.setSingleLine(false);
        formattedAddressEditText.setMinLines(2);
        formattedAddressEditText.setMaxLines(2);
        formattedAddressEditText.setLines(2);

        lockScreenOrientation();

        ImageButton resolveName = (ImageButton) findViewById(R.id.addressEditor_resolveName);
        ImageButton resolveLatLng = (ImageButton) findViewById(R.id.addressEditor_resolveLatLng);
        ImageButton showMap = (ImageButton) findViewById(R.id.addressEditor_showMap);
        // Icon setup is wrapped so a failure is only logged and the rest of the screen still gets
        // built.
        try {
            showMap.setImageResource(R.drawable.ic_google_maps);
            resolveName.setImageResource(R.drawable.ic_arrow_upward_white_24dp);
            resolveLatLng.setImageResource(R.drawable.ic_arrow_downward_white_24dp);
        } catch (Exception ex) {
            Syslog.e(ex);
        }

        classifyArriving = (MyAppCheckBox) findViewById(R.id.addressEditor_classifyWhenArriving);
        classifyDeparting = (MyAppCheckBox) findViewById(R.id.addressEditor_classifyWhenDeparting);
        driveClassificationSelector = (EditDriveClassificationSelector) findViewById(R.id.addressEditor_driveClassifier);
        driveClassificationSelector.setTitle("Select Classification for Address");
        firstSeen = (DateOnlyTextView) findViewById(R.id.addressEditor_addressFirstSeenDate);
        lastUsed = (DateOnlyTextView) findViewById(R.id.addressEditor_addressLastUsed);

        parkingMoneyTextEdit = (EditDriveMoneyTextEdit) findViewById(R.id.addressEditor_parkingFees);
        tollsMoneyTextEdit = (EditDriveMoneyTextEdit) findViewById(R.id.addressEditor_tollFees);

        Button deleteButton = (Button) findViewById(R.id.addressEditor_deleteButton);
        Button saveButton = (Button) findViewById(R.id.addressEditor_saveButton);
        Button unreadButton = (Button) findViewById(R.id.addressEditor_unreadButton);

        visitCountTextView = (TextView) findViewById(R.id.addressEditor_visitCount);
        mapZoomTextView = (TextView) findViewById(R.id.addressEditor_zoomDetails);
        latitude = (GpsCoordinate) findViewById(R.id.addressEditor_latitude);
        longitude = (GpsCoordinate) findViewById(R.id.addressEditor_longitude);
        radius = (GpsRadius) findViewById(R.id.addressEditor_radius);
        // When the radius changes, the box is rebuilt around the current centre. The radius is
        // converted from feet to miles, the four corner widgets are updated, and the map is
        // redrawn.
        radius.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Throwaway record used only for its bounding-box arithmetic; it is never stored.
                AddressData address = new AddressData("none", latitude.getValue(), longitude.getValue());
                address.adjustBoundingLatLngFromMiles(address.getLat(), address.getLng(), UserUtil.feetToMiles(radius.getValue()));

                minLat.changeValue(address.getMinLat());
                minLng.changeValue(address.getMinLng());
                maxLat.changeValue(address.getMaxLat());
                maxLng.changeValue(address.getMaxLng());
                generateMap();
            }
        });
        maxLat = (GpsCoordinate) findViewById(R.id.addressEditor_maxLat);
        maxLng = (GpsCoordinate) findViewById(R.id.addressEditor_maxLng);
        minLat = (GpsCoordinate) findViewById(R.id.addressEditor_minLat);
        minLng = (GpsCoordinate) findViewById(R.id.addressEditor_minLng);

        // The button saves the existing record (isNew false), so a name match with itself does not
        // block the save.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_flow_checkFormattedAddress(false);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete(data);
            }
        });

        unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unreadFlow();
            }
        });

        addressImageEditor = (EditDriveMapImageView) findViewById(R.id.driveEditor_mapView);
        addressImageEditor.setDrawGrayScaleMarker(true);
        // The down-arrow button geocodes the typed address into coordinates and a box, and the
        // up-arrow button turns the current coordinates back into address text.
        resolveLatLng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lookUpFormattedAddress();
            }
        });

        resolveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lookupLatLng();
            }
        });

        showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGoogleMapIntent();
            }
        });

        // Any failure while loading, including no address having been passed (data.setReviewDate
        // in setScreenFromData then throws), is logged and the screen closes.
        try {
            data = (AddressData) MilesforTaxApp.getCallArgument().get("address");
            if (data != null) {
                // A review date of 0 or less marks the address as unread. A stored address opened
                // here gets the current time and is saved, so it counts as read.
                if (data.getReviewDate() <= 0 && data.getFileId() != null) {
                    data.setReviewDate(System.currentTimeMillis());
                    try {
                        AddressDataManager.saveAddress(getContext(), data);
                    } catch (Exception ex) {
                        Syslog.e(ex);
                    }
                }
            }
            // The screen is filled before the map is drawn, because generateMap reads the
            // coordinates and box from the widgets, not from data.
            setScreenFromData();
            generateMap();
        } catch (Exception ex) {
            Syslog.e(ex);
            onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Resets the map view, then places one draggable marker at the centre with an editable box
     * taken from the corner widgets. Dragging writes the new centre into the latitude and
     * longitude widgets only, and tapping the marker opens the external map. The zoom label is
     * updated in the callback once the map has been built.
     */
    private void generateMap() {
        Bitmap addressIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_icon_red48);
        addressImageEditor.init();
        // Only the exact pair 0,0 is skipped; for example, 0.0 and 12.5 still produce a map.
        if (latitude.getValue() == 0 && longitude.getValue() == 0) {
            Syslog.i("latitude and longitude are 0 - no map is generated");
        } else {

            StaticMapIcon marker = addressImageEditor.addMarker(formattedAddressEditText.getText(), addressIcon1, latitude.getValue(),
                    longitude.getValue());
            marker.setBoundingBox(minLat.getValue(), minLng.getValue(), maxLat.getValue(), maxLng.getValue());
            marker.setEditableBoundingBox(true);
            marker.setEditable(true);
            marker.setListener(new StaticMapIcon.MarkerPositionAdaptor() {
                @Override
                public void markerDragged(double lat, double lng) {
                    latitude.changeValue(lat);
                    longitude.changeValue(lng);
                }

                @Override
                public void markerClicked() {
                    startGoogleMapIntent();
                }
            });
            addressImageEditor.setCacheKey(data.getFileId());
            addressImageEditor.createMap(new Runnable() {
                @Override
                public void run() {
                    final String zoomRatio = "MapZoom " + addressImageEditor.getMapZoom();
                    mapZoomTextView.setText(zoomRatio);
                }
            });
        }
    }

    /**
     * Builds a geo URI that centres on the point and labels it. For example, 40.5, -74.2 and "1
     * Main St" give geo:40.5,-74.2?q=40.5,-74.2(1%20Main%20St). setPackage limits the intent to
     * the Google Maps app.
     */
    private void startGoogleMapIntent() {
        Uri uri = Uri.parse("geo:"
            + latitude.getValue() + ","
            + longitude.getValue() + "?q="
            + latitude.getValue() + ","
            + longitude.getValue() + "(" + Uri.encode(formattedAddressEditText.getText().toString()) + ")");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    /**
     * For a stored address, deletion asks for confirmation first. OK deletes the record and leaves
     * through the superclass back handler, which skips the unsaved-changes prompt, then flags the
     * list as changed. An address that was never stored just leaves, with no prompt even if it was
     * edited.
     */
    public void delete(final AddressData address) {
        if (address.getFileId() != null) {
            alert("Delete Address", address.getFormattedAddress() + ".\n\nAre you sure?", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AddressDataManager.deleteAddress(getContext(), address);
                    makeToast("Address Deleted");
                    AddressDataEditActivity.super.onBackPressed();
                    AddressListViewActivity.setIndexChanged(true);
                }
            }, new DialogButton("Dismiss") {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Validation chain before saving. An empty address text stops with an alert. A name already on
     * record blocks only a save-as-new, because a normal save is expected to match its own entry.
     * Otherwise the coordinate check runs next.
     */
    private void save_flow_checkFormattedAddress(final boolean isNew) {
        if (formattedAddressEditText.isEmpty()) {
            alert(
                ADDRESS_ENTRY_ERROR,
                "Formatted address is required.\n"
                    + "Must have [house number], street or road name, city, [state], country. Enter address. MilesforTax will look up possible addresses.",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        } else {
            AddressData existing = AddressDataManager.lookupAddressByNameOrNull(this, formattedAddressEditText.getText());
            if (existing != null && isNew) {
                alert(
                    ADDRESS_ENTRY_ERROR,
                    "There is an address with the same formatted street address already recorded. Duplicated street addresses are not allowed.",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            } else {
                checkCoordinates(isNew);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edit_address, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu's save item calls save(false) directly, skipping the address-text and coordinate
     * checks that the Save button goes through. Save-as-new enters the full checked flow with
     * isNew true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_edit_address.html");
            return true;
        } else if (id == R.id.menu_item_save_address) {
            save(false);
            return true;
        } else if (id == R.id.menu_item_delete_address) {
            delete(data);
            return true;
        } else if (id == R.id.menu_item_save_new_address) {
            save_flow_checkFormattedAddress(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Warns when either coordinate is 0. Resolve opens the geocoder without saving, Save stores
     * the record anyway, and Edit returns to the form.
     */
    private void checkCoordinates(final boolean isNew) {
        if (latitude.getValue() == 0 || longitude.getValue() == 0) {
            alert("Address Entry Error",
                "Latitude and longitude must be defined. Address is not usable in some automated functions.",
                new DialogButton("Resolve") {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        lookUpFormattedAddress();
                    }
                }, new DialogButton("Save") {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        save(isNew);
                    }
                }, new DialogButton("Edit") {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing to do.
                    }
                });
        } else {
            save(isNew);
        }
    }

    /**
     * Copies every editable widget onto data and persists it. Failures are logged and reported in
     * a snackbar, and markClean is skipped.
     */
    private void save(boolean isNew) {
        try {
            //-- calculate min and max from the calculated values
            data.initBoundingBox();
            data.adjustBoundingLatLngFromMiles(UserUtil.feetToMiles(radius.getValue()));

            data.setFormattedAddress(formattedAddressEditText.getText());
            data.setCategory(driveClassificationSelector.getCategoryName());

            data.setParkingAmount(parkingMoneyTextEdit.getValue());
            data.setTollAmount(tollsMoneyTextEdit.getValue());
            data.setUseClassWhenArriving(classifyArriving.isChecked());
            data.setUseClassWhenDeparting(classifyDeparting.isChecked());
            // Centre, radius and corners are copied as shown on screen, so the stored box is
            // whatever the widgets currently hold.
            data.setLat(latitude.getValue());
            data.setLng(longitude.getValue());
            data.setRadiusFeet(radius.getValue());
            data.setMaxLat(maxLat.getValue());
            data.setMaxLng(maxLng.getValue());
            data.setMinLat(minLat.getValue());
            data.setMinLng(minLng.getValue());
            data.setEntryDate(firstSeen.getTime());
            data.setLastUsedDate(lastUsed.getTime());
            // Saving as new clears the file id, so the stored copy no longer carries the id of the
            // address it was edited from.
            if (isNew) {
                data.setFileId(null);
            }
            data.setModifyDate(System.currentTimeMillis());
            AddressDataManager.saveAddress(getContext(), data);
            // Runs only after a successful save. The back and unread dialogs call isModified right
            // after save to tell success from failure.
            markClean();
            AddressListViewActivity.setIndexChanged(true);
        } catch (Exception e) {
            Syslog.e(e);
            makeSnackBar("Address could not be saved");
            // Returning here keeps the success message from also appearing after a failure.
            return;
        }

        makeSnackBar("Address saved");
    }

    /**
     * True if any of the fifteen editable widgets changed since loading or the last save. The
     * visit count is display-only and is not checked. Keep this list in step with markClean.
     */
    private boolean isModified() {
        return formattedAddressEditText.isModified()
            || driveClassificationSelector.isModified()
            || parkingMoneyTextEdit.isModified()
            || tollsMoneyTextEdit.isModified()
            || classifyArriving.isModified()
            || classifyDeparting.isModified()
            || radius.isModified()
            || latitude.isModified()
            || longitude.isModified()
            || minLat.isModified()
            || maxLat.isModified()
            || minLng.isModified()
            || firstSeen.isModified()
            || lastUsed.isModified()
            || maxLng.isModified();
    }

    /**
     * Resets the change tracking on the same fifteen widgets that isModified checks.
     */
    private void markClean() {
        formattedAddressEditText.markClean();
        driveClassificationSelector.markClean();
        parkingMoneyTextEdit.markClean();
        tollsMoneyTextEdit.markClean();
        classifyArriving.markClean();
        classifyDeparting.markClean();
        radius.markClean();
        latitude.markClean();
        longitude.markClean();
        minLat.markClean();
        maxLat.markClean();
        minLng.markClean();
        maxLng.markClean();
        firstSeen.markClean();
        lastUsed.markClean();
    }

    /**
     * Marks the address unread and leaves. Unsaved edits first prompt for Save, Discard or Cancel,
     * and Cancel stays on the screen.
     */
    private void unreadFlow() {
        if (isModified()) {
            alert(
                "Save Modified Address",
                "Address is modified. Save changes and mark unread or Discard changes and mark unread? Cancel to continue editing",
                new DialogButton("Save") {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Saves the edits, then marks unread and leaves through the superclass to
                        // skip the prompt again.
                        save(false);
                        // If the save failed, the edits still count as modified and the screen
                        // stays open, so nothing is lost.
                        if (!isModified()) {
                            discardUnread();
                        }
                    }
                }, new DialogButton("Discard") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sayDiscard();
                        discardUnread();
                    }
                }, DialogButton.cancel()
            );
        } else {
            discardUnread();
        }
    }

    /**
     * Setting the review date to 0 makes the address count as unread, the same test onCreate uses.
     * The screen is left through the superclass so no save prompt appears, and a write failure
     * offers an error report and keeps the screen open.
     */
    private void discardUnread() {
        try {
            data.setReviewDate(0);
            AddressDataManager.saveAddress(getContext(), data);
            super.onBackPressed();
        } catch (IOException e) {
            askToReportError("While trying to mark address unread", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the passed address so a later launch does not pick up this record.
        MilesforTaxApp.clearCallArguments();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, Save leaves only when the save succeeded, Discard leaves without
        // writing, and Cancel keeps editing.
        if (isModified()) {
            alert(
                "Save Modified Address",
                "Address is modified. Save data or Discard? Cancel to continue editing",
                new DialogButton("Save") {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        save(false);
                        if (!isModified()) {
                            AddressDataEditActivity.super.onBackPressed();
                        }
                    }
                }, new DialogButton("Discard") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sayDiscard();
                        AddressDataEditActivity.super.onBackPressed();
                    }
                }, DialogButton.cancel()
            );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stamps the review time and persists it only for stored addresses, logging any write failure.
     * It then loads every field into its widget through setValue.
     */
    private void setScreenFromData() {
        try {
            data.setReviewDate(System.currentTimeMillis());
            if (!StringUtil.isEmpty(data.getFileId())) {
                AddressDataManager.saveAddress(this, data);
            }
        } catch (IOException e) {
            Syslog.e(e);
        }
        firstSeen.setTime(data.getEntryDate());
        lastUsed.setTime(data.getLastUsedDate());
        visitCountTextView.setText(String.valueOf(data.getVisitCount()));

        formattedAddressEditText.setValue(data.getFormattedAddress());
        driveClassificationSelector.setClassification(data.getCategory());
        parkingMoneyTextEdit.setValue(data.getParkingAmount());
        tollsMoneyTextEdit.setValue(data.getTollAmount());
        classifyArriving.setValue(data.isUseClassWhenArriving());
        classifyDeparting.setValue(data.isUseClassWhenDeparting());
        radius.setValue(data.getRadiusFeet());
        latitude.setValue(data.getLat());
        longitude.setValue(data.getLng());
        minLat.setValue(data.getMinLat());
        minLng.setValue(data.getMinLng());
        maxLat.setValue(data.getMaxLat());
        maxLng.setValue(data.getMaxLng());
    }

    /**
     * Opens a geocoder-only proposal dialog seeded with the current address text. A chosen
     * proposal replaces the text. When it also carries location data, its centre and box are
     * copied in and the radius is set to half the box diagonal; without data, the current radius
     * is only clamped.
     */
    private void lookUpFormattedAddress() {
        WidgetLocationProposalDialog dialog = new WidgetLocationProposalDialog(getContext());

        // plugin geo coder.
        dialog.setUseAddressDataManager(false);
        dialog.setUseGeoCoder(true);
        dialog.setTitle("Location Proposal");
        dialog.setAddressChangeListener(new AddressDataReceiver() {
            @Override
            public void addressSelected(String formattedAddress, AddressData data) {
                formattedAddressEditText.setText(formattedAddress);
                if (data != null) {
                    latitude.changeValue(data.getLat());
                    longitude.changeValue(data.getLng());
                    minLat.changeValue(data.getMinLat());
                    minLng.changeValue(data.getMinLng());
                    maxLat.changeValue(data.getMaxLat());
                    maxLng.changeValue(data.getMaxLng());
                    // This local radius hides the field inside this branch. For example, a 600 ft
                    // diagonal gives 300 ft, and 80 ft gives 40 ft, which setTextRadius raises to
                    // 50.
                    double radius = Haversine.calculateDistanceFeet(minLat.getValue(), minLng.getValue(), maxLat.getValue(), maxLng.getValue()) / 2.0;
                    setTextRadius(radius);
                } else {
                    setTextRadius(radius.getValue());
                }

                generateMap();
            }
        });

        dialog.setFormattedAddress(formattedAddressEditText.getText());
        dialog.createDialog();
    }

    /**
     * Clamps the radius to between 50 and 1000 feet before writing it; for example, 1500 becomes
     * 1000.
     */
    private void setTextRadius(double radiusInFeet) {
        // min value of the radius is 50 feet
        if (radiusInFeet < 50.0) {
            // set 50 feet radius
            radiusInFeet = 50.0;
        } else if (radiusInFeet > 1000.0) {
            // set 1000 feet radius
            radiusInFeet = 1000.0;
        }

        radius.changeValue((float) radiusInFeet);
    }

    /**
     * Reverse lookup from the current coordinates. Only the address text is replaced, the
     * coordinates stay as they are, and the existing radius is re-clamped, so a stored 30 ft
     * becomes 50.
     */
    private void lookupLatLng() {
        WidgetLocationProposalDialog dialog = new WidgetLocationProposalDialog(getContext());
        dialog.setTitle("Location Proposal");
        dialog.setUseAddressDataManager(false);
        dialog.setUseGeoCoder(true);
        dialog.setAddressChangeListener(new AddressDataReceiver() {
            @Override
            public void addressSelected(String formattedAddress, AddressData data) {
                formattedAddressEditText.setText(formattedAddress);
                setTextRadius(radius.getValue());
            }
        });

        dialog.lookupLatLng(latitude.getValue(), longitude.getValue());
        dialog.createDialog();
    }

    /**
     * Public and taking a View, matching the signature Android needs for a layout onClick handler;
     * it opens the same external map as the map button.
     */
    public void gotoInteractiveAddressMap(View view) {
        startGoogleMapIntent();
    }
}
