package com.garleno.sharedlibrary.overlays;

import android.app.Activity;

/**
 * Opened from the home screen.
 */
public class OverlayActivity extends Activity {
}
