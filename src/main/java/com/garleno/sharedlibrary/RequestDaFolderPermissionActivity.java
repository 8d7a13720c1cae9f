package com.garleno.sharedlibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

/**
 * Asks for all-files access, then creates the GarleNo folder and ends.
 */
public class RequestDaFolderPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Environment.isExternalStorageManager(StaticApp.getInstance().getGarleNoFolder())) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Environment.isExternalStorageManager(StaticApp.getInstance().getGarleNoFolder())) {
            StaticApp app = StaticApp.getInstance();
            app.getGarleNoFolder().mkdirs();
            app.hasGarleNoFolderPermission();
            finish();
        }
    }
}
