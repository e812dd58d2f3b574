/*
 * Shows a dialog for choosing the location of a place name, combining saved addresses from
 * AddressDataManager with Android Geocoder lookups. The constructor loads every saved address,
 * builds the layout, searches the saved data by the starting text and by coordinates,
 * reverse-geocodes when nothing saved is close, and then shows the dialog. Each search overwrites
 * one of four result arrays and then calls buildRadioList, which redraws the radio list from all
 * four. Typing reruns the saved-data name search, while Find or the keyboard's search action runs
 * a Geocoder name search. Picking a radio sets selectedLocation and enables OK, and OK passes the
 * choice to the abstract locationProposalSelectedAndOkPressed.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundTask;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataArray;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.AttrNamespace;
import com.solvenix.support.BorderLinearLayout;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class LocationProposalDialog
        implements AttrNamespace, ButtonNames {
    /**
     * Used both as a minimum word count (Geocoder name search and enabling Find) and as a minimum
     * character length (saving a place name).
     */
    private static final int MIN_PLACE_NAME = 4;
    /**
     * CountDownTimer length and tick interval in milliseconds, so the timer finishes 5 seconds
     * after the last edit that started it.
     */
    public static final int TIMER_DELAY_SEARCH = 5000;
    /**
     * Reverse-geocoded results farther than this many miles from location are dropped.
     */
    private final double geoSearchLimitMiles = .5;
    private final ContentViewActivity context;
    public static final String ADD_TO_LOCAL_DATA = "Add to local data";
    private final String originalFormattedAddress;
    /**
     * Set only by a radio click; OK does nothing until it is non-null.
     */
    private MapLatLng selectedLocation;
    /**
     * Cache of every saved address, used by both saved-data searches instead of re-reading
     * storage.
     */
    private final AddressDataArray allPlaceNames = new AddressDataArray();
    private ClearableEditText formattedAddressEditText;
    private MapLatLng location;
    private AlertDialog panel;
    private CheckBox saveAddressCheckBox;
    private CountDownTimer timer;
    private LinearLayout radioGroupLayout;
    /**
     * The four result sets below are replaced wholesale by their searches, then read by
     * buildRadioList in this order.
     */
    private AddressDataArray dbSearchByDistance = new AddressDataArray();
    private AddressDataArray dbSearchByName = new AddressDataArray();
    private AddressDataArray geoCoderSearchByName = new AddressDataArray();
    private AddressDataArray geoCoderSearchByDistance = new AddressDataArray();
    /**
     * Set by searchDatabaseByName when the text equals a saved address ignoring case; an exact
     * match stops the typing timer from being started.
     */
    private boolean foundExactName;
    private Button positiveButton;
    private Button neutralButton;

    public LocationProposalDialog(final ContentViewActivity dashboardActivity,
                                  final String value, final String formattedAddress, final double latitude,
                                  final double longitude) {
        context = dashboardActivity;
        originalFormattedAddress = formattedAddress;
        // If either coordinate is exactly 0, location stays null, so no distance search runs and
        // name results are not sorted by distance.
        if (latitude != 0 && longitude != 0) {
            location = new MapLatLng(latitude, longitude);
        }

        final String title = "Proposal for " + value;
        createDialog(title);
    }

    /**
     * On IOException the error is logged and allPlaceNames keeps its earlier contents, which are
     * empty on a new dialog.
     */
    private void createDialog(final String title) {

        try {
            final List<AddressData> array = AddressDataManager
                    .getAllAddresses(context);
            allPlaceNames.clear();
            allPlaceNames.addAll(array);

        } catch (final IOException e1) {
            Syslog.e(e1);
        }
        // This has 3 sections
        // Label and edittext box to edit name or type in an address
        // Save address checkbox.
        // radio group with many options
        final LinearLayout baseLayout = new LinearLayout(context);
        final LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setOrientation(LinearLayout.VERTICAL);

        //////////
        // edittext
        formattedAddressEditText = new ClearableEditText(context);
        formattedAddressEditText.setLines(2);
        formattedAddressEditText
                .setTextSizeFromDimension(R.dimen.edit_drive_ItemLabel_FontSize_Medium);
        //TODO format this
        final BorderLinearLayout v = new BorderLinearLayout(context);
        v.addView(formattedAddressEditText);

        linearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        //////////////////////////
        // Save address checkbox

        saveAddressCheckBox = new AppCompatCheckBox(context);
        saveAddressCheckBox.setText(ADD_TO_LOCAL_DATA);
        linearLayout.addView(saveAddressCheckBox);

        baseLayout.addView(linearLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final ScrollView sv = new ScrollView(context);
        baseLayout.addView(sv);

        // A RadioGroup keeps only one of its direct RadioButton children checked, so the labels
        // added beside them do not affect selection.
        radioGroupLayout = new RadioGroup(context);
        radioGroupLayout.setOrientation(RadioGroup.VERTICAL);
        sv.addView(radioGroupLayout);

        formattedAddressEditText
                .setImeSearchListener(new ClearableEditText.ChangeListener() {

                    @Override
                    public void performImeAction() {
                        //Ime is enter or search
                        cancelTimer();
                        searchGeocoderByName(getETextString());
                    }
                });

        // The starting text is set before the text watcher is attached, because the watcher uses
        // positiveButton and neutralButton, which are only assigned after show.
        if (!StringUtil.isEmpty(originalFormattedAddress)) {
            formattedAddressEditText.setText(originalFormattedAddress);
            final int length = formattedAddressEditText.length();
            // Puts the cursor at the end of the text.
            formattedAddressEditText.setSelection(length, length);

            searchDatabaseByName(originalFormattedAddress);
        }

        formattedAddressEditText.addTextChangedListener(placeNameTextWatcher);
        boolean foundNearby = false;
        if (location != null) {
            searchDatabaseByLocation(location.lat, location.lng);
            // The reverse Geocoder lookup is skipped when a saved address lies within 300 feet,
            // because the saved entry is taken as good enough.
            final double distanceMilesStrict = UserUtil.feetToMiles(300.0);
            for (final AddressData address : dbSearchByDistance) {
                if (address.getDistance() <= distanceMilesStrict) {
                    foundNearby = true;
                    break;
                }
            }
            if (!foundNearby) {
                searchGeoCoderByDistance();
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(baseLayout);
        AndroidLayoutUtil
                .setPaddingDips(baseLayout, 10);

        // This listener is replaced in reassignClickListener, so a tap on OK never reaches it.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        applyChanges();
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        cancelTimer();
                        dialog.cancel();
                    }
                });

        //Add search by name button
        builder.setNeutralButton("Find",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        searchGeocoderByName(getETextString());
                    }
                });

        // The buttons exist only after show, so reassignClickListener must run after it.
        panel = builder.show();
        reassignClickListener();
        context.setPanel(panel);
    }

    /**
     * Setting a View listener directly on an AlertDialog button bypasses the dialog's own handler,
     * which would dismiss the dialog. Find therefore keeps the dialog open, and OK closes it only
     * through the explicit dismiss.
     */
    private void reassignClickListener() {
        // assign ok function that cannot cause automatic close
        // unless the validation passes.
        positiveButton = panel.getButton(AlertDialog.BUTTON_POSITIVE);
        neutralButton = panel.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    searchGeocoderByName(getETextString());
                }

            });
        }
        if (positiveButton != null) {
            // OK starts disabled and is enabled later by a radio click, or by an edit when
            // isModified is true.
            positiveButton.setEnabled(false);
            positiveButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (selectedLocation != null) {
                                applyChanges();
                                panel.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Saves the text as a new place only if the checkbox is ticked, then reports the name and
     * selected coordinates to the subclass.
     */
    private void applyChanges() {
        final String placeName = getETextString();
        if (saveAddressCheckBox.isChecked()) {
            savePlaceName(placeName, selectedLocation.lat,
                    selectedLocation.lng);
        }
        if (selectedLocation != null) {
            locationProposalSelectedAndOkPressed(placeName,
                    selectedLocation.lat, selectedLocation.lng);
        }
        context.hideKeyBoard(null);
    }

    /**
     * Distance sections and name sections each share one seen-set of formatted addresses. A
     * Geocoder result whose address already appears among the saved distance results is therefore
     * dropped, and likewise between the two name sections.
     */
    void buildRadioList() {
        radioGroupLayout.removeAllViews();

        final HashSet<String> alreadyInClouds = new HashSet<String>();
        final HashSet<String> alreadyInNear = new HashSet<String>();
        // TODO remove matches to filter out already supplied cloud near
        // duplicate locations , will still has unique data by distance

        addLabel("DB Search Distance", alreadyInNear,
                dbSearchByDistance, true);
        addLabel("Geo Search Distance", alreadyInNear,
                geoCoderSearchByDistance, true);
        addLabel("DB Search By Name", alreadyInClouds,
                dbSearchByName, false);
        addLabel("Geo Search By Name", alreadyInClouds,
                geoCoderSearchByName, false);
    }

    /**
     * Keeps the first occurrence of each formatted address, checked against the shared set, and
     * adds a heading and radios only when at least one entry survives.
     */
    private void addLabel(final String value, final HashSet<String> existing,
                          final AddressDataArray array, final boolean showDistance) {
        final AddressDataArray unique = new AddressDataArray();
        for (final AddressData placeName : array) {
            if (!existing.contains(placeName.getFormattedAddress())) {
                existing.add(placeName.getFormattedAddress());
                unique.add(placeName);
            }
        }

        if (!unique.isEmpty()) {
            final TextView labelTextView = new TextView(context);

            labelTextView.setText(value);
            radioGroupLayout.addView(labelTextView);

            for (final AddressData placeNameM : unique) {
                final RadioButton radioButton = createRadioButton(
                        placeNameM, showDistance);
                radioGroupLayout.addView(radioButton);
            }
        }

    }

    /**
     * Asks the Geocoder for up to 5 addresses near location. The constructor calls this only when
     * location is non-null. The new array replaces geoCoderSearchByDistance in doInBackground, and
     * the list is redrawn in onPostExecute.
     */
    private void searchGeoCoderByDistance() {
            new BackgroundTask(context) {

                @Override
                public void doInBackground() throws Exception {
                    final AddressDataArray array = new AddressDataArray();

                    final List<Address> search = new Geocoder(LocationProposalDialog.this.context,
                            Locale.getDefault()).getFromLocation(
                            location.lat,
                            location.lng, 5);
                    Syslog.i("Reverse search for "
                            + UserUtil.fCords(location.lat, location.lng)
                            + " returned "
                            + search.size());

                    for (final Address address : search) {

                        final FormattedAddressBuilder builder = new FormattedAddressBuilder();
                        builder.copyAddressLines(address);
                        final AddressData addressData = new AddressData(
                                builder.toString(), address.getLatitude(),
                                address.getLongitude());

                        if (location != null) {
                            final double distanceMiles = addressData
                                    .calculateDistanceMiles(location);
                            // For example, a result 0.7 miles away exceeds the 0.5-mile limit and
                            // is skipped.
                            if (distanceMiles > geoSearchLimitMiles) {
                                continue;
                            }
                        }
                        array.add(addressData);
                    }
                    // TODO upate address distance
                    array.sortByDistancesClosestToLatLng(location);
                    LocationProposalDialog.this.geoCoderSearchByDistance = array;
                    
                }

                @Override
                public void onException(final Exception e) {
                    Syslog.e(e);
                }

                @Override
                public void onPostExecute() {
                    buildRadioList();
                }
            }.start();
    }

    // Updates the gui
    private void searchGeocoderByName(final String searchString) {
        // Any pending typing timer is dropped so that it cannot act after this explicit search.
        cancelTimer();
        final String[] words = StringUtil.splitWordsLettersOrDigits(searchString);
        // The search needs at least MIN_PLACE_NAME items from splitWordsLettersOrDigits; shorter
        // text returns without contacting the Geocoder.
        if (words.length < MIN_PLACE_NAME) {
            return;
        }

            new BackgroundTask(context) {

                @Override
                public void doInBackground() throws Exception {
                    final AddressDataArray array = new AddressDataArray();

                    final List<Address> search = new Geocoder(LocationProposalDialog.this.context,
                            Locale.getDefault()).getFromLocationName(
                            searchString, 5);
                    for (final Address address : search) {
                        final FormattedAddressBuilder builder = new FormattedAddressBuilder();
                        builder.copyAddressLines(address);
                        final String formattedAddress = builder.toString();
                        // Addresses whose built text is empty are skipped, so no blank radio
                        // appears.
                        if (!StringUtil.isEmpty(formattedAddress)) {
                            array.add(new AddressData(
                                    formattedAddress, address.getLatitude(),
                                    address.getLongitude()));
                        }
                    }
                    if (location != null) {
                        array.sortByDistancesClosestToLatLng(location);
                    }
                    geoCoderSearchByName = array;
                    Syslog.d("geoSearch by name return " + array.size());
                }

                @Override
                public void onException(final Exception e) {
                    Syslog.e(e);
                }

                @Override
                public void onPostExecute() {
                    buildRadioList();
                }
            }.start();
    }

    /**
     * Distance sections append the stored distance in brackets on a second line.
     */
    private RadioButton createRadioButton(final AddressData address,
                                          final boolean showDistance) {
        final RadioButton radio = new AppCompatRadioButton(context);
        if (showDistance) {
            radio.setText(address.getFormattedAddress()
                    + ",\n["
                    + UserUtil.formatDistanceText(context,
                    address.getDistance()) + "]");
        } else {
            radio.setText(address.getFormattedAddress());
        }
        AndroidLayoutUtil.setPaddingDips(
                radio, 5);
        // Each radio carries its own AddressData, which the listener copies into the text box and
        // selectedLocation.
        radio.setOnClickListener(new RadioPlaceNameOnClickListener(address));
        return radio;
    }

    public abstract void locationProposalSelectedAndOkPressed(
            String formattedAddress, double lat, double lng);

    private String getETextString() {
        // Trimmed so that leading or trailing spaces affect neither the searches, the modified
        // check nor the saved name.
        return formattedAddressEditText.getText().trim();
    }

    /**
     * Names shorter than MIN_PLACE_NAME characters are refused with a toast. An existing entry
     * with the same name, as looked up by AddressDataManager, is left as it is, and a save failure
     * is only logged.
     */
    private void savePlaceName(final String formattedAddress,
                               final double latitude, final double longitude) {
        if (formattedAddress.length() < MIN_PLACE_NAME) {
            context
                    .makeToast("Cannot store place name to database name too short");
        } else {
            final AddressData address = AddressDataManager
                    .lookupAddressByNameOrNull(context, formattedAddress);
            if (address == null) {
                final AddressData newPlaceName = new AddressData(
                        formattedAddress, latitude, longitude);

                try {
                    AddressDataManager.saveAddress(
                            context, newPlaceName);
                } catch (final IOException e) {
                    Syslog.e(e);
                }
            }
        }
    }

    /**
     * Synchronized so that the check, cancel and clear happen together.
     */
    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Whether the edited address differs from the original one.
     *
     * @return true if modified.
     */
    public boolean isModified() {
        // Returns false whenever there was no starting address. For example, "Main St" against an
        // edit of "main st" counts as unchanged.
        return !StringUtil.isEmpty(originalFormattedAddress)
                && !StringUtil.equalsIgnoreCase(originalFormattedAddress, getETextString());
    }

    /**
     * Runs on every edit. It updates button states, reruns the saved-data name search and, when
     * there is no exact match, restarts the countdown so that only one timer is pending.
     */
    private final TextChangeListener placeNameTextWatcher = new TextChangeListener() {

        @Override
        public synchronized void afterTextChanged(final Editable s) {

            final String placeName = getETextString();
            final String[] words = StringUtil.splitWordsLettersOrDigits(placeName);
            positiveButton.setEnabled(isModified());

            // Find is enabled under the same word-count rule that searchGeocoderByName enforces.
            neutralButton.setEnabled(words.length >= MIN_PLACE_NAME);

            // search currect database to look for names that most resemble the
            // and set list with radio buttons
            searchDatabaseByName(placeName);
            if (!foundExactName) {
                // start timer
                cancelTimer();
                timer = new CountDownTimer(
                        TIMER_DELAY_SEARCH, TIMER_DELAY_SEARCH) {

                    @Override
                    public void onFinish() {
                        Syslog.d("timer invoking search for "
                                + placeName);

                    }

                    @Override
                    public void onTick(final long millisUntilFinished) {
                        // do nothing
                    }
                };
                timer.start();
            }

        }
    };

    /**
     * Sets each saved address's distance from the given point, keeps those under a quarter mile,
     * and stores the five closest. For example, 0.2 miles is kept and 0.3 miles is not. The
     * distance set here is what the constructor's 300-foot check and the radio labels read.
     */
    private void searchDatabaseByLocation(final double lat, final double lng) {
        final AddressDataArray array = new AddressDataArray();
        for (final AddressData address : allPlaceNames) {
            if (StringUtil.isEmpty(address.getFormattedAddress())) {
                continue;
            }
            final double distance = Haversine.calculateRadiusMiles(address.getLat(), address.getLng(), lat,
                    lng);
            address.setDistance(distance);
            if (distance < 1.0 / 4.0) {
                array.add(address);
            }
        }
        array.sortByDistance();

        dbSearchByDistance = array.getFirst(5);

        // radios are created, still need to be added to layout
        buildRadioList();

    }

    /**
     * Matches in three tiers: an exact match ignoring case; a substring match when the search is
     * at least 5 characters; or, with two or more keywords, all keywords in order. For example,
     * "main" matches "Main" exactly but matches nothing as a substring, because it has only 4
     * characters. The first five results are kept, sorted by distance when location is known.
     */
    protected void searchDatabaseByName(final String placeName) {
        foundExactName = false;
        // set placeNames to only names that sort of match the name
        // that is used to search the set.

        final String search = placeName.toLowerCase();
        final int length = search.length();
        final String[] keywords = StringUtil.splitWordsLettersOrDigits(search);
        final AddressDataArray array = new AddressDataArray();
        for (final AddressData placeNameM : allPlaceNames) {
            final String compare = placeNameM.getFormattedAddress().toLowerCase();
            if (compare.equals(search)) {
                foundExactName = true;
                array.add(placeNameM);
                Syslog.d("found exact " + placeNameM);
            } else if (length >= 5 && compare.contains(search)) {
                Syslog.d("found matching " + placeNameM);
                array.add(placeNameM);
            } else if (keywords.length >= 2 && StringUtil.containsAllWordsInOrder(compare, keywords)) {
                Syslog.d("found words " + placeNameM);
                array.add(placeNameM);
            }
        }
        if (location != null) {
            // for now push the closest by distance if we already have a good
            // location
            array.sortByDistancesClosestToLatLng(location);
        }
        // limit to only the first 5 entries
        dbSearchByName = array.getFirst(5);

        // radios are created, still need to be added to layout
        buildRadioList();
    }

    /**
     * Copies the chosen address into the text box, makes it the selection and enables OK.
     */
    private class RadioPlaceNameOnClickListener implements View.OnClickListener {

        private final AddressData addressData;

        public RadioPlaceNameOnClickListener(final AddressData addressData) {
            this.addressData = addressData;
        }

        @Override
        public void onClick(View view) {
                formattedAddressEditText.setValue(addressData.getFormattedAddress());
                formattedAddressEditText.setSelection(
                        formattedAddressEditText.length(),
                        formattedAddressEditText.length());
                selectedLocation = addressData.getLocation();
                // The save box is ticked only when no saved address already has this name,
                // ignoring case.
                saveAddressCheckBox.setChecked(!allPlaceNames
                        .containsNameEqualsIgnoreCase(addressData.getFormattedAddress()));
                cancelTimer();

                // TODO not have positive
                final Button positiveButton = panel.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setEnabled(true);
                }
            }
    }
}
