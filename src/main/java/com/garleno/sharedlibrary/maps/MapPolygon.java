/*
 * Fills an area with holes on a canvas. draw joins the outer ring and each inner ring into one
 * path of closed contours and fills it with a single paint.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * An area on a map filled with a colour: inside its outer vertices and outside its inner rings.
 */
public class MapPolygon extends MapAnnotation {
    public final ArrayList<LatLng> locations;
    public final ArrayList<ArrayList<LatLng>> innerVertices = new ArrayList<ArrayList<LatLng>>();
    public boolean clickable = true;
    public int color = 0xff000000;

    public MapPolygon(ArrayList<LatLng> locations) {
        this.locations = locations;
    }

    public MapPolygon notClickable() { clickable = false; return this; }
    public MapPolygon color(int color) { this.color = color; return this; }
    public MapPolygon addInnerVertices(ArrayList<LatLng> innerVertices) { this.innerVertices.add(innerVertices); return this; }

    @Override
    public LatLngBounds getLatLngBounds() {
        return MapPolyline.getLatLngBounds(locations);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        Path path = new Path();
        MapPolyline.addToPath(path, locations, mapCanvasProjection);
        path.close();
        for (int idx = 0; idx < innerVertices.size(); idx++) {
            MapPolyline.addToPath(path, innerVertices.get(idx), mapCanvasProjection);
            path.close();
        }
        // Even-odd filling makes holes whatever the winding of each ring: a point inside the outer
        // ring and one inner ring crosses two edges and stays unfilled, while a point inside two
        // overlapping inner rings crosses three and is filled again.
        path.setFillType(Path.FillType.EVEN_ODD);
        // Anti-aliased fill in color, which defaults to opaque black.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }
}
