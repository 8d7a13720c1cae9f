package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.File;
import java.io.OutputStream;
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
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".bin")) {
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
        DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder(".kmz_overlay_cache", null, kmz.getFileName() + ".bin", "application/octet-stream", true);
        if (docFile != null) {
            try (OutputStream outputStream = StaticApp.openOutputStream(docFile)) {
                outputStream.write(kmz.toBinaryBytes());
            } catch (Exception ex) {
            }
        }
    }
}
