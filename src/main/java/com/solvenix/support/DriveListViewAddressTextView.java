/*
 * Shows an address as a bold street line and a smaller second line, with a red error line below.
 * changeAddress stores the text and coordinates, picks an error message when the address or a
 * coordinate is missing, and splits the text into the two lines. When editing is enabled, a tap
 * opens a LocationProposalDialog, and the choice goes through changeAddress and then to the
 * registered AddressChangeListener. A long press opens the address editor for a stored address
 * whose name matches the text. setAddress loads values as unmodified, while the dialog path leaves
 * them pending for isModified.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.AddressDataEditActivity;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressChangeListener;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.dialog.LocationProposalDialog;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

public class DriveListViewAddressTextView extends LinearLayout implements AttrNamespace, ModifiedField {
    private TextView line1;
    private TextView line2;
    private TextView errorLine;
    /**
     * The full address text; the two visible lines are derived from it and it is the key for the
     * long-press lookup.
     */
    private String formattedAddress;
    /**
     * Baseline from markClean that isModified compares against.
     */
    private String savedFormattedAddress;
    private double lat;
    private double lng;
    private double savedLat;
    private double savedLng;
    private AddressChangeListener addressChangeListener;
    /**
     * Acts only inside a ContentViewActivity, and returns true only when the editor is launched,
     * so a failed lookup leaves the long press unconsumed.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Context context = getContext();
            AddressData lookup = AddressDataManager.lookupAddressByNameOrNull(context, formattedAddress);
            if (context instanceof ContentViewActivity) {
                if (lookup != null) {
                    AddressDataEditActivity.setAddress(lookup);
                    ((ContentViewActivity) context).startActivity(AddressDataEditActivity.class);
                    Toast.makeText(context, "Editing Address...", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    Toast.makeText(context, "Address not found", Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
    };

    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the hint of the first line, the current address and the coordinates as the
            // dialog's starting point.
            new LocationProposalDialog((ContentViewActivity) getContext(), line1.getHint().toString(), formattedAddress, lat, lng) {
                @Override
                public void locationProposalSelectedAndOkPressed(String chosenAddress, double latitude, double longitude) {
                    // Goes through changeAddress without markClean, so the new address counts as a
                    // pending change.
                    changeAddress(chosenAddress, latitude, longitude); // side-effect
                    if (addressChangeListener != null) {
                        addressChangeListener.addressChanged(chosenAddress, latitude, longitude);
                    }
                }
            };
        }
    };

    public DriveListViewAddressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        line1 = new MyAppTextView(context);
        line1.setTypeface(null, Typeface.BOLD);
        line1.setSingleLine();
        addView(line1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        line2 = new MyAppTextView(context);
        line2.setSingleLine();
        line2.setHint("city, state...");
        AndroidLayoutUtil.setTextSizeFromDimension(line2, R.dimen.edit_drive_ItemLabel_FontSize_Small);
        addView(line2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorLine = new AppCompatTextView(context);
        errorLine.setTypeface(null, Typeface.ITALIC);
        errorLine.setTextColor(Color.RED);
        // Hidden until setError is called; changeAddress hides it again at the start of each
        // update.
        errorLine.setVisibility(GONE);
        addView(errorLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A darker hint color is used on light themes.
        if (!ColorThemes.darkBackground) {
            line1.setHintTextColor(Color.DKGRAY);
        }

        // Sample content appears only in the layout editor preview.
        if (isInEditMode()) {
            setAddress("1234 Sample Street, My Home Town, The Great State 12345, USA with so much more content than can fit", 0, 0);
        }
        setOnLongClickListener(onLongClickListener);
    }

    public DriveListViewAddressTextView(Context context) {
        this(context, null);
    }

    /**
     * For loading stored data: the address is shown and becomes the unmodified baseline.
     */
    public void setAddress(String address, double latitude, double longitude) {
        changeAddress(address, latitude, longitude);
        markClean();
    }

    private void setError(String error) {
        errorLine.setVisibility(VISIBLE);
        errorLine.setText(error);
    }

    private void changeAddress(String address, double latitude, double longitude) {
        formattedAddress = address;
        lat = latitude;
        lng = longitude;

        boolean hasNoAddress = StringUtil.isEmpty(address);
        boolean hasNoCoordinates = latitude == 0.0 && longitude == 0.0;
        // Entered when the address is empty or either coordinate is exactly 0.0. Example: "Main
        // St" with lat 0 and lng 5 gives "Coordinates error in lat". An empty address with both
        // coordinates set shows a message only when the preference is on.
        if (hasNoAddress || latitude == 0.0 || longitude == 0.0) {
            errorLine.setVisibility(GONE);
            if (hasNoAddress && hasNoCoordinates) {
                if (Prop.getBoolean(getContext(), "prefShowAddressCoordinateErrors")) {
                    setError("Address and coordinates are not defined");
                }
            } else {
                if (latitude == 0.0 && longitude == 0.0) {
                    setError("Coordinates not defined");
                } else if (latitude == 0.0 && longitude != 0.0) {
                    setError("Coordinates error in lat");
                } else if (latitude != 0.0 && longitude == 0.0) {
                    setError("Coordinates error in lng");
                } else {
                    if (Prop.getBoolean(getContext(), "prefShowAddressCoordinateErrors") && hasNoAddress) {
                        setError("Address is not resolved");
                    }
                }
            }
        } else {
            errorLine.setVisibility(GONE);
        }

        // Coordinates are also copied into the saved values here, so after any change only a
        // difference in address text makes isModified true.
        this.lat = latitude;
        this.savedLat = latitude;
        this.lng = longitude;
        this.savedLng = longitude;
        StringBuilder streetAddress = new StringBuilder();
        StringBuilder cityStateZip = new StringBuilder();
        StringBuilder current = streetAddress;
        int count = 0;
        // Only whitespace at the start of each line is skipped; whitespace inside a line is kept.
        boolean spaces = true;
        if (formattedAddress != null) {
            for (char c : formattedAddress.toCharArray()) {
                if (Character.isWhitespace(c) && spaces) {
                    continue; // skip leading and repeated spaces
                } else if (c == ',' && current == streetAddress) {
                    current = cityStateZip;
                    spaces = true;
                } else if (Character.isWhitespace(c) && count > 50 && current == streetAddress) {
                    current = cityStateZip;
                    spaces = true;
                } else {
                    current.append(c);
                    spaces = false;
                }
                count++;
            }
        }
        line1.setText(streetAddress.toString());
        line2.setText(cityStateZip.toString());
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
        if (enableEdit) {
            // Taps open the proposal dialog only while editing is enabled.
            setOnClickListener(listener);
        } else {
            setOnClickListener(null);
        }
    }

    public void setAddressChangeListener(AddressChangeListener addressChangeListener) {
        this.addressChangeListener = addressChangeListener;
    }

    @Override
    public boolean isModified() {
        return lat != savedLat || lng != savedLng || !StringUtil.isEquals(formattedAddress, savedFormattedAddress);
    }

    @Override
    public void markClean() {
        this.savedLng = this.lng;
        this.savedLat = this.lat;
        this.savedFormattedAddress = this.formattedAddress;
    }

    public void setHint(String hint) {
        line1.setHint(hint);
    }
}
