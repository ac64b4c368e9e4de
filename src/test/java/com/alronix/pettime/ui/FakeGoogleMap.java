/*
 * Answers every call on the map, the markers and the camera and icon factories through reflection
 * proxies. Handled methods give values, and all others give null or a primitive zero. The
 * constructor swaps the static factory delegates, so it must run before the code under test builds
 * a camera update or icon. Those factories wrap their first argument, so moveCamera reads back a
 * LatLng target and addMarker reads back the icon's integer.
 */
package com.alronix.pettime.ui;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map, which Google Play services draws on a phone and Robolectric can't: a GoogleMap over a
 * delegate that keeps the markers added (with their icon's drawable), the camera's last target,
 * and the marker click listener, which a tap on a marker calls as the real map would.
 */
public final class FakeGoogleMap {

    /** A marker on the map: where it is and the drawable of its icon. */
    public static final class Pin {
        public final LatLng position;
        public final int icon;
        final zzt delegate;

        Pin(LatLng position, int icon) {
            this.position = position;
            this.icon = icon;
            // Only getPosition answers, so the Marker that wraps this delegate reports the pin's
            // position.
            this.delegate = proxy(zzt.class, (self, m, args) -> "getPosition".equals(m.getName()) ? position : null);
        }
    }

    /**
     * Pins are kept in the order they were added, and the map's clear empties them.
     */
    public final List<Pin> pins = new ArrayList<>();
    /**
     * This stays null until a camera move with a LatLng target.
     */
    public LatLng cameraTarget;
    public final GoogleMap map;
    private zzar markerClickListener;

    public FakeGoogleMap() {
        // Camera updates and icons are made by factories the map's service initialises.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (self, m, args) ->
                "newLatLngZoom".equals(m.getName()) ? ObjectWrapper.wrap(args[0]) : ObjectWrapper.wrap(m.getName())));
        // Each descriptor wraps its first argument, and addMarker casts that to Integer, so
        // markers need icons made from a resource id.
        BitmapDescriptorFactory.zza(proxy(zze.class, (self, m, args) -> ObjectWrapper.wrap(args == null ? "" : args[0])));
        // Calls on the UI settings do nothing and return defaults.
        IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, (self, m, args) -> null);
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (self, m, args) -> {
            switch (m.getName()) {
                case "addMarker": {
                    MarkerOptions options = (MarkerOptions) args[0];
                    Object icon = ObjectWrapper.unwrap(options.getIcon().zzb());
                    Pin pin = new Pin(options.getPosition(), (Integer) icon);
                    pins.add(pin);
                    // The returned delegate backs the Marker the map gives the caller, and tap
                    // later passes it to the click listener.
                    return pin.delegate;
                }
                case "clear":
                    pins.clear();
                    return null;
                case "moveCamera":
                case "animateCamera":
                    Object target = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    if (target instanceof LatLng) {
                        cameraTarget = (LatLng) target;
                    }
                    return null;
                case "setOnMarkerClickListener":
                    markerClickListener = (zzar) args[0];
                    return null;
                case "getUiSettings":
                    return ui;
                default:
                    return null;
            }
        }));
    }

    /** Taps the marker, as the map does: its click listener gets it (nothing if none is set). */
    public boolean tap(Pin pin) throws Exception {
        // Returns the listener's answer, or false when none is set.
        return markerClickListener != null && markerClickListener.zza(pin.delegate);
    }

    /** The marker nearest to the point. */
    public Pin nearest(LatLng point) {
        // Ties keep the earlier pin, and with no pins the result is null.
        Pin best = null;
        for (Pin pin : pins) {
            if (best == null || distance(pin.position, point) < distance(best.position, point)) {
                best = pin;
            }
        }
        return best;
    }

    public static double distance(LatLng a, LatLng b) {
        // A flat approximation in metres: one degree is 111,320 m, and longitude is scaled by the
        // cosine of a's latitude. For example, 0.001 degrees of latitude gives about 111 m.
        double dx = (a.longitude - b.longitude) * 111_320.0 * Math.cos(Math.toRadians(a.latitude));
        double dy = (a.latitude - b.latitude) * 111_320.0;
        return Math.hypot(dx, dy);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            // Methods from Object are handled here, so proxies compare and hash by identity, and
            // toString gives the interface's simple name.
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName();
                }
            }
            Object value = handler.invoke(self, m, args);
            // A null answer becomes the return type's zero, since unboxing null into a primitive
            // result throws NullPointerException.
            return value != null ? value : zero(m);
        });
    }

    /**
     * Covers boolean, int, float, double and long; every other return type gets null.
     */
    private static Object zero(Method m) {
        Class<?> r = m.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r == double.class) return 0d;
        if (r == long.class) return 0L;
        return null;
    }
}
