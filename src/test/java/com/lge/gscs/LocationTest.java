/*
 * Runs the BLbs location plugin under Robolectric through AppHarness, with GPS enabled and a fixed
 * last known fix in central Seoul. DeviceGeocoder replaces the platform geocoder with a static
 * list that each test fills through geocoderKnows. Lookups by position or by name both return the
 * start of that list, so the plugin's conversion of a found address to JSON can be checked without
 * a network. The tests check results for good input, error codes for bad input, and the settings
 * dialog that appears when no location provider is on.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.solvador.permission.PermissionError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest {

    /**
     * Passed to exec as the answer to the plugin's permission request.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private AppHarness app;
    private LocationManager locations;

    @Before
    public void start() {
        app = AppHarness.start();
        locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix stands for "here": it is the point that getCurrentLocation returns and that
        // distanceFrom measures from.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.9780);
        here.setAltitude(38);
        here.setAccuracy(4);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The device's geocoder, which knows the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so its contents outlive a single test; each test that geocodes sets it first.
         */
        static List<Address> known = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Positions outside the valid ranges are rejected, so a latitude of 120 raises this
            // exception here.
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw new IllegalArgumentException("Not a position: " + latitude + ", " + longitude);
            }
            // The position is not matched against anything: the first maxResults known addresses
            // come back, and an empty list gives an empty result.
            return known.subList(0, Math.min(maxResults, known.size()));
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // The name is ignored, so "Seoul City Hall" finds the address the test gave, and with
            // an empty list "Nowhere street" finds nothing.
            return known.subList(0, Math.min(maxResults, known.size()));
        }
    }

    private static void geocoderKnows(Address... addresses) {
        // Replaces the whole list with a fixed-size view of the arguments; no arguments leaves the
        // geocoder knowing nothing.
        DeviceGeocoder.known = Arrays.asList(addresses);
    }

    @Test
    public void locationAddressCoordinatesAndDistancesAreComputed() throws Exception {
        JSONObject position = app.exec("BLbs", "getCurrentLocation", "[0]", GRANTED).json();
        assertEquals(37.5665, position.getDouble("latitude"), 1e-6);
        assertEquals(38, position.getDouble("altitude"), 1e-6);

        Address cityHall = new Address(Locale.KOREA);
        cityHall.setAddressLine(0, "110 Sejong-daero, Jung-gu, Seoul");
        cityHall.setLocality("Seoul");
        cityHall.setCountryCode("KR");
        cityHall.setLatitude(37.5663);
        cityHall.setLongitude(126.9779);
        geocoderKnows(cityHall);
        JSONObject address = app.exec("BLbs", "retriveAddress", "[{\"latitude\":37.5663,\"longitude\":126.9779}]").json();
        assertEquals("Seoul", address.getString("locality"));
        assertEquals("110 Sejong-daero, Jung-gu, Seoul", address.getString("address"));
        // The latitude comes back as a string, "37.5663", taken from the known address.
        assertEquals("37.5663", app.exec("BLbs", "retriveCoordinate", "[\"Seoul City Hall\"]").json().getString("latitude"));

        String seoulToBusan = (String) app.exec("BLbs", "calculateDistance",
                "[{\"latitude1\":37.5665,\"longitude1\":126.9780,\"latitude2\":35.1796,\"longitude2\":129.0756}]").message;
        // Seoul to Busan is about 325 km along the Earth's surface, so the string in message is a
        // distance in metres, checked to within 5 km.
        assertEquals(325000, Double.parseDouble(seoulToBusan), 5000);
        String fromHere = (String) app.exec("BLbs", "distanceFrom", "[{\"latitude\":35.1796,\"longitude\":129.0756}]", GRANTED).message;
        // distanceFrom starts at the last known fix, which is the first point of the
        // calculateDistance call, so both results agree to within 1 m.
        assertEquals(Double.parseDouble(seoulToBusan), Double.parseDouble(fromHere), 1);
    }

    @Test
    public void badCoordinatesUnknownAddressesAndZeroDistancesAreErrors() throws Exception {
        geocoderKnows();
        assertEquals(300, app.exec("BLbs", "retriveAddress", "[{\"latitude\":120,\"longitude\":10}]").json().getInt("code"));
        assertEquals(400, app.exec("BLbs", "retriveCoordinate", "[\"Nowhere street\"]").json().getInt("code"));
        // Two identical points give a distance of zero, which the plugin reports as code 300, not
        // as a result.
        assertEquals(300, app.exec("BLbs", "calculateDistance",
                "[{\"latitude1\":1,\"longitude1\":2,\"latitude2\":1,\"longitude2\":2}]").json().getInt("code"));
        // Only one of the four coordinates is given, which yields code 100.
        assertEquals(100, app.exec("BLbs", "calculateDistance", "[{\"latitude1\":1}]").json().getInt("code"));

        // With the permission denied, the plugin answers with PermissionError's code and does not
        // measure.
        AppHarness.Result denied = app.exec("BLbs", "distanceFrom", "[{\"latitude\":1,\"longitude\":2}]", PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionError.error.getCode(), denied.json().getInt("code"));
    }

    @Test
    public void withoutAProviderTheSettingsAreOffered() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Run step by step, not through app.exec, because the result only arrives after the dialog
        // has been answered.
        String id = app.nextCallbackId("BLbs");
        app.pluginManager.exec("BLbs", "distanceFrom", id, "[{\"latitude\":1,\"longitude\":2}]");
        app.answerPermissions(GRANTED);
        // Runs the work queued on the main thread, which is where the dialog is shown.
        app.pump();

        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // Declining the offer to open the settings ends the call with code 200.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.Result declined = app.result(id);
        assertFalse(declined.ok());
        assertEquals(200, declined.json().getInt("code"));
    }
}
