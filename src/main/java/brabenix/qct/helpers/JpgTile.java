/*
 * Maps latitude and longitude onto Web Mercator tiles of 256 pixels at a chosen zoom. getTileCoord
 * picks the tile index, tileX2Lon and tileY2Lat give tile corner coordinates, and the two point
 * methods use those corners to place a position inside its tile, as a fractional tile coordinate
 * or as a pixel offset from the tile centre. Zoom and current location are held state; setting
 * either recomputes the ground width of one tile.
 */
package brabenix.qct.helpers;

import android.graphics.Point;

public class JpgTile {
    private static final double EARTH_CIRCUMFERENCE_METRE = 4.003143022910258E7;
    private static final double WGS84_RADIUS_METRE = 6371200;
    private final int m_baseTileSize;
    private int m_zoomLevel;

    private PointD m_currentLocation;
    private double m_tileWidthMetres = 0D;

    public JpgTile() {
        this.m_baseTileSize = 256;
        this.m_zoomLevel = 16;
        this.m_currentLocation = null;
    }

    /**
     * Computed lazily; stays 0 until a location is set, because calcTileWidthMetres does nothing
     * without one.
     */
    public double getTileWidthMetres() {
        if (m_tileWidthMetres == 0D) {
            calcTileWidthMetres();
        }

        return m_tileWidthMetres;
    }

    private void calcTileWidthMetres() {
        if (m_currentLocation != null) {
            // Width is circumference times cos(latitude) over 2^zoom; at latitude 60, zoom 16,
            // that is 4.003e7 × 0.5 / 65536 ≈ 305.4 m.
            m_tileWidthMetres = EARTH_CIRCUMFERENCE_METRE * Math.cos(Math.toRadians(m_currentLocation.lat)) / Math.pow(2D, m_zoomLevel);
        }
    }

    public int getBaseTileSize() {
        return m_baseTileSize;
    }

    public void setZoomLevel(int newZoomLevel) {
        this.m_zoomLevel = newZoomLevel;
        calcTileWidthMetres();
    }

    public void setCurrentLocation(PointD newLocation) {
        this.m_currentLocation = newLocation;
        calcTileWidthMetres();
    }

    /**
     * Returns tile x,y plus the position's fraction across and down the tile, rounded to three
     * places, with x in the first slot; e.g. 40% across and 25% down tile (10,20) gives (10.4,
     * 20.25).
     */
    public PointD getJpgTilePoint(double latitude, double longitude) {
        Point thisTile = getTileCoord(latitude, longitude);
        PointD topLeftCorner = new PointD(tileX2Lon(thisTile.x), tileY2Lat(thisTile.y));
        PointD topRightCorner = new PointD(tileX2Lon(thisTile.x+1), tileY2Lat(thisTile.y));
        PointD bottomLeftCorner = new PointD(tileX2Lon(thisTile.x), tileY2Lat(thisTile.y+1));

        double aX = longitude - topLeftCorner.lng;
        double bX = topRightCorner.lng - topLeftCorner.lng;
        double partialX = round3(aX/bX);

        double aY = topLeftCorner.lat - latitude;
        double bY = topLeftCorner.lat - bottomLeftCorner.lat;
        double partialY = round3(aY/bY);

        return new PointD(thisTile.x + partialX, thisTile.y + partialY);
    }

    /**
     * Scales by 1000 and rounds, so 0.12349 becomes 0.123.
     */
    public static double round3(double num) {
        double num1 = num * 1000;
        num1 = Math.round(num1);
        num1 = num1 / 1000;
        return num1;
    }


    public PointJpg getPointJpg(double latitude, double longitude) {
        Point thisTile = getTileCoord(latitude, longitude);
        PointD pixelsWithinTile = pixelsFromTileCentre(thisTile, latitude, longitude);
        return new PointJpg(thisTile.x, thisTile.y, pixelsWithinTile.lng, pixelsWithinTile.lat);
    }

    public Point getTileCoord(double latitude, double longitude) {
        // x is linear in longitude, y uses the Mercator ln(tan φ + sec φ), which grows without
        // bound near the poles, hence the clamping to 0..2^zoom-1 below; longitude 0 at zoom 16
        // gives x = 32768.
        int xtile = (int) Math.floor( (longitude + 180) / 360 * (1<<m_zoomLevel) );
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * (1<<m_zoomLevel) );
        if (xtile < 0) {
            xtile=0;
        }
        if (xtile >= (1<<m_zoomLevel)) {
            xtile=((1<<m_zoomLevel)-1);
        }
        if (ytile < 0) {
            ytile=0;
        }
        if (ytile >= (1<<m_zoomLevel)) {
            ytile=((1<<m_zoomLevel)-1);
        }
        return new Point(xtile, ytile);
    }

    public double tileX2Lon(int x) {
        return x / Math.pow(2D, m_zoomLevel) * 360D - 180D;
    }

    public double tileY2Lat(int y) {
        double n = Math.PI - (2D * Math.PI * y) / Math.pow(2D, m_zoomLevel);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Centre is the midpoint of corner degrees; offsets are scaled so one tile span equals 256
     * pixels, then rounded. Longitude offset is centre minus position (negative east of centre),
     * latitude offset is position minus centre (positive north).
     */
    public PointD pixelsFromTileCentre(Point thisTile, double latitude, double longitude) {
        PointD topLeftCorner = new PointD(tileX2Lon(thisTile.x), tileY2Lat(thisTile.y));
        PointD topRightCorner = new PointD(tileX2Lon(thisTile.x+1), tileY2Lat(thisTile.y));
        PointD bottomLeftCorner = new PointD(tileX2Lon(thisTile.x), tileY2Lat(thisTile.y+1));

        double lonAtCentre = (topRightCorner.lng - topLeftCorner.lng) / 2D + topLeftCorner.lng;
        double latAtCentre = (topLeftCorner.lat - bottomLeftCorner.lat) / 2D + bottomLeftCorner.lat;

        PointD centrePoint = new PointD(lonAtCentre, latAtCentre);

        double lonFromCentre = centrePoint.lng - longitude;
        double latFromCentre = latitude - centrePoint.lat;

        double lonPixels = lonFromCentre * m_baseTileSize / (topRightCorner.lng - topLeftCorner.lng);
        double latPixels = latFromCentre * m_baseTileSize / (topLeftCorner.lat - bottomLeftCorner.lat);

        latPixels = (int) Math.round(latPixels);
        lonPixels = (int) Math.round(lonPixels);
        return new PointD(lonPixels, latPixels);
    }

}
