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
        throw new UnsupportedOperationException("TODO");
    }

    static Polyline fromBytes(ByteBuffer byteBuffer) {
        throw new UnsupportedOperationException("TODO");
    }
}
