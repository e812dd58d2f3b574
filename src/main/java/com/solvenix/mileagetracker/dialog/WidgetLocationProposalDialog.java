/*
 * Builds a dialog where the user types an address or supplies a map point, then picks one of the
 * proposed addresses; the choice is reported to an AddressDataReceiver. Proposals come from the
 * local address store and, when enabled, from the geocoder. Each lookup writes its own raw result
 * list, and buildRadioList merges all six lists into headed sections of radio buttons with
 * duplicates removed. Typing starts an immediate store lookup and restarts a five-second timer for
 * a geocoder lookup, while lat/lng lookups run on a BackgroundThread and rebuild the list when
 * done. The view is built in the constructor, so setters may be called before createDialog; the OK
 * and Find buttons are rewired only after the dialog is shown.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundThread;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.AddressDataReceiver;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog proposing addresses for the typed search text or a location.
 * Sources:
 * <br><li> existing address database
 * <br><li> geocoder
 * <br>
 *
 */
public class WidgetLocationProposalDialog implements ButtonNames {
    /**
     * A geocoder text search runs only when the trimmed text is longer than this many characters.
     */
    private static final int MIN_PLACE_NAME_CHAR_COUNT = 10;

    /**
     * It also needs at least this many whitespace-separated words in the text.
     */
    private static final int MIN_PLACE_NAME_WORD_COUNT = 3;

    private static final String INSTRUCTIONS = "Type text for text address search. Then from list of options that appear select the desired address\n";
    private final Context context;
    private final LinearLayout layout;

    private String title;
    private ClearableEditText locationProposalEditText;
    private LinearLayout radioGroupLayout;
    /**
     * Merged lists shown to the user, one per section; buildRadioList replaces them on every
     * rebuild, and the ForTesting getters expose the first two.
     */
    private List<AddressData> textProposals = new ArrayList<AddressData>();
    private List<AddressData> locationProposals = new ArrayList<AddressData>();
    private List<AddressData> gpsDataLocationProposals = new ArrayList<AddressData>();
    /**
     * Set when a radio option is clicked; it enables OK and is the address that applyChanges
     * reports.
     */
    private AddressData selectedLocation;
    /**
     * Point used for the store and geocoder lat/lng lookups; when it is null or empty, those
     * lookups are skipped.
     */
    private MapLatLng initialLocation;

    /**
     * Raw results, one list per source and query kind. Each lookup overwrites only its own list
     * and buildRadioList reads them all, so an older result stays on screen until its list is
     * replaced.
     */
    private List<AddressData> textProposalsFromAddressManager = new ArrayList<AddressData>();
    private List<AddressData> locationProposalFromAddressManager = new ArrayList<AddressData>();
    private List<AddressData> textProposalsFromGeoCoder = new ArrayList<AddressData>();
    private List<AddressData> locationProposalFromGeocoder = new ArrayList<AddressData>();
    private List<AddressData> locationProposalFromAddressManagerForGps = new ArrayList<AddressData>();
    private List<AddressData> locationProposalFromGeocoderForGps = new ArrayList<AddressData>();


    /**
     * Pending geocoder delay; cancelTimer stops it when a new keystroke, a search key press or a
     * chosen option comes first.
     */
    private CountDownTimer timer;
    private AddressDataReceiver addressChangeListener;
    private AlertDialog panel;
    private Button positiveButton;
    private Button neutralButton;

    /**
     * By default only the address store is consulted, until setUseGeoCoder(true) is called.
     */
    private boolean useGeoCoder = false;
    private boolean useAddressDataManager = true;

    public WidgetLocationProposalDialog(Context context) {
        this(context, null);
    }

    /**
     * The view is built here, so the edit text and radio group exist before createDialog or any
     * setter uses them.
     */
    public WidgetLocationProposalDialog(Context context, AttributeSet attrs) {
        this.context = context;
        layout = createView();
    }

    public void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Two lines in the dialog, replacing the single line set in createView.
        locationProposalEditText.setLines(2);
        builder.setView(layout);
        // Add the buttons
        builder.setNeutralButton("Find", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchTextChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // For the OK and Find buttons, these builder listeners are replaced by
        // reassignClickListener once the dialog is shown.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyChanges();
            }
        });

        builder.setCancelable(true);


        // Create the AlertDialog
        panel = builder.create();
        panel.show();

        // Must follow show(), since getButton returns the buttons only after the dialog has been
        // created.
        reassignClickListener();

        // Pressing the keyboard search action drops any pending geocoder timer and searches at
        // once.
        locationProposalEditText.setImeSearchListener(new ClearableEditText.ChangeListener() {

            @Override
            public void performImeAction() {
                cancelTimer();
                searchTextChanged();
            }
        });
        // Text set before this point, for example by setFormattedAddress, does not reach the
        // watcher.
        locationProposalEditText.addTextChangedListener(placeNameTextWatcher);
        // Only a ContentViewActivity context is handed the panel.
        if(getContext() instanceof ContentViewActivity) {
            ((ContentViewActivity)getContext()).setPanel(panel);
        }
    }

    /**
     * Listeners set directly on the button views bypass AlertDialog's own click handling, which
     * dismisses the dialog on any button. As a result, Find keeps the dialog open, and OK starts
     * disabled and dismisses only once an option has been chosen.
     */
    private void reassignClickListener() {
        positiveButton = panel.getButton(AlertDialog.BUTTON_POSITIVE);
        neutralButton = panel.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null){
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchTextChanged();
                }
            });
        }

        if (positiveButton != null){
            positiveButton.setEnabled(false);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedLocation != null) {
                        applyChanges();
                        panel.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Reports the trimmed edit text as the title together with the selected address; with no
     * receiver set, it only logs.
     */
    private void applyChanges() {
        String title = getETextString();
        if (addressChangeListener == null) {
            Syslog.fix("address change listener is not set");
        } else {
            addressChangeListener.addressSelected(title, selectedLocation);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The layout stacks the edit text, the instructions and a scroll view holding the group that
     * buildRadioList fills. That group is a RadioGroup, so the radio buttons added to it directly
     * are mutually exclusive.
     */
    public LinearLayout createView() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        AndroidLayoutUtil.setPaddingDips(view, 15, 0, 15, 0);

        locationProposalEditText = new ClearableEditText(context);
        locationProposalEditText.setLines(1);
        locationProposalEditText.setCancelButtonSize(30);
        TextView instructionsTextView = new AppCompatTextView(context);
        instructionsTextView.setText(INSTRUCTIONS);
        instructionsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.addView(locationProposalEditText);
        view.addView(instructionsTextView);
        final ScrollView scrollview = new ScrollView(context);
        view.addView(scrollview);

        radioGroupLayout = new RadioGroup(context);
        scrollview.addView(radioGroupLayout);
        // Places the cursor at the end of any text in the field.
        int locEnd = locationProposalEditText.length();
        locationProposalEditText.setSelection(locEnd, locEnd);
        locationProposalEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return view;
    }

    public void setAddressChangeListener(AddressDataReceiver addressChangeListener) {
        this.addressChangeListener = addressChangeListener;
    }

    private String getETextString() {
        return locationProposalEditText.getText().trim();
    }

    /**
     * For a text search, the store is queried at once on the calling thread, and the geocoder in
     * the background only when useGeoCoder is set.
     */
    private void searchTextChanged() {
        if (useAddressDataManager) {
            lookUpSearchTextInDatabase();
        }
        if (useGeoCoder) {
            tryToLookUpNewFormattedAddress();
        }
    }

    /**
     * Runs on the caller's thread and rebuilds the list even when the text is blank or the lookup
     * throws; in those cases the previous store results are shown again.
     */
    private void lookUpSearchTextInDatabase() {
        String formattedAddress = getETextString();
        if (!StringUtil.isEmpty(formattedAddress)) {
            try {
                textProposalsFromAddressManager = (AddressDataManager.lookupAddress(context, formattedAddress));
            } catch (IOException e) {
                Syslog.e(e);
            }
        }
        buildRadioList();

    }

    /**
     * Same pattern as searchTextChanged, but keyed by initialLocation instead of the typed text.
     */
    private void latLngChanged() {
        if (useAddressDataManager) {
            lookUpLatLngInDatabase();
        }
        if (useGeoCoder) {
            tryToLookNewUpLatLng();
        }
    }

    /**
     * Queries the store around the point with the value 1500 on a BackgroundThread and rebuilds
     * the list on completion.
     */
    private void lookUpLatLngInDatabase() {
        if (initialLocation != null && !initialLocation.isEmpty()) {
            new BackgroundThread(getContext()) {
                @Override
                public void doInBackground() throws Exception {
                    locationProposalFromAddressManager = AddressDataManager.lookupAddress(context, initialLocation.lat, initialLocation.lng, 1500);
                }


                @Override
                public void onException(Exception e) {
                    Syslog.e(e);
                }

                @Override
                public void onPostExecute() {
                    buildRadioList();
                }

            }.start();
        }
    }

    /**
     * if true, the address manager will be consulted for address data
     *
     * @param useAddressDataManager
     */
    public void setUseAddressDataManager(boolean useAddressDataManager) {
        this.useAddressDataManager = useAddressDataManager;
    }

    /**
     * if true, geo coding will be consultable for address data
     *
     * @param useGeoCoder
     */
    public void setUseGeoCoder(boolean useGeoCoder) {
        this.useGeoCoder = useGeoCoder;
    }

    /**
     * Reached from searchTextChanged when useGeoCoder is set, and from the typing timer, which
     * does not check that flag. For example, "12 Main St" has 3 words but only 10 characters, so
     * it is skipped, while "12 Main Street" (14 characters) is sent. The lookup is also skipped
     * when the selected address is already geocoded.
     */
    private void tryToLookUpNewFormattedAddress() {
        final String eFormattedAddress = getETextString();
        if (getWordCount(eFormattedAddress) >= MIN_PLACE_NAME_WORD_COUNT && eFormattedAddress.length() > MIN_PLACE_NAME_CHAR_COUNT &&
                (selectedLocation == null || !selectedLocation.isGeoCoded())) {

            new BackgroundThread(getContext()) {
                @Override
                public void doInBackground() {
                    textProposalsFromGeoCoder = AddressDataManager.geoResolve(WidgetLocationProposalDialog.this.getContext(), eFormattedAddress);
                }

                @Override
                public void onException(Exception e) {
                    Syslog.e(e);
                }

                @Override
                public void onPostExecute() {
                    buildRadioList();
                }
            }.start();
        }
    }

    /**
     * Every edit queries the store at once and restarts the timer, so only a pause in typing
     * reaches the geocoder.
     */
    private TextWatcher placeNameTextWatcher = new TextChangeListener() {

        @Override
        public void afterTextChanged(Editable s) {
            lookUpSearchTextInDatabase();
            cancelTimer();
            // after five seconds without further typing, try the geocoder
            timer = new CountDownTimer(5000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    tryToLookUpNewFormattedAddress();
                    // Clears the reference once the timer has fired, so cancelTimer has nothing
                    // left to cancel.
                    timer = null;
                }
            };
            timer.start();
        }
    };

    /**
     * Reverse-geocodes initialLocation on a BackgroundThread and rebuilds the list when done; a
     * null or empty point skips it.
     */
    private void tryToLookNewUpLatLng() {
        if (initialLocation != null && !initialLocation.isEmpty()) {
            new BackgroundThread(getContext()) {
                @Override
                public void doInBackground() {
                    locationProposalFromGeocoder = AddressDataManager.geoResolve(context, initialLocation.lat, initialLocation.lng);
                }

                @Override
                public void onException(Exception e) {
                    Syslog.e(e);
                }

                @Override
                public void onPostExecute() {
                    buildRadioList();
                }

            }.start();
        }
    }

    /**
     * Counts runs of non-whitespace characters, so "  12  Main St " gives 3, and null or blank
     * text gives 0.
     */
    private int getWordCount(String toCount) {
        if (toCount == null) {
            return 0;
        }
        char chars[] = toCount.toCharArray();
        int count = 0;
        boolean newWord = true;
        for (char theChar : chars) {
            if (Character.isWhitespace(theChar))
                newWord = true;
            else {
                if (newWord) {
                    newWord = false;
                    count++;
                }
            }
        }
        return count;
    }

    @ForTesting
    public List<AddressData> getLocationProposals() {
        return locationProposals;
    }

    @ForTesting
    public List<AddressData> getTextProposals() {
        return textProposals;
    }

    /**
     * Synchronized on this dialog, like buildRadioList.
     */
    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Clears the radio group and rebuilds up to three sections from the raw lists. One map keyed
     * by normalized address lets the first occurrence win across the text and marker sections, in
     * this order: store text, geocoder text, store point, geocoder point. For example, if the
     * store and the geocoder both return an address with the same normalized form, only the store
     * entry is listed, under the text heading. The GPS section clears the map first, so it can
     * repeat addresses shown above, and there geocoder entries take precedence.
     */
    public synchronized void buildRadioList() {
        Map<String, AddressData> types = new HashMap<String, AddressData>();
        radioGroupLayout.removeAllViews();
        textProposals = new ArrayList<AddressData>();
        for (AddressData ad : textProposalsFromAddressManager) {
            types.put(ad.getNormalizedAddress(), ad);
            textProposals.add(ad);
        }
        for (AddressData ad : textProposalsFromGeoCoder) {
            String normalizedAddress = ad.getNormalizedAddress();
            AddressData prev = types.get(normalizedAddress);
            if (prev == null ) {
                types.put(normalizedAddress, ad);
                textProposals.add(ad);
            }
        }
        // Each heading is added only when its section has entries.
        if (!textProposals.isEmpty()) {
            TextView text = new AppCompatTextView(context);
            text.setText("Text Address Search");
            text.setPadding(0,20,0,0);
            radioGroupLayout.addView(text);

            for (AddressData ad : textProposals) {
                buildSingleLineComponent(ad, false);
            }
        }


        locationProposals = new ArrayList<AddressData>();
        for (AddressData ad : locationProposalFromAddressManager) {
            String normalizedAddress = ad.getNormalizedAddress();
            AddressData prev = types.get(normalizedAddress);
            if (prev == null ) {
                types.put(normalizedAddress, ad);
                locationProposals.add(ad);
            }
        }

        for (AddressData ad : locationProposalFromGeocoder) {
            String normalizedAddress = ad.getNormalizedAddress();
            AddressData prev = types.get(normalizedAddress);
            if (prev == null) {
                types.put(normalizedAddress, ad);
                locationProposals.add(ad);
            }
        }

        if (!locationProposals.isEmpty()) {
            TextView text = new AppCompatTextView(context);
            text.setText("Search for Address Marker");
            radioGroupLayout.addView(text);
            for (AddressData ad : locationProposals) {
                buildSingleLineComponent(ad, true);
            }
        }

        gpsDataLocationProposals = new ArrayList<AddressData>();
        types.clear();
        for (AddressData ad : locationProposalFromGeocoderForGps) {
            String normalizedAddress = ad.getNormalizedAddress();
            AddressData prev = types.get(normalizedAddress);
            if (prev == null) {
                types.put(normalizedAddress, ad);
                gpsDataLocationProposals.add(ad);
            }
        }

        for (AddressData ad : locationProposalFromAddressManagerForGps) {
            String normalizedAddress = ad.getNormalizedAddress();
            AddressData prev = types.get(normalizedAddress);
            if (prev == null) {
                types.put(normalizedAddress, ad);
                gpsDataLocationProposals.add(ad);
            }
        }

        if (!gpsDataLocationProposals.isEmpty()) {
            TextView text = new AppCompatTextView(context);
            text.setText("Gps Data Start/Ends Near");
            radioGroupLayout.addView(text);
            for (AddressData ad : gpsDataLocationProposals) {
                buildSingleLineComponent(ad, true);
            }
        }

        // "No address found" appears only when every section is empty and the search text is not
        // blank, so an empty field shows nothing.
        boolean noMatch = locationProposals.isEmpty() &&
                        textProposals.isEmpty() &&
                        gpsDataLocationProposals.isEmpty() &&
                        !StringUtil.isEmpty(getETextString());
        if (noMatch) {
            TextView text = new AppCompatTextView(context);
            text.setText("No address found");
            radioGroupLayout.addView(text);
        }
    }

    /**
     * Marker and GPS entries (format true) show the distance in brackets on a second line, while
     * text-search entries show only the address. Each button carries its own AddressData through
     * its click listener.
     */
    private void buildSingleLineComponent(AddressData ad, boolean format) {
        RadioButton tv = new AppCompatRadioButton(context);
        if (format) {
            tv.setText(ad.getFormattedAddress() + "\n[" + UserUtil.formatDistanceText(context, ad.getDistance()) + "]");
        } else {
            tv.setText(ad.getFormattedAddress());
        }
        AndroidLayoutUtil.setPaddingDips(tv, 10);
        tv.setOnClickListener(new RadioAddressOptionOnClickListener(ad));
        radioGroupLayout.addView(tv);
    }

    @FutureImplementation
    private void buildTwoLineComponent(AddressData ad) {
        LinearLayout horizontal = new LinearLayout(context);
        LinearLayout vertical = new LinearLayout(context);
        vertical.setOrientation(LinearLayout.VERTICAL);
        TextView address = new AppCompatTextView(context);
        address.setTextColor(Color.BLACK);
        address.setText(ad.getFormattedAddress());
        address.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.edit_drive_ItemLabel_FontSize_Small));
        TextView distance = new AppCompatTextView(context);
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.edit_drive_ItemLabel_FontSize_Tiny));
        RadioButton radio = new AppCompatRadioButton(context);
        radio.setText("");

        horizontal.addView(radio);
        horizontal.addView(vertical);

        vertical.addView(address);
        vertical.addView(distance);
        double d = ad.getDistance();
        distance.setText(UserUtil.formatDistanceText(context, d));

        radio.setOnClickListener(new RadioAddressOptionOnClickListener(ad));
        radioGroupLayout.addView(horizontal);
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * sets the location used to look up address proposals
     *
     * @param initialLat
     * @param initialLng
     */
    public void lookupLatLng(double initialLat, double initialLng) {
        // Replaces the point and runs the enabled lat/lng lookups.
        this.initialLocation = new MapLatLng(initialLat, initialLng);
        latLngChanged();
    }

    /**
     * If the watcher is already attached, setting the text also triggers its store lookup and
     * timer, in addition to the explicit search below.
     */
    public void setFormattedAddress(String formattedAddress) {
        locationProposalEditText.setText(formattedAddress);
        searchTextChanged();
    }

    @FutureImplementation
    public void setFormattedAddress(String formattedAddress, MapLatLng initialLocation) {
        locationProposalEditText.setText(formattedAddress);
        this.initialLocation = initialLocation;
        if (initialLocation != null && !initialLocation.isEmpty()) {
            lookUpLatLngInDatabase();
        }
    }

    /**
     * Like lookupLatLng but takes a MapLatLng; a null or empty value skips all lookups.
     */
    public void setLocation(MapLatLng mapLatLng) {
        this.initialLocation = mapLatLng;
        latLngChanged();
    }

    @FutureImplementation
    public void setGpsLocation(final MapLatLng gpsLocation) {
        // The store lookup here runs on the caller's thread and rebuilds at once, then a
        // background reverse-geocode rebuilds again; neither checks useGeoCoder or
        // useAddressDataManager.
        if (gpsLocation != null && !gpsLocation.isEmpty()) {
            try {
                locationProposalFromAddressManagerForGps = AddressDataManager.lookupAddress(context, gpsLocation.lat, gpsLocation.lng, 1500);
                buildRadioList();
            } catch (IOException e) {
                Syslog.e(e);
            }
            new BackgroundThread(getContext()) {
                @Override
                public void doInBackground() {
                    locationProposalFromGeocoderForGps = AddressDataManager.geoResolve(context, gpsLocation.lat, gpsLocation.lng);
                }


                @Override
                public void onException(Exception e) {
                    Syslog.e(e);
                }

                @Override
                public void onPostExecute() {
                    buildRadioList();
                }

            }.start();
        }
    }

    /**
     * Click handler that binds one proposal to its radio button.
     */
    private class RadioAddressOptionOnClickListener implements View.OnClickListener {
        private final AddressData address;

        public RadioAddressOptionOnClickListener(AddressData address) {
            this.address = address;
        }

        @Override
        public void onClick(View v) {
            // A chosen proposal cancels any pending geocoder lookup.
            cancelTimer();
            // The watcher is removed while the text is replaced, so filling in the chosen address
            // starts no store lookup or geocoder timer; it is added back right after.
            locationProposalEditText.removeTextChangedListener(placeNameTextWatcher);
            locationProposalEditText.setText(address.getFormattedAddress());
            int locEnd = locationProposalEditText.length();
            locationProposalEditText.setSelection(locEnd, locEnd);
            locationProposalEditText.addTextChangedListener(placeNameTextWatcher);

            // Choosing any option makes OK usable, and OK then reports this address.
            selectedLocation = address;
            if (positiveButton != null) {
                positiveButton.setEnabled(true);
            }
        }
    }
}
