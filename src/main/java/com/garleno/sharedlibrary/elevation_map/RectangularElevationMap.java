/*
 * Holds a grid of elevations and the code that uses it. getHeight() interpolates within the grid's
 * triangles. createImageOverlay() turns the grid into a half-transparent bitmap on an executor,
 * and draw() shows the latest bitmap on the map. convertToTriangles() and
 * drawElevationOnVideoFeed() both pick the samples round the camera with samplesRoundCamera() and
 * place them in local metres with sampleXYZ(), for a 3D mesh or a grid drawn over the video. Every
 * method needs elevations to have at least two rows and two columns.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.util.concurrent.ExecutorService;

/**
 * A grid of elevation samples covering a latitude/longitude rectangle: row 0 is the north edge, column 0 the
 * west edge, and the last row and column lie on the south and east edges. It interpolates heights, shows itself on
 * a map as an image coloured by height, and gives the terrain mesh round a camera.
 */
class RectangularElevationMap extends MapAnnotation {
    /** How many samples the terrain mesh reaches from the camera in each direction, at most. */
    private static final int meshRadius = 30;

    /**
     * Sample value meaning no data. It is compared exactly with the doubles in elevations, and
     * getHeight() also returns it.
     */
    int noData;
    double elevationsNorthLatitude;
    double elevationsSouthLatitude;
    double elevationsWestLongitude;
    double elevationsEastLongitude;
    /**
     * Indexed as elevations[row][column], with rows running north to south and all rows the same
     * length.
     */
    double[][] elevations;
    double lowestElevation;
    double highestElevation;

    private volatile Bitmap imageOverlay;
    /**
     * Counts createImageOverlay() calls and is guarded by this object's lock.
     */
    private int imageOverlaysRequested = 0;
    /**
     * Number of the request whose bitmap was stored last, written on the executor thread.
     */
    private volatile int imageOverlaysCreated = 0;

    /**
     * The height at the point, linear within the triangles that split each grid cell from its northeast to its
     * southwest corner; noData outside the map or where a corner sample is noData.
     */
    double getHeight(double latitude, double longitude, ThreadLocalStorageForInterpolateElevationTriangularMesh storage) {
        // Points on an edge count as inside; anything beyond gives noData before any indexing.
        if (latitude > elevationsNorthLatitude || latitude < elevationsSouthLatitude || longitude < elevationsWestLongitude || longitude > elevationsEastLongitude) {
            return noData;
        }
        // Fractional row: e.g. with 3 rows spanning latitudes 46 to 45, latitude 45.75 gives (46 -
        // 45.75) / 1 * 2 = 0.5.
        double row = (elevationsNorthLatitude - latitude) / (elevationsNorthLatitude - elevationsSouthLatitude) * (elevations.length - 1);
        double column = (longitude - elevationsWestLongitude) / (elevationsEastLongitude - elevationsWestLongitude) * (elevations[0].length - 1);
        // Clamped so that r + 1 and c + 1 stay in the grid: on the south edge, row equals length -
        // 1, r becomes length - 2 and fr becomes 1.
        int r = Math.min((int) row, elevations.length - 2);
        int c = Math.min((int) column, elevations[0].length - 2);
        double fr = row - r;
        double fc = column - c;
        // This tests which side of the cell's northeast-southwest diagonal the point is on. With
        // fr = fc = 0.5 the point is on the diagonal, the northwest triangle is taken, its
        // northwest weight is 0 and the height is the mean of the northeast and southwest samples.
        boolean northwest = fr + fc <= 1;
        // Corners 1 and 2 (northeast and southwest) are shared by both triangles.
        storage.cornerHeights[0] = northwest ? elevations[r][c] : elevations[r + 1][c + 1];
        storage.cornerWeights[0] = northwest ? 1 - fr - fc : fr + fc - 1;
        storage.cornerHeights[1] = elevations[r][c + 1];
        storage.cornerWeights[1] = northwest ? fc : 1 - fr;
        storage.cornerHeights[2] = elevations[r + 1][c];
        storage.cornerWeights[2] = northwest ? fr : 1 - fc;
        double height = 0;
        // The three weights always sum to 1; any noData corner, even one with weight 0, gives
        // noData.
        for (int i = 0; i < 3; i++) {
            if (storage.cornerHeights[i] == noData) {
                return noData;
            }
            height += storage.cornerHeights[i] * storage.cornerWeights[i];
        }
        return height;
    }

    /**
     * Creates, on the executor, the image of the map: one pixel per sample, coloured from blue at lowestElevation
     * to red at highestElevation, transparent where there is no data.
     */
    void createImageOverlay(final double lowestElevation, final double highestElevation, ExecutorService executorService) {
        final int request;
        synchronized (this) {
            // Each request is numbered under the lock, so every submitted task knows its own
            // number, which imageOverlayCreated() compares.
            request = ++imageOverlaysRequested;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // One pixel per sample, with width the columns and height the rows; a new bitmap
                // starts fully transparent, so skipped noData pixels stay transparent.
                Bitmap bitmap = Bitmap.createBitmap(elevations[0].length, elevations.length, Bitmap.Config.ARGB_8888);
                for (int r = 0; r < elevations.length; r++) {
                    for (int c = 0; c < elevations[0].length; c++) {
                        if (elevations[r][c] != noData) {
                            // Fraction 0 gives hue 240 (blue) and fraction 1 gives hue 0 (red); a
                            // flat range uses 0, so all blue. Alpha 0x80 makes the colour half
                            // transparent.
                            double fraction = highestElevation > lowestElevation ? (elevations[r][c] - lowestElevation) / (highestElevation - lowestElevation) : 0;
                            bitmap.setPixel(c, r, Color.HSVToColor(0x80, new float[]{(float) (240 * (1 - fraction)), 1, 1}));
                        }
                    }
                }
                // The bitmap is stored before the counter, so once imageOverlayCreated() is true
                // the new bitmap is already in place.
                imageOverlay = bitmap;
                imageOverlaysCreated = request;
            }
        });
    }

    /** Whether the image of the last createImageOverlay() call is there. */
    synchronized boolean imageOverlayCreated() {
        // True only when the task of the latest request has finished; an older task that finishes
        // last leaves it false.
        return imageOverlaysCreated == imageOverlaysRequested;
    }

    /**
     * The first and last row and column of the samples within radius of the camera's sample, or null when fewer
     * than two rows or columns are.
     */
    private int[] samplesRoundCamera(double cameraLatitude, double cameraLongitude, int radius) {
        // Nearest sample to the camera, found by rounding; it lies outside the grid when the
        // camera does.
        int row = (int) Math.round((elevationsNorthLatitude - cameraLatitude) / (elevationsNorthLatitude - elevationsSouthLatitude) * (elevations.length - 1));
        int column = (int) Math.round((cameraLongitude - elevationsWestLongitude) / (elevationsEastLongitude - elevationsWestLongitude) * (elevations[0].length - 1));
        // Holds the first row, last row, first column and last column, clamped to the grid. E.g.
        // row -50 with radius 30 gives rows 0 to -20, which the test below rejects.
        int[] window = {Math.max(row - radius, 0), Math.min(row + radius, elevations.length - 1),
                Math.max(column - radius, 0), Math.min(column + radius, elevations[0].length - 1)};
        // The strict < needs at least two rows and two columns, that is, one whole cell.
        return window[0] < window[1] && window[2] < window[3] ? window : null;
    }

    /** The sample's point in local metres: z is its elevation above height, 0 where there is no data. */
    private void sampleXYZ(int r, int c, LatLngToMeters latLngToMeters, double height, double[] xyz, int offset) {
        xyz[offset] = latLngToMeters.x(sampleLongitude(c));
        xyz[offset + 1] = latLngToMeters.y(sampleLatitude(r));
        // Missing samples therefore sit level with the reference height rather than at the noData
        // value.
        xyz[offset + 2] = elevations[r][c] == noData ? 0 : elevations[r][c] - height;
    }

    private double sampleLatitude(int r) {
        return elevationsNorthLatitude + r * (elevationsSouthLatitude - elevationsNorthLatitude) / (elevations.length - 1);
    }

    private double sampleLongitude(int c) {
        return elevationsWestLongitude + c * (elevationsEastLongitude - elevationsWestLongitude) / (elevations[0].length - 1);
    }

    /**
     * Appends the terrain mesh round the camera to the buffers: its samples as vertices from numVertices on
     * (x, y, z in metres, z above height; latitude, longitude) and two triangles per grid cell from
     * numTriangleShorts on. The mesh shrinks round the camera until it fits the buffers. Returns the new count of triangle
     * indices; the new vertex count is written just after them.
     */
    int convertToTriangles(double[] triangleVertexXYZ, double[] triangleVertexLatLngs, short[] triangles, short numVertices, int numTriangleShorts, LatLngToMeters latLngToMeters, double cameraLatitude, double cameraLongitude, double height) {
        // Free vertex slots in the smaller of the two buffers, after the slots already used.
        int vertexRoom = Math.min(triangleVertexXYZ.length / 3, triangleVertexLatLngs.length / 2) - numVertices;
        // One short is held back for the vertex count that is written after the indices.
        int triangleRoom = triangles.length - 1 - numTriangleShorts;
        // Tries the largest window first: away from the edges, radius 30 gives 61 by 61 = 3721
        // vertices and 60 * 60 * 6 = 21600 indices. If that does not fit, radius 29 gives 59 by
        // 59, and so on.
        for (int radius = meshRadius; radius > 0; radius--) {
            int[] window = samplesRoundCamera(cameraLatitude, cameraLongitude, radius);
            if (window == null) {
                // A smaller radius gives a window inside this one, so it cannot be valid either.
                break;
            }
            int rows = window[1] - window[0] + 1;
            int columns = window[3] - window[2] + 1;
            // Each cell adds two triangles of three indices each.
            if (rows * columns > vertexRoom || (rows - 1) * (columns - 1) * 6 > triangleRoom) {
                continue;
            }
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    // Vertices are numbered row by row after the existing ones; XYZ takes three
                    // doubles per vertex and lat/lng two.
                    int vertex = numVertices + r * columns + c;
                    sampleXYZ(window[0] + r, window[2] + c, latLngToMeters, height, triangleVertexXYZ, 3 * vertex);
                    triangleVertexLatLngs[2 * vertex] = sampleLatitude(window[0] + r);
                    triangleVertexLatLngs[2 * vertex + 1] = sampleLongitude(window[2] + c);
                    // Every vertex off the first row and column closes one cell, so each cell is
                    // emitted exactly once.
                    if (r > 0 && c > 0) {
                        // the cell northwest of this vertex
                        short northwest = (short) (vertex - columns - 1);
                        // Both triangles share the cell's northeast-southwest diagonal, as in
                        // getHeight(): northwest, northeast, southwest, then northeast, southeast,
                        // southwest.
                        triangles[numTriangleShorts++] = northwest;
                        triangles[numTriangleShorts++] = (short) (northwest + 1);
                        triangles[numTriangleShorts++] = (short) (vertex - 1);
                        triangles[numTriangleShorts++] = (short) (northwest + 1);
                        triangles[numTriangleShorts++] = (short) vertex;
                        triangles[numTriangleShorts++] = (short) (vertex - 1);
                    }
                }
            }
            numVertices += rows * columns;
            break;
        }
        // The vertex count goes into the reserved slot. When no window fitted or none was valid,
        // nothing is appended and both counts come back unchanged.
        triangles[numTriangleShorts] = numVertices;
        return numTriangleShorts;
    }

    /**
     * Draws the grid of the terrain round the camera, as the camera sees it, on the canvas where its feed is shown
     * at feedCanvasPosition, within the crop window.
     */
    void drawElevationOnVideoFeed(CameraProjection cameraProjection, LatLngToMeters latLngToMeters, double height, Canvas canvas, RectF feedCanvasPosition, RectF cropWindow, Paint paint) {
        // The camera's position in metres is turned back into latitude and longitude to pick the
        // window.
        int[] window = samplesRoundCamera(latLngToMeters.latitude(cameraProjection.cameraY), latLngToMeters.longitude(cameraProjection.cameraX), meshRadius);
        if (window == null) {
            return;
        }
        int columns = window[3] - window[2] + 1;
        // One slot per window sample, row by row, left null where the sample cannot be projected.
        float[][] points = new float[(window[1] - window[0] + 1) * columns][];
        double[] xyz = new double[3];
        // save() and restore() keep the crop clip from affecting later drawing on the canvas.
        canvas.save();
        canvas.clipRect(cropWindow);
        for (int r = window[0]; r <= window[1]; r++) {
            for (int c = window[2]; c <= window[3]; c++) {
                int i = (r - window[0]) * columns + c - window[2];
                sampleXYZ(r, c, latLngToMeters, height, xyz, 0);
                float[] point = new float[2];
                // When toCanvas() returns false the slot stays null, so no line touches that
                // sample.
                if (cameraProjection.toCanvas(xyz[0], xyz[1], xyz[2], feedCanvasPosition, point)) {
                    points[i] = point;
                }
                // lines to the samples west and north of this one
                if (points[i] != null && c > window[2] && points[i - 1] != null) {
                    // Both ends must be projected; here points[i] and point are the same array.
                    canvas.drawLine(points[i - 1][0], points[i - 1][1], point[0], point[1], paint);
                }
                // i - columns is the same column one row up.
                if (points[i] != null && r > window[0] && points[i - columns] != null) {
                    canvas.drawLine(points[i - columns][0], points[i - columns][1], point[0], point[1], paint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return new LatLngBounds(elevationsNorthLatitude, elevationsEastLongitude, elevationsSouthLatitude, elevationsWestLongitude);
    }

    /** Shows the image once it is created. */
    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // Read once, so a bitmap replaced on the executor thread during drawing does not change
        // which one is drawn.
        Bitmap image = imageOverlay;
        if (image != null) {
            PointF northWest = mapCanvasProjection.toCanvas(elevationsNorthLatitude, elevationsWestLongitude);
            PointF southEast = mapCanvasProjection.toCanvas(elevationsSouthLatitude, elevationsEastLongitude);
            // The bitmap is stretched over the rectangle between the projected northwest and
            // southeast corners.
            canvas.drawBitmap(image, null, new RectF(northWest.x, northWest.y, southEast.x, southEast.y), null);
        }
    }
}
