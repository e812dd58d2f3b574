/*
 * Shows a location as an address split over two lines inside a green border, with a third red line
 * for missing coordinates, and opens a location dialog on click. setAddress loads an address with
 * its coordinates and makes them the saved baseline. A dialog result goes through changeAddress
 * only and then reaches the AddressChangeListener. changeAddress stores the values, picks the
 * error message and splits the address text across the two lines. isModified compares the current
 * values with the baseline, and locationEquals treats two views as the same place when their
 * addresses match or their points lie within 20 feet.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.data.AddressChangeListener;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.mileagetracker.dialog.LocationProposalDialog;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

/**
 * A three-line address display with a colored border.
 * The address is split over two lines; a third line shows error information
 * if the address or coordinates are missing.
 * When editing is enabled, a click opens a location dialog.
 * Layout:
 * <pre>
 *     [street address]
 *     [city, state...]
 *     [error line]  (hidden when there is no problem)
 *
 * </pre>
 */
public class EditDriveAddressEditText extends LinearLayout implements AttrNamespace, ModifiedField {

    private TextView line1;
    private TextView line2;
    private TextView errorLine;
    /**
     * Dialog title, taken from the android:hint attribute in XML, or Address when the view is
     * built in code.
     */
    private String title;

    /**
     * These are the values for display and edit.
     * Updated by changeAddress.
     */
    private String formattedAddress;
    private double lat;
    private double lng;

    /**
     * Baseline written by setAddress and markClean; isModified compares the current values against
     * it.
     */
    private double savedLat;
    private double savedLng;
    private String savedFormattedAddress;
    private GradientDrawable gradientDrawable = new GradientDrawable();
    private AddressChangeListener addressChangeListener;

    public EditDriveAddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        gradientDrawable.setStroke(AndroidLayoutUtil.toDips(context, 1), Color.GREEN);

        setOrientation(VERTICAL);
        line1 = new MyAppTextView(context);
        line1.setSingleLine();
        line1.setTypeface(null, Typeface.BOLD);
        AndroidLayoutUtil.setTextSizeFromDimension(line1, R.dimen.edit_drive_ItemLabel_FontSize_Large);
        line1.setHint("Street address (tap to enter)");

        // Reads android:hint straight from the layout attributes to use as the dialog title; line1
        // keeps its own hint.
        if (attrs != null) {
            title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
        } else {
            title = "Address";
        }

        line2 = new MyAppTextView(context);
        line2.setSingleLine();
        line2.setHint("city, state...");
        AndroidLayoutUtil.setTextSizeFromDimension(line2, R.dimen.edit_drive_ItemLabel_FontSize_Large);

        errorLine = new AppCompatTextView(context);
        errorLine.setTextColor(Color.RED);
        AndroidLayoutUtil.setTextSizeFromDimension(errorLine, R.dimen.edit_drive_ItemLabel_FontSize_Small);

        addView(line1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(line2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(errorLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorLine.setVisibility(GONE);

        if (!ColorThemes.darkBackground) {
            line1.setHintTextColor(Color.DKGRAY);
        }

        if (isInEditMode()) {
            // With 0, 0 coordinates this sample also shows the Coordinates not defined error line.
            setAddress("1234 Sample Street, My Home Town, The Great State 12345, USA with so much more content than can fit", 0, 0);
        } else {
            // Outside the layout editor the view is editable from the start; callers can turn this
            // off with setEnableEdit(false).
            setEnableEdit(true);
        }

        setBackground(gradientDrawable);
    }

    public EditDriveAddressEditText(Context context) {
        this(context, null);
    }

    public void setLocation(String formattedAddress, double lat, double lng) {
        setAddress(formattedAddress, lat, lng);
    }

    /**
     * Calls changeAddress first to update the display and the current values, then copies the same
     * values into the baseline.
     */
    public void setAddress(String formattedAddress, double lat, double lng) {
        changeAddress(formattedAddress, lat, lng);
        savedFormattedAddress = formattedAddress;
        savedLat = lat;
        savedLng = lng;
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
        if (enableEdit) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts from the current address and coordinates. Only its OK
                    // callback changes them, and that change is not written to the baseline.
                    new LocationProposalDialog((ContentViewActivity)getContext(), title, formattedAddress, lat, lng) {
                        @Override
                        public void locationProposalSelectedAndOkPressed(String formattedAddress, double lat, double lng) {
                            changeAddress(formattedAddress, lat, lng);
                            if (addressChangeListener != null) {
                                addressChangeListener.addressChanged(formattedAddress, lat, lng);
                            }
                        }
                    };
                }
            });
        } else {
            setOnClickListener(null);
        }
    }

    public void setAddressChangeListener(AddressChangeListener onAddressChanged) {
        this.addressChangeListener = onAddressChanged;
    }

    private void changeAddress(String formattedAddress, double lat, double lng) {
        boolean formattedEmpty = StringUtil.isEmpty(formattedAddress);
        this.formattedAddress = formattedAddress;
        this.lat = lat;
        this.lng = lng;
        // Zero in either coordinate counts as undefined. Empty text with both coordinates zero
        // gives the combined message, and both zero alone gives Coordinates not defined. A single
        // zero names that axis, and an empty address with both coordinates set hides the error
        // line.
        if (formattedEmpty || lat == 0 || lng == 0) {
            if (formattedEmpty && lat == 0 && lng == 0) {
                errorLine.setText("Address and coordinates are not defined");
                errorLine.setVisibility(VISIBLE);
            } else if (lat == 0 && lng == 0) {
                errorLine.setVisibility(VISIBLE);
                errorLine.setText("Coordinates not defined");
            } else if (lat == 0 && lng != 0) {
                errorLine.setVisibility(VISIBLE);
                errorLine.setText("Coordinates error in lat");
            } else if (lat != 0 && lng == 0) {
                errorLine.setVisibility(VISIBLE);
                errorLine.setText("Coordinates error in lng");
            } else if (formattedEmpty) {
                errorLine.setVisibility(GONE);
            }
        } else {
            errorLine.setVisibility(GONE);
        }

        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // Example: 1234 Main St, Springfield, IL 62701 gives line1 1234 Main St and line2
        // Springfield, IL 62701. Only the first comma splits, and it is dropped. A null address
        // leaves both lines empty.
        if (formattedAddress != null) {
            int blankChars = 1;
            int fwdCount = 0;
            StringBuilder sb = sb1;
            // blankChars is 1 at the start of each line, so leading whitespace there is skipped
            // and not counted; after the first kept character, blanks are kept. fwdCount counts
            // kept characters plus the separator, so in text with no early comma the first blank
            // after more than 50 counted characters starts line2, and that blank is dropped.
            for (char ch : formattedAddress.toCharArray()) {
                // skip blanks at the start of each line
                if (!Character.isWhitespace(ch) || blankChars == 0) {
                    // Special handling for commas and column limits
                    // 1. the first comma marks the separation between line1 and line2.
                    // 2. a blank after more than 50 characters also starts line2.
                    if ((ch == ',' && sb == sb1) || (Character.isWhitespace(ch) && fwdCount > 50 && sb == sb1)) {
                        sb = sb2;
                        blankChars = 1;
                    } else {
                        sb.append(ch);
                        blankChars = 0;
                    }
                    fwdCount += 1;
                }
            }
        }

        line1.setText(sb1.toString());
        line2.setText(sb2.toString());
    }


    @Override
    public boolean isModified() {
        // Any change in latitude, longitude or address text since the last setAddress or markClean
        // counts as modified.
        return savedLat != lat || savedLng != lng ||
                StringUtil.isModified(savedFormattedAddress, formattedAddress);
    }

    @Override
    public void markClean() {
        savedLat = lat;
        savedLng = lng;
        savedFormattedAddress = formattedAddress;
    }

    public void setHint(String hint) {
        line1.setHint(hint);
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public String toString() {
        return getFormattedAddress() + UserUtil.fCords(lat, lng) + " modified=" + isModified();
    }

    /**
     * A case-insensitive address match wins outright. Otherwise the Haversine distance between the
     * two coordinate pairs must be under 20 feet converted to miles, about 0.0038 miles.
     */
    public boolean locationEquals(EditDriveAddressEditText location1) {
        if (StringUtil.equalsIgnoreCase(formattedAddress, location1.formattedAddress)) {
            return true;
        } else {
            double distanceInMiles = Haversine.calculateRadiusMiles(lat, lng, location1.lat, location1.lng);
            return distanceInMiles < UserUtil.feetToMiles(20.0);
        }
    }
}
