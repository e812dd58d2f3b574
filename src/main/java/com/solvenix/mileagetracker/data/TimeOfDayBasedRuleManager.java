/*
 * Loads and saves lists of time-of-day rules as a property file holding a "rules" list, with one
 * property block per rule, and finds the rule active at a given time. getTimeOfDayRule reads the
 * file on every call and passes the list to findActiveRule, which runs each rule's isActive check
 * in list order. Both file locations are under the app's private files directory, in a config
 * subfolder.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TimeOfDayBasedRuleManager {
    public static File getDriveTimeOfDayFileName(Context context) {
        return new File(context.getFilesDir(), "config/time_of_day_classifier.json");
    }

    public static File getGpsTimeOffRulesFile(Context context) {
        return new File(context.getFilesDir(), "config/gps_on_off_schedule.json");
    }


    /**
     * A missing file is not an error: it logs a warning and returns an empty list, as does a file
     * without a "rules" entry. Parse failures still throw IOException.
     */
    public static List<TimeOfDayBasedRule> readFromFile(File rulesFileName) throws IOException {
        List<TimeOfDayBasedRule> rlist = new ArrayList<>();
        if(rulesFileName.exists()) {
            final PropertyData props = new PropertyData(rulesFileName);
            final List<PropertyData> rules = props.getPropertyDataList("rules");
            if(rules != null) {
                for(PropertyData rprep: rules) {
                    rlist.add(new TimeOfDayBasedRule(rprep));
                }
            }
        } else {
            Syslog.w("file does not exists "+rulesFileName);
        }
        return rlist;
    }

    /**
     * Writes the same "rules" layout that readFromFile expects, with each rule's fields in its own
     * PropertyData block.
     */
    public static void writeToFile(File rulesFileName, List<TimeOfDayBasedRule> rlist) throws IOException {
        Syslog.d("writing "+rlist.size()+" rules "+rulesFileName);
        List<PropertyData> rules = new ArrayList<>();
        for(TimeOfDayBasedRule rule: rlist) {
            PropertyData props = new PropertyData();
            rule.writeToProperty(props);
            rules.add(props);
        }
        PropertyData props = new PropertyData();
        props.setPropertyDataList("rules", rules);
        props.writeToFile(rulesFileName, true, false);
    }

    /**
     * Same layout as the file variant, written to the given stream.
     */
    public static void writeToFile(OutputStream strm, List<TimeOfDayBasedRule> rlist) throws IOException {
        Syslog.d("writing "+rlist.size()+" rules");
        List<PropertyData> rules = new ArrayList<>();
        for(TimeOfDayBasedRule rule: rlist) {
            PropertyData props = new PropertyData();
            rule.writeToProperty(props);
            rules.add(props);
        }
        PropertyData props = new PropertyData();
        props.setPropertyDataList("rules", rules);
        props.writeToFile(strm, true, false);
    }

    /**
     * get single active rule for the currentTimeMs
     * @param currentTimeMs timestamp to compare active rule to
     * @return matching rule or null
     */
    public static TimeOfDayBasedRule getTimeOfDayRule(File timeOfDayRules, long currentTimeMs) {
        // An IOException is logged and turned into null, so callers cannot tell a read failure
        // from having no matching rule.
        try {
            List<TimeOfDayBasedRule> rules = TimeOfDayBasedRuleManager.readFromFile(timeOfDayRules);
            if(rules.isEmpty()) {
                Syslog.d("no time based rules");
                return null;
            }
            return findActiveRule(rules, currentTimeMs);
        } catch(IOException err) {
            Syslog.e(err);
            return null;
        }
    }

    /**
     * get single active rule given list of rules
     * @param rules list of available rules for this device
     * @param currentTimeMs time to test against
     * @return active rule or null
     */
    public static TimeOfDayBasedRule findActiveRule(List<TimeOfDayBasedRule> rules, long currentTimeMs) {
        Calendar now = new GregorianCalendar();
        now.setTimeInMillis(currentTimeMs);
        if(rules.isEmpty()) {
            return null;
        }
        // The first active rule in list order wins, so when rules overlap in day and time the
        // earlier one is returned.
        for(TimeOfDayBasedRule rule: rules) {
            if(rule.isActive(currentTimeMs)) {
                return rule;
            }
        }
        return null;
    }

}
