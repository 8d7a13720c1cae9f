/*
 * Loads and serves terrain heights for a latitude/longitude box, kept as a list of per-tile
 * RectangularElevationMap objects that a ParseFilesRunnable fills on the given executor. The
 * constructor normalizes the longitudes, asks ElevationMapManager for the tile corners and calls
 * checkForNewFiles. That call adds a semaphore permit and submits the runnable unless a pass is
 * already running. Each pass reads the zip of every unparsed tile, builds a flat tile for coverage
 * type 1 or requests a download and leaves the tile for a later pass. It then rebuilds every
 * tile's overlay on one shared elevation range and posts the completion callback. The
 * elevationMaps list is the state shared between that worker and callers of getHeight, draw, embed
 * and projectBitmapOntoTerrain; the worker adds to it only while holding the list's monitor.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ZipFile;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.hud.PictureInPicturePosition;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MultipleDelayedEmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotationParameters;
import com.garleno.sharedlibrary.units.LatLngFormatter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

/**
 * This class manages the elevation data covering a latitude/longitude box: it parses the needed tiles (one
 * RectangularElevationMap per tile, kept in an ArrayList) on a background executor, requests downloads of missing
 * tiles, and creates structures for using the data (a 3-D triangle mesh for projection of a camera feed onto the
 * terrain, and a MapAnnotation to visualize it on a map)
 */
public class ElevationMap extends MapAnnotation
{
    /**
     * Log tag used by the zip parser's messages.
     */
    private static final String tag = "ElevationMap";

    /**
     * Box bounds in degrees; the constructor brings both longitudes into [-180, 180], so east is
     * below west when the box crosses the 180th meridian, a case the parser checks with
     * eastLongitude < westLongitude.
     */
    private double northLatitude;
    private double southLatitude;
    private double westLongitude;
    private double eastLongitude;
    /**
     * One integer pair per tile, read by the parser as [0] latitude and [1] longitude of the
     * tile's southwest corner; the parser treats latitude + 1 as the tile's north edge. Its
     * indexes match those of parsed.
     */
    private int[][] swCornerLatLngsOfSrtmFiles;

    /**
     * Tiles that produced data, in the order the worker finished them; the order decides which
     * tile getHeight answers from and which draw paints last.
     */
    private final ArrayList<RectangularElevationMap> elevationMaps = new ArrayList<>();

    /**
     * One scratch object handed to every tile's getHeight call.
     */
    private final ThreadLocalStorageForInterpolateElevationTriangularMesh heresWhereIHaveToStoreDataBecauseJavaWontLetMeUseTheStack = new ThreadLocalStorageForInterpolateElevationTriangularMesh();

    /**
     * Counts requests for a parsing pass: each checkForNewFiles adds one permit and the worker's
     * loop takes them with tryAcquire, so a request made during a pass causes one more sweep over
     * the tiles still unparsed.
     */
    private final Semaphore parsingToBeDone = new Semaphore(0);
    /**
     * Set and cleared only while holding the parseFilesRunnable monitor, which checkForNewFiles
     * and the end of run both take, so at most one pass is queued or running at a time.
     */
    public boolean parseFilesRunnableIsRunning = false;
    /**
     * A tile whose zip is missing stays false, so a later pass looks for its file again.
     */
    private boolean[] parsed; // For each tile, whether ParseFilesRunnable has finished with it. This does not mean that its image overlay has been created

    /**
     * Runs the parse passes and is also handed to each tile's createImageOverlay.
     */
    private ExecutorService executorService;
    /**
     * Posted to the handler after the first finished pass, then cleared so it runs at most once.
     */
    private ElevationMapParsingCompleteCallback parsingCompleteCallback = null;

    /**
     * Arguments arrive as north, south, east, west, unlike the north, west, south, east order of
     * contains and the north, east, south, west order of getLatLngBounds.
     */
    ElevationMap(double northLatitude, double southLatitude, double eastLongitude, double westLongitude, ExecutorService executorService, ElevationMapParsingCompleteCallback parsingCompleteCallback) {
        // normalize longitude
        while(eastLongitude > 180.0) {
            // Each loop moves the value by whole turns until it lies in [-180, 180], for example
            // 190 becomes -170 and -200 becomes 160.
            eastLongitude -= 360.0;
        }
        while(eastLongitude < -180.0) {
            eastLongitude += 360.0;
        }
        while(westLongitude > 180.0) {
            westLongitude -= 360.0;
        }
        while(westLongitude < -180.0) {
            westLongitude += 360.0;
        }

        // store initializer params in member variables
        this.northLatitude = northLatitude;
        this.southLatitude = southLatitude;
        this.eastLongitude = eastLongitude;
        this.westLongitude = westLongitude;
        this.executorService = executorService;

        //swCornerLatLngsOfSrtmFiles = {{SW_latSRTM3,SW_lngSRTM3},{SW_latSRTM3,SW_lngSRTM3},...}
        swCornerLatLngsOfSrtmFiles = ElevationMapManager.getSrtmElevationMapSwCornerLatLngs(northLatitude,eastLongitude,southLatitude,westLongitude);
        // Tile flags start all false. The callback is stored before checkForNewFiles submits the
        // worker, because the worker reads the field when its first pass ends.
        parsed = new boolean[swCornerLatLngsOfSrtmFiles.length];

        // store parsingCompleteCallback
        this.parsingCompleteCallback = parsingCompleteCallback;

        // check for new files in the directory
        checkForNewFiles();
    }

    /**
     * Draws each tile's elevation over the video feed, using the terrain height at the origin of
     * latLngToMeters.
     */
    public void drawElevationOnVideoFeed(CameraProjection cameraProjection, LatLngToMeters latLngToMeters, Canvas surfaceViewCanvas, RectF surfaceViewVisualFeedActualCanvasPosition, RectF visualFeedCropWindow, Paint elevationPaint)
    {
        // latitude(0) and longitude(0) give the converter's origin; if no tile has data there the
        // height is NaN and nothing is drawn.
        double height = getHeight(latLngToMeters.latitude(0),latLngToMeters.longitude(0));
        if (!Double.isNaN(height))
        {
            for (int i = 0; i < elevationMaps.size(); i++)
            {
                elevationMaps.get(i).drawElevationOnVideoFeed(cameraProjection,latLngToMeters,height,surfaceViewCanvas,surfaceViewVisualFeedActualCanvasPosition,visualFeedCropWindow,elevationPaint);
            }
        }
    }

    /**
     * Builds a display string from the box's center and size, or returns null until at least one
     * tile has been parsed.
     */
    public String getDescription() {
        if(hasData()) {
            double centerLatitude = (northLatitude+southLatitude)/2.0;
            double centerLongitude = (eastLongitude+westLongitude)/2.0;
            // Both conversions share the center as origin, so x at east minus x at west is the
            // east-west width of the box in meters, and the y difference below is its north-south
            // height.
            double ewDim = new LatLngToMeters(centerLatitude, centerLongitude).x(eastLongitude)
                    -
                    new LatLngToMeters(centerLatitude, centerLongitude).x(westLongitude);
            double nsDim = new LatLngToMeters(centerLatitude, centerLongitude).y(northLatitude)
                    -
                    new LatLngToMeters(centerLatitude, centerLongitude).y(southLatitude);
            // Sum of the two sides divided by four is half their mean, e.g. a 10 km by 6 km box
            // gives 4 km.
            double avgDim_m = (ewDim+nsDim)/4.0;
            StaticApp appInstance = StaticApp.getInstance();
            // Fills the elevation_data_description string with the formatted size and the center
            // latitude and longitude.
            return appInstance.getString(R.string.elevation_data_description, appInstance.unitFormatter.formatDistance(avgDim_m), LatLngFormatter.formatLat(centerLatitude), LatLngFormatter.formatLng(centerLongitude));
        } else {
            return null;
        }
    }

    /**
     * Tests whether this ElevationMap contains a given region.
     * @param northernMostLatitude - Northernmost latitude.
     * @param westernMostLongitude - Westernmost longitude.
     * @param southernMostLatitude - Southernmost latitude.
     * @param easternMostLongitude - Easternmost longitude.
     * @return true if the region given is contained in this elevationmap
     */
    public boolean contains( double northernMostLatitude
            ,double westernMostLongitude
            ,double southernMostLatitude
            ,double easternMostLongitude)
    {
        // Eastern most longitude can be a positive # like 230 making it 110 degrees so store its west-shifted value
        double shiftedEasternMostLongitude = easternMostLongitude;
        // If the region wraps around, move its eastern longitude past its western longitude, then shift the region
        // so that its western longitude is below this ElevationMap's eastern longitude.
        if (shiftedEasternMostLongitude < westernMostLongitude)
            shiftedEasternMostLongitude += 360.0;
        // Worked case: this map spans west 170 to east -170 and the region spans 175 to -175. The
        // region's east becomes 185, then the loop shifts the region to -185 .. -175; the map's
        // west becomes -190 below, and -185 >= -190 and -175 <= -170 hold.
        while (westernMostLongitude >= eastLongitude)
        {
            westernMostLongitude -= 360.0;
            shiftedEasternMostLongitude -= 360.0;
        }
        // Shift this ElevationMap's western longitude below its eastern longitude
        double shiftedWestLongitude = westLongitude;
        while (shiftedWestLongitude >= eastLongitude)
        {
            // Subtracting 360 until west is below east turns a box that crosses the 180th meridian
            // into one continuous range ending at eastLongitude.
            shiftedWestLongitude -= 360.0;
        }

        // The edges are compared inclusively, so a region equal to this box counts as contained.
        return northernMostLatitude <= northLatitude && westernMostLongitude >= shiftedWestLongitude
                && southernMostLatitude >= southLatitude && shiftedEasternMostLongitude <= eastLongitude;
    }

    /**
     * Requests a parsing pass; safe to call while a pass runs, because that pass sees the extra
     * permit.
     */
    public void checkForNewFiles()
    {
        // Locks the same object the runnable locks as synchronized(this) at the end of run, so
        // either that check sees this permit and resubmits, or this call sees the flag false and
        // submits.
        synchronized(parseFilesRunnable)
        {
            // The permit is released before the flag is read, so no request can fall between a
            // finished pass and the flag being cleared.
            parsingToBeDone.release();
            if(!parseFilesRunnableIsRunning)
            {
                parseFilesRunnableIsRunning = true;
                executorService.submit(parseFilesRunnable);
            }
        }
    }

    /**
     * Returns the height from the first tile, in order of addition, whose answer differs from that
     * tile's noData value, or NaN when no tile has a value there.
     */
    public double getHeight(double latitude, double longitude)
    {
        synchronized(elevationMaps) {
            for (int i=0; i<elevationMaps.size(); i++) {
                double elev = elevationMaps.get(i).getHeight(latitude, longitude, heresWhereIHaveToStoreDataBecauseJavaWontLetMeUseTheStack);
                if(elev != elevationMaps.get(i).noData) {
                    return elev;
                }
            }
            return Double.NaN;
        }
    }

    /**
     * Checks if the parsing thread is done creating all the overlays
     * @return whether all the overlays are created
     */
    public boolean mapOverlayCreated()
    {
        // Holds the list lock so the tile count cannot change between the two loops.
        synchronized(elevationMaps)
        {
            // return false if any of the Rectangular elevation map's hasn't been parsed yet
            for(int i=0; i < parsed.length; i++)
            {
                // Any tile still waiting for its download keeps this false; tiles of coverage type
                // 0 are marked parsed without adding a map.
                if(parsed[i] == false)
                {
                    return false;
                }
            }
            // check if all the maps' image overlays have been updated
            for (int i=0; i<elevationMaps.size(); i++) {
                // Each parsed tile with data must also report its overlay as built.
                if(!elevationMaps.get(i).imageOverlayCreated())
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns true if this ElevationMap has any parsed elevation data.
     */
    boolean hasData()
    {
        synchronized (elevationMaps)
        {
            return !elevationMaps.isEmpty();
        }
    }

    /**
     * Returns true if all of the data needed for this ElevationMap is available.
     */
    public boolean hasAllData()
    {
        // check if all the tiles have been parsed
        for(int i = 0; i < parsed.length; i++)
        {
            // Tiles of coverage type 0, and zips that yielded no map, count as done although they
            // add no data.
            if(!parsed[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from sentinels of 1000000 and -1000000, which any real elevation moves.
     */
    public double[] getMinAndMaxElevation() {
        double[] minAndMax = {1000000,-1000000};
        synchronized(elevationMaps) {
            for (int i = 0; i < elevationMaps.size(); i++) {
                // The zip parser gives each tile the same sentinels before reading samples, so a
                // tile whose samples are all noData leaves the result unchanged.
                if (elevationMaps.get(i).highestElevation > minAndMax[1]) {
                    minAndMax[1] = elevationMaps.get(i).highestElevation;
                }
                if (elevationMaps.get(i).lowestElevation < minAndMax[0]) {
                    minAndMax[0] = elevationMaps.get(i).lowestElevation;
                }
            }
        }
        // Min still above max means no tile moved the sentinels, so the range falls back to 0 to
        // 0.
        if(minAndMax[0] > minAndMax[1]) {
            minAndMax[0] = 0;
            minAndMax[1] = 0;
        }
        return minAndMax;
    }

    /**
     * Gets the lowest and highest elevation among all the parsed data (the path's end points are not used).
     * Both values are NaN if there is no data.
     */
    double[] getMinAndMaxHeightAlongPath(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        // Same scan as getMinAndMaxElevation.
        double[] minAndMaxHeights = new double[]{1000000,-1000000};
        synchronized (elevationMaps)
        {
            for(int i=0; i < elevationMaps.size(); i++)
            {
                if(elevationMaps.get(i).lowestElevation < minAndMaxHeights[0])
                {
                    minAndMaxHeights[0] = elevationMaps.get(i).lowestElevation;
                }
                if(elevationMaps.get(i).highestElevation > minAndMaxHeights[1])
                {
                    minAndMaxHeights[1] = elevationMaps.get(i).highestElevation;
                }
            }
        }
        // Min still above max means no tile had data, which here gives NaN instead of 0.
        if(minAndMaxHeights[0] > minAndMaxHeights[1])
        {
            minAndMaxHeights[0] = Double.NaN;
            minAndMaxHeights[1] = Double.NaN;
        }
        return minAndMaxHeights;
    }

    /**
     * Embedding goes through mdemar, which the worker updates with
     * multipleAnnotationRemoverGenerator each time a tile is added.
     */
    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth)
    {
        return mdemar.embed(map, cameraNorth);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // East may be less than west here when the box crosses the 180th meridian.
        return new LatLngBounds(northLatitude, eastLongitude, southLatitude, westLongitude);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // Walking backwards means the tile added first is drawn last.
        for(int i = elevationMaps.size()-1; i >= 0; i--) {
            // Ask each RectangularElevationMap to draw its overlay in turn, in reverse order of addition
            elevationMaps.get(i).draw(canvas, mapCanvasProjection);
        }
    }

    /**
     * Builds a triangle mesh of the terrain seen by the chosen camera, maps it to the feed's
     * texture coordinates and hands it with the camera state and display settings to target.
     */
    public void projectBitmapOntoTerrain(PictureInPicturePosition picturePosition, CameraProjection visualCameraProjection, CameraProjection thermalCameraProjection, LatLngToMeters latLngToMeters, Bitmap bmp, ProjectedBitmapAnnotation target, int paletteNum, int isothermEnabled, int isothermLowerValue, int isothermMiddleValue, int isothermUpperValue)
    {
        RectF mainCanvasPosition;
        RectF cropWindow;

        // Modes other than 0 and 2 take the thermal feed's canvas position and crop window and the
        // thermal projection; modes 0 and 2 use the visual ones.
        if(picturePosition.mode != 0 && picturePosition.mode != 2)
        {
            mainCanvasPosition = picturePosition.thermalFeedActualCanvasPositionWithoutDigitalZoom;
            cropWindow = picturePosition.thermalFeedCropWindow;

        } else {
            mainCanvasPosition = picturePosition.visualFeedActualCanvasPositionWithoutDigitalZoom;
            cropWindow = picturePosition.visualFeedCropWindow;
        }

        // Copy the source projection into two copies until both agree, so that a consistent snapshot is used
        // even if the source is being changed meanwhile
        if(picturePosition.mode != 0 && picturePosition.mode != 2) {
            cameraProjection.copy(thermalCameraProjection);
            cameraProjectionCopy.copy(thermalCameraProjection);
            // cameraProjection is the snapshot that everything below reads; cameraProjectionCopy
            // only serves this comparison.
            while(!cameraProjection.equals(cameraProjectionCopy))
            {
                cameraProjection.copy(thermalCameraProjection);
                cameraProjectionCopy.copy(thermalCameraProjection);
            }
        } else {
            cameraProjection.copy(visualCameraProjection);
            cameraProjectionCopy.copy(visualCameraProjection);
            while(!cameraProjection.equals(cameraProjectionCopy))
            {
                cameraProjection.copy(visualCameraProjection);
                cameraProjectionCopy.copy(visualCameraProjection);
            }
        }

        // Terrain height at the converter's origin, NaN if no tile covers it, passed on to every
        // tile's convertToTriangles.
        double height = getHeight(latLngToMeters.latitude(0),latLngToMeters.longitude(0));

        // Fixed buffers shared by all tiles; the XYZ array holds 5000 vertices at three
        // coordinates each, matching the vertex count times 3 passed to the UV conversion.
        double[] triangleVertexLatLngs = new double[10000];
        double[] triangleVertexXYZ = new double[15000];
        // Triangle indexes are shorts; each conversion returns the used length and leaves the
        // running vertex count in the slot at that length, which is read back after the call.
        short[] shortArray = new short[30001];
        int futureLengthOfShortArray = 0;
        // The vertex count is a short, so the mesh can never index more than 32767 vertices.
        short currentNumFourByteTerrainPolygonVertices = 0;

        for(int i=0; i < elevationMaps.size(); i++)
        {
            // Each tile appends after the vertices and shorts already written, given the camera
            // position converted back to latitude (from cameraY) and longitude (from cameraX).
            futureLengthOfShortArray = elevationMaps.get(i).convertToTriangles(triangleVertexXYZ,triangleVertexLatLngs,shortArray,currentNumFourByteTerrainPolygonVertices,futureLengthOfShortArray,latLngToMeters,latLngToMeters.latitude(cameraProjection.cameraY),latLngToMeters.longitude(cameraProjection.cameraX),height);
            // Reads the vertex count the tile stored just past the new length, so the next tile
            // numbers its vertices from there.
            currentNumFourByteTerrainPolygonVertices = shortArray[futureLengthOfShortArray];
        }

        float[] triangleVertexUvCoordinates = new float[10000];
        // The UV conversion also rewrites the triangle list, so its returned length and the count
        // in the slot past it replace the values from the tile loop.
        futureLengthOfShortArray = cameraProjection.convertTrianglesToOpenGlUV(mainCanvasPosition,cropWindow,picturePosition.canvasWidth,picturePosition.canvasHeight,triangleVertexXYZ,currentNumFourByteTerrainPolygonVertices*3,triangleVertexLatLngs,latLngToMeters,shortArray,futureLengthOfShortArray,triangleVertexUvCoordinates);
        currentNumFourByteTerrainPolygonVertices = shortArray[futureLengthOfShortArray];

        ProjectedBitmapAnnotationParameters parameters = new ProjectedBitmapAnnotationParameters();
        // The parameters share the buffers built above, which are fresh arrays on every call.
        parameters.triangleVertexLatLngs = triangleVertexLatLngs;
        parameters.triangleVertexXYZ = triangleVertexXYZ;
        parameters.triangleVertexUvCoordinates = triangleVertexUvCoordinates;
        parameters.triangles = shortArray;
        parameters.numTriangleShorts = futureLengthOfShortArray;
        parameters.numVertices = currentNumFourByteTerrainPolygonVertices;
        parameters.bmp = bmp;
        // Time of this projection, in milliseconds.
        parameters.timestamp = System.currentTimeMillis();
        parameters.pictureInPictureMode = picturePosition.mode;
        // Only mode 2 marks the projected bitmap as not thermal.
        if(picturePosition.mode != 2)
        {
            parameters.projectingThermalFeed = 1;
        } else {
            parameters.projectingThermalFeed = 0;
        }
        parameters.thermalPalette = paletteNum;
        parameters.isothermEnabled = isothermEnabled;
        parameters.isothermLowerValue = isothermLowerValue;
        parameters.isothermMiddleValue = isothermMiddleValue;
        parameters.isothermUpperValue = isothermUpperValue;
        // Origin of the meter frame that the XYZ coordinates and camera position are measured in.
        parameters.referenceLat = latLngToMeters.latitude(0);
        parameters.referenceLng = latLngToMeters.longitude(0);
        parameters.cameraX = cameraProjection.cameraX;
        parameters.cameraY = cameraProjection.cameraY;
        parameters.cameraZ = cameraProjection.cameraZ;
        parameters.cameraQuaternionW = cameraProjection.cameraCenterOrientationFromNorth.w;
        parameters.cameraQuaternionX = cameraProjection.cameraCenterOrientationFromNorth.x;
        parameters.cameraQuaternionY = cameraProjection.cameraCenterOrientationFromNorth.y;
        parameters.cameraQuaternionZ = cameraProjection.cameraCenterOrientationFromNorth.z;
        parameters.cameraHorizontalFov = cameraProjection.horizontalFov;
        parameters.cameraVerticalFov = cameraProjection.verticalFov;
        parameters.canvasWidth = picturePosition.canvasWidth;
        parameters.canvasHeight = picturePosition.canvasHeight;
        // Feed rectangle taken without digital zoom, with the crop window following, both from the
        // mode chosen at the top.
        parameters.feedCanvasLeftX = mainCanvasPosition.left;
        parameters.feedCanvasRightX = mainCanvasPosition.right;
        parameters.feedCanvasTopY = mainCanvasPosition.top;
        parameters.feedCanvasBottomY = mainCanvasPosition.bottom;
        parameters.cropCanvasLeftX = cropWindow.left;
        parameters.cropCanvasRightX = cropWindow.right;
        parameters.cropCanvasTopY = cropWindow.top;
        parameters.cropCanvasBottomY = cropWindow.bottom;

        // Hands the whole parameter set to the target in one call.
        target.set(parameters);
    }

    /**
     * Field initializers run before the constructor body, so this exists before the worker can
     * post its first update.
     */
    private MultipleDelayedEmbeddedMapAnnotationRemover mdemar = new MultipleDelayedEmbeddedMapAnnotationRemover();
    /**
     * Embedding source for mdemar: its embed embeds every tile currently in the list and returns
     * one remover that removes them all; it has no bounds and draws nothing itself.
     */
    private final MapAnnotation multipleAnnotationRemoverGenerator = new MapAnnotation() {
        @Override
        public EmbeddedMapAnnotationRemover embed(MapInterface map, double cameraNorth) {
            // Inner class
            class MultipleMapAnnotationRemover extends EmbeddedMapAnnotationRemover {
                private ArrayList<EmbeddedMapAnnotationRemover> removers = new ArrayList<>();
                @Override
                public void remove() {
                    // Removes the tile annotations in the order they were embedded.
                    for(int i=0; i < removers.size(); i++) {
                        removers.get(i).remove();
                    }
                }
            }
            // Generate removers
            MultipleMapAnnotationRemover mamr = new MultipleMapAnnotationRemover();
            // Holds the list lock so the worker cannot add a tile while the removers are
            // collected.
            synchronized (elevationMaps)
            {
                for (int i = 0; i < elevationMaps.size(); i++) {
                    EmbeddedMapAnnotationRemover emar = elevationMaps.get(i).embed(map, cameraNorth);
                    // Tiles that return no remover are left out rather than stored as null.
                    if (emar != null) {
                        mamr.removers.add(emar);
                    }
                }
                return mamr;
            }
        }

        @Override
        public LatLngBounds getLatLngBounds() {
            return null;
        }

        @Override
        public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        }
    };

    /*
        Private classes
     */
    class ParseFilesRunnable implements Runnable
    {
        /**
         * Each permit taken triggers a full sweep over the tiles; the loop ends once a tryAcquire
         * finds no permit.
         */
        @Override
        public void run()
        {
            // parse a zip of .hgt files, of several .bil files (and their meta .hdr file), or create a blank image for files in the ocean
            while(parsingToBeDone.tryAcquire()) {
                for (int tileIndex = 0; tileIndex < swCornerLatLngsOfSrtmFiles.length; tileIndex++) {
                    if(!parsed[tileIndex]) {
                        int southwestCornerLat = swCornerLatLngsOfSrtmFiles[tileIndex][0];
                        int southwestCornerLng = swCornerLatLngsOfSrtmFiles[tileIndex][1];
                        RectangularElevationMap surfacePortionMap = null;
                        // Coverage type 0 marks the tile done with no map, type 1 builds a flat
                        // tile, and any other value reads the tile's zip.
                        int coverageType = ElevationMapCoverage.coverageType(southwestCornerLat,southwestCornerLng);
                        switch(coverageType) {
                            case 0:
                                parsed[tileIndex] = true;
                            break;
                            case 1:
                                // The southwest latitude plus one is the tile's north edge, since
                                // the flat tile spans one degree southward from it.
                                surfacePortionMap = getPartialElevationMapOverOcean(northLatitude,westLongitude,southLatitude,eastLongitude,southwestCornerLat+1,southwestCornerLng);
                                parsed[tileIndex] = true;
                            break;
                            default:
                                // The zip is looked up by name in the elevation maps directory;
                                // null means it is not on disk yet.
                                String fileName = ElevationMapManager.getBilZipFileName(southwestCornerLat, southwestCornerLng);
                                StaticApp appInstance = StaticApp.getInstance();
                                DocFile elevationDataZipFile = appInstance.openFileWithinGarleNoFolder(StaticApp.getStr(R.string.elevation_maps_directory), null, fileName, null, false);
                                if(elevationDataZipFile != null) {
                                    Log.d("Elevation",fileName+" exists");
                                    // The box crosses the 180th meridian, so one side is moved by
                                    // 360 degrees to match the tile. A box from 170 to -170
                                    // becomes -190 to -170 for a tile with negative longitude and
                                    // 170 to 190 for any other tile.
                                    if(eastLongitude < westLongitude) {
                                        if(southwestCornerLng < 0) {
                                            surfacePortionMap = getPartialElevationMapFromZip(elevationDataZipFile, northLatitude, westLongitude-360.0, southLatitude, eastLongitude, southwestCornerLat+1, southwestCornerLng);
                                        } else {
                                            surfacePortionMap = getPartialElevationMapFromZip(elevationDataZipFile, northLatitude, westLongitude, southLatitude, eastLongitude+360.0, southwestCornerLat+1, southwestCornerLng);
                                        }
                                    } else {
                                        surfacePortionMap = getPartialElevationMapFromZip(elevationDataZipFile, northLatitude, westLongitude, southLatitude, eastLongitude, southwestCornerLat+1, southwestCornerLng);
                                    }
                                    // Marked done even when the parser returned null, so a zip
                                    // that does not cover the box or cannot be read is not read
                                    // again on later passes.
                                    parsed[tileIndex] = true;
                                } else {
                                    Log.d("Elevation",fileName+" does not exist");
                                    // The tile stays unparsed, so mapOverlayCreated and hasAllData
                                    // stay false until a later pass finds the file.
                                    appInstance.elevationMapManager.downloadElevationMap(fileName);
                                }
                            break;
                        }

                        // add to list
                        if(surfacePortionMap != null) {
                            synchronized(elevationMaps) {
                                // Added under the list lock that getHeight and the other readers
                                // take.
                                elevationMaps.add(surfacePortionMap);
                            }

                            // Image overlays are created once all the available files have been parsed.

                            // Update the embedded map annotations each time a new RectangularElevationMap is added.
                            StaticApp.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the handler's thread, giving mdemar the generator
                                    // that embeds the now longer list.
                                    mdemar.updateMapAnnotation(multipleAnnotationRemoverGenerator);
                                }
                            });
                        }
                    }
                }
            }
            // Find the most extreme altitudes out of the RectangularElevationMap's parsed thus far
            synchronized (elevationMaps)
            {
                // Recomputed over every tile after each pass, since tiles added in this pass can
                // widen the range.
                double lowestElevation = 1000000;
                double highestElevation = -1000000;
                for(int i=0; i < elevationMaps.size();i++)
                {
                    if(elevationMaps.get(i).highestElevation > highestElevation)
                    {
                        highestElevation = elevationMaps.get(i).highestElevation;
                    }
                    if(elevationMaps.get(i).lowestElevation < lowestElevation)
                    {
                        lowestElevation = elevationMaps.get(i).lowestElevation;
                    }
                }
                // Create image overlays for each RectangularElevationMap using the lowest and highest elevations found among all the RectangularElevationMap's
                for (int i = 0; i < elevationMaps.size(); i++) {
                    // Every tile's overlay is rebuilt, not only new ones, so all overlays are
                    // built from one shared range.
                    elevationMaps.get(i).createImageOverlay(lowestElevation,highestElevation, executorService);
                }
            }

            // Run the callback that we are done parsing if we have a callback to run
            if(parsingCompleteCallback != null)
            {
                // initialize copies the callback into the posted runnable, so clearing the field
                // just after does not affect the pending call.
                StaticApp.getHandler().post(new Runnable()
                {
                    ElevationMapParsingCompleteCallback parsingCompleteCallback;

                    Runnable initialize(ElevationMapParsingCompleteCallback parsingCompleteCallback)
                    {
                        this.parsingCompleteCallback = parsingCompleteCallback;
                        return this;
                    }

                    @Override
                    public void run()
                    {
                        parsingCompleteCallback.parsingComplete();
                    }
                }.initialize(parsingCompleteCallback));
                // Cleared so later passes, such as those after a download, do not run the callback
                // again.
                parsingCompleteCallback = null;
            }
            //Finished all parsing of current .zip files, update the flag that informs if a parsing thread is already running.
            // A check that released its permit after the last tryAcquire saw the flag still set, so
            // the pass is submitted again for it, under checkForNewFiles' lock.
            synchronized(this)
            {
                // Leftover permits mean a request came in after the last tryAcquire; the flag
                // stays set and the same runnable is submitted again.
                parseFilesRunnableIsRunning = parsingToBeDone.availablePermits() > 0;
                if(parseFilesRunnableIsRunning)
                    executorService.submit(this);
            }
        }

        /**
         * Reads one tile from a zip holding a sample file (.bil or .hgt) and an optional .hdr, and
         * keeps only the rows and columns covering the given box. Returns null when the zip is
         * empty, has no sample file, does not cover the box or is shorter than the header says.
         */
        private RectangularElevationMap getPartialElevationMapFromZip(DocFile elevationDataZipFile, double boxNorthLatitude, double boxWestLongitude, double boxSouthLatitude, double boxEastLongitude, int northLatSRTM3, int westLngSRTM3)
        {
            ArrayList<ZipFile> files = ZipFile.unzip(elevationDataZipFile);
            if(files.isEmpty()) {
                Log.d(tag, "Didn't successfully parse any files from zip file");
                return null;
            } else {
                Log.d(tag, "successfully unzipped file");
            }

            ZipFile hdrFile = null;
            ZipFile bilFile = null;

            // A later entry of the same kind replaces an earlier one, and a .hgt is taken as the
            // sample file just like a .bil.
            for(int i=0; i < files.size(); i++) {
                String fileName = files.get(i).name;
                if(fileName.endsWith(".bil")) {
                    bilFile = files.get(i);
                } else if(fileName.endsWith(".hdr")) {
                    hdrFile = files.get(i);
                } else if(fileName.endsWith(".hgt")) {
                    bilFile = files.get(i);
                }
            }
            if(bilFile == null) {
                Log.d(tag, "zip file does not contain a .hdr file and a .bil file");
                return null;
            }

            // Zip parsing successful, file available and bil is present

            int numRows = 3601;
            // Defaults for a tile with no header: 3601 by 3601 samples spaced 1/3600 degree, so
            // the grid spans 3600 * 1/3600 = 1 degree from the corner derived from the tile's
            // coordinates.
            int numCols = 3601;
            int numBands = 1;
            double cellWidth = 1.0/3600;
            double cellHeight = 1.0/3600;
            int noData = -32767;
            int mapLngWestSide = westLngSRTM3;
            int mapLatNorthSide = northLatSRTM3;

            // grab constants from header properties
            if(hdrFile != null) {
                // Each key is found with indexAfter over the whole header and its number parsed
                // from there to the end of the header bytes.
                numRows = (int) CharArray.parseLong(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "NROWS"), hdrFile.bytes.length);
                numCols = (int) CharArray.parseLong(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "NCOLS"), hdrFile.bytes.length);
                numBands = (int) CharArray.parseLong(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "NBANDS"), hdrFile.bytes.length);
                // The upper-left map coordinates are rounded to whole degrees, so the data edges
                // are integers.
                mapLngWestSide = (int) Math.round(CharArray.parseDouble(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "ULXMAP"), hdrFile.bytes.length));
                mapLatNorthSide = (int) Math.round(CharArray.parseDouble(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "ULYMAP"), hdrFile.bytes.length));
                cellWidth = CharArray.parseDouble(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "XDIM"), hdrFile.bytes.length);
                cellHeight = CharArray.parseDouble(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "YDIM"), hdrFile.bytes.length);
                noData = (int) CharArray.parseLong(hdrFile.bytes, CharArray.indexAfter(hdrFile.bytes, 0, hdrFile.bytes.length, "NODATA"), hdrFile.bytes.length);
            }

            // The far edges are the first sample plus (count - 1) cells, e.g. 46 - round(1/3600 *
            // 3600) = 45.
            int mapLatSouthSide = (int) (mapLatNorthSide - Math.round(cellHeight * (numRows-1)));
            int mapLngEastSide = (int) (mapLngWestSide + Math.round(cellWidth * (numCols-1)));

            Log.d(tag,"North Latitude Bound: "+boxNorthLatitude+" \tSouth Latitude Bound: "+boxSouthLatitude);
            Log.d(tag,"West Longitude Bound: "+boxWestLongitude+" \tEast Longitude Bound: "+boxEastLongitude);

            Log.d(tag,"Data North Latitude Bound: "+mapLatNorthSide+" \tData  South Latitude Bound: "+mapLatSouthSide);
            Log.d(tag,"Data West Longitude Bound: "+mapLngWestSide+" \tData  East Longitude Bound: "+mapLngEastSide);

            // Sample rows and columns covering the box, clamped to the data
            int firstSampleRowIndex = (int) Math.round(Math.floor((boxNorthLatitude-mapLatNorthSide)*(numRows-1)/(mapLatSouthSide-mapLatNorthSide)));
            // The index scales the box edge's offset from the data's north edge onto rows 0 ..
            // numRows - 1, with floor at the north edge and ceil at the south edge so the window
            // covers the box. Example: data 46 to 45, 3601 rows, box 45.5 to 45.25 gives rows 1800
            // to 2700; a box edge outside the data is clamped to the first or last row.
            if (firstSampleRowIndex < 0)
                firstSampleRowIndex = 0;
            int lastSampleRowIndex = (int) Math.round(Math.ceil((boxSouthLatitude-mapLatNorthSide)*(numRows-1)/(mapLatSouthSide-mapLatNorthSide)));
            if (lastSampleRowIndex > numRows-1)
                lastSampleRowIndex = numRows-1;

            // Columns follow the same rule from the west edge eastward.
            int firstSampleColumnIndex = (int) Math.round(Math.floor((boxWestLongitude-mapLngWestSide)*(numCols-1)/(mapLngEastSide-mapLngWestSide)));
            if (firstSampleColumnIndex < 0)
                firstSampleColumnIndex = 0;
            int lastSampleColumnIndex = (int) Math.round(Math.ceil((boxEastLongitude-mapLngWestSide)*(numCols-1)/(mapLngEastSide-mapLngWestSide)));
            if (lastSampleColumnIndex > numCols-1)
                lastSampleColumnIndex = numCols-1;

            Log.d(tag,"firstRow: "+firstSampleRowIndex+" lastRow: "+lastSampleRowIndex);
            Log.d(tag,"firstColumn: "+firstSampleColumnIndex+" lastColumn: "+lastSampleColumnIndex);

            // An empty or one-line window means the box misses this tile's data, for example a box
            // entirely south of it clamps to a first row at or beyond the last.
            if(firstSampleRowIndex >= lastSampleRowIndex || firstSampleColumnIndex >= lastSampleColumnIndex){
                Log.d(tag,"According to the header, this bil file doesn't actually cover the area");
                return null;
            }

            // The offset of the last sample's second byte is computed in double so large headers
            // cannot overflow int; it must lie inside the file, and at least one band must be
            // present.
            if(numBands < 1 || (double) lastSampleRowIndex * numCols * 2.0 * numBands + lastSampleColumnIndex * 2.0 + 1.0 >= bilFile.bytes.length) {
                Log.d(tag,"The bil file is shorter than its header describes");
                return null;
            }

            RectangularElevationMap map = new RectangularElevationMap();
            map.noData = noData;
            // The kept bounds come from the clamped indexes, so they sit on sample positions: row
            // 1800 gives 46 + 1800 * (-1) / 3600 = 45.5.
            map.elevationsNorthLatitude = mapLatNorthSide+(firstSampleRowIndex*(double)(mapLatSouthSide-mapLatNorthSide)/(numRows-1));
            map.elevationsSouthLatitude = mapLatNorthSide+(lastSampleRowIndex*(double)(mapLatSouthSide-mapLatNorthSide)/(numRows-1));
            map.elevationsWestLongitude = mapLngWestSide+(firstSampleColumnIndex*(double)(mapLngEastSide-mapLngWestSide)/(numCols-1));
            map.elevationsEastLongitude = mapLngWestSide+(lastSampleColumnIndex*(double)(mapLngEastSide-mapLngWestSide)/(numCols-1));

            Log.d(tag,"Rows: "+firstSampleRowIndex+" ("+map.elevationsNorthLatitude+") - "+lastSampleRowIndex+" ("+map.elevationsSouthLatitude+") Columns: "+firstSampleColumnIndex+" ("+map.elevationsWestLongitude+") - "+lastSampleColumnIndex+" ("+map.elevationsEastLongitude+")");

            // The window is inclusive at both ends, so rows 1800 to 2700 give 901 rows.
            map.elevations = new double[lastSampleRowIndex-firstSampleRowIndex+1][lastSampleColumnIndex-firstSampleColumnIndex+1];
            // Sentinels that any real sample moves; a tile with only noData samples keeps them.
            map.lowestElevation = 1000000;
            map.highestElevation = -1000000;

            // Samples are sampleByteWidth (2) bytes and signed, little endian (least significant byte
            // first) in a .bil or a .hgt with its .hdr, and big endian in a .hgt without one
            int sampleByteWidth = 2;
            // lowByte is the position of the less significant byte within a sample: 0 for little
            // endian, 1 for the big endian case.
            int lowByte = hdrFile == null && bilFile.name.endsWith(".hgt") ? 1 : 0;
            // Each row holds numCols samples for each band; only the first band is read.
            long rowWidthOfDataBytes = numCols * (long) sampleByteWidth * numBands;
            // Generate the byte offset of the first sample of the box described by the given lat/lngs
            long firstSampleByteOffset = firstSampleRowIndex*rowWidthOfDataBytes + firstSampleColumnIndex*(long) sampleByteWidth;
            // For each row...
            for(int r=0; r < map.elevations.length; r++) {
                // for each column...
                for(int c=0; c < map.elevations[0].length; c++) {
                    // ... combine the two bytes of the sample at that row and column into a signed short
                    int dataByteOffset = (int) (r*rowWidthOfDataBytes + firstSampleByteOffset + c*sampleByteWidth);
                    // The high byte keeps its sign through the shift and the low byte is masked to
                    // avoid sign extension, e.g. high 0xFF and low 0x38 combine to -200 after the
                    // short cast.
                    map.elevations[r][c] = (short) ((bilFile.bytes[dataByteOffset+1-lowByte] << 8) | (bilFile.bytes[dataByteOffset+lowByte] & 0xff));

                    // noData samples stay in the array as they are but never touch the extremes.
                    if(map.elevations[r][c] == map.noData) {
                        continue;
                    }
                    if(map.elevations[r][c] < map.lowestElevation) {
                        map.lowestElevation = map.elevations[r][c];
                    }
                    if(map.elevations[r][c] > map.highestElevation) {
                        map.highestElevation = map.elevations[r][c];
                    }
                }
            }
            return map;
        }

        /**
         * Builds a flat tile at height 0 for coverage type 1: a 2 by 2 grid of zeros spanning the
         * one-degree tile clipped to the box, with a noData value of -32767 so its zeros count as
         * data.
         */
        private RectangularElevationMap getPartialElevationMapOverOcean(double boxNorthLatitude, double boxWestLongitude, double boxSouthLatitude, double boxEastLongitude, int northLatSRTM3, int westLngSRTM3) {
            RectangularElevationMap map = new RectangularElevationMap();
            map.noData = -32767;
            map.lowestElevation = 0;
            map.highestElevation = 0;
            map.elevationsNorthLatitude = northLatSRTM3;
            map.elevationsSouthLatitude = northLatSRTM3-1;
            map.elevationsWestLongitude = westLngSRTM3;
            map.elevationsEastLongitude = westLngSRTM3+1;

            // Clip the one-degree tile to the box
            if(boxNorthLatitude < map.elevationsNorthLatitude) {
                map.elevationsNorthLatitude = boxNorthLatitude;
            }
            if(boxSouthLatitude > map.elevationsSouthLatitude) {
                map.elevationsSouthLatitude = boxSouthLatitude;
            }
            if(boxWestLongitude > map.elevationsWestLongitude) {
                map.elevationsWestLongitude = boxWestLongitude;
            }
            if(boxEastLongitude < map.elevationsEastLongitude) {
                map.elevationsEastLongitude = boxEastLongitude;
            }
            map.elevations = new double[2][2];
            return map;
        }
    }

    /**
     * This object is also the lock of checkForNewFiles and of the end of run; as a field
     * initializer it is set before the constructor body calls checkForNewFiles.
     */
    private final ParseFilesRunnable parseFilesRunnable = new ParseFilesRunnable();
    /**
     * Projection objects overwritten on each projectBitmapOntoTerrain call; the second exists only
     * to confirm that the first is a stable copy.
     */
    CameraProjection cameraProjection = new CameraProjection();
    CameraProjection cameraProjectionCopy = new CameraProjection();
}
