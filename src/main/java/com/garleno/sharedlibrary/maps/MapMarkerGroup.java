/*
 * Draws one bitmap at many map locations. The fluent setters return this, so options chain onto
 * construction. draw projects each location and places the icon, scaled, by its anchor.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * The same icon shown at each of the locations, scaled by iconScale. Its anchor, the point of the
 * icon put on the location, is the middle of its bottom edge, or its centre after anchorCenter().
 */
public class MapMarkerGroup extends MapAnnotation {
    public final ArrayList<LatLng> locations;
    public boolean clickable = true;
    public boolean anchorCenter = false;
    public boolean allowOverlap = false;
    public Bitmap icon;
    public float iconScale = 1;

    public MapMarkerGroup(ArrayList<LatLng> locations) {
        this.locations = locations;
    }

    public Object userData;

    public MapMarkerGroup notClickable() { clickable = false; return this; }
    public MapMarkerGroup anchorCenter() { anchorCenter = true; return this; }
    public MapMarkerGroup allowOverlap() { allowOverlap = true; return this; }
    public MapMarkerGroup icon(Bitmap icon) { this.icon = icon; return this; }
    public MapMarkerGroup iconScale(float iconScale) { this.iconScale = iconScale; return this; }
    public void setIconScale(float iconScale) { this.iconScale = iconScale; }

    @Override
    public LatLngBounds getLatLngBounds() {
        return MapPolyline.getLatLngBounds(locations);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // Scaled size, used only to offset the icon so that its anchor falls on the location.
        float width = icon.getWidth() * iconScale;
        float height = icon.getHeight() * iconScale;
        for (int idx = 0; idx < locations.size(); idx++) {
            PointF point = mapCanvasProjection.toCanvas(locations.get(idx).latitude, locations.get(idx).longitude);
            Matrix matrix = new Matrix();
            // Scale first, then translate, so the offset is in canvas pixels. Example: a 40 by 60
            // icon at scale 0.5 becomes 20 by 30; at point (100, 200) its top left goes to (90,
            // 170), or to (90, 185) when centred.
            matrix.postScale(iconScale, iconScale);
            matrix.postTranslate(point.x - width / 2, point.y - (anchorCenter ? height / 2 : height));
            canvas.drawBitmap(icon, matrix, null);
        }
    }
}
