/*
 * Per-thread scratch: the final fields pin two three-slot arrays, one slot per triangle corner, so
 * only their contents ever change.
 */
package com.garleno.sharedlibrary.elevation_map;

/**
 * Scratch of RectangularElevationMap.getHeight: the heights of the three samples at the corners of the
 * triangle that holds the point, and their weights. Its caller keeps one per thread that asks for heights.
 */
class ThreadLocalStorageForInterpolateElevationTriangularMesh {
    final double[] cornerHeights = new double[3];
    final double[] cornerWeights = new double[3];
}
