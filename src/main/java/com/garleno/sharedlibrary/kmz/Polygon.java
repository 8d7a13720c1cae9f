/*
 * Polygon style and rings with a fixed binary layout; getBytes and fromBytes must write and read
 * the fields in the same order.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.maps.LatLng;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Polygon {
    public int zOrder;
    public int lineColor;
    public float lineWidth;
    public int polyColor;
    public boolean polyFill;
    public boolean polyOutline;
    public ArrayList<LatLng> outerVertices = new ArrayList<LatLng>();
    public ArrayList<ArrayList<LatLng>> innerVertices = new ArrayList<ArrayList<LatLng>>();

    byte[] getBytes() {
        // 18 is four 4-byte fields plus two flag bytes, and the extra 4 is the ring count.
        // Example: 4 outer vertices and one 3-vertex inner ring give 18 + 68 + 4 + 52 = 142.
        int length = 18 + Polyline.latLngsLength(outerVertices) + 4;
        for (int idx = 0; idx < innerVertices.size(); idx++) {
            length += Polyline.latLngsLength(innerVertices.get(idx));
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        byteBuffer.putInt(zOrder);
        byteBuffer.putInt(lineColor);
        byteBuffer.putFloat(lineWidth);
        byteBuffer.putInt(polyColor);
        // Each flag takes one byte; fromBytes reads any nonzero byte as true.
        byteBuffer.put((byte) (polyFill ? 1 : 0));
        byteBuffer.put((byte) (polyOutline ? 1 : 0));
        Polyline.putLatLngs(byteBuffer, outerVertices);
        byteBuffer.putInt(innerVertices.size());
        for (int idx = 0; idx < innerVertices.size(); idx++) {
            Polyline.putLatLngs(byteBuffer, innerVertices.get(idx));
        }
        return byteBuffer.array();
    }

    /**
     * No exceptions are caught here, so a truncated buffer throws BufferUnderflowException to the
     * caller.
     */
    static Polygon fromBytes(ByteBuffer byteBuffer) {
        Polygon polygon = new Polygon();
        polygon.zOrder = byteBuffer.getInt();
        polygon.lineColor = byteBuffer.getInt();
        polygon.lineWidth = byteBuffer.getFloat();
        polygon.polyColor = byteBuffer.getInt();
        polygon.polyFill = byteBuffer.get() != 0;
        polygon.polyOutline = byteBuffer.get() != 0;
        polygon.outerVertices = Polyline.getLatLngs(byteBuffer);
        int numInnerRings = byteBuffer.getInt();
        for (int idx = 0; idx < numInnerRings; idx++) {
            // innerVertices starts as an empty list, so rings are appended in the order they were
            // stored.
            polygon.innerVertices.add(Polyline.getLatLngs(byteBuffer));
        }
        return polygon;
    }
}
