/*
 * Repeats task() on the main thread. start() posts the first run one period later, and each run
 * reposts itself after task() returns, so runs are periodMs apart plus the time task() takes.
 */
package com.garleno.sharedlibrary;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs task() on the main thread every periodMs milliseconds once started.
 */
public abstract class Task implements Runnable {

    private final int periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Task(int periodMs) {
        this.periodMs = periodMs;
    }

    public void start() {
        // Nothing here stops the chain, and each call to start() adds another one.
        handler.postDelayed(this, periodMs);
    }

    @Override
    public void run() {
        task();
        handler.postDelayed(this, periodMs);
    }

    protected abstract void task();
}
