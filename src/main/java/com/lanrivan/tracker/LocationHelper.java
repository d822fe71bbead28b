/*
 * Fetches a single position fix on the main looper. requestOnce clears any earlier request, checks
 * permission and picks a provider, then registers a listener and a time-out runnable. Whichever of
 * the two fires first calls stop, which removes both, so the other can no longer reach the
 * callback. The listener and timeout fields hold the one pending request, so one helper serves one
 * request at a time.
 */
package com.lanrivan.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/** Gets one location fix from the device's LocationManager. */
public class LocationHelper {
    /**
     * One minute; after it the pending request ends with onError.
     */
    private static final long TIMEOUT_MS = 60000;

    public interface OnLocationCallback {
        void onLocation(double lat, double lng, float accuracy);
        void onError(String err);
    }

    private final LocationManager lm;
    /**
     * Runs on the main looper, the same thread that delivers the location updates, so the time-out
     * and the fix never run at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener listener;
    private Runnable timeout;

    public LocationHelper(Context ctx) {
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks GPS, else the network provider, for one fix and calls back exactly once: onLocation
     * with the fix, or onError without permission, with no provider enabled or after the time-out.
     * A request still pending is cancelled first.
     */
    public void requestOnce(Context ctx, final OnLocationCallback cb) {
        stop();
        // Either fine or coarse permission is enough; it fails only when both are missing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            cb.onError("Location permission not granted");
            return;
        }
        String provider;
        // GPS is taken whenever it is enabled; the network provider is used only when GPS is off.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            cb.onError("No location provider enabled");
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // Stops before calling back, which removes the listener and the time-out, so the
                // callback runs once.
                stop();
                cb.onLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
            }

            // Abstract before Android R, so they are written out for older devices.
            @Override
            public void onStatusChanged(String p, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String p) { }

            @Override
            public void onProviderDisabled(String p) { }
        };
        // Made anew for each request, so stop removes exactly this request's time-out.
        timeout = () -> {
            stop();
            cb.onError("Location timeout");
        };
        // A minimum time and distance of 0 ask for the first fix as soon as it is ready; the
        // listener is removed after it.
        lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /** Cancels the pending request and its time-out, if any. */
    public void stop() {
        // With nothing pending both fields are null and stop does nothing.
        if (listener != null) {
            lm.removeUpdates(listener);
            listener = null;
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }
}
