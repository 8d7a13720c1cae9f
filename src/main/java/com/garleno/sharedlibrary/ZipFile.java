/*
 * Reads a zip file entry by entry with ZipInputStream and keeps each non-directory entry's name
 * and full contents as a ZipFile. The result is all or nothing.
 */
package com.garleno.sharedlibrary;

import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One entry of a zip file, read whole into memory.
 */
public class ZipFile {

    public String name;
    public byte[] bytes;

    ZipFile(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    /**
     * Returns every file entry of the zip, or an empty list when it is not a zip or cannot be read.
     */
    public static ArrayList<ZipFile> unzip(DocFile docFile) {
        ArrayList<ZipFile> files = new ArrayList<>();
        // try-with-resources closes the stream, and the file with it, on every path.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(docFile.getFile()))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // readAllBytes() reads to the end of the current entry, so every entry is
                    // loaded whole into memory.
                    files.add(new ZipFile(entry.getName(), zipInputStream.readAllBytes()));
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            // The list is cleared so that a partly read zip gives an empty list rather than some
            // of its entries; IllegalArgumentException covers entry names the charset cannot
            // decode.
            files.clear();
        }
        return files;
    }
}
