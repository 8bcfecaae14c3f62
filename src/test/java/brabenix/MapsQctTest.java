/*
 * Tests the Maps tab on local maps: a .qct chart and .mbtiles files picked through the file
 * browser, zoom buttons, taps, drags and pinches. Each test checks the tiles the view's tile
 * provider holds and the first points of the track path drawn on a Robolectric canvas. The @Before
 * clears the current map, the latest map and the last GPS location, and fixes the tile sizes and
 * units, so every test starts with no map open. openMapsTabWithTrack selects the only track on the
 * Tracks tab before opening Maps, which is what places the centre on the track start. The mbtiles
 * helper builds tile files in the maps folder with two solid-colour tiles, so tile origin can be
 * told by colour.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import brabenix.qct.tileManagement.Tile;
import brabenix.qct.views.QctMapView;
import brabenix.service.TracklogService;
import brabenix.stubs.GoogleMapStandIn;
import brabenix.stubs.ShadowMapView;
import brabenix.tabsPagersDrawers.ViewPager2Adapter;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * Job 11, the Maps tab on the two local map kinds: a .qct chart through QuickChartFile and the qcttile
 * stand-in (src/test/resources/maps/test.qct: 8 x 4 tiles, 1/512 degree per pixel, pixel (0, 0) at
 * lat 51.5 lon -2), and an .mbtiles file made here. A JVM lets only one class loader load a JNI
 * library file, so the one test drawn in native graphics mode (a sandbox of its own) loads it under
 * its 64-bit name.
 */
public class MapsQctTest extends AppTest {
    /**
     * Set by openMapsTabWithTrack or the native test, and read by pickMap.
     */
    private MainActivity activity;

    @Before
    public void noMapYet() {
        AppPreferences.setLocalMapType(0);
        AppPreferences.setCurrentMap("");
        AppPreferences.setLatestMap("");
        AppPreferences.setQctDisplayTileSize(64);
        AppPreferences.setJpgDisplayTileSize(256);
        AppPreferences.setDistanceUnits("Kilometres");
        // latestLocation is static, so a fix left by another test would decide where the map
        // centres.
        TracklogService.latestLocation = null;
    }

    @Test
    public void qctChartPickedShowsTrackAndZooms() throws Exception {
        // In a subfolder, where the automatic search of the maps folder does not look.
        File charts = new File(mapsDir, "charts");
        charts.mkdir();
        Files.copy(new File("src/test/resources/maps/test.qct").toPath(), new File(charts, "test.qct").toPath());
        writeTrack("Walk", new double[]{51.25, -1.5, 10, 1700000000}, new double[]{51.3, -1.4, 10, 1700000060},
                new double[]{51.8, -1.4, 10, 1700000660}, new double[]{51.2, -1.4, 10, 1700001260});
        QctMapView view = openMapsTabWithTrack();
        // No map is open yet, so no tiles are held.
        assertEquals(0, view.tileProvider().getTiles().size());

        pickMap("[charts]", "test.qct");
        // Centred on the track start, pixel (256, 128) of the chart, in a 320 x 366 view: 7 x 7 tiles
        // of 64 around tile (4, 2); the second point, pixel (307.2, 102.4), is 51 right and 25 up.
        assertEquals(-1.5, view.mapViewCenter.lng, 1e-9);
        assertEquals(51.25, view.mapViewCenter.lat, 1e-9);
        // 7 x 7 = 49 tiles of 64 px.
        assertEquals(49, view.tileProvider().getTiles().size());
        // The second point is drawn at (160 + 51.2, 183 - 25.6), that is (211, 157) within a
        // pixel.
        List<ShadowPath.Point> drawn = assertTrack(view, 160, 183, 211, 157);
        // Then due north out of the view, and due south back into it, the last leg drawn to its end.
        assertEquals(ShadowPath.Point.Type.LINE_TO, drawn.get(3).getType());
        // The fourth point, 51.2, is 0.05 degree, or 25.6 px, south of the centre: y = 183 + 25.6,
        // which is 208 within a pixel.
        assertEquals(208, drawn.get(3).getY(), 1);
        // The scale bar spans at most 80% of the view: 5 tiles of 1/8 degree at 51.25 N make 43.5 km.
        assertEquals("20 km", drawnText(view));   // the scale bar's label, drawn last

        // Zoom in: tiles drawn 74 px wide, the track grows about the centre.
        press(activity.findViewById(R.id.zoom_plus));
        assertTrack(view, 160, 183, 219, 153);
        press(activity.findViewById(R.id.zoom_minus));
        press(activity.findViewById(R.id.zoom_minus));
        // 54 px tiles: 7 x 9 tiles fetched.
        assertEquals(63, view.tileProvider().getTiles().size());
        // At 54 px: 51.2 x 54 / 64 = 43.2 and 25.6 x 54 / 64 = 21.6, so (203, 161).
        assertTrack(view, 160, 183, 203, 161);

        // A press that a scrolling parent takes over ends in a cancel: one zoom in, no repeats after.
        long t = SystemClock.uptimeMillis();
        View plus = activity.findViewById(R.id.zoom_plus);
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // Two seconds of looper time gives any repeat that a held button would schedule the chance
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back at 64 px tiles, the same points as after the pick: one step in from 54 px, with
        // nothing after the cancel.
        assertTrack(view, 160, 183, 211, 157);
    }

    @Test
    public void mbtilesPickedShowsTrackAndDrags() throws Exception {
        // Two zoom 12 tiles side by side, columns 2030 and 2031 of row 1366, and east of them a
        // neighbouring file of zoom 13, columns 4064 and 4065 of row 2732.
        mbtiles("test.mbtiles", 12, 2030, 1366, Color.GREEN, "-1.58203125,51.23440735,-1.40625,51.28940590");
        mbtiles("east.mbtiles", 13, 4064, 2732, Color.BLUE, "-1.40625,51.26191,-1.318359375,51.28940590");
        // From the middle of the tiles' common edge (x 2031, y 1366.5) to x 2031.5, y 1366.75.
        writeTrack("Walk", new double[]{51.261915, -1.494141, 10, 1700000000},
                new double[]{51.248163, -1.450195, 10, 1700000060});
        QctMapView view = openMapsTabWithTrack();

        pickMap("test.mbtiles");
        assertEquals(-1.494141, view.mapViewCenter.lng, 1e-9);
        assertEquals(51.261915, view.mapViewCenter.lat, 1e-9);
        // 3 x 3 tiles of 256 around (2031, 1366); the two in the file hold its image.
        assertEquals(9, view.tileProvider().getTiles().size());
        int fromFile = 0;
        for (Tile t : view.tileProvider().getTiles().values()) {
            // Only tiles read from the file are solid green; pixel (5, 5) tells them apart.
            if (t.img.getPixel(5, 5) == Color.GREEN) {
                // A tolerance of 0, as the delta form of assertEquals.
                assertEquals(1366, t.y, 0);
                fromFile++;
            }
        }
        assertEquals(2, fromFile);
        // The second point is half a tile right and a quarter tile down from the start: 128 px and
        // 64 px from (160, 183), giving (288, 247).
        assertTrack(view, 160, 183, 288, 247);
        // A down and up with no movement must not pan the map.
        press(view);   // a tap leaves the map where it is
        assertEquals(51.261915, view.mapViewCenter.lat, 1e-9);

        // Drag the map 100 px left and 50 px down: the track follows the finger.
        drag(view, 200, 200, 100, 250);
        // The finger moved -100 in x and +50 in y, and both points moved with it.
        assertTrack(view, 60, 233, 188, 297);

        // 200 px further east the centre leaves the file: the neighbour is opened at its own zoom.
        drag(view, 300, 200, 100, 200);
        // The neighbouring file has become the current map.
        assertEquals(new File(mapsDir, "east.mbtiles").getPath(), AppPreferences.currentMap());
        int fromEast = 0;
        for (Tile t : view.tileProvider().getTiles().values()) {
            // Blue marks tiles read from east.mbtiles.
            if (t.img.getPixel(5, 5) == Color.BLUE) fromEast++;
        }
        assertEquals(2, fromEast);

        // A pinch whose fingers first slid 10 px, then a tap: the map stays centred where it was.
        double lng = view.mapViewCenter.lng;
        pinch(view);
        press(view);
        assertEquals(lng, view.mapViewCenter.lng, 1e-9);
    }

    @Test
    public void chartPickedAfterMbtilesShowsOnlyChartTiles() throws Exception {
        // Zoom 3 tiles around the track, (2..4, 1..3), have the indices of chart tiles around it.
        mbtiles("world.mbtiles", 3, 3, 2, Color.GREEN, "-10,45,10,60");
        File charts = new File(mapsDir, "charts");
        charts.mkdir();
        Files.copy(new File("src/test/resources/maps/test.qct").toPath(), new File(charts, "test.qct").toPath());
        writeTrack("Walk", new double[]{51.25, -1.5, 10, 1700000000}, new double[]{51.3, -1.4, 10, 1700000060});
        QctMapView view = openMapsTabWithTrack();
        pickMap("world.mbtiles");
        // 3 x 3 tiles of 256 around the track start.
        assertEquals(9, view.tileProvider().getTiles().size());

        pickMap("[charts]", "test.qct");
        assertEquals(49, view.tileProvider().getTiles().size());
        for (Tile t : view.tileProvider().getTiles().values()) {
            // Every held tile must have the chart's 64 px width, so no MBTiles tile with a
            // matching index is left in the provider.
            assertEquals(64, t.img.getWidth());   // the chart's, none of the 256 px MBTiles tiles
        }
    }

    /** A local map type this version doesn't know, left in its settings: the track is shown, on no tiles. */
    @Test
    public void unknownLocalMapTypeShowsNoTiles() throws Exception {
        // No local map type is known by the value 2.
        AppPreferences.setLocalMapType(2);
        writeTrack("Walk", new double[]{51.25, -1.5, 10, 1700000000}, new double[]{51.3, -1.4, 10, 1700000060});
        QctMapView view = openMapsTabWithTrack();
        assertEquals(51.25, view.mapViewCenter.lat, 1e-9);
        // The view still centres on the track but holds no tiles.
        assertEquals(0, view.tileProvider().getTiles().size());
    }

    /** An .mbtiles file in the maps folder: two tiles of one colour side by side, from column x of row y. */
    private void mbtiles(String name, int zoom, int x, int y, int colour, String bounds) {
        // openOrCreateDatabase creates the file in the maps folder, where the map picker and the
        // automatic search find it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(mapsDir, name), null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // minzoom and maxzoom are equal, so the file offers a single zoom level.
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', ?), ('maxzoom', ?), ('bounds', ?)", new Object[]{zoom, zoom, bounds});
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG keeps the solid colour exact, so getPixel can compare it to the Color constant.
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Two tiles, columns x and x + 1 of the same row.
        for (int column = x; column <= x + 1; column++) {
            ContentValues row = new ContentValues();
            row.put("zoom_level", zoom);
            row.put("tile_column", column);
            // For zoom 12 and y 1366, the stored row is 4096 - 1 - 1366 = 2729.
            row.put("tile_row", (1 << zoom) - 1 - y);   // TMS rows count from the south
            row.put("tile_data", png.toByteArray());
            db.insert("tiles", null, row);
        }
        db.close();
    }

    /** Drawn as a device draws it, on a 64-bit phone (QuickChartFile loads the stand-in as qcttile64). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapTypeButtonCyclesAndLocalMapCentresOnGps() throws Exception {
        // Reports a 64-bit ABI matching the host CPU, so the library name chosen at load is the
        // 64-bit one, which the class Javadoc says this test needs.
        ShadowBuild.setSupportedAbis(new String[]{System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64"});
        // Copied to the top of the maps folder, where the automatic search finds it without a
        // pick.
        Files.copy(new File("src/test/resources/maps/test.qct").toPath(), new File(mapsDir, "test.qct").toPath());
        // At 512 px a degree from (-2, 51.5), the fix is pixel (384, 64), inside the chart's 512 x
        // 256 pixels.
        Location fix = new Location("gps");
        fix.setLatitude(51.375);
        fix.setLongitude(-1.25);
        TracklogService.latestLocation = fix;
        activity = startApp();
        MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.getTabNumber(3), false);
        shadowOf(Looper.getMainLooper()).idle();
        QctMapView view = MainActivity.viewPager2Adapter.mapsFragmentQct.qctMapView;
        // The chart covering the fix is found in the maps folder and the view centred on the fix.
        assertEquals(-1.25, view.mapViewCenter.lng, 1e-9);
        assertEquals(51.375, view.mapViewCenter.lat, 1e-9);
        assertEquals(49, view.tileProvider().getTiles().size());
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Hex strings make a mismatch readable in the failure message.
        assertEquals(Integer.toHexString(0xFFC8E6C8), Integer.toHexString(screen.getPixel(10, 10)));   // the stand-in's tile colour

        // Local -> Google (the stand-in map, handed over as Play services would) -> satellite -> local.
        activity.findViewById(R.id.mapTypeFAB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapsFragmentGoogle google = MainActivity.viewPager2Adapter.mapsFragmentGoogle;
        assertTrue(google.isResumed());
        assertFalse(MainActivity.viewPager2Adapter.mapsFragmentQct.isAdded());
        GoogleMapStandIn standIn = ((ShadowMapView) Shadow.extract(google.googleMapView)).standIn;
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, standIn.mapType);
        // Normal to satellite on the same map.
        google.getView().findViewById(R.id.mapTypeFAB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, standIn.mapType);
        // The third press leaves Google and brings the local map back, centred on the fix again
        // with the same 49 tiles.
        google.getView().findViewById(R.id.mapTypeFAB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(google.isAdded());
        MapsFragmentQct local = MainActivity.viewPager2Adapter.mapsFragmentQct;
        assertTrue(local.isResumed());
        assertEquals(-1.25, local.qctMapView.mapViewCenter.lng, 1e-9);
        assertEquals(51.375, local.qctMapView.mapViewCenter.lat, 1e-9);
        assertEquals(49, local.qctMapView.tileProvider().getTiles().size());
    }

    /** Starts the app, selects the only track on the Tracks tab, then opens the Maps tab. */
    private QctMapView openMapsTabWithTrack() throws Exception {
        activity = startApp();
        MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.getTabNumber(2), false);
        // finishTasks lets the Tracks tab finish its background work and select the only track,
        // which the next assertion checks.
        finishTasks();
        assertEquals("Walk", AppPreferences.selectedTrackName());
        MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.getTabNumber(3), false);
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.viewPager2Adapter.mapsFragmentQct.qctMapView;
    }

    /** The map-pick button, then the named entries clicked in the file browser, its result handed back. */
    private void pickMap(String... names) {
        // browse receives false rather than the true used when picking the tracks folder.
        activity.findViewById(R.id.mapPickFAB).performClick();
        browse(activity, false, names);
    }

    /** The track as the view draws it: its first two screen points; gives all its points. */
    private static List<ShadowPath.Point> assertTrack(QctMapView view, int x0, int y0, int x1, int y1) {
        // A canvas with no bitmap, so Robolectric only records what is drawn; the first path drawn
        // is taken as the track.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        List<ShadowPath.Point> points = shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints();
        // Each coordinate is checked within a pixel.
        assertEquals(x0, points.get(0).getX(), 1);
        assertEquals(y0, points.get(0).getY(), 1);
        assertEquals(x1, points.get(1).getX(), 1);
        assertEquals(y1, points.get(1).getY(), 1);
        return points;
    }

    private static void press(View button) {
        // A down and up 50 ms apart at (10, 10), short enough to count as a tap.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id, 1.
        fingers[1].id = 1;
        // Each step holds finger 0's x and y, then finger 1's. Both fingers go down at (150, 150)
        // and (170, 170), slide 10 px right together, then spread to (60, 50) and (280, 270)
        // before the second finger lifts.
        float[][] steps = {{150, 150, 0, 0}, {150, 150, 170, 170}, {160, 150, 180, 170}, {60, 50, 280, 270}, {60, 50, 280, 270}};
        // The pointer-down and pointer-up actions carry pointer index 1 in their index bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = steps[i][0];
            at[0].y = steps[i][1];
            at[1].x = steps[i][2];
            at[1].y = steps[i][3];
            // Only one finger is down at the first event.
            int count = i == 0 ? 1 : 2;
            // After the coordinates come meta state, button state, x and y precision of 1, then
            // device id, edge flags, source and flags, all 0.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last finger lifts at finger 0's final position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 60, 50, 0));
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // A single move from the first point to the second, then the lift at the second point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
