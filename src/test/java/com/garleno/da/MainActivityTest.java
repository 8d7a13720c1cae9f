/*
 * Drives the home screen under Robolectric through its first-start sequence: the EULA dialog, the
 * location permission request, then all-files access requested through
 * RequestDaFolderPermissionActivity. At each step it checks the status text, and it also checks
 * the button targets, files under the app folder and screenshots. PeriodicDroneMonitorTest reuses
 * the static helpers, so they rely only on app-wide state: the shadowed AppOpsManager mode, the
 * granted permissions and the latest alert dialog. Time moves only when run() idles the main
 * looper, and getNextStartedActivity takes each started activity off the shadow's queue exactly
 * once.
 */
package com.garleno.da;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garleno.djisharedlibrary.DroneSetupActivity;
import com.garleno.djisharedlibrary.FlyActivity;
import com.garleno.djisharedlibrary.videoparsing.TextureViewToBitmapRunnable;
import com.garleno.sharedlibrary.RequestDaFolderPermissionActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ZipFile;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.logging.FlightLogBrowserActivity;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapManagerActivity;
import com.garleno.sharedlibrary.overlays.OverlayActivity;
import com.garleno.sharedlibrary.preferences.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static GenericApplication app() {
        return (GenericApplication) StaticApp.getInstance();
    }

    /**
     * Runs main-looper tasks due within ms of simulated time; run(0) runs only what is already
     * due.
     */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void acceptEula() {
        // Takes the newest alert dialog, which must be the EULA; if no dialog was shown, getButton
        // throws a NullPointerException.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
    }

    static void grantPermissions() {
        // Grants the same two location permissions that permissionsAreAskedOnceAfterTheEula
        // expects the home screen to ask for.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A new install has no all-files access until the user grants it. */
    @Before
    public void noAllFilesAccess() {
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
    }

    static void setAllFilesAccess(int mode) {
        // MODE_DEFAULT stands for not yet granted and MODE_ALLOWED for granted, which is how the
        // @Before method and grantFolderAccess use them.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app().getApplicationInfo().uid, app().getPackageName(), mode);
    }

    /** Starts the home screen and gives it, as a user and the system would, everything it asks for. */
    static ActivityController<MainActivity> startReady() {
        return grantFolderAccess(startWithPermissions());
    }

    static ActivityController<MainActivity> startWithPermissions() {
        // setup() creates, starts and resumes the screen, so the EULA dialog is already up when
        // acceptEula looks for it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        acceptEula();
        grantPermissions();
        // The 200 ms let the home screen move from the grant to its folder request, which
        // grantFolderAccess then expects as the next started activity.
        run(200);
        return controller;
    }

    static ActivityController<MainActivity> grantFolderAccess(ActivityController<MainActivity> controller) {
        // The home screen must have started the folder request; the assertion fails at once if it
        // started something else first.
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RequestDaFolderPermissionActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<RequestDaFolderPermissionActivity> folderRequest = Robolectric.buildActivity(RequestDaFolderPermissionActivity.class, request).setup();
        // The folder screen must in turn open the system page for all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(folderRequest.get()).getNextStartedActivity().getAction());
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming stands for coming back from that page after the app-op was set to
        // allowed, and the folder screen must then finish.
        folderRequest.pause().resume();
        assertTrue(folderRequest.get().isFinishing());
        // The 200 ms let the home screen act on the new access, which
        // folderAccessIsAskedOnceThenTheDroneApiStarts shows includes creating the drone API.
        run(200);
        return controller;
    }

    static String status(Activity activity) {
        return ((MainActivity) activity).statusView.getText().toString();
    }

    @Test
    public void firstStartAsksForTheEulaAndRemembersTheAgreement() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.eula_dialogue_header), shadowOf(dialog).getTitle().toString());
        assertFalse(app().agreedToEula());
        acceptEula();
        assertTrue(app().agreedToEula());
        // reset() clears the remembered latest dialog; without it, the first EULA dialog would
        // still be returned below.
        ShadowAlertDialog.reset();
        // A second start must not ask again, because the agreement was stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningTheEulaClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(0);
        // Declining starts the home screen again with an EXIT extra set to true, and a screen
        // started with that extra finishes at once.
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(Robolectric.buildActivity(MainActivity.class, exit).setup().get().isFinishing());
        assertFalse(app().agreedToEula());
    }

    @Test
    public void permissionsAreAskedOnceAfterTheEula() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the EULA is accepted, no permission is asked for and the status reports missing
        // permissions.
        run(200);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(app().getString(R.string.missing_permissions), status(activity));
        acceptEula();
        run(200);
        // The order of the two permissions is part of the check.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(app().getString(R.string.missing_permissions), status(activity));
        // Discards the activity started by the permission request, so the next check sees only
        // later starts.
        shadowOf(activity).getNextStartedActivity();
        run(200);
        assertNull("asked once, and no folder request while a permission is missing", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void folderAccessIsAskedOnceThenTheDroneApiStarts() {
        ActivityController<MainActivity> declined = startWithPermissions();
        // The folder screen is built from the intent the home screen started, then its settings
        // page returns RESULT_CANCELED, as when the user backs out.
        ActivityController<RequestDaFolderPermissionActivity> folderRequest = Robolectric.buildActivity(RequestDaFolderPermissionActivity.class,
                shadowOf(declined.get()).getNextStartedActivity()).setup();
        shadowOf(folderRequest.get()).receiveResult(shadowOf(folderRequest.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue("back on the home screen", folderRequest.get().isFinishing());
        run(200);
        // The status names the missing folder permission, and the drone API is not created while
        // that permission is missing.
        assertEquals(app().getString(R.string.missing_da_folder_permission), status(declined.get()));
        assertNull("asked once", shadowOf(declined.get()).getNextStartedActivity());
        assertNull(app().djiApi);
        // A new home screen, as on the next launch, asks for folder access again, and this time
        // access is granted.
        ActivityController<MainActivity> ready = Robolectric.buildActivity(MainActivity.class).setup();
        run(200);
        grantFolderAccess(ready);
        assertNull("asked once", shadowOf(ready.get()).getNextStartedActivity());
        assertTrue(app().getGarleNoFolder().isDirectory());
        // Both the live check and its cached flag must read true after the grant.
        assertTrue(app().hasGarleNoFolderPermission());
        assertTrue(app().cachedHasGarleNoFolderPermission);
        assertNotNull(app().djiApi);
        assertEquals(app().getString(R.string.no_aircraft_connected), status(ready.get()));
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] screens = {FlyActivity.class, DroneSetupActivity.class, OfflineMapManagerActivity.class,
                SettingsActivity.class, OverlayActivity.class, FlightLogBrowserActivity.class};
        ArrayList<Button> buttons = new ArrayList<>();
        // Buttons are collected from the status view's parent in layout order, which matches the
        // order of screens above.
        ViewGroup column = (ViewGroup) activity.findViewById(R.id.status).getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (child instanceof Button) {
                buttons.add((Button) child);
            }
        }
        // There are seven buttons: the first six open the listed screens, and the last is checked
        // below to start nothing.
        assertEquals(7, buttons.size());
        for (int i = 0; i < screens.length; i++) {
            buttons.get(i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // resolveActivity returns null for a screen the manifest does not declare.
            assertNotNull(app().getPackageManager().resolveActivity(intent, 0));
            // Building each screen from its intent checks that it starts without throwing.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
        }
        buttons.get(6).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void filesInTheGarleNoFolder() throws Exception {
        StaticApp app = app();
        // With create false a missing file gives null; with true, the Logs/2026 folders and the
        // file are made.
        assertNull(app.openFileWithinGarleNoFolder("Logs", "2026", "a.txt", "text/plain", false));
        DocFile docFile = app.openFileWithinGarleNoFolder("Logs", "2026", "a.txt", "text/plain", true);
        try (OutputStream out = StaticApp.openOutputStream(docFile)) {
            out.write("hello".getBytes());
        }
        DocFile found = app.openFileWithinGarleNoFolder("Logs", "2026", "a.txt", null, false);
        assertEquals("a.txt", found.getName());
        // The returned DocFile reports the same modification time as the file on disk.
        assertEquals(new File(app.getGarleNoFolder(), "Logs/2026/a.txt").lastModified(), found.lastModified());
        assertTrue(found.renameTo("b.txt"));
        assertEquals("b.txt", found.getName());
        // After the rename, the URI ends in the new name under the app folder and the content is
        // unchanged.
        assertTrue(found.getUri().getPath().endsWith("/GarleNo/Logs/2026/b.txt"));
        assertEquals("hello", new String(Files.readAllBytes(found.getFile().toPath())));
        assertNull(app.openFileWithinGarleNoFolder("Logs", "2026", "a.txt", null, false));

        DocFile zip = app.openFileWithinGarleNoFolder(null, null, "x.zip", null, true);
        try (ZipOutputStream out = new ZipOutputStream(StaticApp.openOutputStream(zip))) {
            // The directory entry dir/ is written, but unzip returns only the file entry, with its
            // bytes.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/one.txt"));
            out.write(new byte[]{1, 2, 3});
        }
        ArrayList<ZipFile> entries = ZipFile.unzip(zip);
        assertEquals(1, entries.size());
        assertEquals("dir/one.txt", entries.get(0).name);
        assertArrayEquals(new byte[]{1, 2, 3}, entries.get(0).bytes);
        // A text file that is not a zip gives an empty list, and so does a file that no longer
        // exists.
        assertTrue(ZipFile.unzip(found).isEmpty());
        assertTrue(found.delete());
        assertTrue(ZipFile.unzip(found).isEmpty());
    }

    @Test
    public void screenshotIsSavedInTheGarleNoFolder() {
        startReady();
        // A TextureView whose getBitmap returns a red bitmap of whatever size is asked for, so no
        // real surface is needed.
        TextureView textureView = new TextureView(app()) {
            @Override
            public Bitmap getBitmap(int width, int height) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                return bitmap;
            }
        };
        // run() is called directly on the test thread, so the file exists once it returns.
        new TextureViewToBitmapRunnable(textureView).run();
        File[] screenshots = app().getGarleNoFolder().listFiles((dir, name) -> name.matches("screenshot_\\d{4}(_\\d\\d){5}\\.png"));
        assertEquals(1, screenshots.length);
        Bitmap saved = BitmapFactory.decodeFile(screenshots[0].getPath());
        // getBitmap returns exactly the size asked for, so the width of 1920 is the width the
        // runnable requested.
        assertEquals(1920, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(10, 10));
    }
}
