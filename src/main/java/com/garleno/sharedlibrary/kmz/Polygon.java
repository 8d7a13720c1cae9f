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
        throw new UnsupportedOperationException("TODO");
    }

    static Polygon fromBytes(ByteBuffer byteBuffer) {
        throw new UnsupportedOperationException("TODO");
    }
}
