package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.maps.LatLng;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Points that share one icon.
 */
public class MarkerGroup {
    public String name;
    public int zOrder;
    public Bitmap icon;
    public float widthIn32PixelUnits;
    public ArrayList<LatLng> locations;
    public String styleName;

    public MarkerGroup(int zOrder, Bitmap icon, float widthIn32PixelUnits, ArrayList<LatLng> locations, String styleName) {
        this.zOrder = zOrder;
        this.icon = icon;
        this.widthIn32PixelUnits = widthIn32PixelUnits;
        this.locations = locations;
        this.styleName = styleName;
    }

    byte[] getBytes() {
        throw new UnsupportedOperationException("TODO");
    }

    static MarkerGroup fromBytes(ByteBuffer byteBuffer) {
        throw new UnsupportedOperationException("TODO");
    }
}
