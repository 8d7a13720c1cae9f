/*
 * Lets a long operation report a message with or without a current/total count, an error message,
 * or success.
 */
package com.garleno.sharedlibrary;

/**
 * Reports the progress of a long operation to whoever started it.
 */
public interface ProgressCallback {
    void onIndeterminateProgressUpdate(String message);

    void onProgressUpdate(String message, int current, int total);

    void onError(String message);

    void onSuccess();
}
