package com.garleno.sharedlibrary.logging;

import android.app.Activity;

/**
 * Opened from the home screen.
 */
public class FlightLogBrowserActivity extends Activity {
}
