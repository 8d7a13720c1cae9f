/*
 * Shows magnitudes of 1000 m or more as km to one decimal, so -2500 gives "-2.5 km", and smaller
 * ones as whole metres, so 42.4 gives "42 m".
 */
package com.garleno.sharedlibrary.units;

import java.util.Locale;

/**
 * Formats quantities for display.
 */
public class UnitFormatter {
    public String formatDistance(double meters) {
        if (Math.abs(meters) >= 1000) {
            return String.format(Locale.US, "%.1f km", meters / 1000);
        }
        return String.format(Locale.US, "%.0f m", meters);
    }
}
