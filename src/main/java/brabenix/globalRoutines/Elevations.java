/*
 * Returns ground elevation in metres for a latitude and longitude, read from one-degree height
 * tiles stored as zipped .hgt files. getElevation maps the point to a tile id and reads that
 * tile's big-endian 16-bit grid into one in-memory cache. It returns -9999 when the tile is
 * absent, unreadable or void. While Wi-Fi, or mobile data where allowed, is available, absent
 * tiles are queued for download; one download is started at a time and each completion starts the
 * next. effortBetweenPoints samples elevations along a segment, and calcEffort turns them into
 * gain, loss and extremes. The SRTM and viewfinder readers share the cached bytes and their key.
 */
package brabenix.globalRoutines;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.gpxRoutines.RouteGraphPoint;
import brabenix.tracklog.MainActivity;

public class Elevations {
    /**
     * Raw bytes of the single tile last read; readCachedStream uses them without checking which
     * tile they belong to.
     */
    byte[] cachedStream;
    String elevationsDir;
    String viewfinderDir;
    /**
     * Id of the tile in cachedStream; null forces the next lookup to unzip again.
     */
    String cachedSrtmId = null;
    /**
     * Download queue: the head is the tile being fetched, and the rest wait for
     * elevationFileFetcher.
     */
    ArrayList<SrtmId> srtmIds = new ArrayList<>();
    /**
     * Ids whose download failed; getElevation never queues them again for the life of this object.
     */
    ArrayList<String> failIds = new ArrayList<>();
    short noData = -9999;
    //TaskRunner own instance for all downloading threads
    TaskRunner runner = new TaskRunner();

    /**
     * Nothing is set when no maps dir is configured, and either directory stays null if its folder
     * cannot be created.
     */
    public void setElevationDir() {
        if (AppPreferences.mapsDir() == null || AppPreferences.mapsDir().isEmpty()) { return; }

        File dirE = new File(AppPreferences.mapsDir() + "/Elevations");
        if (!dirE.exists()) {
            // Under the storage access framework the folder is made through the stored tree Uri
            // and its path is read back from the new Uri; otherwise File.mkdir is used.
            if (MainActivity.useSAF && AppPreferences.mapsDirUri() != null) {
               Uri dirUri = UriRoutines.createFolder(AppPreferences.mapsDirUri(), "Elevations");
               if (dirUri != null) {
                   elevationsDir = FileUtilities.getFilePath(dirUri);
               }
            } else {
                if (dirE.mkdir()) {   // if it does NOT exist (again)
                    elevationsDir = dirE.getPath();
                }
            }
        } else {
            elevationsDir = dirE.getPath();
        }

        // This step comes second because mkdir does not create parents, so the Elevations folder
        // must already exist before the SRTM subfolder can be made.
        dirE = new File(AppPreferences.mapsDir() + "/Elevations/SRTM");
        if (!dirE.exists()) {
            if (MainActivity.useSAF && AppPreferences.mapsDirUri() != null) {
                Uri dirUri = UriRoutines.createFolder(AppPreferences.mapsDirUri(), "Elevations/SRTM");
                if (dirUri != null) {
                    viewfinderDir = FileUtilities.getFilePath(dirUri);
                }
            } else {
                if (dirE.mkdir()) {   // if it does NOT exist (again)
                    viewfinderDir = dirE.getPath();
                }
            }
        } else {
            viewfinderDir = dirE.getPath();
        }
    }

    /**
     * When the tile is not on disk this returns noData at once even if a download starts, so the
     * same point has to be asked again later.
     */
    public int getElevation(double lat, double lng) {
        if (elevationsDir == null || elevationsDir.isEmpty()) {
            setElevationDir();
        }

        SrtmId srtmId = new SrtmId(lat, lng);
        if (!srtmId.id.isEmpty()) {
            String srtmZipFileName = deduceSrtmZipFile(srtmId.id);
            File f = new File(srtmZipFileName);
            if (f.exists()) {
                return getSrtmEle(srtmId, srtmZipFileName, lat, lng);
            } else if (GlobalRoutines.isWifiConnected(BaseApplication.getAppContext())
                       || (GlobalRoutines.isMobileDataConnected(BaseApplication.getAppContext())
                           && !AppPreferences.getAppPrefBool("elevationsWifiOnly", true))) {
                // A tile that is already queued, or known to have failed, is not added again.
                if (!srtmIds.contains(srtmId) && !failIds.contains(srtmId.id)) {
                    srtmIds.add(srtmId);
                    // A download starts here only when the queue was empty before this add;
                    // otherwise the running download's callback starts the next one.
                    if (srtmIds.size() == 1) {
                        SrtmId thisSrtmId = srtmIds.get(0);
                        String url = "https://data.lpdaac.earthdatacloud.nasa.gov/lp-prod-protected/NASADEM_HGT.001/NASADEM_HGT_" + srtmId.id.toLowerCase() + "/NASADEM_HGT_" + srtmId.id.toLowerCase() + ".zip";
                        runner.executeAsync(new NetworkTaskGetElevationFile(elevationFileFetcher, thisSrtmId, url));
                    }
                }
            }
        }
        return noData;
    }

    /**
     * Runs when a download ends: it records a failure, removes the finished tile from the queue
     * and starts the next one, chaining until the queue is empty.
     */
    iOnDataFetched elevationFileFetcher = new iOnDataFetched() {
        @Override
        public void setDataInPageWithResult(Object result) {
            SrtmId downloadedSrtmId = (SrtmId) result;
            if (downloadedSrtmId != null && !downloadedSrtmId.id.isEmpty()) {
                if (downloadedSrtmId.failed) {
                    failIds.add(downloadedSrtmId.id);
                }
                // A null or empty-id result skips this removal, so the same head tile is requested
                // again below.
                srtmIds.remove(downloadedSrtmId);
            }
            if (!srtmIds.isEmpty()) {
                SrtmId thisSrtmId = srtmIds.get(0);
                String url = "https://data.lpdaac.earthdatacloud.nasa.gov/lp-prod-protected/NASADEM_HGT.001/NASADEM_HGT_" + thisSrtmId.id.toLowerCase() + "/NASADEM_HGT_" + thisSrtmId.id.toLowerCase() + ".zip";
                runner.executeAsync(new NetworkTaskGetElevationFile(elevationFileFetcher, thisSrtmId, url));
                }
        }
    };

    /**
     * Example: "N51E004" gives elevationsDir/N51/N51E004.SRTMGL1.hgt.zip; the first three
     * characters pick the subfolder.
     */
    public String deduceSrtmZipFile(String hgtFile) {
        return elevationsDir + "/" + hgtFile.substring(0, 3) + "/" + hgtFile + ".SRTMGL1.hgt.zip";
    }
    public String deduceViewfinderZipFile(String vfpSquare) {
        return viewfinderDir + "/" + vfpSquare + ".zip";
    }

    /**
     * On a cache hit the cached bytes are read directly; otherwise the entry named by the
     * lower-case id plus ".hgt" is unzipped into cachedStream first.
     */
    public int getSrtmEle(SrtmId srtmId, String srtmZipFileName, double lat, double lng) {
        short ele = noData;
        if (srtmId == null || srtmId.id.isEmpty()) { return ele; }

        if (cachedSrtmId != null && cachedSrtmId.equals(srtmId.id)) {
            ele = readCachedStream(lat, lng);
        } else {
            InputStream input = null;
            File f = new File(srtmZipFileName);
            if (f.exists()) {
                try (ZipFile zf = new ZipFile(srtmZipFileName)) {
                    // A missing entry returns null here; the getSize call then throws, and the
                    // catch turns that into noData.
                    ZipEntry ze = zf.getEntry(srtmId.id.toLowerCase() + ".hgt");
                    long arraySize = ze.getSize();
                    input = zf.getInputStream(ze);
                    // The whole tile is held in memory: a 3601×3601 grid is 25,934,402 bytes.
                    cachedStream = new byte[(int) arraySize];
                    try (DataInputStream dis = new DataInputStream(input)) {    // needs DataInputStream to read fully!
                        dis.readFully(cachedStream);
                    }
                    if (input != null) { input.close(); }
                } catch (Exception e) {
                    // cachedStream may no longer hold the cached tile
                    cachedSrtmId = null;
                    return noData;
                }
            }
            ele = readCachedStream(lat, lng);
            // The key is set after reading, so later calls for the same tile skip the unzip.
            cachedSrtmId = srtmId.id;
        }
        if (ele == Short.MIN_VALUE) {  //  -32768 marks a void in the data
            ele = noData;
        }
        return ele;
    }

    /**
     * Follows the same steps as getSrtmEle, but the entry lives in a per-square folder and keeps
     * the id's original case.
     */
    public int getViewfinderEle(SrtmId srtmId, String viewfinderZipFileName, double lat, double lng) {
        short ele = noData;
        if (srtmId == null || srtmId.id.isEmpty()) { return ele; }

        if (cachedSrtmId != null && cachedSrtmId.equals(srtmId.id)) {
            ele = readCachedStream(lat, lng);
        } else {
            InputStream input = null;
            File f = new File(viewfinderZipFileName);
            if (f.exists()) {
                try (ZipFile zf = new ZipFile(viewfinderZipFileName)) {
                    String vfSquare = srtmId.viewFinderSquare;
                    // A four-character square name keeps only its last three characters before the
                    // path square/id.hgt is built.
                    if (vfSquare.length() == 4) {
                        vfSquare = vfSquare.substring(1);
                    }
                    ZipEntry ze = zf.getEntry(vfSquare + "/" + srtmId.id + ".hgt");
                    long arraySize = ze.getSize();
                    input = zf.getInputStream(ze);
                    cachedStream = new byte[(int) arraySize];
                    try (DataInputStream dis = new DataInputStream(input)) {    // needs DataInputStream to read fully!
                        dis.readFully(cachedStream);
                    }
                    if (input != null) { input.close(); }
                } catch (Exception e) {
                    // cachedStream may no longer hold the cached tile
                    cachedSrtmId = null;
                    return noData;
                }
            }
            ele = readCachedStream(lat, lng);
            cachedSrtmId = srtmId.id;
        }
        if (ele == Short.MIN_VALUE) {  //  -32768 marks a void in the data
            ele = noData;
        }
        return ele;
    }

    /**
     * Reads two bytes as a signed 16-bit value, high byte first; for example {0x01, 0x2C} gives
     * 300.
     */
    public short bytesToShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    /**
     * Assumes cachedStream holds the tile containing (lat, lng); the tile's corner is rebuilt from
     * the id.
     */
    short readCachedStream(double lat, double lng) {
        // now calc offsets
        SrtmId srtmId = new SrtmId(lat, lng);
        // The id is read by position: char 0 is N or S, chars 1–2 are latitude degrees, char 3 is
        // E or W, and chars 4–6 are longitude degrees.
        char[] idChars = srtmId.id.toCharArray();
        char[] latDigits = new char[] {idChars[1], idChars[2]};
        double tileLat = Double.parseDouble(new String(latDigits));
        if (idChars[0] == 'S' || idChars[0] == 's') {tileLat = -tileLat;}
        char[] lonDigits = new char[] {idChars[4], idChars[5], idChars[6]};
        double tileLon = Double.parseDouble(new String(lonDigits));
        if (idChars[3] == 'W' || idChars[3] == 'w') {tileLon = -tileLon;}
        // The byte count picks the grid: below 20,000,000 bytes it is treated as 1201×1201
        // (2,884,802 bytes), otherwise as 3601×3601.
        int secs = 3601;    // SRTM1 tiles have 3601 rows, SRTM3 tiles 1201
        int sizeOfCachedStream = cachedStream.length;
        if (sizeOfCachedStream < 20000000) {
            secs = 1201;
        }
        double gridRes = 1 / (double) secs;
        // Rows are counted down from the north edge and columns from the tile's longitude. Example
        // with 3601 samples at (51.5, 4.25) in N51E004: q = 1800.5, r = 1800, c = 900.
        double q = ((lat - tileLat) / gridRes);
        int r = (int) Math.floor(secs - q);
        double x = (Math.abs(tileLon - lng) / gridRes);
        int c = (int) Math.floor(x);
        // Each sample is two bytes in row-major order, so the example gives 1800·3601·2 + 900·2 =
        // 12,965,400.
        int group = (r * secs * 2) + c * 2;
        int shortAsIntA;
        int shortAsIntB;
        shortAsIntA = cachedStream[group];
        shortAsIntB = cachedStream[group + 1];
        byte[] shortAsBytes = new byte[2];
        shortAsBytes[0] = (byte) shortAsIntA;
        shortAsBytes[1] = (byte) shortAsIntB;
        return bytesToShort(shortAsBytes);
    }

    /**
     * Starts from the two end points, then repeatedly splits any segment longer than maxDistance
     * at its midpoint, fetching an elevation for each new point.
     */
    public Effort effortBetweenPoints (double lat1, double lng1, double lat2, double lng2) {
        ArrayList<RouteGraphPoint> graphPoints = new ArrayList<>();
        boolean nd = false;
        int startElevation = getElevation(lat1, lng1);
        int ele = startElevation;
        if (startElevation == noData) {
            nd = true; ele = 0;
        }
        graphPoints.add(new RouteGraphPoint(lat1, lng1, ele, 0,nd));
        nd = false;
        int endElevation = getElevation(lat2, lng2);
        int ele0 = endElevation;
        if (endElevation == noData) {
            nd = true; ele0 = 0;
        }
        // A point's distance is cumulative from the start; a midpoint gets its neighbour's
        // distance plus half the span.
        double cumuDistance = Tools.calcDistance(lat1, lng1, lat2, lng2);
        graphPoints.add(new RouteGraphPoint(lat2, lng2, ele0, cumuDistance, nd));
        // The limit is in whatever unit Tools.calcDistance returns.
        double maxDistance = 0.03;
        // The loop walks backward, so inserting at i never shifts points that are still to be
        // checked.
        for (int i = graphPoints.size() - 1; i > 0; i--) {
            RouteGraphPoint b = graphPoints.get(i);
            RouteGraphPoint a = graphPoints.get(i - 1);
            double tempDistance = Tools.calcDistance(b.latitude, b.longitude, a.latitude, a.longitude);
            if (tempDistance > maxDistance) {
                double middleLat = (b.latitude + a.latitude) / 2;
                double middleLon = (b.longitude + a.longitude) / 2;
                double halfDistance = Tools.calcDistance(middleLat, middleLon, a.latitude, a.longitude);
                double middleDistance = a.distance + halfDistance;
                int newEle = getElevation(middleLat, middleLon);
                ele = newEle;
                nd = false;
                if (newEle == noData) {
                    // A missing elevation is stored as 0 with the flag set, so calcEffort stops
                    // there.
                    nd = true; ele = 0;
                }
                graphPoints.add(i, new RouteGraphPoint(middleLat, middleLon, ele, middleDistance, nd));
                // After i += 2 and the loop's i--, i points just past the midpoint, so (mid, b) is
                // checked next and then (a, mid). Example: with two points and i = 1, i becomes 2.
                i += 2;
            }
        }
        return calcEffort(graphPoints);
    }

    /**
     * Fewer than two points gives an all-zero result flagged as noData.
     */
    public Effort calcEffort(ArrayList<RouteGraphPoint> graphPoints) {
        if (graphPoints == null || graphPoints.size() < 2) {
            return new Effort(0, 0, 0, 0, true);   // noData
        }
        double eleGained = 0;
        double eleLost = 0;     // has a minus value
        double maxElevation = 0;
        double minElevation = 0;
        double previousEle = 0;
        boolean noElevationData = false;
        // Stops at the first no-data point, flags the result and keeps only the sums gathered
        // before it.
        for (int n = 0; n < graphPoints.size(); n++) {
            if (n == 0) {
                if (graphPoints.get(n).noElevationData) {     // it might be the case that first value not set
                    noElevationData = true;
                    break;
                }
                previousEle = graphPoints.get(n).elevation;
                maxElevation = graphPoints.get(n).elevation;
                minElevation = graphPoints.get(n).elevation;
            } else { // not the first one!
                if (graphPoints.get(n).noElevationData) {      // not allowed in the middle
                    noElevationData = true;
                    break;
                }
                // else-if is enough here because min and max both start at the first elevation.
                if (graphPoints.get(n).elevation > maxElevation) {
                    maxElevation = graphPoints.get(n).elevation;
                } else if (graphPoints.get(n).elevation < minElevation) {
                    minElevation = graphPoints.get(n).elevation;
                }
                double thisEle = graphPoints.get(n).elevation;
                if (thisEle > previousEle) {
                    eleGained += thisEle - previousEle;
                } else {
                    // Equal elevations land here and add 0. Example: 100, 120, 110 gives gained
                    // 20, lost −10, max 120, min 100.
                    eleLost += thisEle - previousEle;
                }
                previousEle = thisEle;
            }
        }
        return new Effort(eleGained, eleLost, maxElevation, minElevation, noElevationData);
    }
}
