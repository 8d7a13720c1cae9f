/*
 * Background Task whose task step either waits for setup or drives the connected drone. While
 * djiApi is null, it starts the API only when permissions, EULA and folder access are all in
 * place, and otherwise reports the first missing one. Once the API exists, it calls manage,
 * forwards position, velocity, yaw and waypoint progress to the waypoints manager, and feeds the
 * flight logger when a position is known.
 */
package com.garleno.da;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.Task;

class PeriodicDroneMonitor extends Task {

    /**
     * Shared with MainActivity.render, which shows it as is; an empty string means there is
     * nothing to report.
     */
    String status;

    PeriodicDroneMonitor() {
        super(50);
        status = "";
    }

    @Override
    protected void task() {

        GenericApplication app = (GenericApplication) StaticApp.getInstance();
        if (app.djiApi == null) {
            // The else-if chain reports only the first unmet condition, checked in the order
            // permissions, EULA, then folder access.
            if (app.missingPermissions().isEmpty() && app.agreedToEula() && app.cachedHasGarleNoFolderPermission) {
                status = ""; // Display no status if everything is good and drone is not yet connected.
                app.startDjiApi();
            } else if (!app.missingPermissions().isEmpty()) {
                status = StaticApp.getStr(R.string.missing_permissions);
            } else if (!app.agreedToEula()) {
                status = StaticApp.getStr(R.string.eula_dialogue_header);
            } else {
                // !app.cachedHasGarleNoFolderPermission
                status = StaticApp.getStr(R.string.missing_da_folder_permission);
            }
        } else {
            status = app.djiApi.manage();
            app.waypointsManager.notifyUasState(app.djiApi.getDroneLatitude(), app.djiApi.getDroneLongitude(), app.djiApi.getAltitudeAboveReferenceLocation(), app.djiApi.getReferenceLatitude(), app.djiApi.getReferenceLongitude(), app.djiApi.getMaxFlightAltitudeOrMaxMaxFlightAltitude(), app.djiApi.getVelocityNorth(), app.djiApi.getVelocityEast(), app.djiApi.getVelocityDown(), app.djiApi.getYaw(), app.djiApi.isFollowingWaypoints(), app.djiApi.getNumWaypointsReached());

            // Logging happens only while connected and with both coordinates non-NaN, so no entry
            // is written without a position.
            if (app.djiApi.isConnected() && !Double.isNaN(app.djiApi.getDroneLatitude()) && !Double.isNaN(app.djiApi.getDroneLongitude())) {
                app.flightLogger.setLoggingState(app.djiApi, app.djiApi.isFlying());
                app.flightLogger.noteState(app.djiApi);
            }

        }

    }

}
