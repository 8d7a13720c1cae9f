/*
 * Runs the real app under Robolectric as a demo rather than a check: it asserts nothing and prints
 * the home screen's status text, its buttons and any dialog still showing. Without da.accept, the
 * screen stays in its first-start state. With da.accept, it is clicked through the EULA, the
 * permission request and the folder request in the same order that MainActivityTest follows.
 */
package com.garleno.da;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garleno.djisharedlibrary.Aircraft;
import com.garleno.sharedlibrary.RequestDaFolderPermissionActivity;
import com.garleno.sharedlibrary.StaticApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as its host, and prints the home screen:
 * mvn -q test -Dtest=AppLauncher [-Dda.accept=true] [-Dda.aircraft=connected]
 * da.accept: the user accepts the EULA in its dialog and grants what the app asks for.
 * da.aircraft: the aircraft stand-in is connected from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        StaticApp app = StaticApp.getInstance();
        // A new install has no all-files access until the user grants it.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Calling equals on the literal gives false when the property is unset, so by default no
        // aircraft is connected.
        if ("connected".equals(System.getProperty("da.aircraft"))) {
            Aircraft aircraft = new Aircraft();
            // The aircraft starts at its home position.
            aircraft.latitude = aircraft.homeLatitude = 47.3977;
            aircraft.longitude = aircraft.homeLongitude = 8.5456;
            Aircraft.connected = aircraft;
        }

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadowHome = shadowOf(home.get());
        // Idles the main looper for one simulated second, so posted work such as showing the EULA
        // dialog gets to run.
        runFor(1000);
        // Boolean.getBoolean is true only when the property is the text "true", in any case.
        if (Boolean.getBoolean("da.accept")) {
            AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("[user taps " + eula.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            runFor(1000);
            // Whatever permissions the screen last asked for are printed and granted, so this
            // keeps working if that list changes.
            String[] permissions = shadowHome.getLastRequestedPermission().requestedPermissions;
            System.out.println("[user grants " + String.join(", ", permissions) + "]");
            shadowOf(app).grantPermissions(permissions);
            shadowHome.getNextStartedActivity(); // the system's permission dialog
            runFor(1000);
            // After the grant, the next activity the home screen started is the folder request,
            // and the folder screen is then built from that same intent.
            Intent folderRequest = shadowHome.getNextStartedActivity();
            System.out.println("[opens " + folderRequest.getComponent().getShortClassName() + "]");
            ActivityController<RequestDaFolderPermissionActivity> screen = Robolectric.buildActivity(RequestDaFolderPermissionActivity.class, folderRequest).setup();
            System.out.println("[user allows " + shadowOf(screen.get()).getNextStartedActivity().getAction() + "]");
            // Setting the app-op to allowed and then pausing and resuming the folder screen stands
            // for the user coming back from the system settings page.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            screen.pause().resume();
        }
        // Three more simulated seconds let the home screen react to the grants and refresh its
        // status.
        runFor(3000);

        System.out.println("== " + app.getString(R.string.app_name) + " home screen ==");
        System.out.println("Status: \"" + home.get().statusView.getText() + "\"");
        // Buttons are found as siblings of the status view, in layout order.
        ViewGroup column = (ViewGroup) home.get().statusView.getParent();
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (child instanceof Button) {
                buttons.append("[").append(((Button) child).getText()).append("] ");
            }
        }
        System.out.println("Buttons: " + buttons.toString().trim());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // isShowing skips a dialog that has already been dismissed, such as one whose button was
        // clicked.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    /**
     * Time passes only on the simulated main looper; nothing sleeps.
     */
    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
