/*
 * Collects what one placemark holds; a placemark may carry several points, lines and polygons at
 * once, each list starting empty.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

/**
 * A KML Placemark as read: its style reference and its geometries.
 */
class Placemark {
    String styleId;
    ArrayList<LatLng> points = new ArrayList<LatLng>();
    ArrayList<Polyline> lineStrings = new ArrayList<Polyline>();
    ArrayList<Polygon> polygons = new ArrayList<Polygon>();
}
