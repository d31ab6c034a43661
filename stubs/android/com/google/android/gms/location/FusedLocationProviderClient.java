// Stand-in for Google Play services' fused location client (play-services-location is left out of
// the build): requests go to Android's LocationManager, GPS for high accuracy and the passive
// provider for no-power requests, and each fix reaches the callback as a LocationResult on the
// request's Looper, no sooner than the request's fastest interval after the one before.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, Listener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A null looper means the calling thread's. A callback already registered gets the new
     * request in place of its old one. Without location permission the SecurityException of
     * LocationManager is thrown.
     */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("The calling thread has no Looper; pass one");
            }
        }
        removeListener(callback);
        String provider = request.getPriority() == LocationRequest.PRIORITY_NO_POWER
                ? LocationManager.PASSIVE_PROVIDER : LocationManager.GPS_PROVIDER;
        Listener listener = new Listener(callback, request.getFastestInterval());
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        Listener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /** Passes LocationManager's fixes on to one callback. */
    private static final class Listener implements LocationListener {

        private final LocationCallback callback;
        private final long fastestIntervalMillis;
        private Location lastDelivered;

        Listener(LocationCallback callback, long fastestIntervalMillis) {
            this.callback = callback;
            this.fastestIntervalMillis = fastestIntervalMillis;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Fix times are compared, so a burst of fixes is thinned by when they were taken.
            if (lastDelivered != null
                    && location.getElapsedRealtimeNanos() - lastDelivered.getElapsedRealtimeNanos() < fastestIntervalMillis * 1000000L) {
                return;
            }
            lastDelivered = location;
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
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
    }
}
