package com.garleno.sharedlibrary.elevation_map;

/**
 * TODO
 */
public class ElevationMapManager {

    public static int[][] getSrtmElevationMapSwCornerLatLngs(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getBilZipFileName(int southwestCornerLat, int southwestCornerLng) {
        throw new UnsupportedOperationException("TODO");
    }

    public void downloadElevationMap(String fileName) {
        throw new UnsupportedOperationException("TODO");
    }
}
