package com.garleno.sharedlibrary.offline_map_management;

import android.app.Activity;

/**
 * Opened from the home screen.
 */
public class OfflineMapManagerActivity extends Activity {
}
