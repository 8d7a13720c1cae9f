/*
 * Prints the absolute value to five decimals, with S or W for negatives and N or E otherwise, so
 * -33.5 gives "33.50000° S"; Locale.US keeps the decimal separator a dot.
 */
package com.garleno.sharedlibrary.units;

import java.util.Locale;

/**
 * Formats latitudes and longitudes as degrees with a hemisphere letter.
 */
public class LatLngFormatter {
    public static String formatLat(double latitude) {
        return String.format(Locale.US, "%.5f° %s", Math.abs(latitude), latitude < 0 ? "S" : "N");
    }

    public static String formatLng(double longitude) {
        return String.format(Locale.US, "%.5f° %s", Math.abs(longitude), longitude < 0 ? "W" : "E");
    }
}
