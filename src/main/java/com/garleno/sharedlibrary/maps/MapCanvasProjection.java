/*
 * The annotations here call toCanvas for each vertex or location while drawing.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.PointF;

/**
 * Where a latitude and longitude fall on the canvas that a map draws on, in pixels.
 */
public interface MapCanvasProjection {
    PointF toCanvas(double latitude, double longitude);
}
