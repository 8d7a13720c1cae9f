package com.garleno.sharedlibrary.geometry2d;

import java.util.ArrayList;

public class Polygon {
    public ArrayList<Point> points = new ArrayList<Point>();

    public boolean isClockwise() {
        throw new UnsupportedOperationException("TODO");
    }
}
