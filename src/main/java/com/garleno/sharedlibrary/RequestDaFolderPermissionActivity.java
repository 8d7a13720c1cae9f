/*
 * Handles the all-files access needed for the GarleNo folder. onCreate() opens the system settings
 * screen when access is missing. onActivityResult() ends the activity if the user came back
 * without granting it. onResume() creates the folder, refreshes the app's cached permission and
 * ends once access is granted.
 */
package com.garleno.sharedlibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

/**
 * Asks for all-files access, then creates the GarleNo folder and ends; it ends as well when the
 * user comes back without allowing it.
 */
public class RequestDaFolderPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is already granted nothing is launched, and the onResume() that follows
        // finishes the activity at once.
        if (!Environment.isExternalStorageManager(StaticApp.getInstance().getGarleNoFolder())) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return onActivityResult() runs before onResume(), so a refusal finishes here without
        // the folder being created.
        if (!Environment.isExternalStorageManager(StaticApp.getInstance().getGarleNoFolder())) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Environment.isExternalStorageManager(StaticApp.getInstance().getGarleNoFolder())) {
            StaticApp app = StaticApp.getInstance();
            app.getGarleNoFolder().mkdirs();
            // Called for its effect: it updates cachedHasGarleNoFolderPermission now that the
            // folder exists.
            app.hasGarleNoFolderPermission();
            finish();
        }
    }
}
