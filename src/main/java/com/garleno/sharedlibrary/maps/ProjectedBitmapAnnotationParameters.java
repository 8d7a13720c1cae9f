/*
 * Carries every input for one drawing of a projected bitmap, as plain public fields with no logic.
 * A ProjectedBitmapAnnotation publishes an instance through set(), so filling the fields before
 * that call gives a reader a complete set.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

/**
 * What a ProjectedBitmapAnnotation draws: the terrain mesh (vertices in local metres about referenceLat/Lng and as
 * latitudes/longitudes, triangles as vertex indices), where each vertex falls in the bitmap, the bitmap, the camera
 * and the layout of the feed on the canvas, and the thermal palette and isotherm settings.
 */
public class ProjectedBitmapAnnotationParameters {
    public double[] triangleVertexLatLngs;
    public double[] triangleVertexXYZ;
    public float[] triangleVertexUvCoordinates;
    /**
     * Indices into the per-vertex arrays, stored as shorts.
     */
    public short[] triangles;
    public int numTriangleShorts;
    public int numVertices;
    public Bitmap bmp;
    public long timestamp;
    public int pictureInPictureMode;
    public int projectingThermalFeed;
    public int thermalPalette;
    public int isothermEnabled;
    public int isothermLowerValue;
    public int isothermMiddleValue;
    public int isothermUpperValue;
    public double referenceLat;
    public double referenceLng;
    public double cameraX;
    public double cameraY;
    public double cameraZ;
    public double cameraQuaternionW;
    public double cameraQuaternionX;
    public double cameraQuaternionY;
    public double cameraQuaternionZ;
    public double cameraHorizontalFov;
    public double cameraVerticalFov;
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Edges of the feed on the canvas, with x for left and right and y for top and bottom; the
     * crop edges below use the same layout.
     */
    public float feedCanvasLeftX;
    public float feedCanvasRightX;
    public float feedCanvasTopY;
    public float feedCanvasBottomY;
    public float cropCanvasLeftX;
    public float cropCanvasRightX;
    public float cropCanvasTopY;
    public float cropCanvasBottomY;
}
