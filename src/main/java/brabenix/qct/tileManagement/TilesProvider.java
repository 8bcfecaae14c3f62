/*
 * Supplies tile bitmaps for the view from whichever map type AppPreferences selects: a
 * QuickChartFile chart for type 0, or the shared Mbtiles database for type 1. The constructor and
 * restart read that type and open the current map. fetchTiles then fills a table keyed "x:y" with
 * the tiles of a requested rectangle, reusing any already loaded. openMapAtPoint switches MBTiles
 * files by scanning the folder of the latest map for one whose bounds contain a point, and size
 * and scale queries come from the chart for QCT and from jpgTile otherwise.
 */
package brabenix.qct.tileManagement;

import android.graphics.Rect;

import com.norvatec.QuickChartFile;

import java.io.File;
import java.util.Hashtable;

import brabenix.AppPreferences;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.qct.helpers.JpgTile;

public class TilesProvider {
    /**
     * Keyed "x:y", so column 3, row -1 becomes "3:-1"; fetchTiles replaces the whole table.
     */
    private Hashtable<String, Tile> tiles;
    private boolean isQctFile = false;
    private boolean isMbTiles = false;
    private final int LOCAL_MAP_TYPE_QCT = 0;
    private final int LOCAL_MAP_TYPE_MBTILES = 1;
    public QuickChartFile qct;
    public JpgTile jpgTile;
    /**
     * The process-wide Mbtiles instance, shared with every other holder of it.
     */
    public Mbtiles mbTiles;

    public TilesProvider() {
        tiles = new Hashtable<String, Tile>();
        qct = new QuickChartFile();
        jpgTile = new JpgTile();
        mbTiles = Mbtiles.INSTANCE();
        setMapType();
        if (isQctFile) {
            openQctMap();
        } else if (isMbTiles){
            openMbTiles();
        }
    }

    private void openQctMap() {
        qct.openMap(AppPreferences.mapsDir(), AppPreferences.currentMap(), 0);
    }

    /**
     * Any other stored value leaves both flags as they were, so a fresh provider then opens
     * nothing and fetchTiles just clears.
     */
    private void setMapType(){
        switch(AppPreferences.localMapType()) {
            case LOCAL_MAP_TYPE_QCT :
            {
                isQctFile = true;
                isMbTiles = false;
                break;
            }
            case LOCAL_MAP_TYPE_MBTILES:{
                isQctFile = false;
                isMbTiles = true;
            };
        }
    }

    /**
     * jpgTile is given the same zoom that Mbtiles uses for its tile queries.
     */
    private void openMbTiles(){
        mbTiles.openDatabase(AppPreferences.currentMap());
        int zoom = mbTiles.zoomLevel();
        jpgTile.setZoomLevel(zoom);
    }

    /**
     * Re-reads the map type and reopens the map; both branches first close an open QCT chart and
     * drop cached tiles.
     */
    public void restart() {
        setMapType();

        if (isQctFile) {
            if (qct != null && qct.isOpen()) {
                qct.closeMap();
            }
            clearTiles();
            openQctMap();
        }

        else if (isMbTiles) {
            if (qct != null && qct.isOpen()) {
                qct.closeMap();
            }
            clearTiles();
            openMbTiles();
        }
    }

    public void fetchTiles(Rect rect) {
        Hashtable<String, Tile> newTiles = new Hashtable<>();
        int x, y;
        Tile tile;

        // Nothing to fetch while no chart is open, or while the map type is neither QCT nor MBTiles.
        if ((isQctFile && !qct.isOpen()) || (!isQctFile && !isMbTiles)) {
            clearTiles();
            return;
        }

        // Keeps the cached tiles still inside the rectangle, then empties the old table, so a
        // table obtained earlier from getTiles is left empty.
        if (!tiles.isEmpty()) {
            for (x = rect.left; x <= rect.right; x++) {
                for (y = rect.top; y <= rect.bottom; y++) {
                    tile = tiles.get(x + ":" + y);
                    if (tile != null) {
                        newTiles.put(x + ":" + y, tile);
                    }
                }
            }
            clearTiles();
        }

        // Returns at once when the current map is already open, and reopens it if it was closed.
        if (isMbtiles()) {
            mbTiles.openDatabase(AppPreferences.currentMap());
        }

        // Bounds are inclusive, so a rectangle from -5 to 5 fetches eleven columns; only tiles not
        // carried over are loaded.
        for (x = rect.left; x <= rect.right; x++) {
            for (y = rect.top; y <= rect.bottom; y++) {
                tile = newTiles.get(x + ":" + y);
                if (tile == null) {
                    if (isQctFile){
                        tile = new Tile(x, y, qct.getTileBitmap(x, y));
                    } else if (isMbTiles){
                        tile = new Tile(x, y, mbTiles.getMbBitmap(x, y, 1));
                    }
                    newTiles.put(x + ":" + y, tile);
                }
            }
        }

        tiles = newTiles;
    }

    public Hashtable<String, Tile> getTiles() {
        return tiles;
    }

    public void close(){
        if (qct != null && qct.isOpen()) {
            qct.closeMap();
        }
        mbTiles.close();
    }

    /**
     * Empties the current table in place, so references obtained from getTiles see it emptied too.
     */
    public void clearTiles() {
        tiles.clear();
    }

    public double tileWidthMetres() {
        if(isQctFile) {
            return qct.getTileWidthMetres();
        } else {
            return jpgTile.getTileWidthMetres();
        }
    }

    public boolean isQctFile() {
        return isQctFile;
    }

    public boolean isMbtiles() {
        return isMbTiles;
    }

    /**
     * Falls back to 64 when neither map type is selected.
     */
    public int baseTileSize() {
        if (isQctFile & qct != null)
            return qct.getBaseTileSize();
        else if (isMbTiles & jpgTile != null)
            return jpgTile.getBaseTileSize();
        return 64;
    }

    /**
     * Checks only the open MBTiles bounds, whatever the map type.
     */
    public boolean isInsideMap(double longitude, double latitude){
        return mbTiles.isInsideMap(longitude, latitude);
    }

    /**
     * Searches only the folder that holds latestMap; mapsDir is only checked for being set.
     * Subfolders are skipped, and the first .mbtiles file whose bounds strictly contain the point,
     * in listFiles order, is opened and saved as the current map.
     */
    public boolean openMapAtPoint(double ptLong, double ptLat) {
        GlobalRoutines.showToast("Changing Map");

        // Check map folder has been set up
        if (AppPreferences.mapsDir() == null || AppPreferences.mapsDir().isEmpty()) {
            GlobalRoutines.showToast("Map directory not set up");
            return false;
        }

        //Check latest map has been set up
        String lastMap = AppPreferences.latestMap();
        if (!lastMap.isEmpty()) {
            //Get the maps directory from the last map
            String mapDirPath = new File(lastMap).getParent();
            if (mapDirPath != null && !mapDirPath.isEmpty()) {
                File mapDir = new File(mapDirPath);
                if (mapDir.exists()) {
                    // Now search in directory
                    File[] files = mapDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isDirectory()) {
                                continue;
                            }
                            else if(file.getName().endsWith(".mbtiles")) {
                                if (mbTiles.isInsideMapFile(file.getAbsolutePath(), ptLong, ptLat)) {
                                    mbTiles.close();
                                    mbTiles.openDatabase(file.getAbsolutePath());
                                    jpgTile.setZoomLevel(mbTiles.zoomLevel());
                                    AppPreferences.setCurrentMap(file.getAbsolutePath());
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        GlobalRoutines.showToast("Can't find suitable map in the map directory");
        return false;
    }
}
