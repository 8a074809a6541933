// Stand-in for play-services-location's FusedLocationProviderClient: the real one talks to Google
// Play services on the device, which is not here. This one reads android.location.LocationManager
// (gps, network and fused providers), whose position a run sets (Robolectric's ShadowLocationManager).
// Without a location permission, tasks fail with a SecurityException as the real client's do.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    private final Context context;
    private final LocationManager manager;
    private final Map<LocationCallback, Updates> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The most recent last-known location of the providers, or null when none has one. */
    public Task<Location> getLastLocation() {
        if (!permitted()) {
            return Tasks.forException(new SecurityException("No location permission"));
        }
        return Tasks.forResult(lastKnown());
    }

    /** Delivers the last-known location at once (if any), then each new one, on the looper. */
    public Task<Void> requestLocationUpdates(
            LocationRequest request, LocationCallback callback, Looper looper) {
        if (!permitted()) {
            return Tasks.forException(new SecurityException("No location permission"));
        }
        removeLocationUpdates(callback);
        Updates listener = new Updates(callback);
        updates.put(callback, listener);
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, looper);
            }
        }
        Location last = lastKnown();
        if (last != null) {
            new Handler(looper).post(() -> listener.onLocationChanged(last));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Updates listener = updates.remove(callback);
        if (listener != null) {
            listener.active = false;
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private Location lastKnown() {
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) continue;
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private static final class Updates implements LocationListener {
        private final LocationCallback callback;
        boolean active = true;

        Updates(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active) callback.onLocationResult(new LocationResult(location));
        }
    }
}
