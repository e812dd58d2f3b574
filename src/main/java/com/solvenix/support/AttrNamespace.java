/*
 * Holds the shared namespace URIs, attribute names and layout size values that custom views use
 * when reading values from an AttributeSet; implementing the interface brings the constants into
 * scope.
 */
package com.solvenix.support;

public interface AttrNamespace {
    public static final String NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * The res-auto namespace resolves to the app's own package, so the custom attributes below are
     * looked up under this URI.
     */
    public static final String NAMESPACE_CUSTOM = "http://schemas.android.com/apk/res-auto";
    /**
     * These are the same values as ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;
    public static final String ATTR_LAYOUT_WIDTH = "layout_width";
    public static final String ATTR_LAYOUT_HEIGHT = "layout_height";
    public static final String ATTR_ADDRESS_HINT = "addressHint";
    public static final String ATTR_LABEL = "label";
    public static final String ATTR_HINT = "hint";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_SUMMARY = "summary";
    public static final String ATTR_TO_GOTO = "toGoto";
    public static final String ATTR_EXPANDED = "expanded";
    public static final String ATTR_TEXT = "text";
    public static final String ATTR_MAX_LENGTH = "maxLength";
    public static final String ATTR_ENFORCE_PADDING = "enforcePadding";
    public static final String ATTR_KEY = "key";
    public static final String ATTR_DEFAULT_VALUE = "defaultValue";
    public static final String ATTR_DEPENDENCY = "dependency";
    public static final String ATTR_CURRENCY_FORMAT = "currencyFormat";
    public static final String ATTR_MILEAGE_FORMAT = "mileageFormat";
    public static final String ATTR_ODOMETER_LABEL = "odometerLabel";
    public static final String ATTR_DATE_TIME_LABEL = "dateTimeLabel";

    /**
     * AppCompatMoreLessTextView reads this as 0 for default cutting, 1 to 20 for a sentence count
     * and anything above 20 for a character count.
     */
    public static final String ATTR_LENGTH = "length";

    public static final String ATTR_SELECT_ALL_ON_FOCUS = "selectAllOnFocus";
    public static final String ATTR_CLEAR_ZERO_ON_FOCUS = "clearZeroOnFocus";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_LOCATION_ICON = "locationIcon";
    public static final String ATTR_LEFT_END = "leftEnd";
    public static final String ATTR_TEXT_APPEARANCE = "textAppearance";
    public static final String ATTR_ON_CLICK = "onClick";
    public static final String ATTR_INCL_GPS_DATA_LABEL = "gps_data_label";
    public static final String TURN_ON_PRESS = "turnOnWhenTapped";
    public static final String ATTR_UPPER_CASE = "upperCase";

    /**
     * AppCompatRoundButton.setAttrFromXml reads this as a size in dp and accepts only values from
     * 1 to 149.
     */
    public static final String ATTR_BUTTON_SIZE = "roundButtonSize";
    public static final String ATTR_BUTTON_FONT_SIZE = "RoundButtonTextSize";

    public static final String ATTR_DEBUG="debug";
}
