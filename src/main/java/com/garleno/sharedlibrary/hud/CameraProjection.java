package com.garleno.sharedlibrary.hud;

import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.geometry3d.Quaternion;

/**
 * TODO
 */
public class CameraProjection {
    public double cameraX;
    public double cameraY;
    public double cameraZ;
    public Quaternion cameraCenterOrientationFromNorth = new Quaternion();
    public double horizontalFov;
    public double verticalFov;

    public void copy(CameraProjection other) {
        throw new UnsupportedOperationException("TODO");
    }

    public int convertTrianglesToOpenGlUV(RectF feedCanvasPosition, RectF cropWindow, int canvasWidth, int canvasHeight, double[] triangleVertexXYZ, int numXYZ, double[] triangleVertexLatLngs, LatLngToMeters latLngToMeters, short[] triangles, int numTriangleShorts, float[] triangleVertexUvCoordinates) {
        throw new UnsupportedOperationException("TODO");
    }
}
