/*
 * Serialises a marker group to a big-endian byte layout and back. getBytes sizes the buffer up
 * front from the same pieces it then writes, and fromBytes reads them in the identical order, so
 * the two must change together. Strings and location lists use shared helpers.
 */
package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garleno.sharedlibrary.maps.LatLng;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect.
        icon.compress(Bitmap.CompressFormat.PNG, 0, bitmapStream);
        byte[] iconBytes = bitmapStream.toByteArray();
        byte[] nameBytes = name == null ? null : name.getBytes(StandardCharsets.UTF_8);
        byte[] styleNameBytes = styleName == null ? null : styleName.getBytes(StandardCharsets.UTF_8);

        // 8 covers zOrder and the width float, and 4 covers the icon length. Example: a two-byte
        // name, no style name, 100 icon bytes and 2 locations give 8 + 6 + 4 + 4 + 100 + 36 = 158.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + stringLength(nameBytes) + stringLength(styleNameBytes)
                + 4 + iconBytes.length + Polyline.latLngsLength(locations));
        byteBuffer.putInt(zOrder);
        byteBuffer.putFloat(widthIn32PixelUnits);
        putString(byteBuffer, nameBytes);
        putString(byteBuffer, styleNameBytes);
        byteBuffer.putInt(iconBytes.length);
        byteBuffer.put(iconBytes);
        Polyline.putLatLngs(byteBuffer, locations);
        // The allocation is exact, so the backing array holds nothing past the last field.
        return byteBuffer.array();
    }

    // Returns null when the bytes don't hold a readable marker group
    static MarkerGroup fromBytes(ByteBuffer byteBuffer) {
        try {
            int zOrder = byteBuffer.getInt();
            float widthIn32PixelUnits = byteBuffer.getFloat();
            String name = getString(byteBuffer);
            String styleName = getString(byteBuffer);
            // A negative length here throws NegativeArraySizeException, and one past the buffer's
            // end throws BufferUnderflowException; both are caught below and give null.
            byte[] iconBytes = new byte[byteBuffer.getInt()];
            byteBuffer.get(iconBytes);
            // An icon that fails to decode makes the whole group unreadable.
            Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, Kmz.options);
            if (icon == null) {
                return null;
            }
            MarkerGroup markerGroup = new MarkerGroup(zOrder, icon, widthIn32PixelUnits, Polyline.getLatLngs(byteBuffer), styleName);
            // The constructor takes no name, so it is set afterwards.
            markerGroup.name = name;
            return markerGroup;
        } catch (BufferUnderflowException | NegativeArraySizeException ex) {
            return null;
        }
    }

    // A string is stored as its length in bytes (-1 for null) followed by its UTF-8 bytes
    private static int stringLength(byte[] stringBytes) {
        return 4 + (stringBytes == null ? 0 : stringBytes.length);
    }

    private static void putString(ByteBuffer byteBuffer, byte[] stringBytes) {
        if (stringBytes == null) {
            byteBuffer.putInt(-1);
        } else {
            byteBuffer.putInt(stringBytes.length);
            byteBuffer.put(stringBytes);
        }
    }

    private static String getString(ByteBuffer byteBuffer) {
        int length = byteBuffer.getInt();
        // Any negative length reads as null, though putString only ever writes -1.
        if (length < 0) {
            return null;
        }
        // A length larger than what remains throws BufferUnderflowException, which fromBytes turns
        // into null.
        byte[] stringBytes = new byte[length];
        byteBuffer.get(stringBytes);
        return new String(stringBytes, StandardCharsets.UTF_8);
    }
}
