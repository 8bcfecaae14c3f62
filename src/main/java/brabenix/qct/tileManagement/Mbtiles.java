/*
 * Reads an MBTiles SQLite file for the map view. One shared instance holds the open read-only
 * database, plus the minimum zoom and the bounds that openDatabase reads from its metadata table.
 * Tile lookups, the centre and the containment check all use that connection and cached state, so
 * openDatabase must succeed before they return real data; until then they give a blank bitmap,
 * (0,0) or false. isInsideMapFile opens a second, short-lived connection to test another file's
 * bounds without disturbing the current one. Query failures are swallowed and show up as these
 * defaults.
 */
package brabenix.qct.tileManagement;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;

import brabenix.qct.helpers.PointD;

public class Mbtiles {

    /**
     * volatile, so the double-checked locking in INSTANCE never hands out a partly built object.
     */
    private static volatile Mbtiles sInstance;
    private SQLiteDatabase mbDatabase;
    /**
     * Bounds as {north, west, south, east} in degrees, reordered from the metadata's
     * west,south,east,north string; null when no file is open or the bounds row is missing or
     * unparsable.
     */
    public double[] _boundsArray = null;
    /**
     * Zoom level used for every tile query, taken from the metadata minzoom row; 0 when that row
     * is absent.
     */
    private int _zoomLevel = 0;

    public static Mbtiles INSTANCE() {
        if (sInstance == null) {
            synchronized (Mbtiles.class) {
                if (sInstance == null) {
                    sInstance = new Mbtiles();
                }
            }
        }
        return sInstance;
    }

    public boolean isOpen() {
        if (mbDatabase == null)
            return false;
        else
            return mbDatabase.isOpen();
    }

    public void close() {
        if (mbDatabase != null && mbDatabase.isOpen()) {
            mbDatabase.close();
            mbDatabase = null;
        }
    }

    /**
     * Returns true at once when the same path, compared case-insensitively, is already open, and
     * leaves the cached zoom and bounds as they are. Otherwise it closes the old connection,
     * resets the cached state and reads it again from the new file. A failed open returns false
     * with bounds null and zoom 0, so isInsideMap then reports false.
     */
    public boolean openDatabase(String filePath) {

        if (mbDatabase != null && mbDatabase.isOpen()) {
            if (mbDatabase.getPath().equalsIgnoreCase(filePath))
                return true;
            else
                mbDatabase.close();
        }

        _boundsArray = null;
        _zoomLevel = 0;
        int flags = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;

        try {
            mbDatabase = SQLiteDatabase.openDatabase(filePath, null, flags);
        } catch (Exception e) {
            return false;
        }

        //get the min zoom level
        _zoomLevel = getMinZoom(mbDatabase);

        //calculate map bounds
        _boundsArray = calculateBounds(mbDatabase);

        return true;
    }

    /**
     * Reads the single metadata row named minzoom; a missing row, an unreadable value or a closed
     * database leaves the result at 0.
     */
    private int getMinZoom(SQLiteDatabase dBase) {
        int minZoomLevel = 0;
        if (dBase == null || !dBase.isOpen())
            return minZoomLevel;

        String[] projection = new String[] { "value" };
        String[] subArgs = {"minzoom"};
        Cursor c = null;

        try {
            c = dBase.query(
                "metadata",  // The table to query
                projection, // The columns to return from the query
                "name = ?", // The columns for the WHERE clause
                subArgs,    // The values for the WHERE clause
                null,       // don't group the rows
                null,       // don't filter by row groups
                null        // The sort order
            );

            if (c != null) {
                c.moveToFirst();
                if (!c.isAfterLast())
                    minZoomLevel = c.getInt(0);
            }
        } catch (Exception e) {
            //fail silently
        }

        closeQuietly(c);
        return minZoomLevel;
    }

    private double[] calculateBounds(SQLiteDatabase dBase)
    {
        double[] boundsArr = null;
        if (dBase == null || !dBase.isOpen() )
            return boundsArr;

        String[] projection = new String[] { "value" };
        String[] subArgs = {"bounds"};
        Cursor c = null;

        try {
            c = dBase.query(
                "metadata",  // The table to query
                projection, // The columns to return from the query
                "name = ?", // The columns for the WHERE clause
                subArgs,    // The values for the WHERE clause
                null,       // don't group the rows
                null,       // don't filter by row groups
                null        // The sort order
            );

            if (c != null) {
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    String val = c.getString(0);
                    // Splits on commas with optional spaces: "-5.2, 49.9, 1.8, 55.8" gives w=-5.2,
                    // s=49.9, e=1.8, n=55.8, stored as {55.8, -5.2, 49.9, 1.8}. Fewer than four
                    // numbers throws, which is swallowed and leaves the result null.
                    String[] vals = val.split(",\\s*");
                    double w = Double.parseDouble(vals[0]);
                    double s = Double.parseDouble(vals[1]);
                    double e = Double.parseDouble(vals[2]);
                    double n = Double.parseDouble(vals[3]);
                    boundsArr = new double[]{n, w, s, e};
                }
            }
        } catch (Exception e) {
            //fail silently
        }

        closeQuietly(c);
        return boundsArr;
    }

    /**
     * Cursor is Closeable. Unchecked exceptions from close are rethrown, while checked ones are
     * dropped.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    public PointD getMapCentre() {
        if ( mbDatabase == null || !mbDatabase.isOpen() || _boundsArray == null)
            return new PointD(0.0, 0.0);
        // Midpoint of north and south: n=56, s=50 gives 3 + 50 = 53. The longitude line does the
        // same with west and east.
        double lat = ((_boundsArray[0] - _boundsArray[2]) / 2.0) + _boundsArray[2];
        double lng = ((_boundsArray[1] - _boundsArray[3]) / 2.0) + _boundsArray[3];
        return new PointD(lng, lat);
    }


    public boolean isInsideMap(double lon, double lat) {
        if ( mbDatabase == null || !mbDatabase.isOpen() || _boundsArray == null)
            return false;

        // Comparisons are strict, so a point exactly on an edge counts as outside.
        return lat < _boundsArray[0] && lat > _boundsArray[2] && lon < _boundsArray[3] && lon > _boundsArray[1];
    }

    /**
     * Uses its own connection, closed before the bounds are compared, so the shared database and
     * cached bounds are untouched. A file that cannot be opened or has no usable bounds gives
     * false.
     */
    public boolean isInsideMapFile(String filePath, double lon, double lat) {
        int flags = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        SQLiteDatabase dBase = null;
        try {
            dBase = SQLiteDatabase.openDatabase(filePath, null, flags);
        } catch (Exception e) {
            return false;
        }

        if (dBase != null && dBase.isOpen()) {
            double[] checkBoundsArray = calculateBounds(dBase);
            dBase.close();
            if ( checkBoundsArray != null)
                return lat < checkBoundsArray[0] && lat > checkBoundsArray[2] && lon < checkBoundsArray[3] && lon > checkBoundsArray[1];
        }

        return false;
    }

    public Bitmap getMbBitmap(int x, int y, int decimate) {
        Bitmap bm = null;
        if (mbDatabase != null && mbDatabase.isOpen()) {
            //"flip" y
            int flippedY = (int) (Math.pow(2.0, _zoomLevel) - y) - 1;

            String[] projection = new String[] { "tile_data"  };
            String where = "tile_row = ? AND tile_column = ? AND zoom_level = ?";  // The columns for the WHERE clause
            String[] whereVals = {String.valueOf(flippedY), String.valueOf(x), String.valueOf(_zoomLevel)};
            Cursor c = null;

            try {
                c = mbDatabase.query(
                    "tiles",  // The table to query
                    projection, // The columns to return from the query
                    where, // The columns for the WHERE clause
                    whereVals,  // The values for the WHERE clause
                    null,       // Don't group the rows
                    null,       // don't filter by row groups
                    null        // The sort order
                );

                c.moveToFirst();
                if (!c.isAfterLast()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // inSampleSize shrinks the decoded image by this factor in each dimension, so
                    // 2 turns a 256-pixel tile into 128.
                    if (decimate != 1)
                        opt.inSampleSize = decimate;
                    bm = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length, opt);
                }
            } catch (Exception e) {
                //fail silently
            }

            closeQuietly(c);
        }

        // A missing tile, a closed database or a failed decode yields a blank transparent square
        // of 256/decimate pixels, so callers always receive a bitmap; decimate must therefore not
        // be 0.
        if (bm != null)
            return bm;
        else
            return Bitmap.createBitmap( 256 / decimate, 256 / decimate, Bitmap.Config.ARGB_8888);
    }

    public int zoomLevel() {
        return _zoomLevel;
    }

}
