/*
 * Application class that creates and starts one PeriodicDroneMonitor at startup, exposes it
 * through a public field, and turns off waypoint activation and payload support.
 */
package com.garleno.da;

import com.garleno.djisharedlibrary.DjiStaticApp;

public class GenericApplication extends DjiStaticApp {

    public PeriodicDroneMonitor periodicDroneMonitor;

    @Override
    public void onCreate() {
        super.onCreate();

        periodicDroneMonitor = new PeriodicDroneMonitor();
        periodicDroneMonitor.start();

        waypointActivationEnabled = false;

    }

    @Override
    public boolean isPayloadEnabled() {
        return false;
    }

}
