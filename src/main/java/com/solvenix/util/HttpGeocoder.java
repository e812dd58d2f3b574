/*
 * Turns a position or a free-text place name into a list of Address results by calling Google's
 * geocoding JSON web service. Both public lookups build one query parameter and hand it to fetch.
 * fetch adds the host setting and the key, downloads the reply through the HttpContext and passes
 * the decoded JSON to parse. parse checks the status and reads up to max results, filling each
 * Address's street fields through readComponent and its point and box from the geometry. A missing
 * reply, bad JSON or an error status reaches the caller as an IOException, while a ZERO_RESULTS
 * reply gives an empty list.
 */
package com.solvenix.util;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.EnvironmentHosting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up addresses with Google's geocoding web service, in both directions, and reads its JSON
 * reply into {@link Address} items.
 */
public class HttpGeocoder {
    /**
     * Only the base of the request; fetch passes it through EnvironmentHosting.applyHostSetting
     * before appending the query and key.
     */
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    /**
     * Appended to every request URL, and masked as *** in the no-reply error message so the
     * message can be logged.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * One result of the geocoder. The bounding box is the result's bounds when given, else its
     * viewport.
     */
    public static class Address {
        /**
         * Written only by parse and readComponent in the outer class. A component the reply does
         * not carry stays null.
         */
        private String formattedAddress;
        private String houseNumber;
        private String routeName;
        private String city;
        private String state;
        private String country;
        private String postalCode;
        private double lat;
        private double lng;
        /**
         * Box corners: the min values come from the southwest corner and the max values from the
         * northeast one. All four stay 0.0 when the result has neither bounds nor viewport.
         */
        private double minLat;
        private double minLng;
        private double maxLat;
        private double maxLng;

        public Address() {
        }

        public String getFormattedAddress() {
            return formattedAddress;
        }

        public String getHouseNumber() {
            return houseNumber;
        }

        public String getRouteName() {
            return routeName;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public double getMinLat() {
            return minLat;
        }

        public double getMinLng() {
            return minLng;
        }

        public double getMaxLat() {
            return maxLat;
        }

        public double getMaxLng() {
            return maxLng;
        }
    }

    /**
     * Addresses at or near the position, at most max of them, nearest first as the service orders them.
     */
    public static List<Address> getFromLocation(HttpContext context, double lat, double lng, int max) throws IOException {
        // The coordinates go into the latlng parameter as lat,lng in that order, each formatted by
        // UserUtil.fCords.
        return fetch(context, "latlng=" + UserUtil.fCords(lat) + "," + UserUtil.fCords(lng), max);
    }

    /**
     * Addresses matching the text, at most max of them.
     */
    public static List<Address> getFromLocationName(HttpContext context, String locationName, int max) throws IOException {
        // The name is URL-encoded, so "1437 Bannock Street Denver" is sent as
        // address=1437+Bannock+Street+Denver; the encoding's UnsupportedEncodingException is an
        // IOException and fits the throws clause.
        return fetch(context, "address=" + URLEncoder.encode(locationName, "UTF-8"), max);
    }

    /**
     * No reply, a reply that is not JSON, or a status other than OK and ZERO_RESULTS throws.
     */
    private static List<Address> fetch(HttpContext context, String query, int max) throws IOException {
        // For a name lookup this gives base?address=...&key=..., where the key is always the last
        // parameter.
        String url = EnvironmentHosting.applyHostSetting(GEOCODE_URL) + "?" + query + "&key=" + API_KEY;
        byte[] data = context.fetchData(url);
        // A null from fetchData is the only sign of a failed download that this code checks.
        if (data == null) {
            throw new IOException("no reply from geocoder " + url.replace(API_KEY, "***"));
        }
        try {
            // JSONException from the parser, or from a required key missing inside parse, is
            // wrapped so callers handle a single exception type; one bad result loses the whole
            // list.
            return parse(new JSONObject(new String(data, "UTF-8")), max);
        } catch (JSONException e) {
            throw new IOException("bad geocoder reply " + e.getMessage(), e);
        }
    }

    private static List<Address> parse(JSONObject reply, int max) throws JSONException, IOException {
        List<Address> list = new ArrayList<>();
        // optString gives "" when status is absent, which is neither ZERO_RESULTS nor OK and so
        // throws below.
        String status = reply.optString("status");
        // No match is not an error: the caller gets an empty list.
        if ("ZERO_RESULTS".equals(status)) {
            return list;
        }
        if (!"OK".equals(status)) {
            // error_message is optional and reads as "" when absent.
            throw new IOException("geocoder status " + status + " " + reply.optString("error_message"));
        }
        JSONArray results = reply.getJSONArray("results");
        // The loop stops at max results. For example, 5 results with max 2 reads the first two and
        // logs "2 of 5". A max of 0 or less reads none.
        for (int i = 0; i < results.length() && list.size() < max; i++) {
            JSONObject result = results.getJSONObject(i);
            Address address = new Address();
            address.formattedAddress = result.optString("formatted_address", null);
            // Components are optional; without them every street field stays null.
            JSONArray components = result.optJSONArray("address_components");
            if (components != null) {
                for (int c = 0; c < components.length(); c++) {
                    readComponent(address, components.getJSONObject(c));
                }
            }
            // geometry, location, lat and lng are required, so a result without them fails the
            // whole lookup.
            JSONObject geometry = result.getJSONObject("geometry");
            JSONObject location = geometry.getJSONObject("location");
            address.lat = location.getDouble("lat");
            address.lng = location.getDouble("lng");
            // Bounds are preferred, and the viewport is the fallback.
            JSONObject box = geometry.optJSONObject("bounds");
            if (box == null) {
                box = geometry.optJSONObject("viewport");
            }
            if (box != null) {
                // Once a box is present, both corners and their lat and lng are required.
                JSONObject northEast = box.getJSONObject("northeast");
                JSONObject southWest = box.getJSONObject("southwest");
                address.maxLat = northEast.getDouble("lat");
                address.maxLng = northEast.getDouble("lng");
                address.minLat = southWest.getDouble("lat");
                address.minLng = southWest.getDouble("lng");
            }
            list.add(address);
        }
        Syslog.d("geocoder returned " + list.size() + " of " + results.length());
        return list;
    }

    private static void readComponent(Address address, JSONObject component) throws JSONException {
        // The value is the long form of the name; it is null when long_name is missing.
        String name = component.optString("long_name", null);
        JSONArray types = component.optJSONArray("types");
        // A component without types is ignored.
        if (types == null) {
            return;
        }
        // Each matching type sets its own field, so a component typed both locality and political
        // sets only city. A later component with the same type overwrites an earlier one.
        for (int t = 0; t < types.length(); t++) {
            String type = types.getString(t);
            if ("street_number".equals(type)) {
                address.houseNumber = name;
            } else if ("route".equals(type)) {
                address.routeName = name;
            } else if ("locality".equals(type)) {
                address.city = name;
            } else if ("administrative_area_level_1".equals(type)) {
                address.state = name;
            } else if ("country".equals(type)) {
                address.country = name;
            } else if ("postal_code".equals(type)) {
                address.postalCode = name;
            }
        }
    }
}
