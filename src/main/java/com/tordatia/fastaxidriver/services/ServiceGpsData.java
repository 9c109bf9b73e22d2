/*
 * Runs as an unbound, sticky Android service that listens to GPS fixes and satellite status. It
 * keeps the latest values in static fields, where other classes read them through the static
 * getters. Each fix updates the position, checks it against the sector zones from TordaTiaDriver,
 * marks the receiver as fixed and broadcasts GPS_DATA; satellite updates and provider switches
 * also broadcast. A separate SOUND broadcast fires only when the fixed state flips. The statics
 * outlive the service instance, so after onDestroy the getters keep returning the last values.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.models.LookupEntry;

import org.osmdroid.util.GeoPoint;

import java.util.List;

/**
 * GPS position from the LocationManager. Keeps the last values in statics and sends GPS_DATA
 * (String extras) on every change, "distance" being the metres since the previous fix.
 */
public class ServiceGpsData extends Service {
    /**
     * Static so refreshAgps can reach it without an instance. It is null until onCreate has run.
     */
    private static LocationManager locationManager;
    private static boolean enabled = false;
    /**
     * True from a fix until either the provider goes off or a satellite report shows none in use.
     * setFixed keeps this flag and sends SOUND on each change.
     */
    private static boolean fixed = false;
    private static double latitude, longitude, altitude, speed, bearing, accuracy;
    private static int satellitesInView, satellitesInUse;
    /**
     * Starts true, so before any zone has matched the driver counts as in the city.
     */
    private static boolean inCity = true;
    private static double zonePriceAdd = 0;

    private Location lastLocation = null;
    private LocationListener locationListener;
    private GnssStatus.Callback gnssCallback;

    public static boolean isEnabled() { return enabled; }
    public static double getLatitude() { return latitude; }
    public static double getLongitude() { return longitude; }
    public static double getAltitude() { return altitude; }
    public static double getSpeed() { return speed; }
    public static double getBearing() { return bearing; }
    public static double getAccuracy() { return accuracy; }
    public static int getSatellitesInView() { return satellitesInView; }
    public static int getSatellitesInUse() { return satellitesInUse; }
    public static double getZonePriceAdd() { return zonePriceAdd; }
    public static boolean isInCity() { return inCity; }
    public static boolean isDayTariffAllowed() { return inCity; }

    // Asks the GPS to reload its assistance data
    public static void refreshAgps() {
        // Does nothing until onCreate has set locationManager.
        if (locationManager == null) return;
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", new Bundle());
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", new Bundle());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                enabled = true;
                broadcast(true, null);
            }

            @Override
            public void onProviderDisabled(String provider) {
                enabled = false;
                setFixed(false);
                broadcast(true, null);
            }
        };
        try {
            // Updates are requested at most once per 1000 ms, with no minimum distance. Without
            // location permission a SecurityException is logged, the service keeps running with no
            // updates, and the initial broadcast below is still sent.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts the satellites used in the current fix. With none in use, the fix
                        // is dropped even before the next location update.
                        int used = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++)
                            if (status.usedInFix(i)) used++;
                        satellitesInView = status.getSatelliteCount();
                        satellitesInUse = used;
                        if (used == 0) setFixed(false);
                        broadcast(false, null);
                    }
                };
                locationManager.registerGnssStatusCallback(gnssCallback);
            }
        } catch (SecurityException e) {
            Log.e("ServiceGpsData", e.toString());
        }
        broadcast(true, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        if (gnssCallback != null) locationManager.unregisterGnssStatusCallback(gnssCallback);
        super.onDestroy();
    }

    private void updateLocation(Location location) {
        // Distance is measured to the previous fix before lastLocation is replaced. The first fix
        // reports 0.
        double distance = lastLocation != null ? lastLocation.distanceTo(location) : 0;
        lastLocation = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        // Location speed is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s is
        // stored as 36.
        speed = location.getSpeed() * 3.6;
        bearing = location.getBearing();
        accuracy = location.getAccuracy();
        // Where the GNSS callback is registered, the next satellite report overwrites this count
        // again.
        if (location.getExtras() != null && location.getExtras().containsKey("satellites"))
            satellitesInUse = location.getExtras().getInt("satellites");
        // Must follow the latitude and longitude assignments, since updateZone reads those
        // statics.
        updateZone();
        setFixed(true);
        broadcast(false, distance);
    }

    // In city = inside one of the sector zones (or no zones known); the zone's price add is kept
    private void updateZone() {
        List<LookupEntry> zones = TordaTiaDriver.getOrders();
        // With no zones, the previous inCity and zonePriceAdd are kept unchanged.
        if (zones == null || zones.isEmpty()) return;
        inCity = false;
        zonePriceAdd = 0;
        for (LookupEntry zone : zones) {
            if (contains(zone.getCoordinates(), latitude, longitude)) {
                inCity = true;
                zonePriceAdd = zone.getPriceAdd();
                return;
            }
        }
    }

    private static boolean contains(List<GeoPoint> points, double lat, double lon) {
        boolean inside = false;
        if (points == null) return false;
        // Even-odd ray casting: each polygon edge crossed by a ray from the point toward higher
        // longitude flips inside. j trails i by one, so the last point closes the polygon back to
        // the first.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            GeoPoint a = points.get(i), b = points.get(j);
            // The first test requires the edge to straddle lat, so its two latitudes differ and
            // the division never divides by zero.
            if ((a.getLatitude() > lat) != (b.getLatitude() > lat)
                    && lon < (b.getLongitude() - a.getLongitude()) * (lat - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude())
                inside = !inside;
        }
        return inside;
    }

    private void setFixed(boolean value) {
        if (fixed == value) return;
        fixed = value;
        Intent sound = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            sound.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sound.setAction("SOUND");
        sound.putExtra("type", value ? "foundSatellites" : "lostSatellites");
        sound.putExtra("sound", "");
        sendBroadcast(sound);
    }

    // gpsEnabled only goes with a state change; distance only with a new fix
    private void broadcast(boolean withState, Double distance) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("GPS_DATA");
        if (withState)
            intent.putExtra("gpsEnabled", String.valueOf(enabled));
        // Example: enabled, fixed and 5 satellites in use give yellow. 3 satellites give red, and
        // 6 or more give green. A disabled provider is grey whatever the count.
        intent.putExtra("gpsButton", !enabled ? "grey" : !fixed || satellitesInUse < 4 ? "red" : satellitesInUse < 6 ? "yellow" : "green");
        intent.putExtra("satellitesInUse", String.valueOf(satellitesInUse));
        intent.putExtra("satellitesInView", String.valueOf(satellitesInView));
        // Position extras are left out until a first fix exists, so receivers should not assume
        // they are present.
        if (lastLocation != null) {
            intent.putExtra("latitude", String.valueOf(latitude));
            intent.putExtra("longitude", String.valueOf(longitude));
            intent.putExtra("altitude", String.valueOf(altitude));
            intent.putExtra("bearing", String.valueOf(bearing));
            intent.putExtra("speed", String.valueOf(speed));
            intent.putExtra("accuracy", String.valueOf(accuracy));
        }
        if (distance != null)
            intent.putExtra("distance", String.valueOf(distance));
        sendBroadcast(intent);
    }
}
