/*
 * Exposes the state of the aircraft held in Aircraft.connected through getters that each read that
 * static reference once and fall back when it is null: NaN for numbers, false for flags, 0 for the
 * waypoint count, and a message from manage(). Nothing is kept here. Every call reads the current
 * aircraft afresh, so two calls in a row may see different aircraft or different values.
 */
package com.garleno.djisharedlibrary;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

/**
 * The app's access to the drone: reads the connected aircraft's state.
 */
public class DjiApi {

    /** The highest max flight altitude that an aircraft accepts, in metres. */
    public static final double maxMaxFlightAltitude = 500;

    /** Returns the status line: why there is nothing to fly yet, or empty. */
    public String manage() {
        // Only a missing aircraft gives a message; a connected one always gives the empty string.
        if (Aircraft.connected == null) {
            return StaticApp.getStr(R.string.no_aircraft_connected);
        }
        return "";
    }

    public boolean isConnected() {
        return Aircraft.connected != null;
    }

    public boolean isFlying() {
        // The reference is read once into a local, so the null test and the field read use the
        // same aircraft even if Aircraft.connected is replaced in between; every getter below does
        // the same.
        Aircraft aircraft = Aircraft.connected;
        return aircraft != null && aircraft.flying;
    }

    public double getDroneLatitude() {
        Aircraft aircraft = Aircraft.connected;
        // NaN stands for unknown, and callers must test it with Double.isNaN() because NaN never
        // compares equal to anything.
        return aircraft == null ? Double.NaN : aircraft.latitude;
    }

    public double getDroneLongitude() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.longitude;
    }

    public double getAltitudeAboveReferenceLocation() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.altitude;
    }

    public double getReferenceLatitude() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.homeLatitude;
    }

    public double getReferenceLongitude() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.homeLongitude;
    }

    /** The aircraft's max flight altitude, or the highest one possible while it is not known. */
    public double getMaxFlightAltitudeOrMaxMaxFlightAltitude() {
        Aircraft aircraft = Aircraft.connected;
        // An aircraft whose max altitude is still NaN also gives 500, so callers always get a real
        // number to check altitudes against.
        return aircraft == null || Double.isNaN(aircraft.maxFlightAltitude) ? maxMaxFlightAltitude : aircraft.maxFlightAltitude;
    }

    public double getVelocityNorth() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.velocityNorth;
    }

    public double getVelocityEast() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.velocityEast;
    }

    public double getVelocityDown() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.velocityDown;
    }

    public double getYaw() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft == null ? Double.NaN : aircraft.yaw;
    }

    public boolean isFollowingWaypoints() {
        Aircraft aircraft = Aircraft.connected;
        return aircraft != null && aircraft.followingWaypoints;
    }

    public int getNumWaypointsReached() {
        Aircraft aircraft = Aircraft.connected;
        // 0 is returned rather than a sentinel, so having no aircraft reads the same as an
        // aircraft that has reached no waypoint yet.
        return aircraft == null ? 0 : aircraft.numWaypointsReached;
    }
}
