/*
 * Keeps the app's settings and saved state in one private SharedPreferences file, with a static
 * cache field for each value. Each getter checks its field against an unloaded marker, loads the
 * stored value on first use, and applies a default when nothing is stored. Many getters pass the
 * loaded value through their setter, so the first read also writes it back, default included.
 * Setters commit synchronously and then update the cache. Some numeric settings are held as
 * strings and parsed on read, and updatePreferences converts those keys from int or float form
 * into strings.
 */
package brabenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import brabenix.gpxRoutines.TrackFile;
import brabenix.qct.helpers.PointD;
import brabenix.tracklog.R;

public class AppPreferences {
    /**
     * Name of the private preferences file; all reads and writes in this class go to this one
     * file.
     */
    public static final String APP_SHARED_PREFS = "brabenix.tracklog_preferences";
    /**
     * Fetched when the class is first initialised; setSharedPreferences fetches it again if it is
     * ever null.
     */
    private static SharedPreferences appSharedPrefs = BaseApplication.getAppContext()
            .getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
    /**
     * Shared by all setters and the replace helpers. Each write takes a fresh editor from edit()
     * and commits it at once, so no pending edits carry over between writes.
     */
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Used to look up keys that are defined as string resources; the other keys in this class are
     * literal strings.
     */
    private static final Resources resources = BaseApplication.getAppContext().getResources();

    // cached values; -9999 (or null) means "not yet loaded from the shared preferences"
    private static String LiveTrackName = null;
    private static String LastTrackCreated = null;
    private static int MinBattery = -9999;
    private static String DistanceUnits = null;
    private static String HeightUnits = null;
    private static String TrackDir = null;
    private static Uri TrackDirUri = null;
    private static int GpsMinDistance = -9999;
    private static int AgpsRefreshTime = -9999;
    private static Date BatteryStartTime;
    private static int BatteryStartLevel = -9999;
    private static int CurrentBatteryLevel = -9999;
    private static int CurrentBatteryVoltage = -9999;
    private static int CurrentBatteryTemp = -9999;
    private static String CurrentBatteryStatus = null;
    private static Date LastAgpsRefreshTime;
    private static String TrackColour = null;
    private static double TrackWidth = -9999.0;
    private static int TrackOpacity = -9999;
    private static int RestartInterval = -9999;
    private static Uri SelectedTrackUri = null;
    private static String SelectedTrackName;
    private static String SelectedTrackFilePath;
    private static String MapsDir = null;
    private static Uri MapsDirUri = null;
    private static float GoogleZoom = -9999.0F;
    private static String CurrentMap = null;
    private static String LatestMap = null;
    private static double MapLat = -9999.0;
    private static double MapLng = -9999.0;
    private static int GoogleMapType = -9999;
    private static int LocalMapType = -9999;
    private static String GpsElevationType = null;
    private static int GpsElevationSmoothing = -9999;
    private static int ArchiveWindow = -9999;
    private static int QctDisplayTileSize = -9999;
    private static int JpgDisplayTileSize = -9999;
    /**
     * Unlike the other caches, 0 marks this one as unloaded, so a stored value of 0 is reread and
     * rewritten on every trackCacheVer call.
     */
    private static int TrackCacheVer = 0;
    private static int UpgradeLevel = -9999;
    private static int GraphDateType = -9999;
    private static int GraphDataType = -9999;
    private static int BackupWindow = -9999;
    private static String TrackSubFolder;
    /**
     * This field and the next are reassigned on every call to their getters before being returned,
     * so their initial values are never returned.
     */
    private static boolean DeleteTrackOnExit = false;
    private static boolean TrackIsPaused = false;
    private static long TrackPausedMillis = -9999L;
    private static long TrackPauseTime = -9999L;
    private static String TracksSearch;
    private static boolean UseActivityTransition = true;
    private static int LatestActivityTransition = -9999;
    private static double OverspeedSpeed = -9999.0;
    /**
     * Null until tabOrder or setTabOrder fills it with five tab positions.
     */
    private static ArrayList<Integer> TabOrder = null;
    private static int NotificationInterval = -9999;

    /**
     * Called at the start of each accessor so that appSharedPrefs is non-null before it is used.
     */
    private static void setSharedPreferences() {
        if (appSharedPrefs == null) {
            appSharedPrefs = BaseApplication.getAppContext()
                    .getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns an empty string when the key is absent. A key holding a non-string value makes
     * getString throw ClassCastException, which is not caught here.
     */
    public static String getAppPreference(String key) {
        setSharedPreferences();

        if (!appSharedPrefs.contains(key)) {
            return ("");
        } else {
            return (appSharedPrefs.getString(key, ""));
        }
    }

    /**
     * Commits synchronously. value must be non-null because isEmpty is called on it.
     */
    private static void setAppPreference(String key, String value) {
        setSharedPreferences();
        // Skip writing an empty string if there is no current value
        if (value.isEmpty() && !appSharedPrefs.contains(key)) {
            return;
        }

        // Example: writing "" to an absent key stores nothing, so the getter still finds the key
        // absent and applies its default. Writing "" to a key that is present stores the empty
        // string.
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /**
     * Returns -9999 both for an absent key and for a key holding a non-int value, because getInt
     * then throws ClassCastException. Callers therefore treat -9999 as unset.
     */
    private static int getAppPrefInt(String key) {
        setSharedPreferences();

        int value;
        if (!appSharedPrefs.contains(key)) {
            return (-9999);
        }
        try {
            value = appSharedPrefs.getInt(key, -9999);
        } catch (Exception e) {
            return -9999;
        }
        return value;
    }

    /**
     * Returns defaultValue for an absent key, but a value of the wrong type still gives -9999.
     */
    private static int getAppPrefInt(String key, int defaultValue) {
        setSharedPreferences();

        int value;
        if (!appSharedPrefs.contains(key)) {
            return defaultValue;
        }
        try {
            value = appSharedPrefs.getInt(key, defaultValue);
        } catch (Exception e) {
            return -9999;
        }
        return value;
    }

    private static void setAppPrefInt(String key, int value) {
        setSharedPreferences();

        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    /**
     * Doubles are stored as floats, so this reads with getFloat to match setAppPrefDouble and
     * widens the result. Example: a stored 51.5 comes back exactly, but 0.1 comes back as
     * 0.10000000149011612.
     */
    private static double getAppPrefDouble(String key) {
        setSharedPreferences();

        float value;
        if (!appSharedPrefs.contains(key)) {
            return (-9999.0);
        }
        try {
            value = appSharedPrefs.getFloat(key, -9999.0F);
        } catch (Exception e) {
            return -9999.0;
        }
        return value;
    }

    /**
     * Narrows to float before storing, so precision beyond float is lost in the file.
     */
    private static void setAppPrefDouble(String key, double value) {
        setSharedPreferences();

        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(key, (float) value);
        prefsEditor.commit();
    }

    /**
     * Gives -9999L for an absent key or for one holding a non-long value.
     */
    private static long getAppPrefLong(String key) {
        setSharedPreferences();

        long value;
        if (!appSharedPrefs.contains(key)) {
            return (-9999L);
        }
        try {
            value = appSharedPrefs.getLong(key, -9999L);
        } catch (Exception e) {
            return -9999L;
        }
        return value;
    }

    private static void setAppPrefLong(String key, long value) {
        setSharedPreferences();

        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }

    /**
     * Same contract as getAppPrefInt, returning -9999.0F for an absent key or a key of the wrong
     * type.
     */
    private static float getAppPrefFloat(String key) {
        setSharedPreferences();

        float value;
        if (!appSharedPrefs.contains(key)) {
            return (-9999.0F);
        }
        try {
            value = appSharedPrefs.getFloat(key, -9999.0F);
        } catch (Exception e) {
            return -9999.0F;
        }
        return value;
    }

    private static void setAppPrefFloat(String key, float value) {
        setSharedPreferences();

        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(key, value);
        prefsEditor.commit();
    }

    /**
     * Absent keys and keys of the wrong type both read as false.
     */
    private static boolean getAppPrefBool(String key) {
        setSharedPreferences();

        boolean value;
        if (!appSharedPrefs.contains(key)) {
            return (false);
        }
        try {
            value = appSharedPrefs.getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
        return value;
    }

    /**
     * Public form with a caller-supplied default for an absent key; a type mismatch gives false
     * whatever defaultValue is.
     */
    public static boolean getAppPrefBool(String key, Boolean defaultValue) {
        setSharedPreferences();

        boolean value;
        if (!appSharedPrefs.contains(key)) {
            return (defaultValue);
        }
        try {
            value = appSharedPrefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return false;
        }
        return value;
    }

    private static void setAppPrefBool(String key, boolean value) {
        setSharedPreferences();

        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    // following methods use and set the above static data
    public static void setMinBattery(int value) {
        // -9999 means no value, so the default of 10 is used. The value is stored as a string.
        if (value == -9999) {
            value = 10;
        }
        setAppPreference(resources.getString(R.string.pref_minBattery), String.valueOf(value));
        MinBattery = value;
    }

    /**
     * On first use this reads the stored string. An absent or empty value stores and caches 10;
     * otherwise the string is parsed and written back. A non-numeric string makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int minBattery() {
        if (MinBattery == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_minBattery));
            if (strValue == null || strValue.isEmpty()) {
                setMinBattery(-9999);
            } else {
                setMinBattery(Integer.parseInt(strValue));
            }
        }
        return MinBattery;
    }

    /**
     * Clears only the cache, so the next minBattery call rereads the file after the stored string
     * has been changed without going through setMinBattery.
     */
    public static void refreshMinBattery() {
        MinBattery = -9999;
    }

    public static void setTrackCacheVer(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("trackCacheVer", value);
        TrackCacheVer = value;
    }

    public static int trackCacheVer() {
        // 0 doubles as the unloaded marker here. For an absent key, getAppPrefInt gives -9999,
        // which the setter stores as 0, so the cache stays at 0 and the next call repeats the read
        // and the write.
        if (TrackCacheVer == 0) {
            setTrackCacheVer(getAppPrefInt("trackCacheVer"));
        }
        return TrackCacheVer;
    }

    public static void setUpgradeLevel(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt(resources.getString(R.string.pref_upgradeLevel), value);
        UpgradeLevel = value;
    }

    public static int upgradeLevel() {
        // For an absent key this reads -9999, which setUpgradeLevel stores as 0. After that the
        // cache holds 0, and no further read occurs.
        if (UpgradeLevel == -9999) {
            setUpgradeLevel(getAppPrefInt(resources.getString(R.string.pref_upgradeLevel)));
        }
        return UpgradeLevel;
    }

    public static void setNotificationInterval(String value) {
        // Null becomes "60". The string is stored as given before it is parsed, so a non-numeric
        // value reaches the file before parseInt throws NumberFormatException.
        if (value == null) {
            value = "60";
        }
        setAppPreference(resources.getString(R.string.pref_notificationInterval), value);
        NotificationInterval = Integer.parseInt(value);
    }

    public static int getNotificationInterval() {
        if (NotificationInterval == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_notificationInterval));
            // A missing or empty stored string goes to the null branch of the setter, so the
            // default of 60 is both stored and cached.
            if (strValue == null || strValue.isEmpty()) {
                setNotificationInterval(null);
            } else {
                setNotificationInterval(strValue);
            }
        }
        return NotificationInterval;
    }

    public static void refreshNotificationInterval() {
        NotificationInterval = -9999;
    }

    public static void setBackupWindow(int value) {
        if (value == -9999) {
            value = 1;
        }
        setAppPrefInt("backupWindow", value);
        BackupWindow = value;
    }

    public static int backupWindow() {
        // For an absent key this reads -9999, which the setter stores as 1.
        if (BackupWindow == -9999) {
            setBackupWindow(getAppPrefInt("backupWindow"));
        }
        return BackupWindow;
    }

    public static void setGraphDataType(int value) {
        if (value == -9999) {
            value = 1;
        }
        setAppPrefInt("graphDataType", value);
        GraphDataType = value;
    }

    public static int graphDataType() {
        // For an absent key this reads -9999, which the setter stores as 1.
        if (GraphDataType == -9999) {
            setGraphDataType(getAppPrefInt("graphDataType"));
        }
        return GraphDataType;
    }

    public static void setGraphDateType(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("graphDateType", value);
        GraphDateType = value;
    }

    public static int graphDateType() {
        // For an absent key this reads -9999, which the setter stores as 0.
        if (GraphDateType == -9999) {
            setGraphDateType(getAppPrefInt("graphDateType"));
        }
        return GraphDateType;
    }

    public static void setDistanceUnits(String value) {
        // value must be non-null; an empty string becomes "Miles".
        if (value.isEmpty()) {
            value = "Miles";
        }
        setAppPreference(resources.getString(R.string.pref_distanceUnits), value);
        DistanceUnits = value;
    }

    public static String distanceUnits() {
        if (DistanceUnits == null) {
            // Loads through the setter, so an absent key stores and caches "Miles".
            setDistanceUnits(getAppPreference(resources.getString(R.string.pref_distanceUnits)));
        }
        return DistanceUnits;
    }

    public static void refreshDistanceUnits() {
        DistanceUnits = null;
    }

    public static boolean metricDistanceUnits() {
        // Compares case-sensitively with "Kilometres", so any other stored text counts as
        // non-metric.
        return (distanceUnits().equals("Kilometres"));
    }

    public static void toggleDistanceUnits() {
        // Loads the current units if needed and then stores the other unit. A value other than the
        // two known strings toggles to "Kilometres".
        if (metricDistanceUnits()) {
            setDistanceUnits("Miles");
        } else {
            setDistanceUnits("Kilometres");
        }
    }

    public static void setHeightUnits(String value) {
        // value must be non-null; an empty string becomes "Metres".
        if (value.isEmpty()) {
            value = "Metres";
        }
        setAppPreference(resources.getString(R.string.pref_heightUnits), value);
        HeightUnits = value;
    }

    public static String heightUnits() {
        if (HeightUnits == null) {
            setHeightUnits(getAppPreference(resources.getString(R.string.pref_heightUnits)));
        }
        return HeightUnits;
    }

    public static void refreshHeightUnits() {
        HeightUnits = null;
    }

    public static boolean metricHeightUnits() {
        // Only the exact string "Metres" counts as metric.
        return (heightUnits().equals("Metres"));
    }

    public static void toggleHeightUnits() {
        // From any value other than "Metres", the toggle sets "Metres".
        if (metricHeightUnits()) {
            setHeightUnits("Feet");
        } else {
            setHeightUnits("Metres");
        }
    }

    public static void setTrackDir(String value) {
        // On API 29 (Q) and below, an empty value defaults to a folder under external storage.
        // Above Q an empty value stays empty, and nothing is written if the key is absent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            File mRootSDCard = Environment.getExternalStorageDirectory();
            // save to SDCard by default
            if (value.isEmpty()) {
                value = mRootSDCard.getAbsolutePath() + "/MmTracker";
            }
        }

        // remove any trailing slashes
        if (value.endsWith("/")) {
            // Example: "/storage/emulated/0/MmTracker/" becomes "/storage/emulated/0/MmTracker".
            // Only one trailing slash is removed, so "a//" becomes "a/".
            value = value.substring(0, value.length() - 1);
        }

        setAppPreference("trackDir", value);
        TrackDir = value;
    }

    public static String trackDir() {
        if (TrackDir == null) {
            // Loads through setTrackDir, so the default and the slash trimming also apply to the
            // stored value, and the result is written back.
            setTrackDir(getAppPreference("trackDir"));
        }
        return TrackDir;
    }

    public static void setTrackDirUri(Uri value) {
        // Null is stored as an empty string, which trackDirUri reads back as null.
        String strValue = "";
        if (value != null)
            strValue = value.toString();
        setAppPreference("trackDirUri", strValue);
        TrackDirUri = value;
    }

    public static Uri trackDirUri() {
        // An absent or empty stored string leaves the cache null, so every call rereads the file
        // until a URI is stored.
        if (TrackDirUri == null) {
            String strValue = getAppPreference("trackDirUri");
            if (!strValue.isEmpty()) {
                TrackDirUri = Uri.parse(strValue);
            } else {
                TrackDirUri = null;
            }
        }
        return TrackDirUri;
    }

    public static void setGoogleZoom(float value) {
        // -9999 becomes zoom level 14.
        if (value == -9999.0F) {
            value = 14;
        }
        setAppPrefFloat("googleZoom", value);
        GoogleZoom = value;
    }

    public static float googleZoom() {
        if (GoogleZoom == -9999.0F) {
            // On first use this loads the stored float. An absent key gives -9999.0F, which
            // setGoogleZoom turns into 14 and stores.
            setGoogleZoom(getAppPrefFloat("googleZoom"));
        } else if (GoogleZoom < 5) {
            setAppPrefFloat("googleZoom", -9999.0F);
        }
        return GoogleZoom;
    }

    public static void setGpsMinDistance(int value) {
        // -9999 becomes the default of 10.
        if (value == -9999) {
            value = 10;
        }
        setAppPreference(resources.getString(R.string.pref_gpsMinDistance), String.valueOf(value));
        GpsMinDistance = value;
    }

    public static int gpsMinDistance() {
        // Same load-and-write-back path as minBattery, with a default of 10.
        if (GpsMinDistance == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_gpsMinDistance));
            if (strValue == null || strValue.isEmpty()) {
                setGpsMinDistance(-9999);
            } else {
                setGpsMinDistance(Integer.parseInt(strValue));
            }
        }
        return GpsMinDistance;
    }

    public static void refreshGpsMinDistance() {
        GpsMinDistance = -9999;
    }

    public static void setAgpsRefreshTime(int value) {
        // -9999 becomes the default of 48.
        if (value == -9999) {
            value = 48;
        }
        setAppPreference(resources.getString(R.string.pref_agpsRefreshTime), String.valueOf(value));
        AgpsRefreshTime = value;
    }

    public static int agpsRefreshTime() {
        // Same load-and-write-back path as minBattery, with a default of 48.
        if (AgpsRefreshTime == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_agpsRefreshTime));
            if (strValue == null || strValue.isEmpty()) {
                setAgpsRefreshTime(-9999);
            } else {
                setAgpsRefreshTime(Integer.parseInt(strValue));
            }
        }
        return AgpsRefreshTime;
    }

    public static void refreshAgpsRefreshTime() {
        AgpsRefreshTime = -9999;
    }

    public static void setBatteryStartTime(Date value) {
        // value must be non-null; it is stored as epoch milliseconds from getTime.
        setAppPrefLong("batteryStartTime", value.getTime());
        BatteryStartTime = value;
    }

    public static Date batteryStartTime() {
        // On the first call this rebuilds a Date from the stored milliseconds.
        if (BatteryStartTime == null) {
            Date dt = new Date();
            dt.setTime(getAppPrefLong("batteryStartTime"));
            BatteryStartTime = dt;
        }
        return BatteryStartTime;
    }

    public static void setLastAgpsRefreshTime(Date value) {
        // Stored as epoch milliseconds; lastAgpsRefreshTime maps an absent key to time 0.
        setAppPrefLong(resources.getString(R.string.pref_lastAgpsRefreshTime), value.getTime());
        LastAgpsRefreshTime = value;
    }

    /**
     * If nothing is stored, this gives the epoch (time 0), which callers take as never refreshed.
     */
    public static Date lastAgpsRefreshTime() {
        if (LastAgpsRefreshTime == null) {
            Date dt = new Date();
            long time = getAppPrefLong(resources.getString(R.string.pref_lastAgpsRefreshTime));
            dt.setTime(time == -9999L ? 0L : time);
            LastAgpsRefreshTime = dt;
        }
        return LastAgpsRefreshTime;
    }

    public static void setBatteryStartLevel(int value) {
        // -9999 is stored as 0.
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("batteryStartLevel", value);
        BatteryStartLevel = value;
    }

    public static int batteryStartLevel() {
        if (BatteryStartLevel == -9999) {
            // Reads the stored int directly rather than through the setter. With nothing stored it
            // returns -9999 and leaves the cache unloaded, so the next call reads again.
            BatteryStartLevel = getAppPrefInt("batteryStartLevel");
        }
        return BatteryStartLevel;
    }

    public static void setCurrentBatteryLevel(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("currentBatteryLevel", value);
        CurrentBatteryLevel = value;
    }

    public static int currentBatteryLevel() {
        if (CurrentBatteryLevel == -9999) {
            // Same direct read as batteryStartLevel; -9999 comes back when the key is absent.
            CurrentBatteryLevel = getAppPrefInt("currentBatteryLevel");
        }
        return CurrentBatteryLevel;
    }

    public static void setCurrentBatteryVoltage(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("currentBatteryVoltage", value);
        CurrentBatteryVoltage = value;
    }

    public static int currentBatteryVoltage() {
        if (CurrentBatteryVoltage == -9999) {
            // Same direct read as batteryStartLevel; -9999 comes back when the key is absent.
            CurrentBatteryVoltage = getAppPrefInt("currentBatteryVoltage");
        }
        return CurrentBatteryVoltage;
    }

    public static void setCurrentBatteryTemp(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("currentBatteryTemp", value);
        CurrentBatteryTemp = value;
    }

    public static int currentBatteryTemp() {
        if (CurrentBatteryTemp == -9999) {
            // Same direct read as batteryStartLevel; -9999 comes back when the key is absent.
            CurrentBatteryTemp = getAppPrefInt("currentBatteryTemp");
        }
        return CurrentBatteryTemp;
    }

    public static void setCurrentBatteryStatus(String value) {
        // value must be non-null because setAppPreference calls isEmpty on it.
        setAppPreference("currentBatteryStatus", value);
        CurrentBatteryStatus = value;
    }

    public static String currentBatteryStatus() {
        if (CurrentBatteryStatus == null) {
            // An absent key yields an empty string, which is cached, so later calls do not read
            // the file again.
            CurrentBatteryStatus = getAppPreference("currentBatteryStatus");
        }
        return CurrentBatteryStatus;
    }

    public static void setGpsElevationType(String value) {
        // An empty value becomes "2". The type is kept as a string and is not parsed here.
        if (value.isEmpty()) {
            value = "2";
        }
        setAppPreference(resources.getString(R.string.pref_gpsElevationType), value);
        GpsElevationType = value;
    }

    public static String gpsElevationType() {
        if (GpsElevationType == null) {
            setGpsElevationType(getAppPreference(resources.getString(R.string.pref_gpsElevationType)));
        }
        return GpsElevationType;
    }

    public static void refreshGpsElevationType() {
        GpsElevationType = null;
    }

    public static void setTrackColour(String value) {
        // value must be non-null; an empty value is replaced on the next trackColour call.
        setAppPreference("trackColour", value);
        TrackColour = value;
    }

    public static String trackColour() {
        if (TrackColour == null) {
            // An absent key caches an empty string, which the check below then replaces.
            TrackColour = getAppPreference("trackColour");
        }
        // This check runs on every call, not only the first, so a stored empty string is replaced
        // by "0000FF" and written.
        if (TrackColour.isEmpty()) {
            setTrackColour("0000FF");
        }
        return TrackColour;
    }

    public static void refreshTrackColour() {
        TrackColour = null;
    }

    public static void setTrackWidth(double value) {
        // DecimalFormat("#") writes no decimals and rounds half-even, so 4.6 stores "5" and 4.5
        // stores "4". The cache keeps the unrounded value until it is next reloaded.
        DecimalFormat df = new DecimalFormat("#");
        String strValue = df.format(value);
        setAppPreference(resources.getString(R.string.pref_trackWidth), strValue);
        TrackWidth = value;
    }

    public static double trackWidth() {
        if (TrackWidth == -9999.0) {
            String strValue = getAppPreference(resources.getString(R.string.pref_trackWidth));
            // An absent key leaves the cache at -9999, so the check below stores the default as
            // "4".
            if (!strValue.isEmpty()) {
                TrackWidth = Double.parseDouble(strValue);
            }
        }
        if (TrackWidth == -9999.0) {
            setTrackWidth(4);
        }
        return TrackWidth;
    }

    public static void refreshTrackWidth() {
        TrackWidth = -9999.0;
    }

    public static void setTrackOpacity(int value) {
        // -9999 becomes the default of 40.
        if (value == -9999) {
            value = 40;
        }
        setAppPreference(resources.getString(R.string.pref_trackOpacity), String.valueOf(value));
        TrackOpacity = value;
    }

    public static int trackOpacity() {
        // Same load-and-write-back path as minBattery, with a default of 40.
        if (TrackOpacity == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_trackOpacity));
            if (strValue == null || strValue.isEmpty()) {
                setTrackOpacity(-9999);
            } else {
                setTrackOpacity(Integer.parseInt(strValue));
            }
        }
        return TrackOpacity;
    }

    public static void refreshTrackOpacity() {
        TrackOpacity = -9999;
    }

    public static void setRestartInterval(int value) {
        // -9999 becomes the default of 5.
        if (value == -9999) {
            value = 5;
        }
        setAppPreference(resources.getString(R.string.pref_restartInterval), String.valueOf(value));
        RestartInterval = value;
    }

    public static int restartInterval() {
        // Same load-and-write-back path as minBattery, with a default of 5.
        if (RestartInterval == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_restartInterval));
            if (strValue == null || strValue.isEmpty()) {
                setRestartInterval(-9999);
            } else {
                setRestartInterval(Integer.parseInt(strValue));
            }
        }
        return RestartInterval;
    }

    public static void refreshRestartInterval() {
        RestartInterval = -9999;
    }

    public static void setGoogleMapType(int value) {
        // Passing -9999 stores 0, but googleMapType uses 1 when nothing is stored.
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("googleMapType", value);
        GoogleMapType = value;
    }

    public static int googleMapType() {
        if (GoogleMapType == -9999) {
            GoogleMapType = getAppPrefInt("googleMapType");
        }
        // Example: with no stored key, getAppPrefInt gives -9999, so setGoogleMapType(1) stores
        // and caches 1.
        if (GoogleMapType == -9999) {
            setGoogleMapType(1);
        }
        return GoogleMapType;
    }

    public static void setLocalMapType(int value) {
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt("localMapType", value);
        LocalMapType = value;
    }

    public static int localMapType() {
        if (LocalMapType == -9999) {
            LocalMapType = getAppPrefInt("localMapType");
        }
        // Same as googleMapType, with a default of 0 when nothing is stored.
        if (LocalMapType == -9999) {
            setLocalMapType(0);
        }
        return LocalMapType;
    }

    public static void setSelectedTrackName(String value) {
        // value must be non-null because setAppPreference calls isEmpty on it.
        setAppPreference("selectedTrackName", value);
        SelectedTrackName = value;
    }

    public static String selectedTrackName() {
        if (SelectedTrackName == null) {
            // An absent key caches an empty string, so later calls skip the file.
            SelectedTrackName = getAppPreference("selectedTrackName");
        }
        return SelectedTrackName;
    }

    public static void setSelectedTrackFilePath(String value) {
        // value must be non-null because setAppPreference calls isEmpty on it.
        setAppPreference("selectedTrackFilePath", value);
        SelectedTrackFilePath = value;
    }

    public static String selectedTrackFilePath() {
        if (SelectedTrackFilePath == null) {
            SelectedTrackFilePath = getAppPreference("selectedTrackFilePath");
        }
        return SelectedTrackFilePath;
    }

    public static void setSelectedTrackUri(Uri value) {
        // Null is stored as an empty string, which selectedTrackUri reads back as null.
        String strValue = "";
        if (value != null) {
            strValue = value.toString();
        }
        setAppPreference("selectedTrackUri", strValue);
        SelectedTrackUri = value;
    }

    public static Uri selectedTrackUri() {
        // An absent or empty stored string leaves the cache null, so every call rereads the file
        // until a URI is stored.
        if (SelectedTrackUri == null) {
            String strValue = getAppPreference("selectedTrackUri");
            if (!strValue.isEmpty()) {
                SelectedTrackUri = Uri.parse(strValue);
            } else {
                SelectedTrackUri = null;
            }
        }
        return SelectedTrackUri;
    }

    public static TrackFile selectedTrackFile() {
        // Builds a new TrackFile on each call from the three cached selections, loading any that
        // are not yet read. An unset URI is passed as null.
        return new TrackFile(selectedTrackName(), selectedTrackFilePath(), selectedTrackUri());
    }

    public static void setMapsDir(String value) {
        // An empty value defaults to a folder under external storage only on API 29 (Q) and below.
        if (value.isEmpty()) {
            // save files to External by default
            File mRootSDCard = Environment.getExternalStorageDirectory();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                value = mRootSDCard.getAbsolutePath() + "/trackLog";
            } else {
                value = "";
            }
        }
        setAppPreference("mapsDir", value);
        MapsDir = value;
    }

    public static String mapsDir() {
        if (MapsDir == null) {
            // Loads through setMapsDir, so the API-dependent default applies and is written back.
            setMapsDir(getAppPreference("mapsDir"));
        }
        return MapsDir;
    }

    public static void setMapsDirUri(Uri value) {
        // Null is stored as an empty string, which mapsDirUri reads back as null.
        String strValue = "";
        if (value != null) {
            strValue = value.toString();
        }
        setAppPreference("mapsDirUri", strValue);
        MapsDirUri = value;
    }

    public static Uri mapsDirUri() {
        // An absent or empty stored string leaves the cache null, so every call rereads the file.
        if (MapsDirUri == null) {
            String strValue = getAppPreference("mapsDirUri");
            if (!strValue.isEmpty()) {
                MapsDirUri = Uri.parse(strValue);
            } else {
                MapsDirUri = null;
            }
        }
        return MapsDirUri;
    }

    public static void setCurrentMap(String value) {
        if (value.isEmpty()) {
            value = "";
        }
        setAppPreference("currentMap", value);
        CurrentMap = value;
    }

    public static String currentMap() {
        if (CurrentMap == null) {
            // Loads through the setter, so an absent key caches an empty string, and
            // setAppPreference writes nothing for it.
            setCurrentMap(getAppPreference("currentMap"));
        }
        return CurrentMap;
    }

    public static void setLatestMap(String value) {
        if (value.isEmpty()) {
            value = "";
        }
        setAppPreference("latestMap", value);
        LatestMap = value;
    }

    public static String latestMap() {
        if (LatestMap == null) {
            // Loads through the setter, so an absent key caches an empty string, and
            // setAppPreference writes nothing for it.
            setLatestMap(getAppPreference("latestMap"));
        }
        return LatestMap;
    }

    public static void setGpsElevationSmoothing(int value) {
        // -9999 becomes the default of 150.
        if (value == -9999) {
            value = 150;
        }
        setAppPreference(resources.getString(R.string.pref_gpsElevationSmoothing), String.valueOf(value));
        GpsElevationSmoothing = value;
    }

    public static int gpsElevationSmoothing() {
        // Same load-and-write-back path as minBattery, with a default of 150.
        if (GpsElevationSmoothing == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_gpsElevationSmoothing));
            if (strValue == null || strValue.isEmpty()) {
                setGpsElevationSmoothing(-9999);
            } else {
                setGpsElevationSmoothing(Integer.parseInt(strValue));
            }
        }
        return GpsElevationSmoothing;
    }

    public static void refreshGpsElevationSmoothing() {
        GpsElevationSmoothing = -9999;
    }

    public static void setArchiveWindow(int value) {
        // -9999 becomes the default of 30.
        if (value == -9999) {
            value = 30;
        }
        setAppPreference(resources.getString(R.string.pref_archiveWindow), String.valueOf(value));
        ArchiveWindow = value;
    }

    public static int archiveWindow() {
        // Same load-and-write-back path as minBattery, with a default of 30.
        if (ArchiveWindow == -9999) {
            String strValue = getAppPreference(resources.getString(R.string.pref_archiveWindow));
            if (strValue == null || strValue.isEmpty()) {
                setArchiveWindow(-9999);
            } else {
                setArchiveWindow(Integer.parseInt(strValue));
            }
        }
        return ArchiveWindow;
    }

    public static void refreshArchiveWindow() {
        ArchiveWindow = -9999;
    }

    public static void setQctDisplayTileSize(int value) {
        // -9999 becomes 64.
        if (value == -9999) {
            value = 64;
        }
        setAppPrefInt("qctDisplayTileSize", value);
        QctDisplayTileSize = value;
    }

    public static int qctDisplayTileSize() {
        // For an absent key this reads -9999, which the setter stores as 64.
        if (QctDisplayTileSize == -9999) {
            setQctDisplayTileSize(getAppPrefInt("qctDisplayTileSize"));
        }
        return QctDisplayTileSize;
    }

    public static void setJpgDisplayTileSize(int value) {
        // -9999 becomes 256.
        if (value == -9999) {
            value = 256;
        }
        setAppPrefInt("jpgDisplayTileSize", value);
        JpgDisplayTileSize = value;
    }

    public static int jpgDisplayTileSize() {
        // For an absent key this reads -9999, which the setter stores as 256.
        if (JpgDisplayTileSize == -9999) {
            setJpgDisplayTileSize(getAppPrefInt("jpgDisplayTileSize"));
        }
        return JpgDisplayTileSize;
    }

    public static void setMapLoc(PointD currentLoc) {
        // Each coordinate is cached as a double but stored through setAppPrefDouble, which narrows
        // it to float. A latitude near 51 can therefore shift by up to about 0.000002 degrees
        // after a reload.
        MapLat = currentLoc.lat;
        setAppPrefDouble("mapLat", currentLoc.lat);
        MapLng = currentLoc.lng;
        setAppPrefDouble("mapLng", currentLoc.lng);
    }

    public static PointD getMapLoc() {
        double lat;
        double lng;
        // Each coordinate is loaded separately. An absent key yields -9999, which becomes 0, so
        // with nothing stored the result is 0,0.
        if (MapLat == -9999.0) {
            MapLat = getAppPrefDouble("mapLat");
            if (MapLat == -9999.0) {
                MapLat = 0;
            }
        }
        lat = MapLat;
        if (MapLng == -9999.0) {
            MapLng = getAppPrefDouble("mapLng");
            if (MapLng == -9999.0) {
                MapLng = 0;
            }
        }
        lng = MapLng;
        // The PointD is built with lng as the first argument and lat as the second.
        return new PointD(lng, lat);
    }

    public static void setTrackSubFolder(String value) {
        setAppPreference("trackSubFolder", value);
        TrackSubFolder = value;
    }

    public static String trackSubFolder() {
        if (TrackSubFolder == null) {
            // An absent key caches an empty string.
            TrackSubFolder = getAppPreference("trackSubFolder");
        }
        return TrackSubFolder;
    }

    public static boolean deleteTrackOnExit() {
        // Reads the file on every call, with false as the default. The field is updated but never
        // used as a cache.
        DeleteTrackOnExit = getAppPrefBool(resources.getString(R.string.pref_deleteTrackOnExit), false);
        return DeleteTrackOnExit;
    }

    public static void setTrackIsPaused(Boolean value) {
        // The Boolean is unboxed, so a null value throws NullPointerException.
        setAppPrefBool("trackIsPaused", value);
        TrackIsPaused = value;
    }

    public static Boolean trackIsPaused() {
        // Rereads the file on every call; an absent key or one of the wrong type gives false.
        TrackIsPaused = getAppPrefBool("trackIsPaused");
        return TrackIsPaused;
    }

    public static boolean useActivityTransition() {
        // Rereads the file on every call and gives false when the key is absent, even though the
        // field starts as true.
        UseActivityTransition =
                getAppPrefBool(resources.getString(R.string.pref_useActivityTransition), false);
        return UseActivityTransition;
    }

    public static void setTrackPausedMillis(long value) {
        setAppPrefLong("trackPausedMillis", value);
        TrackPausedMillis = value;
    }

    public static long trackPausedMillis() {
        // -9999L marks the value as unloaded. An absent key returns -9999L and leaves the cache
        // unloaded.
        if (TrackPausedMillis == -9999L) {
            TrackPausedMillis = getAppPrefLong("trackPausedMillis");
        }
        return TrackPausedMillis;
    }

    public static void setTrackPauseTime(long value) {
        setAppPrefLong("trackPauseTime", value);
        TrackPauseTime = value;
    }

    public static long trackPauseTime() {
        // -9999L marks the value as unloaded. An absent key returns -9999L and leaves the cache
        // unloaded.
        if (TrackPauseTime == -9999L) {
            TrackPauseTime = getAppPrefLong("trackPauseTime");
        }
        return TrackPauseTime;
    }

    public static void setLiveTrackName(String value) {
        setAppPreference("liveTrackName", value);
        LiveTrackName = value;
    }

    public static String liveTrackName() {
        if (LiveTrackName == null) {
            // An absent key caches an empty string.
            LiveTrackName = getAppPreference("liveTrackName");
        }
        return LiveTrackName;
    }

    public static void setLastTrackCreated(String value) {
        setAppPreference(resources.getString(R.string.pref_lastTrackCreated), value);
        LastTrackCreated = value;
    }

    public static String lastTrackCreated() {
        if (LastTrackCreated == null) {
            // An absent key caches an empty string.
            LastTrackCreated = getAppPreference(resources.getString(R.string.pref_lastTrackCreated));
        }
        return LastTrackCreated;
    }

    public static void setTracksSearch(String value) {
        setAppPreference("tracksSearch", value);
        TracksSearch = value;
    }

    public static String tracksSearch() {
        if (TracksSearch == null) {
            // An absent key caches an empty string.
            TracksSearch = getAppPreference("tracksSearch");
        }
        return TracksSearch;
    }

    public static void setLatestActivityTransition(int value) {
        // -9999 is stored as 0.
        if (value == -9999) {
            value = 0;
        }
        setAppPrefInt(resources.getString(R.string.pref_latestActivityTransition), value);
        LatestActivityTransition = value;
    }

    public static int latestActivityTransition() {
        if (LatestActivityTransition == -9999) {
            // For an absent key this reads -9999, which the setter stores as 0 on the first call.
            setLatestActivityTransition(getAppPrefInt(resources.getString(R.string.pref_latestActivityTransition)));
        }
        return LatestActivityTransition;
    }

    public static void setOverspeedSpeed(double value) {
        if (value == -9999.0) {
            value = 8.94; // default = 20 mph
        }
        // Stored as a string through String.valueOf, so 8.94 stores "8.94".
        setAppPreference(resources.getString(R.string.pref_overspeedSpeed), String.valueOf(value));
        OverspeedSpeed = value;
    }

    public static double overspeedSpeed() {
        if (OverspeedSpeed == -9999.0) {
            // Parses with Double.parseDouble. An absent or empty value stores and caches the
            // default.
            String strValue = getAppPreference(resources.getString(R.string.pref_overspeedSpeed));
            if (strValue == null || strValue.isEmpty()) {
                setOverspeedSpeed(-9999.0);
            } else {
                setOverspeedSpeed(Double.parseDouble(strValue));
            }
        }
        return OverspeedSpeed;
    }

    public static void refreshOverspeedSpeed() {
        OverspeedSpeed = -9999.0;
    }

    public static void setTabOrder(ArrayList<Integer> value) {
        // Stores five separate int keys with the suffixes _0 to _4. A null list, or a list of any
        // other size, is ignored entirely. The caller's list object becomes the cache, so later
        // changes to it show up in tabOrder without being stored.
        if (value != null && value.size() == 5) {
            setAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_0", value.get(0));
            setAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_1", value.get(1));
            setAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_2", value.get(2));
            setAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_3", value.get(3));
            setAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_4", value.get(4));
            TabOrder = value;
        }
    }

    public static ArrayList<Integer> tabOrder() {
        if (TabOrder == null) {
            // Each missing key defaults to its own index, so with nothing stored the order is [0,
            // 1, 2, 3, 4]. A stored value of the wrong type gives -9999 at that position. The
            // cached list itself is returned, not a copy.
            TabOrder = new ArrayList<Integer>();
            TabOrder.add(getAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_0", 0));
            TabOrder.add(getAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_1", 1));
            TabOrder.add(getAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_2", 2));
            TabOrder.add(getAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_3", 3));
            TabOrder.add(getAppPrefInt(resources.getString(R.string.pref_tabOrder) + "_4", 4));
        }
        return TabOrder;
    }

    // - - - - - convert preferences stored as int or float into strings - - - - -

    private static boolean isKeyInt(String keyName) {
        setSharedPreferences();

        // Scans every entry, matching names case-insensitively, and compares the stored value's
        // class. A key not found in the file gives false.
        Map<String, ?> keys = appSharedPrefs.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(keyName))
                return (entry.getValue().getClass().equals(Integer.class));
        }
        return (false);
    }

    private static boolean isKeyFloat(String keyName) {
        setSharedPreferences();

        // Same scan as isKeyInt, testing for Float.
        Map<String, ?> keys = appSharedPrefs.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(keyName))
                return (entry.getValue().getClass().equals(Float.class));
        }
        return (false);
    }

    public static void updatePreferences() {
        // The getters for these keys read with getString, which throws ClassCastException on an
        // int or float value, so this conversion must run before them. Keys already held as
        // strings, and absent keys, are skipped, so a second run changes nothing.
        if (isKeyInt(resources.getString(R.string.pref_restartInterval))) {
            replaceIntPreference(resources.getString(R.string.pref_restartInterval));
        }
        if (isKeyFloat(resources.getString(R.string.pref_gpsAccuracy))) {
            replaceFloatPreference(resources.getString(R.string.pref_gpsAccuracy));
        }
        if (isKeyInt(resources.getString(R.string.pref_gpsMinDistance))) {
            replaceIntPreference(resources.getString(R.string.pref_gpsMinDistance));
        }
        if (isKeyInt(resources.getString(R.string.pref_gpsWaitTime))) {
            replaceIntPreference(resources.getString(R.string.pref_gpsWaitTime));
        }
        if (isKeyInt(resources.getString(R.string.pref_minBattery))) {
            replaceIntPreference(resources.getString(R.string.pref_minBattery));
        }
        if (isKeyInt(resources.getString(R.string.pref_gpsElevationSmoothing))) {
            replaceIntPreference(resources.getString(R.string.pref_gpsElevationSmoothing));
        }
        if (isKeyInt(resources.getString(R.string.pref_archiveWindow))) {
            replaceIntPreference(resources.getString(R.string.pref_archiveWindow));
        }
        // The track width is detected as a float but converted through the double path, which
        // rounds it to a whole number.
        if (isKeyFloat(resources.getString(R.string.pref_trackWidth))) {
            replaceDoublePreference(resources.getString(R.string.pref_trackWidth));
        }
        if (isKeyInt(resources.getString(R.string.pref_trackOpacity))) {
            replaceIntPreference(resources.getString(R.string.pref_trackOpacity));
        }
    }

    private static void replaceDoublePreference(String key) {
        // Reads the old value before the key is removed, because afterwards getAppPrefDouble would
        // return -9999. Example: a stored 4.0 becomes "4", and 3.5 also becomes "4" under
        // half-even rounding.
        double value = getAppPrefDouble(key);
        DecimalFormat df = new DecimalFormat("#");
        String strValue = df.format(value);
        // The removal is committed on its own before setAppPreference writes the new string.
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(key);
        prefsEditor.commit();
        setAppPreference(key, strValue);
    }

    private static void replaceFloatPreference(String key) {
        // Example: a stored 2.5 becomes "2.5". String.valueOf on a float always includes a decimal
        // point, so 5.0 becomes "5.0".
        float value = getAppPrefFloat(key);
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(key);
        prefsEditor.commit();
        setAppPreference(key, String.valueOf(value));
    }

    private static void replaceIntPreference(String key) {
        // Example: a stored int 30 becomes "30", which the string-based getters parse back with
        // Integer.parseInt.
        int value = getAppPrefInt(key);
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(key);
        prefsEditor.commit();
        setAppPreference(key, String.valueOf(value));
    }
}
