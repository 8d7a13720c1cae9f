/*
 * Handle returned by embedding; calling remove() takes that annotation off the map.
 */
package com.garleno.sharedlibrary.maps;

public abstract class EmbeddedMapAnnotationRemover {
    public abstract void remove();
}
