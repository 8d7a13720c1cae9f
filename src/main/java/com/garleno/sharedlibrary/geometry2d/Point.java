/*
 * Mutable 2D point; both coordinates are public and may be changed in place.
 */
package com.garleno.sharedlibrary.geometry2d;

public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
