/*
 * Keeps a SQLite table of per-track summaries (name, file path, subfolder, start and end times,
 * distance, height gained and lost, elevation type, check time, start and end coordinates) and
 * builds those summaries from track files. open must be called first; it stores the writable
 * database in the shared database field that every query, insert, update and delete goes through.
 * Most of those calls catch their own errors and return null, false, 0 or an empty list instead.
 * Rows are matched by track name plus file path, and the cursor readers turn rows back into
 * TrackFileInfo or TrackCacheEntry objects sorted by start time. createTrackFileInfo reads and
 * analyses a track file, may fill in its time zone from an online lookup or from UK time, and
 * returns a record ready for createCacheEntry or updateCacheEntry.
 */
package brabenix.tracklog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import brabenix.AppPreferences;
import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.Elevations;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.Tools;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackData;
import brabenix.gpxRoutines.TrackFile;
import brabenix.gpxRoutines.TrackInfo;
import brabenix.gpxRoutines.TrackPoint;
import brabenix.osRoutines.LatLng;
import brabenix.osRoutines.OSRef;
import brabenix.qct.helpers.Distance;

public class TrackCacheDbAdapter {
    /**
     * Column names of the trackcache table; the same constants build the ContentValues, the
     * selection clauses and the projections, so changing one changes the column that is both
     * written and read.
     */
    private static final String KEY_TRACKNAME = "_trackname";
    private static final String KEY_FILENAME = "_filename";
    private static final String KEY_SUBFOLDER = "_subfolder";
    private static final String KEY_STARTDATE = "_startdate";
    private static final String KEY_ENDDATE = "_enddate";
    private static final String KEY_DISTANCE = "_distance";
    private static final String KEY_HEIGHTGAINED = "_heightgained";
    private static final String KEY_HEIGHTLOST = "_heightlost";
    private static final String KEY_HEIGHTTYPE = "_heighttype";
    private static final String KEY_DATECHECKED = "_datechecked";

    /**
     * Coordinates of the first and last track point, which fetchTracksByStartPoint compares
     * against a given place.
     */
    private static final String KEY_STARTLATITUDE = "_startlatitude";
    private static final String KEY_STARTLONGITUDE = "_startlongitude";
    private static final String KEY_ENDLATITUDE = "_endlatitude";
    private static final String KEY_ENDLONGITUDE = "_endlongitude";

    private static final String DATABASE_TABLE = "trackcache";
    /**
     * Null after open when the helper could not give a writable database; calls that catch
     * exceptions then fail quietly instead of crashing.
     */
    public SQLiteDatabase database;
    public TrackCacheHelper dbHelper;

    /**
     * Used only in Lidar elevation mode, to compute effort from the graph points.
     */
    Elevations elevations = new Elevations();

    /**
     * Must run before any other database call. It returns this so it can be chained onto the
     * constructor.
     */
    public TrackCacheDbAdapter open(Context context) throws SQLException {
        dbHelper = new TrackCacheHelper(context);
        try{
            database = dbHelper.getWritableDatabase();
        }catch (SQLiteException e)
        {
            // The SQLiteException is swallowed, so callers learn of the failure only through later
            // calls returning failure values.
            database=null;
        }
        return this;
    }

    /**
     * Closes the helper and with it the database it opened; open must be called again before
     * further use.
     */
    public void close() {
        dbHelper.close();
    }

    public long createCacheEntry(TrackFileInfo trackInfo)
    {
        // Maps the TrackFileInfo fields onto the column order; fileName goes into the _filename
        // column.
        return createCacheEntry(trackInfo.trackName,trackInfo.fileName,trackInfo.subFolder,trackInfo.startDate,
                trackInfo.endDate,trackInfo.distance,trackInfo.heightGained,trackInfo.heightLost,trackInfo.heightType,
                trackInfo.dateChecked,trackInfo.startLatitude,trackInfo.startLongitude,trackInfo.endLatitude,trackInfo.endLongitude);
    }

    public long createCacheEntry(TrackCacheEntry cacheEntry)
    {
        // TrackCacheEntry keeps the file in filePath, which goes into the same _filename column.
        return createCacheEntry(cacheEntry.trackName,cacheEntry.filePath,cacheEntry.subFolder,cacheEntry.startDate,
                cacheEntry.endDate,cacheEntry.distance,cacheEntry.heightGained,cacheEntry.heightLost,cacheEntry.heightType,
                cacheEntry.dateChecked,cacheEntry.startLatitude,cacheEntry.startLongitude,cacheEntry.endLatitude,cacheEntry.endLongitude);
    }

    private long createCacheEntry(String trackname, String filename, String subfolderName, Date startDate, Date endDate,
                                  double distance, double heightGained, double heightLost,String heightType,
                                  Date dateChecked,double startlatitude, double startlongitude,double endlatitude, double endlongitude) {
        // Returns the new row id, or -1 when SQLite reports an insert error; any thrown exception,
        // including a null database or a null date, gives 0 instead. No existing row with the same
        // name and file is looked for here.
        try{
            return database.insert(DATABASE_TABLE, null, createContentValues(trackname, filename,
                    subfolderName, startDate,  endDate, distance, heightGained,  heightLost,heightType,dateChecked,startlatitude,startlongitude,endlatitude,endlongitude));
        }catch (Exception e)
        {
            return 0;
        }
    }

    public boolean updateCacheEntry(TrackFileInfo trackInfo)
    {
        return updateCacheEntry(trackInfo.trackName,trackInfo.fileName,trackInfo.subFolder,trackInfo.startDate,trackInfo.endDate,
                trackInfo.distance,trackInfo.heightGained,trackInfo.heightLost,trackInfo.heightType,trackInfo.dateChecked,
                trackInfo.startLatitude,trackInfo.startLongitude,trackInfo.endLatitude,trackInfo.endLongitude);
    }

    public boolean updateCacheEntry(TrackCacheEntry cacheEntry)
    {
        return updateCacheEntry(cacheEntry.trackName,cacheEntry.filePath,cacheEntry.subFolder,cacheEntry.startDate,
                cacheEntry.endDate,cacheEntry.distance,cacheEntry.heightGained,cacheEntry.heightLost,cacheEntry.heightType,
                cacheEntry.dateChecked,cacheEntry.startLatitude,cacheEntry.startLongitude,cacheEntry.endLatitude,cacheEntry.endLongitude);
    }

    public boolean updateCacheEntry(String trackname, String filename, String subfolder, Date startDate, Date endDate, double distance, double heightGained, double heightLost, String heightType, Date dateChecked,double startlatitude, double startlongitude,double endlatitude, double endlongitude) {
        try {
            // Rows are matched on name and file, and those same two values are written back, so
            // this cannot rename a track or move it to another file. Returns true when at least
            // one row changed, and false when none matched or anything threw.
            return database.update(DATABASE_TABLE,
                    createContentValues(trackname, filename, subfolder, startDate, endDate, distance, heightGained, heightLost, heightType, dateChecked,startlatitude,startlongitude,endlatitude,endlongitude), KEY_TRACKNAME + "=?" + " And " + KEY_FILENAME + "=?", new String[]{trackname, filename})
                    > 0;
        }catch (Exception e)
        {
            return false;
        }
    }

    public boolean deleteCacheEntry(TrackCacheEntry cacheEntry) {
        return deleteCacheEntry(cacheEntry.trackName,cacheEntry.filePath);
    }

    public boolean deleteCacheEntry(String trackname,String filename) {
        try{
            // Removes every row with this name and file; true if at least one went, false if none
            // matched or the call threw.
            return database.delete(DATABASE_TABLE, KEY_TRACKNAME + "=?" + " And " +KEY_FILENAME+"=?",new String[]{trackname, filename})
                    > 0;
        }catch (Exception e)
        {
            return false;
        }
    }

    public TrackCacheEntry getTrackCacheEntry(String trackname, String filename)
    {
        // Null is returned when nothing matches or the query failed; the cursor is closed on both
        // paths.
        TrackCacheEntry trackCacheEntry = null;
        Cursor mCursor = fetchCacheEntry(trackname,filename);
        if (mCursor != null) {
            if (mCursor.getCount()>0) {
                // getTrackCache sorts by start date, so with several matching rows the one with
                // the earliest start is returned.
                trackCacheEntry = getTrackCache(mCursor).get(0);
            }
        }
        closeCursor(mCursor);
        return trackCacheEntry;
    }

    public void clearAll()
    {
        // Drops the table itself, not just its rows, so later inserts and queries fail until the
        // table exists again. No exception is caught here.
        database.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
    }

    private Cursor fetchCacheEntry(String trackname, String filename) throws SQLException {
        Cursor mCursor = null;
        try{
            // A distinct query over all columns; any exception leaves the cursor null, which
            // callers treat as no match.
            mCursor = database.query(true, DATABASE_TABLE, new String[]{KEY_TRACKNAME,KEY_FILENAME,KEY_SUBFOLDER,KEY_STARTDATE,
                            KEY_ENDDATE,KEY_DISTANCE,KEY_HEIGHTGAINED,KEY_HEIGHTLOST,KEY_HEIGHTTYPE,KEY_DATECHECKED,KEY_STARTLATITUDE,KEY_STARTLONGITUDE,KEY_ENDLATITUDE,KEY_ENDLONGITUDE},
                    KEY_TRACKNAME + "=?" + " AND " + KEY_FILENAME + "=?", new String[]{trackname, filename}, null, null, null, null);
        }catch (Exception ignored){
        }
        if (mCursor != null) {
            // The readers call moveToFirst again themselves, so this positioning only matters to
            // code that reads the cursor directly.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    private Cursor fetchCacheEntry(String trackname) throws SQLException {
        Cursor mCursor = null;
        try{
            // Matches on name alone, so rows for several files with the same track name can come
            // back.
            mCursor = database.query(true, DATABASE_TABLE, new String[]{KEY_TRACKNAME,KEY_FILENAME,KEY_SUBFOLDER,KEY_STARTDATE,
                            KEY_ENDDATE,KEY_DISTANCE,KEY_HEIGHTGAINED,KEY_HEIGHTLOST,KEY_HEIGHTTYPE,KEY_DATECHECKED,KEY_STARTLATITUDE,KEY_STARTLONGITUDE,KEY_ENDLATITUDE,KEY_ENDLONGITUDE},
                    KEY_TRACKNAME + "=?", new String[]{trackname}, null, null, null, null);
        }catch (Exception ignored)
        {
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    private ContentValues createContentValues(String trackname, String filename, String subfolderName, Date startDate, Date endDate, double distance, double heightGained, double heightLost,String heightType,Date dateChecked,double startlatitude, double startlongitude,double endlatitude, double endlongitude) {
        ContentValues values = new ContentValues();
        values.put(KEY_TRACKNAME, trackname);
        values.put(KEY_FILENAME, filename);
        values.put(KEY_SUBFOLDER, subfolderName);
        // Dates are stored as epoch milliseconds. A null date throws here, which the create and
        // update callers catch and report as failure.
        values.put(KEY_STARTDATE, startDate.getTime());
        values.put(KEY_ENDDATE, endDate.getTime());
        values.put(KEY_DISTANCE, distance);
        values.put(KEY_HEIGHTGAINED,heightGained);
        values.put(KEY_HEIGHTLOST, heightLost);
        values.put(KEY_HEIGHTTYPE,heightType);
        values.put(KEY_DATECHECKED,dateChecked.getTime());
        values.put(KEY_STARTLATITUDE,startlatitude);
        values.put(KEY_STARTLONGITUDE, startlongitude);
        values.put(KEY_ENDLATITUDE, endlatitude);
        values.put(KEY_ENDLONGITUDE, endlongitude);
        return values;
    }

    public boolean doesTrackInfoExist(String trackname, String filename)
    {
        // Builds a full record just to test for it; a failed query counts as absent.
        return getTrackInfo(trackname,filename) != null;
    }

    public boolean doesTrackInfoExist(String trackname)
    {
        // Matches on name only, whatever the file.
        return getTrackInfo(trackname) != null;
    }

    public TrackFileInfo getTrackInfo(String trackname, String filename)
    {
        TrackFileInfo trackInfo = null;
        Cursor mCursor = fetchCacheEntry(trackname,filename);
        if (mCursor != null) {
            if (mCursor.getCount()>0) {
                trackInfo = getTrackInfo(mCursor).get(0);
            }
        }
        closeCursor(mCursor);
        return trackInfo;
    }

    public TrackFileInfo getTrackInfo(String trackname)
    {
        TrackFileInfo trackInfo = null;
        Cursor mCursor = fetchCacheEntry(trackname);
        if (mCursor != null) {
            if (mCursor.getCount()>0) {
                // With several files under one name, the one with the earliest start date wins
                // because the list is sorted.
                trackInfo = getTrackInfo(mCursor).get(0);
            }
        }
        closeCursor(mCursor);
        return trackInfo;
    }

    /**
     * Reads every row from the first, whatever the cursor's current position, and leaves closing
     * the cursor to the caller.
     */
    private List<TrackFileInfo> getTrackInfo(Cursor mCursor){
        List<TrackFileInfo> trackInfo = new ArrayList<>();
        if (mCursor!=null) {
            if (mCursor.getCount()>0) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    // Column indexes are looked up by name for each row, so projection order does
                    // not matter; a column missing from the projection gives index -1 instead.
                    int col = mCursor.getColumnIndex(KEY_TRACKNAME);
                    String trackname = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_FILENAME);
                    String filename = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_SUBFOLDER);
                    String folderName = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_STARTDATE);
                    Date startDate = new Date(mCursor.getLong(col));
                    col = mCursor.getColumnIndex(KEY_ENDDATE);
                    Date endDate = new Date(mCursor.getLong(col));
                    col = mCursor.getColumnIndex(KEY_DISTANCE);
                    double distance = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_HEIGHTGAINED);
                    double heightGained = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_HEIGHTLOST);
                    double heightLost = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_HEIGHTTYPE);
                    String heightType = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_DATECHECKED);
                    Date dateChecked = new Date(mCursor.getLong(col));
                    col = mCursor.getColumnIndex(KEY_STARTLATITUDE);
                    double startLatitude = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_STARTLONGITUDE);
                    double startLongitude = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_ENDLATITUDE);
                    double endLatitude = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_ENDLONGITUDE);
                    double endLongitude = mCursor.getDouble(col);
                    trackInfo.add(new TrackFileInfo(trackname, filename, folderName, startDate, endDate, distance, heightGained, heightLost, heightType, dateChecked, startLatitude, startLongitude, endLatitude, endLongitude));
                    mCursor.moveToNext();
                }
                // Sorted ascending by start date so that callers taking get(0) get the earliest
                // track.
                trackInfo.sort(Comparator.comparing(trackFileInfo -> trackFileInfo.startDate));
            }
        }
        return trackInfo;
    }

    /**
     * Same reading as getTrackInfo, but it builds TrackCacheEntry objects, whose file column lands
     * in filePath.
     */
    private List<TrackCacheEntry> getTrackCache(Cursor mCursor){
        List<TrackCacheEntry> trackCaches = new ArrayList<>();
        if (mCursor!=null) {
            if (mCursor.getCount()>0) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    int col = mCursor.getColumnIndex(KEY_TRACKNAME);
                    String trackname = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_FILENAME);
                    String filename = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_SUBFOLDER);
                    String folderName = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_STARTDATE);
                    Date startDate = new Date(mCursor.getLong(col));
                    col = mCursor.getColumnIndex(KEY_ENDDATE);
                    Date endDate = new Date(mCursor.getLong(col));
                    col = mCursor.getColumnIndex(KEY_DISTANCE);
                    double distance = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_HEIGHTGAINED);
                    double heightGained = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_HEIGHTLOST);
                    double heightLost = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_HEIGHTTYPE);
                    String heightType = mCursor.getString(col);
                    col = mCursor.getColumnIndex(KEY_DATECHECKED);
                    Date dateChecked = new Date(mCursor.getLong(col));
                    col = mCursor.getColumnIndex(KEY_STARTLATITUDE);
                    double startlatitude = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_STARTLONGITUDE);
                    double startlongitude = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_ENDLATITUDE);
                    double endlatitude = mCursor.getDouble(col);
                    col = mCursor.getColumnIndex(KEY_ENDLONGITUDE);
                    double endlongitude = mCursor.getDouble(col);
                    trackCaches.add(new TrackCacheEntry(trackname, filename, folderName, startDate, endDate, distance, heightGained, heightLost, heightType, dateChecked,startlatitude,startlongitude,endlatitude,endlongitude));
                    mCursor.moveToNext();
                }
                trackCaches.sort(Comparator.comparing(trackCacheEntry -> trackCacheEntry.startDate));
            }
        }
        return trackCaches;
    }

    /**
     * Unlike the other readers, this one closes the cursor it was given.
     */
    private ArrayList<String> getTrackNames(Cursor mCursor){
        ArrayList<String> tracks = new ArrayList<>();
        if (mCursor!=null) {
            if (mCursor.getCount()>0) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    int col = mCursor.getColumnIndex(KEY_TRACKNAME);
                    String trackname = mCursor.getString(col);
                    tracks.add(trackname);
                    mCursor.moveToNext();
                }
            }
        }
        closeCursor(mCursor);
        return tracks;
    }

    public ArrayList<String> getTrackNames(String trackMatch)
    {
        String where = "";
        String[] whereArgs = null;
        // A null or empty match leaves the where clause empty, so every row is listed.
        if (trackMatch != null) {
            if (!trackMatch.isEmpty()) {
                where = KEY_TRACKNAME + " LIKE ?";
                // A match of "peak" becomes "%peak%" and finds "High Peak Walk"; SQLite LIKE
                // ignores ASCII case, and any % or _ inside the match acts as a wildcard.
                whereArgs = new String[]{"%" + trackMatch + "%"};
            }
        }
        Cursor cursor;
        try{
            // Ordered by track name. One name is added per row, so a track stored under two files
            // appears twice.
            cursor = database.query(DATABASE_TABLE, new String[]{KEY_TRACKNAME, KEY_FILENAME, KEY_SUBFOLDER, KEY_STARTDATE,
                            KEY_ENDDATE, KEY_DISTANCE, KEY_HEIGHTGAINED,KEY_HEIGHTLOST,KEY_HEIGHTTYPE,KEY_DATECHECKED,KEY_STARTLATITUDE,KEY_STARTLONGITUDE,KEY_ENDLATITUDE,KEY_ENDLONGITUDE},
                    where, whereArgs, null, null, KEY_TRACKNAME);
            if (cursor != null) {
                return getTrackNames(cursor);
            }
        }catch (Exception ignored)
        {
        }
        // Null, not an empty list, when the query throws.
        return null;
    }

    private void closeCursor(Cursor cursor)
    {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Changes the caller's Calendar objects: start goes to 00:00:00 and end to 23:59:59 of their
     * days. Milliseconds are not reset, so each bound keeps whatever milliseconds the Calendar
     * already had. If either date is null, every row is returned. Returns an empty list on
     * failure.
     */
    public List<TrackFileInfo> fetchAllTrackInfos(Calendar startDate, Calendar endDate) {
        String where = "";
        // The bounds are set in place on the caller's Calendars, and their millisecond values are
        // joined into the SQL text. BETWEEN includes both ends.
        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY,0);
            startDate.set(Calendar.MINUTE,0);
            startDate.set(Calendar.SECOND,0);
            endDate.set(Calendar.HOUR_OF_DAY,23);
            endDate.set(Calendar.MINUTE,59);
            endDate.set(Calendar.SECOND,59);
            where = KEY_STARTDATE + " BETWEEN " + startDate.getTime().getTime() + " AND " + endDate.getTime().getTime();
        }
        Cursor cursor;
        try{
            cursor = database.query(DATABASE_TABLE, new String[]{KEY_TRACKNAME, KEY_FILENAME, KEY_SUBFOLDER, KEY_STARTDATE,
                            KEY_ENDDATE, KEY_DISTANCE, KEY_HEIGHTGAINED,KEY_HEIGHTLOST,KEY_HEIGHTTYPE,KEY_DATECHECKED,KEY_STARTLATITUDE,KEY_STARTLONGITUDE,KEY_ENDLATITUDE,KEY_ENDLONGITUDE},
                    where, null, null, null, null);
            if (cursor != null)
            {
                List<TrackFileInfo> trackInfo = getTrackInfo(cursor);
                closeCursor(cursor);
                return trackInfo;
            }
        }catch (Exception ignored){
        }
        // An empty list, not null, when the query throws or gives no cursor.
        return new ArrayList<>();
    }

    public List<TrackFileInfo> fetchTracksByDate(Calendar startDate, Calendar endDate)
    {
        // Differs from fetchAllTrackInfos in two ways: its lower bound is one second past midnight
        // rather than midnight, and it returns null on failure.
        try{
            String where = "";
            if (startDate != null && endDate != null) {
                startDate.set(Calendar.HOUR_OF_DAY,0);
                startDate.set(Calendar.MINUTE,0);
                startDate.set(Calendar.SECOND,1);
                endDate.set(Calendar.HOUR_OF_DAY,23);
                endDate.set(Calendar.MINUTE,59);
                endDate.set(Calendar.SECOND,59);
                where = KEY_STARTDATE + " BETWEEN " + startDate.getTime().getTime() + " AND " + endDate.getTime().getTime();
            }
            Cursor cursor = database.query(DATABASE_TABLE, new String[]{KEY_TRACKNAME, KEY_FILENAME, KEY_SUBFOLDER, KEY_STARTDATE,
                            KEY_ENDDATE, KEY_DISTANCE, KEY_HEIGHTGAINED,KEY_HEIGHTLOST,KEY_HEIGHTTYPE,KEY_DATECHECKED,KEY_STARTLATITUDE,KEY_STARTLONGITUDE,KEY_ENDLATITUDE,KEY_ENDLONGITUDE},
                    where, null, null, null, null);
            if (cursor != null) {
                List<TrackFileInfo> trackInfo = getTrackInfo(cursor);
                closeCursor(cursor);
                return trackInfo;
            }
        }catch (Exception ignored)
        {
        }
        return null;
    }

    public List<TrackFileInfo> fetchTracksByDate(long startTime, long endTime)
    {
        try{
            String where = "";
            // If either time is 0, no filter is applied and every row is returned. Otherwise both
            // bounds are epoch milliseconds compared inclusively with the stored start date.
            if (startTime != 0 && endTime != 0) {
                where = KEY_STARTDATE + " BETWEEN " + startTime + " AND " + endTime;
            }
            Cursor cursor = database.query(DATABASE_TABLE, new String[]{KEY_TRACKNAME, KEY_FILENAME, KEY_SUBFOLDER, KEY_STARTDATE,
                            KEY_ENDDATE, KEY_DISTANCE, KEY_HEIGHTGAINED,KEY_HEIGHTLOST,KEY_HEIGHTTYPE,KEY_DATECHECKED,KEY_STARTLATITUDE,KEY_STARTLONGITUDE,KEY_ENDLATITUDE,KEY_ENDLONGITUDE},
                    where, null, null, null, null);
            if (cursor != null) {
                List<TrackFileInfo> trackInfo = getTrackInfo(cursor);
                closeCursor(cursor);
                return trackInfo;
            }
        }catch (Exception ignored)
        {
        }
        return null;
    }

    public List<String> fetchTrackNamesByStartPoint(double latitude, double longitude, double requiredDistance)
    {
        List<String> foundTracks = new ArrayList<>();
        // Passing null dates fetches every cached track before filtering by distance.
        List<TrackFileInfo> trackFileInfos = fetchTracksByStartPoint(latitude,longitude,null,null, requiredDistance);
        for (TrackFileInfo trackFileInfo : trackFileInfos)
            foundTracks.add(trackFileInfo.toString());
        return foundTracks;
    }
    public List<TrackFileInfo> fetchTracksByStartPoint(double latitude, double longitude, double requiredDistance)
    {
        return fetchTracksByStartPoint(latitude, longitude, null,null, requiredDistance);
    }

    public List<TrackFileInfo> fetchTracksByStartPoint(double latitude, double longitude, Calendar startDate, Calendar endDate, double requiredDistance)
    {
        List<TrackFileInfo> foundTracks = new ArrayList<>();
        List<TrackFileInfo> trackFileInfos = fetchAllTrackInfos(startDate,endDate);
        for (TrackFileInfo trackFileInfo : trackFileInfos) {
            // A track matches if its start or its end is within requiredDistance, which must be in
            // the unit that Tools.calcDistance returns. Every candidate row is loaded and tested
            // in memory.
            if (Tools.calcDistance(latitude, longitude, trackFileInfo.startLatitude, trackFileInfo.startLongitude) <= requiredDistance ||
                    Tools.calcDistance(latitude, longitude, trackFileInfo.endLatitude, trackFileInfo.endLongitude) <= requiredDistance)
                foundTracks.add(trackFileInfo);
        }
        return foundTracks;
    }

    /**
     * Builds a cache record from the file. Returns null when the file cannot be read or its start
     * time is not after the epoch. As a side effect, a time zone found for the first point of a
     * file that carries none is written back into the track file.
     */
    public TrackFileInfo createTrackFileInfo(TrackFile trackFile){
        TrackFileInfo trackFileInfo = null;
        TrackInfo selectedTrack = GpxRoutines.readGpxTrackFile(trackFile);
        if (selectedTrack != null) {
            // A start time at or before the epoch means the file has no usable times, and null is
            // returned.
            if (selectedTrack.startTime().getTime()>0) {
                // readGpxTrackFile has already shifted the times of a file that carries its zone
                boolean zoneInFile = !selectedTrack.timeZone().isEmpty() && !selectedTrack.timeZone().equals("+00:00");
                if (!zoneInFile && selectedTrack.trackPoints() != null && !selectedTrack.trackPoints().isEmpty()) {
                    // The empty provider does not matter; this Location only carries the first
                    // point's coordinates to the online lookup.
                    Location location = new Location("");
                    location.setLatitude(selectedTrack.trackPoints().get(0).latLng().getLat());
                    location.setLongitude(selectedTrack.trackPoints().get(0).latLng().getLng());
                    LatLng firstPoint = new LatLng(selectedTrack.trackPoints().get(0).latLng().getLat(), selectedTrack.trackPoints().get(0).latLng().getLng());
                    // The first point is converted to OSGB36 before the grid reference is taken;
                    // an empty ten-figure reference marks a point outside the grid.
                    firstPoint.toOSGB36();
                    OSRef osRef = firstPoint.toOSRef();
                    String osGridRef = osRef.toTenFigureString();
                    // Outside the OS grid the time zone is looked up online; inside it, UK time is assumed
                    if (osGridRef.isEmpty()) {
                        // The lookup returns an empty string on any failure, and then the file is
                        // left untouched.
                        String timeZone = getTimeZone(location,selectedTrack.trackPoints().get(0).pointTime());
                        if (!timeZone.isEmpty()) {
                            selectedTrack.setTimeZone(timeZone);
                            // Rewrites the track file with the zone found. Because timeZone
                            // returns an empty string for a zero offset, a zero zone is never
                            // written.
                            GpxRoutines.writeTrack(selectedTrack);
                        }
                    } else {
                        // Uses the Europe/London offset at the first point's time: "+01:00" in
                        // summer time, and an empty string in winter, when nothing is written.
                        String timeZone = getTimeZone(selectedTrack.trackPoints().get(0).pointTime());
                        if (!timeZone.isEmpty()) {
                            selectedTrack.setTimeZone(timeZone);
                            GpxRoutines.writeTrack(selectedTrack);
                        }
                    }
                }

                // Smoothing runs only when the preference selects it and the smoothing amount is
                // non-zero. If cloning fails, the unsmoothed track is kept.
                if (AppPreferences.gpsElevationType().equals(Constants.elevation_Smoothed)) {
                    if (AppPreferences.gpsElevationSmoothing() != 0) {
                        TrackInfo smoothedTrack = GpxRoutines.smoothTrack(selectedTrack, AppPreferences.gpsElevationSmoothing());
                        try {
                            selectedTrack = (TrackInfo) smoothedTrack.clone();
                        } catch (CloneNotSupportedException ignored) {
                        }
                    }
                }
                // These are the file's own heights; in Lidar mode they are replaced by the effort
                // figures when effort is available.
                Distance heightGained = new Distance(selectedTrack.heightGained());
                Distance heightLost = new Distance(selectedTrack.heightLost());
                if (AppPreferences.gpsElevationType().equals(Constants.elevation_Lidar)) {
                    // Graph points are built from the track points only if the reader left them
                    // empty, and effort needs more than one graph point.
                    if (selectedTrack.graphPoints.isEmpty()) {
                        TrackData trackData = new TrackData();
                        selectedTrack.graphPoints = trackData.getTrackData(selectedTrack.trackPoints());
                        if (selectedTrack.graphPoints.size() > 1) {
                            if (selectedTrack.effort == null)
                                selectedTrack.effort = elevations.calcEffort(selectedTrack.graphPoints);
                        }
                    }
                    if (selectedTrack.effort != null) {
                        heightGained = new Distance(selectedTrack.effort.heightGained);
                        // The sign of effort.heightLost is flipped before it is stored.
                        heightLost = new Distance(-selectedTrack.effort.heightLost);
                    }
                }
                if (selectedTrack.startTime() != null && selectedTrack.endTime() != null) {
                    // Times are shifted only when the zone was found above and is non-zero. Note
                    // that timeZone() returns "" rather than "+00:00" for zero.
                    if (!zoneInFile && !selectedTrack.timeZone().isEmpty() && !selectedTrack.timeZone().equals("+00:00")) {
                        selectedTrack.setStartTime(GlobalRoutines.offsetDate(selectedTrack.startTime(), selectedTrack.timeZone()));
                        selectedTrack.setEndTime(GlobalRoutines.offsetDate(selectedTrack.endTime(), selectedTrack.timeZone()));
                    }

                    // Start and end coordinates come from the first and last track points. The
                    // check time is now, and the stored elevation type records which preference
                    // the heights were taken under.
                    trackFileInfo = new TrackFileInfo(selectedTrack.name(), selectedTrack.trackFile.filePath, selectedTrack.trackFile.folderName,
                            selectedTrack.startTime(), selectedTrack.endTime(), selectedTrack.distance(), heightGained.metres.value, heightLost.metres.value, AppPreferences.gpsElevationType(), new Date(),
                            selectedTrack.trackPoints().get(0).latLng().getLat(), selectedTrack.trackPoints().get(0).latLng().getLng(),
                            selectedTrack.trackPoints().get(selectedTrack.trackPoints().size() - 1).latLng().getLat(), selectedTrack.trackPoints().get(selectedTrack.trackPoints().size() - 1).latLng().getLng());
                }else
                    GlobalRoutines.writeLog("Problem with "+trackFile.trackName+" "+trackFile.filePath);
            }
        }
        return trackFileInfo;
    }

    private static String getTimeZone(Location location, Date date)
    {
        // US symbols keep the decimal point as "." on any device locale; five decimals turn
        // 48.8566 into "48.85660".
        DecimalFormat fiveDigits = new DecimalFormat("0.00000", new DecimalFormatSymbols(Locale.US));

        String reqdValue="";
        HttpURLConnection urlConnection = null;

        try {
            String urlString = "https://dev.virtualearth.net/REST/v1/timezone/"
                    + fiveDigits.format(location.getLatitude()) + "," + fiveDigits.format(location.getLongitude())
                    + "?output=json" + "&key=" + "YOUR_BING_MAPS_KEY";

            URL url = new URL(urlString);
            // A blocking network request. Android throws on the main thread, and that exception is
            // caught below like any other, giving an empty string.
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();

            // Takes ianaTimeZoneId from the first resource of the first resource set, then turns
            // it into an offset at the given date. Any missing key throws a JSONException, which
            // gives an empty string.
            JSONArray resourceSets = new JSONObject(result.toString()).getJSONArray("resourceSets");
            JSONArray resources = resourceSets.getJSONObject(0).getJSONArray("resources");
            reqdValue = resources.getJSONObject(0).getJSONObject("timeZone").getString("ianaTimeZoneId");
            reqdValue = timeZone(reqdValue,date);
        } catch (Exception ignored) {
        } finally {
            // Disconnects in finally, so the connection is released on both success and failure.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return reqdValue;
    }

    private static String getTimeZone(Date date)
    {
        // Points inside the OS grid are assumed to be on UK civil time.
        return timeZone("Europe/London",date);
    }
    public static String timeZone(String timeZoneName, Date date) {
        try {
            // TimeZone.getTimeZone falls back to GMT for an unknown ID, so an unrecognised name
            // gives an empty string, not an error.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName), Locale.getDefault());

            cal.setTime(date);
            // Standard offset plus daylight saving in force at that instant, in milliseconds.
            int millis = cal.get(Calendar.ZONE_OFFSET)
                    + cal.get(Calendar.DST_OFFSET);
            // For +5:30, 19800000 ms is 330 minutes, giving hours 5 and minutes 30, so "+05:30".
            // For -12600000 ms, -210 minutes divide toward zero to hours -3, and abs(-210) % 60
            // gives 30, so "-03:30".
            int hours = millis / (60 * 1000) / 60;
            int minutes = Math.abs(millis / (60 * 1000)) % 60;
            // A zero offset returns an empty string rather than "+00:00", and callers treat that
            // as no zone to apply or write.
            if (hours == 0 && minutes == 0)
                return "";
            // The hours pattern always prints a sign. The minutes pattern uses the same digits for
            // negatives, so the minutes never carry a sign.
            DecimalFormat hoursFormat = new DecimalFormat("+00;-00", new DecimalFormatSymbols(Locale.US));
            DecimalFormat minutesFormat = new DecimalFormat("00;00", new DecimalFormatSymbols(Locale.US));

            return hoursFormat.format(hours)+":"+minutesFormat.format(minutes);
        }catch (Exception ignored)
        {
            return "";
        }

    }
}
