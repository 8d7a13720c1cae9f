/*
 * Plain quaternion; w starts at 1 and the rest at 0, so a new one is the identity rotation.
 */
package com.garleno.sharedlibrary.geometry3d;

public class Quaternion {
    public double w = 1;
    public double x;
    public double y;
    public double z;
}
