/*
 * Static helpers that ask Android's ConnectivityManager about the active network and walk the
 * device's network interfaces for an IP address. Each method returns false or an empty string,
 * rather than throwing, when the service or the data is missing.
 */
package com.solvenix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvenix.log.Syslog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {
    public static boolean isOnMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only the network type is checked, not whether it is connected, so a mobile network that
        // is not yet connected still returns true.
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }
    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Requires a connected network of mobile or Wi-Fi type; any other type, such as Ethernet,
        // returns false.
        if (ni != null && ni.isConnected() &&
                (ni.getType() == ConnectivityManager.TYPE_MOBILE || ni.getType() == ConnectivityManager.TYPE_WIFI)) {
            return true;
        }
        return false;
    }

    public static String getIPAddress() {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Returns the first non-loopback address in enumeration order, which may be
                    // IPv4 or IPv6. With none found, or on any exception, the result is an empty
                    // string.
                    if (!addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
        return "";

    }
}
