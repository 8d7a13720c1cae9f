/*
 * Tests reading KMZ files with Kmz.readKmz under Robolectric's native graphics, so bitmaps really
 * draw and their pixels can be checked. read zips KML text and images into the app folder and
 * reads them back, and progress records every message, error and success. str flattens the parsed
 * polylines, polygons and marker groups into one string, which is compared with SAMPLE. Beyond
 * parsing and warnings, the tests follow a Kmz through icon hotspots and the preview, export and
 * rename, the on-disk cache that KmzCache reads, and embedding and drawing on a map.
 */
package com.garleno.sharedlibrary.kmz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmzTest {
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
    StaticApp app = StaticApp.getInstance();
    File folder = app.getGarleNoFolder();
    /**
     * Holds indeterminate messages as they are and counted ones as "message current/total".
     */
    ArrayList<String> log = new ArrayList<>();
    String error;
    /**
     * Set by onSuccess and never reset within a test, so once true it stays true.
     */
    boolean ok;
    ProgressCallback progress = new ProgressCallback() {
        public void onIndeterminateProgressUpdate(String m) { log.add(m); }
        public void onProgressUpdate(String m, int c, int t) { log.add(m + " " + c + "/" + t); }
        public void onError(String m) { error = m; }
        public void onSuccess() { ok = true; }
    };

    @Before
    public void allFilesAccess() {
        // Grants the all-files-access app op through Robolectric's shadow, so that
        // hasGarleNoFolderPermission, asserted below, is true.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        folder.mkdirs();
        assertTrue(app.hasGarleNoFolderPermission());
    }

    static byte[] png() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 0, out);
        return out.toByteArray();
    }

    /** Writes a .kmz of the entries (name, text or bytes, ...) into the app folder and reads it. */
    Kmz read(String name, Object... entries) throws Exception {
        DocFile f = app.openFileWithinGarleNoFolder(null, null, name, null, true);
        try (ZipOutputStream z = new ZipOutputStream(StaticApp.openOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                // Text entries are written as UTF-8 and byte arrays as they are.
                z.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1]);
            }
        }
        // Gives null when reading fails, as the error tests assert.
        return Kmz.readKmz(f, progress);
    }

    static String pm(String style, String geometry) {
        return "<Placemark><styleUrl>#" + style + "</styleUrl>" + geometry + "</Placemark>";
    }

    /**
     * Every document carries Style line; KML colours are aabbggrr, so ffff0000 is opaque blue,
     * which str prints in Android's aarrggbb order as ff0000ff.
     */
    static String kml(String body) {
        return "<kml><Document><Style id=\"line\"><LineStyle><color>ffff0000</color><width>2</width></LineStyle></Style>" + body + "</Document></kml>";
    }

    /** z1 a polygon with a hole, z2 a line styled through a StyleMap, z3 two points with an icon. */
    static String sample(String href, String hotSpotY) {
        // poly draws a red outline (ff0000ff) and a green fill (ff00ff00); the hotspot is given as
        // fractions of the icon measured from its bottom-left corner; the placemarks come in the
        // order polygon, line, points, which matches z-orders 1, 2 and 3 in SAMPLE.
        return kml("<Style id=\"poly\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle><PolyStyle><color>ff00ff00</color></PolyStyle></Style>"
                + "<Style id=\"hi\"><LineStyle><color>ffffffff</color></LineStyle></Style><StyleMap id=\"m\"><Pair><key>highlight</key>"
                + "<styleUrl>#hi</styleUrl></Pair><Pair><key>normal</key><styleUrl>#line</styleUrl></Pair></StyleMap>"
                + "<Style id=\"pin\"><IconStyle><scale>2</scale><Icon><href>" + href + "</href></Icon><hotSpot x=\"0.5\" y=\"" + hotSpotY
                + "\" xunits=\"fraction\" yunits=\"fraction\"/></IconStyle></Style>"
                + pm("poly", "<Polygon><outerBoundaryIs><LinearRing><coordinates>0,0 0,4 4,4 4,0 0,0</coordinates></LinearRing></outerBoundaryIs>"
                + "<innerBoundaryIs><LinearRing><coordinates>1,1 3,1 3,3 1,3 1,1</coordinates></LinearRing></innerBoundaryIs></Polygon>")
                + pm("m", "<LineString><coordinates>-1,2 5,2</coordinates></LineString>")
                + pm("pin", "<MultiGeometry><Point><coordinates>6,6</coordinates></Point><Point><coordinates>-2,-2,0</coordinates></Point></MultiGeometry>"));
    }

    Kmz sample() throws Exception {
        return read("a.kmz", "doc.kml", sample("i.png", "0"), "i.png", png());
    }

    /**
     * Prints each point as " lat,lng" and closes the list with ';'.
     */
    static String str(ArrayList<LatLng> l) {
        StringBuilder s = new StringBuilder();
        for (LatLng x : l) s.append(" ").append(x.latitude).append(",").append(x.longitude);
        return s + ";";
    }

    static String str(Kmz k) {
        StringBuilder s = new StringBuilder();
        for (Polyline p : k.polylines) s.append("line z" + p.zOrder + " " + Integer.toHexString(p.lineColor) + " w" + p.lineWidth + str(p.locations));
        for (Polygon p : k.polygons) {
            s.append(" poly z" + p.zOrder + " " + Integer.toHexString(p.lineColor) + " w" + p.lineWidth + " " + Integer.toHexString(p.polyColor)
                    + " " + p.polyFill + p.polyOutline + str(p.outerVertices));
            for (ArrayList<LatLng> r : p.innerVertices) s.append(" hole" + str(r));
        }
        // Pixels (4, 4) and (4, 12) lie in the top and bottom halves of an 8 by 16 icon, so their
        // hex pair shows which half holds the picture.
        for (MarkerGroup m : k.markerGroups) s.append(" " + m.styleName + " z" + m.zOrder + " w" + m.widthIn32PixelUnits + str(m.locations)
                + " " + m.icon.getWidth() + "x" + m.icon.getHeight() + " " + Integer.toHexString(m.icon.getPixel(4, 4)) + Integer.toHexString(m.icon.getPixel(4, 12)));
        return s.toString();
    }

    /**
     * KML gives longitude first, so "-1,2 5,2" reads as 2.0,-1.0 and 2.0,5.0; the 8 by 8 red PNG
     * becomes an 8 by 16 icon whose top half is red (ffff0000) and whose bottom half is clear (0).
     */
    static final String SAMPLE = "line z2 ff0000ff w2.0 2.0,-1.0 2.0,5.0;"
            + " poly z1 ffff0000 w3.0 ff00ff00 truetrue 0.0,4.0 4.0,4.0 4.0,0.0 0.0,0.0; hole 3.0,1.0 3.0,3.0 1.0,3.0 1.0,1.0;"
            + " pin z3 w2.0 6.0,6.0 -2.0,-2.0; 8x16 ffff00000";

    @Test
    public void readKmzReadsStylesAndPlacemarksAndCachesTheKmz() throws Exception {
        Kmz kmz = sample();
        assertTrue(ok);
        assertNull(error);
        // The first message reports unzipping with 0 as its argument.
        assertEquals(app.getString(R.string.unzipping_file, 0), log.get(0));
        assertTrue(log.contains(app.getString(R.string.analyzing_file)));
        // the StyleMap's normal style, outer ring anticlockwise and hole clockwise without their closing vertex
        assertEquals(SAMPLE, str(kmz));
        assertEquals(3, kmz.maxZOrder);
        // Reading also puts the Kmz first in the app's cache and writes its cache file.
        assertSame(kmz, app.kmzCache.kmzs.get(0));
        assertTrue(new File(folder, ".kmz_overlay_cache/a.kmz.bin").isFile());
    }

    @Test
    public void errorsGoToOnErrorAndWarningsToTheProgress() throws Exception {
        // A zip that holds no KML file.
        assertNull(read("n.kmz", "a.txt", "x"));
        assertEquals(app.getString(R.string.no_kml_file), error);
        error = null;
        // Mismatched tags make the XML unreadable, and the message gives the line.
        assertNull(read("x.kmz", "doc.kml", "<kml><a></b></kml>"));
        assertTrue(error, error.startsWith("Error parsing KML file at line 1"));
        String point = "<Point><coordinates>1,1</coordinates></Point>", unknown = "Didn't find a Style or StyleMap with id x for a Point placemark";
        // The only placemark names an unknown style, so nothing parses and the warning is folded
        // into the error.
        assertNull(read("u.kmz", "doc.kml", kml(pm("x", point))));
        assertEquals("Didn't successfully parse any features. " + unknown, error);
        // Still false, because none of the three reads succeeded.
        assertFalse(ok);

        // Of four placemarks only the line survives; the unknown style, the polygon with two
        // vertices and the point whose icon file is missing each give a warning instead of a
        // feature.
        Kmz kmz = read("w.kmz", "doc.kml", kml("<Style id=\"p\"><IconStyle><Icon><href>gone.png</href></Icon></IconStyle></Style>" + pm("x", point)
                + pm("line", "<Polygon><outerBoundaryIs><LinearRing><coordinates>0,0 1,1</coordinates></LinearRing></outerBoundaryIs></Polygon>")
                + pm("line", "<LineString><coordinates>0,0 1,1</coordinates></LineString>") + pm("p", point)));
        assertTrue(ok);
        assertEquals(1, kmz.polylines.size() + kmz.polygons.size() + kmz.markerGroups.size());
        assertTrue(log.contains(unknown));
        assertTrue(log.contains("Insufficient number of vertices for a polygon (found 2) in placemark with Style line"));
        assertEquals("Didn't find the file gone.png in the kmz file", kmz.lastWarning);
        assertTrue(log.contains(kmz.lastWarning));
    }

    @Test
    public void iconsAreCentredOnTheirHotspotAndThePreviewShowsTheFeatures() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path is answered with the red PNG.
        server.createContext("/", x -> {
            byte[] b = png();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        Kmz web;
        try {
            // hotspot on the top edge: the icon goes below the centre
            web = read("w.kmz", "doc.kml", sample("http://localhost:" + server.getAddress().getPort() + "/i.png", "1"));
        } finally {
            server.stop(0);
        }
        // With y = 1 the red half moves to the bottom, so the pixel pair swaps to 0 followed by
        // ffff0000.
        assertEquals(SAMPLE.replace("ffff00000", "0ffff0000"), str(web));
        // hotspot on the bottom edge (a pin): the icon goes above the centre
        assertEquals(SAMPLE, str(sample()));

        Bitmap preview = web.icon; // 1 degree is about 31.7 pixels about the centre (2, 2) at (128, 128)
        assertEquals(256, preview.getWidth());
        assertEquals(256, preview.getHeight());
        // x = 128 + (0.5 − 2) × 31.7 ≈ 80 and y = 128 − (0.5 − 2) × 31.7 ≈ 176, inside the green
        // fill and outside the hole.
        assertEquals(GREEN, preview.getPixel(80, 176)); // (0.5, 0.5)
        assertEquals(BLUE, preview.getPixel(40, 127)); // the line
        assertEquals(0, preview.getPixel(112, 144)); // the hole at (1.5, 1.5)
    }

    @Test
    public void exportedKmzReadsBackToTheSameFeatures() throws Exception {
        sample().exportKmzFile();
        // The export is read back from the Exported Kmzs folder.
        Kmz back = Kmz.readKmz(app.openFileWithinGarleNoFolder("Exported Kmzs", null, "a.kmz", null, false), progress);
        assertEquals(SAMPLE, str(back));
        // There is no warning, so the icon came back too; str has already checked its pixels.
        assertTrue(back.lastWarning, back.lastWarning == null);
    }

    @Test
    public void renameMovesTheExportAndTheCacheFile() throws Exception {
        Kmz kmz = sample();
        kmz.exportKmzFile();
        // The old export and cache file must both be gone after the rename.
        kmz.rename("b.kmz");
        assertTrue(kmz.existsInExportedKmzsDirectory);
        assertTrue(new File(folder, "Exported Kmzs/b.kmz").isFile());
        assertFalse(new File(folder, "Exported Kmzs/a.kmz").exists());
        assertFalse(new File(folder, ".kmz_overlay_cache/a.kmz.bin").exists());
        // A fresh KmzCache rereads the cache folder and finds only the renamed Kmz.
        ArrayList<Kmz> cached = new KmzCache().kmzs;
        assertEquals(1, cached.size());
        assertEquals("b.kmz", cached.get(0).getFileName());
    }

    @Test
    public void theCacheReadsTheKmzsBackAtTheStart() throws Exception {
        Kmz kmz = sample();
        Kmz cached = new KmzCache().kmzs.get(0); // as StaticApp.onCreate makes it
        assertEquals(SAMPLE, str(cached));
        // The cache keeps the source file's modification time.
        assertEquals(kmz.getLastModifiedTime(), cached.getLastModifiedTime());
        assertTrue(kmz.icon.sameAs(cached.icon));
        // Five annotations: the polygon, three polylines and the marker group, the same set listed
        // in the embedding test.
        assertEquals(5, cached.mapAnnotationLayers.mapAnnotations.size());
    }

    @Test
    public void mapAnnotationsAreEmbeddedBoundedAndDrawnInZOrder() throws Exception {
        Kmz kmz = sample();
        ArrayList<MapAnnotation> map = new ArrayList<>();
        EmbeddedMapAnnotationRemover remover = kmz.embed(a -> {
            map.add(a);
            return new EmbeddedMapAnnotationRemover() {
                public void remove() { map.remove(a); }
            };
        }, 15);
        StringBuilder names = new StringBuilder();
        for (MapAnnotation a : map) names.append(a.getClass().getSimpleName()).append(" ");
        // Annotations arrive in z-order, with the polygon (z1) first and the marker group (z3)
        // last.
        assertEquals("MapPolygon MapPolyline MapPolyline MapPolyline MapMarkerGroup ", names.toString());
        remover.remove();
        assertTrue(map.isEmpty());
        LatLngBounds b = kmz.getLatLngBounds();
        // Taken together, the features span from (−2, −2) to (6, 6).
        assertArrayEquals(new double[]{6, 6, -2, -2}, new double[]{b.northLatitude, b.eastLongitude, b.southLatitude, b.westLongitude}, 0);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Longitudes and latitudes from −2 to 6 map to 0 to 80 pixels, x from longitude and y from
        // latitude with north at the top.
        kmz.draw(new Canvas(bitmap), (lat, lng) -> new PointF((float) (lng + 2) * 10, (float) (6 - lat) * 10));
        // Pixel (55, 55) is longitude 3.5, latitude 0.5: inside the polygon and outside its hole,
        // which runs from 1 to 3.
        assertEquals(GREEN, bitmap.getPixel(55, 55)); // (3.5, 0.5)
        assertEquals(BLUE, bitmap.getPixel(55, 40)); // the line over the polygon
        assertEquals(0, bitmap.getPixel(45, 45)); // the hole
        // The point (−2, −2) lands at pixel (0, 80); with the hotspot at the bottom centre, the
        // icon's red top half covers x −32 to 32 and y 16 to 80, which includes (25, 55).
        assertEquals(RED, bitmap.getPixel(25, 55)); // the icon of (-2, -2), 64x128 pixels, over the polygon
    }
}
