/*
 * Shows a local offline map, either QCT or MBTiles, in a QctMapView, with floating buttons that
 * pass map-type cycling and map-file picking to the host MainActivity and zoom the view directly.
 * One TilesProvider is created per onCreateView and shared with the view. On each resume the drag
 * state is cleared and, only when the Google map type is MAP_TYPE_NONE, the view is centred: first
 * on a selected or recorded GPX track, else on the latest GPS fix, else on a saved location or the
 * open map's centre. onDestroy passes destruction on to the view.
 */
package brabenix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackInfo;
import brabenix.qct.helpers.PointD;
import brabenix.qct.tileManagement.TilesProvider;
import brabenix.qct.views.QctMapView;
import brabenix.service.TracklogService;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.widgets.AutoRepeatImageButton;

public class MapsFragmentQct extends Fragment {
    public QctMapView qctMapView = null;
    MainActivity mainActivity;
    /**
     * Static, so these fields are shared by every instance and point at the buttons of the most
     * recently created view.
     */
    static AutoRepeatImageButton zoomInFAB, zoomOutFAB;
    /**
     * Compared against AppPreferences.localMapType() to choose how the fallback location is
     * resolved.
     */
    private final int LOCAL_MAP_TYPE_QCT = 0, LOCAL_MAP_TYPE_MBTILES = 1;
    private TilesProvider tilesProvider;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();

        final Bitmap livePositionMarker = BitmapFactory.decodeResource(getResources(), R.drawable.crosshair_active);
        final Bitmap oldPositionMarker = BitmapFactory.decodeResource(getResources(), R.drawable.crosshair_network);

        tilesProvider = new TilesProvider();

        final View v = inflater.inflate(R.layout.tracklog_qct, container, false);

        qctMapView = v.findViewById(R.id.mapView);
        // The size comes from display metrics rather than a measured layout, because the view has
        // not been laid out yet at this point.
        qctMapView.initView(mainActivity, getMapViewSize(), tilesProvider, livePositionMarker, oldPositionMarker);
        qctMapView.clearGpsLocation();
        qctMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        final FloatingActionButton mapTypeFAB = v.findViewById(R.id.mapTypeFAB);
        mapTypeFAB.setOnClickListener((View bV) -> {
            // Change map settings
            mainActivity.cycleMapType();
        });

        final FloatingActionButton mapPickFAB = v.findViewById(R.id.mapPickFAB);
        mapPickFAB.setOnClickListener((View bV) -> {
            mainActivity.pickLocalmapFile();
        });

        zoomInFAB = v.findViewById(R.id.zoom_plus);
        zoomInFAB.setOnClickListener((View bV) -> {
            qctMapView.zoomIn(10);
        });

        zoomOutFAB = v.findViewById(R.id.zoom_minus);
        zoomOutFAB.setOnClickListener((View bV) -> {
            qctMapView.zoomOut(10, true);
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        lostFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (qctMapView != null) qctMapView.resetDragged();
        gotFocus();
    }

    private void gotFocus() {
        mainActivity = (MainActivity) requireActivity();
        // When a Google map type is active, the local view is left as it is and
        // showRelevantButtons is not called.
        if (AppPreferences.googleMapType() != GoogleMap.MAP_TYPE_NONE) return;
        if (mainActivity != null) {
            // A track with points takes precedence; the GPS and saved-location fallback below runs
            // only when displayQctTrack returns false.
            if (!displayQctTrack(qctMapView, true)) {
                // Default centre, kept unless a GPS fix or a map centre replaces it.
                PointD currentLoc = AppPreferences.getMapLoc();
                Location latestLoc = TracklogService.latestLocation;
                if (latestLoc != null) {
                    PointD gpsLoc = new PointD(latestLoc.getLongitude(), latestLoc.getLatitude());
                    if (AppPreferences.localMapType() == LOCAL_MAP_TYPE_QCT) {
                        // For QCT, the fix is used only if openMapAtPoint reports success for that
                        // point; otherwise the saved location stays and no GPS marker is set.
                        if (qctMapView.tileProvider().qct.openMapAtPoint(gpsLoc.lng, gpsLoc.lat)) {
                            currentLoc = gpsLoc;
                            qctMapView.setGpsLocation(latestLoc);
                        }
                    } else {
                        // For MBTiles, the fix is used without a coverage check.
                        currentLoc = gpsLoc;
                        qctMapView.setGpsLocation(latestLoc);
                    }
                } else {
                    // With no fix, the open map's centre is used; for any other map type the saved
                    // location stays.
                    if (AppPreferences.localMapType() == LOCAL_MAP_TYPE_QCT)
                        currentLoc = tilesProvider.qct.getMapCentre();
                    else if (AppPreferences.localMapType() == LOCAL_MAP_TYPE_MBTILES)
                        currentLoc = tilesProvider.mbTiles.getMapCentre();
                }
                qctMapView.setMapViewCenterD(currentLoc);
                qctMapView.refresh();
            }
            mainActivity.showRelevantButtons(Constants.FRAGMENT_MAPS);
        }
    }

    public void lostFocus() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (qctMapView != null) qctMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Estimates the drawable area as full display width by height minus the status bar (when that
     * platform dimen exists) minus a fixed 80 px, e.g. 1080x2340 with a 63 px status bar gives
     * 1080x2197.
     */
    private Point getMapViewSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screen_w = (float) dm.widthPixels;
        float screen_h = (float) dm.heightPixels;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            screen_h -= (float) getResources().getDimensionPixelSize(resId);
        }
        int toolbar_height = 80;
        return new Point((int) screen_w, ((int) screen_h) - toolbar_height);
    }

    /**
     * Reads the preferred track file, falling back to the service's current track file when that
     * read returns null. It draws the track, optionally centres on one of its points and marks the
     * latest fix, then returns true only if a non-empty track was drawn and refreshed.
     */
    public boolean displayQctTrack(QctMapView qctMapView, boolean centerMap) {
        TrackInfo selectedTrack = GpxRoutines.readGpxTrackFile(AppPreferences.selectedTrackFile());
        if (selectedTrack == null) {
            if (TracklogService.trackFile() != null) {
                selectedTrack = GpxRoutines.readGpxTrackFile(TracklogService.trackFile());
            }
        }
        if (selectedTrack != null) {
            if (selectedTrack.trackPoints() != null && !selectedTrack.trackPoints().isEmpty()) {
                qctMapView.setTrack(selectedTrack.trackPoints(), GlobalRoutines.convertColour(AppPreferences.trackColour()), AppPreferences.trackOpacity());
                double lat, lng;
                // While recording the same track, focus goes to its newest point (index size-1,
                // e.g. 49 of 50 points); otherwise it goes to the first point.
                if (TracklogService.isRunning && TracklogService.trackName().equals(selectedTrack.name())) { // If Service is running, and displaytrack is same as service track, then setFocus on last point
                    int pointCount = selectedTrack.trackPoints().size();
                    lat = selectedTrack.trackPoints().get(pointCount - 1).latLng().getLat();
                    lng = selectedTrack.trackPoints().get(pointCount - 1).latLng().getLng();
                } else {
                    lat = selectedTrack.trackPoints().get(0).latLng().getLat();
                    lng = selectedTrack.trackPoints().get(0).latLng().getLng();
                }
                // With centerMap false the current centre is kept, but the track and GPS marker
                // are still updated.
                if (centerMap) qctMapView.setMapViewCenter(lng, lat);

                // Now look for the new GPS location
                Location latestLoc = TracklogService.latestLocation;
                if (latestLoc != null) {
                    qctMapView.setGpsLocation(latestLoc);
                }
            }
        }
        // Repeats the non-empty check so the refresh and the true result happen only for a track
        // that was drawn above.
        if (selectedTrack != null) {
            if (selectedTrack.trackPoints() != null && !selectedTrack.trackPoints().isEmpty()) {
                qctMapView.refresh();
                return true;
            }
        }
        return false;
    }
}
