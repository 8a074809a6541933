// Stand-in for play-services-location's LocationCallback, used with the FusedLocationProviderClient
// stand-in (Google Play services is not here).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {}
}
