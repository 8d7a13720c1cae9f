package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;

import java.util.concurrent.ExecutorService;

/**
 * TODO
 */
class RectangularElevationMap extends MapAnnotation {
    int noData;
    double elevationsNorthLatitude;
    double elevationsSouthLatitude;
    double elevationsWestLongitude;
    double elevationsEastLongitude;
    double[][] elevations;
    double lowestElevation;
    double highestElevation;

    double getHeight(double latitude, double longitude, ThreadLocalStorageForInterpolateElevationTriangularMesh storage) {
        throw new UnsupportedOperationException("TODO");
    }

    void createImageOverlay(double lowestElevation, double highestElevation, ExecutorService executorService) {
        throw new UnsupportedOperationException("TODO");
    }

    boolean imageOverlayCreated() {
        throw new UnsupportedOperationException("TODO");
    }

    int convertToTriangles(double[] triangleVertexXYZ, double[] triangleVertexLatLngs, short[] triangles, short numVertices, int numTriangleShorts, LatLngToMeters latLngToMeters, double cameraLatitude, double cameraLongitude, double height) {
        throw new UnsupportedOperationException("TODO");
    }

    void drawElevationOnVideoFeed(CameraProjection cameraProjection, LatLngToMeters latLngToMeters, double height, Canvas canvas, RectF feedCanvasPosition, RectF cropWindow, Paint paint) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        throw new UnsupportedOperationException("TODO");
    }
}
