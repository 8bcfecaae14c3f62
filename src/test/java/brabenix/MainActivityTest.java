/*
 * Tests MainActivity end to end in Robolectric: the five tabs and their first views at start, the
 * complaint when no tracks folder is set, the cache rebuild from the menu and the start that
 * survives an unopenable database, the About and What's new dialogs, the Settings screen with its
 * unit, elevation and folder choices, and reordering tabs by drag. Each test starts from the
 * identity tab order set in the @Before, so tab positions match the title list. Activities started
 * by MainActivity are built by hand from the intent it recorded, and their results are handed back
 * with receiveResult. The helpers dragDown, choose and message imitate a finger on the list, a tap
 * on a list preference and the reading of a dialog's text.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import brabenix.settings.TabOrderActivity;
import brabenix.settings.TracklogSettingsActivity;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * MainActivity's own jobs from its screen and menu: the start with its five tabs (1), rebuilding
 * the database (17), Settings (15), the tab order (16) and the About and What's new dialogs (18).
 */
public class MainActivityTest extends AppTest {
    /**
     * A fixed instant in epoch seconds that the track-writing tests offset from.
     */
    private static final long T0 = Instant.parse("2024-05-04T09:00:00Z").getEpochSecond();

    @Before
    public void defaultTabOrder() throws Exception {
        // AppPreferences keeps the preferences file of the first test's application; Settings
        // writes to this test's.
        staticNull(AppPreferences.class, "appSharedPrefs");
        // Identity order: tab i shows page i, which the title arrays below depend on.
        AppPreferences.setTabOrder(new ArrayList<>(List.of(0, 1, 2, 3, 4)));
    }

    @Test
    public void startShowsFiveTabsAndComplainsWhenTracksFolderUnset() throws Exception {
        MainActivity activity = startApp();
        // The start's version checks are exercised against SDK 35.
        assertEquals(35, Build.VERSION.SDK_INT);   // so the start took the Android 14+ branches
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(org.acra.ACRA.INSTANCE.isInitialised());   // crash reports: dialog, then mail

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        String[] titles = {"Track", "Position", "Tracks", "Maps", "Activity"};
        int[] firstViews = {R.id.runButton1, R.id.locationLabel, R.id.tracksFolder, R.id.mapView, R.id.activityLabel};
        // null for the map view, which has no text to compare.
        String[] firstTexts = {"Run", "Location", "Tracks", null, "0 Tracks"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            idle();
            // requireView throws unless the fragment's view already exists, so the select and idle
            // before it must have created the page.
            View view = MainActivity.viewPager2Adapter.createFragment(i).requireView().findViewById(firstViews[i]);
            // isShown alone passes for views scrolled out of sight; getGlobalVisibleRect also
            // requires part of the view to be on screen.
            assertTrue(titles[i], view.isShown() && view.getGlobalVisibleRect(new Rect()));
            if (firstTexts[i] != null) assertEquals(firstTexts[i], ((TextView) view).getText().toString());
        }

        // No tracks folder: the start complains, and OK opens Settings.
        AppPreferences.setTrackDir("");
        // A second activity, built after the folder is cleared, so its start runs the directory
        // check again.
        MainActivity second = started(Robolectric.buildActivity(MainActivity.class).setup().get());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The following directories are not set correctly\n Tracks\n", message(dialog));
        // OK on the complaint is expected to start TracklogSettingsActivity, read from the
        // activity's record of started intents.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TracklogSettingsActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rebuildDatabaseFromMenuCachesBothTracksWithTheirLengths() throws Exception {
        // Elevation type is fixed so the cached lengths and heights do not depend on an earlier
        // test's setting.
        AppPreferences.setGpsElevationType("1");
        // 0.02 degrees north along a meridian, and 0.02 degrees east along the 52nd parallel (in
        // Great Britain, so no time zone is looked up online); lengths on the mean-radius sphere.
        // North carries its summer zone as the app records it; East gets it from the build.
        File north = zoned(writeTrack("North", new double[]{52.0, -1.0, 100, T0}, new double[]{52.01, -1.0, 110, T0 + 600},
                new double[]{52.02, -1.0, 105, T0 + 1200}), "+01:00");
        // The modification time is set, then checked after the rebuild, to show the rebuild leaves
        // North's file unwritten.
        north.setLastModified(T0 * 1000);
        MainActivity activity = startApp();
        // The +01:00 in North's file puts the cached start an hour after T0.
        assertEquals((T0 + 3600) * 1000, MainActivity.trackCacheDbAdapter.getTrackInfo("North").startDate.getTime());
        // East is written after the app has started, so only the rebuild can add it to the cache;
        // it starts a day (86400 s) after North.
        writeTrack("East", new double[]{52.0, -1.0, 100, T0 + 86400}, new double[]{52.0, -0.99, 90, T0 + 87000},
                new double[]{52.0, -0.98, 95, T0 + 87600});

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.drawer_settings_rebuild));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the rebuild dialog; finishTasks then waits for the background build.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        finishTasks();

        // The list order expected of getTrackNames(null).
        assertEquals(List.of("East", "North"), MainActivity.trackCacheDbAdapter.getTrackNames(null));
        assertEquals((T0 + 3600) * 1000, MainActivity.trackCacheDbAdapter.getTrackInfo("North").startDate.getTime());
        assertEquals(T0 * 1000, north.lastModified());
        // East has no zone in its file, yet gains the same hour from the build.
        assertEquals((T0 + 86400 + 3600) * 1000, MainActivity.trackCacheDbAdapter.getTrackInfo("East").startDate.getTime());
        // The mean Earth radius 6371008.8 m gives 111194.9 m per degree. North is 0.02 x 111194.9
        // = 2223.9 m; East also takes cos 52 degrees = 0.6157, giving 1369.2 m. Both are checked
        // within 5 m.
        double metresPerDegree = 6371008.8 * Math.PI / 180;
        assertEquals(0.02 * metresPerDegree, MainActivity.trackCacheDbAdapter.getTrackInfo("North").distance, 5);
        assertEquals(0.02 * metresPerDegree * Math.cos(Math.toRadians(52)),
                MainActivity.trackCacheDbAdapter.getTrackInfo("East").distance, 5);
    }

    @Test
    public void startEndsItsCacheBuildWhenTheTrackDatabaseCannotOpen() throws Exception {
        // a returning user's track cache that can't be opened (a folder stands at its path)
        AppPreferences.setTrackCacheVer(6);
        // mkdirs must succeed here, or the database path would not be blocked and the test would
        // prove nothing.
        assertTrue(app.getDatabasePath("trackcachedb").mkdirs());
        writeTrack("North", new double[]{52.0, -1.0, 100, T0}, new double[]{52.01, -1.0, 110, T0 + 600});
        MainActivity activity = startApp();
        // The cache build must have ended rather than being left marked as running.
        assertFalse(MainActivity.dbRebuilding);
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(4).select();
        idle();
        // With no cache the Activity tab counts no tracks, even though a track file exists.
        assertEquals("0 Tracks", ((TextView) activity.findViewById(R.id.activityLabel)).getText().toString());
    }

    @Test
    public void aboutShowsDeviceSummaryAndWhatsNewTheChangeLog() throws Exception {
        // Null makes the About text report that the A-GPS data was never updated.
        staticNull(AppPreferences.class, "LastAgpsRefreshTime");   // a phone that never refreshed its A-GPS data
        MainActivity activity = startApp();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.drawer_about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = message(about);
        // The About text opens with the version line and a blank line, then the device summary.
        assertTrue(text, text.startsWith("2.13.4 - 22nd February 2026\n\nManufacturer "));
        assertTrue(text, text.contains("\nAndroid 15 SAF False") && text.endsWith("support@app.example"));
        assertTrue(text, text.contains("\nAGPS data never updated\n"));

        // The negative button on About opens the What's new dialog.
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
        // The change log runs newest first and ends at 2.10.0.
        assertTrue(message(whatsNew).startsWith("2.13.4 \n2.13.3 For Android 16+, use Live Update Notifications.\n"));
        assertTrue(message(whatsNew).endsWith("2.10.0 Create activity tab.\n"));
    }

    @Test
    public void settingsChangeUnitsElevationTypeAndTracksFolder() throws Exception {
        // Miles first, so the later change to Kilometres shows in the Track tab's distance.
        AppPreferences.setDistanceUnits("Miles");
        AppPreferences.setGpsElevationType("1");
        // The host's shared storage, which Environment.isExternalStorageManager() looks at.
        ShadowEnvironment.addExternalDir(tmp.getRoot().getPath());
        // A new tracks folder that the app's preference does not point to yet; Ridge is written
        // into it, so the app sees Ridge only after the folder is picked in Settings.
        tracksDir = tmp.newFolder("Hikes2024");
        writeTrack("Ridge", new double[]{52.0, -1.0, 100, T0}, new double[]{52.01, -1.0, 120, T0 + 900});
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        MainActivity activity = started(main.get());
        TextView distance = MainActivity.viewPager2Adapter.trackFragment.requireView().findViewById(R.id.distanceText);
        // Nothing is recorded on the Track tab, so its distance reads zero in miles.
        assertEquals("0 mi", distance.getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.drawer_settings_tracklog));
        Intent toSettings = shadowOf(activity).getNextStartedActivity();
        // Pauses and stops MainActivity as leaving it for Settings would, so the later start and
        // resume run its return path.
        main.pause().stop();
        TracklogSettingsActivity settings = Robolectric.buildActivity(TracklogSettingsActivity.class, toSettings).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        choose(prefs, R.string.pref_distanceUnits, "Kilometres");
        // Choosing Smoothed GPS is expected to be stored as heightType "0" for Ridge below.
        choose(prefs, R.string.pref_gpsElevationType, "Smoothed GPS");

        // The tracks folder: up from Tracks, into Hikes2024, Select.
        prefs.findPreference("customTrackDir").performClick();
        // The true flag and the entries are handed to the browse helper; the folder picked is
        // checked in the next line.
        browse(settings, true, "[..]", "[Hikes2024]");
        assertEquals(tracksDir.getPath(), AppPreferences.trackDir());

        settings.getOnBackPressedDispatcher().onBackPressed();
        // Hands Settings' result code and intent back to MainActivity, as the system does when
        // Settings finishes.
        shadowOf(activity).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        main.start().resume();
        idle();
        finishTasks();
        // The same zero distance, now in kilometres.
        assertEquals("0 km", distance.getText().toString());
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        idle();
        String summary = ((TextView) MainActivity.viewPager2Adapter.tracksFragment.requireView().findViewById(R.id.trackInfo)).getText().toString();
        // Ridge climbs 0.01 degree north, 0.01 x 111195 = 1112 m, shown as 1.11 km; the summary
        // ends with the file name.
        assertTrue(summary, summary.contains("Distance 1.11 km") && summary.contains("GPS data smoothed") && summary.endsWith("\nRidge.gpx"));
        assertEquals("0", MainActivity.trackCacheDbAdapter.getTrackInfo("Ridge").heightType);
    }

    @Test
    public void tabOrderDragRebuildsTabsInTheNewOrder() throws Exception {
        MainActivity activity = startApp();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.drawer_settings_tabOrder));
        Intent toTabOrder = shadowOf(activity).getNextStartedActivity();
        TabOrderActivity tabOrder = Robolectric.buildActivity(TabOrderActivity.class, toTabOrder).setup().get();
        RecyclerView rows = tabOrder.findViewById(R.id.recyclerView);
        // Track starts at row 0 and passes over Position and Tracks, so the order becomes
        // Position, Tracks, Track.
        dragDown(rows, 0, 2);   // Track's handle held and dragged over Position and Tracks
        tabOrder.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).receiveResult(toTabOrder, shadowOf(tabOrder).getResultCode(), shadowOf(tabOrder).getResultIntent());
        idle();

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // Track has moved to position 2, and the rest keep their relative order.
        String[] titles = {"Position", "Tracks", "Track", "Maps", "Activity"};
        for (int i = 0; i < 5; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        tabs.getTabAt(2).select();
        idle();
        // Track is now tab 2, and its Run button must be on screen there.
        assertTrue(MainActivity.viewPager2Adapter.trackFragment.requireView().findViewById(R.id.runButton1).getGlobalVisibleRect(new Rect()));
    }

    /** Holds a row's drag handle and moves it down by the given number of rows, as a finger does. */
    private static void dragDown(RecyclerView rows, int row, int by) {
        // Only the handle starts a drag, so the touch must land on it.
        View handle = rows.getChildAt(row).findViewById(R.id.imageView);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        rows.getLocationInWindow(origin);
        // Both locations are in window coordinates; subtracting the list's origin and adding half
        // the handle's size gives the handle's centre in the list's own coordinates.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // One row step is the top of row 1 minus the top of row 0. The extra 0.2 carries the
        // finger past the target row, so moving by 2 travels 2.2 row steps.
        float distance = (by + 0.2f) * (rows.getChildAt(1).getTop() - rows.getChildAt(0).getTop());
        long t = SystemClock.uptimeMillis();
        // Every event shares downTime t, as one continuous gesture does.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of 20 ms each. Idling after every step lets the list lay out and swap rows
        // before the next move arrives.
        for (int i = 1; i <= 20; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + distance * i / 20, 0));
            idle();
        }
        // The finger lifts at the full distance, 500 ms after touching down.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + distance, 0));
        idle();
    }

    /** Opens a list preference's dialog as a tap does, and taps the entry. */
    private static void choose(PreferenceFragmentCompat prefs, int key, String entry) {
        // key is a string resource id, so it is resolved to the preference's key first.
        prefs.findPreference(prefs.getString(key)).performClick();
        idle();
        // The list dialog opened by the tap is the latest dialog; the helper clicks the row
        // showing entry.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
    }


    /**
     * android.R.id.message is the TextView that holds an AlertDialog's message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

}
