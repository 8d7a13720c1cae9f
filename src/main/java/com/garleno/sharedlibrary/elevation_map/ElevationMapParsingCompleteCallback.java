/*
 * A one-method listener interface whose method takes no arguments and returns nothing.
 */
package com.garleno.sharedlibrary.elevation_map;

public interface ElevationMapParsingCompleteCallback {
    void parsingComplete();
}
