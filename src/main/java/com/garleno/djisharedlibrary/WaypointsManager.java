/*
 * Holds the latest aircraft state that notifyUasState() pushes in, overwriting all twelve values
 * at once. Until the first call the doubles are NaN, the flag is false and the count is 0, so
 * readers must expect NaN before any state arrives. The fields are public and stored without
 * checks, so readers see exactly what the last call passed.
 */
package com.garleno.djisharedlibrary;

/**
 * Keeps the aircraft's latest state for the waypoint mission.
 */
public class WaypointsManager {

    public double droneLatitude = Double.NaN;
    public double droneLongitude = Double.NaN;
    public double altitudeAboveReferenceLocation = Double.NaN;
    public double referenceLatitude = Double.NaN;
    public double referenceLongitude = Double.NaN;
    public double maxFlightAltitude = Double.NaN;
    public double velocityNorth = Double.NaN;
    public double velocityEast = Double.NaN;
    public double velocityDown = Double.NaN;
    public double yaw = Double.NaN;
    public boolean followingWaypoints;
    public int numWaypointsReached;

    /**
     * The arguments come in the same order as the fields, and NaN values are stored as given.
     */
    public void notifyUasState(double droneLatitude, double droneLongitude, double altitudeAboveReferenceLocation, double referenceLatitude, double referenceLongitude, double maxFlightAltitude, double velocityNorth, double velocityEast, double velocityDown, double yaw, boolean followingWaypoints, int numWaypointsReached) {
        this.droneLatitude = droneLatitude;
        this.droneLongitude = droneLongitude;
        this.altitudeAboveReferenceLocation = altitudeAboveReferenceLocation;
        this.referenceLatitude = referenceLatitude;
        this.referenceLongitude = referenceLongitude;
        this.maxFlightAltitude = maxFlightAltitude;
        this.velocityNorth = velocityNorth;
        this.velocityEast = velocityEast;
        this.velocityDown = velocityDown;
        this.yaw = yaw;
        this.followingWaypoints = followingWaypoints;
        this.numWaypointsReached = numWaypointsReached;
    }
}
