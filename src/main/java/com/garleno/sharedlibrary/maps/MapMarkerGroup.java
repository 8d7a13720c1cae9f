package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * TODO
 */
public class MapMarkerGroup extends MapAnnotation {

    public MapMarkerGroup(ArrayList<LatLng> locations) {
        throw new UnsupportedOperationException("TODO");
    }

    public Object userData;

    public MapMarkerGroup notClickable() { throw new UnsupportedOperationException("TODO"); }
    public MapMarkerGroup anchorCenter() { throw new UnsupportedOperationException("TODO"); }
    public MapMarkerGroup allowOverlap() { throw new UnsupportedOperationException("TODO"); }
    public MapMarkerGroup icon(Bitmap icon) { throw new UnsupportedOperationException("TODO"); }
    public MapMarkerGroup iconScale(float iconScale) { throw new UnsupportedOperationException("TODO"); }
    public void setIconScale(float iconScale) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        throw new UnsupportedOperationException("TODO");
    }
}
