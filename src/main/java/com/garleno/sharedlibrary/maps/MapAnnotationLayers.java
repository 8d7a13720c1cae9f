/*
 * Groups annotations into one composite that is itself an annotation. add keeps two parallel lists
 * sorted by zOrder. embed, draw and getLatLngBounds then walk mapAnnotations front to back, so
 * list order alone sets what lands on top.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * Map annotations kept in z-order: lower zOrders are embedded and drawn first, so that higher ones
 * show on top. Annotations of equal zOrder keep the order in which they were added.
 */
public class MapAnnotationLayers extends MapAnnotation {
    public ArrayList<MapAnnotation> mapAnnotations = new ArrayList<MapAnnotation>();
    /**
     * Parallel to mapAnnotations; items added to the public list directly bypass add and leave the
     * two lists out of step.
     */
    private final ArrayList<Integer> zOrders = new ArrayList<Integer>();

    public void add(MapAnnotation mapAnnotation, int zOrder) {
        int idx = zOrders.size();
        // Scans back over strictly larger zOrders only. Example: zOrders 1, 3, 3, 5 and a new 3
        // stop at index 3, giving 1, 3, 3, 3, 5.
        while (idx > 0 && zOrders.get(idx - 1) > zOrder) {
            idx--;
        }
        mapAnnotations.add(idx, mapAnnotation);
        zOrders.add(idx, zOrder);
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
        final ArrayList<EmbeddedMapAnnotationRemover> removers = new ArrayList<EmbeddedMapAnnotationRemover>();
        for (int idx = 0; idx < mapAnnotations.size(); idx++) {
            // The anonymous class captures the removers, so remove() undoes every child embedded
            // here, in the same order.
            removers.add(mapAnnotations.get(idx).embed(map, cameraNorth));
        }
        return new EmbeddedMapAnnotationRemover() {
            @Override
            public void remove() {
                for (int idx = 0; idx < removers.size(); idx++) {
                    removers.get(idx).remove();
                }
            }
        };
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        LatLngBounds bounds = null;
        for (int idx = 0; idx < mapAnnotations.size(); idx++) {
            LatLngBounds b = mapAnnotations.get(idx).getLatLngBounds();
            // Children without bounds are skipped; if none has any, the result stays null.
            if (b == null) {
                continue;
            }
            if (bounds == null) {
                bounds = b;
            } else {
                bounds = new LatLngBounds(Math.max(bounds.northLatitude, b.northLatitude), Math.max(bounds.eastLongitude, b.eastLongitude),
                        Math.min(bounds.southLatitude, b.southLatitude), Math.min(bounds.westLongitude, b.westLongitude));
            }
        }
        return bounds;
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        for (int idx = 0; idx < mapAnnotations.size(); idx++) {
            mapAnnotations.get(idx).draw(canvas, mapCanvasProjection);
        }
    }
}
