/*
 * Exercises ElevationMap under Robolectric. Zipped elevation tiles are written into the app's
 * elevation-map folder, or served from a local HTTP server that the elevation_maps_url setting
 * points at, and then heights, coverage, descriptions, overlays and terrain projection are
 * checked. Parsing runs on the single-thread executor ex and results reach the main looper, so
 * each test builds a map and calls settle before asserting, or uses atOnce to run passes inline.
 * Coverage answers for tiles without files come from ElevationMapCoverage.overrides, which setUp
 * empties.
 */
package com.garleno.sharedlibrary.elevation_map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.hud.*;
import com.garleno.sharedlibrary.maps.*;
import com.garleno.sharedlibrary.units.LatLngFormatter;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class ElevationMapTest {
    StaticApp app = StaticApp.getInstance();
    /**
     * A single thread runs tasks in submission order, which settle relies on: an empty task
     * finishes only after every task queued before it.
     */
    ExecutorService ex = Executors.newSingleThreadExecutor();
    File dir = new File(app.getGarleNoFolder(), app.getString(R.string.elevation_maps_directory));
    /**
     * Folder the test server reads from; set by serve and null until then.
     */
    File served;
    /**
     * Counts every request the server receives, including those answered 404.
     */
    AtomicInteger requests = new AtomicInteger();
    /**
     * Each request waits on this latch; at its default count of 0 requests pass at once, and a
     * test sets count 1 to hold them.
     */
    CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        dir.mkdirs();
        // overrides is static, so clearing it keeps one test's coverage answers from reaching the
        // next.
        ElevationMapCoverage.overrides.clear();
    }

    static String name(int lat, int lng) {
        return ElevationMapManager.getBilZipFileName(lat, lng);
    }

    static byte[] hdr(int north, int west, int n) {
        // XDIM and YDIM of 1/(n-1) degrees make the n samples span one degree edge to edge; n = 3
        // gives 0.5, so samples sit at 0, 0.5 and 1 degree from the upper-left corner.
        double d = 1.0 / (n - 1);
        return ("NROWS " + n + "\nNCOLS " + n + "\nNBANDS 1\nULXMAP " + west + "\nULYMAP " + north + "\nXDIM " + d + "\nYDIM " + d + "\nNODATA -32767\n").getBytes();
    }

    /**
     * Entries alternate between a name and its bytes, e.g. "t.hdr", header, "t.bil", samples.
     */
    static void zip(File f, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }

    /** An n by n tile whose sample at row r, column c is base + dr r + dc c. */
    static void tile(File d, int lat, int lng, int n, int base, int dr, int dc) throws IOException {
        ByteBuffer bil = ByteBuffer.allocate(2 * n * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n * n; i++) {
            // i / n is the row counted from the north edge and i % n the column from the west
            // edge; with n = 3, base 0, dr 30 and dc 10, sample 4 is row 1, column 1 and holds 40.
            bil.putShort((short) (base + dr * (i / n) + dc * (i % n)));
        }
        // The north edge is lat + 1, so the tile covers the degree whose southwest corner (lat,
        // lng) also names the file.
        zip(new File(d, name(lat, lng)), "t.hdr", hdr(lat + 1, lng, n), "t.bil", bil.array());
    }

    /** Waits for the parse pass and the overlays it queued, then runs what they posted. */
    void settle() throws Exception {
        // Tasks queued by the parse pass land behind the first empty task, so a second one is
        // needed to wait for them too; only then have all their posts reached the main looper for
        // idle to run.
        ex.submit(() -> {}).get();
        ex.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for at most 500 tries, about five seconds, and returns quietly on
        // timeout, so the assertion that follows is what reports a failure.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
        }
    }

    /** A static file server of the folder served, which the elevation_maps_url setting points at. */
    HttpServer serve() throws IOException {
        served = app.getCacheDir();
        // Port 0 lets the system pick a free port, which is read back below for the setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            requests.incrementAndGet();
            try {
                // Holding the request here keeps a download in flight until the test counts gate
                // down.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The request path is resolved inside served; a missing file gives 404 with length -1,
            // meaning no body.
            File f = new File(served, x.getRequestURI().getPath());
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                x.getResponseBody().write(b);
            }
            x.close();
        });
        // Without an executor, HttpServer runs handlers on its one dispatcher thread, so a request
        // held at the gate would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // commit writes synchronously, so the setting is in place before any map asks for a tile.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("elevation_maps_url", "http://localhost:" + server.getAddress().getPort()).commit();
        return server;
    }

    @Test
    public void parsesTheTilesCoveringABox() throws Exception {
        // The box spans latitudes 0.5 to 1.5 and runs east from 179.5 across the antimeridian to
        // -179.5, so corners 0 and 1 each pair with 179 and then -180, southern row first.
        assertEquals("[[0, 179], [0, -180], [1, 179], [1, -180]]", Arrays.deepToString(ElevationMapManager.getSrtmElevationMapSwCornerLatLngs(1.5, -179.5, 0.5, 179.5)));
        // Samples rise 30 per row southward and 10 per column eastward, so heights run 0 to 80 in
        // tile (45, 7) and, 100 higher, 100 to 180 in tile (45, 8).
        tile(dir, 45, 7, 3, 0, 30, 10);
        tile(dir, 45, 8, 3, 100, 30, 10);
        int[] calls = {0};
        // The box from 45.25 to 45.75 north and 7.25 to 8.75 east overlaps both tiles; calls
        // counts how often the callback runs.
        ElevationMap m = new ElevationMap(45.75, 45.25, 8.75, 7.25, ex, () -> calls[0]++);
        ex.submit(() -> {}).get();
        assertEquals("posted to the app's handler", 0, calls[0]);
        settle();
        // A second check that finds no new file on disk must leave the callback count at one.
        m.checkForNewFiles();
        settle();
        assertEquals(1, calls[0]);
        assertTrue(m.hasAllData());
        assertTrue(m.mapOverlayCreated());
        // Samples are 0.5 degrees apart, so (45.9, 7.1) is 0.2 rows south and 0.2 columns east of
        // the corner: 30 × 0.2 + 10 × 0.2 = 8; likewise (45.6, 8.4) gives 100 + 30 × 0.8 + 10 ×
        // 0.8 = 132.
        assertEquals(8, m.getHeight(45.9, 7.1), 1e-9);
        assertEquals(132, m.getHeight(45.6, 8.4), 1e-9);
        // 44.5 lies south of the box, so no tile answers.
        assertTrue(Double.isNaN(m.getHeight(44.5, 7.5)));
        // 0 is the northwest sample of the first tile and 180 the southeast sample of the second.
        assertArrayEquals(new double[]{0, 180}, m.getMinAndMaxElevation(), 0);
        assertTrue(m.contains(45.5, 7.5, 45.3, 8.5));
        assertFalse(m.contains(46, 7, 45, 9));
        // Latitude 45.5 and longitude 8 are the centre of the box.
        assertEquals(app.getString(R.string.elevation_data_description, "43.1 km", LatLngFormatter.formatLat(45.5), LatLngFormatter.formatLng(8)), m.getDescription());
    }

    @Test
    public void oceanTilesAreFlatAndTilesWithoutDataAreDone() throws Exception {
        // Keys name a southwest corner; 1 marks an ocean tile and 0 a tile with no elevation data,
        // and neither has a file.
        ElevationMapCoverage.overrides.put("10,20", 1);
        ElevationMapCoverage.overrides.put("10,21", 0);
        ElevationMap m = new ElevationMap(10.5, 10.2, 21.5, 20.2, ex, null);
        settle();
        assertTrue(m.hasAllData());
        assertTrue(m.mapOverlayCreated());
        // Ocean reads as 0, while the tile without data gives NaN yet still counts toward
        // hasAllData.
        assertEquals(0, m.getHeight(10.3, 20.3), 0);
        assertTrue(Double.isNaN(m.getHeight(10.3, 21.3)));
    }

    @Test
    public void downloadsAMissingTileOnceAtATime() throws Exception {
        HttpServer server = serve();
        gate = new CountDownLatch(1);
        // The tile exists only in the served folder, so the map has to download it.
        tile(served, 30, 40, 3, 5, 0, 0);
        File f = new File(dir, name(30, 40));
        ElevationMap m = new ElevationMap(30.6, 30.4, 40.6, 40.4, ex, null);
        await(() -> requests.get() > 0);
        // Asking for the same file while it is still downloading must not send a second request,
        // as the count of 1 below shows.
        app.elevationMapManager.downloadElevationMap(name(30, 40));
        gate.countDown();
        await(f::isFile);
        settle();
        // The downloaded file stays unparsed until checkForNewFiles looks for it.
        assertFalse(m.hasAllData());
        assertEquals(1, requests.get());
        m.checkForNewFiles();
        settle();
        assertTrue(m.hasAllData());
        assertEquals(5, m.getHeight(30.5, 40.5), 0);
        server.stop(0);
    }

    /** An executor whose submit runs the task at once. */
    static ExecutorService atOnce() {
        // Only submit(Runnable) is overridden: it runs the task on the caller's thread, so the
        // task has finished when submit returns, and it returns null instead of a Future.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public Future<?> submit(Runnable task) {
                task.run();
                return null;
            }
        };
    }

    @Test
    public void aTileArrivingAfterAPassThatEndedAtOnceIsParsedByTheNextCheck() throws Exception {
        ElevationMap m = new ElevationMap(20.75, 20.25, 30.75, 30.25, atOnce(), null);
        assertFalse(m.hasAllData());
        tile(dir, 20, 30, 3, 5, 0, 0);
        // With atOnce the check's pass runs inline, so the tile written after the first pass is
        // parsed before the check returns.
        m.checkForNewFiles();
        assertTrue(m.hasAllData());
        assertEquals(5, m.getHeight(20.5, 30.5), 0);
    }

    @Test
    public void aCheckAfterThePassLastLookedForWorkIsNotLost() throws Exception {
        ElevationMap m = new ElevationMap(21.75, 21.25, 30.75, 30.25, atOnce(), null);
        // The private semaphore is replaced after construction, so only passes started from here
        // on see the hook.
        Field permits = ElevationMap.class.getDeclaredField("parsingToBeDone");
        permits.setAccessible(true);
        // The first failed tryAcquire, the moment a pass finds no more work, writes a tile and
        // calls checkForNewFiles, mimicking a check that arrives just after the pass last looked;
        // the assertion below requires that tile to be parsed.
        permits.set(m, new Semaphore(0) {
            boolean arrived;

            @Override
            public boolean tryAcquire() {
                boolean acquired = super.tryAcquire();
                if (!acquired && !arrived) {
                    // Set before the nested check so that its own failed tryAcquire does not run
                    // the hook again and recurse.
                    arrived = true;
                    try {
                        tile(dir, 21, 30, 3, 5, 0, 0);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    m.checkForNewFiles();
                }
                return acquired;
            }
        });
        m.checkForNewFiles();
        assertTrue(m.hasAllData());
    }

    @Test
    public void aHgtIsReadByItsHeaderOrElseAsAOneDegreeBigEndianTile() throws Exception {
        // ByteBuffer is big-endian by default; every sample in a 3601-sample row holds that row's
        // index, so a height equals its row counted from the north edge.
        ByteBuffer hgt = ByteBuffer.allocate(2 * 3601 * 3601);
        for (int i = 0; i < 3601 * 3601; i++) {
            hgt.putShort((short) (i / 3601));
        }
        // Without a header entry, the tile is read as a one-degree grid of 3601 by 3601 samples.
        zip(new File(dir, name(50, 10)), "t.hgt", hgt.array());
        ElevationMap m = new ElevationMap(50.8, 50.7, 10.6, 10.5, ex, null);
        settle();
        assertTrue(m.hasAllData());
        // Row (51 − 50.75) × 3600 = 900.
        assertEquals(900, m.getHeight(50.75, 10.55), 1e-6);
        // Read big-endian, these little-endian bytes would not give 710, so the result shows that
        // the header decides how the .hgt is read.
        ByteBuffer le = ByteBuffer.allocate(2 * 9).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 9; i++) {
            le.putShort((short) 710);
        }
        zip(new File(dir, name(51, 10)), "t.hdr", hdr(52, 10, 3), "t.hgt", le.array());
        ElevationMap withHeader = new ElevationMap(51.75, 51.25, 10.75, 10.25, ex, null);
        settle();
        assertEquals(710, withHeader.getHeight(51.5, 10.5), 1e-6);
    }

    @Test
    public void overlaysAreColouredDrawnAndEmbeddedAsTilesArrive() throws Exception {
        HttpServer server = serve();
        // Flat tiles at 0 and 100 get the colours for the lowest and highest ground.
        tile(dir, 45, 7, 3, 0, 0, 0);
        ElevationMap m = new ElevationMap(45.75, 45.25, 8.75, 7.25, ex, null);
        settle();
        ArrayList<MapAnnotation> shown = new ArrayList<>();
        // The lambda stands in for a map: it records each annotation it is given and returns a
        // remover that drops it.
        EmbeddedMapAnnotationRemover remover = m.embed(a -> {
            shown.add(a);
            return new EmbeddedMapAnnotationRemover() {
                public void remove() {
                    shown.remove(a);
                }
            };
        }, 0);
        assertEquals(1, shown.size());
        tile(dir, 45, 8, 3, 100, 0, 0);
        m.checkForNewFiles();
        settle();
        // The tile parsed after embedding joins the existing embedding.
        assertEquals(2, shown.size());
        assertTrue(m.mapOverlayCreated());
        ArrayList<Object> drawn = new ArrayList<>();
        m.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap.getPixel(1, 1));
                drawn.add(dst);
            }
        }, (lat, lng) -> new PointF((float) (lng - 7) * 100, (float) (46 - lat) * 100));
        // Tile (45, 8) comes first, in red (hue 0) for the highest ground, then (45, 7) in blue
        // (hue 240) for the lowest, both at alpha 0x80.
        assertEquals(Arrays.asList(Color.HSVToColor(0x80, new float[]{0, 1, 1}), new RectF(100, 0, 200, 100),
                Color.HSVToColor(0x80, new float[]{240, 1, 1}), new RectF(0, 0, 100, 100)), drawn);
        remover.remove();
        assertTrue(shown.isEmpty());
        server.stop(0);
    }

    @Test
    public void projectsOntoTheTerrainAndDrawsItsGridOnTheFeed() throws Exception {
        // A 5 by 5 tile at 100 m gives a grid 0.25 degrees apart with 25 samples.
        tile(dir, 45, 7, 5, 100, 0, 0);
        ElevationMap m = new ElevationMap(46, 45, 8, 7, ex, null);
        settle();
        // 30 km above the tile's centre, looking down, north up
        CameraProjection cam = new CameraProjection();
        cam.cameraZ = 30000;
        cam.horizontalFov = cam.verticalFov = 90;
        // The unit quaternion w = √0.5, x = −√0.5 is a 90-degree rotation about the x axis.
        cam.cameraCenterOrientationFromNorth.w = Math.sqrt(.5);
        cam.cameraCenterOrientationFromNorth.x = -Math.sqrt(.5);
        PictureInPicturePosition p = new PictureInPicturePosition();
        p.mode = 2;
        p.canvasWidth = 200;
        p.canvasHeight = 100;
        p.visualFeedActualCanvasPositionWithoutDigitalZoom.set(0, 0, 200, 100);
        p.visualFeedCropWindow.set(10, 2, 190, 98);
        LatLngToMeters l = new LatLngToMeters(45.5, 7.5);
        ProjectedBitmapAnnotation target = new ProjectedBitmapAnnotation();
        m.projectBitmapOntoTerrain(p, cam, null, l, null, target, 0, 0, 0, 0, 0);
        ProjectedBitmapAnnotationParameters q = target.parameters;
        assertEquals(25, q.numVertices);
        assertEquals("the 2x2 cells in view", 24, q.numTriangleShorts);
        // Indices 24 and 25 hold u and v of vertex 12, the centre sample straight below the
        // camera, which lands in the middle of the feed.
        assertEquals(0.5, q.triangleVertexUvCoordinates[24], 1e-6);
        assertEquals(0.5, q.triangleVertexUvCoordinates[25], 1e-6);
        assertEquals(0.037, q.triangleVertexUvCoordinates[15], 1e-3);
        assertEquals(new RectF(0, 0, 200, 100), new RectF(q.feedCanvasLeftX, q.feedCanvasTopY, q.feedCanvasRightX, q.feedCanvasBottomY));
        assertEquals(new RectF(10, 2, 190, 98), new RectF(q.cropCanvasLeftX, q.cropCanvasTopY, q.cropCanvasRightX, q.cropCanvasBottomY));
        StringBuilder lines = new StringBuilder();
        m.drawElevationOnVideoFeed(cam, l, new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.append(x1).append(',').append(y1).append(';');
            }
        }, p.visualFeedActualCanvasPositionWithoutDigitalZoom, p.visualFeedCropWindow, new Paint());
        // A full 5 by 5 grid has 5 rows of 4 segments plus 5 columns of 4 segments, 40 in all;
        // split drops the empty piece after the final ';'.
        assertEquals(40, lines.toString().split(";").length);
        // (100, 50) is the centre of the 200 by 100 feed, where the centre sample projects.
        assertTrue(lines.toString().contains("100.0,50.0;"));
    }

    @Test
    public void brokenTilesGiveNoMapAndCountAsDone() throws Exception {
        // The four tiles fail in different ways: bytes that are not a zip, a zip with neither
        // header nor samples, a header whose north edge of 30 is not the tile's 47, and 4 bytes
        // where 3 by 3 samples need 18.
        Files.write(new File(dir, name(45, 7)).toPath(), new byte[]{1, 2, 3});
        zip(new File(dir, name(45, 8)), "a.txt", new byte[1]);
        zip(new File(dir, name(46, 7)), "t.hdr", hdr(30, 7, 3), "t.bil", new byte[18]);
        zip(new File(dir, name(46, 8)), "t.hdr", hdr(47, 8, 3), "t.bil", new byte[4]);
        ElevationMap m = new ElevationMap(46.5, 45.5, 8.5, 7.5, ex, null);
        settle();
        assertTrue(m.hasAllData());
        assertTrue(m.mapOverlayCreated());
        // No tile gave data, so there is nothing to describe.
        assertNull(m.getDescription());
    }
}
