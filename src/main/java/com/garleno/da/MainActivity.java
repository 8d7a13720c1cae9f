/*
 * Home screen activity. onCreate shows the layout, asks to finish when started with a true EXIT
 * extra, draws the two images at their stored pixel size, and shows the EULA dialogue until it is
 * accepted. render copies the status text that the application's PeriodicDroneMonitor writes into
 * the status view. It also moves the user through setup in a fixed order: the EULA, then runtime
 * permissions, then a single launch of the folder-permission screen. Each on-click handler opens
 * one other screen.
 */
package com.garleno.da;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleno.djisharedlibrary.DroneSetupActivity;
import com.garleno.djisharedlibrary.FlyActivity;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.RequestDaFolderPermissionActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.logging.FlightLogBrowserActivity;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapManagerActivity;
import com.garleno.sharedlibrary.overlays.OverlayActivity;
import com.garleno.sharedlibrary.preferences.SettingsActivity;

public class MainActivity extends PeriodicRenderingActivity {

    /**
     * Resolved when the activity object is built; the cast requires the running application to be
     * a GenericApplication.
     */
    GenericApplication app = (GenericApplication)StaticApp.getInstance();

    TextView statusView;
    /**
     * Set once the folder-permission screen has been started, so later render calls do not start
     * it again; it resets only with a new activity instance.
     */
    boolean requestedGarleNoFolderPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusView = findViewById(R.id.status);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("EXIT", false)) {
                // finish does not return from onCreate, so the views and images below are still
                // set up.
                finish();
            }
        }

        ImageView backgroundImage = findViewById(R.id.background);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the drawable is decoded at its stored pixel size instead of being
        // scaled for screen density; the same options serve both images.
        options.inScaled = false;
        backgroundImage.setImageBitmap(BitmapFactory.decodeResource(StaticApp.getContext().getResources(), R.drawable.carbon_fiber_black, options));

        ImageView foregroundImage = findViewById(R.id.foreground);
        foregroundImage.setImageBitmap(BitmapFactory.decodeResource(StaticApp.getContext().getResources(), R.drawable.generic_no_background, options));

        if (!app.agreedToEula()) {
            app.showAcceptEulaDialogue(this);
        }
    }

    @Override
    protected void render() {
        statusView.setText(app.periodicDroneMonitor.status);

        // Permissions are requested only after the EULA is accepted, and only while
        // requestedPermissions reports false.
        if (app.agreedToEula() && (!app.requestedPermissions())) {
            app.requestPermissions(this);
        }

        // The folder screen is opened only once no runtime permission is missing.
        if (app.missingPermissions().isEmpty() && !requestedGarleNoFolderPermission && !app.hasGarleNoFolderPermission()) {
            startActivity(new Intent(this, RequestDaFolderPermissionActivity.class));
            requestedGarleNoFolderPermission = true;
        }

    }

    /** Called when the user presses the "Fly" button. */
    public void onClickFly(View view) {
        startActivity(new Intent(this, FlyActivity.class));
    }

    /** Called when the user presses the "Drone Setup" button. */
    public void onClickDroneSetup(View view) {
        startActivity(new Intent(this, DroneSetupActivity.class));
    }

    /** Called when the user presses the "Download Maps" button. */
    public void onClickDownloadMaps(View view) {
        startActivity(new Intent(this, OfflineMapManagerActivity.class));
    }

    /** Called when the user presses the "Settings" button. */
    public void onClickSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /** Called when the user presses the "Overlays" button. */
    public void onClickOverlays(View view) {
        startActivity(new Intent(this, OverlayActivity.class));
    }

    /** Called when the user presses the "Flight Logs" button. */
    public void onClickFlightLogs(View view) {startActivity(new Intent(this, FlightLogBrowserActivity.class)); }

    /** Called when the user presses the debug button. */
    public void onClickDebug(View view) {
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

}
