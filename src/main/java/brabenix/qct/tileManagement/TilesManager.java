/*
 * Maps between longitude/latitude and screen pixels for a map view backed by a TilesProvider, with
 * separate paths for QCT charts and for MBTiles handled through jpgTile. Setting the centre
 * recomputes qctOffset, the display-pixel position of the screen's top-left corner relative to the
 * map origin. It also recomputes visibleRegion, the inclusive rectangle of tile indices the
 * provider should fetch. The pixel conversions and pan helpers read these two values, so they
 * reflect the last centre set. When the centre leaves the current map, the provider is told to
 * switch maps first, and zoom works by resizing the on-screen tile size, which is saved to
 * AppPreferences per map type.
 */
package brabenix.qct.tileManagement;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import brabenix.AppPreferences;
import brabenix.osRoutines.LatLng;
import brabenix.qct.helpers.PointD;
import brabenix.qct.helpers.PointJpg;

public class TilesManager {

    /**
     * Changed in place on every centre update; (0,0) is treated as "no position" throughout.
     */
    private final PointD mapViewCenter = new PointD(0,0);
    private Rect visibleRegion;
    private int qctDisplayTileSize;
    private int jpgDisplayTileSize;
    /**
     * Display pixels from the map origin to the screen's top-left corner, used by both map types.
     */
    private PointD qctOffset = new PointD(0, 0);
    public final int viewWidthPixels;
    private final int viewHeightPixels;
    /**
     * Ground width shown across the view, derived from the tile width in metres and the current
     * display tile size.
     */
    public double viewWidthMetres;
    private final TilesProvider tileProvider;

    public TilesManager(Context context, TilesProvider tilesProvider, int width, int height) {
        tileProvider = tilesProvider;
        qctDisplayTileSize = AppPreferences.qctDisplayTileSize();
        jpgDisplayTileSize = AppPreferences.jpgDisplayTileSize();
        viewWidthPixels = width;
        viewHeightPixels = height;
        if (tilesProvider.isMbtiles()) {
            tilesProvider.jpgTile.setCurrentLocation(mapViewCenter);
        }
        // The centre is still (0,0) here, so the visible region starts as an empty rectangle until
        // setMapViewCenter is called.
        calcViewWidthMetres();
        updateVisibleRegion(mapViewCenter.lng, mapViewCenter.lat);
    }

    private void updateVisibleRegion(double longitude, double latitude) {
        if (!tileProvider.isQctFile()) {
            updateVisibleRegion(longitude, latitude, true);
            return;
        }
        // (0,0) means no position, which gives an empty region without touching the chart.
        if ((longitude == 0) && (latitude == 0)) {
            visibleRegion = new Rect(0, 0, 0, 0);
            return;
        }

        mapViewCenter.lng = longitude;
        mapViewCenter.lat = latitude;
        // Leaving the current chart clears cached tiles and the current-map preference, then asks
        // the chart to open whichever map covers the point; if none opens, the region stays empty.
        if(!tileProvider.qct.IsInsideMap(longitude, latitude)) {
            tileProvider.clearTiles();
            AppPreferences.setCurrentMap("");
            tileProvider.qct.openMapAtPoint(longitude, latitude);
            if (!tileProvider.qct.isOpen()) {
                visibleRegion = new Rect(0, 0, 0, 0);
                return;
            }
            AppPreferences.setCurrentMap(tileProvider.qct.mapName());
        }
        //calculate the visible region
        double x1 = tileProvider.qct.convertLongLatToX(longitude, latitude);
        double y1 = tileProvider.qct.convertLongLatToY(longitude, latitude);
        // The tile index is the floor of the chart pixel over the base tile size, so pixel 1000
        // with base 64 gives tile 15.
        int x = (int) Math.floor(x1 / tileProvider.baseTileSize());
        int y = (int) Math.floor(y1 / tileProvider.baseTileSize());
        Point tileIndex = new Point(x, y);

        //calculate the pixel offset from parent pixel (centre tile) the marker should be placed in
        double f = (double) qctDisplayTileSize / tileProvider.baseTileSize();
        x1 *= f;
        x1 -= (viewWidthPixels / 2.0f);
        y1 *= f;
        y1 -= (viewHeightPixels / 2.0f);

        qctOffset = new PointD(x1, y1);

        //work out extra tiles required
        int xs = (viewWidthPixels / (qctDisplayTileSize * 2)) + 1;
        int ys = (viewHeightPixels / (qctDisplayTileSize * 2)) + 1;

        visibleRegion = new Rect(tileIndex.x - xs, tileIndex.y - ys, tileIndex.x + xs, tileIndex.y + ys);
    }

    private void updateVisibleRegion(double longitude, double latitude, boolean isJpg) {
        if((longitude == 0) && (latitude == 0)) {
            visibleRegion = new Rect(0, 0, 0, 0);
            return;
        }

        mapViewCenter.lng = longitude;
        mapViewCenter.lat = latitude;

        // Leaving the open MBTiles bounds drops cached tiles and has the provider search for a
        // file that covers the point.
        if(!tileProvider.isInsideMap(longitude, latitude)) {
            tileProvider.clearTiles();
            AppPreferences.setCurrentMap("");
            tileProvider.openMapAtPoint(longitude, latitude);
        }

        double f = (double) jpgDisplayTileSize / tileProvider.baseTileSize();

        PointJpg jPoint = tileProvider.jpgTile.getPointJpg(latitude, longitude);
        PointD point = tileProvider.jpgTile.getJpgTilePoint(latitude, longitude);

        // point.lng holds the x value and point.lat the y value; multiplying by the jpg base tile
        // size gives base pixels, which are then scaled by f as in the QCT path.
        double x1 = point.lng * tileProvider.jpgTile.getBaseTileSize();
        double y1 = point.lat * tileProvider.jpgTile.getBaseTileSize();

        x1 *= f;
        x1 -= (viewWidthPixels / 2.0f);
        y1 *= f;
        y1 -= (viewHeightPixels / 2.0f);

        qctOffset = new PointD(x1, y1);

        //work out extra tiles required
        int xs = (viewWidthPixels / (jpgDisplayTileSize * 2)) + 1;
        int ys = (viewHeightPixels / (jpgDisplayTileSize * 2)) + 1;

        // Centred on the tile index from getPointJpg, with the same extra-tile margin as the QCT
        // path.
        visibleRegion = new Rect(jPoint.x - xs, jPoint.y - ys, jPoint.x + xs, jPoint.y + ys);
    }

    /**
     * Saves the new size for the active map type, then recomputes the ground width and re-centres
     * on the same point so the offset and region match the new scale.
     */
    private void setDisplayTileSize(int displayTileSize){
        if (tileProvider.isQctFile()) {
            AppPreferences.setQctDisplayTileSize(displayTileSize);
            qctDisplayTileSize = displayTileSize;
        } else {
            AppPreferences.setJpgDisplayTileSize(displayTileSize);
            jpgDisplayTileSize = displayTileSize;
        }

        calcViewWidthMetres();
        updateVisibleRegion(mapViewCenter.lng, mapViewCenter.lat);
    }

    /**
     * QCT sizes step by incVal and must stay below 300; other types step by four times incVal and
     * must stay below 1000, so 256 + 4*8 = 288 is accepted. Returns false and changes nothing when
     * the result would reach the limit.
     */
    public boolean incTileSize(int incVal) {
        int limit = 300;
        int displayTileSize;

        if (tileProvider.isQctFile()) {
            displayTileSize =  qctDisplayTileSize;
        } else {
            displayTileSize =  jpgDisplayTileSize;
            incVal *= 4;
            limit = 1000;
        }

        int newVal = displayTileSize + incVal;

        //max tile size
        if (newVal < limit) {
            setDisplayTileSize(newVal);
            return true;
        }
        return false;
    }

    /**
     * Acts only when the current size exceeds 15. The result must stay above 15 for QCT, or above
     * 64 for other types, which use a fourfold step; 80 - 4*8 = 48 is refused.
     */
    public boolean reduceTileSize(int decVal){
        int limit = 15;
        int displayTileSize;

        if (tileProvider.isQctFile()) {
            displayTileSize =  qctDisplayTileSize;
        } else {
            displayTileSize =  jpgDisplayTileSize;
            decVal *= 4;
            limit = 64;
        }

        if (displayTileSize > 15) {
            int newVal = displayTileSize - decVal;
            if (newVal > limit) {
                setDisplayTileSize(newVal);
                return true;
            }
        }
        return false;
    }
				
    /**
     * For MBTiles, jpgTile gets the new location before the region is worked out. The ground width
     * is recomputed afterwards because a map switch can change the tile width.
     */
    public void setMapViewCenter(double longitude, double latitude) {
        if (tileProvider.isMbtiles()) {
            tileProvider.jpgTile.setCurrentLocation(new PointD(longitude, latitude));
        }
        updateVisibleRegion(longitude, latitude);
        calcViewWidthMetres();
    }

    public Rect getVisibleRegion() {
        return visibleRegion;
    }

    public PointD qctOffset() {
        return qctOffset;
    }

    public int displayTileSize(){
        if (tileProvider.isQctFile()) {
            return qctDisplayTileSize;
        } else {
            return jpgDisplayTileSize;
        }
    }

    /**
     * Projects the point through the chart to its tile, adds the scaled offset within that tile,
     * then subtracts qctOffset; the sum equals the chart pixel times f, less the offset. A (0,0)
     * input or any exception returns (0,0).
     */
    public Point longLatToScreenPixel(double longitude, double latitude) {
        if (!tileProvider.isQctFile()) {
            return longLatToScreenPixel(longitude, latitude, true);
        }

        try {
            if ((longitude == 0) && (latitude == 0))
                return new Point(0, 0);

            //Get qct tile index
            double qctX = tileProvider.qct.convertLongLatToX(longitude, latitude);
            double qctY = tileProvider.qct.convertLongLatToY(longitude, latitude);
            int x = (int) Math.floor(qctX / tileProvider.baseTileSize());
            int y = (int) Math.floor(qctY / tileProvider.baseTileSize());

            //get top left pixel co-ordinates of the top left tile
            long tileXpixels = (long) x * qctDisplayTileSize;
            long tileYpixels = (long) y * qctDisplayTileSize;

            //Get the pixel offset from top corner of the tile the marker is in
            double f = (double) qctDisplayTileSize / tileProvider.baseTileSize();
            qctX -= (tileProvider.baseTileSize() * x);
            qctX *= f;
            qctY -= (tileProvider.baseTileSize() * y);
            qctY *= f;

            //adjust for the offset of the parent co-ordinate from the centre of the screen
            PointD offset = qctOffset();
            long markerX = (long) (tileXpixels + qctX - offset.lng);
            long markerY = (long) (tileYpixels + qctY - offset.lat);
            return new Point((int) markerX, (int) markerY);

        } catch (Exception e) {
            return new Point(0, 0);
        }
    }

    /**
     * Uses the same arithmetic as updateVisibleRegion's jpg path, so the current view centre maps
     * to (width/2, height/2).
     */
    public Point longLatToScreenPixel(double longitude, double latitude, boolean isJpg) {
        try {
            if ((longitude == 0) && (latitude == 0))
                return new Point(0, 0);

            //calculate the pixel position relative to the current view offset
            double f = (double) jpgDisplayTileSize / tileProvider.baseTileSize();

            PointD point = tileProvider.jpgTile.getJpgTilePoint(latitude, longitude);
            double x = point.lng * tileProvider.jpgTile.getBaseTileSize();
            double y = point.lat * tileProvider.jpgTile.getBaseTileSize();

            x *= f;
            x -= qctOffset.lng;
            y *= f;
            y -= qctOffset.lat;

            return new Point((int) x, (int) y);
        } catch (Exception e) {
            return new Point(0, 0);
        }
    }
		
    /**
     * For QCT, adds qctOffset back and rescales display pixels to chart pixels, truncated to int,
     * before the chart converts them.
     */
    public double screenPixelToLong(int x, int y) {
        if (!tileProvider.isQctFile())
            return screenPixelToLong(x, y, true);
        else
            return tileProvider.qct.convertXYtoLongitude((int) ((x + qctOffset.lng) * tileProvider.baseTileSize() / qctDisplayTileSize),
                    (int) ((y + qctOffset.lat) * tileProvider.baseTileSize() / qctDisplayTileSize));
    }

    public double screenPixelToLong(double x, double y, boolean isJpg) {
        if (!tileProvider.mbTiles.isOpen())
            return 0.0;

        // The screen's top-left corner is qctOffset display pixels from the map's origin.
        double t = ((x + qctOffset.lng) / jpgDisplayTileSize);
        // The result is a tile-space x at the file's zoom, turned into longitude by Web Mercator:
        // zoom 1 with t 1.5 gives 1.5/2*360 - 180 = 90.
        return tileX2Lon(t, tileProvider.mbTiles.zoomLevel());
    }

    public double screenPixelToLat(int x, int y) {
        if (!tileProvider.isQctFile())
            return screenPixelToLat(x, y, true);
        else
            return tileProvider.qct.convertXYtoLatitude((int) ((x + qctOffset.lng) * tileProvider.baseTileSize() / qctDisplayTileSize),
                    (int) ((y + qctOffset.lat) * tileProvider.baseTileSize() / qctDisplayTileSize));
    }

    public double screenPixelToLat(double x, double y, boolean isJpg) {
        if (!tileProvider.mbTiles.isOpen())
            return 0.0;

        // Same for y, except that latitude comes from the inverse Mercator in tileY2Lat.
        double t = ((y + qctOffset.lat) / jpgDisplayTileSize);
        return tileY2Lat(t, tileProvider.mbTiles.zoomLevel());
    }

    /**
     * Converts the pixel drag to metres with one scale for both axes,
     * viewWidthMetres/viewWidthPixels: 2160 m over 1080 px turns a (10, -5) move into 20 m in x
     * and -10 m in y. Returns the moved centre without storing it; a null drag returns a copy of
     * the current centre.
     */
    public PointD moveMapViewCenterByPixel(PointF pixelMoved) {
        if (pixelMoved == null) {
            return new PointD(mapViewCenter.lng, mapViewCenter.lat);
        }

        //work out number of metres from moved pixels
        calcViewWidthMetres();

        double moveXmetres = ( viewWidthMetres * pixelMoved.x ) / viewWidthPixels;
        double moveYmetres = ( viewWidthMetres * pixelMoved.y ) / viewWidthPixels;

        LatLng thisLoc = new LatLng(mapViewCenter.lat, mapViewCenter.lng);
        LatLng newLoc = thisLoc.moveDistance( moveYmetres, moveXmetres );

        return new PointD(newLoc.getLng(), newLoc.getLat());
    }

    /**
     * Same conversion, but starting from the given location; a null drag gives (0,0) rather than
     * the location.
     */
    public PointD movePointByPixel(PointD location, PointF pixelMoved) {
        if (pixelMoved == null) {
            return new PointD(0.0, 0.0);
        }

        //work out number of metres from moved pixels
        calcViewWidthMetres();

        double moveXmetres = ( viewWidthMetres * pixelMoved.x ) / viewWidthPixels;
        double moveYmetres = ( viewWidthMetres * pixelMoved.y ) / viewWidthPixels;

        LatLng thisLoc = new LatLng(location.lat, location.lng);
        LatLng newLoc = thisLoc.moveDistance( moveYmetres, moveXmetres );

        return new PointD(newLoc.getLng(), newLoc.getLat());
    }

    /**
     * Ground width is the tile width in metres times the number of display tiles across the view:
     * 500 m tiles with 1080 px and 270 px tiles give 2000 m. A zero tile size yields 0 instead of
     * dividing.
     */
    private void calcViewWidthMetres() {
        int displayTileSize;
        if (tileProvider.isQctFile()) {
            displayTileSize =  qctDisplayTileSize;
        } else {
            displayTileSize =  jpgDisplayTileSize;
        }

        //calculate view width in metres
        if (displayTileSize == 0)
            viewWidthMetres = 0.0;
        else
            viewWidthMetres = tileProvider.tileWidthMetres() * viewWidthPixels / displayTileSize;
    }

    /**
     * Web Mercator tile x to longitude: the world spans 2^z tiles, mapped linearly onto -180..180.
     */
    private double tileX2Lon(double x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180.0;
    }

    /**
     * Inverse Web Mercator: at zoom 0, y 0 gives about 85.05 degrees, the projection's northern
     * limit, and y 0.5 gives 0.
     */
    private double tileY2Lat(double y, int z) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
