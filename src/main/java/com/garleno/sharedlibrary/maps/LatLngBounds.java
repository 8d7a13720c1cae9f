/*
 * Immutable box given by its four edges; the constructor takes them in the order north, east,
 * south, west, and nothing checks that north exceeds south.
 */
package com.garleno.sharedlibrary.maps;

public class LatLngBounds {
    public final double northLatitude;
    public final double eastLongitude;
    public final double southLatitude;
    public final double westLongitude;

    public LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        this.northLatitude = northLatitude;
        this.eastLongitude = eastLongitude;
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
    }
}
