package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * TODO
 */
public class MapAnnotationLayers extends MapAnnotation {
    public ArrayList<MapAnnotation> mapAnnotations = new ArrayList<MapAnnotation>();

    public void add(MapAnnotation mapAnnotation, int zOrder) {
        throw new UnsupportedOperationException("TODO");
    }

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
