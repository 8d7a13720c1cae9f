/*
 * Turns a KMZ archive into in-memory lists of marker groups, polygons and polylines, and shows
 * them on a map through layered annotations. readKmz unzips the archive and passes the first .kml
 * entry to readKml. readKml pull-parses styles, style maps and placemarks, resolves each
 * placemark's style, loads and re-pads icons, and checks polygon rings before building
 * annotations, a 256-pixel thumbnail and a cache entry. toBinaryBytes and fromBinaryBytes
 * round-trip that state through a cache file, and exportKmzFile writes it back out as KML plus PNG
 * icons. Every feature carries a zOrder from 1 to maxZOrder, which export, thumbnail drawing and
 * the annotation layers all use to keep file order.
 */
package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.util.Xml;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ZipFile;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapAnnotationLayers;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MapMarkerGroup;
import com.garleno.sharedlibrary.maps.MapPolygon;
import com.garleno.sharedlibrary.maps.MapPolyline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// A KMZ file is a zipped KML file, possibly also with icon files.
//
// The Kmz class loads a KMZ file into memory and stores the results. It can also generate map
// annotations for displaying the file on a map.
public class Kmz extends MapAnnotation {
    /**
     * Shared by every icon decode in this class, both in readKml and in fromBinaryBytes. Keeping
     * bitmaps at their stored pixel size is what lets the hotspot padding and the 32-pixel scale
     * arithmetic work on the real width and height.
     */
    public static final BitmapFactory.Options options = new BitmapFactory.Options();
    static {
        options.inScaled = false; // Don't resize the image for the device screen density
    }

    /**
     * Serves as the export name in the "Exported Kmzs" folder and, with ".bin" appended, as the
     * cache file name. rename moves both files before it changes this field.
     */
    private String filename;
    /**
     * Milliseconds since the epoch. The constructor and rename rebuild the matching short date
     * string each time this changes, so the two always describe the same moment.
     */
    private long lastModifiedTime;
    /**
     * Short date form of lastModifiedTime, formatted with the default locale's DateFormat.
     */
    private String lastModifiedTimeString;

    /**
     * Highest zOrder among the features. exportKmzFile and generateIcon loop only from 1 to this
     * value, so a feature with a larger zOrder is never written or drawn. readKml sets it to the
     * placemark count, and fromBinaryBytes sets it to the largest zOrder it reads.
     */
    public int maxZOrder = 0;
    /**
     * 256x256 thumbnail from generateIcon, or the decoded one from the cache. toBinaryBytes
     * compresses it without a null check, so it must be set before writeToCache runs.
     */
    public Bitmap icon = null;
    /**
     * One entry per Point placemark whose style yielded an icon. Each list index becomes the
     * marker_N.png name used by export.
     */
    public ArrayList<MarkerGroup> markerGroups = new ArrayList<MarkerGroup>();
    /**
     * Validated polygons with their style copied in; the closing duplicate vertex is removed and
     * the windings are normalised.
     */
    public ArrayList<Polygon> polygons = new ArrayList<Polygon>();
    /**
     * LineString features with their line colour and width copied in from the resolved style.
     */
    public ArrayList<Polyline> polylines = new ArrayList<Polyline>();
    public boolean draw = false; // Whether or not we want to draw this Kmz
    /**
     * Only the most recent non-fatal problem is kept; each new warning overwrites the old one.
     * readKml adds it to its error message when no feature survives parsing.
     */
    public String lastWarning = null;

    // If this Kmz was loaded from a file located in the Exported Kmzs folder we make note of
    // that here.
    public boolean existsInExportedKmzsDirectory = false;

    /**
     * Filled only by generateMapAnnotations, keyed by zOrder. Nothing here clears it, and embed,
     * getLatLngBounds and draw all read from it.
     */
    public MapAnnotationLayers mapAnnotationLayers = new MapAnnotationLayers();

    public String getFileName() {
        return filename;
    }

    /**
     * The order matters: the exported file and the old cache file are looked up under the old
     * filename, the field is updated only afterwards, and writeToCache then writes the cache under
     * the new name. When no exported file is found, existsInExportedKmzsDirectory keeps its old
     * value.
     */
    public void rename(String newFilename) {
        DocFile docFile;

        // The final false means this only looks up an existing file; null means nothing was
        // exported under the old name.
        docFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Exported Kmzs", null, filename, null, false);
        if (docFile != null) {
            // The flag takes the rename result, so a failed rename marks the file as not present
            // under the new name.
            existsInExportedKmzsDirectory = docFile.renameTo(newFilename);
            // Runs a media scan on the renamed file so folder listings refresh.
            MediaScannerConnection.scanFile(StaticApp.getContext(), new String[] {docFile.getUri().getPath()}, null, null);
        }

        // The cache file is keyed by the old name, so it is deleted here and recreated under the
        // new name by writeToCache below.
        docFile = StaticApp.getInstance().openFileWithinGarleNoFolder(".kmz_overlay_cache", null, filename + ".bin", null, false);
        if (docFile != null) {
            docFile.delete();
        }

        filename = newFilename;
        // The new modification time is the moment of the rename, not the time of any file on disk.
        lastModifiedTime = System.currentTimeMillis();
        Date lastModifiedDate = new Date(lastModifiedTime); // Pass the long date to the constructor
        lastModifiedTimeString = DateFormat.getDateInstance(DateFormat.SHORT).format(lastModifiedDate);

        writeToCache();
    }

    /** Writes this Kmz in binary form to its file in the .kmz_overlay_cache folder. */
    void writeToCache() {
        // The final true creates the file when it is missing. If opening fails, nothing is
        // written, and write or close failures are swallowed, so a cache write can fail silently.
        DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder(".kmz_overlay_cache", null, filename + ".bin", "application/octet-stream", true);
        if (docFile != null) {
            // toBinaryBytes compresses icon, so this depends on generateIcon, or a cache decode,
            // having run first.
            byte[] buffer = toBinaryBytes();
            OutputStream outputStream = null;
            try {
                outputStream = StaticApp.openOutputStream(docFile);
                outputStream.write(buffer);
            } catch (Exception ex) {
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getLastModifiedTimeString() {
        return lastModifiedTimeString;
    }

    /**
     * Formats the date once here. lastModifiedTime and lastModifiedTimeString stay in step because
     * rename recomputes both together.
     */
    public Kmz(String filename, long lastModifiedTime) {
        this.filename = filename;
        this.lastModifiedTime = lastModifiedTime;
        Date lastModifiedDate = new Date(lastModifiedTime); // Pass the long date to the constructor
        this.lastModifiedTimeString = DateFormat.getDateInstance(DateFormat.SHORT).format(lastModifiedDate);
    }

    /**
     * Progress and error messages go through the callback. readKml reports its own success or
     * error, so this method calls onError only when the archive has no KML entry.
     */
    public static Kmz readKmz(DocFile docFile, ProgressCallback progress) {
        progress.onIndeterminateProgressUpdate(StaticApp.getStr(R.string.unzipping_file, 0));

        ArrayList<ZipFile> zipFiles;
        // All entries are kept in memory and passed on, so readKml can find icon files by the name
        // in an Icon href.
        zipFiles = ZipFile.unzip(docFile);
        for (int idx = 0; idx < zipFiles.size(); idx++) {
            // The first entry in unzip order whose name ends in ".kml" wins, and any other KML
            // entries are ignored. An export names its entry doc.kml, so a re-import finds it.
            if (zipFiles.get(idx).name.endsWith(".kml")) {
                return Kmz.readKml(zipFiles.get(idx).bytes, zipFiles, progress, docFile.getName(), docFile.lastModified());
            }
        }
        progress.onError(StaticApp.getStr(R.string.no_kml_file));
        return null;
    }

    /**
     * Lowercase hex digits, indexed by a 4-bit nibble value from 0 to 15.
     */
    private static final char[] hexToAscii = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Splits a packed ARGB int into bytes and writes eight lowercase hex digits in KML's alpha,
     * blue, green, red order. The & 0xff masks undo sign extension for colours whose alpha is 0x80
     * or more. Example: 0x80FF0000 (half-transparent red) gives alpha 80, blue 00, green 00, red
     * ff, so the output is "800000ff".
     */
    void appendKmlColor(StringBuilder outputStringBuilder, int argbValue) {
        int alpha = (argbValue >> 24) & 0xff;
        int red = (argbValue >> 16) & 0xff;
        int green = (argbValue >> 8) & 0xff;
        int blue = (argbValue) & 0xff;

        // Format is aabbggrr
        outputStringBuilder.append(hexToAscii[alpha >> 4]);
        outputStringBuilder.append(hexToAscii[alpha & 0xf]);
        outputStringBuilder.append(hexToAscii[blue >> 4]);
        outputStringBuilder.append(hexToAscii[blue & 0xf]);
        outputStringBuilder.append(hexToAscii[green >> 4]);
        outputStringBuilder.append(hexToAscii[green & 0xf]);
        outputStringBuilder.append(hexToAscii[red >> 4]);
        outputStringBuilder.append(hexToAscii[red & 0xf]);
    }

    /**
     * Builds a whole KML document in a StringBuilder: shared styles first, then placemarks layer
     * by layer. It then zips it as doc.kml with one PNG per marker group into the "Exported Kmzs"
     * folder. Any exception is logged and leaves existsInExportedKmzsDirectory unchanged.
     */
    public void exportKmzFile() {
        StringBuilder o = new StringBuilder();
        o.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        o.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        o.append("\t<Document>\n");

        // We try to find all the lines with identical styles and write a single ID#
        // We also try to find all the polygons with identical styles and write a single ID#
        // In that way we can share IDs between line styles and polygon line styles

        int [] lineStyleIDs = new int[polylines.size()];
        // One style number per polyline and per polygon, with -1 meaning not yet assigned.
        // Polylines and polygons draw numbers from the same counter, so an outline-only polygon
        // can reuse a line style.
        int [] polyStyleIDs = new int[polygons.size()];

        Arrays.fill(lineStyleIDs, -1);
        Arrays.fill(polyStyleIDs, -1);
        int nextID = 0;

        // Each unassigned polyline opens a new style and claims every later polyline with the
        // exact same colour and float width. It also claims every unfilled, outlined polygon with
        // that line colour and width. Example: polylines A(red,2), B(blue,1), C(red,2) and an
        // outline-only polygon P(red,2) give style0 to A, C and P, and style1 to B.
        for (int idx1 = 0; idx1 < polylines.size(); idx1++) {
            if (lineStyleIDs[idx1] == -1) {
                lineStyleIDs[idx1] = nextID;
                int lineColor = polylines.get(idx1).lineColor;
                float lineWidth = polylines.get(idx1).lineWidth;
                for (int idx2 = idx1 + 1; idx2 < polylines.size(); idx2++) {
                    if (lineColor == polylines.get(idx2).lineColor &&
                            lineWidth == polylines.get(idx2).lineWidth) {
                        lineStyleIDs[idx2] = nextID;
                    }
                }
                // When a polygon shares this line style, a PolyStyle with fill 0 and outline 1 is
                // added, so the one style draws both feature kinds correctly.
                boolean styleMatchesAnOutlinedPolygon = false;
                for (int idx2 = 0; idx2 < polygons.size(); idx2++) {
                    if (lineColor == polygons.get(idx2).lineColor &&
                            lineWidth == polygons.get(idx2).lineWidth &&
                            !polygons.get(idx2).polyFill &&
                            polygons.get(idx2).polyOutline) {
                        polyStyleIDs[idx2] = nextID;
                        styleMatchesAnOutlinedPolygon = true;
                    }
                }
                // Style ids are "style" followed by the number, and the placemarks below refer to
                // them as "#style" plus the same number.
                o.append("\t\t<Style id=\"style");
                o.append(nextID);
                o.append("\">\n");
                o.append("\t\t\t<LineStyle>\n");
                o.append("\t\t\t\t<color>");
                appendKmlColor(o, lineColor);
                o.append("</color>\n");
                o.append("\t\t\t\t<width>");
                o.append(lineWidth);
                o.append("</width>\n");
                o.append("\t\t\t</LineStyle>\n");
                if (styleMatchesAnOutlinedPolygon) {
                    o.append("\t\t\t<PolyStyle>\n");
                    o.append("\t\t\t\t<color>");
                    appendKmlColor(o, lineColor);
                    o.append("</color>\n");
                    o.append("\t\t\t\t<fill>0</fill>\n");
                    o.append("\t\t\t\t<outline>1</outline>\n");
                    o.append("\t\t\t</PolyStyle>\n");
                }
                o.append("\t\t</Style>\n");
                nextID++;
            }
        }

        // Polygons that no polyline style claimed get their own styles. LineStyle is written only
        // when the polygon is outlined, and PolyStyle always carries this polygon's polyColor.
        for (int idx1 = 0; idx1 < polygons.size(); idx1++) {
            if (polyStyleIDs[idx1] == -1) {
                polyStyleIDs[idx1] = nextID;
                int lineColor = polygons.get(idx1).lineColor;
                float lineWidth = polygons.get(idx1).lineWidth;
                boolean polyFill = polygons.get(idx1).polyFill;
                boolean polyOutline = polygons.get(idx1).polyOutline;
                int polyColor = polygons.get(idx1).polyColor;
                o.append("\t\t<Style id=\"style");
                o.append(nextID);
                o.append("\">\n");
                if (polyOutline) {
                    o.append("\t\t\t<LineStyle>\n");
                    o.append("\t\t\t\t<color>");
                    appendKmlColor(o, lineColor);
                    o.append("</color>\n");
                    o.append("\t\t\t\t<width>");
                    o.append(lineWidth);
                    o.append("</width>\n");
                    o.append("\t\t\t</LineStyle>\n");
                }
                o.append("\t\t\t<PolyStyle>\n");
                o.append("\t\t\t\t<color>");
                appendKmlColor(o, polyColor);
                o.append("</color>\n");
                // Always specify fill and outline, even if they're set to default
                if (polyFill) {
                    o.append("\t\t\t\t<fill>1</fill>\n");
                } else {
                    o.append("\t\t\t\t<fill>0</fill>\n");
                }
                if (polyOutline) {
                    o.append("\t\t\t\t<outline>1</outline>\n");
                } else {
                    o.append("\t\t\t\t<outline>0</outline>\n");
                }
                o.append("\t\t\t</PolyStyle>\n");
                o.append("\t\t</Style>\n");

                // A later polygon shares this style when its fill and outline flags match. Fill
                // colour is compared only when filled, and line colour and width only when
                // outlined, since the unused parts don't affect drawing. Example: two filled,
                // unoutlined polygons of the same polyColor share a style even if their line
                // colours differ.
                for (int idx2 = idx1 + 1; idx2 < polygons.size(); idx2++) {
                    if (polyFill == polygons.get(idx2).polyFill &&
                            (!polyFill || polygons.get(idx2).polyColor == polyColor) &&
                            polyOutline == polygons.get(idx2).polyOutline &&
                            (!polyOutline || (lineWidth == polygons.get(idx2).lineWidth &&
                                    lineColor == polygons.get(idx2).lineColor))) {
                        polyStyleIDs[idx2] = nextID;
                    }
                }
                nextID++;
            }
        }

        // Create styles for each of the marker groups
        for (int idx1 = 0; idx1 < markerGroups.size(); idx1++) {
            o.append("\t\t<Style id=\"");
            o.append(markerGroups.get(idx1).styleName);
            o.append("\">\n");
            o.append("\t\t\t<IconStyle>\n");
            o.append("\t\t\t\t<scale>");
            o.append(markerGroups.get(idx1).widthIn32PixelUnits);
            o.append("</scale>\n");
            o.append("\t\t\t\t<Icon>\n");
            o.append("\t\t\t\t\t<href>marker_");
            o.append(idx1);
            o.append(".png</href>\n");
            o.append("\t\t\t\t</Icon>\n");
            o.append("\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
            o.append("\t\t\t</IconStyle>\n");
            o.append("\t\t\t<LabelStyle>\n");
            o.append("\t\t\t\t<scale>0</scale>\n");
            o.append("\t\t\t</LabelStyle>\n");
            o.append("\t\t</Style>\n");
        }

        // Placemarks are written one layer at a time, so their order in the file follows zOrder.
        // Within a layer, polylines come first, then polygons, then marker groups. readKml gives
        // each placemark its own zOrder, so a re-import keeps this order.
        for (int zOrder = 1; zOrder <= maxZOrder; zOrder++) {

            for (int idx1 = 0; idx1 < polylines.size(); idx1++) {
                if (polylines.get(idx1).zOrder != zOrder) {
                    continue;
                }
                o.append("\t\t<Placemark>\n");
                o.append("\t\t\t<styleUrl>#style");
                o.append(lineStyleIDs[idx1]);
                o.append("</styleUrl>\n");
                o.append("\t\t\t<LineString>\n");
                o.append("\t\t\t\t<extrude>0</extrude>\n");
                o.append("\t\t\t\t<tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode>\n");
                o.append("\t\t\t\t<coordinates>");

                // KML wants "longitude,latitude,altitude" triples separated by whitespace. The
                // leading space separates them, and the altitude is always 0 to match
                // clampToGround.
                for (int idx2 = 0; idx2 < polylines.get(idx1).locations.size(); idx2++) {
                    LatLng location = polylines.get(idx1).locations.get(idx2);
                    o.append(' ');
                    o.append(location.longitude);
                    o.append(',');
                    o.append(location.latitude);
                    o.append(",0");
                }

                o.append("</coordinates>\n");
                o.append("\t\t\t</LineString>\n");
                o.append("\t\t</Placemark>\n");
            }

            for (int idx1 = 0; idx1 < polygons.size(); idx1++) {
                if (polygons.get(idx1).zOrder != zOrder) {
                    continue;
                }
                o.append("\t\t<Placemark>\n");
                o.append("\t\t\t<styleUrl>#style");
                o.append(polyStyleIDs[idx1]);
                o.append("</styleUrl>\n");
                o.append("\t\t\t<Polygon>\n");
                o.append("\t\t\t\t<extrude>0</extrude><altitudeMode>clampToGround</altitudeMode>\n");
                o.append("\t\t\t\t<outerBoundaryIs><LinearRing><coordinates>");

                for (int idx2 = 0; idx2 < polygons.get(idx1).outerVertices.size(); idx2++) {
                    LatLng vertex = polygons.get(idx1).outerVertices.get(idx2);
                    o.append(' ');
                    o.append(vertex.longitude);
                    o.append(',');
                    o.append(vertex.latitude);
                    o.append(",0");
                }
                // KML rings must end on their first vertex. readKml removed that closing duplicate
                // on import, so it is appended again here; an empty ring gets nothing.
                if (polygons.get(idx1).outerVertices.size() > 0) {
                    LatLng vertex = polygons.get(idx1).outerVertices.get(0);
                    o.append(' ');
                    o.append(vertex.longitude);
                    o.append(',');
                    o.append(vertex.latitude);
                    o.append(",0");
                }

                o.append("</coordinates></LinearRing></outerBoundaryIs>\n");
                // Each hole gets its own innerBoundaryIs element and is closed the same way as the
                // outer ring.
                for (int idx2 = 0; idx2 < polygons.get(idx1).innerVertices.size(); idx2++) {
                    ArrayList<LatLng> innerVertices = polygons.get(idx1).innerVertices.get(idx2);
                    o.append("\t\t\t\t<innerBoundaryIs><LinearRing><coordinates>");
                    for (int idx3 = 0; idx3 < innerVertices.size(); idx3++) {
                        LatLng vertex = innerVertices.get(idx3);
                        o.append(' ');
                        o.append(vertex.longitude);
                        o.append(',');
                        o.append(vertex.latitude);
                        o.append(",0");
                    }
                    if (innerVertices.size() > 0) {
                        LatLng vertex = innerVertices.get(0);
                        o.append(' ');
                        o.append(vertex.longitude);
                        o.append(',');
                        o.append(vertex.latitude);
                        o.append(",0");
                    }
                    o.append("</coordinates></LinearRing></innerBoundaryIs>\n");
                }
                o.append("\t\t\t</Polygon>\n");
                o.append("\t\t</Placemark>\n");
            }

            for (int idx1 = 0; idx1 < markerGroups.size(); idx1++) {
                if (markerGroups.get(idx1).zOrder != zOrder) {
                    continue;
                }
                o.append("\t\t<Placemark>\n");
                // A name element is written only when the group has a name.
                if (markerGroups.get(idx1).name != null) {
                    o.append("\t\t\t<name>");
                    o.append(markerGroups.get(idx1).name);
                    o.append("</name>\n");
                }
                o.append("\t\t\t<styleUrl>#");
                o.append(markerGroups.get(idx1).styleName);
                o.append("</styleUrl>\n");
                // All of a group's locations go into one MultiGeometry of Points, so the group
                // stays a single placemark with one style. readKml gathers them back into one
                // list.
                o.append("\t\t\t<MultiGeometry>\n");

                MarkerGroup markerGroup = markerGroups.get(idx1);
                for (int idx2 = 0; idx2 < markerGroup.locations.size(); idx2++) {
                    o.append("\t\t\t\t<Point><coordinates>");
                    LatLng location = markerGroup.locations.get(idx2);
                    o.append(location.longitude);
                    o.append(',');
                    o.append(location.latitude);
                    o.append("</coordinates></Point>\n");
                }
                o.append("\t\t\t</MultiGeometry>\n");
                o.append("\t\t</Placemark>\n");
            }
        }

        o.append("\t</Document>\n");
        o.append("</kml>\n");
        // Encoded as UTF-8 to match the encoding named in the XML declaration written at the top.
        byte[] kmlFileBytes = o.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // The final true creates the file when needed; a null result skips writing entirely.
            DocFile dir = StaticApp.instance.openFileWithinGarleNoFolder("Exported Kmzs", null, filename, "", true);
            if (dir != null) {
                // try-with-resources finishes and closes the zip before the media scan and before
                // the flag is set below.
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(StaticApp.openOutputStream(dir))) {
                    // The KML is the first entry. readKmz takes the first ".kml" entry, so this
                    // file imports again.
                    zipOutputStream.putNextEntry(new ZipEntry("doc.kml"));
                    zipOutputStream.write(kmlFileBytes, 0, kmlFileBytes.length);

                    for (int idx1 = 0; idx1 < markerGroups.size(); idx1++) {
                        MarkerGroup markerGroup = markerGroups.get(idx1);
                        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument 0 has no effect. The entry name
                        // matches the href written in this group's style.
                        markerGroup.icon.compress(Bitmap.CompressFormat.PNG, 0, bitmapStream);
                        byte[] iconBytes = bitmapStream.toByteArray();

                        zipOutputStream.putNextEntry(new ZipEntry("marker_" + idx1 + ".png"));
                        zipOutputStream.write(iconBytes, 0, iconBytes.length);
                    }
                }

                // Force the media manager folder to refresh with the new files
                MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{dir.getUri().getPath()}, null, null);
                // Set only after the zip has been written and closed without an exception.
                existsInExportedKmzsDirectory = true;
            }
        } catch (Exception ex) {
            Log.e("Kmz", ex.toString(), ex);
        }
    }

    // Parses a string containing numbers separated by commas into an arraylist of numbers
    // e.g., "-122.0,00,37.0,200" would return [ arrayOf[-122.0, 00, 37.0, 200] ]
    // and "-122.0,00,37.0,200 -122.1,00,37.1,300 -122.2,01,37.2,250" would return
    // [ arrayOf[-122.0, 00, 37.0, 200], arrayOf[-122.1,00, 37.1,300], arrayOf[-122.2,01, 37.2,250] ]
    private static ArrayList<ArrayList<Double>> getTuples(String input) {
        // Scans the text one character at a time. Digits, '.' and '-' build up a number, which
        // ends at any other character or at the end of the text. A comma keeps the current tuple,
        // and any other separator after a number starts a new one. Text that Double.parseDouble
        // rejects, such as "1.2.3", is dropped silently. Null input gives an empty list.
        ArrayList<ArrayList<Double>> tuples = new ArrayList<ArrayList<Double>>();
        int idx;

        if (input != null) {
            StringBuilder valueStringBuilder = new StringBuilder();
            ArrayList<Double> currentValueTuple = new ArrayList<Double>();
            // The first tuple exists before any character is read. Example: " -1.5,2,0 3,4,0 "
            // gives [[-1.5,2,0],[3,4,0],[]]: the trailing space opens an empty tuple, which
            // callers skip through their size checks.
            tuples.add(currentValueTuple);

            for (idx = 0; idx < input.length(); idx++) {
                char currentChar = input.charAt(idx);

                boolean currentCharIsDigit = ((currentChar >= '0' && currentChar <= '9') || currentChar == '.' || currentChar == '-');
                if (currentCharIsDigit) {
                    valueStringBuilder.append(currentChar);
                }

                boolean currentCharIsComma = (currentChar == ',');

                if (valueStringBuilder.length() > 0) {
                    // The last-character test makes sure a number that ends the text is still
                    // parsed, for example the 200 in "37.0,200".
                    if (!currentCharIsDigit || idx == input.length() - 1) { // End of number or last character?
                        try {
                            currentValueTuple.add(Double.parseDouble(valueStringBuilder.toString()));
                        } catch (NumberFormatException ex) {
                        }
                        valueStringBuilder.setLength(0);
                    }

                    // This sits inside the length check, so only the first whitespace after a
                    // number opens a tuple. A run like "0   3" still yields one break, and leading
                    // whitespace yields none.
                    if (!currentCharIsDigit && !currentCharIsComma) {
                        currentValueTuple = new ArrayList<Double>();
                        tuples.add(currentValueTuple);
                    }
                }
            }
        }
        return tuples;
    }

    /**
     * Makes one pull-parse pass that only collects styles, style maps and placemarks, then
     * resolves references. Because of that, a style defined after the placemark using it still
     * resolves. Each failure path calls onError and returns null, and only a full success calls
     * onSuccess. The zipFiles argument may be null; local icons then always report as not found.
     */
    public static Kmz readKml(byte[] input, ArrayList<ZipFile> zipFiles, ProgressCallback progress, String filename, long lastModifiedTime) {
        // Top-level styles only. A Style inside a StyleMap Pair goes into that map's slot instead.
        ArrayList<Style> styles = new ArrayList<Style>();
        ArrayList<StyleMap> styleMaps = new ArrayList<StyleMap>();
        ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

        progress.onIndeterminateProgressUpdate(StaticApp.getStr(R.string.parsing_kml_file, 0));
        XmlPullParser parser = Xml.newPullParser();
        // Only one object of each kind is open at a time; a start tag replaces it and the matching
        // end tag files it and clears it.
        Style style = null;
        StyleMap styleMap = null;
        Placemark placemark = null;
        Polygon polygon = null;
        boolean styleLineStyle = false; // True if we're between <Style><LineStyle> and </Style></LineStyle>
        boolean stylePolyStyle = false; // True if we're between <Style><PolyStyle> and </Style></PolyStyle>
        boolean iconIcon = false; // True if we're between <Style><IconStyle><Icon> and </Style></IconStyle></Icon>
        boolean iconIconStyle = false; // True if we're between <Style><IconStyle> and </Style></IconStyle>
        boolean multigeometryPoint = false; // True if we're between <Placemark><Point> and </Placemark></Point>
        boolean multigeometryLinestring = false; // True if we're between <Placemark><LineString> and </Placemark></LineString>
        boolean polygonOuterBoundaryIs = false; // True if we're between <Polygon> and </Polygon><outerBoundaryIs>
        boolean polygonInnerBoundaryIs = false; // True if we're between <Polygon> and </Polygon><innerBoundaryIs>

        // Holds the text of the element just read. It is reused for each element, and null means
        // the element had no text.
        String tempText = null;
        try {
            // With namespaces off, prefixed names reach getName literally, such as
            // "gx:CascadingStyle", and the "kml:id" attribute is looked up by its full prefixed
            // name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(input), null);
            // The value-reading branches below call next() themselves to fetch the text, so this
            // outer next() then lands on their end tag, which the END_TAG branch ignores.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    // A CascadingStyle opens a style that a nested Style element will not replace,
                    // because Style only opens one when none is open.
                    if (elementName.equals("gx:CascadingStyle")) {
                        style = new Style();
                        style.id = parser.getAttributeValue(null, "kml:id");
                    } else if (elementName.equals("LineStyle")) {
                        styleLineStyle = true;
                    } else if (elementName.equals("PolyStyle")) {
                        stylePolyStyle = true;
                    } else if (elementName.equals("IconStyle")) {
                        iconIconStyle = true;
                    } else if (elementName.equals("Icon")) {
                        iconIcon = true;
                    } else if (elementName.equals("Placemark")) {
                        placemark = new Placemark();
                    } else if (elementName.equals("Polygon")) {
                        polygon = new Polygon();
                    } else if (elementName.equals("Point")) {
                        multigeometryPoint = true;
                    } else if (elementName.equals("LineString")) {
                        multigeometryLinestring = true;
                    } else if (elementName.equals("Style")) {
                        // A Style nested inside a CascadingStyle keeps the outer object, so its
                        // sub-styles fill in the cascading one.
                        if (style == null) { // If not cascading
                            style = new Style();
                            style.id = parser.getAttributeValue(null, "id");
                        }
                    } else if (elementName.equals("outerBoundaryIs")) {
                        polygonOuterBoundaryIs = true;
                    } else if (elementName.equals("innerBoundaryIs")) {
                        polygonInnerBoundaryIs = true;
                    } else if (elementName.equals("StyleMap")) {
                        styleMap = new StyleMap();
                        styleMap.id = parser.getAttributeValue(null, "id");
                    } else if (elementName.equals("color")) {
                        // An element with no text, or whose first child is another tag, makes
                        // tempText null, and the value is then skipped.
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        // Reads KML's aabbggrr order two hex digits at a time. Missing digits
                        // count as 0, and non-hex characters count as 0 through
                        // getHexFromCodePoint. Example: "7f00ff00" gives alpha 0x7f, blue 0x00,
                        // green 0xff, red 0x00, which is Color.argb(127, 0, 255, 0),
                        // half-transparent green.
                        if (tempText != null) {
                            // Format is aabbggrr
                            int cur = 0, alpha, blue, green, red;
                            if (tempText.length() > cur) {
                                alpha = getHexFromCodePoint(tempText.codePointAt(cur)) << 4;
                            } else {
                                alpha = 0;
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                alpha += getHexFromCodePoint(tempText.codePointAt(cur));
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                blue = getHexFromCodePoint(tempText.codePointAt(cur)) << 4;
                            } else {
                                blue = 0;
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                blue += getHexFromCodePoint(tempText.codePointAt(cur));
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                green = getHexFromCodePoint(tempText.codePointAt(cur)) << 4;
                            } else {
                                green = 0;
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                green += getHexFromCodePoint(tempText.codePointAt(cur));
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                red = getHexFromCodePoint(tempText.codePointAt(cur)) << 4;
                            } else {
                                red = 0;
                            }
                            cur++;
                            if (tempText.length() > cur) {
                                red += getHexFromCodePoint(tempText.codePointAt(cur));
                            }
                            int argb = Color.argb(alpha, red, green, blue);
                            // The open sub-style decides whether this colour is the line colour or
                            // the fill colour. A colour inside IconStyle or LabelStyle, or outside
                            // any style, is dropped.
                            if (style != null) {
                                if (styleLineStyle) {
                                    style.lineColor = argb;
                                } else if (stylePolyStyle) {
                                    style.polyColor = argb;
                                }
                            }
                        }
                    } else if (elementName.equals("width")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            if (style != null && styleLineStyle) {
                                // Width counts only inside a LineStyle. Text that Float.parseFloat
                                // rejects throws, and the generic catch at the end then fails the
                                // whole parse.
                                style.lineWidth = Float.parseFloat(tempText);
                            }
                        }
                    } else if (elementName.equals("fill")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            if (style != null && stylePolyStyle) {
                                // Any nonzero integer turns fill on. Non-integer text throws,
                                // which ends the parse through the generic catch.
                                if (Integer.parseInt(tempText) != 0) {
                                    style.polyFill = true;
                                } else {
                                    style.polyFill = false;
                                }
                            }
                        }
                    } else if (elementName.equals("outline")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            if (style != null && stylePolyStyle) {
                                if (Integer.parseInt(tempText) != 0) {
                                    style.polyOutline = true;
                                } else {
                                    style.polyOutline = false;
                                }
                            }
                        }
                    } else if (elementName.equals("scale")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            if (style != null && iconIconStyle) {
                                // Only a scale inside an IconStyle counts, so a LabelStyle scale
                                // doesn't overwrite the icon scale.
                                style.iconScale = Float.parseFloat(tempText);
                            }
                        }
                    } else if (elementName.equals("href")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            // Needs all three: an open style, an Icon element and an IconStyle
                            // around it. Hrefs elsewhere are ignored.
                            if (style != null && iconIcon && iconIconStyle) {
                                // The size of the image is determined when downloading or decoding
                                style.iconName = tempText;
                            }
                        }
                    } else if (elementName.equals("hotSpot")) {
                        // Both x and y attributes are required, because Float.parseFloat throws on
                        // a missing one and the generic catch ends the parse. The unit strings
                        // become 0 for fraction, 1 for pixels and 2 for insetPixels, and the icon
                        // step after parsing uses those codes.
                        if (style != null) {
                            style.iconHotspotX = Float.parseFloat(parser.getAttributeValue(null, "x"));
                            style.iconHotspotY = Float.parseFloat(parser.getAttributeValue(null, "y"));
                            String xUnits = parser.getAttributeValue(null, "xunits");
                            String yUnits = parser.getAttributeValue(null, "yunits");
                            if ("fraction".equals(xUnits)) {
                                style.iconHotspotXUnits = 0;
                            } else if ("pixels".equals(xUnits)) {
                                style.iconHotspotXUnits = 1;
                            } else if ("insetPixels".equals(xUnits)) {
                                style.iconHotspotXUnits = 2;
                            } else {
                                // We'll asuume fraction, our default
                                style.iconHotspotXUnits = 0;
                            }
                            if ("fraction".equals(yUnits)) {
                                style.iconHotspotYUnits = 0;
                            } else if ("pixels".equals(yUnits)) {
                                style.iconHotspotYUnits = 1;
                            } else if ("insetPixels".equals(yUnits)) {
                                style.iconHotspotYUnits = 2;
                            } else {
                                // We'll asuume fraction, our default
                                style.iconHotspotYUnits = 0;
                            }
                        }
                    } else if (elementName.equals("coordinates")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            ArrayList<ArrayList<Double>> tuples = getTuples(tempText);
                            // A Point uses only its first tuple: the second value becomes
                            // latitude, the first becomes longitude, and any altitude is ignored.
                            // Points add to the placemark's one list, so every Point in a
                            // MultiGeometry joins one marker group.
                            if (multigeometryPoint) {
                                if (tuples.size() >= 1) {
                                    if (tuples.get(0).size() >= 2) {
                                        if (placemark != null) {
                                            placemark.points.add(new LatLng(tuples.get(0).get(1), tuples.get(0).get(0)));
                                        }
                                    }
                                }
                            } else if (multigeometryLinestring) {
                                Polyline lineString = new Polyline();
                                // One tuple means the coordinates had no whitespace between them.
                                // The values are then read three at a time, which ignores a
                                // trailing incomplete triple. Example: "1,2,0,3,4,0" gives (lat 2,
                                // lon 1) and (lat 4, lon 3).
                                if (tuples.size() == 1) {
                                    // This is if they didn't put spaces between the values
                                    ArrayList<Double> values = tuples.get(0);
                                    for (int idx1 = 0; idx1 < values.size() - 2; idx1 += 3) {
                                        lineString.locations.add(new LatLng(values.get(idx1 + 1), values.get(idx1)));
                                    }
                                } else {
                                    // Otherwise each whitespace-separated tuple is one vertex.
                                    // Tuples with fewer than two values, such as the empty
                                    // trailing one from getTuples, are skipped.
                                    for (int idx1 = 0; idx1 < tuples.size(); idx1++) {
                                        ArrayList<Double> values = tuples.get(idx1);
                                        if (values.size() >= 2) {
                                            lineString.locations.add(new LatLng(values.get(1), values.get(0)));
                                        }
                                    }
                                }
                                placemark.lineStrings.add(lineString);
                            } else if (polygon != null && polygonOuterBoundaryIs) {
                                // Cleared first, so a second outerBoundaryIs in the same Polygon
                                // replaces the ring instead of adding to it.
                                polygon.outerVertices.clear();
                                if (tuples.size() == 1) {
                                    // This is if they didn't put spaces between the values
                                    ArrayList<Double> values = tuples.get(0);
                                    for (int idx1 = 0; idx1 < values.size() - 2; idx1 += 3) {
                                        polygon.outerVertices.add(new LatLng(values.get(idx1 + 1), values.get(idx1)));
                                    }
                                } else {
                                    for (int idx1 = 0; idx1 < tuples.size(); idx1++) {
                                        ArrayList<Double> values = tuples.get(idx1);
                                        if (values.size() >= 2) {
                                            polygon.outerVertices.add(new LatLng(values.get(1), values.get(0)));
                                        }
                                    }
                                }
                            } else if (polygon != null && polygonInnerBoundaryIs) {
                                // Each innerBoundaryIs adds a separate hole list, and the holes
                                // keep their file order.
                                ArrayList<LatLng> innerVertices = new ArrayList<LatLng>();
                                if (tuples.size() == 1) {
                                    // This is if they didn't put spaces between the values
                                    ArrayList<Double> values = tuples.get(0);
                                    for (int idx1 = 0; idx1 < values.size() - 2; idx1 += 3) {
                                        innerVertices.add(new LatLng(values.get(idx1 + 1), values.get(idx1)));
                                    }
                                } else {
                                    for (int idx1 = 0; idx1 < tuples.size(); idx1++) {
                                        ArrayList<Double> values = tuples.get(idx1);
                                        if (values.size() >= 2) {
                                            innerVertices.add(new LatLng(values.get(1), values.get(0)));
                                        }
                                    }
                                }
                                polygon.innerVertices.add(innerVertices);
                            }
                        }
                    } else if (elementName.equals("Pair")) {
                    } else if (elementName.equals("key")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            if (styleMap != null) {
                                // Only the first two Pairs are stored, so keys of any later Pair
                                // are ignored.
                                if (styleMap.numPairs == 0) {
                                    styleMap.key0 = tempText;
                                } else if (styleMap.numPairs == 1) {
                                    styleMap.key1 = tempText;
                                }
                            }
                        }
                    } else if (elementName.equals("styleUrl")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            tempText = parser.getText();
                        } else {
                            tempText = null;
                        }
                        if (tempText != null) {
                            // Only local references starting with '#' count. An open placemark
                            // takes the id; otherwise it fills the current Pair slot of an open
                            // StyleMap.
                            if (tempText.startsWith("#")) {
                                tempText = tempText.substring(1);
                                if (placemark != null) {
                                    placemark.styleId = tempText;
                                } else if (styleMap != null) {
                                    if (styleMap.numPairs == 0) {
                                        styleMap.styleId0 = tempText;
                                    } else if (styleMap.numPairs == 1) {
                                        styleMap.styleId1 = tempText;
                                    }
                                }
                            }
                        }
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    String elementName = parser.getName();
                    // Inside a StyleMap, the finished style becomes the current Pair's inline
                    // style; otherwise it joins the top-level list. Either way it is cleared, so
                    // the next Style or CascadingStyle starts fresh.
                    if (elementName.equals("gx:CascadingStyle")) {
                        if (styleMap != null) {
                            if (styleMap.numPairs == 0) {
                                styleMap.style0 = style;
                            } else if (styleMap.numPairs == 1) {
                                styleMap.style1 = style;
                            }
                        } else if (style != null) {
                            styles.add(style);
                        }
                        style = null;
                    } else if (elementName.equals("LineStyle")) {
                        styleLineStyle = false;
                    } else if (elementName.equals("PolyStyle")) {
                        stylePolyStyle = false;
                    } else if (elementName.equals("IconStyle")) {
                        iconIconStyle = false;
                    } else if (elementName.equals("Icon")) {
                        iconIcon = false;
                    } else if (elementName.equals("Placemark")) {
                        // Placemarks are stored in file order, and their position later becomes
                        // their zOrder.
                        if (placemark != null) {
                            placemarks.add(placemark);
                        }
                        placemark = null;
                    } else if (elementName.equals("Polygon")) {
                        // A Polygon is attached when it closes, so a Polygon outside any placemark
                        // is dropped.
                        if (polygon != null) {
                            if (placemark != null) {
                                placemark.polygons.add(polygon);
                            }
                        }
                        polygon = null;
                    } else if (elementName.equals("Point")) {
                        multigeometryPoint = false;
                    } else if (elementName.equals("LineString")) {
                        multigeometryLinestring = false;
                    } else if (elementName.equals("outerBoundaryIs")) {
                        polygonOuterBoundaryIs = false;
                    } else if (elementName.equals("innerBoundaryIs")) {
                        polygonInnerBoundaryIs = false;
                    } else if (elementName.equals("Style")) {
                        if (styleMap != null) {
                            if (styleMap.numPairs == 0) {
                                styleMap.style0 = style;
                            } else if (styleMap.numPairs == 1) {
                                styleMap.style1 = style;
                            }
                        } else if (style != null) {
                            styles.add(style);
                        }
                        style = null;
                    } else if (elementName.equals("StyleMap")) {
                        if (styleMap != null) {
                            styleMaps.add(styleMap);
                        }
                        styleMap = null;
                    } else if (elementName.equals("Pair")) {
                        if (styleMap != null) {
                            styleMap.numPairs++;
                        }
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            // Malformed XML reports line and column. Other exceptions, such as bad numbers or a
            // missing hotSpot attribute, use the general message. Both return null without
            // building a Kmz.
            progress.onError(StaticApp.getStr(R.string.error_parsing_kml_file_at, ex.getLineNumber(), ex.getColumnNumber(), ex.getLocalizedMessage()));
            return null;
        } catch (Exception ex) {
            progress.onError(StaticApp.getStr(R.string.error_parsing_kml_file, ex.getLocalizedMessage()));
            return null;
        }

        progress.onIndeterminateProgressUpdate(StaticApp.getStr(R.string.analyzing_file));

        Kmz kmz = new Kmz(filename, lastModifiedTime);
        kmz.maxZOrder = placemarks.size(); // Placemarks get zOrders 1 through placemarks.size() in file order

        // A StyleMap for the normal state is the preferred style
        for (int idx = 0; idx < styleMaps.size(); idx++) {
            // A Pair's styleUrl is looked up among top-level styles and replaces any inline style
            // in that slot. When the id matches nothing, the slot keeps its inline style or stays
            // null, and a warning is recorded.
            StyleMap tempStyleMap = styleMaps.get(idx);
            if (tempStyleMap.styleId0 != null) {
                for (int idx2 = 0; idx2 < styles.size(); idx2++) {
                    Style tempStyle = styles.get(idx2);
                    if (tempStyleMap.styleId0.equals(tempStyle.id)) {
                        tempStyleMap.style0 = tempStyle;
                        break;
                    }
                }
                if (tempStyleMap.style0 == null) {
                    kmz.lastWarning = "Didn't find a Style with id " + tempStyleMap.styleId0;
                }
            }
            if (tempStyleMap.styleId1 != null) {
                for (int idx2 = 0; idx2 < styles.size(); idx2++) {
                    Style tempStyle = styles.get(idx2);
                    if (tempStyleMap.styleId1.equals(tempStyle.id)) {
                        tempStyleMap.style1 = tempStyle;
                        break;
                    }
                }
                if (tempStyleMap.style1 == null) {
                    kmz.lastWarning = "Didn't find a Style with id " + tempStyleMap.styleId1;
                }
            }
            // The Pair keyed "normal" is preferred, and style0 is the fallback. Example: key0
            // "highlight" and key1 "normal" select style1.
            if (tempStyleMap.key0 != null && tempStyleMap.key0.equals("normal")) {
                tempStyleMap.preferredStyle = tempStyleMap.style0;
            } else if (tempStyleMap.key1 != null && tempStyleMap.key1.equals("normal")) {
                tempStyleMap.preferredStyle = tempStyleMap.style1;
            } else {
                tempStyleMap.preferredStyle = tempStyleMap.style0;
            }
        }

        for (int placemarkIndex = 0; placemarkIndex < placemarks.size(); placemarkIndex++) {
            // placemarkIndex + 1 becomes the zOrder of every feature this placemark produces,
            // giving values from 1 to maxZOrder.
            placemark = placemarks.get(placemarkIndex);

            // Top-level Style ids are searched before StyleMap ids. A placemark without a styleUrl
            // has a null styleId, matches nothing and falls into the warning branch below.
            Style referencedStyle = null;
            for (int idx = 0; idx < styles.size(); idx++) {
                if (styles.get(idx).id != null && styles.get(idx).id.equals(placemark.styleId)) {
                    referencedStyle = styles.get(idx);
                    break;
                }
            }
            if (referencedStyle == null) {
                for (int idx = 0; idx < styleMaps.size(); idx++) {
                    StyleMap tempStyleMap = styleMaps.get(idx);
                    if (tempStyleMap.id != null && tempStyleMap.id.equals(placemark.styleId)) {
                        referencedStyle = tempStyleMap.preferredStyle;
                        break;
                    }
                }
            }

            // With no style, all of the placemark's features are dropped. The warning names only
            // the first geometry kind present, checking Point, then Polygon, then LineString.
            if (referencedStyle == null) {
                if (placemark.points.size() > 0) {
                    kmz.lastWarning = "Didn't find a Style or StyleMap with id " + placemark.styleId +
                            " for a Point placemark";
                    progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                } else if (placemark.polygons.size() > 0) {
                    kmz.lastWarning = "Didn't find a Style or StyleMap with id " + placemark.styleId +
                            " for a Polygon placemark";
                    progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                } else if (placemark.lineStrings.size() > 0) {
                    kmz.lastWarning = "Didn't find a Style or StyleMap with id " + placemark.styleId +
                            " for a LineString placemark";
                    progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                }
            } else {

                if (placemark.points.size() > 0) {
                    if (referencedStyle.iconName == null) {
                        kmz.lastWarning = "Style " + referencedStyle.id +
                                " for a Point placemark didn't have an Icon href defined";
                        progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                    } else {

                        // loadIconAttempted is kept on the Style, which placemarks sharing it also
                        // share. The load and the padding below therefore run once per style: a
                        // failure isn't retried, and later placemarks reuse the padded icon and
                        // adjusted iconScale instead of adjusting them again.
                        if (referencedStyle.icon == null && !referencedStyle.loadIconAttempted) {
                            referencedStyle.loadIconAttempted = true;
                            boolean found = false;
                            // Only http and https hrefs are downloaded. Any other href must match
                            // a zip entry name exactly.
                            if (referencedStyle.iconName.startsWith("http://") ||
                                    referencedStyle.iconName.startsWith("https://")) {
                                HttpURLConnection conn = null;
                                try {
                                    URL url = new URL(referencedStyle.iconName);
                                    conn = (HttpURLConnection) url.openConnection();
                                    conn.connect();

                                    // The body is read only when Content-Length is positive. An
                                    // unknown or zero length leaves the icon null with no warning,
                                    // and the placemark then yields no marker group.
                                    int contentLength = conn.getContentLength();
                                    if (contentLength > 0) {
                                        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
                                        byte[] chunk = new byte[8192];
                                        int currentIndex = 0;
                                        InputStream in = conn.getInputStream();
                                        progress.onProgressUpdate("Downloading " + referencedStyle.iconName, currentIndex, contentLength);
                                        // Reads at most the declared length in 8 KiB chunks and
                                        // reports progress after each chunk. An early end of
                                        // stream leaves currentIndex short, and the check below
                                        // turns that into a download warning.
                                        while (currentIndex < contentLength) {
                                            int bytesRead = in.read(chunk, 0, Math.min(chunk.length, contentLength - currentIndex));
                                            if (bytesRead == -1) {
                                                break;
                                            }
                                            downloaded.write(chunk, 0, bytesRead);
                                            currentIndex += bytesRead;
                                            progress.onProgressUpdate("Downloading " + referencedStyle.iconName, currentIndex, contentLength);
                                        }
                                        in.close();
                                        if (currentIndex == contentLength) {
                                            progress.onIndeterminateProgressUpdate("Download of " + referencedStyle.iconName + " complete");
                                            byte[] buffer = downloaded.toByteArray();
                                            referencedStyle.icon = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                                            if (referencedStyle.icon == null) {
                                                kmz.lastWarning = "Failed to decode the image file " + referencedStyle.iconName;
                                                progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                            }
                                        } else {
                                            kmz.lastWarning = "Failed to download the file " + referencedStyle.iconName;
                                            progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                        }
                                    }
                                } catch (Exception ex) {
                                    kmz.lastWarning = "Failed to download the file " + referencedStyle.iconName + ": " + ex.toString();
                                    progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            } else {
                                // Otherwise we'll try reading the icon from the zip file
                                if (zipFiles != null) {
                                    // found is set on a name match even when decoding fails, so
                                    // only the decode warning is reported and not the not-found
                                    // one.
                                    for (int idx = 0; idx < zipFiles.size(); idx++) {
                                        ZipFile zipFile = zipFiles.get(idx);
                                        if (zipFile.name.equals(referencedStyle.iconName)) {
                                            found = true;
                                            Bitmap image = BitmapFactory.decodeByteArray(zipFile.bytes, 0, zipFile.bytes.length, options);
                                            if (image != null) {
                                                referencedStyle.icon = image;
                                            } else {
                                                kmz.lastWarning = "Failed to decode the image file " + referencedStyle.iconName;
                                                progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    kmz.lastWarning = "Didn't find the file " + referencedStyle.iconName + " in the kmz file";
                                    progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                }
                            }

                            // Now if we loaded the icon we need to adjust it according to how they
                            // set the icon hotspot to make it so we can always use a hotspot that
                            // is centered on the width and height of the image.
                            // The hotspot is at point ( iconHotspotX units, iconHotspotY units )
                            // The value of the units was already determined, but will be enumated as:
                            // 0 == fraction
                            // 1 == pixels
                            // 2 == insetPixels (which is like pixels but measured from the right edge)

                            if (referencedStyle.icon != null) {
                                // Converts the hotspot to pixels from the icon's left edge and, as
                                // the padding below treats it, from its bottom edge. insetPixels
                                // counts in from the right edge, or from the top for y.
                                int iconWidth = referencedStyle.icon.getWidth();
                                int iconHeight = referencedStyle.icon.getHeight();
                                float hotspotXPixels, hotspotYPixels;

                                if (referencedStyle.iconHotspotXUnits == 0) {
                                    hotspotXPixels = iconWidth * referencedStyle.iconHotspotX;
                                } else if (referencedStyle.iconHotspotXUnits == 1) {
                                    hotspotXPixels = referencedStyle.iconHotspotX;
                                } else if (referencedStyle.iconHotspotXUnits == 2) {
                                    hotspotXPixels = iconWidth - referencedStyle.iconHotspotX;
                                } else {
                                    hotspotXPixels = iconWidth * 0.5f; // Assume center if all else fails
                                }
                                if (referencedStyle.iconHotspotYUnits == 0) {
                                    hotspotYPixels = iconHeight * referencedStyle.iconHotspotY;
                                } else if (referencedStyle.iconHotspotYUnits == 1) {
                                    hotspotYPixels = referencedStyle.iconHotspotY;
                                } else if (referencedStyle.iconHotspotYUnits == 2) {
                                    hotspotYPixels = iconHeight - referencedStyle.iconHotspotY;
                                } else {
                                    hotspotYPixels = iconHeight * 0.5f; // Assume center if all else fails
                                }

                                // When the hotspot isn't already the centre, the icon is drawn
                                // onto a larger transparent bitmap in which the hotspot is the
                                // centre. Example: a 20x30 icon with fraction hotspot (0, 0), its
                                // bottom-left corner, gives a 40x60 bitmap with the icon at x
                                // offset 20 and y offset 0. That puts the corner at (20, 30), the
                                // centre.
                                if (2 * hotspotXPixels != iconWidth || 2 * hotspotYPixels != iconHeight) {
                                    int newWidth, newHeight;
                                    float suggestedNewSize = 32; // How many pixels we want it to be squished to
                                    float xOffset, yOffset;
                                    if (2 * hotspotXPixels <= iconWidth) {
                                        newWidth = Math.round((iconWidth - hotspotXPixels) * 2);
                                        xOffset = iconWidth - 2 * hotspotXPixels; // Draw on the right
                                    } else {
                                        newWidth = Math.round(2 * hotspotXPixels);
                                        xOffset = 0; // Draw on the left
                                    }
                                    if (2 * hotspotYPixels <= iconHeight) {
                                        newHeight = Math.round((iconHeight - hotspotYPixels) * 2);
                                        yOffset = 0; // Draw on the top
                                    } else {
                                        newHeight = Math.round(2 * hotspotYPixels);
                                        // Example: hotspot y 25 in a 30-pixel-tall icon gives
                                        // height 50 and offset 20. The icon then spans 20 to 50,
                                        // so a point 25 up from its bottom sits at 25, the centre.
                                        yOffset = 2 * hotspotYPixels - iconHeight; // Draw on the bottom
                                    }
                                    Bitmap newIcon = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(newIcon);
                                    canvas.drawBitmap(referencedStyle.icon, xOffset, yOffset, null);
                                    referencedStyle.icon = newIcon;
                                    // Note that very very large or very wide images will actually get squished down to the suggestedNewSize
                                    float desiredIconWidthIn32PixelUnits;
                                    if (iconWidth < iconHeight) {
                                        // The result is iconScale times the smaller new dimension
                                        // over the smaller original dimension. Continuing the
                                        // 20x30 example with iconScale 1: 32/20 = 1.6, then 1.6 *
                                        // 40/32 = 2.0. generateMapAnnotations then turns 2.0 into
                                        // 32 * 2.0 / 40 = 1.6, the same pixel scale the unpadded
                                        // icon would get.
                                        desiredIconWidthIn32PixelUnits = (suggestedNewSize * referencedStyle.iconScale) / iconWidth;
                                    } else {
                                        desiredIconWidthIn32PixelUnits = (suggestedNewSize * referencedStyle.iconScale) / iconHeight;
                                    }
                                    if (newWidth < newHeight) {
                                        desiredIconWidthIn32PixelUnits *= (newWidth / suggestedNewSize);
                                    } else {
                                        desiredIconWidthIn32PixelUnits *= (newHeight / suggestedNewSize);
                                    }
                                    referencedStyle.iconScale = desiredIconWidthIn32PixelUnits;
                                }
                            }
                        }

                        if (referencedStyle.icon != null) {
                            // A marker group is made only when an icon is available, so Point
                            // placemarks whose icon failed to load disappear, leaving only the
                            // earlier warning.
                            kmz.markerGroups.add(new MarkerGroup(placemarkIndex + 1, referencedStyle.icon, referencedStyle.iconScale,
                                    placemark.points, referencedStyle.id));
                        }
                    }
                }

                if (placemark.polygons.size() > 0) {
                    // A ring needs three distinct vertices before and after its closing duplicate
                    // is dropped. Example: a KML ring of four coordinates whose last repeats the
                    // first keeps three.
                    for (int idx1 = 0; idx1 < placemark.polygons.size(); idx1++) {
                        Polygon tempP = placemark.polygons.get(idx1);

                        // Verify that the polygon has at least 3 points
                        if (tempP.outerVertices.size() < 3) {
                            kmz.lastWarning = "Insufficient number of vertices for a polygon (found " + tempP.outerVertices.size() + ") in placemark with Style " + placemark.styleId;
                            progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                            continue;
                        }

                        // We don't want the last point to be a duplicate of the first point
                        if (tempP.outerVertices.get(0).equals(tempP.outerVertices.get(tempP.outerVertices.size() - 1))) {
                            tempP.outerVertices.remove(tempP.outerVertices.size() - 1);
                        }
                        if (tempP.outerVertices.size() < 3) {
                            kmz.lastWarning = "Insufficient number of vertices for a polygon (found " + tempP.outerVertices.size() + " after removing last) in placemark with Style " + placemark.styleId;
                            progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                            continue;
                        }

                        // Vertices go in as (longitude, latitude) for x and y. The outer ring is
                        // reversed when isClockwise reports true, and the holes below are reversed
                        // when it reports false, so outer rings and holes always end up with
                        // opposite windings.
                        com.garleno.sharedlibrary.geometry2d.Polygon outerPolygon = new com.garleno.sharedlibrary.geometry2d.Polygon();
                        for (int idx2 = 0; idx2 < tempP.outerVertices.size(); idx2++) {
                            outerPolygon.points.add(new Point(tempP.outerVertices.get(idx2).longitude,
                                    tempP.outerVertices.get(idx2).latitude));
                        }
                        if (outerPolygon.isClockwise()) {
                            Collections.reverse(tempP.outerVertices);
                        }

                        // One bad hole drops the whole polygon. The loop still goes on through the
                        // other holes, so every warning gets reported.
                        boolean innerPolygonHasError = false;
                        for (int idx2 = 0; idx2 < tempP.innerVertices.size(); idx2++) {
                            ArrayList<LatLng> innerVertices = tempP.innerVertices.get(idx2);

                            // Verify that the polygon has at least 3 points
                            if (innerVertices.size() < 3) {
                                kmz.lastWarning = "Insufficient number of vertices for a polygon (found " + innerVertices.size() + ") in placemark with Style " + placemark.styleId;
                                progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                innerPolygonHasError = true;
                                continue;
                            }

                            // We don't want the last point to be a duplicate of the first point
                            if (innerVertices.get(0).equals(innerVertices.get(innerVertices.size() - 1))) {
                                innerVertices.remove(innerVertices.size() - 1);
                            }
                            if (innerVertices.size() < 3) {
                                kmz.lastWarning = "Insufficient number of vertices for a polygon (found " + innerVertices.size() + " after removing last) in placemark with Style " + placemark.styleId;
                                progress.onIndeterminateProgressUpdate(kmz.lastWarning);
                                innerPolygonHasError = true;
                                continue;
                            }

                            com.garleno.sharedlibrary.geometry2d.Polygon innerPolygon = new com.garleno.sharedlibrary.geometry2d.Polygon();
                            for (int idx3 = 0; idx3 < innerVertices.size(); idx3++) {
                                innerPolygon.points.add(new Point(innerVertices.get(idx3).longitude,
                                        innerVertices.get(idx3).latitude));
                            }
                            if (!innerPolygon.isClockwise()) {
                                Collections.reverse(innerVertices);
                            }
                        }

                        if (!innerPolygonHasError) {
                            // The resolved style is copied onto the polygon itself, since export,
                            // the thumbnail and the annotations read these fields rather than the
                            // Style.
                            tempP.zOrder = placemarkIndex + 1;
                            tempP.lineColor = referencedStyle.lineColor;
                            tempP.lineWidth = referencedStyle.lineWidth;
                            tempP.polyColor = referencedStyle.polyColor;
                            tempP.polyFill = referencedStyle.polyFill;
                            tempP.polyOutline = referencedStyle.polyOutline;
                            kmz.polygons.add(tempP);
                        }
                    }
                }

                if (placemark.lineStrings.size() > 0) {
                    // LineStrings have no vertex-count check, so even an empty one is kept with
                    // the line colour and width from its style.
                    for (int idx1 = 0; idx1 < placemark.lineStrings.size(); idx1++) {
                        Polyline tempP = placemark.lineStrings.get(idx1);
                        tempP.zOrder = placemarkIndex + 1;
                        tempP.lineColor = referencedStyle.lineColor;
                        tempP.lineWidth = referencedStyle.lineWidth;
                        kmz.polylines.add(tempP);
                    }
                }
            }
        }

        // Returns null when no feature survived. The error includes the last warning when one
        // exists, since it most likely explains why.
        if (kmz.markerGroups.size() == 0 && kmz.polygons.size() == 0 && kmz.polylines.size() == 0) {
            if (kmz.lastWarning != null) {
                progress.onError("Didn't successfully parse any features. " + kmz.lastWarning);
            } else {
                progress.onError("File didn't contain any points, polygons, or lines");
            }
            return null;
        }

        progress.onIndeterminateProgressUpdate("Generating Icon");
        // Annotations and the thumbnail are built before the cache step, and toBinaryBytes, which
        // writes the cache file, needs icon to be set.
        kmz.generateMapAnnotations();
        kmz.generateIcon();

        progress.onIndeterminateProgressUpdate("Caching file");
        // Add the kmz to the cache
        StaticApp.getInstance().kmzCache.addKmzToCache(kmz);

        progress.onSuccess();
        return kmz;
    }

    /**
     * Builds one annotation per drawable part and files each under its feature's zOrder. Only fill
     * and outline flags decide what a polygon adds, so a polygon with neither adds nothing. It
     * only adds, so running it twice would duplicate every annotation.
     */
    public void generateMapAnnotations() {
        for (int idx = 0; idx < markerGroups.size(); idx++) {
            // The scale converts the group's width in 32-pixel units into a bitmap scale factor:
            // 32 * width / icon width. Example: width 2.0 with a 40-pixel icon gives 1.6. userData
            // keeps the MarkerGroup so setIconScale can recompute this later.
            MapMarkerGroup mapMarkerGroup = new MapMarkerGroup(markerGroups.get(idx).locations).notClickable().anchorCenter().allowOverlap().icon(markerGroups.get(idx).icon).iconScale(32 * markerGroups.get(idx).widthIn32PixelUnits / markerGroups.get(idx).icon.getWidth());
            mapMarkerGroup.userData = markerGroups.get(idx);
            mapAnnotationLayers.add(mapMarkerGroup, markerGroups.get(idx).zOrder);
        }
        for (int idx = 0; idx < polylines.size(); idx++) {
            Polyline polyline = polylines.get(idx);
            MapPolyline mapPolyline = new MapPolyline(polyline.locations).notClickable().color(polyline.lineColor).width(polyline.lineWidth);
            mapAnnotationLayers.add(mapPolyline, polyline.zOrder);
        }
        for (int idx = 0; idx < polygons.size(); idx++) {
            Polygon polygon = polygons.get(idx);
            if (polygon.polyFill) {
                // The fill is one polygon with every hole added. The outline is drawn separately
                // as closed polylines for the outer ring and each hole.
                MapPolygon mapPolygon = new MapPolygon(polygon.outerVertices).notClickable().color(polygon.polyColor);
                for (int idx1 = 0; idx1 < polygon.innerVertices.size(); idx1++) {
                    mapPolygon.addInnerVertices(polygon.innerVertices.get(idx1));
                }
                mapAnnotationLayers.add(mapPolygon, polygon.zOrder);
            }
            if (polygon.polyOutline) {
                MapPolyline mapOuterPolyline = new MapPolyline(polygon.outerVertices).notClickable().color(polygon.lineColor).width(polygon.lineWidth).closed();
                mapAnnotationLayers.add(mapOuterPolyline, polygon.zOrder);
                for (int idx1 = 0; idx1 < polygon.innerVertices.size(); idx1++) {
                    MapPolyline mapInnerPolyline = new MapPolyline(polygon.innerVertices.get(idx1)).notClickable().color(polygon.lineColor).width(polygon.lineWidth).closed();
                    mapAnnotationLayers.add(mapInnerPolyline, polygon.zOrder);
                }
            }
        }
    }

    /**
     * Draws every feature into a 256-pixel square thumbnail. It fits the bounding box of all
     * points, centres it and keeps the aspect ratio, then draws layer by layer in zOrder. Within a
     * layer, markers come first, then polylines, then polygons.
     */
    public void generateIcon() {
        final int resolution = 256;
        Bitmap icon = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        // These sentinels lie far outside any valid latitude or longitude, so the first real point
        // replaces them.
        double minLatitude = 1000000, maxLatitude = -1000000;
        double minLongitude = 1000000, maxLongitude = -1000000;
        for (int idx1 = 0; idx1 < markerGroups.size(); idx1++) {
            for (int idx2 = 0; idx2 < markerGroups.get(idx1).locations.size(); idx2++) {
                LatLng point = markerGroups.get(idx1).locations.get(idx2);
                if (point.latitude < minLatitude) {
                    minLatitude = point.latitude;
                }
                if (point.latitude > maxLatitude) {
                    maxLatitude = point.latitude;
                }
                if (point.longitude < minLongitude) {
                    minLongitude = point.longitude;
                }
                if (point.longitude > maxLongitude) {
                    maxLongitude = point.longitude;
                }
            }
        }
        for (int idx1 = 0; idx1 < polygons.size(); idx1++) {
            for (int idx2 = 0; idx2 < polygons.get(idx1).outerVertices.size(); idx2++) {
                LatLng point = polygons.get(idx1).outerVertices.get(idx2);
                if (point.latitude < minLatitude) {
                    minLatitude = point.latitude;
                }
                if (point.latitude > maxLatitude) {
                    maxLatitude = point.latitude;
                }
                if (point.longitude < minLongitude) {
                    minLongitude = point.longitude;
                }
                if (point.longitude > maxLongitude) {
                    maxLongitude = point.longitude;
                }
            }
        }
        for (int idx1 = 0; idx1 < polylines.size(); idx1++) {
            for (int idx2 = 0; idx2 < polylines.get(idx1).locations.size(); idx2++) {
                LatLng point = polylines.get(idx1).locations.get(idx2);
                if (point.latitude < minLatitude) {
                    minLatitude = point.latitude;
                }
                if (point.latitude > maxLatitude) {
                    maxLatitude = point.latitude;
                }
                if (point.longitude < minLongitude) {
                    minLongitude = point.longitude;
                }
                if (point.longitude > maxLongitude) {
                    maxLongitude = point.longitude;
                }
            }
        }

        // Sentinels still present means there were no points at all. The bitmap then stays blank
        // but is still stored, so toBinaryBytes always has an icon to compress.
        if (maxLatitude >= 1000000 || minLatitude <= -1000000 || maxLongitude >= 1000000 || minLongitude <= -1000000) {
            this.icon = icon;
            return;
        }

        // The converter is centred on the midpoint of the bounding box. The clamps below stretch
        // each side to at least 10 units from zero, so a tiny feature isn't blown up. Example: a
        // single point gives a span of 20 and a scale of 254/20 = 12.7 pixels per unit.
        LatLngToMeters latLngToMeters = new LatLngToMeters((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2);
        // Use 20 units to try to zoom in at least that much in either direction
        double minX = latLngToMeters.x(minLongitude);
        if (minX > -10) {
            minX = -10;
        }
        double maxX = latLngToMeters.x(maxLongitude);
        if (maxX < 10) {
            maxX = 10;
        }
        double minY = latLngToMeters.y(minLatitude);
        if (minY > -10) {
            minY = -10;
        }
        double maxY = latLngToMeters.y(maxLatitude);
        if (maxY < 10) {
            maxY = 10;
        }
        float scale;
        // One scale for both axes keeps the shape undistorted, and the larger span sets it. The
        // 2-pixel margin (resolution - 2) keeps the edges off the border.
        if (maxX - minX > maxY - minY) {
            scale = (resolution - 2) / (float) (maxX - minX);
        } else {
            scale = (resolution - 2) / (float) (maxY - minY);
        }

        for (int zOrder = 1; zOrder <= maxZOrder; zOrder++) {
            for (int idx1 = 0; idx1 < markerGroups.size(); idx1++) {
                MarkerGroup markerGroup = markerGroups.get(idx1);
                if (markerGroup.zOrder != zOrder) {
                    continue;
                }
                for (int idx2 = 0; idx2 < markerGroup.locations.size(); idx2++) {
                    LatLng currentLatLng = markerGroup.locations.get(idx2);
                    Point point = latLngToMeters.xy(currentLatLng);
                    // Zero lands at the bitmap centre, 128. The y value is negated because bitmap
                    // y grows downward while latitude grows north.
                    point.x = point.x * scale + resolution / 2.0f;
                    point.y = -point.y * scale + resolution / 2.0f;
                    // This local is a pixel scale factor from the same formula as
                    // generateMapAnnotations, so icons keep their map size and don't shrink with
                    // the thumbnail scale. The translation subtracts half the scaled width and
                    // height to centre the icon on the point.
                    float widthIn32PixelUnits = 32 * markerGroup.widthIn32PixelUnits / markerGroup.icon.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.postScale(widthIn32PixelUnits, widthIn32PixelUnits);
                    matrix.postTranslate(((float) point.x) - markerGroup.icon.getWidth() * widthIn32PixelUnits / 2,
                            ((float) point.y) - widthIn32PixelUnits * markerGroup.icon.getHeight() / 2);
                    canvas.drawBitmap(markerGroup.icon, matrix, null);
                }
            }

            for (int idx1 = 0; idx1 < polylines.size(); idx1++) {
                Polyline polyline = polylines.get(idx1);
                if (polyline.zOrder != zOrder) {
                    continue;
                }
                Path path = new Path();
                for (int idx2 = 0; idx2 < polyline.locations.size(); idx2++) {
                    LatLng currentLatLng = polyline.locations.get(idx2);
                    Point point = latLngToMeters.xy(currentLatLng);
                    point.x = point.x * scale + resolution / 2.0f;
                    point.y = -point.y * scale + resolution / 2.0f;
                    if (idx2 == 0) {
                        path.moveTo((float) point.x, (float) point.y);
                    } else {
                        path.lineTo((float) point.x, (float) point.y);
                    }
                }
                // lineWidth is used directly as a stroke width in thumbnail pixels and is not
                // scaled.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(polyline.lineColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polyline.lineWidth);
                canvas.drawPath(path, paint);
            }

            for (int idx1 = 0; idx1 < polygons.size(); idx1++) {
                Polygon polygon = polygons.get(idx1);
                if (polygon.zOrder != zOrder) {
                    continue;
                }
                Path path = new Path();
                for (int idx2 = 0; idx2 < polygon.outerVertices.size(); idx2++) {
                    LatLng currentLatLng = polygon.outerVertices.get(idx2);
                    Point point = latLngToMeters.xy(currentLatLng);
                    point.x = point.x * scale + resolution / 2.0f;
                    point.y = -point.y * scale + resolution / 2.0f;
                    if (idx2 == 0) {
                        path.moveTo((float) point.x, (float) point.y);
                    } else {
                        path.lineTo((float) point.x, (float) point.y);
                    }
                }
                // The outer ring and each hole become separate closed contours in one path.
                // EVEN_ODD then cuts the holes out whatever their winding. The fill is drawn
                // before the outline so the outline stays visible on top.
                path.close();
                for (int idx2 = 0; idx2 < polygon.innerVertices.size(); idx2++) {
                    ArrayList<LatLng> innerVertices = polygon.innerVertices.get(idx2);
                    for (int idx3 = 0; idx3 < innerVertices.size(); idx3++) {
                        LatLng currentLatLng = innerVertices.get(idx3);
                        Point point = latLngToMeters.xy(currentLatLng);
                        point.x = point.x * scale + resolution / 2.0f;
                        point.y = -point.y * scale + resolution / 2.0f;
                        if (idx3 == 0) {
                            path.moveTo((float) point.x, (float) point.y);
                        } else {
                            path.lineTo((float) point.x, (float) point.y);
                        }
                    }
                    path.close();
                }
                path.setFillType(Path.FillType.EVEN_ODD);
                if (polygon.polyFill) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(polygon.polyColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
                if (polygon.polyOutline) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(polygon.lineColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(polygon.lineWidth);
                    canvas.drawPath(path, paint);
                }
            }
        }

        this.icon = icon;
    }

    /**
     * Layout, all big-endian: an int filename length and its UTF-8 bytes, a long modified time, an
     * int PNG length and its bytes, then an int count of marker groups followed by each group's
     * bytes, then the same for polylines and for polygons. bufLen must add up exactly, since
     * ByteBuffer throws rather than grow. fromBinaryBytes reads the fields back in this same
     * order.
     */
    byte[] toBinaryBytes() {
        byte[] filenameBytes = filename.getBytes(StandardCharsets.UTF_8);
        // 4 for the filename length prefix and 8 for the long lastModifiedTime.
        int bufLen = 4 + filenameBytes.length + 8;

        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 0, bitmapStream);
        byte[] iconBytes = bitmapStream.toByteArray();
        // The first 4 is the icon length prefix; the second 4 is the marker-group count written
        // after the icon.
        bufLen += 4 + iconBytes.length + 4;

        byte[] markerGroupBytes;
        ArrayList<byte[]> markerGroupByteArrays = new ArrayList<byte[]>();
        for (int idx1 = 0; idx1 < markerGroups.size(); idx1++) {
            markerGroupBytes = markerGroups.get(idx1).getBytes();
            bufLen += markerGroupBytes.length;
            markerGroupByteArrays.add(markerGroupBytes);
        }

        byte[] polylineBytes;
        ArrayList<byte[]> polylineByteArrays = new ArrayList<byte[]>();
        // Room for the polyline count. The line before the polygon loop adds the same 4 bytes for
        // the polygon count.
        bufLen += 4;
        for (int idx1 = 0; idx1 < polylines.size(); idx1++) {
            polylineBytes = polylines.get(idx1).getBytes();
            bufLen += polylineBytes.length;
            polylineByteArrays.add(polylineBytes);
        }

        byte[] polygonBytes;
        ArrayList<byte[]> polygonByteArrays = new ArrayList<byte[]>();
        bufLen += 4;
        for (int idx1 = 0; idx1 < polygons.size(); idx1++) {
            polygonBytes = polygons.get(idx1).getBytes();
            bufLen += polygonBytes.length;
            polygonByteArrays.add(polygonBytes);
        }

        byte[] buf = new byte[bufLen];
        ByteBuffer byteBuf = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN);

        byteBuf.putInt(filenameBytes.length);
        byteBuf.put(filenameBytes);
        byteBuf.putLong(lastModifiedTime);
        byteBuf.putInt(iconBytes.length);
        byteBuf.put(iconBytes);

        byteBuf.putInt(markerGroupByteArrays.size());
        for (int idx = 0; idx < markerGroupByteArrays.size(); idx++) {
            byteBuf.put(markerGroupByteArrays.get(idx));
        }

        byteBuf.putInt(polylineByteArrays.size());
        for (int idx = 0; idx < polylineByteArrays.size(); idx++) {
            byteBuf.put(polylineByteArrays.get(idx));
        }

        byteBuf.putInt(polygonByteArrays.size());
        for (int idx = 0; idx < polygonByteArrays.size(); idx++) {
            byteBuf.put(polygonByteArrays.get(idx));
        }

        return buf;
    }

    /**
     * Reads the fields in toBinaryBytes order. The stored thumbnail is decoded rather than
     * redrawn, and maxZOrder is rebuilt as the largest zOrder read. A buffer cut short makes
     * ByteBuffer throw BufferUnderflowException out of this method.
     */
    static Kmz fromBinaryBytes(byte[] buf) {
        ByteBuffer byteBuf = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN);
        int filenameLen = byteBuf.getInt();
        byte[] filenameBytes = new byte[filenameLen];
        byteBuf.get(filenameBytes);
        String filename = new String(filenameBytes, StandardCharsets.UTF_8);
        long lastModifiedTime = byteBuf.getLong();

        int iconLen = byteBuf.getInt();
        // An icon length of 100000 bytes or more returns null before anything is allocated or the
        // Kmz is built.
        if (iconLen >= 100000) {
            return null;
        }
        Kmz kmz = new Kmz(filename, lastModifiedTime);
        byte[] iconBytes = new byte[iconLen];
        byteBuf.get(iconBytes);
        kmz.icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, options);

        int numMarkerGroups = byteBuf.getInt();
        for (int idx = 0; idx < numMarkerGroups; idx++) {
            MarkerGroup markerGroup = MarkerGroup.fromBytes(byteBuf);
            // A marker group that fails to read discards the whole Kmz.
            if (markerGroup == null) {
                return null;
            }
            if (kmz.maxZOrder < markerGroup.zOrder) {
                kmz.maxZOrder = markerGroup.zOrder;
            }
            kmz.markerGroups.add(markerGroup);
        }

        int numPolylines = byteBuf.getInt();
        for (int idx = 0; idx < numPolylines; idx++) {
            Polyline polyline = Polyline.fromBytes(byteBuf);
            if (kmz.maxZOrder < polyline.zOrder) {
                kmz.maxZOrder = polyline.zOrder;
            }
            kmz.polylines.add(polyline);
        }

        int numPolygons = byteBuf.getInt();
        for (int idx = 0; idx < numPolygons; idx++) {
            Polygon polygon = Polygon.fromBytes(byteBuf);
            if (kmz.maxZOrder < polygon.zOrder) {
                kmz.maxZOrder = polygon.zOrder;
            }
            kmz.polygons.add(polygon);
        }

        // Annotations aren't stored in the cache, so they are rebuilt from the restored features;
        // nothing else puts them back.
        kmz.generateMapAnnotations();

        // Only looks up an existing file (create is false), and sets the flag when an export under
        // this name is found.
        DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Exported Kmzs", null, filename, null, false);
        if (docFile != null) {
            kmz.existsInExportedKmzsDirectory = true;
        }
        return kmz;
    }

    /**
     * Multiplies every marker annotation's base scale, 32 * width / icon width, by the given
     * factor; a factor of 1 gives back the value generateMapAnnotations set. It depends on
     * userData holding the MarkerGroup, and leaves polylines and polygons unchanged.
     */
    void setIconScale(float scale) {
        for (int idx = 0; idx < mapAnnotationLayers.mapAnnotations.size(); idx++) {
            MapAnnotation mapAnnotation = mapAnnotationLayers.mapAnnotations.get(idx);
            if (mapAnnotation instanceof MapMarkerGroup) {
                MapMarkerGroup mapMarkerGroup = (MapMarkerGroup) mapAnnotation;
                MarkerGroup markerGroup = (MarkerGroup) mapMarkerGroup.userData;
                mapMarkerGroup.setIconScale(32 * scale * markerGroup.widthIn32PixelUnits / markerGroup.icon.getWidth());
            }
        }
    }

    /**
     * Embedding, bounds and drawing all forward to mapAnnotationLayers, so they show only what
     * generateMapAnnotations has already added.
     */
    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zoomLevel) {
        return mapAnnotationLayers.embed(mapInterface, zoomLevel);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return mapAnnotationLayers.getLatLngBounds();
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection) {
        mapAnnotationLayers.draw(canvas, projection);
    }

    /**
     * Maps one hex digit in either case to 0 to 15; for example 'C' gives 12. Any other code point
     * gives 0, so a malformed colour produces a darker or more transparent colour instead of an
     * exception.
     */
    private static int getHexFromCodePoint(int hex) {
        if (hex >= '0' && hex <= '9') {
            return hex - '0';
        }
        if (hex >= 'a' && hex <= 'f') {
            return hex - 'a' + 10;
        }
        if (hex >= 'A' && hex <= 'F') {
            return hex - 'A' + 10;
        }
        return 0;
    }
}
