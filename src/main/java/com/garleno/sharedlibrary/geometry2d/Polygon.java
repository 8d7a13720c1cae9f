/*
 * A closed ring of points in order, with an orientation test by signed area.
 */
package com.garleno.sharedlibrary.geometry2d;

import java.util.ArrayList;

public class Polygon {
    public ArrayList<Point> points = new ArrayList<Point>();

    // With x to the right and y up: the shoelace sum of a clockwise polygon is negative
    public boolean isClockwise() {
        double sum = 0;
        for (int idx = 0; idx < points.size(); idx++) {
            Point p1 = points.get(idx);
            // The modulo pairs the last point with the first; fewer than three points always sum
            // to zero, so they report false.
            Point p2 = points.get((idx + 1) % points.size());
            sum += p1.x * p2.y - p2.x * p1.y;
        }
        return sum < 0;
    }
}
