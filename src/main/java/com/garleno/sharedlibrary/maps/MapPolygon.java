package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * TODO
 */
public class MapPolygon extends MapAnnotation {

    public MapPolygon(ArrayList<LatLng> locations) {
        throw new UnsupportedOperationException("TODO");
    }

    public MapPolygon notClickable() { throw new UnsupportedOperationException("TODO"); }
    public MapPolygon color(int color) { throw new UnsupportedOperationException("TODO"); }
    public MapPolygon addInnerVertices(ArrayList<LatLng> innerVertices) { throw new UnsupportedOperationException("TODO"); }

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
