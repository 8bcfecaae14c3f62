/*
 * Builds and posts the ongoing status notification for the tracking service, showing live track
 * distance, height gained and lost, altitude and average speed. showTrackingNotification fetches
 * the NotificationManager on first use and, on Android 8 and later, creates the low-importance
 * channel. It then asks getTrackingNotification for a notification, which reads the figures from
 * TracklogService through currentProgress and returns null when nothing worth showing has changed.
 * getActivityNotification builds a similar notification that shows the latest activity transition
 * instead of the track figures. Static fields hold the manager, the last progress line and the
 * time of the last show call, so cancelNotification and areNotificationsEnabled only reach the
 * system after the first show call.
 */
package brabenix.globalRoutines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Objects;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.service.TracklogService;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

public class Notifications {
    /**
     * Both builders and the channel creation use this id; a notification built for a channel id
     * that was never created is not shown on Android 8 and later.
     */
    public static final String CHANNEL_ID = "tracklog_channel";
    /**
     * A fixed id means each notify replaces the previous tracking notification rather than adding
     * another, and cancel removes that one.
     */
    public static final int NOTIFICATION_ID = 123;
    /**
     * Set at the end of every showTrackingNotification call, including calls where nothing was
     * posted because the progress was unchanged.
     */
    public static Date latestNotificationDate = null;
    /**
     * First line of the last tracking text that was built, compared against the new one to decide
     * whether a rebuild is needed.
     */
    public static String latestProgress = null;

    /**
     * Stays null until showTrackingNotification first runs.
     */
    static private NotificationManager nm;

    /**
     * Does nothing if showTrackingNotification has never run, because the manager has not been
     * fetched yet.
     */
    public static void cancelNotification() {
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Reports true until showTrackingNotification has fetched the manager, so early callers assume
     * notifications are allowed.
     */
    public static boolean areNotificationsEnabled() {
        if (nm != null) return nm.areNotificationsEnabled();
        else return true;
    }


    public static void showTrackingNotification() {
        if (nm == null) {
            nm = (NotificationManager)
                    BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created inside the null check, so it is set up once per process,
            // together with the first fetch of the manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "Tracklog service";
                // set its properties
                NotificationChannel chan = new NotificationChannel(
                        CHANNEL_ID,
                        name,
                        NotificationManager.IMPORTANCE_LOW);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                chan.setShowBadge(false);
                nm.createNotificationChannel(chan);
            }
        }
        // Passing true makes the builder return null when the progress line is unchanged; the
        // notify below is then skipped, but the date is still updated.
        Notification notification = getTrackingNotification(true);
        if (notification != null) {
            // These flags are added to those the builder set.
            // FLAG_NO_CLEAR keeps the user from swiping the notification away.
            notification.flags |= Notification.FLAG_NO_CLEAR
                    | Notification.FLAG_FOREGROUND_SERVICE;
            // This field only affects Android versions below 8; from 8 on, the channel's low
            // importance decides how the notification is shown.
            notification.priority = Notification.PRIORITY_MAX;
            if (nm != null) nm.notify(NOTIFICATION_ID, notification);
        }
        latestNotificationDate = new Date();
    }

    /**
     * With updating true, returns null when the distance and height line matches the last one; it
     * always returns null when that line is empty. Otherwise it records the line and builds the
     * notification with a custom view.
     */
    public static Notification getTrackingNotification(boolean updating){

        String[] progressNow = currentProgress();
        // Only the first line is compared, so if it reads the same on two calls, changes to
        // altitude, speed or the clock alone do not trigger an update.
        if (updating && (latestProgress != null) && latestProgress.equals(progressNow[0])) return null;
        if (progressNow[0].isEmpty()) return null;
        // Recorded before building, also when called with updating false, so a later update call
        // compares against this text.
        latestProgress = progressNow[0];
        // The current time is added after the second line, so the shown text says when it was last
        // refreshed.
        String currentTime = GlobalRoutines.currentTimeFormat.format(new Date());
        SpannableString progressText =
                new SpannableString(progressNow[0] + "\n" + progressNow[1] + " " + currentTime);


        Intent toLaunch = new Intent(BaseApplication.getAppContext(), MainActivity.class);
        toLaunch.setAction(Intent.ACTION_MAIN);
        toLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent tracklogPendingIntent;

        // Request code 0 with FLAG_UPDATE_CURRENT lets the system reuse a matching PendingIntent
        // and refresh its extras instead of stacking new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ requires an explicit mutability flag
            tracklogPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, toLaunch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } else {
            tracklogPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, toLaunch,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The custom view repeats the title and progress text and adds tap targets: one opens
        // MainActivity, the other launches a second app when it is present.
        RemoteViews expandedView = new RemoteViews(
                BaseApplication.getAppContext().getPackageName(), R.layout.view_expanded_notification);
        expandedView.setTextViewText(R.id.notification_title, TracklogService.serviceStatusText());
        expandedView.setTextViewText(R.id.notification_message, progressText);
        expandedView.setOnClickPendingIntent(R.id.notification_tracklog_icon, tracklogPendingIntent);

        PackageManager packageManager = BaseApplication.getAppContext().getPackageManager();

        // The second icon gets a click action only when that package is installed and has a launch
        // intent; otherwise tapping it does nothing.
        if (GlobalRoutines.isPackageInstalled("com.norvatec")) {
            Intent mmTracker = packageManager.getLaunchIntentForPackage("com.norvatec");
            if (mmTracker != null) {
                mmTracker.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent mmtrackerPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ requires an explicit mutability flag
                    mmtrackerPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, mmTracker,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    mmtrackerPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, mmTracker,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                 expandedView.setOnClickPendingIntent(R.id.notification_mmtracker_icon, mmtrackerPendingIntent);
            }
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                BaseApplication.getAppContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.walking_white);
        builder.setContentTitle(TracklogService.serviceStatusText());
        builder.setContentText(progressText);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(tracklogPendingIntent);


        // DecoratedCustomViewStyle places the custom view inside the system's standard
        // notification frame, so the small icon and header still appear.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(expandedView);

        return builder.build();
    }



    /**
     * Unlike the tracking builder, this one never reads or sets latestProgress and never returns
     * null.
     */
    public static Notification getActivityNotification(){
        Intent toLaunch = new Intent(BaseApplication.getAppContext(), MainActivity.class);
        toLaunch.setAction(Intent.ACTION_MAIN);
        toLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent tracklogPendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ requires an explicit mutability flag
            tracklogPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, toLaunch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            tracklogPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, toLaunch,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews expandedView = new RemoteViews(
                BaseApplication.getAppContext().getPackageName(), R.layout.view_expanded_notification);
        // The custom view leaves its title blank and shows the description of the latest activity
        // transition stored in the preferences.
        expandedView.setTextViewText(R.id.notification_title, "");
        expandedView.setTextViewText(R.id.notification_message,
                GlobalRoutines.activityTypeDesc(AppPreferences.latestActivityTransition()));
        expandedView.setOnClickPendingIntent(R.id.notification_tracklog_icon, tracklogPendingIntent);

        PackageManager packageManager = BaseApplication.getAppContext().getPackageManager();

        if (GlobalRoutines.isPackageInstalled("com.norvatec")) {
            Intent mmTracker = packageManager.getLaunchIntentForPackage("com.norvatec");
            if (mmTracker != null) {
                mmTracker.addCategory(Intent.CATEGORY_LAUNCHER);

                PendingIntent mmtrackerPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ requires an explicit mutability flag
                    mmtrackerPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, mmTracker,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    mmtrackerPendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, mmTracker,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                expandedView.setOnClickPendingIntent(R.id.notification_mmtracker_icon, mmtrackerPendingIntent);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                BaseApplication.getAppContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.walking_white);
        // Here the service status goes into the content text with a blank title, the reverse of
        // the tracking notification.
        builder.setContentText(TracklogService.serviceStatusText());
        builder.setContentTitle("");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(tracklogPendingIntent);


        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(expandedView);

        return builder.build();

    }


    /**
     * Builds two lines: the first holds distance and height gained and lost, the second holds
     * altitude and average speed. Only the first line is used to detect changes.
     */
    private static String[] currentProgress() {


        String line1, line2;
        // Distance is always shown in both miles and kilometres, whatever the unit preferences
        // say.
        line1 = GlobalRoutines.twoSigDigits.format(TracklogService.liveTrackDistance().miles.value) + " mi ";
        line1 += GlobalRoutines.twoSigDigits.format(TracklogService.liveTrackDistance().kilometres.value) + " km";

        line2 = "";

        // The height unit preference picks metres or feet for height gained, lost and altitude,
        // independently of the distance unit preference used for speed below.
        if (AppPreferences.metricHeightUnits()) {
            line1 += " +" +
                    GlobalRoutines.zeroSigDigits.format(TracklogService.trackHeightGained().metres.value);
            line1 += " -" +
                    GlobalRoutines.zeroSigDigits.format(TracklogService.trackHeightLost().metres.value) + " m";
            // Altitude is left out until a value exists; requireNonNull repeats the null test on
            // the value that was just checked.
            if (TracklogService.latestAltitude() != null) {
                line2 += "(" +
                        GlobalRoutines.zeroSigDigits.format(Objects.requireNonNull(TracklogService.latestAltitude()).metres.value) +
                        "m) ";
            }
        } else {
            line1 += " +"
                    + GlobalRoutines.zeroSigDigits.format(TracklogService.trackHeightGained().feet.value);
            line1 += " -" +
                    GlobalRoutines.zeroSigDigits.format(TracklogService.trackHeightLost().feet.value) + " ft";
            if (TracklogService.latestAltitude() != null) {
                line2 += "(" +
                        GlobalRoutines.zeroSigDigits.format(Objects.requireNonNull(TracklogService.latestAltitude()).feet.value) +
                        "ft) ";
            }
        }

        // average speed is only shown once the track exceeds 100 metres
        if (AppPreferences.metricDistanceUnits()) {
            // The test is strictly greater, so at exactly 100.0 metres, or for example at 80
            // metres, the resource string gets "0" in place of a computed average.
            if (TracklogService.liveTrackDistance().metres.value > 100.0)
                line2 += BaseApplication.getAppContext().getString(R.string.show_kph2,
                        GlobalRoutines.twoSigDigits.format(TracklogService.trackAverageSpeed().kilometresPerHour.value));
            else
                line2 += BaseApplication.getAppContext().getString(R.string.show_kph2, "0");
        } else {
            // Same 100-metre threshold, measured in metres, with the speed shown in miles per
            // hour.
            if (TracklogService.liveTrackDistance().metres.value > 100.0)
                line2 += BaseApplication.getAppContext().getString(R.string.show_mph2,
                        GlobalRoutines.twoSigDigits.format(TracklogService.trackAverageSpeed().milesPerHour.value));
            else
                line2 += BaseApplication.getAppContext().getString(R.string.show_mph2, "0");
        }

        // Element 0 is what getTrackingNotification compares with latestProgress; element 1 is
        // shown after a line break, followed by the time.
        return new String[]{line1, line2};
    }
}
