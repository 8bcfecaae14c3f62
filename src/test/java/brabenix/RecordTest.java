/*
 * Tests recording from the Track tab end to end: Run starts TracklogService, simulated fixes are
 * written to a GPX file, and the Track tab and notification are read back after the once-a-second
 * refresh is invoked by hand. Stop, quit-and-delete, alarm restarts, a simulated process restart,
 * overspeed splitting, continuing an existing file, an externally rewritten live track and battery
 * broadcasts are each covered. The services the app starts are hosted by hand with Robolectric's
 * service controller, and movement recognition is delivered through the PendingIntent the app
 * registered, as Play services would. Shared state is the static fields of MainActivity and
 * TracklogService plus the app's preferences, all set up in settings before each test.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import brabenix.globalRoutines.ActivityTransitionBroadcastReceiver;
import brabenix.globalRoutines.ActivityTransitionService;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.service.TracklogService;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * Recording from the Track tab: Run, the new-track dialog, TracklogService writing GPS fixes into
 * the track; Stop and quit; movement tracking pausing the track's timing; the live-track and
 * battery broadcasts.
 */
public class RecordTest extends AppTest {
    @Before
    public void settings() throws Exception {
        gpsOn();
        AppPreferences.setDistanceUnits("Kilometres");
        // A 5-second interval is what the progress line reports as "Recording every 5 seconds".
        AppPreferences.setRestartInterval(5);
        // Fixes in these tests step 0.001° of latitude, about 111 m, well over the 10 m minimum
        // distance, so each one is recorded.
        AppPreferences.setGpsMinDistance(10);
    }

    @Test
    public void runRecordsFixesIntoTrack() throws Exception {
        MainActivity activity = startApp();
        String name = run(activity);
        assertTrue(name, name.matches("TR_\\d{6}-\\d{6}"));
        File gpx = new File(tracksDir, name + ".gpx");

        fix(51.50000, -0.12000, 20);
        // The file does not exist after the first fix; it appears with the second, which already
        // holds 2 points.
        assertFalse(gpx.exists());
        assertEquals("Recording every 5 seconds", drawnText(activity.findViewById(R.id.gpsProgress1)));
        fix(51.50100, -0.12000, 25);
        assertEquals(2, points(gpx));
        fix(51.50200, -0.12000, 30);
        assertEquals(3, points(gpx));

        // The tab normally refreshes once a second; calling showTrackInfo directly draws the
        // current totals.
        MainActivity.viewPager2Adapter.trackFragment.showTrackInfo(); // the one-second tick
        // Three fixes 0.001° apart span 0.002° of latitude, about 222 m, shown as 0.22 km.
        assertEquals("0.22 km", text(activity, R.id.distanceText));
        assertTrue(text(activity, R.id.pointsText).startsWith("3 (100%)\n"));
        assertTrue(text(activity, R.id.timeTakenText).startsWith(TracklogService.trackStartDateString() + "\n"));
        assertEquals("00:00:00", text(activity, R.id.timePausedText));
        assertEquals("Stop", text(activity, R.id.stopButton1));
        // The recording service runs in the foreground, so it must have posted a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void stopFinishesTrackAndQuitDeletesIt() throws Exception {
        // Movement tracking makes Run start ActivityTransitionService as well, which host then
        // creates.
        setPref("useActivityTransition", true);
        MainActivity activity = startApp();
        String name = run(activity);
        host(ActivityTransitionService.class);
        fix(51.50000, -0.12000, 20);
        fix(51.50100, -0.12000, 25);
        // STILL starts a pause; the 20 ms sleep guarantees the paused time is at least 20 ms when
        // Stop ends it.
        recognised(DetectedActivity.STILL);
        Thread.sleep(20);

        activity.findViewById(R.id.stopButton1).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // The stop intent the app sent is delivered to the service, which is then destroyed as the
        // system would after it stops.
        service.withIntent(next(false, TracklogService.class)).destroy();
        finishTasks();
        assertFalse(TracklogService.isRunning);
        assertEquals("Run", text(activity, R.id.runButton1));
        // The pause recorded while STILL is saved into the finished track file.
        assertTrue(GpxRoutines.readGpxTrackFile(TracklogService.getTrackFileInfo(name)).pausedMillis() >= 20);
        // Two fixes 0.001° of latitude apart give about 111 m, checked as 0.111 km within 2 m.
        assertEquals(0.111, MainActivity.trackCacheDbAdapter.getTrackInfo(name).distance / 1000, 0.002);
        assertEquals(new ArrayList<>(), shadowOf(app).getBoundServiceConnections());  // track and movement services

        // With deleteTrackOnExit set, the stopped button now quits and asks to delete the latest
        // track first.
        setPref("deleteTrackOnExit", true);
        activity.findViewById(R.id.stopButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete the latest track " + name + "?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(tracksDir, name + ".gpx").exists());
        assertNull(MainActivity.trackCacheDbAdapter.getTrackInfo(name));
        // Confirming deletes the GPX file and its cache row, then finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stillThenWalkingPausesTrack() throws Exception {
        setPref("useActivityTransition", true);
        MainActivity activity = startApp();
        run(activity);
        host(ActivityTransitionService.class);

        long start = System.currentTimeMillis();
        recognised(DetectedActivity.STILL);
        Thread.sleep(1100);
        recognised(DetectedActivity.WALKING);
        long span = System.currentTimeMillis() - start;

        long paused = AppPreferences.trackPausedMillis();
        // The pause starts at STILL and ends at WALKING, so it lies between the 1100 ms slept and
        // the whole measured span.
        assertTrue(paused + " of " + span, paused >= 1100 && paused <= span);
        MainActivity.viewPager2Adapter.trackFragment.showTrackInfo();
        // About 1.1 s of pause shows as one whole second.
        assertEquals("00:00:01", text(activity, R.id.timePausedText));
    }

    @Test
    public void rotationWhileRecordingKeepsOneBatteryReceiverAndNoBinding() throws Exception {
        setPref("useActivityTransition", true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        run(started(screen.get()));
        // Recreating the activity stands in for a screen rotation while the service keeps
        // recording.
        screen.recreate();
        started(screen.get());
        finishTasks();
        // Only one battery receiver may remain registered after the recreation.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(new ArrayList<>(), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void liveTrackTriggerAndBatteryBroadcasts() throws Exception {
        MainActivity activity = startApp();
        String name = run(activity);
        fix(51.50000, -0.12000, 20);
        fix(51.50100, -0.12000, 25);
        // Another app rewrites the live track (here with a third point) and says so.
        writeTrack(name, new double[]{51.5, -0.12, 20, fixTime / 1000}, new double[]{51.501, -0.12, 25, fixTime / 1000 + 10},
                new double[]{51.503, -0.12, 25, fixTime / 1000 + 20});
        // The intent is limited to the app's own package, and "gpx_file" names the live track that
        // was rewritten.
        app.sendBroadcast(new Intent("com.norvatec.service.GPX_TRIGGER").setPackage(app.getPackageName()).putExtra("gpx_file", name));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.viewPager2Adapter.trackFragment.showTrackInfo();
        // The third point lies 0.003° of latitude from the first, about 333 m, shown as 0.33 km.
        assertEquals("0.33 km", text(activity, R.id.distanceText));
        assertTrue(text(activity, R.id.pointsText).startsWith("3 "));

        // The battery fields are on the tab of fragment number 1, so that tab is shown before the
        // broadcast.
        MainActivity.viewPager2.setCurrentItem(brabenix.tabsPagersDrawers.ViewPager2Adapter.getTabNumber(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The sticky broadcast stays available to receivers registered later; temperature is in
        // tenths of a degree, so 287 appears as 28°C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.battery1Text).startsWith("80%\n"));
        assertEquals("28\u00B0C 4012 mV", text(activity, R.id.battery2Text));
    }

    @Test
    public void continueExistingTrack() throws Exception {
        // The existing track ends an hour before the fixes that follow, so its points must come
        // first in the file.
        File gpx = writeTrack("Walk", new double[]{51.49, -0.12, 20, fixTime / 1000 - 3600}, new double[]{51.491, -0.12, 20, fixTime / 1000 - 3590});
        Files.write(gpx.toPath(), new String(Files.readAllBytes(gpx.toPath())).trim().getBytes());  // ends as the app's tracks do
        MainActivity activity = startApp();
        // Naming an existing track in the Run dialog continues that file rather than creating a
        // new one.
        assertEquals("Walk", run(activity, "Walk"));
        fix(51.50000, -0.12000, 20);
        fix(51.50100, -0.12000, 25);
        fix(51.50200, -0.12000, 30);
        String text = new String(Files.readAllBytes(gpx.toPath()));
        // At least the two old points plus new ones, with the old 51.49 point written before the
        // newest 51.502 one.
        assertTrue(text, points(gpx) >= 4 && text.indexOf("51.49") < text.indexOf("51.502"));
        // Continuing must not create a second file beside Walk.gpx.
        assertEquals(1, tracksDir.list().length);
    }

    @Test
    public void stopContinuedRouteWithoutTimesBeforeAFix() throws Exception {
        // a route planned in another tool: no times, so no cache entry can be built for it
        Files.write(new File(tracksDir, "Plan.gpx").toPath(), "<gpx><trk><trkseg><trkpt lat=\"51.5\" lon=\"-0.12\"/></trkseg></trk></gpx>".getBytes());
        MainActivity activity = startApp();
        run(activity, "Plan");
        activity.findViewById(R.id.stopButton1).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        service.withIntent(next(false, TracklogService.class)).destroy();
        finishTasks();
        // The refresh after Stop must finish even though this route's cache entry cannot be built.
        assertFalse("the cache refresh after Stop never finished", MainActivity.dbRebuilding);
    }

    @Test
    public void alarmRestartContinuesTrack() throws Exception {
        // With a 60-second interval GPS is turned off after a fix and an alarm restarts the
        // service for the next one.
        AppPreferences.setRestartInterval(60);
        MainActivity activity = startApp();
        String name = run(activity);
        File gpx = new File(tracksDir, name + ".gpx");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Each round takes one fix, fires the alarm the service scheduled, then delivers the
        // restart intent with a new start id (1 went to Run).
        for (int i = 0; i < 3; i++) {
            fix(51.50000 + i * 0.001, -0.12000, 20);  // one fix, then GPS off until the alarm
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertNotNull(alarm);
            alarms.fireAlarm(alarm);
            service.withIntent(next(true, TracklogService.class)).startCommand(0, i + 2);
        }
        // Three alarm restarts add one point each to the same file and keep the same track name.
        assertEquals(3, points(gpx));
        assertEquals(name, TracklogService.trackName());
    }

    @Test
    public void overspeedSplitsIntoVariantTrack() throws Exception {
        // Speeds above 8.94 m/s count as overspeed.
        AppPreferences.setOverspeedSpeed(8.94);
        MainActivity activity = startApp();
        String name = run(activity);
        for (int i = 0; i < 5; i++) fix(51.5 + i * 0.0002, -0.12, 20);  // walking: 22 m in 10 s
        fix(51.503, -0.12, 20);  // driving: 220 m in 10 s
        fix(51.505, -0.12, 20);
        assertEquals(5, points(new File(tracksDir, name + ".gpx")));
        // The two files hold 5 + 3 = 8 points from 7 fixes, so one fix is written to both.
        assertEquals(3, points(new File(tracksDir, name + "_overspeed.gpx")));
        // After the split, recording continues in the overspeed track.
        assertEquals(name + "_overspeed", TracklogService.trackName());
    }

    @Test
    public void refreshShowsDistanceInNotification() throws Exception {
        // A notification interval lets the Run button act as Refresh while recording.
        AppPreferences.setNotificationInterval("60");
        MainActivity activity = startApp();
        run(activity);
        fix(51.50000, -0.12000, 20);
        fix(51.50100, -0.12000, 25);
        MainActivity.viewPager2Adapter.trackFragment.showTrackInfo();
        assertEquals("Refresh", text(activity, R.id.runButton1));
        activity.findViewById(R.id.runButton1).performClick();
        service.withIntent(next(true, TracklogService.class)).startCommand(0, 2);
        fix(51.50200, -0.12000, 30);  // the refreshed status goes out with this fix, before it is written
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // 111 m between the two written fixes is 0.069 mi, shown as 0.07 mi, followed by 0.11 km.
        assertTrue(title, title.startsWith("0.07 mi 0.11 km +"));
    }

    @Test
    public void restartInNewProcessGivesUpGpsWithoutFixThenKeepsFirstPoint() throws Exception {
        AppPreferences.setRestartInterval(60);
        String name = run(startApp());
        // The system ends the app's process and restarts the sticky service in a new one.
        app.getSystemService(LocationManager.class).removeUpdates(service.get());
        for (String total : new String[]{"liveTrackDistance", "liveTrackHeightGained", "liveTrackHeightLost", "liveTrackPointsCount"}) {
            Field f = TracklogService.class.getDeclaredField(total);
            f.setAccessible(true);
            // The totals are set to -9999 so any total not reloaded from the track file shows up
            // wrong.
            f.set(null, f.getType() == int.class ? (Object) (-9999) : (Object) (-9999.0));
        }
        for (String field : new String[]{"liveTrackStartDate", "previousLocation", "latestLocation", "listener", "trackFile"})
            staticNull(TracklogService.class, field);
        TracklogService.isRunning = TracklogService.isRunningFromButton = false;
        // START_FLAG_RETRY is how the system restarts a sticky service.
        service = Robolectric.buildService(TracklogService.class).create().startCommand(Service.START_FLAG_RETRY, 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));  // no fix comes
        // After 101 seconds without a fix the service must have removed its GPS listener.
        assertEquals(new ArrayList<>(), shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int i = 0; i < 2; i++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            service.withIntent(next(true, TracklogService.class)).startCommand(0, i + 2);
            fix(51.50000 + i * 0.001, -0.12000, 20);
        }
        // Each alarm restart gets one fix, and both are kept, including the first after the
        // restart.
        assertEquals(2, points(new File(tracksDir, name + ".gpx")));
    }

    /** The host creates and starts a service the app started. */
    private <T extends Service> void host(Class<T> cls) {
        Robolectric.buildService(cls, next(true, cls)).create().startCommand(0, 1);
    }

    /** Play services' part: a recognised activity put into the PendingIntent the service registered. */
    private void recognised(int type) throws Exception {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so the
        // assertion proves the service registered one.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(app, ActivityTransitionBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(pi);
        Intent result = new Intent();
        // The result goes into the extra Play services uses for it, with confidence 90.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(new DetectedActivity(type, 90),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()), result,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        // Being mutable, the PendingIntent takes the result's extras when sent; idling runs the
        // receiver.
        pi.send(app, 0, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPref(String key, boolean value) {
        // commit writes at once, so the setting is in place before the app reads it.
        app.getSharedPreferences(AppPreferences.APP_SHARED_PREFS, 0).edit().putBoolean(key, value).commit();
    }

    private static int points(File gpx) throws Exception {
        // Splitting on "<trkpt" gives one more piece than there are points: 3 points give 4
        // pieces.
        return new String(Files.readAllBytes(gpx.toPath())).split("<trkpt").length - 1;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
