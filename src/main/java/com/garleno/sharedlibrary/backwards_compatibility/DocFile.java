/*
 * Wraps a java.io.File and forwards name, time, deletion and URI calls to it; renameTo() is the
 * only call that changes which file it refers to.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import android.net.Uri;

import java.io.File;

/**
 * A file in the GarleNo folder.
 */
public class DocFile {

    private File file;

    public DocFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /** Renames the file within its folder. */
    public boolean renameTo(String newName) {
        File renamed = new File(file.getParentFile(), newName);
        if (!file.renameTo(renamed)) {
            return false;
        }
        // The path is updated only when the rename succeeded, so later calls use the new one.
        file = renamed;
        return true;
    }

    public boolean delete() {
        return file.delete();
    }

    public Uri getUri() {
        // This gives a URI with the file: scheme for the path.
        return Uri.fromFile(file);
    }
}
