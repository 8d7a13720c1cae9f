package com.garleno.sharedlibrary.elevation_map;

/**
 * TODO stand-in
 */
public class ElevationMapCoverage {
    public static int coverageType(int southwestCornerLat, int southwestCornerLng) {
        throw new UnsupportedOperationException("TODO");
    }
}
