/*
 * Builds the in-memory list at construction by decoding every .bin file in the cache folder.
 * addKmzToCache extends the list and then asks the new Kmz to write itself.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.StaticApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The Kmz files loaded so far. Each is kept in binary form in the .kmz_overlay_cache folder of the
 * GarleNo folder, from which they are read back when the app starts.
 */
public class KmzCache {
    public ArrayList<Kmz> kmzs = new ArrayList<Kmz>();

    public KmzCache() {
        File[] files = new File(StaticApp.getInstance().getGarleNoFolder(), ".kmz_overlay_cache").listFiles();
        // listFiles gives null when the folder is missing or unreadable, which leaves the list
        // empty.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".bin")) {
                // Unreadable files, parse failures and null results are skipped, so one bad file
                // does not stop the rest from loading.
                try {
                    Kmz kmz = Kmz.fromBinaryBytes(Files.readAllBytes(file.toPath()));
                    if (kmz != null) {
                        kmzs.add(kmz);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public void addKmzToCache(Kmz kmz) {
        kmzs.add(kmz);
        kmz.writeToCache();
    }
}
