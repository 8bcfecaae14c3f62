/*
 * Runs as an Android foreground service that records a GPS track into a GPX file. It either keeps
 * GPS on and writes fixes continuously, or takes one usable fix per wake and then sleeps until an
 * exact alarm starts it again. Each start command loads the live track, fills the running totals
 * from its file, takes a wake lock, requests GPS updates and arms a one-second timer that gives up
 * after about 100 ticks. Fixes arrive in onLocationChanged, which rounds them, applies the geoid
 * correction, throttles them and hands points that moved far enough to writePoint; writePoint
 * updates distance, height and point totals, appends to the file and sends a broadcast. Nearly all
 * state is static, so it outlives each service instance, and the UI reads it through static
 * getters and one registered listener.
 */
package brabenix.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.DetectedActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.Elevations;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.LiveNotificationHelper;
import brabenix.globalRoutines.LiveNotificationHelperCompat;
import brabenix.globalRoutines.ProgressInfo;
import brabenix.globalRoutines.Tools;
import brabenix.globalRoutines.UriRoutines;
import brabenix.globalRoutines.geoidCorrection;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackData;
import brabenix.gpxRoutines.TrackFile;
import brabenix.gpxRoutines.TrackInfo;
import brabenix.qct.helpers.Distance;
import brabenix.qct.helpers.Speed;
import brabenix.tracklog.R;

public class TracklogService extends Service implements LocationListener {

    /**
     * Status codes double as indexes into the run_status string array in setAndSendStatus and
     * serviceStatusText, so that array needs an entry for each value from 0 to 4.
     */
    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_SCHEDULED = 1;
    public static final int STATUS_PAUSED = 2;
    private static final int STATUS_RUNNING_RUNBUTTON = 3;
    private static final int STATUS_RUNNING_CONTINUALLY = 4;
    /**
     * onCreate reads isRunningFromButton and isPaused to choose the first status, so callers must
     * set these flags before they start the service.
     */
    public static boolean isRunning = false;
    public static boolean isPaused = false;
    public static boolean isRunningFromButton = false;
    /**
     * latestLocation is the newest rounded, geoid-corrected fix. previousLocation is the last
     * point written, or the fix that seeded the track. Both the move test and the totals measure
     * the distance between these two.
     */
    public static Location latestLocation;
    public static Location previousLocation = null;
    public static ArrayList<Location> locationList = new ArrayList<>();
    public static int locationListSize = 10;
    public static double minMovement = 2.0;
    public static int latestMovement = 0;
    static Elevations elevations = new Elevations();
    /**
     * Holds the number of one-second ticks left in the wait for a fix. Each start command resets
     * it to maxTimerLoop.
     */
    private static int timerLoop;
    /**
     * Holds the file name that gpxTrigger puts into its broadcast. onDestroy sets it to null
     * before the final broadcast.
     */
    static String triggerFile;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Only one listener is held, and it is static, so a later setListener replaces the earlier one
     * and it survives until removeListener is called.
     */
    private static DataUpdateListener listener;
    private static LocationListener locationListener;
    private static LocationManager locationManager;
    private static final long minTimeMillis = 1000;
    private static PowerManager.WakeLock wakeLock;
    private static geoidCorrection m_GeoidTable;
    /**
     * Caches the parsed live GPX file. writePoint sets it to null after each fix so that the next
     * height query reads the file again.
     */
    private static TrackInfo trackInfo;
    private static TrackFile trackFile = null;
    /**
     * Set only by onDestroy and cleared by clearVariables. While it is set, trackElapsedMillis
     * measures up to this date instead of up to now.
     */
    private static Date _trackStopDate = null;
    private static Date _latestFixTime = null;
    /**
     * These cache the results of the smoothed and lidar height calculations in trackHeightGained.
     * _smoothedDistance is the track length at the last smoothing pass.
     */
    private static double _smoothedDistance = 0;
    private static double _smoothedHeightGained = 0;
    private static double _smoothedHeightLost = 0;
    private static double _lidarHeightGained = 0;
    private static double _lidarHeightLost = 0;
    /**
     * Running totals for the live track. They stay at the noData sentinel until
     * checkLiveTrackValues fills them from the file, clearVariables sets them to zero, or
     * writePoint replaces the sentinel with zero.
     */
    private static double liveTrackDistance = Constants.noData; //impossible value as a test
    private static Date liveTrackStartDate = null;
    private static double liveTrackHeightGained = Constants.noData;
    private static double liveTrackHeightLost = Constants.noData;
    private static int liveTrackPointsCount = Constants.noData;
    private static int liveTrackFailCount = Constants.noData;
    /**
     * With loopStep at 1000 ms, the wait for a fix lasts 100 ticks, about 100 seconds, before
     * gpsTimerTask gives up.
     */
    private static final int maxTimerLoop = 100;
    private static final int loopStep = 1000;
    /**
     * Posts gpsTimerTask on the main thread's looper.
     */
    private static final Handler timerHandler = new Handler(Looper.getMainLooper());
    private static Date okFixTime = null;
    public static boolean runningContinuously = false;
    public static boolean forceRefresh = false;
    public static boolean overspeed = false;
    private static int serviceStatus = STATUS_STOPPED;
    private static ProgressInfo progressInfo = new ProgressInfo();
    private static StatusInfo statusInfo;
    /**
     * Hold the text and time of the last notification posted. setAndSendStatus uses them to skip
     * repeated text and to space notifications out.
     */
    public static String latestNotificationText = null;
    public static Date latestNotificationDate = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder; // Return the interface
    }

    /**
     * Stores the listener in the static field rather than on this instance.
     */
    public void setListener(DataUpdateListener listener) {
        TracklogService.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Chooses the starting status from the static flags and sends it. When the service was started
     * from the run button and the latest detected activity is STILL, the pause time is stamped
     * with now; otherwise the pause time is cleared to 0.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // API 36 and above uses LiveNotificationHelper and API 29 to 35 uses the compat helper.
        // Below 29 no helper is set up, and onStartCommand posts no foreground notification.
        if (Build.VERSION.SDK_INT >= 36) {
            LiveNotificationHelper.initialiseHelper();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LiveNotificationHelperCompat.initialiseHelper();
        }
        isRunning = true;
        if (m_GeoidTable == null)
            m_GeoidTable = new geoidCorrection(BaseApplication.getAppContext());
        progressInfo = new ProgressInfo();
        statusInfo = new StatusInfo();
        if (isRunningFromButton) {
            serviceStatus = STATUS_RUNNING_RUNBUTTON;
            // The points count is read again from the file only when a live track is already
            // known.
            if (trackFile != null)
                refreshLiveTrackPointsCount();
            if (AppPreferences.latestActivityTransition() == DetectedActivity.STILL)
                AppPreferences.setTrackPauseTime(new Date().getTime());
            else
                AppPreferences.setTrackPauseTime(0L);
        } else if (isPaused)
            serviceStatus = STATUS_PAUSED;
        else
            serviceStatus = STATUS_SCHEDULED;
        setAndSendStatus(serviceStatus);

    }

    /**
     * Runs on every start, including starts fired by the restart alarm. START_STICKY asks the
     * system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 36) {
            startForeground(LiveNotificationHelper.NOTIFICATION_ID, LiveNotificationHelper.createInitialNotification());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(LiveNotificationHelperCompat.NOTIFICATION_ID, LiveNotificationHelperCompat.createInitialNotification());
        }
        isRunning = true;
        // Cancels any pending restart alarm, so the service is not started again while this run is
        // collecting fixes.
        killAlarm();
        // The live track is looked up again on every start. checkLiveTrackValues then reads its
        // file only if a total is still at the sentinel or the start date is missing.
        trackFile = GpxRoutines.getLiveTrack();
        checkLiveTrackValues();
        setWakeLock();
        startGpsUpdates();
        timerLoop = maxTimerLoop;
        // Removing the task before posting it keeps a single timer chain when a start command
        // arrives during a wait already in progress.
        timerHandler.removeCallbacks(gpsTimerTask);
        timerHandler.postDelayed(gpsTimerTask, loopStep);
        if (Build.VERSION.SDK_INT >= 36) {
            LiveNotificationHelper.showInitialNotification();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LiveNotificationHelperCompat.showInitialNotification();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stamping the stop date freezes trackElapsedMillis at this moment until clearVariables
        // clears it.
        _trackStopDate = new Date(System.currentTimeMillis());
        sendProgress("The service has been stopped", 100, 0);
        setAndSendStatus(STATUS_STOPPED);
        timerHandler.removeCallbacks(gpsTimerTask);
        killAlarm();
        freeWakeLock();
        okFixTime = null;
        isRunning = false;
        stopGpsUpdates();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else stopForeground(true);
        // triggerFile is cleared first, so the final broadcast carries a null gpx_file extra.
        triggerFile = null;
        gpxTrigger.run();
        stopService(new Intent(BaseApplication.getAppContext(), TracklogService.class));
        stopSelf();

    }

    public static void cancelNotification() {
        // Clearing the stored text means the next setAndSendStatus does not treat the same figures
        // as a repeat and posts them again.
        latestNotificationText = null;
        if (Build.VERSION.SDK_INT >= 36) {
            LiveNotificationHelper.cancelNotification();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LiveNotificationHelperCompat.cancelNotification();
        }
    }

    /**
     * Cancels any alarm, then, if the service is still flagged as running with a named live track,
     * sets the next start and reports SCHEDULED; otherwise it reports STOPPED. For example, with a
     * 300 second interval, one point and a track that is 2 minutes old and not stopped, the
     * restart is set 10 seconds ahead instead of 300.
     */
    private static void rescheduleService() {
        killAlarm();
        long fiveMinutes = 5*60*1000L;
        if (isRunning) {
            if (trackFile != null && !trackFile.trackName.isEmpty()) {
                int restartInterval = AppPreferences.restartInterval();
                Calendar restartCal = Calendar.getInstance();
                //if there are fewer than two points, the track is under five minutes old and still running, and the interval is long, then reschedule in 10 seconds
                if (liveTrackPointsCount < 2 && (trackElapsedMillis() < fiveMinutes) && _trackStopDate == null && restartInterval > 10) {
                    restartCal.add(Calendar.SECOND, 10);
                } else {
                    restartCal.add(Calendar.SECOND, restartInterval);
                }
                Date restartDate = new Date(restartCal.getTimeInMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                String restartTime = sdf.format(restartDate);
                sendProgress("Reschedule service @ " + restartTime, 100, 0);
                // The status is sent before the alarm is registered, so the notification and the
                // listener show SCHEDULED with the restart time already in the progress text.
                setAndSendStatus(STATUS_SCHEDULED);
                registerAlarm(restartCal.getTimeInMillis());
            } else {
                setAndSendStatus(STATUS_STOPPED);
            }
        }
        // The wake lock is released and okFixTime is cleared in every case, even when the service
        // is no longer flagged as running.
        freeWakeLock();
        okFixTime = null;
    }

    /**
     * Takes a partial wake lock that keeps the CPU awake while GPS searches. The 10 minute timeout
     * makes the system release it if freeWakeLock is never reached. Any failure is ignored, and
     * the service then runs without a lock.
     */
    private void setWakeLock() {
        try {
            PowerManager pm = (PowerManager) BaseApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A lock still held from an earlier start command is released before its
                // reference is replaced.
                freeWakeLock();
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tracklogService:setWakeLock");
                if (wakeLock != null) {
                    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * WakeLock.release throws when the lock is no longer held, for example after its timeout has
     * run out; the catch absorbs that, so this can be called at any time.
     */
    private static void freeWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Appends latestLocation to the live GPX file when it lies at least gpsMinDistance from
     * previousLocation, and adds to the distance, height and point totals. For heights, a previous
     * altitude of 100 m and a new one of 95 m gives a difference of -5, so 5 is added to the
     * height lost; a rise goes to the height gained.
     */
    private static void writePoint() {
        //if no track set then don't write
        if (trackFile == null || trackFile.trackName == null || trackFile.trackName.isEmpty())
            return;

        //don't write while paused
        if (isPaused)
            return;

        //no fix yet
        if (latestLocation == null) {
            return;
        }

        // The totals still hold the -9999 sentinels when the track file could not be read at
        // start, so they count from zero.
        if (liveTrackDistance == Constants.noData)
            liveTrackDistance = 0;
        if (liveTrackHeightGained == Constants.noData)
            liveTrackHeightGained = 0;
        if (liveTrackHeightLost == Constants.noData)
            liveTrackHeightLost = 0;
        if (liveTrackPointsCount == Constants.noData)
            liveTrackPointsCount = 0;

        //is this actually the very first point?
        if (previousLocation == null) {
            // On the very first fix the point only seeds previousLocation and is counted. Its
            // distance is then 0, so it is written only when gpsMinDistance is 0.
            previousLocation = latestLocation;
            liveTrackPointsCount++;
        }

        //may not write if we haven't moved far enough
        double distanceMetres;
        distanceMetres = Tools.calcDistance(latestLocation.getLatitude(), latestLocation.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude());
        // This uses the same threshold as movedFarEnough, so a fix accepted there also passes
        // here, unless the call came from gpsTimerTask.
        if (distanceMetres >= AppPreferences.gpsMinDistance()) {
            //but if we have then we can work out some live stats
            liveTrackDistance = liveTrackDistance + distanceMetres;

            //work out live height gained and lost
            double prevHeight = previousLocation.getAltitude();
            double thisHeight = latestLocation.getAltitude();
            double thisHeightDiff = thisHeight - prevHeight;
            if (thisHeightDiff < 0) {
                liveTrackHeightLost = liveTrackHeightLost - thisHeightDiff;
            } else {
                liveTrackHeightGained = liveTrackHeightGained + thisHeightDiff;
            }
            liveTrackPointsCount++;
            //if overspeed then we might need to pause the track
            if (!overspeed && AppPreferences.overspeedSpeed() != 0) {
                double timeDiff = latestLocation.getTime() - previousLocation.getTime();
                timeDiff = timeDiff/1000;
                double speedMetresPerSec = distanceMetres/timeDiff;
                if (speedMetresPerSec > AppPreferences.overspeedSpeed() && liveTrackPointsCount > 5) {  //is this over the limit and are there more than five points?
                    setOverspeed(AppPreferences.trackPausedMillis());
                }
            }

            //write the points
            Uri trackDirUri = AppPreferences.trackDirUri();
            // With a storage-framework tree URI configured, the point goes through the URI writer
            // using the track's folder; otherwise it goes through the plain-path writer. Both
            // receive the count after it was incremented.
            if (trackDirUri != null) {
                GpxRoutines.writeGpxUri(trackFile.trackName, trackFile.folderName, liveTrackPointsCount, latestLocation, previousLocation, timeZone(),0);
            } else {
                GpxRoutines.writeGpx(trackFile.trackName, liveTrackPointsCount, latestLocation, previousLocation, timeZone(),0);
            }
            triggerFile = trackFile.trackName;
            gpxTrigger.run();
            previousLocation = latestLocation;
            if (listener != null)
                listener.onGpxUpdated(Constants.GPX_UPDATED);
        }
        trackInfo = null; //so that it can be refreshed at next reading
    }

    /**
     * Uses the same request code 1761 and service intent in registerAlarm and killAlarm, so a
     * cancel matches the alarm set earlier. FLAG_CANCEL_CURRENT replaces an existing one, and from
     * Android 12 on a PendingIntent must declare FLAG_IMMUTABLE or FLAG_MUTABLE.
     */
    private static PendingIntent getPendingIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(BaseApplication.getAppContext(), 1761, new Intent(BaseApplication.getAppContext(), TracklogService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return PendingIntent.getService(BaseApplication.getAppContext(), 1761, new Intent(BaseApplication.getAppContext(), TracklogService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Any failure, such as a null AlarmManager, is written to the log rather than thrown, because
     * this runs on every start, reschedule and destroy.
     */
    private static void killAlarm() {
        try {
            AlarmManager am = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
            am.cancel(getPendingIntent());
        } catch (Exception e) {
            GlobalRoutines.writeLog("killAlarm " + e.getMessage());
        }
    }

    /**
     * setAlarmClock fires at the exact time, even in device idle, and starts this service through
     * the PendingIntent. On Android 12 and later, when exact alarms are not allowed, no alarm is
     * set and the service is not restarted.
     */
    private static void registerAlarm(long restartTime) {
        PendingIntent pi = getPendingIntent();
        AlarmManager am = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (am != null && am.canScheduleExactAlarms()) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(restartTime, pi), pi);
            }
        } else if (am != null) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(restartTime, pi), pi);
        }
    }

    /**
     * Each tick counts timerLoop down and posts itself one second later. tickPoints is the number
     * of ticks used; the first tick leaves timerLoop at 99 and reports 1 of 100. onLocationChanged
     * removes this task whenever a fix arrives, so the else branch runs only when no fix came
     * within the wait.
     */
    private final static Runnable gpsTimerTask = new Runnable() {
        @Override
        public void run() {
            if (timerLoop > 0) {
                timerLoop--;
                int tickPoints = maxTimerLoop - timerLoop;
                //if no fix yet
                if (okFixTime == null)
                    sendProgress("Waiting for a GPS fix", maxTimerLoop, tickPoints);
                timerHandler.postDelayed(this, loopStep);
            } else {
                // The wait ran out. This counts a failure, writes any pending fix, stops GPS and
                // hands over to the alarm.
                liveTrackFailCount++;
                writePoint();
                stopGpsUpdates();
                rescheduleService();    //reschedule service
            }
        }
    };

    /**
     * Broadcasts the GPX_TRIGGER action with the file name in the gpx_file extra. setPackage
     * limits delivery to the one named package.
     */
    private static final Runnable gpxTrigger = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setAction("com.norvatec.service.GPX_TRIGGER");
            intent.putExtra("gpx_file", triggerFile);
            intent.setPackage("com.norvatec");
            BaseApplication.getAppContext().sendBroadcast(intent);
        }
    };

    /**
     * A null text keeps the previous message and only resets the bar. The single ProgressInfo
     * object is changed in place and handed to the listener each time, and exceptions are ignored.
     */
    private static void sendProgress(String text, int max, int progress) {
        try {
            if (text != null)
                progressInfo.text = text;
            progressInfo.max = max;
            progressInfo.progress = progress;
            if (listener != null)
                listener.onProgressUpdated(progressInfo);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the status, updates the shared StatusInfo and tells the listener. For any status
     * other than STOPPED it may also update the live notification. With an interval preference of
     * 60 the gap is 60000 ms, so a call 30 s after the last notification posts nothing; an
     * interval of 0 turns notification updates off completely.
     */
    private static void setAndSendStatus(int value) {
        serviceStatus = value;
        String statusDesc = BaseApplication.getAppContext().getResources().getStringArray(R.array.run_status)[value];
        if (value != STATUS_STOPPED) {
            boolean doNotification = true;
            //work out if enough time has elapsed since the last notification to do another one
            long notificationInterval = AppPreferences.getNotificationInterval() * 1000L;
            if (notificationInterval == 0)
                doNotification = false;
            else {
                if (latestNotificationDate != null) {
                    long notificationDiff = new Date().getTime() - latestNotificationDate.getTime();
                    if (notificationDiff < notificationInterval) {
                        doNotification = false;
                    }
                }
            }
            if (doNotification) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String[] latestProgress = currentProgress();
                    // The notification is posted only when the first progress line holds more than
                    // one character and differs from the text last posted.
                    if ((latestProgress[0].length() > 1) && (latestNotificationText == null || !latestNotificationText.equals(latestProgress[0]))) {
                        latestNotificationDate = new Date();
                        String startTime = GlobalRoutines.currentTimeFormat.format(liveTrackStartDate());
                        String currentTime = GlobalRoutines.currentTimeFormat.format(latestNotificationDate);
                                            // On API 36 the body joins the speed and altitude
                                            // line, the status name and the start and current
                                            // times; the compat helper gets only the second line
                                            // followed by the current time.
                                            if (Build.VERSION.SDK_INT >= 36) {
                                                String bodyText = latestProgress[1] + "\n\n" + statusDesc + " " + startTime + " ->> " + currentTime;
                                                LiveNotificationHelper.updateMessage (latestProgress[0], latestProgress[1], bodyText);
                                            }
                        else
                            LiveNotificationHelperCompat.updateMessage(latestProgress[0], latestProgress[1] + " " + currentTime);
                        latestNotificationText = latestProgress[0];
                    }
                }
            }
        }
        statusInfo.text = statusDesc;
        statusInfo.value = value;
        if (listener != null)
            listener.onStatusInfoUpdated(statusInfo);
    }

    /**
     * Sets the totals to zero rather than the noData sentinel, so checkLiveTrackValues does not
     * reload them unless the start date is missing. Both locations become null, so the next fix
     * seeds a new first point. The pause preferences are reset and the progress bar is cleared
     * while its text is kept.
     */
    public static void clearVariables() {
        liveTrackDistance = 0;
        _trackStopDate = null;
        liveTrackHeightGained = 0;
        liveTrackHeightLost = 0;
        liveTrackFailCount = 0;
        liveTrackPointsCount = 0;
        previousLocation = null;
        latestLocation = null;
        _smoothedDistance = 0;
        _smoothedHeightGained = 0;
        _smoothedHeightLost = 0;
        _lidarHeightGained = 0;
        _lidarHeightLost = 0;
        AppPreferences.setTrackPausedMillis(0);
        AppPreferences.setTrackPauseTime(0);
        AppPreferences.setTrackIsPaused(false);
        sendProgress(null, 100, 0);
    }

    /**
     * Replaces the static track with the one GpxRoutines selects and stores its name as the live
     * track preference.
     */
    public static void setTrackName(String trackName) {
        trackFile = GpxRoutines.setSelectedTrack(trackName);
        AppPreferences.setLiveTrackName(trackName);
    }

    public static String trackName() {
        if (trackFile == null)
            return "";
        return trackFile.trackName;
    }

    public static TrackFile trackFile() {
        return trackFile;
    }

    public static void setLiveTrackStartDate(Date date) {
        liveTrackStartDate = date;
    }

    /**
     * Returns 0 when no start date is set. After onDestroy it returns the fixed span up to the
     * stop date instead of a value that keeps growing.
     */
    public static long trackElapsedMillis() {
        if (liveTrackStartDate == null)
            return 0;
        if (_trackStopDate != null)
            return _trackStopDate.getTime() - liveTrackStartDate.getTime();
        else
            return System.currentTimeMillis() - liveTrackStartDate.getTime();
    }

    /**
     * Formats the elapsed milliseconds as a date in GMT, so the time-of-day fields show the
     * duration; for example, 5,400,000 ms shows as 01 hours 30 minutes. Both shared formatters
     * have their time zones set as a side effect, and a zero duration gives an empty string.
     */
    public static String trackElapsedMillisString() {
        GlobalRoutines.currentTimeFormat.setTimeZone(TimeZone.getDefault());
        GlobalRoutines.gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (trackElapsedMillis() != 0)
            return GlobalRoutines.gmtTimeFormat.format(new Date(trackElapsedMillis()));
        return "";
    }

    public static String trackStartDateString() {
        GlobalRoutines.currentTimeFormat.setTimeZone(TimeZone.getDefault());
        if (liveTrackStartDate == null || liveTrackStartDate().getTime() == 0)
            return "";
        return GlobalRoutines.currentTimeFormat.format(liveTrackStartDate);
    }

    /**
     * Metres multiplied by 1000 and divided by milliseconds gives metres per second; for example,
     * 3600 m over 3,600,000 ms gives 1 m/s. No start date, no distance or the sentinel all give a
     * speed of 0.
     */
    public static Speed trackAverageSpeed() {
        if (trackElapsedMillis() == 0 || liveTrackDistance == 0 || liveTrackDistance == Constants.noData)
            return new Speed(0);
        return new Speed((liveTrackDistance * 1000.0) / trackElapsedMillis());
    }

    /**
     * Type "2" uses the lidar path: it reads the file if no cached copy exists, builds graph
     * points and computes the effort once for each cached copy, and stores the gain and the
     * sign-flipped loss rounded to whole metres. Type "0" with smoothing reuses the cached
     * smoothed figures and recomputes them only when the live distance has grown by more than the
     * smoothing value. Every other case returns the raw live gain.
     */
    public static Distance trackHeightGained() {
        if (AppPreferences.gpsElevationType().equals("2")) {
            if (trackInfo == null)
                trackInfo = GpxRoutines.readGpxTrackFile(trackFile);
            if (trackInfo != null && trackInfo.graphPoints.isEmpty()) {
                TrackData trackData = new TrackData();
                trackInfo.graphPoints = trackData.getTrackData(trackInfo.trackPoints());
                if (trackInfo.graphPoints.size() > 1) {
                    if (trackInfo.effort == null) {
                        trackInfo.effort = elevations.calcEffort(trackInfo.graphPoints);
                        _lidarHeightGained = round(trackInfo.effort.heightGained, 0);
                        _lidarHeightLost = round(-trackInfo.effort.heightLost, 0);
                    }
                }
            }
            return new Distance(_lidarHeightGained);
        }
        else {
            if (AppPreferences.gpsElevationType().equals("0") && AppPreferences.gpsElevationSmoothing() != 0) {
                // For example, with a smoothing value of 50 and a last smoothed distance of 1000,
                // a live distance of 1040 keeps the cached figures, while 1060 smooths the whole
                // track again.
                if (liveTrackDistance - _smoothedDistance > AppPreferences.gpsElevationSmoothing()) {
                    if (trackInfo == null)
                        trackInfo = GpxRoutines.readGpxTrackFile(trackFile);
                    if (trackInfo != null) {
                        TrackInfo smoothedTrack = GpxRoutines.smoothTrack(trackInfo, AppPreferences.gpsElevationSmoothing());
                        _smoothedHeightGained = round(smoothedTrack.heightGained(), 0);
                        _smoothedHeightLost = round(smoothedTrack.heightLost(), 0);
                        _smoothedDistance = smoothedTrack.distance();
                    }
                }
                return new Distance(_smoothedHeightGained);
            } else
                return new Distance(liveTrackHeightGained);
        }
    }

    /**
     * Only returns cached values. The lidar and smoothed figures are refreshed by
     * trackHeightGained, so callers such as currentProgress ask for the gain first.
     */
    public static Distance trackHeightLost() {
        if (AppPreferences.gpsElevationType().equals("2")) {
            return new Distance(_lidarHeightLost);
        }
        else {
            if (AppPreferences.gpsElevationType().equals("0") && AppPreferences.gpsElevationSmoothing() != 0) {
                return new Distance(_smoothedHeightLost);
            } else
                return new Distance(liveTrackHeightLost);
        }
    }

    /**
     * An altitude of exactly 0 is treated as no altitude and gives null, the same as when no fix
     * exists yet.
     */
    public static Distance latestAltitude(){
        if (latestLocation == null)
            return null;
        if (latestLocation.getAltitude() == 0)
            return null;
        else
            return new Distance(latestLocation.getAltitude());
    }

    public static Distance liveTrackDistance() {
        if (liveTrackDistance == Constants.noData)
            return new Distance(0);
        return new Distance(liveTrackDistance);
    }

    /**
     * Never returns null. Without a start date it returns the current time, so a notification then
     * shows the start equal to now.
     */
    public static Date liveTrackStartDate() {
        if (liveTrackStartDate == null)
            return new Date();
        return liveTrackStartDate;
    }

    public static int getLiveTrackPointsCount() {
        return liveTrackPointsCount;
    }

    public static int getLiveTrackFailCount() {
        return liveTrackFailCount;
    }

    public static ProgressInfo progressInfo() {
        return progressInfo;
    }

    public static StatusInfo statusInfo() {
        return statusInfo;
    }

    /**
     * Gives an empty string if the resource lookup fails.
     */
    public static String serviceStatusText() {
        try {
            return BaseApplication.getAppContext().getResources().getStringArray(R.array.run_status)[serviceStatus];
        } catch (Exception e) {
            return "";
        }
    }

    public static Date latestFixTime() {
        return _latestFixTime;
    }

    /**
     * Asks for GPS fixes at least 1000 ms apart with no minimum distance. The manager and this
     * listener are kept in static fields so the static stopGpsUpdates can remove them later. A
     * missing location permission raises SecurityException, which is ignored, and no fixes then
     * arrive.
     */
    private void startGpsUpdates() {
        try {
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            }
            locationListener = this;
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, 0, locationListener);
            }
        } catch (SecurityException ignored) {
        }

    }

    private static void stopGpsUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            // Rounds both coordinates to five decimal places; for example, 51.123456 times 100000
            // is 5112345.6, which rounds to 5112346 and gives 51.12346.
            loc.setLatitude(Math.round(loc.getLatitude() * 100000) / 100000.0);
            loc.setLongitude(Math.round(loc.getLongitude() * 100000) / 100000.0);
            latestLocation = loc;
            // The altitude is replaced by the geoid table's corrected value for this position
            // before any height difference is taken.
            latestLocation.setAltitude(m_GeoidTable.Compensate(latestLocation.getLatitude(), latestLocation.getLongitude(), latestLocation.getAltitude()));
            _latestFixTime = new Date();

            // forceRefresh skips the interval check once and reports the run-button status
            // immediately.
            if (forceRefresh) {
                forceRefresh = false;
                setAndSendStatus(STATUS_RUNNING_RUNBUTTON);
            }
            else {
                if (previousLocation != null) {
                    //do not record a point if it is less than min interval unless we are going overspeed continually
                    if (!overspeed && AppPreferences.restartInterval() < 30) {
                        long timeDiff = latestLocation.getTime() - previousLocation.getTime();
                        if (timeDiff < AppPreferences.restartInterval()*1000L)
                            return;
                    }
                }
            }

            // Overspeed is taken from the track name suffix, so once setOverspeed has renamed the
            // track, every later fix stays in continuous mode.
            overspeed = trackFile != null && trackFile.trackName != null && trackFile.trackName.endsWith(BaseApplication.getAppContext().getResources().getString(R.string.suffix_overspeed));
            // In continuous mode GPS stays on and the timer is cancelled. runningContinuously is
            // set only when the interval is 0 or overspeed is on, and it is cleared only in the
            // interval branch below.
            if (overspeed || AppPreferences.restartInterval() < 30) {  // if we are running continually
                //set the notification for continually running
                if (overspeed || AppPreferences.restartInterval() == 0)
                    runningContinuously = true;
                if (movedFarEnough()) {                //we have moved far enough to record the point
                    writePoint();
                    if (runningContinuously)
                        setAndSendStatus(STATUS_RUNNING_CONTINUALLY);
                    else
                        setAndSendStatus(STATUS_RUNNING_RUNBUTTON);
                }
                timerHandler.removeCallbacks(gpsTimerTask); //stop the timer if it has started
                //send the progress to the activity
                if (overspeed || AppPreferences.restartInterval() == 0)
                    sendProgress("Running Continually", 100, 0);
                else
                    sendProgress("Recording every " + AppPreferences.restartInterval() + " seconds", 100, 0);


            } else {
                // In interval mode one fix is enough: the point is written if it moved far enough,
                // GPS is stopped and the next start is scheduled by alarm.
                runningContinuously = false;
                timerHandler.removeCallbacks(gpsTimerTask); //stop the timer if it has started
                //if we have moved far enough, record the point
                if (movedFarEnough())
                    writePoint();
                stopGpsUpdates();
                rescheduleService();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void checkForPaused(Location location) {
        locationList.add(location);
        if (locationList.size() > locationListSize)
            locationList.remove(0);
        int currentMovement = Constants.MOVEMENT_STILL; //not moving
        if (locationList.size() >= locationListSize) {  //enough values to check
            boolean movedFarEnough = false;
            for (int i = locationList.size()-1 ; i >= 0; i--) {
                Location prevLocation = locationList.get(i);
                double movedDistance = Tools.calcDistance(location.getLatitude(), location.getLongitude(), prevLocation.getLatitude(), prevLocation.getLongitude());
                if (movedDistance > minMovement) {
                    movedFarEnough = true;
                    break;
                }
            }
            if (movedFarEnough) {
                currentMovement = Constants.MOVEMENT_ONFOOT; //moving
            }
        }
        else
            currentMovement = Constants.MOVEMENT_UNKNOWN; //undecided yet
        if (currentMovement != latestMovement) {
            if (listener != null) listener.onMovementUpdated(currentMovement);
            latestMovement = currentMovement;
        }
    }

    /**
     * On the first fix it seeds previousLocation, turns a sentinel count into 0, counts the point
     * and returns false. After that it applies the same gpsMinDistance test as writePoint.
     */
    private boolean movedFarEnough() {
        if (latestLocation == null)
            return false;
        //If there is no previous location, then it must be the first time
        if (previousLocation == null) {
            previousLocation = latestLocation;
            if (liveTrackPointsCount == Constants.noData)
                liveTrackPointsCount = 0;
            liveTrackPointsCount++;
            return false;
        }
        double movedDistance = Tools.calcDistance(latestLocation.getLatitude(), latestLocation.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude());
        return (movedDistance >= AppPreferences.gpsMinDistance());
    }

    /**
     * Rounds half up at the given scale; for example, 12.5 with 0 places gives 13.0 and 12.49
     * gives 12.0. A negative scale throws.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Acts only when the name matches the current live track, which must already be set. It then
     * replaces the totals with figures read from the saved file and leaves them unchanged if the
     * file cannot be parsed.
     */
    public static void refreshTrack(String trackName) {
        if (!trackName.equals(trackFile.trackName))
            return;
        TrackFile thisTrack = getTrackFileInfo(trackName);
        TrackInfo track = GpxRoutines.readGpxTrackFile(thisTrack);
        if (track == null)
           return;
        liveTrackPointsCount = track.trackPoints().size();
        liveTrackDistance = track.distance();
        liveTrackHeightGained = track.heightGained();
        liveTrackHeightLost = track.heightLost();
    }

    /**
     * With a tree URI configured, the file is looked up in that tree and the result is null if no
     * file named trackName.gpx exists there. Otherwise the path is built from the track directory
     * preference, without checking that the file exists.
     */
    public static TrackFile getTrackFileInfo(String trackName) {
        TrackFile thisTrack = null;
        Uri trackDirUri = AppPreferences.trackDirUri();
        if (trackDirUri != null) {
            Uri gpxUri = UriRoutines.findFile(trackDirUri, trackName + ".gpx");
            if (gpxUri != null) {
                thisTrack = new TrackFile(trackName, gpxUri.getPath(), gpxUri);
            }
        } else {
            String gpxFileName = AppPreferences.trackDir() + "/" + trackName + ".gpx";
            thisTrack = new TrackFile(trackName, gpxFileName, null);
        }
        return thisTrack;
    }

    /**
     * Stores the paused time in the current track file when it is above zero, then switches
     * recording to a new track whose name has the overspeed suffix. The totals are reset and the
     * start date becomes now, but both locations are restored afterwards, so the new track
     * continues from the last fix. The selected-track preference follows the rename only if it
     * pointed at the old name, and the count restarts at 2.
     */
    private static void setOverspeed(long pausedMillis) {
        //if no track set then don't write
        if (trackFile == null || trackFile.trackName == null || trackFile.trackName.isEmpty())
            return;
        //set the paused time as appropriate
        if (pausedMillis > 0) {
            TrackInfo liveTrack = GpxRoutines.readGpxTrackFile(getTrackFileInfo(trackFile.trackName));
            if (liveTrack != null) {
                liveTrack.setPauseMillis(pausedMillis);
                GpxRoutines.writeTrack(liveTrack);
            }
        }
        //get name of new track
        String oldName = trackFile.trackName;
        trackFile.trackName = trackFile.trackName + BaseApplication.getAppContext().getResources().getString(R.string.suffix_overspeed);
        //set the new name as the trackName
        TracklogService.setTrackName(trackFile.trackName);
        //reset all the track variables
        Location savedPreviousLocation = previousLocation;
        Location savedLatestLocation = latestLocation;
        TracklogService.clearVariables();
        TracklogService.setLiveTrackStartDate(new Date());
        previousLocation = savedPreviousLocation;
        latestLocation = savedLatestLocation;
        //update the preferences
        if (AppPreferences.selectedTrackName().equals(oldName))
            AppPreferences.setSelectedTrackName(trackFile.trackName);
        AppPreferences.setBatteryStartTime(new Date());
        AppPreferences.setBatteryStartLevel(0);
        liveTrackPointsCount = 2;
    }

    /**
     * Builds a +HH:MM offset from the zone and daylight offsets. For +5:30, 19,800,000 ms gives 5
     * hours and 30 minutes, so "+05:30". For -3:30, integer division gives -3, and the minutes
     * come from the absolute value, 210 % 60 = 30, so "-03:30".
     */
    public static String timeZone() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        int hours = (offset / (1000 * 60 * 60));
        int min = (Math.abs(offset)/ (1000 * 60)) % 60;
        DecimalFormat hoursFormat = new DecimalFormat("+00;-00",new DecimalFormatSymbols(Locale.US));
        DecimalFormat minutesFormat = new DecimalFormat("00;00",new DecimalFormatSymbols(Locale.US));
        return hoursFormat.format(hours) + ":" + minutesFormat.format(min);
    }

    /**
     * Reads the file only when a total is still at the sentinel or the start date is missing. It
     * then fills all totals and the cached trackInfo, keeps the existing start date if the file
     * has none, and resets the fail count to 0. The local trackFile shadows the static field.
     */
    public static void checkLiveTrackValues() {
        TrackFile trackFile = GpxRoutines.getLiveTrack();
        if (trackFile == null || trackFile.trackName.isEmpty())
            return;
        if (liveTrackDistance == Constants.noData || liveTrackStartDate == null || liveTrackHeightGained == Constants.noData || liveTrackHeightLost == Constants.noData) {
            trackInfo = GpxRoutines.readGpxTrackFile(trackFile);
            if (trackInfo != null) {
                liveTrackDistance = trackInfo.distance();
                if (trackInfo.startTime() != null)
                    liveTrackStartDate = trackInfo.startTime();
                liveTrackHeightGained = trackInfo.heightGained();
                liveTrackHeightLost = trackInfo.heightLost();
                liveTrackPointsCount = trackInfo.pointsCount();
                liveTrackFailCount = 0;
            }
        }
    }

    /**
     * Besides the count, this also leaves the parsed file in the cached trackInfo.
     */
    public static void refreshLiveTrackPointsCount() {
        TrackFile trackFile = GpxRoutines.getLiveTrack();
        if (trackFile == null || trackFile.trackName.isEmpty())
            return;
        trackInfo = GpxRoutines.readGpxTrackFile(trackFile);
        if (trackInfo != null) {
            liveTrackPointsCount = trackInfo.pointsCount();
        }
    }

    /**
     * The first line holds the distance in miles and kilometres and the height gained and lost in
     * the chosen unit. The second line holds the current altitude, if known, and the average
     * speed. trackHeightGained is called before trackHeightLost, which refreshes the cached
     * figures that trackHeightLost returns.
     */
    private static String[] currentProgress() {
        String line1 = GlobalRoutines.twoSigDigits.format(liveTrackDistance().miles.value) + " mi ";
        line1 += GlobalRoutines.twoSigDigits.format(liveTrackDistance().kilometres.value) + " km";
        String line2 = "";
        if (AppPreferences.metricHeightUnits()) {
            line1 += " +" + GlobalRoutines.zeroSigDigits.format(trackHeightGained().metres.value);
            line1 += " -" + GlobalRoutines.zeroSigDigits.format(trackHeightLost().metres.value) + " m";
            if (latestAltitude() != null)
                line2 += "(" + GlobalRoutines.zeroSigDigits.format(Objects.requireNonNull(latestAltitude()).metres.value) + "m) ";
        } else {
            line1 += " +" + GlobalRoutines.zeroSigDigits.format(trackHeightGained().feet.value);
            line1 += " -" + GlobalRoutines.zeroSigDigits.format(trackHeightLost().feet.value) + " ft";
            if (latestAltitude() != null)
                line2 += "(" + GlobalRoutines.zeroSigDigits.format(Objects.requireNonNull(latestAltitude()).feet.value) + "ft) ";
        }
        // The average speed is shown as 0 until the track is longer than 100 m.
        if (AppPreferences.metricDistanceUnits()) {
            if (liveTrackDistance().metres.value > 100)
                line2 += BaseApplication.getAppContext().getString(R.string.show_kph2, GlobalRoutines.twoSigDigits.format(trackAverageSpeed().kilometresPerHour.value));
            else
                line2 += BaseApplication.getAppContext().getString(R.string.show_kph2, "0");
        } else {
            if (liveTrackDistance().metres.value > 100)
                line2 += BaseApplication.getAppContext().getString(R.string.show_mph2, GlobalRoutines.twoSigDigits.format(trackAverageSpeed().milesPerHour.value));
            else
                line2 += BaseApplication.getAppContext().getString(R.string.show_mph2, "0");
        }

        return new String[]{line1, line2};
    }

    /**
     * One shared instance is changed in place by setAndSendStatus and passed to the listener.
     * value is one of the STATUS codes, and text is its run_status name.
     */
    public static class StatusInfo {
        public String text;
        public int value;

    }

    /**
     * Callbacks to the single static listener. Callbacks arrive on the thread that produces each
     * update.
     */
    public interface DataUpdateListener {
        void onProgressUpdated(ProgressInfo progressInfo);
        void onStatusInfoUpdated(StatusInfo statusInfo);
        void onGpxUpdated(int value);
        void onMovementUpdated(int movement);
    }

    /**
     * Returned from onBind so that a bound client can call this service's instance methods, such
     * as setListener, directly.
     */
    public class LocalBinder extends Binder {
        public TracklogService getService() {
    // Return this instance so clients can call public methods.
            return TracklogService.this;
        }
    }

}
