/*
 * Keeps one annotation shown in a changing set of maps. Each Embedding pairs a map and its camera
 * north with the remover that the current annotation's own embed() returned. Re-embedding always
 * takes the old copy out before adding the new one.
 */
package com.garleno.sharedlibrary.maps;

import java.util.ArrayList;

/**
 * Embeds an annotation, given later and replaced at will, in every map handed to embed(): each map is
 * remembered, and updateMapAnnotation() takes the annotation embedded before out of each map and embeds the
 * new one. The remover that embed() returns takes the annotation out of that map and forgets the map.
 */
public class MultipleDelayedEmbeddedMapAnnotationRemover {
    private MapAnnotation mapAnnotation;
    private final ArrayList<Embedding> embeddings = new ArrayList<>();

    private class Embedding extends EmbeddedMapAnnotationRemover {
        final MapInterface map;
        final double cameraNorth;
        EmbeddedMapAnnotationRemover remover;

        Embedding(MapInterface map, double cameraNorth) {
            this.map = map;
            this.cameraNorth = cameraNorth;
        }

        void embed() {
            // Removing first keeps a map from holding both the old and the new annotation at once.
            removeEmbedded();
            // With no annotation yet, the map is still remembered and is filled at the next
            // updateMapAnnotation().
            if (mapAnnotation != null) {
                remover = mapAnnotation.embed(map, cameraNorth);
            }
        }

        void removeEmbedded() {
            if (remover != null) {
                remover.remove();
                remover = null;
            }
        }

        @Override
        public void remove() {
            // Leaving the list first means later updates skip this map; a second remove() does
            // nothing more, since remover is null by then.
            embeddings.remove(this);
            removeEmbedded();
        }
    }

    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
        Embedding embedding = new Embedding(map, cameraNorth);
        embeddings.add(embedding);
        embedding.embed();
        return embedding;
    }

    public void updateMapAnnotation(MapAnnotation mapAnnotation) {
        this.mapAnnotation = mapAnnotation;
        for (int i = 0; i < embeddings.size(); i++) {
            embeddings.get(i).embed();
        }
    }
}
