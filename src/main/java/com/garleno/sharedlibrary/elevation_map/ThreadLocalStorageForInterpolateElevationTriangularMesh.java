package com.garleno.sharedlibrary.elevation_map;

/**
 * TODO
 */
class ThreadLocalStorageForInterpolateElevationTriangularMesh {
}
