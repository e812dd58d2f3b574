/*
 * Formats and parses epoch-millisecond times as text, and computes the boundaries of days, weeks,
 * months and years, mostly in the JVM default time zone with UTC variants for some calls. Each
 * call builds a fresh US-locale SimpleDateFormat through getUtcFormatter or getLocalTimeFormatter,
 * so no formatter instance is shared between calls or threads. Parsing tries the isoDateStrings
 * patterns in order, returns the first match, and logs through Syslog when none match. ANY_TIME
 * (-1), and in several methods 0 as well, is a wildcard that formatters render as a placeholder
 * string and range checks treat as an open bound.
 */
package com.solvenix.util;

import com.solvenix.log.Syslog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Wildcard time value; isAnyDateTime also treats 0 as a wildcard, but formatDateTimeNoSeconds
     * and formatDateOnlyWithLocale check only -1.
     */
    public static final int ANY_TIME = -1;
    private static final String ANY_TIME_STRING = "Any_Time_Or_Date";
    /**
     * Order matters because SimpleDateFormat.parse(String) need not consume the whole string: if
     * "yyyy-MM-dd" came first, "2020-01-02 10:11:12" would match it and lose the time, so longer
     * patterns are tried before their prefixes.
     */
    private static final String isoDateStrings[] = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd','HH:mm:ss",
                                                    "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "MMM yyyy"};
    /**
     * Maps a 0-23 hour, taken modulo 12, to a 12-hour clock hour: index 0 gives 12 (midnight and
     * noon), and hour 13 gives index 1, which is 1.
     */
    private static final int[] hoursAmPM = {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * A new instance per call, because SimpleDateFormat keeps mutable parse state and cannot be
     * shared safely across threads.
     */
    public static SimpleDateFormat getUtcFormatter(String fmt) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
        sdf.setTimeZone(getTimeZoneUtc());
        return sdf;
    }

    public static TimeZone getTimeZoneUtc() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * No zone is set, so the formatter uses the JVM default zone that is current when it is built.
     */
    public static SimpleDateFormat getLocalTimeFormatter(String fmt) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
        return sdf;
    }

    private DateUtil() {
    }

    public static String formatDateTimeNoSeconds(long time) {
        // Only -1 is checked here, so 0 is formatted as the epoch in local time.
        if (time == ANY_TIME) return ANY_TIME_STRING;
        return getLocalTimeFormatter("yyyy-MM-dd HH:mm").format(time);
    }

    public static String formatDateAndTime(long time) {
        if (isAnyDateTime(time)) return ANY_TIME_STRING;
        return getLocalTimeFormatter("yyyy-MM-dd HH:mm:ss").format(time);
    }

    public static String formatUtc(long time) {
        return getUtcFormatter("yyyy-MM-dd HH:mm:ss").format(time);
    }

    public static String formatDateOnly(long time) {
        if (isAnyDateTime(time)) return ANY_TIME_STRING;
        return getLocalTimeFormatter("yyyy-MM-dd").format(time);
    }

    public static String formatDateMMM_DD_YYYY(long time) {
        if (isAnyDateTime(time)) return ANY_TIME_STRING;
        return getLocalTimeFormatter("MMM d, yyyy").format(time);
    }

    public static String formatTime24HrOnly(long time) {
        return getLocalTimeFormatter("HH:mm").format(time);
    }

    public static String formatTimeAPMOnly(long time) {
        return getLocalTimeFormatter("h:mm a").format(time);
    }

    /**
     * Lists every pattern that was tried, so the log shows exactly which formats the input failed.
     */
    private static void showDateParseError(String s) {
        StringBuilder b = new StringBuilder();
        for (String fmt : isoDateStrings) {
            b.append(" [").append(fmt).append("]");
        }
        Syslog.e("failed to parse isoDate " + s + " using formats:" + b);
    }

    /**
     * Empty input skips parsing entirely and goes straight to the log and errorTime. For example,
     * "2021/03/04" fails the three time patterns and "yyyy-MM-dd" at the first '/', then matches
     * "yyyy/MM/dd" as local midnight.
     */
    public static long parseLocalTimeString(String isoDate, long errorTime) {
        if (!StringUtil.isEmpty(isoDate)) {
            for (String fmt : isoDateStrings) {
                try {
                    SimpleDateFormat sdf = getLocalTimeFormatter(fmt);
                    Date d = sdf.parse(isoDate);
                    if (d != null) return d.getTime();
                } catch (ParseException e) {
                    //try next one
                }
            }
        }

        showDateParseError(isoDate);
        return errorTime;
    }

    /**
     * Same search as parseLocalTimeString, but the matched fields are read as UTC.
     */
    public static long parseUtcDateString(String isoDate, long errorTime) {
        if (!StringUtil.isEmpty(isoDate)) {
            for (String fmt : isoDateStrings) {
                try {
                    SimpleDateFormat sdf = getUtcFormatter(fmt);
                    Date d = sdf.parse(isoDate);
                    if (d != null) return d.getTime();
                } catch (ParseException e) {
                    //try next one
                }
            }
        }

        showDateParseError(isoDate);
        return errorTime;
    }

    /**
     * Unlike the two-argument overload, there is no empty check or fallback value; a failure of
     * every pattern throws instead.
     */
    public static long parseUtcDateString(String isoDate) throws ParseException {
        for (String fmt : isoDateStrings) {
            try {
                SimpleDateFormat sdf = getUtcFormatter(fmt);
                Date d = sdf.parse(isoDate);
                if (d != null) return d.getTime();
            } catch (ParseException e) {
                //try next one
            }
        }

        // The error offset is 0 because no single pattern's failure position is meaningful for the
        // whole search.
        throw new ParseException("cannot parse date " + isoDate, 0);
    }

    public static String format(String fmt, long time) {
        SimpleDateFormat sdf = getLocalTimeFormatter(fmt);
        return sdf.format(time);
    }

    public static String formatLocalTime(String fmt, long time) {
        SimpleDateFormat sdf = getLocalTimeFormatter(fmt);
        return sdf.format(time);
    }

    /**
     * daysIntoWeek counts back to the locale's first day of week; with Sunday (1) first, a
     * Wednesday (4) gives (4-1+7)%7 = 3. The +7 keeps the value non-negative when the first day is
     * Monday (2) and the date is Sunday: (1-2+7)%7 = 6.
     */
    public static long getStartOfWeek(long currTime, int wkCount) {
        GregorianCalendar dt = getLocalTimeCalendar(currTime);
        int daysIntoWeek = (dt.get(Calendar.DAY_OF_WEEK) - dt.getFirstDayOfWeek() + 7) % 7;

        // The no-argument helper zeroes hour, minute and second, and set(year, month, day) leaves
        // them alone, so the result is local midnight.
        GregorianCalendar date = getLocalTimeCalendar();
        date.set(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DAY_OF_MONTH));
        date.add(Calendar.DAY_OF_MONTH, -daysIntoWeek); // back to the first day of the week
        // wkCount shifts by whole weeks; negative values go back, 0 keeps the current week.
        date.add(Calendar.WEEK_OF_YEAR, wkCount);
        return date.getTimeInMillis();
    }

    public static long getEndOfWeek(long currTime, int wkCount) {
        long startOfWeekTime = getStartOfWeek(currTime, wkCount);

        GregorianCalendar date = getLocalTimeCalendar();
        date.setTimeInMillis(startOfWeekTime);
        // 604799 is 7*24*3600 - 1 seconds, the last second of the week that starts at
        // startOfWeekTime.
        date.add(Calendar.SECOND, 604799);
        return date.getTimeInMillis();
    }

    public static long getStartOfMonth(long currMillis, int offsetMonth) {
        GregorianCalendar cal = getLocalTimeCalendar(currMillis);
        int currYear = cal.get(Calendar.YEAR);
        int currMonth = cal.get(Calendar.MONTH);

        // The GregorianCalendar constructor is lenient, so month overflow rolls into the next
        // year: December (11) with offsetMonth 1 gives month 12, which is January of the following
        // year.
        return new GregorianCalendar(currYear, currMonth + offsetMonth, 1, 0, 0, 0).getTimeInMillis();
    }

    public static long getEndOfMonth(long currMillis, int offsetMonth) {
        GregorianCalendar cal = getLocalTimeCalendar(currMillis);
        int currYear = cal.get(Calendar.YEAR);
        int currMonth = cal.get(Calendar.MONTH);

        // Day 0 of the following month normalizes to the last day of the target month; for
        // February 2024, month 1+0+1 = 2 with day 0 becomes February 29 at 23:59:59.
        return new GregorianCalendar(currYear, currMonth + offsetMonth + 1, 0, 23, 59, 59).getTimeInMillis();
    }

    public static long getStartOfYear(long currMillis, int offsetYear) {
        GregorianCalendar cal = getLocalTimeCalendar(currMillis);

        // Month 0 is January, so this is midnight on the first day of the shifted year.
        return new GregorianCalendar(cal.get(Calendar.YEAR) + offsetYear, 0, 1, 0, 0, 0).getTimeInMillis();
    }

    public static long getEndOfYear(long currMillis, int offsetYear) {
        GregorianCalendar cal = getLocalTimeCalendar(currMillis);

        // Month 11 is December, so this is the last second of the shifted year.
        return new GregorianCalendar(cal.get(Calendar.YEAR) + offsetYear, 11, 31, 23, 59, 59).getTimeInMillis();
    }

    public static long getStartOfDay(long currMillis, int offsetDay) {
        GregorianCalendar cal = new GregorianCalendar(0, 0, 0);
        cal.setTimeInMillis(currMillis);

        // The day offset goes into the hour field, and lenient normalization turns it into whole
        // days; offsetDay -1 gives hour -24, which is midnight of the previous day.
        return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), offsetDay * 24, 0, 0).getTimeInMillis();
    }

    public static long getEndOfDay(long currMillis, int offsetDay) {
        GregorianCalendar cal = new GregorianCalendar(0, 0, 0);
        cal.setTimeInMillis(currMillis);

        // offsetDay*24 + 23 with 59:59 is the last second of the shifted day, so offset 0 gives
        // 23:59:59 today.
        return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), offsetDay * 24 + 23, 59, 59).getTimeInMillis();
    }

    /**
     * The (0,0,0) date passed to the constructor is overwritten by setTimeInMillis; only the zone
     * and default locale carry into callers.
     */
    private static GregorianCalendar getLocalTimeCalendar(long currTime) {
        GregorianCalendar dt = new GregorianCalendar(0, 0, 0);
        dt.setTimeZone(TimeZone.getDefault());
        dt.setTimeInMillis(currTime);
        return dt;
    }

    private static GregorianCalendar getLocalTimeCalendar() {
        GregorianCalendar dt = new GregorianCalendar(0, 0, 0, 0, 0, 0);
        dt.setTimeZone(TimeZone.getDefault());
        return dt;
    }

    /**
     * The 1000L literal makes the multiplication long, so large second counts do not overflow int.
     */
    public static long secondsToMillis(int seconds) {
        return 1000L * seconds;
    }

    public static long minutesToMillis(long minutes) {
        return 60 * minutes * 1000;
    }

    /**
     * hoursToMillis(24) goes through minutesToMillis(1440) and yields 86,400,000.
     */
    public static long hoursToMillis(int hours) {
        return minutesToMillis(hours * 60);
    }

    public static long daysToMillis(int days) {
        return hoursToMillis(days * 24);
    }

    /**
     * Returns -1, 0 or 1 in the same way as Long.compare.
     */
    public static int longCompare(long lhs, long rhs) {
        return (lhs < rhs) ? -1 : (lhs > rhs) ? 1 : 0;
    }

    public static int getTimeSinceMidnight(long tm) { // local time
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTimeInMillis(tm);
        return DateUtil.getTimeSinceMidnight(greg.get(Calendar.HOUR_OF_DAY), greg.get(Calendar.MINUTE), greg.get(Calendar.SECOND));
    }

    /**
     * Calendar numbers the days 1 (Sunday) to 7 (Saturday); each branch subtracts one, and the
     * final return 0 covers any other value.
     */
    public static int getTimeBasedRuleDayOfWeek(long utcDate) { // returns 0-6, Sunday = 0
        GregorianCalendar gregLocalTime = new GregorianCalendar();
        gregLocalTime.setTimeInMillis(utcDate);

        // Sunday=1; Saturday=7;

        int dayOfWeek = gregLocalTime.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 1) return 0; // Sunday, first char in string
        if (dayOfWeek == 2) return 1; // Monday,
        if (dayOfWeek == 3) return 2; // Tuesday
        if (dayOfWeek == 4) return 3; // Wednesday
        if (dayOfWeek == 5) return 4; // Thursday
        if (dayOfWeek == 6) return 5; // Friday
        if (dayOfWeek == 7) return 6; // Saturday

        return 0;
    }

    /**
     * Example: 01:02:03 gives ((1*60+2)*60+3)*1000 = 3,723,000 ms.
     */
    public static int getTimeSinceMidnight(int hours, int mins, int secs) {
        return (((hours * 60) + mins) * 60 + secs) * 1000;
    }

    public static boolean isAnyDateTime(long time) {
        return (time == ANY_TIME || time == 0L);
    }

    /**
     * Each field is formatted with the local-zone formatter and parsed back to int, so the result
     * is the local time of day in milliseconds.
     */
    public static int utcTimeToTimeSinceMidnightLocalTime(long time) {
        String hoursGMT = getLocalTimeFormatter("HH").format(time);
        String minutesGMT = getLocalTimeFormatter("mm").format(time);
        String secondsGMT = getLocalTimeFormatter("ss").format(time);
        return getTimeSinceMidnight(Integer.parseInt(hoursGMT), Integer.parseInt(minutesGMT), Integer.parseInt(secondsGMT));
    }

    /**
     * true selects "HH:mm" output, false selects "h:mm a".
     */
    public static String formatTimeWithLocale(boolean is24HourSettings, long time) {
        if (is24HourSettings) {
            return DateUtil.formatTime24HrOnly(time);
        } else {
            return DateUtil.formatTimeAPMOnly(time);
        }
    }

    public static String formatDateOnlyWithLocale(long dateTime) {
        if (dateTime == ANY_TIME) return "Any_Time_Or_Date";
        return getLocalTimeFormatter("MMM d, yyyy").format(dateTime);
    }

    /**
     * Negative input is clamped to 0, while values above two days are only logged and then wrap
     * through the modulo steps. When is24HourSettings is true this produces 12-hour AM/PM text,
     * and when it is false, zero-padded 24-hour text: 49,530,000 ms gives hours 13, mins 45, secs
     * 30, so "1:45:30 PM" or "13:45:30".
     */
    public static String formatTimeOfDaySinceMidnight(long timeOfDay, boolean is24HourSettings, boolean showSeconds) {
        if (timeOfDay < 0) {
            timeOfDay = 0;
        } else if (timeOfDay > 2 * 24 * 60 * 60 * 1000) {
            Syslog.fix("bad time of day - maybe passed utcTime??");
        }

        int hours, mins, secs;
        secs = ((int) (timeOfDay / 1000) % 60);
        mins = (int) (((timeOfDay / 1000) / 60) % 60);
        hours = (int) (((timeOfDay / 1000) / 3600) % 24);

        if (is24HourSettings) {
            int displayHours = hoursAmPM[(hours) % hoursAmPM.length];
            String amPm;
            if (hours < 12) {
                amPm = "AM";
            } else {
                amPm = "PM";
            }
            if (showSeconds) {
                return String.format(Locale.US, "%d:%02d:%02d %s", displayHours, mins, secs, amPm);
            } else {
                return String.format(Locale.US, "%d:%02d %s", displayHours, mins, amPm);
            }
        } else {
            if (showSeconds) {
                return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
            } else {
                return String.format(Locale.US, "%02d:%02d", hours, mins);
            }
        }
    }

    /**
     * Equal times count as a full day, not zero. For example, start 22:00 (79,200,000) and end
     * 02:00 (7,200,000) make the end 93,600,000.
     */
    public static long adjustWallClockEndTime(long startTime, long endTime) {
        if (endTime <= startTime) {
            // end time falls on the next day: add 24 hours
            endTime += DateUtil.hoursToMillis(24);
        }
        return endTime;
    }

    public static String formatUtc(String fmt, Long time) {
        SimpleDateFormat sdf = getUtcFormatter(fmt);
        return sdf.format(time);
    }

    public static String formatUtc(String fmt, Date date) {
        // A null date returns null without building a formatter.
        if (date == null) return null;
        SimpleDateFormat sdf = getUtcFormatter(fmt);
        return sdf.format(date);
    }

    /**
     * The caller supplies the single pattern; on a parse failure the exception is logged and
     * errorValue is returned.
     */
    public static long convertFileNameStringUtc(String fmt, String s, long errorValue) {
        long time = errorValue;
        try {
            SimpleDateFormat sdf = getUtcFormatter(fmt);
            Date date = sdf.parse(s);
            if (date != null)
                time = date.getTime();
        } catch (ParseException e) {
            Syslog.e(e);
        }
        return time;
    }

    /**
     * A check time of 0 never matches. A wildcard start or end (-1 or 0) leaves that side open,
     * and both bounds are inclusive; for example, start 100 with end 0 accepts any value >= 100.
     */
    public static boolean isInDateRange(long dateToCheck, long startDate, long endDate) {
        if (dateToCheck == 0) {
            return false;
        }
        if (isAnyDateTime(startDate) && isAnyDateTime(endDate)) return true;

        if (isAnyDateTime(startDate)) {
            return dateToCheck <= endDate;
        }

        if (isAnyDateTime(endDate)) {
            return dateToCheck >= startDate;
        }

        return (startDate <= dateToCheck && dateToCheck <= endDate);
    }

    /**
     * Zero parts are omitted, and input under one second yields an empty string. Example:
     * 3,725,000 ms is 3725 s, which gives "1 hr 2 mins 5 secs".
     */
    public static String formatDuration(long durationMs) {
        long durationSec = durationMs / 1000;

        long hours = durationSec / 3600; //convert to hours
        long secondsLeft = durationSec % 3600;

        long minutes = secondsLeft / 60; //convert to min
        long seconds = secondsLeft % 60; //seconds left

        StringBuilder durationBuf = new StringBuilder();
        if (hours > 1) {
            durationBuf.append(hours).append(" hrs ");
        } else if (hours == 1) {
            durationBuf.append(hours).append(" hr ");
        }

        if (minutes > 1) {
            durationBuf.append(minutes).append(" mins ");
        } else if (minutes == 1) {
            durationBuf.append(minutes).append(" min ");
        }

        if (seconds > 1) {
            durationBuf.append(seconds).append(" secs");
        } else if (seconds == 1) {
            durationBuf.append(seconds).append(" sec");
        }

        return durationBuf.toString();
    }

    /**
     * Integer division truncates, so 119,999 ms gives "1".
     */
    public static String formatDurationMinutes(long millis) {
        long durationMin = millis / 1000 / 60; //convert to min
        return String.format(Locale.US, "%d", durationMin);
    }

    /**
     * Example: 90,000 ms gives "1 minutes 30 seconds", while 120,000 ms gives "2 minutes".
     */
    public static String formatDurationMinutesAndSecondsText(long millis) {
        long durationSec = millis / 1000; //convert to sec
        long minutes = durationSec / 60;
        long seconds = durationSec % 60; //seconds left
        if (seconds == 0) {
            return String.format(Locale.US, "%d minutes", minutes);
        } else {
            return String.format(Locale.US, "%d minutes %d seconds", minutes, seconds);
        }
    }

    public static String formatDurationSecondsText(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d", seconds);
    }

    /**
     * Under an hour, minutes round up only when more than 30 seconds remain: 150 s gives "2
     * minutes", 151 s gives "3 minutes", and 3599 s gives "60 minutes". From one hour up, seconds
     * are dropped without rounding.
     */
    public static String formatDurationText(long millis) {
        long durationSec = millis / 1000; //convert to sec
        long hours = durationSec / 3600; //convert to hours
        long seconds = durationSec % 3600; //left over seconds
        long minutes = seconds / 60; //convert to min
        seconds %= 60; //seconds left

        if (hours == 0) {
            if (minutes == 0) {
                return String.format(Locale.US, "%d seconds", seconds);
            } else {
                if (seconds > 30) {
                    minutes += 1;
                }
                if (minutes == 1) {
                    return String.format(Locale.US, "%d minute", minutes);
                } else {
                    return String.format(Locale.US, "%d minutes", minutes);
                }
            }
        } else {
            if (minutes == 0) {
                return String.format(Locale.US, "%d hrs", hours);
            } else {
                return String.format(Locale.US, "%d hrs %d mins", hours, minutes);
            }
        }
    }

    /**
     * Returns the calendar year in the JVM default zone, so times near New Year can differ from
     * the UTC year.
     */
    public static int getYear(long millisUtcTime) {
        GregorianCalendar calendarLocal = new GregorianCalendar();
        calendarLocal.setTimeZone(TimeZone.getDefault());
        calendarLocal.setTimeInMillis(millisUtcTime);
        return calendarLocal.get(Calendar.YEAR);
    }

    public static long getEarliestMarkerDate() {
        // Month 0 is January. The time is computed from these fields only when getTimeInMillis
        // runs, which is after the zone has been switched to UTC.
        GregorianCalendar calendar = new GregorianCalendar(2016, 0, 1, 0, 0, 0);
        calendar.setTimeZone(DateUtil.getTimeZoneUtc());
        return calendar.getTimeInMillis();
    }

    public static long getStopTimeFromNow(long durationMs) {
        long now = System.currentTimeMillis();
        return now + durationMs;
    }
}
