/*
 * Turns a cron-style schedule string into a count of time slots: getJSN maps a time in
 * milliseconds to a job schedule number (JSN), and getTimeForJSN maps a JSN back to the start of
 * its slot. setCronometerData lets each CronScheduleCounter read one field and stores the active
 * counters from the smallest unit to the largest. computeWeight then gives each weighted counter a
 * place value, so a JSN is a mixed-radix number. initEvent remembers the last JSN it accepted, so
 * a caller can act once per new slot, and the JSN methods lock this object while they read the
 * counters.
 */
package com.solvenix.mileagetracker.cron;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * CronSchedule calculates a numerical absolute job schedule number (JSN) from the time.
 * It basically emulates a unix cron.
 */
public class CronSchedule {

    /**
     * LINUX reads five fields (minute, hour, day of month, month, day of week) and also accepts
     * @-aliases; the other precisions start at their smallest unit and end with a year field.
     */
    public enum CronPrecision {
        MINUTE, SECOND, MILLISECOND, LINUX
    }

    private final CronScheduleCounter cMilliSecond = new CronScheduleCounter(Calendar.MILLISECOND, "millis", 0, 999);
    private final CronScheduleCounter cSecondOfMinute = new CronScheduleCounter(Calendar.SECOND, "seconds", 0, 59);
    private final CronScheduleCounter cMinuteOfHour = new CronScheduleCounter(Calendar.MINUTE, "minutes", 0, 59);
    private final CronScheduleCounter cHourOfDay = new CronScheduleCounter(Calendar.HOUR_OF_DAY, "hours", 0, 23);
    private final CronScheduleCounter cDayOfMonth = new CronScheduleCounter(Calendar.DAY_OF_MONTH, "dayOfMonth", 1, 31);
    private final CronScheduleCounter cMonthOfYear = new CronScheduleCounter(Calendar.MONTH, "monthOfYear", 1, 12);
    private final CronScheduleCounter cYear = new CronScheduleCounter(Calendar.YEAR, "year", 2013, 3000);
    /**
     * Built with weightCalc false, so day of week never gets a weight or adds to a JSN. getJSN
     * instead maps a day it leaves out to the last day it allows.
     */
    private final CronScheduleCounter cDayOfWeek = new CronScheduleCounter(Calendar.DAY_OF_WEEK, false, "dayOfWeek", 0, "sun", "mon", "tue", "wed", "thu", "fri", "sat");

    /**
     * Active counters, smallest unit first; getJSN and getTimeForJSN walk this array from the end,
     * so the largest unit is handled first.
     */
    private CronScheduleCounter[] counters;

    /**
     * Schedule text exactly as given, before any @-alias is expanded.
     */
    private String data;

    /**
     * Highest JSN accepted by initEvent; because it starts at 0, a JSN of 0 never counts as new.
     */
    private long lastEvent = 0;

    public CronSchedule(CronPrecision p, String s) {
        setCronometerData(p, s);
    }

    public CronSchedule(String s) {
        setCronometerData(CronPrecision.LINUX, s);
    }

    public String getCronometerData() {
        return data;
    }

    public void setCronometerData(CronPrecision p, String s) {
        data = s;
        StringParser dt = null;
        switch (p) {
        case LINUX:
            // Each alias, matched without regard to case, stands for a five-field expression.
            if ("@yearly".equalsIgnoreCase(s)) {
                dt = new StringParser("0 0 1 1 *");
            } else if ("@annually".equalsIgnoreCase(s)) {
                dt = new StringParser("0 0 1 1 *");
            } else if ("@monthly".equalsIgnoreCase(s)) {
                dt = new StringParser("0 0 1 * *");
            } else if ("@weekly".equalsIgnoreCase(s)) {
                dt = new StringParser("0 0 * * 0");
            } else if ("@daily".equalsIgnoreCase(s)) {
                dt = new StringParser("0 0 * * *");
            } else if ("@midnight".equalsIgnoreCase(s)) {
                dt = new StringParser("0 0 * * *");
            } else if ("@hourly".equalsIgnoreCase(s)) {
                dt = new StringParser("0 * * * *");
            } else {
                dt = new StringParser(s);
            }
            parse(dt, cMinuteOfHour, cHourOfDay, cDayOfMonth, cMonthOfYear, cDayOfWeek);
            // LINUX syntax has no year field, so the year takes every value from 2013 to 3000; it
            // still needs a values array before computeWeight calls getCellCount.
            cYear.setAllValues();
            // Replaces the five counters that parse stored, adding year last so that it is the
            // highest place in the JSN.
            counters = new CronScheduleCounter[] { cMinuteOfHour, cHourOfDay, cDayOfMonth, cMonthOfYear, cDayOfWeek, cYear };
            break;
        case MINUTE:
            parse(new StringParser(s), cMinuteOfHour, cHourOfDay, cDayOfMonth, cMonthOfYear, cYear);
            break;
        case SECOND:
            parse(new StringParser(s), cSecondOfMinute, cMinuteOfHour, cHourOfDay, cDayOfMonth, cMonthOfYear, cYear);
            break;
        case MILLISECOND:
            parse(new StringParser(s), cMilliSecond, cSecondOfMinute, cMinuteOfHour, cHourOfDay, cDayOfMonth, cMonthOfYear, cYear);
            break;
        default:
            throw new IllegalStateException("precision is not supported");
        }
        // Must follow parsing, because the weights come from getCellCount, which reads the parsed
        // values.
        computeWeight();

    }

    /**
     * Each counter takes its own field from the shared parser in turn, so the field order in the
     * text must match the order of the counters.
     */
    private StringParser parse(StringParser st, CronScheduleCounter... counters) {
        for (CronScheduleCounter c : counters) {
            c.parseData(st);
        }
        this.counters = counters;
        return st;
    }

    private void computeWeight() {
        // A counter's weight is the product of the cell counts of the weighted counters before it;
        // for "0 0 * * *" minute, hour and day get weight 1, month gets 31 and year gets 372,
        // while day of week is skipped.
        long w = 1;
        for (CronScheduleCounter c : counters) {
            if (c.weightCalc) {
                c.weight = w;
                w *= c.getCellCount();
            }
        }
    }

    public long getJSN(long date) {
        synchronized (this) {
            // UsCalendar reports months as 1 to 12, which matches the month counter; outside LINUX
            // the day-of-week counter is never parsed, so allows returns true and the loop below
            // never runs.
            Calendar calendar = new UsCalendar(date);
            // A day the day-of-week field leaves out belongs to the end of the last day it allows,
            // so "@weekly" keeps one JSN from Sunday to Saturday.
            while (!cDayOfWeek.allows(calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
            }
            long jsnMsec = 0;
            // Adds cell times weight from the year down; with "0 0 * * *" at 2014-03-05 10:30 the
            // year cell 1 gives 372, month cell 2 gives 62 and day cell 4 gives 4, so the JSN is
            // 438, and a negative cell, such as a year before 2013, ends the sum early.
            for (int i = counters.length - 1; i >= 0; i--) {
                CronScheduleCounter c = counters[i];
                if (c.weightCalc) {
                    int x = c.getCell(calendar.get(c.calendarItem));
                    if (x < 0) {
                        return jsnMsec;
                    }
                    jsnMsec += x * c.weight;
                }
            }
            return jsnMsec;
        }
    }

    public long getJSN(String date) throws Exception {
        // Patterns are tried in order with the US locale and the first that parses wins, so
        // seconds may be left out and either '-' or '/' may separate the date; only the final
        // failure is thrown.
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm" };
        for (String s : patterns) {
            try {
                return getJSN(new SimpleDateFormat(s, Locale.US).parse(date).getTime());
            } catch (Exception ex) {
                // do nothing
            }
        }
        throw new Exception("unable to parse the date " + date);
    }

    public String getIsoDateForJSN(long jsn) {
        // Formats the start time of the JSN's slot in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(getTimeForJSN(jsn));
    }

    /**
     * Shifts MONTH to a 1-based value in both get and set, so calendar values match the
     * monthOfYear counter's range of 1 to 12; all other fields pass through unchanged.
     */
    private class UsCalendar extends GregorianCalendar {
        private static final long serialVersionUID = 1;

        public UsCalendar() {
            super();
        }

        public UsCalendar(long date) {
            super();
            setTimeInMillis(date);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void set(int calendarItem, int value) {
            if (calendarItem == MONTH) {
                super.set(calendarItem, value - 1);
            } else {
                super.set(calendarItem, value);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int get(int calendarItem) {
            if (calendarItem == MONTH) {
                return super.get(calendarItem) + 1;
            } else {
                return super.get(calendarItem);
            }
        }
    }

    public long getTimeForJSN(long jsn) {
        synchronized (this) {
            // Reverses getJSN: from the largest unit down, dividing by the weight picks a cell,
            // its value is set on the calendar and the remainder carries on; for 438 this gives
            // 2014, March, day 5, 00:00, and fields no counter covers keep the current time's
            // values, except seconds and milliseconds, which are zeroed.
            Calendar c = new UsCalendar();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            for (int i = counters.length - 1; i >= 0; i--) {
                CronScheduleCounter cCounter = counters[i];
                if (cCounter.weightCalc) {
                    int x = (int) (jsn / cCounter.weight);
                    int y = cCounter.getValueInCell(x);
                    c.set(cCounter.calendarItem, y);
                    if (y < 0) {
                        break;
                    }
                    jsn -= x * cCounter.weight;
                }
            }
            // A remainder means the JSN did not break down exactly into the counters' cells.
            if (jsn != 0) {
                throw new IllegalStateException("there is a failure in the cronomenter jSN residual=" + jsn);
            }
            return c.getTimeInMillis();
        }
    }

    public synchronized long getTimeForNextJSN(long jsnX) {
        // jsnX is a time in milliseconds; the result is the start of the following slot, so with
        // the daily example above JSN 439 gives 2014-03-06 00:00.
        return getTimeForJSN(getJSN(jsnX) + 1);
    }

    public synchronized boolean initEvent(long jsnX) {
        // True only when the time falls in a later slot than any accepted before, and that slot is
        // then recorded; times in the same or an earlier slot return false.
        long jsn = getJSN(jsnX);
        if (jsn > lastEvent) {
            lastEvent = jsn;
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (counters == null) {
            return "counters are not set" + super.toString();
        }
        StringBuilder sb = new StringBuilder();
        for (CronScheduleCounter c : counters) {
            sb.append(c.toString() + "\n");
        }
        return sb.toString();
    }

}
