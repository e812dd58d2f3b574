package com.solvenix.mileagetracker.data;

/**
 * Day names indexed as DateUtil.getTimeBasedRuleDayOfWeek counts them: 0 is Sunday.
 */
public interface TimeOfDayBasedRuleDayNames {
    String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
}
