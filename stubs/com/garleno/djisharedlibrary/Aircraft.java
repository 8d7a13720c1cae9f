package com.garleno.djisharedlibrary;

/**
 * Stand-in for the aircraft that the drone SDK connects to; neither can be had here. It only holds
 * the state that DjiApi reads, which a run or a test sets; nothing flies.
 */
public class Aircraft {

    /** The connected aircraft, or null while none is connected. */
    public static volatile Aircraft connected;

    public volatile boolean flying;
    public volatile double latitude = Double.NaN;
    public volatile double longitude = Double.NaN;
    /** Metres above the reference (home) point. */
    public volatile double altitude;
    public volatile double homeLatitude = Double.NaN;
    public volatile double homeLongitude = Double.NaN;
    /** Metres; NaN until the aircraft reports it. */
    public volatile double maxFlightAltitude = Double.NaN;
    public volatile double velocityNorth;
    public volatile double velocityEast;
    public volatile double velocityDown;
    /** Degrees from north. */
    public volatile double yaw;
    public volatile boolean followingWaypoints;
    public volatile int numWaypointsReached;
}
