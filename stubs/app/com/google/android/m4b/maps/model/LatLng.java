// Stand-in for the maps SDK's LatLng (the maps SDK is not served here): an immutable pair of
// coordinates in degrees, with only the members the app uses.
package com.google.android.m4b.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
