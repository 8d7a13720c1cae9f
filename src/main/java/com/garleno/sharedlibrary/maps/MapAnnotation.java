/*
 * Base type for map overlays: subclasses supply their bounds and drawing, and may override embed
 * to show themselves some other way.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;

/**
 * Something shown on a map: embedded in a map view, or drawn on a canvas through a projection.
 */
public abstract class MapAnnotation {

    /**
     * Shows this annotation on the map; the returned remover takes it off again. By default the map
     * holds the annotation itself and draws it through draw().
     */
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
        // The default ignores cameraNorth and leaves showing the annotation to the map.
        return map.addMapAnnotation(this);
    }

    /** The box that the annotation covers, or null when it covers none. */
    public abstract LatLngBounds getLatLngBounds();

    public abstract void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection);
}
