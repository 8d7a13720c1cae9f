/*
 * Extends the shared application with drone objects: the waypoint state and the flight logger
 * exist from onCreate() on, while djiApi stays null until startDjiApi() is called.
 */
package com.garleno.djisharedlibrary;

import com.garleno.sharedlibrary.StaticApp;

/**
 * The application of the drone apps: adds the drone API, the waypoints and the flight log.
 */
public abstract class DjiStaticApp extends StaticApp {

    /** Null until startDjiApi(). */
    public DjiApi djiApi;
    public WaypointsManager waypointsManager;
    public FlightLogger flightLogger;
    public boolean waypointActivationEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // These are created after super.onCreate(), so StaticApp.getInstance() and the shared
        // managers are already set when they are built.
        waypointsManager = new WaypointsManager();
        flightLogger = new FlightLogger();
    }

    public void startDjiApi() {
        djiApi = new DjiApi();
    }

    public abstract boolean isPayloadEnabled();
}
