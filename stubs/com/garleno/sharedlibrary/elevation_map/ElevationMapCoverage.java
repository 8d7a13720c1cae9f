package com.garleno.sharedlibrary.elevation_map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the worldwide coverage data of the elevation tiles, which cannot be had here.
 * It answers 0 (no elevation data) outside the SRTM band, north of 60N and south of 56S, and 2 (a land
 * tile with a file) elsewhere, unless a run or a test sets a tile's answer in overrides
 * (key "lat,lng" of the tile's southwest corner; 1 = ocean).
 */
public class ElevationMapCoverage {
    public static final Map<String, Integer> overrides = new ConcurrentHashMap<>();

    public static int coverageType(int southwestCornerLat, int southwestCornerLng) {
        Integer type = overrides.get(southwestCornerLat + "," + southwestCornerLng);
        if (type != null) {
            return type;
        }
        return southwestCornerLat >= 60 || southwestCornerLat < -56 ? 0 : 2;
    }
}
