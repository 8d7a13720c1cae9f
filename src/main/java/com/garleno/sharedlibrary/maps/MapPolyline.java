/*
 * Draws a polyline on a map canvas and reports the latitude/longitude box around it. draw() builds
 * an Android Path by projecting each location through the projection it is handed, closes the path
 * when asked, and strokes it with the colour and width held in the fields. The static helpers work
 * on any list of locations, so other annotations in this package can reuse them.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * A line through locations on a map, of a colour and a width in pixels; closed joins its last
 * location back to its first.
 */
public class MapPolyline extends MapAnnotation {
    /**
     * The constructor keeps the list it is given rather than a copy, so later changes to that list
     * show in the next bounds and draw.
     */
    public final ArrayList<LatLng> locations;
    public boolean clickable = true;
    public int color = 0xff000000;
    public float width = 1;
    public boolean closed = false;

    public MapPolyline(ArrayList<LatLng> locations) {
        this.locations = locations;
    }

    /**
     * Each setter changes one field and returns this, so settings chain, e.g. new
     * MapPolyline(list).color(0xffff0000).width(3).closed().
     */
    public MapPolyline notClickable() { clickable = false; return this; }
    public MapPolyline color(int color) { this.color = color; return this; }
    public MapPolyline width(float width) { this.width = width; return this; }
    public MapPolyline closed() { closed = true; return this; }

    @Override
    public LatLngBounds getLatLngBounds() {
        return getLatLngBounds(locations);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        Path path = new Path();
        addToPath(path, locations, mapCanvasProjection);
        if (closed) {
            path.close();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // STROKE only outlines the path, so even a closed line is never filled.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    // Adds a line through the locations to the path
    static void addToPath(Path path, ArrayList<LatLng> locations, MapCanvasProjection mapCanvasProjection) {
        for (int idx = 0; idx < locations.size(); idx++) {
            PointF point = mapCanvasProjection.toCanvas(locations.get(idx).latitude, locations.get(idx).longitude);
            // The first point starts the path and each later one adds a segment to it; an empty
            // list leaves the path empty, and a single location gives a move with no segment, so
            // nothing is drawn.
            if (idx == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
    }

    // The box of the locations, or null when there are none
    static LatLngBounds getLatLngBounds(ArrayList<LatLng> locations) {
        if (locations.size() == 0) {
            return null;
        }
        // The extremes start inverted so the first location sets all four; e.g. (47.1, 8.2) and
        // (46.9, 8.6) give north 47.1, south 46.9, east 8.6 and west 8.2.
        double north = -90, east = -180, south = 90, west = 180;
        for (int idx = 0; idx < locations.size(); idx++) {
            LatLng location = locations.get(idx);
            north = Math.max(north, location.latitude);
            south = Math.min(south, location.latitude);
            east = Math.max(east, location.longitude);
            west = Math.min(west, location.longitude);
        }
        return new LatLngBounds(north, east, south, west);
    }
}
