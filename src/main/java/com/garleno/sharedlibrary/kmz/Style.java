/*
 * Mutable record that a parser fills field by field; anything left unset keeps the defaults below,
 * and icon starts null.
 */
package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;

/**
 * A KML Style, with KML's defaults: white opaque line and fill, width 1, fill and outline on, icon
 * scale 1, hotspot at the icon's centre.
 */
class Style {
    String id;
    int lineColor = 0xffffffff;
    float lineWidth = 1;
    int polyColor = 0xffffffff;
    boolean polyFill = true;
    boolean polyOutline = true;
    float iconScale = 1;
    String iconName;
    /**
     * These defaults are fractions, matching units 0 below.
     */
    float iconHotspotX = 0.5f;
    float iconHotspotY = 0.5f;
    /** 0 fraction, 1 pixels, 2 insetPixels */
    int iconHotspotXUnits = 0;
    int iconHotspotYUnits = 0;
    Bitmap icon;
    boolean loadIconAttempted = false;
}
