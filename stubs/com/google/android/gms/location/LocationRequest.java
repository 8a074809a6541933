// Stand-in for play-services-location's LocationRequest, used with the FusedLocationProviderClient
// stand-in (Google Play services is not here). The interval becomes LocationManager's minimum
// time between updates; the priority changes nothing here.
package com.google.android.gms.location;

public final class LocationRequest {

    final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
