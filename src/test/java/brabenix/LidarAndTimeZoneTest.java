/*
 * Tests that the app, with a local ElevationTimeZoneServer answering for both the elevation tiles
 * and the time-zone lookups, downloads a missing tile when the Tracks tab shows a track, takes its
 * heights from that tile, writes zone offsets while rebuilding the track cache, and asks for a
 * tile the server lacks only once each time the track is shown. Each test gets a new served folder
 * and a started server in the @Before, and the server is stopped in the @After. The preferences
 * are set to metres and elevation type "2" before any test starts the app. Work done on background
 * threads is awaited by polling with short sleeps and by idling the main looper.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import brabenix.stubs.ElevationTimeZoneServer;
import brabenix.tabsPagersDrawers.ViewPager2Adapter;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * Job 19 against the stand-in for NASA Earthdata and the Bing Maps time zone service
 * (stubs/java/brabenix/stubs/ElevationTimeZoneServer.java), reached under the real host names.
 */
public class LidarAndTimeZoneTest extends AppTest {
    /**
     * The server each test talks to; the second test reads its tileRequests counter.
     */
    private ElevationTimeZoneServer server;
    /**
     * Folder whose files the server hands out; the first test puts its zipped tile here before the
     * app asks for it.
     */
    private File served;

    @Before
    public void startServer() throws Exception {
        // A new folder is made before every test, so a tile written by the first test is never
        // served in the second, which needs the tile to be missing.
        served = tmp.newFolder("served");
        server = new ElevationTimeZoneServer(served);
        server.start();
        // Heights in metres give the "m" that the assertions on "Ascent 24 m" and "Max 1424 m Min
        // 1400 m" match.
        AppPreferences.setHeightUnits("Metres");
        // The elevation source that the first test finds reported as "Lidar data" after the source
        // has been cycled all the way round.
        AppPreferences.setGpsElevationType("2");
    }

    @After
    public void stopServer() {
        // @After runs whether the test passed or failed, so the server never outlives its test.
        server.stop();
    }

    /**
     * At 1201 samples a side the tile spans one degree, so one row is 1/1200 degree. Latitude
     * 46.50 is (47 - 46.50) x 1200 = row 600, height 2000 - 600 = 1400, and 46.52 is row 576,
     * height 1424. That gives Min 1400, Max 1424 and an ascent of 24 m, while the GPS heights of
     * 10 m play no part.
     */
    @Test
    public void tracksTabDownloadsMissingTileAndShowsLidarHeights() throws Exception {
        // A 1201 x 1201 NASADEM tile N46E007 whose height is 2000 less the row (row 0 is the north edge).
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "NASADEM_HGT_n46e007.zip")))) {
            // wholeZip later looks in the downloaded file for this same entry name.
            zip.putNextEntry(new ZipEntry("n46e007.hgt"));
            DataOutputStream hgt = new DataOutputStream(zip);
            for (int row = 0; row < 1201; row++) {
                // writeShort writes big-endian 16-bit values, the byte order of .hgt data; every
                // column of a row gets the same height.
                for (int col = 0; col < 1201; col++) hgt.writeShort(2000 - row);
            }
            // Flushed before closeEntry so every short written through the DataOutputStream has
            // reached the zip stream.
            hgt.flush();
            zip.closeEntry();
        }
        MainActivity activity = alpsOnTracksTab();
        // The downloaded copy is expected under an SRTMGL1 name in the maps folder's
        // Elevations/N46 folder, not under the served NASADEM name.
        File tile = new File(mapsDir, "Elevations/N46/N46E007.SRTMGL1.hgt.zip");
        // The download runs off the main thread. The loop polls every 100 ms for up to 30 s until
        // the file opens as a zip holding the entry, since a file still being written fails to
        // open.
        for (int i = 0; i < 300 && !wholeZip(tile); i++) Thread.sleep(100);
        assertTrue("tile downloaded from the stand-in", wholeZip(tile));
        // Runs the main-looper work posted once the download finished.
        shadowOf(Looper.getMainLooper()).idle();

        // Cycle the elevation source raw, smoothed and back to lidar: the track is shown again.
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.rawFab).performClick();
        // Lets the redraw after the third click run before the track info is read.
        shadowOf(Looper.getMainLooper()).idle();
        String info = ((TextView) activity.findViewById(R.id.trackInfo)).getText().toString();
        assertTrue(info, info.contains("Lidar data"));
        assertTrue(info, info.contains("Ascent 24 m"));
        assertTrue(info, info.contains("Max 1424 m Min 1400 m"));

        // The phone then set to Arabic (Arabic-Indic digits, Arabic decimal sign): a track built in
        // the cache still gets its zone from the service and its lidar heights from the tile.
        Locale english = Locale.getDefault();
        // In this locale, number formatting that goes through the default locale yields
        // Arabic-Indic digits. The two assertions below still expect the ASCII "+02:00" in the GPX
        // and a numeric gain of 24.
        Locale.setDefault(new Locale("ar", "EG"));
        // Locale.setDefault is JVM-wide, so the finally block restores English even when an
        // assertion fails, keeping later tests unaffected.
        try {
            // Two points ten minutes apart at longitude 7.5, from row 600 to row 576 of the same
            // tile, so again a 24 m gain.
            File later = writeTrack("AlpsLater", new double[]{46.5, 7.5, 10, 1689500000}, new double[]{46.52, 7.5, 10, 1689500600});
            // refreshDatabase runs on the main looper once idled, and finishTasks then waits for
            // the background work it started.
            MainActivity.handler.post(MainActivity.refreshDatabase);
            idle();
            finishTasks();
            String gpx = new String(Files.readAllBytes(later.toPath()), StandardCharsets.UTF_8);
            assertTrue(gpx, gpx.contains("<mmttimezone>+02:00</mmttimezone>"));
            // A tolerance of 0.5 m on the cached gain.
            assertEquals(24, MainActivity.trackCacheDbAdapter.getTrackInfo("AlpsLater").heightGained, 0.5);
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void tileTheServerLacksIsAskedForOnceForTheTrack() throws Exception {
        alpsOnTracksTab();
        // The tab shows the track twice as it opens (its own pass, then the spinner's); each
        // showing asks for the tile once, not once a point.
        for (int i = 0; i < 200 && server.tileRequests.get() < 2; i++) Thread.sleep(50);
        // A further second of sleeping and idling, so extra requests would have arrived before the
        // count is checked; one request per point would give far more than 2.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, server.tileRequests.get());
    }

    /**
     * The track northwards from 46.50 (row 600 of tile N46E007) to 46.52 (row 576), GPS heights
     * all 10 m, shown on the Tracks tab with Wi-Fi on.
     */
    private MainActivity alpsOnTracksTab() throws Exception {
        // Eleven points 0.002 degrees apart, from 46.500 to 46.520, one minute apart, all at
        // longitude 7.5 with a GPS height of 10.
        double[][] points = new double[11][];
        long start = Instant.parse("2023-07-15T08:00:00Z").getEpochSecond();
        for (int i = 0; i < points.length; i++) points[i] = new double[]{46.5 + 0.002 * i, 7.5, 10, start + 60 * i};
        writeTrack("Alps", points);

        MainActivity activity = startApp();
        // Robolectric reports the active network with a Wi-Fi transport, so code that asks whether
        // the phone is on Wi-Fi gets yes.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        // The Tracks tab is reached through getTabNumber rather than a raw position, and false
        // turns off the smooth scroll so one idle completes the switch.
        MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.getTabNumber(2), false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cacheRebuildWritesNewYorkOffsetForTrackDate() throws Exception {
        startApp();
        // The same place at two times of year, one in daylight saving time (-04:00) and one in
        // standard time (-05:00).
        long summer = Instant.parse("2023-07-15T14:00:00Z").getEpochSecond();
        long winter = Instant.parse("2023-01-15T15:00:00Z").getEpochSecond();
        File july = writeTrack("NewYorkJuly", new double[]{40.7128, -74.0060, 10, summer}, new double[]{40.7138, -74.0050, 12, summer + 60});
        File january = writeTrack("NewYorkJanuary", new double[]{40.7128, -74.0060, 10, winter}, new double[]{40.7138, -74.0050, 12, winter + 60});
        // St John's, Newfoundland: a negative half-hour offset shifts the cached times by -3:30
        writeTrack("StJohns", new double[]{47.5615, -52.7126, 10, winter}, new double[]{47.5625, -52.7116, 12, winter + 60});

        MainActivity.handler.post(MainActivity.refreshDatabase);
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();

        String julyGpx = new String(Files.readAllBytes(july.toPath()), StandardCharsets.UTF_8);
        String januaryGpx = new String(Files.readAllBytes(january.toPath()), StandardCharsets.UTF_8);
        // The offset is written into each GPX file as an mmttimezone element and depends on the
        // track's own time, not on the current date.
        assertTrue(julyGpx, julyGpx.contains("<mmttimezone>-04:00</mmttimezone>"));
        assertTrue(januaryGpx, januaryGpx.contains("<mmttimezone>-05:00</mmttimezone>"));
        // The cached start is the UTC start shifted by the zone offset: winter - 3 x 3600 - 30 x
        // 60 = winter - 12600 seconds, times 1000 for milliseconds.
        assertEquals((winter - 3 * 3600 - 30 * 60) * 1000,
                MainActivity.trackCacheDbAdapter.getTrackInfo("StJohns").startDate.getTime());
    }

    /**
     * Returns false on any exception, for example when the file is missing or is a partial
     * download with no readable central directory.
     */
    private static boolean wholeZip(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("n46e007.hgt") != null;
        } catch (Exception e) {
            return false;
        }
    }
}
