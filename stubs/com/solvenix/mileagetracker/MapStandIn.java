/*
 * Calls on the map and on CameraUpdateFactory all reach invoke through proxies, so build one
 * before any camera update is made, and call click only after a map click listener is set.
 */
package com.solvenix.mileagetracker;

import android.graphics.Point;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map that Google Play services would hand to a screen's onMapReady (under
 * Robolectric the MapView never gets one): a real GoogleMap over a delegate that keeps the markers
 * and lines drawn and the click listener set, and puts a point on the screen at 100000 px per
 * degree.
 */
final class MapStandIn implements InvocationHandler {
    final List<MarkerOptions> markers = new ArrayList<>();
    final List<PolylineOptions> lines = new ArrayList<>();
    final GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class));
    private Object clickListener;
    private Method onMapClick;

    MapStandIn() throws Exception {
        for (Method init : CameraUpdateFactory.class.getMethods()) {
            if (init.getParameterTypes().length == 1 && init.getParameterTypes()[0] == ICameraUpdateFactoryDelegate.class) {
                init.invoke(null, proxy(ICameraUpdateFactoryDelegate.class));
            }
        }
    }

    /**
     * A tap on the map at the given place.
     */
    void click(double lat, double lng) throws Exception {
        onMapClick.invoke(clickListener, new LatLng(lat, lng));
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return "map stand-in";
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                break;
            case "addPolyline":
                lines.add((PolylineOptions) args[0]);
                break;
            case "clear":
                markers.clear();
                lines.clear();
                break;
            case "setOnMapClickListener":
                clickListener = args[0];
                onMapClick = method.getParameterTypes()[0].getMethod("onMapClick", LatLng.class);
                break;
            case "toScreenLocation":
                LatLng at = (LatLng) args[0];
                // Unlike a real map, which projects by camera position and zoom, this is fixed:
                // latitude 1.5, longitude 2 gives (200000, -150000).
                return ObjectWrapper.wrap(new Point((int) Math.round(at.longitude * 100000), (int) Math.round(-at.latitude * 100000)));
            default:
                break;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type.isInterface()) {
            return proxy(type);
        }
        return null;
    }
}
