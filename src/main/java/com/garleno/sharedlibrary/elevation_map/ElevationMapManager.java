/*
 * Works out which one-degree tiles cover a latitude/longitude box, names each tile's zip file, and
 * downloads a file on a thread of its own. The downloading set, guarded by its own lock, allows
 * one download per file name at a time: a name is added before the thread starts and removed in
 * finally, whatever the outcome. Each download writes to fileName + ".part" and renames it at the
 * end, so a file under its final name exists only after the whole stream was copied.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.preference.PreferenceManager;
import android.util.Log;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

/**
 * Names the one-degree elevation tiles and downloads missing ones into the elevation maps folder of the
 * GarleNo folder, from the address that the "elevation_maps_url" setting gives.
 */
public class ElevationMapManager {
    private static final String tag = "ElevationMapManager";
    private static final String elevationMapsUrlKey = "elevation_maps_url";

    /** Names of the files being downloaded now. */
    private final HashSet<String> downloading = new HashSet<>();

    /**
     * The southwest corners {latitude, longitude} of the one-degree tiles that cover the box. A box whose east
     * longitude is below its west one crosses the antimeridian. Longitudes are in -180..179.
     */
    public static int[][] getSrtmElevationMapSwCornerLatLngs(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        if (eastLongitude < westLongitude) {
            // This unwraps the east edge: e.g. west 179.5 and east -179.5 become 179.5 and 180.5,
            // so the loops run west to east without a gap.
            eastLongitude += 360.0;
        }
        // A tile's edge that only touches the box on its north or east side does not count.
        int south = (int) Math.floor(southLatitude);
        // For example, south 44.8 and north 45.5 give rows 44 to 45. With north exactly 45.0, ceil
        // gives 45 and minus 1 gives 44, so only row 44. max() keeps one row when the box is
        // thinner than a degree.
        int north = Math.max(south, (int) Math.ceil(northLatitude) - 1);
        int west = (int) Math.floor(westLongitude);
        // The same rule applies to longitudes; the unwrapped example above gives west 179 and east
        // 180.
        int east = Math.max(west, (int) Math.ceil(eastLongitude) - 1);
        int[][] corners = new int[(north - south + 1) * (east - west + 1)][];
        int i = 0;
        for (int lat = south; lat <= north; lat++) {
            for (int lng = west; lng <= east; lng++) {
                // Longitudes of 180 and more are wrapped back, so 180 becomes -180.
                corners[i++] = new int[]{lat, lng >= 180 ? lng - 360 : lng};
            }
        }
        return corners;
    }

    /** The name of the zipped .bil tile whose southwest corner is given, e.g. n45_e007_1arc_v3_bil.zip. */
    public static String getBilZipFileName(int southwestCornerLat, int southwestCornerLng) {
        // The absolute values are zero-padded to two and three digits after the hemisphere letter,
        // e.g. -3 and -70 give s03_w070_1arc_v3_bil.zip.
        return String.format(Locale.US, "%s%02d_%s%03d_1arc_v3_bil.zip", southwestCornerLat < 0 ? "s" : "n", Math.abs(southwestCornerLat),
                southwestCornerLng < 0 ? "w" : "e", Math.abs(southwestCornerLng));
    }

    /**
     * Fetches base address/fileName into the elevation maps folder on a background thread, unless that file is
     * being downloaded already. The file takes its name only once it is complete.
     */
    public void downloadElevationMap(final String fileName) {
        synchronized (downloading) {
            // add() returns false when the name is already in the set, that is, when it is already
            // being downloaded.
            if (!downloading.add(fileName)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The setting overrides the default address from the string resource, and the file
                // name is appended after a slash.
                String url = PreferenceManager.getDefaultSharedPreferences(StaticApp.getContext())
                        .getString(elevationMapsUrlKey, StaticApp.getStr(R.string.default_elevation_maps_url)) + "/" + fileName;
                DocFile partFile = null;
                // The stream is opened first, so no .part file is made when the address cannot be
                // reached.
                try (InputStream in = new URL(url).openStream()) {
                    // A .part file left by an earlier failed run is reused, and FileOutputStream
                    // overwrites it from the start.
                    partFile = StaticApp.getInstance().openFileWithinGarleNoFolder(StaticApp.getStr(R.string.elevation_maps_directory), null, fileName + ".part", null, true);
                    try (OutputStream out = StaticApp.openOutputStream(partFile)) {
                        in.transferTo(out);
                    }
                    partFile.renameTo(fileName);
                    Log.d(tag, "Downloaded " + url);
                } catch (IOException ex) {
                    Log.d(tag, "Could not download " + url + ": " + ex);
                    if (partFile != null) {
                        // The partial file is deleted so that a later attempt starts from nothing.
                        partFile.delete();
                    }
                } finally {
                    synchronized (downloading) {
                        // The name is always removed, so the same file can be downloaded again on
                        // a later call.
                        downloading.remove(fileName);
                    }
                }
            }
        }).start();
    }
}
