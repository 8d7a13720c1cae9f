package com.garleno.djisharedlibrary;

import android.app.Activity;

/**
 * Opened from the home screen.
 */
public class DroneSetupActivity extends Activity {
}
