package com.garleno.sharedlibrary.maps;

/**
 * A map that shows annotations, handed in by the map view that embeds them.
 */
public interface MapInterface {
    /** Shows the annotation until the returned remover is called. */
    EmbeddedMapAnnotationRemover addMapAnnotation(MapAnnotation mapAnnotation);
}
