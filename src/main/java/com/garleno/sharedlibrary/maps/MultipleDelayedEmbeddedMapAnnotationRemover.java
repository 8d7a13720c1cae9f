package com.garleno.sharedlibrary.maps;

/**
 * TODO
 */
public class MultipleDelayedEmbeddedMapAnnotationRemover {
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
        throw new UnsupportedOperationException("TODO");
    }

    public void updateMapAnnotation(MapAnnotation mapAnnotation) {
        throw new UnsupportedOperationException("TODO");
    }
}
