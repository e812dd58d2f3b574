/*
 * Static helpers that validate user-entered email addresses and phone numbers and turn stored
 * mileage values into display strings. Every distance and speed arrives in miles or mph; the
 * metric output is converted at format time through milesToKm. The Context overloads read the
 * prefUseImperialUnits setting through Prop and pass the flag on to the boolean overloads, which
 * hold the actual formatting. All formatting uses Locale.US, so decimals always print with a '.'
 * whatever the device locale. The file also has zlib byte-array compress and decompress helpers
 * and a rule for picking one trip distance from manual, GPS and OBD readings.
 */
package com.solvenix.util;

import android.content.Context;
import android.util.Patterns;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.cron.StringParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class UserUtil
{
   /**
    * Feet per mile; used for the under-quarter-mile feet display and for the feet/mile
    * conversions.
    */
   private static final double MILES_TO_FEET = 5280;

   private UserUtil()
   {
   }

   /**
    * @return true if value is email address
    */
   public static boolean validateEmail(String value)
   {
      return isEmailValid(value);
   }

   public static boolean validateAccount(String value)
   {
      return isEmailValid(value);
   }

   public static boolean isEmailValid(String email)
   {
      if (email == null || email.trim().isEmpty()) return false;

      // The local part is read as letters, digits and the listed punctuation, which is where the
      // parser stops before the '@'.
      StringParser sp = new StringParser(email);
      String local = sp.readLetterOrDigitsAndOthers("#!$%&*+-/=?^_.|{}~'");
      // The local part must be non-empty, must not begin or end with a dot and must not hold two
      // dots in a row.
      if (local.length() < 1 || local.charAt(0) == '.' || local.charAt(local.length() - 1) == '.') return false;
      if (local.contains("..")) return false;
      if (!sp.compare('@')) return false;

      String dotCom = sp.readLetterOrDigitsAndOthers("_-.");
      // Everything after the first '@' must equal the domain just read, so a space, a second '@'
      // or any other stray character there rejects the address.
      if (!email.substring(email.indexOf('@') + 1).equals(dotCom)) return false;
      char[] dotComAr = dotCom.toCharArray();
      if (dotComAr.length < 4) return false;
      if (!Character.isLetterOrDigit(dotComAr[0])) return false;
      if (!Character.isLetter(dotComAr[dotComAr.length - 1])) return false;
      int index = new String(dotComAr).indexOf('.');
      return index >= 1;
   }

   private boolean isUserNameValid(String value)
   {
      if (value == null) return false;
      if (value.contains("@")) return Patterns.EMAIL_ADDRESS.matcher(value).matches();
      return !value.trim().isEmpty();
   }

   public static boolean isValidSmsNumber(String mobileNumber)
   {
      if (mobileNumber == null || mobileNumber.isEmpty()) return false;
      char[] ar = mobileNumber.toCharArray();
      boolean plusPresent = false;
      int mobileCharCount = 0;

      // Whitespace is ignored anywhere, and a '+' is accepted only before the first digit; any
      // other character rejects the number.
      for (char c : ar)
      {
         if (Character.isWhitespace(c)) continue;

         if (mobileCharCount == 0 && c == '+')
         {
            plusPresent = true;
            continue;
         }

         if (Character.isDigit(c))
         {
            mobileCharCount++;
            continue;
         }

         return false;
      }

      // With a leading '+', ten or more digits are allowed, to leave room for a country code ("+44
      // 7911 123456" has 12); without one, exactly ten are required ("555 123 4567").
      if (plusPresent)
         return mobileCharCount >= 10;

      return mobileCharCount == 10;
   }

   public static boolean isPasswordValid(String password)
   {
      return password.length() > 5;
   }

   public static String formatDistanceText(Context context, double distanceMiles)
   {
      boolean useImperialUnits = Prop.getBoolean(context, "prefUseImperialUnits");
      return formatDistanceText(useImperialUnits, distanceMiles);
   }

   public static String formatDistanceText(boolean imperialUnits, double distanceMiles)
   {
      if (imperialUnits)
      {
         if (distanceMiles == 0)
            return "0 miles";

         // Values below a quarter mile, negatives included, print in feet: 0.1 mi gives "528 ft".
         if (distanceMiles < .25) // under a quarter mile, show feet
            return String.format(Locale.US, "%.0f ft", distanceMiles * MILES_TO_FEET);

         // Below 50 miles one decimal is kept ("12.3 miles"); from 50 up it is rounded to whole
         // miles (123.4 gives "123 miles"). Metric output always has one decimal: 10 mi gives
         // "16.1 km".
         if (distanceMiles < 50)
            return String.format(Locale.US, "%.1f miles", distanceMiles);

         return String.format(Locale.US, "%.0f miles", distanceMiles);
      }

      return String.format(Locale.US, "%.1f km", milesToKm(distanceMiles));
   }

   /**
    * Same thresholds as formatDistanceText, but with the short "mi" unit.
    */
   public static String formatDistanceDebug(boolean imperialUnits, double distanceMiles)
   {
      if (imperialUnits)
      {
         if (distanceMiles == 0)
            return "0 mi";

         if (distanceMiles < .25) // under a quarter mile, show feet
            return String.format(Locale.US, "%.0f ft", distanceMiles * MILES_TO_FEET);

         if (distanceMiles < 50)
            return String.format(Locale.US, "%.1f mi", distanceMiles);

         return String.format(Locale.US, "%.0f mi", distanceMiles);
      }

      return String.format(Locale.US, "%.1f km", milesToKm(distanceMiles));
   }

   public static String formatDistanceTextForDriveListView(Context context, double distanceMiles)
   {
      // Zero prints as "0 miles", while other imperial values use the short "mi".
      if (Prop.getBoolean(context, "prefUseImperialUnits"))
      {
         if (distanceMiles == 0)
            return "0 miles";
         else if (distanceMiles < .25) // under a quarter mile, show feet
            return String.format(Locale.US, "%.0f ft", distanceMiles * MILES_TO_FEET);
         else if (distanceMiles < 50)
            return String.format(Locale.US, "%.1f mi", distanceMiles);
         else
            return String.format(Locale.US, "%.0f mi", distanceMiles);
      }
      else
         return String.format(Locale.US, "%.1f km", milesToKm(distanceMiles));
   }

   /**
    * The speed arrives in mph and is rounded to a whole number; in metric it is first converted,
    * so 60 mph gives "97 kph".
    */
   public static String formatSpeedForLocal(Context context, double speedMph)
   {
      String s;

      if (Prop.getBoolean(context, "prefUseImperialUnits"))
         s = String.format(Locale.US, "%.0f mph", speedMph);
      else
         s = String.format(Locale.US, "%.0f kph", milesToKm(speedMph));

      return s;
   }

   public static String formatDistance(Context context, double distanceMiles)
   {
      boolean useImperialUnits = Prop.getBoolean(context, "prefUseImperialUnits");
      return formatDistance(useImperialUnits, distanceMiles);
   }

   public static String formatDistance(boolean imperialUnits, double distanceMiles)
   {
      if (imperialUnits)
      {
         if (distanceMiles == 0)
            return "0.0";

         return String.format(Locale.US, "%.1f", distanceMiles);
      }

      return String.format(Locale.US, "%.1f", milesToKm(distanceMiles));
   }

   public static String formatOdometer(Context context, double odometerMiles)
   {
      boolean useImperialUnits = Prop.getBoolean(context, "prefUseImperialUnits");
      return formatOdometer(useImperialUnits, odometerMiles);
   }

   public static String formatOdometer(boolean imperialUnits, double odometerMiles)
   {
      if (imperialUnits)
      {
         if (odometerMiles == 0)
            return "0";

         if (odometerMiles < 1000)
            return String.format(Locale.US, "%.1f", odometerMiles);

         return String.format(Locale.US, "%.1f", odometerMiles);
      }

      return String.format(Locale.US, "%.1f", milesToKm(odometerMiles));
   }

   public static String formatCurrency(double amount)
   {
      return String.format(Locale.US, "%.2f", amount);
   }

   // Calls chmod through the hidden libcore "os" object via reflection.
   public static void chmod(String path, int mode) throws Exception
   {
      Class<?> libcore = Class.forName("libcore.io.Libcore");
      Field field = libcore.getDeclaredField("os");
      if (!field.isAccessible()) field.setAccessible(true);
      Object os = field.get(field);
      Method method = os.getClass().getMethod("chmod", String.class, int.class);
      method.invoke(os, path, mode);
   }

   public static String formatDurationText(long milliSeconds)
   {
      // The duration is split into whole hours plus the minute and second remainders within the
      // hour.
      long second = (milliSeconds / 1000) % 60;
      long minute = (milliSeconds / (1000 * 60)) % 60;
      long hour = milliSeconds / (1000 * 60 * 60);

      if (hour == 0)
      {
         // Under an hour, more than 30 seconds rounds the minute up: 95000 ms (1 min 35 s) gives
         // "2 minutes", while 90000 ms stays "1 minute". With an hour or more the seconds are
         // dropped, so 3725000 ms gives "1 hrs 2 mins".
         if (second > 30) minute += 1;
         if (minute == 1) return String.format(Locale.US, "%d minute", minute);
         return String.format(Locale.US, "%d minutes", minute);
      }

      return String.format(Locale.US, "%d hrs %d mins", hour, minute);
   }

   public static String formatDurationMinutes(long milliSeconds)
   {
      // Truncates to whole minutes: 119999 ms gives "1".
      long minute = (milliSeconds / 1000) / 60;
      return String.format(Locale.US, "%d", minute);
   }

   public static String fCords(double cord)
   {
      return String.format(Locale.US, "%.6f", cord);
   }

   public static String fCords(double lat, double lon)
   {
      return String.format(Locale.US, "%.6f, %.6f", lat, lon);
   }

   public static String fMeters(double meters)
   {
      return String.format(Locale.US, "%.1f", meters);
   }

   public static byte[] decompress(byte[] input) throws DataFormatException
   {
      Inflater decompresser = new Inflater();
      try
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         decompresser.setInput(input, 0, input.length);
         byte[] buffer = new byte[1024];

         while (!decompresser.finished())
         {
            int count = decompresser.inflate(buffer);
            // A zero-byte inflate while the inflater wants more input or a preset dictionary means
            // the stream can't finish; without this throw the loop would spin forever on truncated
            // data.
            if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
               throw new DataFormatException("Incomplete compressed data");
            bos.write(buffer, 0, count);
         }

         return bos.toByteArray();
      }
      finally
      {
         // end() frees the inflater's native memory on both normal and exceptional exit.
         decompresser.end();
      }
   }

   public static byte[] compress(byte[] input)
   {
      Deflater compresser = new Deflater();
      try
      {
         compresser.setInput(input, 0, input.length);
         // finish() must come before the loop so that deflate flushes every byte and finished()
         // eventually turns true.
         compresser.finish();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];

         while (!compresser.finished())
         {
            int count = compresser.deflate(buffer);
            bos.write(buffer, 0, count);
         }

         return bos.toByteArray();
      }
      finally
      {
         compresser.end();
      }
   }

   public static String formatCurrencyWithLocale(Context context, double amount)
   {
      String localSign = Prop.getString(context, "prefLocalDisplayCurrencySymbol");
      // When no currency symbol setting comes back, "$" is used.
      if (localSign == null)
         localSign = "$";

      return localSign + String.format(Locale.US, "%.2f", amount);
   }

   public static double kmToMiles(double kilometers)
   {
      // Approximate miles per kilometre; this constant and the one in milesToKm are
      // near-reciprocals, so round trips may drift slightly.
      return kilometers * 0.621371;
   }

   public static double milesToFeet(double miles)
   {
      return miles * MILES_TO_FEET;
   }

   public static double milesToKm(double miles)
   {
      return miles * 1.60934d;
   }

   public static String formatMileageRate(boolean imperial, double cents)
   {
      
      if (imperial)
         return String.format(Locale.US, "%.3f", cents);
      
      // The metric rate is the per-mile value divided by kilometres per mile: 0.655 gives "0.407".
      return String.format(Locale.US, "%.3f", cents / milesToKm(1));
      
   }

   public static String formatSpeedText(boolean imperialUnits, double speedMph)
   {
      if (imperialUnits)
         return String.format(Locale.US, "%.0f mph", speedMph);

      return String.format(Locale.US, "%.0f kph", milesToKm(speedMph));
   }

   public static float milesPerHourToMetersPerSecond(float milesPerHour)
   {
      // One mph is exactly 0.44704 m/s (1609.344 m over 3600 s).
      return milesPerHour * 0.44704f;
   }

   public static double getLegitimateDistance(PropertyData pd)
   {
      // Absent fields count as 0, so a trip with no readings yields 0.
      double gpsDistance = pd.getDouble("gpsDistance", 0);
      return getLegitimateDistance(pd.getDouble("manDistance", 0), gpsDistance, pd.getDouble("obdDistance", 0));
   }

   public static double getLegitimateDistance(double manual, double gps, double obd)
   {
      // Priority order is manual, then GPS, then OBD: manual 0, GPS 0 and OBD 12 gives 12. OBD is
      // reached only when GPS is not positive.
      if (manual > 0) return manual;
      if (gps > 0) return gps;
      if (obd > gps) return obd;
      return 0;
   }

   public static String getMileageTextUnits(boolean imperialUnits)
   {
      return imperialUnits ? "mi" : "km";
   }

   public static double feetToMiles(double feet)
   {
      return feet / MILES_TO_FEET;
   }

}
