/*
 * A styled line, plus the helpers that store location lists, which the other kmz record types
 * share.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.maps.LatLng;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Polyline {
    public int zOrder;
    public int lineColor;
    public float lineWidth;
    public ArrayList<LatLng> locations = new ArrayList<LatLng>();

    byte[] getBytes() {
        // 12 covers zOrder, lineColor and lineWidth.
        ByteBuffer byteBuffer = ByteBuffer.allocate(12 + latLngsLength(locations));
        byteBuffer.putInt(zOrder);
        byteBuffer.putInt(lineColor);
        byteBuffer.putFloat(lineWidth);
        putLatLngs(byteBuffer, locations);
        return byteBuffer.array();
    }

    static Polyline fromBytes(ByteBuffer byteBuffer) {
        Polyline polyline = new Polyline();
        polyline.zOrder = byteBuffer.getInt();
        polyline.lineColor = byteBuffer.getInt();
        polyline.lineWidth = byteBuffer.getFloat();
        polyline.locations = getLatLngs(byteBuffer);
        return polyline;
    }

    // A list of locations is stored as its size followed by latitude and longitude of each
    static int latLngsLength(ArrayList<LatLng> latLngs) {
        // Example: 3 locations take 4 + 48 = 52 bytes.
        return 4 + 16 * latLngs.size();
    }

    static void putLatLngs(ByteBuffer byteBuffer, ArrayList<LatLng> latLngs) {
        // The buffer needs latLngsLength bytes free, or ByteBuffer throws BufferOverflowException.
        byteBuffer.putInt(latLngs.size());
        for (int idx = 0; idx < latLngs.size(); idx++) {
            byteBuffer.putDouble(latLngs.get(idx).latitude);
            byteBuffer.putDouble(latLngs.get(idx).longitude);
        }
    }

    static ArrayList<LatLng> getLatLngs(ByteBuffer byteBuffer) {
        // A negative size yields an empty list; a size larger than the data throws
        // BufferUnderflowException.
        int size = byteBuffer.getInt();
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        for (int idx = 0; idx < size; idx++) {
            // Java evaluates arguments left to right, so the first double read becomes the
            // latitude, matching putLatLngs.
            latLngs.add(new LatLng(byteBuffer.getDouble(), byteBuffer.getDouble()));
        }
        return latLngs;
    }
}
