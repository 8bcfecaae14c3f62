/*
 * Holds app-wide constant keys and codes shared across classes. These include string keys for
 * passing file-picker options, package-name prefixes of other apps, and elevation-source codes.
 * There are also fragment, backup-window, date-type, data-type and movement selectors, plus a few
 * values for activity detection and lidar elevation.
 */
package brabenix.globalRoutines;

public class Constants {
    /**
     * Each filePicker_ value is used as a name by other code, so changing a value changes the name
     * that code must look up.
     */
    public static final String filePicker_selectedPath = "selectedPath";
    public static final String filePicker_exclude = "exclude";
    public static final String filePicker_rootPath = "rootPath";
    public static final String filePicker_currentPath = "currentPath";
    public static final String filePicker_selectedFile = "selectedFile";
    public static final String filePicker_selectableFileExtensions = "selectableFileExtensions";
    public static final String filePicker_allowDirectoryPick = "allowDirectoryPick";
    public static final String filePicker_allowFilePick = "allowFilePick";
    public static final String filePicker_requireWriteAccess = "requireWriteAccess";
    public static final String filePicker_showAllFiles = "showAllFiles";
    public static final String filePicker_title = "title";
    public static final String filePicker_buttonText = "buttonText";
    public static final String tabOrder_return = "tabOrderReturn";
    /**
     * Same value as the missing-elevation marker used by Elevations.
     */
    public static final int noData = -9999;
    /**
     * Package-name prefixes of other installed apps, matched by string.
     */
    public static final String mmTrackerApk = "com.norvatec";
    public static final String gpsStatusApk = "com.eclipsim.gpsstatus2";
    public static final String mapsWithMeApk = "com.mapswithme.maps.pro";
    public static final String quadeTixApk = "app.quadetix";

    /**
     * Elevation-source codes are kept as the strings "0", "1" and "2", not as ints, so they
     * compare only with equal strings.
     */
    public  static final String elevation_Smoothed = "0";
    public  static final String elevation_Unsmoothed = "1";
    public  static final String elevation_Lidar = "2";

    /**
     * Fragment indexes run consecutively from 0 to 4.
     */
    public static final int FRAGMENT_TRACK = 0;
    public static final int FRAGMENT_INFO = 1;
    public static final int FRAGMENT_TRACKS = 2;
    public static final int FRAGMENT_MAPS = 3;
    public static final int FRAGMENT_ACTIVITY = 4;

    /**
     * Backup windows start at 1, not 0.
     */
    public static final int BACKUPWINDOW_ALL = 1;
    public static final int BACKUPWINDOW_YEAR = 2;
    public static final int BACKUPWINDOW_QUARTER = 3;

    /**
     * The DATETYPE_ and DATATYPE_ selectors each start at 0 and overlap in value, so the two sets
     * must not be mixed.
     */
    public static final int DATETYPE_YEAR = 0;
    public static final int DATETYPE_MONTH = 1;
    public static final int DATETYPE_WEEK = 2;
    public static final int DATETYPE_DAY = 3;

    public static final int DATATYPE_COUNT = 0;
    public static final int DATATYPE_DISTANCE = 1;
    public static final int DATATYPE_GAIN = 2;

    /**
     * Movement codes start at 2.
     */
    public static final int MOVEMENT_ONFOOT = 2;
    public static final int MOVEMENT_STILL = 3;
    public static final int MOVEMENT_UNKNOWN = 4;

    /**
     * This is a package-private boxed Boolean, visible only inside brabenix.globalRoutines.
     */
    final static Boolean useActivityTransitions = false;
    public static final String GPX_TRIGGER = "com.norvatec.service.GPX_TRIGGER";
    /**
     * The desired interval for detection
     */
    static final long DETECTION_INTERVAL_IN_MILLISECONDS = 10 * 1000;
    public static final String BROADCAST_DETECTED_ACTIVITY = "brabenix.globalRoutines.DetectedActivitiesIntentService.activity_intent";
    public static final int upgradeLevel = 1;

    public static final int GPX_UPDATED = 7;
    public static final double lidar_distance = 30; //meters
}
