package com.garleno.sharedlibrary.preferences;

import android.app.Activity;

/**
 * Opened from the home screen.
 */
public class SettingsActivity extends Activity {
}
