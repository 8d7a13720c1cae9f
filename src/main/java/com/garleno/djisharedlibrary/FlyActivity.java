package com.garleno.djisharedlibrary;

import android.app.Activity;

/**
 * Opened from the home screen.
 */
public class FlyActivity extends Activity {
}
