package com.garleno.sharedlibrary.maps;

/**
 * TODO
 */
public class ProjectedBitmapAnnotation {
    public void set(ProjectedBitmapAnnotationParameters parameters) {
        throw new UnsupportedOperationException("TODO");
    }
}
