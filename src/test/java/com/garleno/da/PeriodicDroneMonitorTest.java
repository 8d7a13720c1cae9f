/*
 * Checks that the fully set-up home screen keeps polling the static Aircraft.connected. The status
 * line follows the connection, and each tick copies the aircraft's state into the app's
 * WaypointsManager. While the aircraft flies, each tick also appends a CSV line to a log under
 * Flight Logs. Tests change the aircraft's fields in place and advance simulated time with run()
 * so that the next ticks pick up the change.
 */
package com.garleno.da;

import static com.garleno.da.MainActivityTest.app;
import static com.garleno.da.MainActivityTest.run;
import static com.garleno.da.MainActivityTest.startReady;
import static com.garleno.da.MainActivityTest.status;
import static org.junit.Assert.*;

import com.garleno.djisharedlibrary.Aircraft;
import com.garleno.djisharedlibrary.WaypointsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeriodicDroneMonitorTest {

    MainActivity activity;

    @Before
    public void start() {
        // JUnit runs only this class's @Before methods, so the other class's all-files reset is
        // called by hand before startReady.
        new MainActivityTest().noAllFilesAccess();
        activity = startReady().get();
    }

    @After
    public void disconnect() {
        // Aircraft.connected is static and would otherwise carry over into the next test.
        Aircraft.connected = null;
    }

    static Aircraft connect() {
        Aircraft aircraft = new Aircraft();
        aircraft.latitude = 47.5;
        aircraft.longitude = 8.25;
        aircraft.altitude = 120;
        aircraft.homeLatitude = 47.4;
        aircraft.homeLongitude = 8.2;
        aircraft.velocityNorth = 1;
        aircraft.velocityEast = 2;
        aircraft.velocityDown = -3;
        aircraft.yaw = 90;
        aircraft.followingWaypoints = true;
        aircraft.numWaypointsReached = 4;
        Aircraft.connected = aircraft;
        return aircraft;
    }

    @Test
    public void statusLineShowsWhetherAnAircraftIsConnected() {
        assertEquals(app().getString(R.string.no_aircraft_connected), status(activity));
        connect();
        run(200);
        // A connected aircraft clears the status text.
        assertEquals("", status(activity));
        Aircraft.connected = null;
        run(200);
        assertEquals(app().getString(R.string.no_aircraft_connected), status(activity));
    }

    @Test
    public void aircraftStateReachesTheWaypointsManager() {
        WaypointsManager waypoints = app().waypointsManager;
        assertTrue(Double.isNaN(waypoints.droneLatitude));
        Aircraft aircraft = connect();
        run(100);
        assertEquals(47.5, waypoints.droneLatitude, 0);
        assertEquals(8.25, waypoints.droneLongitude, 0);
        // The aircraft's altitude and home position arrive as altitude above the reference
        // location and as the reference latitude and longitude.
        assertEquals(120, waypoints.altitudeAboveReferenceLocation, 0);
        assertEquals(47.4, waypoints.referenceLatitude, 0);
        assertEquals(8.2, waypoints.referenceLongitude, 0);
        assertEquals("unknown max altitude reads as the highest possible", 500, waypoints.maxFlightAltitude, 0);
        assertEquals(1, waypoints.velocityNorth, 0);
        assertEquals(2, waypoints.velocityEast, 0);
        assertEquals(-3, waypoints.velocityDown, 0);
        assertEquals(90, waypoints.yaw, 0);
        assertTrue(waypoints.followingWaypoints);
        assertEquals(4, waypoints.numWaypointsReached);
        // Changes made to the same object after connecting show within 100 ms, so the state is
        // read again on each tick.
        aircraft.maxFlightAltitude = 120;
        aircraft.latitude = 47.6;
        run(100);
        assertEquals(120, waypoints.maxFlightAltitude, 0);
        assertEquals(47.6, waypoints.droneLatitude, 0);
    }

    @Test
    public void eachFlightGetsItsOwnLog() throws Exception {
        File logs = new File(app().getGarleNoFolder(), "Flight Logs");
        Aircraft aircraft = connect();
        run(500);
        // Connected but not flying creates neither a file nor the folder.
        assertFalse("nothing logged on the ground", logs.exists());
        aircraft.flying = true;
        run(500);
        File[] files = logs.listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertTrue(lines.get(0).startsWith("time_ms,latitude,longitude"));
        // A header plus at least eight data lines in 500 ms.
        assertTrue("a line a tick", lines.size() >= 9);
        // One row per tick: time in ms, position, altitude, home position, the three velocities
        // and yaw, with doubles in Java's default form, such as 120.0.
        assertTrue(lines.get(1).matches("\\d+,47\\.5,8\\.25,120\\.0,47\\.4,8\\.2,1\\.0,2\\.0,-3\\.0,90\\.0"));
        aircraft.latitude = Double.NaN;
        run(500);
        Aircraft.connected = null;
        run(500);
        assertEquals("nothing logged without a fix or a connection", lines.size(), Files.readAllLines(files[0].toPath()).size());
        Aircraft.connected = aircraft;
        aircraft.latitude = 47.5;
        aircraft.flying = false;
        run(500);
        assertEquals("closed on landing", lines.size(), Files.readAllLines(files[0].toPath()).size());
        Thread.sleep(1000); // log names have one-second resolution
        aircraft.flying = true;
        run(100);
        assertEquals("a new flight, a new log", 2, logs.listFiles().length);
    }
}
