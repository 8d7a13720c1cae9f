/*
 * Converts between latitude/longitude and flat x/y metres with an equirectangular approximation
 * about a fixed origin. One degree of latitude is a fixed length on a sphere of radius 6371 km,
 * and one degree of longitude is that length times the cosine of the origin's latitude. latitude()
 * and longitude() undo y() and x() exactly.
 */
package com.garleno.sharedlibrary;

import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.LatLng;

/**
 * Local flat coordinates in metres about an origin: x to the east, y to the north.
 */
public class LatLngToMeters {

    /**
     * This comes to about 111195 m per degree.
     */
    private static final double metersPerDegreeLatitude = 6371000.0 * Math.PI / 180.0;

    private final double originLatitude;
    private final double originLongitude;
    private final double metersPerDegreeLongitude;

    public LatLngToMeters(double originLatitude, double originLongitude) {
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        // The scale is fixed at the origin, e.g. about 55597 m at latitude 60, where the cosine is
        // 0.5; points far north or south of the origin keep that scale.
        metersPerDegreeLongitude = metersPerDegreeLatitude * Math.cos(Math.toRadians(originLatitude));
    }

    public double x(double longitude) {
        return (longitude - originLongitude) * metersPerDegreeLongitude;
    }

    public double y(double latitude) {
        return (latitude - originLatitude) * metersPerDegreeLatitude;
    }

    public Point xy(LatLng latLng) {
        return new Point(x(latLng.longitude), y(latLng.latitude));
    }

    public double latitude(double y) {
        return originLatitude + y / metersPerDegreeLatitude;
    }

    public double longitude(double x) {
        return originLongitude + x / metersPerDegreeLongitude;
    }
}
