// Stand-in for play-services-location's LocationResult, used with the FusedLocationProviderClient
// stand-in (Google Play services is not here). Each result holds one location.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
