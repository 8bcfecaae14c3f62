package brabenix.globalRoutines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import brabenix.BaseApplication;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

// --------------------------------------------------------------------------------------------------------

/**
 * Helper class for managing live update notifications specifically on android 10 (and higher) devices
 */
public class LiveNotificationHelperCompat {
    // Define unique channel and notification ids
    private static final String CHANNEL_ID = "live_updates_channel";
    /**
     * Same channel name, channel id and notification id as LiveNotificationHelper, so both helpers
     * share the channel and the posted notification.
     */
    private static final String CHANNEL_NAME = "live Updates";
    public static final int NOTIFICATION_ID = 1001;
    /**
     * Reused by updateMessage so every update replaces the same notification; null until
     * createInitialNotification runs.
     */
    static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    private static boolean channelCreated = false;

    /**
     * Must precede all other calls to this class.
     * Initialises the static NotificationManager
     */
    public static void initialiseHelper() {
        // Must run before showInitialNotification or updateMessage, which call notificationManager
        // without a null check.
        notificationManager = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        createServiceNotificationChannel(BaseApplication.getAppContext());
    }

    /**
     * Creates the intitial notification and make it a live update notification
     * @return the built notification
     */
    public static Notification createInitialNotification() {
        // Later calls return the current builder state, including any title and text set by
        // updateMessage.
        if (notificationBuilder!=null) return notificationBuilder.build();
        Intent notificationIntent = new Intent(BaseApplication.getAppContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                BaseApplication.getAppContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(BaseApplication.getAppContext(), CHANNEL_ID)
                .setContentTitle("Live Update Service")
                .setContentText("Service is running...")
                .setSmallIcon(R.drawable.walking)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true) // Non-dismissible notification
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);

        // No sound or vibration
        notificationBuilder.setDefaults(0);
        // Clears defaults, sound and vibration so only the first post can alert at most;
        // setOnlyAlertOnce covers later updates.
        notificationBuilder.setSound(null);
        notificationBuilder.setVibrate(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setSilent(true);
        }
        // Overrides the PRIORITY_DEFAULT set above. From API 26 the channel's importance is what
        // the system uses, and that channel is created as IMPORTANCE_HIGH.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        return notificationBuilder.build();
   }

    /**
     * Causes the intitial notification for the service to be displayed and
     *    set as an "ongoing" notifiion
     */
    public static void showInitialNotification() {
        notificationManager.notify(NOTIFICATION_ID, createInitialNotification());
    }

    /**
     * Allows main content of notification to be updated
     * @param title: notification title
     * @param message: notification content text
     */
    public static void updateMessage(String title, String message) {
        // Builds and posts the initial notification first so the builder is not null; it is then
        // posted a second time below.
        if (notificationBuilder==null) showInitialNotification();
        notificationBuilder
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(0, 0, false);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Cancels the live update notification
     */
    public static void cancelNotification() {
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * creates the live update notification channel if it doesn't already exist
     * @param context
     */
    public static void createServiceNotificationChannel(Context context) {
        if (channelCreated) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses a local manager, so the static notificationManager is set only by
            // initialiseHelper.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
            // Stays false below API 26, so every call there passes the guard and does nothing.
            channelCreated=true;
        }
    }
}
// --------------------------------------------------------------------------------------------------------
