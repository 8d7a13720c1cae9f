/*
 * Runnable that captures the current TextureView frame as a 1920 by 1080 bitmap and saves it as a
 * PNG named screenshot_ plus a timestamp, in a directory under external storage; it does nothing
 * when no bitmap is available.
 */
package com.garleno.djisharedlibrary.videoparsing;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.TextureView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextureViewToBitmapRunnable implements Runnable {

    private TextureView tv;

    public TextureViewToBitmapRunnable(TextureView tv) {
        this.tv = tv;
    }

    public void run() {
        // Null if the texture view is not available.
        Bitmap bitmap = tv.getBitmap(1920, 1080);
        if (bitmap != null) {
            Date date = new Date(System.currentTimeMillis());
            // The timestamp has one-second resolution, with underscores as separators, so the
            // names sort by capture time.
            String filename = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date);

            try (FileOutputStream outputStream = new FileOutputStream(new File(
                    Environment.getExternalStorageDirectory().toString() + "/" + StaticApp.getStr(R.string.drone_amplified_directory),
                    "screenshot_" + filename + ".png"))) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (Exception ex) {
            }
        }

    }

}
