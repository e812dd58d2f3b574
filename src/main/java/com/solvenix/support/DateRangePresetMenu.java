/*
 * Shows the chosen time-range preset as a bold label beside an icon, and on tap opens a
 * single-choice dialog of presets. Picking one updates the label and, when a listener is set,
 * sends the listener that preset's start and stop times. Each preset is an Option subclass whose
 * performAction works out its range from the today instant fixed when the view was built.
 * findOption looks presets up by a key stripped to letters and digits and compared ignoring case.
 * setDetailedList or setArchiveList chooses which preset array backs the menu.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DateRangePresetMenu extends LinearLayout implements AttrNamespace {

        /**
         * Keys callers can pass to setValue, changeValue or isAnyOf; only letters and digits count
         * when matching, so LAST_60_DAYS finds the option keyed "Last 60 Days".
         */
        public static final String LAST_WEEK = "Last-week";
        public static final String MONTH_TO_DATE = "Month-to-Date";
        public static final String YEAR_TO_DATE = "Year-to-Date";
        public static final String LAST_60_DAYS = "Last 60 Days";
        public static final String LAST_90_DAYS = "Last 90 Days";
        public static final String PREVIOUS_YEAR = "previous year";
        public static final String PREVIOUS_YEAR_1 = "previous-year-1";
        public static final String PREVIOUS_YEAR_2 = "previous-year-2";
        public static final String CUSTOM = "Custom";
        public static final String YESTERDAY = "Yesterday";
        /**
         * Label text that setValue and setSelectedOption show when no option matches.
         */
        public static final String INVALID_OPTION = "Invalid Option - Please choose";

        /**
         * Captured once when the view is built and declared before the preset arrays, so their
         * initializers see it set; every preset measures from this instant, however long the view
         * lives.
         */
        long today = System.currentTimeMillis();
        private TextView textView;
        /**
         * Stays null until something is selected; getValue and getEndDate check for that.
         */
        private Option currentOption;
        /**
         * Order here fixes the dialog's item indices, which displayMenu maps straight back with
         * get(item).
         */
        private List<Option> options = new ArrayList<>();
        /**
         * Kept in a field so the item click handler can dismiss the dialog it belongs to.
         */
        private AlertDialog panel;
        /**
         * May be null; changeValue skips performAction then, because every performAction calls
         * this listener.
         */
        private TimeRangeChangeListener listener;

        /**
         * Each archive option sets stopDate to the end of a month or year one to three steps back,
         * counted from one day before today. startDate is never assigned, so it keeps the default
         * 0, and the range reported is (0, stopDate).
         */
        private Option[] archiveList = {
                new Option("previous-month", "older than end of last month") {
                    {
                        stopDate = DateUtil.getEndOfMonth(today - DateUtil.daysToMillis(1), -1);
                        // The instance initializer runs after the Option constructor, so this
                        // computed label replaces the description passed in.
                        displayName = "Older than " + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                },
                new Option("previous-month-1", "older than end of 2 months ago") {
                    {
                        stopDate = DateUtil.getEndOfMonth(today - DateUtil.daysToMillis(1), -2);
                        displayName = "Older than " + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                },
                new Option("previous-month-2", "older than end of 3 months ago") {
                    {
                        stopDate = DateUtil.getEndOfMonth(today - DateUtil.daysToMillis(1), -3);
                        displayName = "Older than " + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                },
                new Option(PREVIOUS_YEAR, "through the end of last year") {
                    {
                        // Year presets use getEndOfYear with offsets -1, -2 and -3, matching the
                        // month presets above.
                        stopDate = DateUtil.getEndOfYear(today - DateUtil.daysToMillis(1), -1);
                        displayName = "Older than " + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                },
                new Option("previous-year-1", "through the end of 2 years ago") {
                    {
                        stopDate = DateUtil.getEndOfYear(today - DateUtil.daysToMillis(1), -2);
                        displayName = "Older than " + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                },
                new Option("previous-year-2", "through the end of 2 years ago") {
                    {
                        stopDate = DateUtil.getEndOfYear(today - DateUtil.daysToMillis(1), -3);
                        displayName = "Older than " + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                }
        };


        /**
         * Most of these options work out their range inside performAction and leave startDate and
         * stopDate at 0, so getEndDate returns 0 for them. Only the two yearly options set the
         * fields.
         */
        private Option[] detailedList = {
                new Option("All", "All") {

                    public void performAction() {
                       // Passes -1 for both ends, the same value getEndDate returns when nothing
                       // is selected.
                       listener.selectTimeRange(-1, -1);
                    }
                },
                new Option("Today", "Today") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfDay(today, 0), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Yesterday", "Yesterday") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfDay(today, -1), DateUtil.getEndOfDay(today, -1));
                    }
                },
                new Option("Last 7 days", "Last 7 days") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfDay(today, -7), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Last 30 Days", "Last 30 Days") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfDay(today, -30), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Last 60 Days", "Last 60 Days") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfDay(today, -60), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Last 90 Days", "Last 90 Days") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfDay(today, -90), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Week-to-Date", "Week to Date") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfWeek(today, 0), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Month-to-Date", "Month to Date") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfMonth(today, 0), DateUtil.getEndOfDay(today, 0));
                    }
                },
                new Option("Year-to-Date", "Year to Date") {

                    public void performAction() {
                        listener.selectTimeRange(DateUtil.getStartOfYear(today, 0), DateUtil.getEndOfDay(today, 0));
                    }
                },

                new Option("previous year", "Last Year") {
                    {
                        this.startDate = DateUtil.getStartOfYear(today, -1);
                        this.stopDate = DateUtil.getEndOfYear(today, -1);
                        // The fields are set here so getEndDate gives the end of last year; the
                        // label shows the four-digit year of stopDate.
                        displayName = "Last Year: " + DateUtil.getLocalTimeFormatter("yyyy").format(stopDate);
                    }
                    public void performAction() {
                        // Recomputes the same values the initializer stored in startDate and
                        // stopDate.
                        listener.selectTimeRange(DateUtil.getStartOfYear(today, -1), DateUtil.getEndOfYear(today, -1));
                    }
                },
                new Option("previous-year-1", "Last Year - 1") {
                    { // last year - 1
                        this.startDate = DateUtil.getStartOfYear(today, -2);
                        this.stopDate = DateUtil.getEndOfYear(today, -2);
                        displayName = "Year: " + DateUtil.getLocalTimeFormatter("yyyy").format(stopDate);
                    }

                    public void performAction() {
                        listener.selectTimeRange(startDate, stopDate);
                    }
                },
                new Option("Custom", "Custom") {
                     public void performAction() {
                        // Calls selectCustomRange rather than selectTimeRange, passing start of
                        // this year to end of today as the range to begin from.
                        listener.selectCustomRange(DateUtil.getStartOfYear(today, 0), DateUtil.getEndOfDay(today, 0));

                    }
                },
        };


        public DateRangePresetMenu(Context context) {
            this(context, null);
        }

        public DateRangePresetMenu(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Icon first, then the text view with weight 1, so the label takes the remaining
            // width.
            setOrientation(HORIZONTAL);
            AppCompatImageView imageView = new AppCompatImageView(context);
            imageView.setColorFilter(ColorThemes.getAccentComponentColor(true));
            imageView.setImageResource(R.drawable.ic_radio_button_checked_more_right_24dp);
            addView(imageView);
            textView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
            AndroidLayoutUtil.setPaddingDips(textView, 10, 0, 0, 0);
            textView.setTypeface(null, Typeface.BOLD);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The list has to be set before the edit-mode changeValue below, since findOption and
            // its fallback both read options.
            setDetailedList(); //default is simplest detailed list of days.

            if (isInEditMode()) {
                // No listener exists yet during construction, so this only sets the label and
                // current option.
                changeValue("last Year");
            }

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayMenu();
                }
            });
        }

        /**
         * Both sides are reduced to letters and digits before comparing, e.g.
         * isAnyOf("Month-to-Date", MONTH_TO_DATE) compares "MonthtoDate" with "MonthtoDate".
         */
        public static boolean isAnyOf(String refValue, String... otherValues) {
            refValue = getAlphaOrDigit(refValue);
            for (String value : otherValues) {
                if (StringUtil.stringEquals(refValue, getAlphaOrDigit(value)))
                    return true;
            }
            return false;
        }


        /**
         * Builds the dialog from the current options list, preselecting the current option.
         */
        private void displayMenu() {
            List<String> stringList = new ArrayList<>();

            int index = 0, currentIndex = 0;
            for (Option option : options) {
                String type = option.getDisplayName();
                stringList.add(type);
                // Compares by identity; if currentOption is not in this list, currentIndex stays 0
                // and the first item is preselected.
                if (option == currentOption)
                    currentIndex = index;
                index++;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle("Select Time Range");
            builder.setSingleChoiceItems(stringList.toArray(new String[0]), currentIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The item index matches options because stringList was filled in the same
                    // order; this path notifies the listener.
                    changeValue(options.get(item));
                    panel.dismiss();
                }
            });
            // show() returns after the click handler is registered, and the handler only runs on a
            // later tap, so panel is assigned by the time it is used.
            panel = builder.show();
            panel.setCancelable(true);
            ContentViewActivity.setPanel(getContext(), panel);
        }

        /**
         * Updates label and selection every time, but runs the preset's action only when a
         * listener is set.
         */
        private void changeValue(Option newOption) {
            textView.setText(newOption.getDisplayName());
            currentOption = newOption;
            if (listener != null) {
                newOption.performAction();
            }
        }

        public void setCustomizableOptionSelected() {
            // With the detailed list this matches the "Custom" option; with the archive list no
            // key matches, so changeValue(String) falls back to the first option.
            changeValue(CUSTOM);
        }

        /**
         * Selects by position and, unlike changeValue, never notifies the listener.
         */
        public void setSelectedOption(int index) {
            Option newOption = options.get(index);
            if (newOption != null) {
                textView.setText(newOption.getDisplayName());
                currentOption = newOption;
            } else {
                textView.setText(INVALID_OPTION);
                if (!options.isEmpty()) {
                    currentOption = options.get(0);
                }

            }
        }

        /**
         * Selects by key without notifying the listener; on no match the label shows
         * INVALID_OPTION while currentOption silently becomes the first option.
         */
        public void setValue(String newValue) {
            Option newOption = findOption(newValue);
            if (newOption != null) {
                textView.setText(newOption.getDisplayName());
                currentOption = newOption;
            } else {
                textView.setText(INVALID_OPTION);
                if (!options.isEmpty()) {
                    currentOption = options.get(0);
                }

            }
        }

        /*
        Find options regardless of case, and ignoring non alphanumeric symbols such as spaces hyphens and such.
         */
        private Option findOption(String value) {
            // programMenu was normalized in the Option constructor, so both sides compare in
            // stripped form, e.g. "previous year" becomes "previousyear". The detailed and archive
            // lists share some keys, so the result depends on which list is active.
            value = getAlphaOrDigit(value);
            for (Option option : options) {
                if (StringUtil.equalsIgnoreCase(value, option.programMenu))
                    return option;
            }
            return null;
        }

        // if name not found, sets option to first in list.
        public void changeValue(String newValue) {
            // Falls back to the first option and notifies the listener either way; with an empty
            // list, get(0) throws IndexOutOfBoundsException.
            Option newOption = findOption(newValue);
            if (newOption != null)
                changeValue(newOption);
            else
                changeValue(options.get(0));
        }

        /**
         * Null stays null; an input of only symbols yields "". Character.isLetterOrDigit keeps
         * non-ASCII letters and digits too, so "Last 7 days" becomes "Last7days".
         */
        private static String getAlphaOrDigit(String value) {
            if (value == null)
                return null;
            StringBuilder builder = new StringBuilder();
            for (char ch : value.toCharArray()) {
                if (Character.isLetterOrDigit(ch))
                    builder.append(ch);
            }
            return builder.toString();
        }

        public void setTimeRangeChangeListener(TimeRangeChangeListener listener) {
            this.listener = listener;
        }

        /*
         * May return null if no option is selected.
         */
        public String getValue() {
            // Returns the normalized key, not the text passed to setValue, e.g. "MonthtoDate" for
            // "Month-to-Date".
            return (currentOption == null) ? null : currentOption.programMenu;
        }

        public long getEndDate() {
            // -1 only when nothing is selected; a selected option whose stopDate was never
            // assigned gives 0.
            return (currentOption != null) ? currentOption.stopDate : -1;
        }

        public void clearOptions() {
            // Installs a growable list, which addOption needs; the list from setOptions is
            // fixed-size and rejects add.
            this.options = new ArrayList<>();
        }

        public void setOptions(Option[] options) {
            // Arrays.asList wraps the array without copying, so this view shares the Option
            // objects with the array.
            this.options = Arrays.asList(options);
        }

        public void setDetailedList() {
            // The same array instances are reused each time, so options keep the dates computed
            // when the view was built.
            setOptions(detailedList);
        }

        public void setArchiveList() {
            setOptions(archiveList);
        }

        public void addOption(String programMenu, String displayName, long newStartDate, long newStopDate) {
            // The parameters are captured by the instance initializer, so the option reports
            // exactly this range when selected.
            Option option = new Option(programMenu, displayName) {
                {
                    startDate = newStartDate;
                    stopDate = newStopDate;
                }

                public void performAction() {
                    listener.selectTimeRange(startDate, stopDate);
                }
            };
            options.add(option);
        }

        /**
         * Base for every preset: a normalized lookup key, a label and an optional stored range,
         * with the action supplied by each subclass.
         */
        private static abstract class Option {
            private final String programMenu;
            /**
             * Not final, so subclass initializers can replace it with a computed date label.
             */
            String displayName;
            /**
             * Both default to 0 unless a subclass initializer or addOption assigns them.
             */
            long startDate, stopDate;

            Option(String programMenu, String displayName) {
                // Normalized once here so findOption only has to normalize the value it is given.
                this.programMenu = getAlphaOrDigit(programMenu);
                this.displayName = displayName;
            }

            String getDisplayName() {
                return displayName;
            }


            public abstract void performAction();
        }


    }
