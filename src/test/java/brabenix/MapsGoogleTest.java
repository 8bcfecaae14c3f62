/*
 * Tests the Maps tab's Google map: a recorded track selected, the map switched from local to
 * Google, then the map, drawn lines, camera and markers checked on the GoogleMapStandIn that
 * ShadowMapView holds. The test records three GPS fixes with a 10 m minimum distance, picks the
 * resulting track as the Tracks tab would, and sets a saved zoom of 12. It then checks that the
 * polyline matches the fixes and the camera sits on the first fix. A camera move by the user must
 * write the new zoom to preferences, and a further fix must put the crosshair marker at its
 * position.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.Arrays;

import brabenix.stubs.GoogleMapStandIn;
import brabenix.stubs.ShadowMapView;
import brabenix.tabsPagersDrawers.ViewPager2Adapter;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * Job 12: the selected track drawn on the Google map (the stand-in map that ShadowMapView hands
 * to the app's callbacks), the camera on its start at the saved zoom, a zoom change saved, and
 * the crosshair put at each GPS fix of the track being recorded.
 */
public class MapsGoogleTest extends AppTest {
    @Test
    public void selectedTrackOnGoogleMap() throws Exception {
        gpsOn();
        // Restart interval and 10 m minimum distance, so each fix, roughly 130 m or more from the
        // last, is recorded.
        AppPreferences.setRestartInterval(5);
        AppPreferences.setGpsMinDistance(10);
        MainActivity activity = startApp();
        // run starts recording and returns the name used as the track file's base name.
        String name = run(activity);
        fix(54.5, -3.1, 100);
        fix(54.501, -3.099, 105);
        fix(54.503, -3.097, 110);
        // picked on the Tracks tab, as its spinner does
        AppPreferences.setSelectedTrackName(name);
        // The file path is built from tracksDir and the name, where the recording is written.
        AppPreferences.setSelectedTrackFilePath(new File(tracksDir, name + ".gpx").getPath());
        AppPreferences.setGoogleZoom(12f);

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(ViewPager2Adapter.getTabNumber(3)).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The map type button switches from the local map to the Google map.
        activity.findViewById(R.id.mapTypeFAB).performClick(); // local map -> Google map
        shadowOf(Looper.getMainLooper()).idle();
        // The map handed to the fragment is reached through the MapView's shadow.
        GoogleMapStandIn standIn = ((ShadowMapView) Shadow.extract(MainActivity.viewPager2Adapter.mapsFragmentGoogle.googleMapView)).standIn;

        assertEquals(GoogleMap.MAP_TYPE_NORMAL, standIn.mapType);
        assertEquals(1, standIn.polylines.size());
        assertEquals(Arrays.asList(new LatLng(54.5, -3.1), new LatLng(54.501, -3.099), new LatLng(54.503, -3.097)),
                standIn.polylines.get(0));
        // The last camera move is the one showing the track; the target must be the track's first
        // point at the saved zoom.
        CameraPosition camera = standIn.cameraMoves.get(standIn.cameraMoves.size() - 1);
        assertEquals(new LatLng(54.5, -3.1), camera.target);
        assertEquals(12f, camera.zoom, 0f);

        standIn.userMovesCamera(new LatLng(54.51, -3.09), 15f);
        // The user's zoom of 15 must be saved to preferences, replacing 12.
        assertEquals(15f, AppPreferences.googleZoom(), 0f);

        fix(54.505, -3.095, 115);
        // The newest marker is the crosshair for the fix just made.
        MarkerOptions crosshair = standIn.markers.get(standIn.markers.size() - 1);
        assertEquals(new LatLng(54.505, -3.095), crosshair.getPosition());
    }
}
