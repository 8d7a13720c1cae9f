/*
 * Turns the flying flag into one comma-separated text file per flight. setLoggingState() opens a
 * file named by the time on the first call with flying true, and closes it on the first call with
 * flying false. noteState() appends one row of the API's current values while a file is open. The
 * open stream is the only state, so rows are written only between those two calls.
 */
package com.garleno.djisharedlibrary;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one text log per flight into the Flight Logs folder: a line each time the state is noted.
 */
public class FlightLogger {

    private PrintStream log;

    /** Opens a new log when flying starts and closes it when flying stops. */
    public void setLoggingState(DjiApi api, boolean flying) {
        if (flying && log == null) {
            String fileName = "flight_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + ".txt";
            DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Flight Logs", null, fileName, "text/plain", true);
            // A null file leaves log null, so the next call with flying true tries to open a file
            // again.
            if (docFile != null) {
                try {
                    OutputStream outputStream = StaticApp.openOutputStream(docFile);
                    // Autoflush is on, so each row reaches the file as soon as println() returns.
                    log = new PrintStream(outputStream, true, "UTF-8");
                    log.println("time_ms,latitude,longitude,altitude_m,reference_latitude,reference_longitude,velocity_north,velocity_east,velocity_down,yaw");
                } catch (IOException ex) {
                    // After a failure log stays null, and noteState() writes nothing until a later
                    // open succeeds.
                    log = null;
                }
            }
        } else if (!flying && log != null) {
            log.close();
            log = null;
        }
    }

    /** Appends the aircraft's state to the open log. */
    public void noteState(DjiApi api) {
        if (log != null) {
            // The columns follow the header's order, and values the API does not know are written
            // as NaN.
            log.println(System.currentTimeMillis() + "," + api.getDroneLatitude() + "," + api.getDroneLongitude() + "," + api.getAltitudeAboveReferenceLocation() + "," + api.getReferenceLatitude() + "," + api.getReferenceLongitude() + "," + api.getVelocityNorth() + "," + api.getVelocityEast() + "," + api.getVelocityDown() + "," + api.getYaw());
        }
    }
}
