/*
 * set() replaces the whole parameters object, so a reader gets either the old object or the new
 * one.
 */
package com.garleno.sharedlibrary.maps;

/**
 * A bitmap projected onto the terrain: holds the latest parameters (mesh, texture coordinates, camera and
 * bitmap) that the renderer of the annotation draws.
 */
public class ProjectedBitmapAnnotation {
    /**
     * Volatile, so a thread reading it sees the object that set() stored last.
     */
    public volatile ProjectedBitmapAnnotationParameters parameters;

    public void set(ProjectedBitmapAnnotationParameters parameters) {
        this.parameters = parameters;
    }
}
