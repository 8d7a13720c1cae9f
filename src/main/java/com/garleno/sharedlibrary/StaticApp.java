/*
 * Holds the single Application object in a static field, so any code can reach the context, string
 * resources and a main-thread Handler without passing a Context. onCreate() must run first: it
 * sets the instance, creates the handler, records whether the GarleNo folder is usable and builds
 * the shared managers. The class also resolves files inside the GarleNo folder on external
 * storage, stores the EULA answer in the default shared preferences, and tracks the location
 * permissions and whether they were requested.
 */
package com.garleno.sharedlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.elevation_map.ElevationMapManager;
import com.garleno.sharedlibrary.kmz.KmzCache;
import com.garleno.sharedlibrary.units.UnitFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The application shared by the apps: reaches the context, strings and main thread from anywhere,
 * keeps the EULA agreement, the runtime permissions and the access to the GarleNo folder.
 */
public class StaticApp extends Application {

    /** Runtime permissions, as declared in the manifest. */
    private static final String[] runtimePermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * This is the preference key of the EULA flag, which reads false until the accept button is
     * pressed.
     */
    private static final String agreedToEulaKey = "agreedToEula";

    /**
     * Set in onCreate(); the static helpers dereference it, so they throw NullPointerException if
     * called before that.
     */
    public static StaticApp instance;

    public UnitFormatter unitFormatter;
    public ElevationMapManager elevationMapManager;
    public KmzCache kmzCache;
    /** Last answer of hasGarleNoFolderPermission(), for threads that should not ask the system. */
    public volatile boolean cachedHasGarleNoFolderPermission = false;

    private Handler handler;
    private boolean requestedPermissions = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so the static helpers work for everything that follows.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        // This fills cachedHasGarleNoFolderPermission before any manager is created.
        hasGarleNoFolderPermission();
        unitFormatter = new UnitFormatter();
        elevationMapManager = new ElevationMapManager();
        kmzCache = new KmzCache();
    }

    public static StaticApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static String getStr(int resId, Object... formatArgs) {
        return instance.getString(resId, formatArgs);
    }

    public static Handler getHandler() {
        return instance.handler;
    }

    public static OutputStream openOutputStream(DocFile docFile) throws FileNotFoundException {
        // FileOutputStream truncates an existing file, so writing always starts from an empty
        // file; it throws FileNotFoundException when the file cannot be opened.
        return new FileOutputStream(docFile.getFile());
    }

    public File getGarleNoFolder() {
        // A new File is made on each call, from the external storage root plus the folder name in
        // the string resource; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), getString(R.string.drone_amplified_directory));
    }

    /**
     * Finds folder/subFolder/fileName in the GarleNo folder (either folder may be null). A missing
     * file is created, with its folders, only when create is set; otherwise, and on failure, null.
     */
    public DocFile openFileWithinGarleNoFolder(String folder, String subFolder, String fileName, String mimeType, boolean create) {
        File directory = getGarleNoFolder();
        if (folder != null) {
            directory = new File(directory, folder);
        }
        if (subFolder != null) {
            directory = new File(directory, subFolder);
        }
        File file = new File(directory, fileName);
        // An existing file is returned as it is, even when create is set.
        if (file.isFile()) {
            return new DocFile(file);
        }
        if (!create) {
            return null;
        }
        try {
            // The result of mkdirs() is ignored: if the folders are still missing, createNewFile()
            // throws IOException and null is returned.
            directory.mkdirs();
            // createNewFile() gives false when the file appeared in the meantime, which gives
            // null.
            return file.createNewFile() ? new DocFile(file) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    public boolean agreedToEula() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(agreedToEulaKey, false);
    }

    /** Accepting stores the agreement; declining closes the app through the activity's EXIT extra. */
    public void showAcceptEulaDialogue(final Activity activity) {
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_dialogue_header)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes to disk in the background, but the in-memory preferences
                        // change at once, so agreedToEula() sees true straight away.
                        PreferenceManager.getDefaultSharedPreferences(StaticApp.this).edit().putBoolean(agreedToEulaKey, true).apply();
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With FLAG_ACTIVITY_CLEAR_TOP, an instance of that activity already in
                        // the task is reused and the activities above it are finished.
                        Intent intent = new Intent(activity, activity.getClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Lists the entries of runtimePermissions that are not granted yet, in their order; the list
     * is empty when all are granted.
     */
    public ArrayList<String> missingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : runtimePermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public boolean requestedPermissions() {
        return requestedPermissions;
    }

    public void requestPermissions(Activity activity) {
        // The flag is set before checking, so it is true after the first call even when nothing
        // was missing and no request was made.
        requestedPermissions = true;
        ArrayList<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            // The request uses code 0, and the result comes back to the activity's
            // onRequestPermissionsResult().
            activity.requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    public boolean hasGarleNoFolderPermission() {
        // It needs both access and an existing folder: access alone gives false until the folder
        // is made, as RequestDaFolderPermissionActivity does.
        cachedHasGarleNoFolderPermission = Environment.isExternalStorageManager(getGarleNoFolder()) && getGarleNoFolder().isDirectory();
        return cachedHasGarleNoFolderPermission;
    }
}
