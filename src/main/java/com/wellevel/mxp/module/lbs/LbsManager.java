package com.wellevel.mxp.module.lbs;

import android.app.Activity;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's location for BLbs, over Android's LocationManager and Geocoder. Methods pick the
 * provider: 0 GPS, 1 network, 2 the best enabled one; a request with method 3 asks every enabled
 * provider. A fix that a request brings is the last location.
 */
public class LbsManager {

    private final Activity activity;
    private final LocationManager locationManager;
    /**
     * Written on the main looper by `updates` and read by callers on any thread, so it is
     * volatile.
     */
    private volatile Location lastLocation;
    private LocationListener listener;

    /**
     * One listener object serves every request, so the single `removeUpdates(updates)` in
     * `setListener` cancels all of them.
     */
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored before it is forwarded, so the listener already sees it through
            // `getLastLocation`.
            lastLocation = location;
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LbsManager(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    /** The enabled provider for the method, or null when it has none. */
    public String getProvider(int method) {
        switch (method) {
            case 0: return enabled(LocationManager.GPS_PROVIDER);
            case 1: return enabled(LocationManager.NETWORK_PROVIDER);
            // Every other method value lands here, 3 and negatives included. Empty criteria with
            // enabledOnly true still gives null when nothing is enabled.
            default: return locationManager.getBestProvider(new Criteria(), true);
        }
    }

    private String enabled(String provider) {
        return locationManager.isProviderEnabled(provider) ? provider : null;
    }

    /** Asks the method's provider, or with method 3 every enabled provider, for one fix. */
    public void requestLocation(int method) {
        // An empty enabled list is not null, so method 3 then requests nothing. Only a null list
        // falls back to the best provider.
        List<String> providers = method == 3 ? locationManager.getProviders(true) : null;
        if (providers == null) {
            String provider = getProvider(method);
            // With no provider no request is made and no error is raised; the last location keeps
            // its old value.
            providers = provider == null ? Collections.<String>emptyList() : Collections.singletonList(provider);
        }
        for (String provider : providers) {
            // Fixes arrive on the main looper whatever thread asked for them.
            locationManager.requestSingleUpdate(provider, updates, Looper.getMainLooper());
        }
    }

    /** The fix the requests brought, or null before one came. */
    public Location getLastLocation() {
        return lastLocation;
    }

    /** The newest fix any enabled provider still holds, or null. */
    public Location getLastKnownLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Only a strictly newer time replaces the held fix, so on a tie the provider listed
            // first wins.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** The address at the coordinates, field by field; empty when none is known there. */
    public Map<String, Object> getAddress(double latitude, double longitude) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Geocoder may block on the network; its IOException reaches the caller. Only the first
        // match is asked for.
        List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
        if (addresses == null || addresses.isEmpty()) {
            return fields;
        }
        Address address = addresses.get(0);
        StringBuilder lines = new StringBuilder();
        // Lines join with ", ": "1 Main St" and "Springfield" give "1 Main St, Springfield". With
        // no lines the maximum index is -1, the loop does not run and "address" is left out.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
        }
        put(fields, "address", lines.length() == 0 ? null : lines.toString());
        put(fields, "countryName", address.getCountryName());
        put(fields, "countryCode", address.getCountryCode());
        put(fields, "adminArea", address.getAdminArea());
        put(fields, "subAdminArea", address.getSubAdminArea());
        put(fields, "locality", address.getLocality());
        put(fields, "subLocality", address.getSubLocality());
        put(fields, "thoroughfare", address.getThoroughfare());
        put(fields, "subThoroughfare", address.getSubThoroughfare());
        put(fields, "postalCode", address.getPostalCode());
        put(fields, "featureName", address.getFeatureName());
        return fields;
    }

    /**
     * Missing fields are absent keys, never null values, so the page can test for a key's
     * presence.
     */
    private static void put(Map<String, Object> fields, String key, Object value) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    /** The coordinates of the address, or empty when it is not found. */
    public Map<String, Object> getCoordinate(String address) throws IOException {
        Map<String, Object> coordinates = new LinkedHashMap<>();
        List<Address> found = new Geocoder(activity, Locale.getDefault()).getFromLocationName(address, 1);
        // A match lacking either coordinate counts as not found, and the map stays empty.
        if (found != null && !found.isEmpty() && found.get(0).hasLatitude() && found.get(0).hasLongitude()) {
            coordinates.put("latitude", found.get(0).getLatitude());
            coordinates.put("longitude", found.get(0).getLongitude());
        }
        return coordinates;
    }

    /** The distance in meters between two coordinates. */
    public static double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, distance);
        // The float meters widen to double; results[0] holds the distance.
        return distance[0];
    }

    /** The distance in meters from the device's newest fix, or 0 when there is none. */
    public double distanceFrom(double latitude, double longitude) {
        // A fix brought by a request wins over the system's cached ones. No fix at all gives 0,
        // the same as standing on the spot.
        Location here = lastLocation != null ? lastLocation : getLastKnownLocation();
        return here == null ? 0 : calculateDistance(here.getLatitude(), here.getLongitude(), latitude, longitude);
    }

    /** Where fixes are also handed; null stops the requests. */
    public void setListener(LocationListener listener) {
        this.listener = listener;
        // Setting a non-null listener starts no requests; only null removes them.
        if (listener == null) {
            locationManager.removeUpdates(updates);
        }
    }
}
