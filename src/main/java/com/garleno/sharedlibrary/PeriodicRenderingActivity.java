/*
 * Drives render() on the main thread with a Runnable that reposts itself. It is posted in
 * onResume() and removed in onPause(), so rendering runs only while the activity is in the
 * foreground.
 */
package com.garleno.sharedlibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls render() every 100 ms while the activity is in the foreground.
 */
public abstract class PeriodicRenderingActivity extends Activity {

    private static final int periodMs = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            render();
            // The next run is scheduled after render() returns, so the gap between starts is 100
            // ms plus the render time.
            handler.postDelayed(this, periodMs);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(renderRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the Runnable would keep reposting itself after the activity leaves the
        // foreground.
        handler.removeCallbacks(renderRunnable);
    }

    protected abstract void render();
}
