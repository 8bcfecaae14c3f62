/*
 * Draws a GPX track as a blue line on a Google map and keeps the map's zoom level in preferences.
 * onCreateView asks for the map asynchronously; once it is ready, its type is set from preferences
 * and the track is drawn. Each resume draws the track again, which does nothing until the map
 * exists. The fragment passes its lifecycle calls on to the MapView, and the track comes from the
 * selected track file, or from the live tracklog file if that cannot be read.
 */
package brabenix;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import brabenix.globalRoutines.Constants;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackInfo;
import brabenix.service.TracklogService;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

public class MapsFragmentGoogle extends Fragment {
    public MapView googleMapView = null;
    public GoogleMap googleMap = null;
    private Polyline polyLine;
    MainActivity mainActivity;

    public MapsFragmentGoogle() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.tracklog_google_v2, container, false);
        googleMapView = rootView.findViewById(R.id.mapView);
        if (googleMapView != null) {
            // This callback may run before or after onResume, so the first drawing comes from here
            // or from gotFocus, whichever finds googleMap set.
            googleMapView.getMapAsync(gMap -> {
                googleMap = gMap;
                googleMap.setMapType(AppPreferences.googleMapType());
                displayTrackInGoogleV2();
            });
            googleMapView.onCreate(savedInstanceState);
        }

        FloatingActionButton mapTypeFAB = rootView.findViewById(R.id.mapTypeFAB);
        // The activity cycles the map type; this fragment reads the type only when the map becomes
        // ready.
        mapTypeFAB.setOnClickListener((view) -> mainActivity.cycleMapType());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleMapView != null)
            googleMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleMapView != null)
            googleMapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleMapView != null)
            googleMapView.onPause();
        lostFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (googleMapView != null)
            googleMapView.onResume();
        gotFocus();
    }

    private void gotFocus() {
        displayTrackInGoogleV2();
        mainActivity.showRelevantButtons(Constants.FRAGMENT_MAPS);
    }

    public void lostFocus() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (googleMapView != null)
            googleMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (googleMapView != null)
            googleMapView.onLowMemory();
    }

    /**
     * Removes the previous line first, so repeated calls on resume do not stack copies.
     */
    public void displayTrackInGoogleV2() {
        if (googleMap == null) return;

        if (polyLine != null)
            polyLine.remove();

        // first try the selected track file, then fall back to the current tracklog file
        TrackInfo track = GpxRoutines.readGpxTrackFile(AppPreferences.selectedTrackFile());
        // Falls back to the tracklog service's current file; an empty or unreadable track draws
        // nothing and leaves any old line removed.
        if (track == null && TracklogService.trackFile() != null)
            track = GpxRoutines.readGpxTrackFile(TracklogService.trackFile());
        if (track == null || track.trackPoints() == null || track.trackPoints().isEmpty())
            return;

        LatLng startLatLong = null;
        // Geodesic segments follow great circles; zIndex 30 draws the track above overlays with a
        // lower zIndex.
        PolylineOptions polyLineOptions = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true).zIndex(30f);
        for (int i = 0; i < track.trackPoints().size(); i++) {
            LatLng osPoint = new LatLng(track.trackPoints().get(i).latLng().getLat(), track.trackPoints().get(i).latLng().getLng());
            polyLineOptions.add(osPoint);

            // remember the start point
            if (i == 0) {
                startLatLong = osPoint;
            }
        }

        if (startLatLong != null) {
            // reposition the camera
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLong, AppPreferences.googleZoom()));
            polyLine = googleMap.addPolyline(polyLineOptions);
        }

        googleMap.setOnCameraMoveStartedListener(reason ->
        {
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // Starts from the saved zoom, so the preference is written only when an idle camera
            // shows a different zoom.
            private float currentZoom = AppPreferences.googleZoom();

            @Override
            public void onCameraIdle() {
                // save the zoom level whenever it changes
                if (googleMap.getCameraPosition().zoom != currentZoom) {
                    currentZoom = googleMap.getCameraPosition().zoom;
                    AppPreferences.setGoogleZoom(googleMap.getCameraPosition().zoom);
                }
            }
        });
    }
}
