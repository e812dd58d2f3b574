package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A weekly window: one dayOfWeek plus start and stop offsets in milliseconds from local midnight.
 * It is persisted through PropertyData.
 */
public class TimeOfDayBasedRule implements TimeOfDayBasedRuleDayNames {
    public static final String CATEGORY = "category";
    private static final String START_TIME = "startTimeOfDay";
    private static final String STOP_TIME = "endTimeOfDay";
    private static final String DAY_OF_WEEK = "dayOfWeek";
    private static final String DAY_MASK = "dayMask";
    private static final String DAY_MASK_ENABLED = "dayMaskEnabled";
    private static final String RULE_NAME = "ruleName";
    /**
     * Upper bound for the stop time: one day as given by DateUtil.daysToMillis(1).
     */
    private static final long maxMillis = DateUtil.daysToMillis(1);

    private String category;
    // offset from midnight in milliseconds
    private long startTimeOfDay;
    private long stopTimeOfDay;
    private boolean expanded;
    private boolean read;
    private String name;
    private String signature;
    private String fileName;
    private int dayMask;
    private boolean dayMaskEnabled;
    private int dayOfWeek;

    public TimeOfDayBasedRule() {
    }

    public TimeOfDayBasedRule(PropertyData props) { readFromProperty(props); }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * copy fields from another object
     * @param other object to copy from
     */
    private void copy(TimeOfDayBasedRule other) {
        this.category = other.category;
        this.startTimeOfDay = other.startTimeOfDay;
        this.stopTimeOfDay = other.stopTimeOfDay;
        this.expanded = other.expanded;
        this.read = other.read;
        this.name = other.name;
        this.signature = other.signature;
        this.fileName = other.fileName;
        this.dayMask = other.dayMask;
        this.dayMaskEnabled = other.dayMaskEnabled;
        this.dayOfWeek = other.dayOfWeek;
    }

    /**
     * clone/copy a new object
     * @return new object
     */
    public TimeOfDayBasedRule copy() {
        // The copy also carries the runtime-only state expanded, read, signature and fileName,
        // which writeToProperty never stores.
        TimeOfDayBasedRule clone = new TimeOfDayBasedRule();
        clone.copy(this);
        return clone;
    }

    /**
     * get rule start time of day offset from midnight in milliseconds
     * @return millis between 0 - maxMillis
     */
    public long getStartTimeOfDay() {
        return startTimeOfDay;
    }

    /**
     * set rule start time as millis offset from midnight local time
     * @param startTime time in millis
     */
    public void setStartTimeOfDay(long startTime) {
        // Only the lower bound is enforced: negative values become 0, and values over a day pass
        // through.
        startTimeOfDay = startTime<0?0:startTime;
    }

    /**
     * get rule stop time in millis from midnight local time zone
     * @return millis after midnight
     */
    public long getStopTimeOfDay() {
        return stopTimeOfDay;
    }

    /**
     * set rule stop time in millis from midnight in device time zone
     * @param stopTime stop time in millis
     */
    public void setStopTimeOfDay(long stopTime) {
        // Only the upper bound is enforced: values over maxMillis become maxMillis, and negatives
        // pass through.
        stopTimeOfDay = stopTime>maxMillis?maxMillis:stopTime;
    }

    public void readFromProperty(PropertyData props) {
        category = props.getString(CATEGORY);
        // Missing numeric keys read as 0 and a missing flag as false. expanded, read, signature
        // and fileName are not read and keep their current values.
        startTimeOfDay = props.getLong(START_TIME, 0);
        stopTimeOfDay = props.getLong(STOP_TIME, 0);
        dayMask = props.getInt(DAY_MASK, 0);
        dayOfWeek = props.getInt(DAY_OF_WEEK, 0);
        name = props.getString(RULE_NAME);
        dayMaskEnabled = props.getBoolean(DAY_MASK_ENABLED, false);
    }

    /**
     * computeSignature serializes through this method, so adding or removing a key here changes
     * isModified for every existing rule.
     */
    public void writeToProperty(PropertyData props) {
        props.setProperty(CATEGORY, category);
        props.setProperty(START_TIME, startTimeOfDay);
        props.setProperty(STOP_TIME, stopTimeOfDay);
        props.setProperty(DAY_MASK, dayMask);
        props.setProperty(DAY_OF_WEEK, dayOfWeek);
        props.setProperty(DAY_MASK_ENABLED, dayMaskEnabled);
        props.setProperty(RULE_NAME, name);
    }

    public void setRead(boolean state) {
        read = state;
    }

    public boolean isRead() {
        return read;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Compares the currently persisted fields against the last value given to setSignature.
     */
    public boolean isModified() {
        return ! StringUtil.stringEquals(computeSignature(), signature);
    }

    private String computeSignature() {
        PropertyData props = new PropertyData();
        writeToProperty(props);
        return props.computeSignature(null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileName(String rulesFile) {
        this.fileName = rulesFile;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        // The mask keeps only the chosen day's bit, replacing any earlier mask. For example,
        // dayOfWeek 3 gives 1 << 3 = 8.
        this.dayMask = (1 << dayOfWeek);
    }

    /**
     * check if current rule is active at the specified current time:
     * check day of week, start-end time-of-day
     * @param currentTimeMs current UTC time to compare rule to
     * @return true when rule is active now
     */
    public boolean isActive(long currentTimeMs) {
        // compute the time of day part of the currentTimeMs
        long currentTimeOfDay = DateUtil.utcTimeToTimeSinceMidnightLocalTime(currentTimeMs);
        long startTime = getStartTimeOfDay();
        // The stop time is adjusted by DateUtil before comparing. dayMask and dayMaskEnabled are
        // not consulted; only dayOfWeek is.
        long stopTime = DateUtil.adjustWallClockEndTime(startTime, getStopTimeOfDay());
        // Both ends are inclusive, so a time equal to start or to stop counts as active.
        if(currentTimeOfDay < startTime || currentTimeOfDay > stopTime) {
            // outside of TOD range of rule
            return false;
        }

        // check day of week
        int currentDow = DateUtil.getTimeBasedRuleDayOfWeek(currentTimeMs);
        return(dayOfWeek == currentDow);
    }

    /**
     * compute time until this rule becomes active in milliseconds
     * If the rule is not active on currentTimeMs DOW, compute the
     * days until it becomes active and add that time to the start-of-day. Note if
     * that time is in the past, it must be restated assuming a week from now.
     * @param currentTimeMs timestamp to compare active rule to
     * @return days+start -now + 7dayMillis if in past
     */
    public long getTimeRemainingUntilNextTurnOnEvent(long currentTimeMs) {
        Calendar now = new GregorianCalendar();
        now.setTimeInMillis(currentTimeMs);
        int currentDow = DateUtil.getTimeBasedRuleDayOfWeek(currentTimeMs);
        int dayDelta = dayOfWeek - currentDow;
        long currentTimeOfDay = DateUtil.utcTimeToTimeSinceMidnightLocalTime(currentTimeMs);
        // Example: a rule on day 2 at 08:00, with now on day 4 at 10:00. dayDelta is -2, so 8h -
        // 10h - 48h = -50h, and adding 168h gives 118h.
        long ans = getStartTimeOfDay() - currentTimeOfDay + DateUtil.daysToMillis(dayDelta);
        // Zero counts as past, so a rule starting exactly now reports a full week ahead.
        if(ans <= 0) {
            ans += DateUtil.daysToMillis(7);
        }
        return ans;
    }

    /**
     * compute time remaining until turn-off event should happen
     * @param currentTimeMs timestamp to compare active rule to
     * @return millis until the next turn-off event
     */
    public long getTimeRemainingUntilNextTurnOffEvent(long currentTimeMs) {
        Calendar now = new GregorianCalendar();
        now.setTimeInMillis(currentTimeMs);
        int currentDow = DateUtil.getTimeBasedRuleDayOfWeek(currentTimeMs);
        int dayDelta = dayOfWeek - currentDow;
        long currentTimeOfDay = DateUtil.utcTimeToTimeSinceMidnightLocalTime(currentTimeMs);
        // Same arithmetic as the turn-on case but with the raw stop time. Unlike isActive, this
        // does not use adjustWallClockEndTime.
        long ans = getStopTimeOfDay() - currentTimeOfDay + DateUtil.daysToMillis(dayDelta);
        if(ans <= 0) {
            ans += DateUtil.daysToMillis(7);
        }
        return ans;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeOfDayBasedRule that = (TimeOfDayBasedRule) o;

        // Equality ignores name, dayMask, dayMaskEnabled and the runtime-only fields.
        return !(startTimeOfDay != that.startTimeOfDay
                || stopTimeOfDay != that.stopTimeOfDay
                || dayOfWeek != that.dayOfWeek
                || !StringUtil.isEquals(this.category,that.category));
    }

    @Override
    public int hashCode() {
        if (category == null) {
            // Only category, startTimeOfDay and dayOfWeek feed the hash, and equals compares all
            // three, so equal rules hash alike. The long sum is truncated by the int cast.
            return (int) (startTimeOfDay+startTimeOfDay+dayOfWeek % Integer.MAX_VALUE);
        }
        return category.hashCode() + (int) (startTimeOfDay+startTimeOfDay+dayOfWeek % Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
        return ("TimeOfDayBasedRule{"
                + dayOfWeek
                + " " + DateUtil.formatTimeOfDaySinceMidnight(getStartTimeOfDay(), true, false)
                + " - " + DateUtil.formatTimeOfDaySinceMidnight(getStopTimeOfDay(), true, false));
    }
}
