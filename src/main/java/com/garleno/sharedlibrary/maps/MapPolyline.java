package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * TODO
 */
public class MapPolyline extends MapAnnotation {

    public MapPolyline(ArrayList<LatLng> locations) {
        throw new UnsupportedOperationException("TODO");
    }

    public MapPolyline notClickable() { throw new UnsupportedOperationException("TODO"); }
    public MapPolyline color(int color) { throw new UnsupportedOperationException("TODO"); }
    public MapPolyline width(float width) { throw new UnsupportedOperationException("TODO"); }
    public MapPolyline closed() { throw new UnsupportedOperationException("TODO"); }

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
