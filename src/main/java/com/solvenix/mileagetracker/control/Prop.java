/*
 * Stores app settings as text in the package's private default shared-preferences file and reads
 * them back as typed values. Each String field names one preference key, and its annotation holds
 * the value to use when the key is missing, empty or unparseable. Getters read the stored text and
 * parse it. On failure they locate the matching field by reflection, comparing field values rather
 * than names with the key, and take the annotated default. resetAll writes the annotated defaults
 * back, skipping keys marked NoResetInitial, while reset removes one key so later reads fall back
 * to its default.
 */
package com.solvenix.mileagetracker.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvenix.log.Syslog;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Key fields are meant to be String-typed and to carry one initial-value annotation, and
 * checkSettings logs fields that break either rule; every reflective scan skips fields whose name
 * contains serialVersionUID and transient fields.
 */
public class Prop
{
  /**
   * Log text shared by every setter that gets an empty or null key; the setter then returns
   * without writing anything.
   */
  private static String getKeyRequired()
  {
    return "key empty or null and is required to set a value";
  }

  /**
   * RUNTIME retention is what lets Field.getAnnotation see these defaults while the app runs; each
   * initial-value annotation below follows the same pattern and applies to fields only.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface StringInitial
  {
    String value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface IntegerInitial
  {
    int value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface DoubleInitial
  {
    double value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface LongInitial
  {
    long value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface FloatInitial
  {
    float value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface BooleanInitial
  {
    boolean value();
  }

  /**
   * Marks keys that resetAll leaves untouched and that have no default: while unset, getString
   * logs and returns null, getLong and getInt return 0 and getBoolean returns false. Its value is
   * never read.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface NoResetInitial
  {
    String value() default "";
  }

  /*
   * STRING VALUES
   */
  @StringInitial("vehicle_default.json")
  public static final String prefDefaultVehicle = "prefDefaultVehicle";
  /**
   * Each field's value is the preference name actually stored, and every lookup here matches on
   * that value.
   */
  @StringInitial("vehicle_default.json")
  public static final String prefCurrentManualEditVehicle = "prefCurrentManualEditVehicle";
  @StringInitial("vehicle_default.json")
  public static final String prefAutoStartVehicleProfile = "prefAutoStartVehicleProfile";
  /**
   * Numeric text under StringInitial reads back through getString and getFloat, but getInt and
   * getLong only consult IntegerInitial and LongInitial, so while unset they return 0 for this
   * key, not 8.
   */
  @StringInitial("8")
  public static final String prefAutoStartSensitivity = "prefAutoStartSensitivity";
  @StringInitial("300000")
  public static final String prefAutoStartBatteryTimeout = "prefAutoStartBatteryTimeout";
  @StringInitial("lastStop")
  public static final String prefAutoStartLocation = "prefAutoStartLocation";
  
  /**
   * Read with getFloat this yields 0.1 when unset: getString returns the annotation text "0.1" and
   * Float.parseFloat converts it.
   */
  @StringInitial("0.1")
  public static final String prefAutoStarterDistanceSensitivity = "prefAutoStarterDistanceSensitivity";
  
  @StringInitial("USD")
  public static final String prefLocalDisplayCurrencyCode = "prefLocalDisplayCurrencyCode";
  @StringInitial("$")
  public static final String prefLocalDisplayCurrencySymbol = "prefLocalDisplayCurrencySymbol";
  @StringInitial("")
  public static final String prefHostingEnvironment = "prefHostingEnvironment";
  /**
   * resetAll first writes "" here, then replaces it with the external storage path once its loop
   * ends.
   */
  @StringInitial("")
  public static final String prefDefaultExternalLocation = "prefDefaultExternalLocation";
  
  @StringInitial("all")
  public static final String prefDriveListViewPresetSearchPeriod = "prefDriveListViewPresetSearchPeriod";
  @StringInitial("all")
  public static final String prefAddressListViewSearchPeriodPreset = "prefAddressListViewSearchPeriodPreset";
  
  @StringInitial("beep_once")
  public static final String prefDriveRingtoneError = "prefDriveRingtoneError";
  @StringInitial("default_start")
  public static final String prefDriveRingtoneStart = "prefDriveRingtoneStart";
  @StringInitial("default_stop")
  public static final String prefDriveRingtoneStop = "prefDriveRingtoneStop";
  @StringInitial("2yrsAgo")
  public static final String prefDataToolsArchivePeriod = "prefDataToolsArchivePeriod";
  
  @StringInitial("")
  public static final String prefLineItemReportCheckItems = "prefLineItemReportCheckItems";
  @StringInitial("")
  public static final String prefLineItemReportDisplayOrder = "prefLineItemReportDisplayOrder";  
  
  @StringInitial("10")
  public static final String prefDriveTriggerResetSpeedMph = "prefDriveTriggerResetSpeedMph";
  /**
   * getString returns "0,1,2" verbatim while unset; nothing in this class splits or parses it.
   */
  @StringInitial("0,1,2")
  public static final String prefClassifierOrder = "prefClassifierOrder";
  
  
  
  
  
  /*
   * INT VALUES 
   */
  
  @IntegerInitial( 5 * 60 * 1000)
  public static final String prefDriveConclusionTimeout = "prefDriveConclusionTimeout";
  /**
   * 5 * 60 * 1000 evaluates to 300000, which getInt returns while the key is unset or holds text
   * Integer.parseInt rejects.
   */
  @IntegerInitial( 5 * 60 * 1000)
  public static final String prefDriveConclusionTimeoutAtAddress = "prefDriveConclusionTimeoutAtAddress";
  /**
   * DRAW_MAP_MODE_STATIC_CACHE is 2, so while unset this key reads as 2 through getInt and as "2"
   * through getString.
   */
  @IntegerInitial(PropValues.DRAW_MAP_MODE_STATIC_CACHE)
  public static final String prefShowMapWhenEditing = "prefShowMapWhenEditing";
  @IntegerInitial(300)
  public static final String prefTagKeepRunningAtWalkingSpeedTimePeriod = "prefTagKeepRunningAtWalkingSpeedTimePeriod";
  
  /**
   * Not final: lookups compare each field's current value, so reassigning this field changes which
   * key its default answers to.
   */
  @StringInitial("all")
  public static String prefImportDataLimit = "prefImportDataLimit";

  /*
   * LONG VALUES
   */
  @NoResetInitial
  public static final String metricMangerLastPingTime = "metricMangerLastPingTime";
  /**
   * Field name and stored key differ; lookups match the value "remindMeToRatedMilesforTax", and
   * getLong returns 0 for it while unset.
   */
  @LongInitial(0)
  public static final String remindMeToRateMilesforTax = "remindMeToRatedMilesforTax";
  /**
   * No default: getLong gives 0 while unset, and resetAll keeps whatever is stored.
   */
  @NoResetInitial
  public static final String remindMeToCompressGpsFiles = "remindMeToCompressGpsFiles";
  @NoResetInitial
  public static final String remindMeToEnableLocationService = "remindMeToEnableLocationService";
  @NoResetInitial
  public static final String remindMeToPurchaseUpgrades = "remindMeToPurchaseUpgrades";
  @NoResetInitial
  public static final String remindMeToSetMilesforTaxAccount = "remindMeToSetMilesforTaxAccount";
  
  @LongInitial(0)
  public static final String firstMilesforTaxDate = "firstMilesforTaxDate";
  
  /*
   * FLOAT VALUES
   */
  
  @FloatInitial(0)
  public static final String prefKeepMinGpsAutoMilesToRecord = "prefKeepMinGpsAutoMilesToRecord";
  /**
   * getFloat returns 0.3 while unset, via getString's text "0.3".
   */
  @FloatInitial(0.3f)
  public static final String prefTagKeepRunningAtWalkingSpeedDisplacement = "prefTagKeepRunningAtWalkingSpeedDisplacement";
  
  /*
   * BOOLEAN VALUES
   */
  @BooleanInitial( true)
  public static final String prefNotifyOrVibrateOnStartStop = "prefNotifyOrVibrateOnStartStop";
  /**
   * Booleans are stored as the strings "true" and "false"; getBoolean accepts either in any letter
   * case and falls back to the annotated default for anything else.
   */
  @BooleanInitial( true)
  public static final String prefVibrateOnStartStop = "prefVibrateOnStartStop";
  @BooleanInitial(true)
  public static final String prefListLatestTripsFirst = "prefListLatestTripsFirst";
  @BooleanInitial(false)
  public static final String prefLocalUse24HourFormat = "prefLocalUse24HourFormat";
  @BooleanInitial(true)
  public static final String prefUseImperialUnits = "prefUseImperialUnits";
  @BooleanInitial(true)
  public static final String prefStartObdWithBluetoothTrigger = "prefStartObdWithBluetoothTrigger";
  @BooleanInitial(true)
  public static final String prefGeneralAutoStarters = "prefGeneralAutoStarters";
  @BooleanInitial(false)
  public static final String prefGpsAutoStartScheduleSwitch = "prefGpsAutoStartScheduleSwitch";
  @BooleanInitial(true)
  public static final String prefGpsAutoStartEnabled = "prefGpsAutoStartEnabled";
  @BooleanInitial(false)
  public static final String prefAskHowLongToDisableAutoStarter = "prefAskHowLongToDisableAutoStarter";
  
  @BooleanInitial(true)
  public static final String prefTagGpsWithFormattedAddress = "prefTagGpsWithFormattedAddress";
  @BooleanInitial(false)
  public static final String prefTagKeepRunningAtWalkingSpeed = "prefTagKeepRunningAtWalkingSpeed";
  
  @BooleanInitial(false)
  public static final String prefStageModifiedDataToSendToServer = "prefStageModifiedDataToSendToServer";
  @BooleanInitial(false)
  public static final String prefSyncDataWhileOnCellularNetwork = "prefSyncDataWhileOnCellularNetwork";
  @BooleanInitial(false)
  public static final String prefSyncRetainLocalWhenConflict = "prefSyncRetainLocalWhenConflict";
  @BooleanInitial(false)
  public static final String prefShowAddressCoordinateErrors = "prefShowAddressCoordinateErrors";
  
  @BooleanInitial(false)
  public static final String prefDriveUseOnlineGeoCoderFirst = "prefDriveUseOnlineGeoCoderFirst";
  @BooleanInitial(true)
  public static final String prefDriveListBookmarkReviewedDrives = "prefDriveListBookmarkReviewedDrives";
  @BooleanInitial(false)
  public static final String prefSwitchToDriveInProgressScreen = "prefSwitchToDriveInProgressScreen";
  @BooleanInitial(true)
  public static final String prefStartAppWithDriveInProgressScreen = "prefStartAppWithDriveInProgressScreen";
  
  @BooleanInitial(true)
  public static final String rollingBackupOnOffSwitch = "rollingBackupOnOffSwitch";
  @BooleanInitial(false)
  public static final String rollingBackupIncludeGpsData = "rollingBackupIncludeGpsData";
  @BooleanInitial(true)
  public static final String prefDriveListClassificationSearch = "prefDriveListClassificationSearch";
  @BooleanInitial(false)
  public static final String prefDriveListDelayExpandLatestDriveGroup = "prefDriveListDelayExpandLatestDriveGroup";
  @BooleanInitial(false)
  public static final String prefDriveListShowReviewedDriveCount = "prefDriveListShowReviewedDriveCount";
  
  @BooleanInitial(false)
  public static final String prefDriveListSplitScreenShowUnreadFirst = "prefDriveListSplitScreenShowUnreadFirst";
  @BooleanInitial(false)
  public static final String prefDriveListShowWeekDayNames = "prefDriveListShowWeekDayNames";
  @BooleanInitial(false)
  public static final String prefDriveListExpandLatestDriveGroup = "prefDriveListExpandLatestDriveGroup";
  @BooleanInitial(true)
  public static final String prefDriveListViewAskForChangeConfirmation = "prefDriveListViewAskForChangeConfirmation";
  @BooleanInitial(false)
  public static final String prefDriveListEditEntries = "prefDriveListEditEntries";
  @BooleanInitial(true)
  public static final String prefDriveListViewShowDriveNotes = "prefDriveListViewShowDriveNotes";
  
  @BooleanInitial(false)
  public static final String prefAddressListViewShowWrapAddress = "prefAddressListViewShowWrapAddress";
  @BooleanInitial(true)
  public static final String prefDriveListShadeReviewedGroups = "prefDriveListShadeReviewedGroups";
  @BooleanInitial(false)
  public static final String prefShowDriveSummaryTable = "prefShowDriveSummaryTable";
  
  
  @BooleanInitial(true)
  public static final String prefAddressListShowBookmarks = "prefAddressListShowBookmarks";
  @BooleanInitial(false)
  public static final String prefAddressListShadeReviewed = "prefAddressListShadeReviewed";
  @BooleanInitial(false)
  public static final String prefShowDriveListFilter = "prefShowDriveListFilter";
  @BooleanInitial(false)
  public static final String prefAddressListViewShowUnReviewedFirst = "prefAddressListViewShowUnReviewedFirst";
  @BooleanInitial(true)
  public static final String prefAddressListViewLatestAddressFirst = "prefAddressListViewLatestAddressFirst";
  @BooleanInitial(true)
  public static final String prefAddressListViewShowAddressStatistics = "prefAddressListViewShowAddressStatistics";
  @BooleanInitial(false)
  public static final String prefAddressListViewSortByCountryFirst = "prefAddressListViewSortByCountryFirst";
  @BooleanInitial(false)
  public static final String prefUseInteractiveMap = "prefUseInteractiveMap";
  @BooleanInitial(false)
  public static final String prefAddressListViewBackButtonClearContent = "prefAddressListViewBackButtonClearContent";
  
  @BooleanInitial(false)
  public static final String prefIsDistanceLocalSet = "prefIsDistanceLocalSet";
  
  /**
   * Excluded from resetAll, so a stored sync time stays in place through a reset.
   */
  @NoResetInitial
  public static final String dataTools_last_auto_sync_time = "dataTools_last_auto_sync_time";
  @StringInitial("Per day 9pm-3am")
  public static final String dataTools_autoSyncFrequency = "dataTools_autoSyncFrequency";
  @BooleanInitial(false)
  public static final String dataTools_sync_autoSyncEnabled = "dataTools_sync_autoSyncEnabled";
  @BooleanInitial(false)
  public static final String dataTools_sync_runAutoSync_include_gps_data = "dataTools_sync_runAutoSync_include_gps_data";
  
  /**
   * Read with getLong, which gives 0 while unset or unparseable.
   */
  @LongInitial(0)
  public static final String reEnableAutoStarterOnStartupDateMs = "reEnableAutoStarterOnStartupDateMs";
  
  @BooleanInitial(false)
  public static final String activityDataTools_backup_sendToEmailCheckbox ="activityDataTools_backup_sendToEmailCheckbox";
  @BooleanInitial(false)
  public static final String activityDataTools_backup_includeGpsDataCheckbox ="activityDataTools_backup_includeGpsDataCheckbox";
  @BooleanInitial(true)
  public static final String enableProblemReporter ="enableProblemReporter";
  @BooleanInitial(true)
  public static final String prefGroupSameDayDrives ="prefGroupSameDayDrives";

  /**
   * Not final and excluded from resetAll; lookups use this field's current value.
   */
  @NoResetInitial
  public static String version2017ImportCompleted = "version2017ImportCompleted";
  
  @BooleanInitial(false)
  public static final String presAddressListListShowClassificationLayout ="presAddressListListShowClassificationLayout";
  
  /**
   * An absent key returns the BooleanInitial default without reading the value. A present key is
   * read as text; if the stored value is not a String, getString throws inside getStringOrNull,
   * null comes back and the default is used. Example: stored "TRUE" gives true, stored "yes" gives
   * the default, which for prefUseImperialUnits is true.
   */
  public static boolean getBoolean(Context context, String key)
  {
    boolean containsKey = Prop.hasKey(context, key);
    if(containsKey == false)
    {
      return getBooleanResetValueForKey(key);
    }
    
    String sx = getStringOrNull(context, key);
    
    if(StringUtil.equalsIgnoreCase("true", sx))
    {
      return true;
    }
    
    if(StringUtil.equalsIgnoreCase("false", sx))
    {
      return false;
    }

    return getBooleanResetValueForKey(key);
  }

  public static boolean hasKey(Context context, String key)
  {
    SharedPreferences sp = getDefaultSharedPreferences(context);
    // Presence check only; a stored empty string still counts as present.
    return sp.contains(key);
  }

  /**
   * Goes through getString, so an unset key yields its annotation default as text, which is then
   * parsed. Empty text skips parsing; a parse failure is logged. Both end in
   * getFloatResetValueForKey. Example: an unset BooleanInitial key gives "true", parseFloat
   * throws, and the float fallback finds no FloatInitial or StringInitial and returns 0f.
   */
  public static float getFloat(Context context, String key)
  {
    try
    {
      String fs = getString(context, key);
      if(StringUtil.isEmpty(fs) == false)
      {
        return Float.parseFloat(fs);
      }
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }
    
    return getFloatResetValueForKey(key);
  }

  /**
   * Every setter stores text via String.valueOf, which is what lets the typed getters parse values
   * back; apply() updates the in-memory values at once and writes to disk in the background.
   */
  public static void setFloat(Context context, String key, float value)
  {
    if(StringUtil.isEmpty(key))
    {
      Syslog.fix(getKeyRequired());
      return;
    }

    SharedPreferences settings = getDefaultSharedPreferences(context);
    settings.edit().putString(key, String.valueOf(value)).apply();
  }

  /**
   * true if one of the Prop key fields holds the given key
   * @param keyRequest
   * @return
   */
  public static boolean isKeyDefined(String keyRequest)
  {
    // Each call costs a reflective scan over the declared fields.
    return getFieldWithKey(keyRequest) != null;
  }
  
  /**
   * Returns the first String field, in reflection order, whose static value equals key, or null
   * when none does; callers turn null into a null, false or zero default. field.get(null) works
   * because the key fields are static. An IllegalAccessException is logged and the scan goes on.
   * Example: key "prefClassifierOrder" returns the field prefClassifierOrder.
   */
  private static Field getFieldWithKey(String key)
  {
    Field[] fields = Prop.class.getDeclaredFields();
    for(Field field : fields)
    {
      boolean isAccessible = field.isAccessible();
      
      if(isIgnoredFieldByName(field))
      {
        continue;
      }
      
      if(field.getType() == String.class)
      {
        try
        {
          String value = (String) field.get(null);
          if(StringUtil.isEquals(value, key) == true)
          {
            field.setAccessible(isAccessible);
            return field;
          }
        }
        catch(IllegalAccessException e)
        {
          Syslog.e(e);
        }
      }

      field.setAccessible(isAccessible);
    }

    return null;
  }

  /**
   * A null value removes the key, as Editor.putString does with null, so later reads fall back to
   * the annotated default.
   */
  public static void setString(Context context, String key, String value)
  {
    if(StringUtil.isEmpty(key))
    {
      Syslog.fix(getKeyRequired());
      return;
    }

    SharedPreferences settings = getDefaultSharedPreferences(context);
    settings.edit().putString(key, value).apply();
  }

  /**
   * Raw read with no annotation fallback: null when the key is missing, or when the stored value
   * is not a String, since SharedPreferences.getString then throws ClassCastException and the
   * catch logs it.
   */
  private static String getStringOrNull(Context context, String key)
  {
    try
    {
      SharedPreferences sharedPerfs = getDefaultSharedPreferences(context);
      return sharedPerfs.getString(key, null);
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }
    return null;
  }

  /**
   * A present key returns its stored text, even if empty. An absent key returns the first default
   * found in the order StringInitial, FloatInitial, IntegerInitial, BooleanInitial, DoubleInitial,
   * made text with String.valueOf. A key that no field holds is logged and gives null. Example:
   * unset prefDriveConclusionTimeout gives "300000".
   */
  public static String getString(Context context, String key)
  {
    try
    {
      String value = null;

      boolean containsKey = Prop.hasKey(context, key);
      if(containsKey)
      {
        value = getDefaultSharedPreferences(context).getString(key, null);
      }
      else
      {
        Field field = getFieldWithKey(key);

        if(field == null)
        {
          Syslog.fix("cannot find field " + key);
          return null;
        }

        StringInitial stringVal = field.getAnnotation(StringInitial.class);
        if(stringVal != null)
        {
          return stringVal.value();
        }

        FloatInitial floatVal = field.getAnnotation(FloatInitial.class);
        if(floatVal != null)
        {
          return String.valueOf(floatVal.value());
        }

        IntegerInitial intVal = field.getAnnotation(IntegerInitial.class);
        if(intVal != null)
        {
          return String.valueOf(intVal.value());
        }

        BooleanInitial booleanVal = field.getAnnotation(BooleanInitial.class);
        if(booleanVal != null)
        {
          return String.valueOf(booleanVal.value());
        }

        DoubleInitial doubleVal = field.getAnnotation(DoubleInitial.class);
        if(doubleVal != null)
        {
          return String.valueOf(doubleVal.value());
        }

        // NoResetInitial keys have no default, so this logs and the method returns null.
        NoResetInitial noReset = field.getAnnotation(NoResetInitial.class);
        if(noReset != null)
        {
          Syslog.e("field " + key + " does not have initial value");
        }
      }

      return value;
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }

    return null;
  }

  /**
   * Stores "true" or "false", the exact words getBoolean compares against.
   */
  public static void setBoolean(Context context, String key, boolean value)
  {
    if(StringUtil.isEmpty(key))
    {
      Syslog.fix(getKeyRequired());
      return;
    }

    SharedPreferences settings = getDefaultSharedPreferences(context);
    settings.edit().putString(key, String.valueOf(value)).apply();
  }

  /**
   * Only BooleanInitial counts; keys with another annotation, or with no matching field, give
   * false.
   */
  private static boolean getBooleanResetValueForKey(String key)
  {
    Field field = getFieldWithKey(key);

    if(field != null)
    {
      BooleanInitial booleanVal = field.getAnnotation(BooleanInitial.class);
      if(booleanVal != null)
      {
        return booleanVal.value();
      }
    }

    return false;
  }

  /**
   * Only IntegerInitial counts; unknown keys and keys with other annotations give 0.
   */
  private static int getIntResetValueForKey(String key)
  {
    Field field = getFieldWithKey(key);

    if(field != null)
    {
      IntegerInitial intVal = field.getAnnotation(IntegerInitial.class);
      if(intVal != null)
      {
        return intVal.value();
      }
    }

    return 0;
  }

  /**
   * Only LongInitial counts, so NoResetInitial and unknown keys give 0.
   */
  private static long getLongResetValueForKey(String key)
  {
    Field field = getFieldWithKey(key);

    if(field != null)
    {
      LongInitial longVal = field.getAnnotation(LongInitial.class);
      if(longVal != null)
      {
        return longVal.value();
      }
    }

    return 0;
  }

  /**
   * DoubleInitial is tried first, then StringInitial text parsed as a double. Unparseable text
   * such as "all" throws NumberFormatException, which is logged and gives 0. Example:
   * prefAutoStarterDistanceSensitivity gives 0.1.
   */
  private static double getDoubleResetValueForKey(String key)
  {
    Field field = getFieldWithKey(key);
    try
    {
      if(field != null)
      {
        DoubleInitial doubleVal = field.getAnnotation(DoubleInitial.class);
        if(doubleVal != null)
        {
          return doubleVal.value();
        }

        StringInitial stringVal = field.getAnnotation(StringInitial.class);
        if(stringVal != null)
        {
          return Double.parseDouble(stringVal.value());
        }
      }
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }

    return 0;
  }

  /**
   * Same order as the double fallback, with float parsing. Example:
   * prefTagKeepRunningAtWalkingSpeedDisplacement gives 0.3f, and prefDataToolsArchivePeriod's
   * "2yrsAgo" fails to parse and gives 0f.
   */
  private static float getFloatResetValueForKey(String key)
  {
    Field field = getFieldWithKey(key);
    try
    {
      if(field != null)
      {
        FloatInitial floatVal = field.getAnnotation(FloatInitial.class);
        if(floatVal != null)
        {
          return floatVal.value();
        }

        StringInitial stringVal = field.getAnnotation(StringInitial.class);
        if(stringVal != null)
        {
          return Float.parseFloat(stringVal.value());
        }
      }
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }
    
    return 0f;
  }

  /**
   * reports key fields that are not strings or carry no initial value annotation
   */
  public static void checkSettings(Context context)
  {
    // Any annotation satisfies the check, NoResetInitial included; the method only logs and
    // changes no stored value.
    Field[] fields = Prop.class.getDeclaredFields();
    for(Field field : fields)
    {
      boolean isAccessible = field.isAccessible();
      if(isIgnoredFieldByName(field))
      {
        continue;
      }

      if(field.getType() != String.class)
      {
        Syslog.fix("All keys must be strings (for compatibility with xml shared property)\n" + field);
      }
      else
      {
        Annotation[] annotations = field.getAnnotations();
        if(annotations.length == 0)
        {
          Syslog.fix("All keys must be annotated with an initial default value\n" + field);
        }
      }
      field.setAccessible(isAccessible);
    }
  }

  private static boolean isIgnoredFieldByName(Field field)
  {
    // The name test is a case-insensitive substring match, so any field whose name contains
    // serialVersionUID is skipped.
    return StringUtil.stringContainsIgnoreCase(field.getName(), "serialVersionUID") 
        || Modifier.isTransient(field.getModifiers());
  }

  private static SharedPreferences getDefaultSharedPreferences(Context context)
  {
    // Same file name and mode as PreferenceManager.getDefaultSharedPreferences for the package, so
    // both read and write the same values.
    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }

  public static void setInt(Context context, String key, int value)
  {
    if(StringUtil.isEmpty(key))
    {
      Syslog.fix(getKeyRequired());
      return;
    }

    SharedPreferences settings = getDefaultSharedPreferences(context);
    settings.edit().putString(key, String.valueOf(value)).apply();
  }

  /**
   * The caller's default replaces the annotation default for empty, missing, non-string or
   * unparseable values. Example: stored "12a" is logged and returns defaultValue.
   */
  @Deprecated
  public static int getInt(Context context, String key, int defaultValue)
  {
    try
    {
      String sx = getStringOrNull(context, key);
      if(StringUtil.isEmpty(sx))
      {
        return defaultValue;
      }
      else
      {
        return Integer.parseInt(sx);
      }
    }
    catch(Exception e)
    {
      Syslog.e(e);
      return defaultValue;
    }
  }

  /**
   * Stored text wins when it parses. Empty or missing text falls to IntegerInitial without
   * logging; a parse failure is logged first. Example: unset
   * prefTagKeepRunningAtWalkingSpeedTimePeriod gives 300, and stored "45" gives 45.
   */
  public static int getInt(Context context, String key)
  {
    try
    {
      String sx = getStringOrNull(context, key);
      if(StringUtil.isEmpty(sx))
      {
        return getIntResetValueForKey(key);
      }
      else
      {
        return Integer.parseInt(sx);
      }
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }
    return getIntResetValueForKey(key);
  }

  public static void setLong(Context context, String key, long value)
  {
    if(StringUtil.isEmpty(key))
    {
      Syslog.fix(getKeyRequired());
      return;
    }

    SharedPreferences settings = getDefaultSharedPreferences(context);
    settings.edit().putString(key, String.valueOf(value)).apply();
  }

  /**
   * Example: unset firstMilesforTaxDate gives 0, and stored "1.5" makes Long.parseLong throw,
   * which is logged and also gives 0.
   */
  public static long getLong(Context context, String key)
  {
    try
    {
      // if there is no key, then return reset value for this key
      String sx = getStringOrNull(context, key);
      if(StringUtil.isEmpty(sx))
      {
        return getLongResetValueForKey(key);
      }
      else
      {
        return Long.parseLong(sx);
      }
    }
    catch(Exception e)
    {
      Syslog.e(e);
    }
    return getLongResetValueForKey(key);
  }

  /**
   * Removing rather than writing the default means getters fall back to the annotation and hasKey
   * turns false.
   */
  public static void reset(Context context, String key)
  {
    SharedPreferences sp = getDefaultSharedPreferences(context);
    sp.edit().remove(key).apply();
  }

  /**
   * Writes each key's annotated default through the typed setters, so every reset key ends up
   * stored explicitly. For each field, the first match in the order NoResetInitial (skip),
   * Boolean, String, Integer, Long, Float, Double decides. Each write is its own apply().
   */
  public static void resetAll(ContentViewActivity context)
  {
    Field[] fields = Prop.class.getDeclaredFields();

    for(Field field : fields)
    {
      boolean isAccessible = field.isAccessible();

      if(isIgnoredFieldByName(field))
      {
        continue;
      }

      if(field.getType() == String.class)
      {
        try
        {
          String key = (String) field.get(null);

          {
            // Checked first, so a NoResetInitial key keeps its stored value even if it also has an
            // initial-value annotation.
            NoResetInitial noResetAnnotation = field.getAnnotation(NoResetInitial.class);
            if(noResetAnnotation != null)
            {
              continue;
            }

            BooleanInitial booleanVal = field.getAnnotation(BooleanInitial.class);
            if(booleanVal != null)
            {
              setBoolean(context, key, booleanVal.value());
              continue;
            }

            StringInitial stringVal = field.getAnnotation(StringInitial.class);
            if(stringVal != null)
            {
              setString(context, key, stringVal.value());
              continue;
            }

            IntegerInitial intVal = field.getAnnotation(IntegerInitial.class);
            if(intVal != null)
            {
              setInt(context, key, intVal.value());
              continue;
            }

            LongInitial longVal = field.getAnnotation(LongInitial.class);
            if(longVal != null)
            {
              setLong(context, key, longVal.value());
              continue;
            }

            FloatInitial floatVal = field.getAnnotation(FloatInitial.class);
            if(floatVal != null)
            {
              setFloat(context, key, floatVal.value());
              continue;
            }

            DoubleInitial doubleVal = field.getAnnotation(DoubleInitial.class);
            if(doubleVal != null)
            {
              setDouble(context, key, doubleVal.value());
              continue;
            }

            // Reached only by a String field with no initial-value annotation; nothing is written
            // for it.
            Syslog.e("key does not have annotation [" + field.getName() + "]");
          }
        }
        catch(IllegalAccessException e)
        {
          Syslog.e(e);
        }
      }
      else
      {
        Syslog.e("All keys must be strings (for compatibility with xml shared property) " + field);
      }

      field.setAccessible(isAccessible);
    }
    // Runs after the loop, so it replaces the empty default just written for this key.
    setString(context, prefDefaultExternalLocation, ControlData.getExternalStorage().toString());
  }

  public static void setDouble(Context context, String key, double value)
  {
    if(StringUtil.isEmpty(key))
    {
      Syslog.fix(getKeyRequired());
      return;
    }

    SharedPreferences settings = getDefaultSharedPreferences(context);
    // Stored as text like the other setters; for example 2.5 is saved as "2.5".
    settings.edit().putString(key, String.valueOf(value)).apply();
  }
}
