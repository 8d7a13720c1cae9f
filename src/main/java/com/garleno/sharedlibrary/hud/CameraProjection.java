/*
 * Projects local-metre points onto a canvas rectangle through a pinhole camera model. toCanvas
 * rotates a point's offset from the camera into camera axes and divides by depth.
 * convertTrianglesToOpenGlUV runs toCanvas over a vertex array to make texture coordinates, and
 * keeps only the triangles that are fully visible. copy and equals duplicate or compare the state
 * field by field.
 */
package com.garleno.sharedlibrary.hud;

import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.geometry3d.Quaternion;

/**
 * A camera in local metres (x east, y north, z up, as LatLngToMeters gives them) and how it projects points onto
 * the canvas where its feed is shown. With the identity orientation the camera looks north, the right of its
 * image is east and the top is up; cameraCenterOrientationFromNorth turns the camera from there. The fields of
 * view are full angles in degrees.
 */
public class CameraProjection {
    public double cameraX;
    public double cameraY;
    public double cameraZ;
    public Quaternion cameraCenterOrientationFromNorth = new Quaternion();
    public double horizontalFov;
    public double verticalFov;

    /**
     * Copies component by component into this object's own Quaternion, so the two projections
     * never share one orientation instance.
     */
    public void copy(CameraProjection other) {
        cameraX = other.cameraX;
        cameraY = other.cameraY;
        cameraZ = other.cameraZ;
        cameraCenterOrientationFromNorth.w = other.cameraCenterOrientationFromNorth.w;
        cameraCenterOrientationFromNorth.x = other.cameraCenterOrientationFromNorth.x;
        cameraCenterOrientationFromNorth.y = other.cameraCenterOrientationFromNorth.y;
        cameraCenterOrientationFromNorth.z = other.cameraCenterOrientationFromNorth.z;
        horizontalFov = other.horizontalFov;
        verticalFov = other.verticalFov;
    }

    /**
     * Plain == on doubles: NaN fields never compare equal, and 0.0 equals -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraProjection)) {
            return false;
        }
        CameraProjection other = (CameraProjection) o;
        return cameraX == other.cameraX && cameraY == other.cameraY && cameraZ == other.cameraZ
                && cameraCenterOrientationFromNorth.w == other.cameraCenterOrientationFromNorth.w
                && cameraCenterOrientationFromNorth.x == other.cameraCenterOrientationFromNorth.x
                && cameraCenterOrientationFromNorth.y == other.cameraCenterOrientationFromNorth.y
                && cameraCenterOrientationFromNorth.z == other.cameraCenterOrientationFromNorth.z
                && horizontalFov == other.horizontalFov && verticalFov == other.verticalFov;
    }

    /**
     * Where the point (x, y, z) falls on the canvas, written to canvasXY[0..1], when the whole camera image is
     * shown at feedCanvasPosition. Returns false when the point is not in front of the camera.
     */
    public boolean toCanvas(double x, double y, double z, RectF feedCanvasPosition, float[] canvasXY) {
        // Turn the offset from the camera by the inverse of the orientation: v' = v + w t + q x t, t = 2 q x v
        double qx = -cameraCenterOrientationFromNorth.x;
        double qy = -cameraCenterOrientationFromNorth.y;
        double qz = -cameraCenterOrientationFromNorth.z;
        double qw = cameraCenterOrientationFromNorth.w;
        double vx = x - cameraX;
        double vy = y - cameraY;
        double vz = z - cameraZ;
        // Negating x, y and z above gives the conjugate, which for a unit quaternion is the
        // inverse rotation, taking world offsets into camera axes.
        double tx = 2 * (qy * vz - qz * vy);
        double ty = 2 * (qz * vx - qx * vz);
        double tz = 2 * (qx * vy - qy * vx);
        double right = vx + qw * tx + (qy * tz - qz * ty);
        double forward = vy + qw * ty + (qz * tx - qx * tz);
        double up = vz + qw * tz + (qx * ty - qy * tx);
        // Points on or behind the camera plane are rejected; this also keeps forward out of the
        // divisions below.
        if (forward <= 0) {
            return false;
        }
        // -1..1 across the image
        double imageX = right / forward / Math.tan(Math.toRadians(horizontalFov) / 2);
        // Example: a horizontalFov of 90 gives tan 45° = 1, so a point 10 m ahead and 10 m right
        // lands at imageX 1, the right edge. Points outside the field of view get values beyond ±1
        // and still return true.
        double imageY = up / forward / Math.tan(Math.toRadians(verticalFov) / 2);
        // imageX -1 maps to the rect's left and 1 to its right; imageY is flipped because canvas y
        // grows downward, so imageY 1 lands on top.
        canvasXY[0] = (float) (feedCanvasPosition.left + (imageX + 1) / 2 * feedCanvasPosition.width());
        canvasXY[1] = (float) (feedCanvasPosition.top + (1 - imageY) / 2 * feedCanvasPosition.height());
        return true;
    }

    /**
     * Writes, for each vertex, where it falls in a bitmap of the canvas (u, v in 0..1 from the top left) and keeps
     * only the triangles whose three vertices are in front of the camera and within the crop window, the part of
     * the canvas where the feed is seen. Returns the count of triangle indices kept; the vertex count is written
     * just after them.
     */
    public int convertTrianglesToOpenGlUV(RectF feedCanvasPosition, RectF cropWindow, int canvasWidth, int canvasHeight, double[] triangleVertexXYZ, int numXYZ, double[] triangleVertexLatLngs, LatLngToMeters latLngToMeters, short[] triangles, int numTriangleShorts, float[] triangleVertexUvCoordinates) {
        // Expects three doubles per vertex in numXYZ and every triangle index below numXYZ / 3.
        int numVertices = numXYZ / 3;
        boolean[] seen = new boolean[numVertices];
        float[] canvasXY = new float[2];
        for (int i = 0; i < numVertices; i++) {
            // On false, canvasXY keeps the previous vertex's values, but the vertex is marked
            // unseen, so its triangles are dropped below.
            seen[i] = toCanvas(triangleVertexXYZ[3 * i], triangleVertexXYZ[3 * i + 1], triangleVertexXYZ[3 * i + 2], feedCanvasPosition, canvasXY)
                    && cropWindow.contains(canvasXY[0], canvasXY[1]);
            // Dividing by the canvas size gives u and v with the origin at top left; off-canvas
            // vertices fall outside 0..1.
            triangleVertexUvCoordinates[2 * i] = canvasXY[0] / canvasWidth;
            triangleVertexUvCoordinates[2 * i + 1] = canvasXY[1] / canvasHeight;
        }
        int kept = 0;
        // Compacts in place, since kept never passes i. Example: triangles 0,1,2 and 2,3,4 with
        // vertex 1 hidden leave 2,3,4 and kept 3.
        for (int i = 0; i + 2 < numTriangleShorts; i += 3) {
            if (seen[triangles[i]] && seen[triangles[i + 1]] && seen[triangles[i + 2]]) {
                triangles[kept++] = triangles[i];
                triangles[kept++] = triangles[i + 1];
                triangles[kept++] = triangles[i + 2];
            }
        }
        // Needs one slot past the kept indices; if every triangle is kept, this writes at index
        // numTriangleShorts.
        triangles[kept] = (short) numVertices;
        return kept;
    }
}
