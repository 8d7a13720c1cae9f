package com.garleno.sharedlibrary.kmz;

/**
 * TODO
 */
public class KmzCache {
    public void addKmzToCache(Kmz kmz) {
        throw new UnsupportedOperationException("TODO");
    }
}
