// Stand-in for play-services-location's Priority constants, used with the
// FusedLocationProviderClient stand-in (Google Play services is not here).
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
