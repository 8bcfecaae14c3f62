package brabenix.stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A STAND-IN for Play services' part of MapView, which cannot run here: getMapAsync answers as
 * Play services does once its map is ready, by calling the callback on the main thread with the
 * view's map, here a GoogleMapStandIn. The rest of MapView runs as it is. Named in
 * src/test/resources/robolectric.properties, so the tests and the start use it.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    /** The map this view hands to its callbacks. */
    public final GoogleMapStandIn standIn = new GoogleMapStandIn();

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(standIn.map));
    }
}
