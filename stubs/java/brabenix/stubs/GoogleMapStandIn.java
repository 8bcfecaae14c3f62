package brabenix.stubs;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzap;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * A plain stand-in for Play services' map renderer, which cannot run here (it is a Play services
 * host). A real GoogleMap is built on a stand-in IGoogleMapDelegate that records the polylines,
 * markers, camera moves and map type the app gives it and reports the camera it was last moved to;
 * CameraUpdateFactory and BitmapDescriptorFactory get stand-in delegates that hand back what they
 * are given. Nothing is drawn. ShadowMapView hands the map to the app's map-ready callbacks.
 */
public class GoogleMapStandIn {
    /** The map, to be handed to the app. */
    public final GoogleMap map;
    /** The points of each polyline on the map, in the order added; a removed line is dropped. */
    public final List<List<LatLng>> polylines = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    /** Every camera position the app moved the camera to. */
    public final List<CameraPosition> cameraMoves = new ArrayList<>();
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private zzp cameraIdleListener;

    public GoogleMapStandIn() {
        // Only newLatLngZoom builds a camera update here, and every other CameraUpdateFactory
        // method gives null; bitmap descriptors only wrap their arguments instead of loading an
        // image, unlike Play services.
        CameraUpdateFactory.zza(standIn(ICameraUpdateFactoryDelegate.class, (name, args) ->
                name.equals("newLatLngZoom") ? ObjectWrapper.wrap(new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0)) : null));
        BitmapDescriptorFactory.zza(standIn(zzi.class, (name, args) -> ObjectWrapper.wrap(args)));
        map = new GoogleMap(standIn(IGoogleMapDelegate.class, this::mapCall));
    }

    /** The user moves the camera; when it comes to rest the app's camera-idle listener is told. */
    public void userMovesCamera(LatLng target, float zoom) throws RemoteException {
        camera = new CameraPosition(target, zoom, 0, 0);
        if (cameraIdleListener != null)
            cameraIdleListener.zzb();
    }

    private Object mapCall(String name, Object[] args) {
        switch (name) {
            case "addPolyline":
                List<LatLng> points = new ArrayList<>(((PolylineOptions) args[0]).getPoints());
                polylines.add(points);
                return standIn(zzap.class, (n, a) -> {
                    if (n.equals("zzp")) // Polyline.remove()
                        polylines.removeIf(p -> p == points);
                    return null;
                });
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                return standIn(zzah.class, (n, a) -> null);
            case "moveCamera":
                camera = (CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                cameraMoves.add(camera);
                return null;
            case "getCameraPosition":
                return camera;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "getMapType":
                return mapType;
            case "setOnCameraIdleListener":
                cameraIdleListener = (zzp) args[0];
                return null;
            default:
                return null;
        }
    }

    /** An implementation of a Play services interface that answers each call with calls(name, args). */
    private static <T> T standIn(Class<T> type, BiFunction<String, Object[], Object> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName() + " stand-in";
                case "asBinder": return null;
            }
            Object result = calls.apply(method.getName(), args);
            Class<?> r = method.getReturnType();
            // a primitive result the stand-in does not keep is 0 / false
            return result == null && r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : result;
        }));
    }
}
