/*
 * Plain record; numPairs starts at 0, and the fields ending in 0 and 1 belong to the first and
 * second pair.
 */
package com.garleno.sharedlibrary.kmz;

/**
 * A KML StyleMap: up to two pairs of key and style, either named by id or given inline.
 */
class StyleMap {
    String id;
    int numPairs = 0;
    String key0;
    String key1;
    String styleId0;
    String styleId1;
    Style style0;
    Style style1;
    Style preferredStyle;
}
