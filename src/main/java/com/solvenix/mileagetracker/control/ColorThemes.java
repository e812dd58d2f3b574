/*
 * Holds the app's colour palette as mutable static fields that views read directly or through the
 * enabled/disabled getters. The field defaults form the dark palette, and setThemeLight overwrites
 * most of them with light values. Each getter returns its enabled colour, or the shared disabled
 * text colour when disabled is requested.
 */
package com.solvenix.mileagetracker.control;

import android.graphics.Color;

import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.milesfortax.R;

public class ColorThemes {

    public static int  driveListViewSummaryTextColor = Color.WHITE;

    public static int regularEnabledTextColor = Color.WHITE;

    public static int    regularEnabledAccentTextColor = Color.WHITE;

    public static int       regularEnabledPrimaryColor = Color.WHITE;

    public static int regularEnabledSelectedListOptionColor = Color.CYAN;

    public static int regularDisabledTextColor = Color.GRAY;

    public static int regularDemphasizedTextColor = Color.GRAY;

    public static int regularEnabledListViewBackgroundColor = Color.BLACK;

    public static int regularEnabledListViewCellBackgroundColor = Color.BLACK;

    public static int regularEnabledListViewDividerColor = Color.DKGRAY;

    public static int reviewedBackgroundColor = Color.DKGRAY;

    /**
     * Starts at the value of ICON_BACKGROUND_DARK; setThemeLight changes it to 1, the value of
     * ICON_BACKGROUND_LIGHT.
     */
    public static int iconColorSet = 0;

    public static final int ICON_BACKGROUND_DARK = 0;

    public static final int ICON_BACKGROUND_LIGHT = 1;
    public static boolean darkBackground = true;


    private ColorThemes() {}


    public static void setThemeDark() {
    }

    /**
     * Switches the palette to light values. The accent colour is read from app resources, so the
     * application context must exist when this runs. reviewedBackgroundColor is the only colour
     * field left at its dark default.
     */
    public static void setThemeLight() {
        regularEnabledTextColor = Color.BLACK;
        regularEnabledAccentTextColor = MilesforTaxApp.getContext().getResources().getColor(R.color.colorAccent);
        regularEnabledPrimaryColor = Color.BLUE;
        regularEnabledSelectedListOptionColor = Color.BLUE;
        regularDisabledTextColor = Color.LTGRAY;
        regularDemphasizedTextColor = Color.LTGRAY;
        regularEnabledListViewBackgroundColor = Color.WHITE;
        regularEnabledListViewCellBackgroundColor = Color.WHITE;
        regularEnabledListViewDividerColor = Color.WHITE;
        iconColorSet = 1;
        darkBackground = false;
        driveListViewSummaryTextColor=Color.BLUE;
    }

    public static int getTextColor(boolean enabled) {
        return enabled?regularEnabledTextColor: regularDisabledTextColor;
    }

    public static int getHighlightTextColor(boolean enabled) {
        return enabled?regularEnabledSelectedListOptionColor: regularDisabledTextColor;
    }

    public static int getAccentComponentColor(boolean enabled) {
        return enabled?regularEnabledAccentTextColor : regularDisabledTextColor;
    }

    /**
     * Returns the same result as getHighlightTextColor: the selected-option colour when enabled,
     * otherwise the disabled text colour.
     */
    public static int getAccentOptionTextComponentColor(boolean enabled) {
        return enabled?regularEnabledSelectedListOptionColor : regularDisabledTextColor;
    }
}
