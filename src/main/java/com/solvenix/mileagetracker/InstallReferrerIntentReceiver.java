/*
 * Handles an install-referrer broadcast whose referrer extra is a URL-safe Base64 query string. It
 * decodes the text, splits it into key/value pairs, and stores the value of key a together with
 * the raw decoded text as referral properties in the referral file. Any exception along the way is
 * caught and logged rather than thrown out of onReceive.
 */
package com.solvenix.mileagetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstallReferrerIntentReceiver extends BroadcastReceiver {
    private static final String UTF_8 = "UTF-8";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String referrerString = extras.getString("referrer");
                Syslog.d("referrerString=[" + referrerString + "]");
                if(referrerString != null) {
                    // Base64.decode throws IllegalArgumentException on bad input, which lands in
                    // the catch below; the bytes become text in the platform default charset.
                    byte[] bytes = Base64.decode(referrerString, Base64.URL_SAFE);
                    String decoded = new String(bytes);
                    Syslog.d("decoded=[" + decoded + "]");
                    Map<String, String> map = splitQuery(decoded);
                    PropertyData p = new PropertyData();
                    p.setProperty("referralMedia", "Email");
                    // A missing a key leaves aValue null, and the toast still shows.
                    String aValue = map.get("a");
                    Toast.makeText(context, "referral accepted", Toast.LENGTH_LONG).show();
                    p.setProperty("referralEmail", aValue);
                    p.setProperty("referralAcct", aValue);
                    p.setProperty("referralCode", aValue);
                    p.setProperty("referralData", decoded);
                    p.writeToFileNoException(ControlData.getReferralFile(context));
                }
            }
        } catch(Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * Splits on & and cuts each pair at its first =, URL-decoding both sides, so a value may
     * itself contain =. For example, "a=b%20c&m=email" gives a to "b c" and m to "email". A piece
     * without = makes substring(0, -1) throw, which is logged, and that piece is skipped. A
     * repeated key keeps its last value.
     */
    public Map<String, String> splitQuery(String between) {
        LinkedHashMap<String, String> query_pairs = new LinkedHashMap<>();
        String[] arr = between.split("&");
        for (String t : arr) {
            int eq = t.indexOf("=");
            try {
                String key = URLDecoder.decode(t.substring(0, eq), UTF_8);
                String value = URLDecoder.decode(t.substring(eq + 1), UTF_8);
                query_pairs.put(key, value);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
        return query_pairs;
    }
}
