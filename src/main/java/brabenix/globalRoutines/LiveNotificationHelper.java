package brabenix.globalRoutines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

import brabenix.BaseApplication;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

// --------------------------------------------------------------------------------------------------------

/**
 * Helper class for managing live update notifications specifically on android 14 (and higher) devices
 */
public class LiveNotificationHelper {
    /**
     * LiveNotificationHelperCompat uses the same channel id and notification id, so notify, cancel
     * and channel calls from either helper act on the same notification and channel.
     */
    private static final String CHANNEL_ID = "live_updates_channel";
    private static final String CHANNEL_NAME = "live Updates";
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Kept between calls so updates change the one notification rather than building a new one;
     * null means nothing has been built yet.
     */
    static Notification.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    private static boolean channelCreated = false;

    private static final String TRACKING = "Tracking";

    /**
     * Must precede all other calls to this class.
     * Initialises the static NotificationManager
     */
    public static void initialiseHelper() {
        // Requires an application context, and must run before showInitialNotification or
        // updateMessage, which use notificationManager without a null check.
        notificationManager = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        createServiceNotificationChannel(BaseApplication.getAppContext());
    }

    /**
     * Creates the intitial notification and make it a live update notification
     * @return the built notification
     */
    public static Notification createInitialNotification() {
        // Later calls reuse the existing builder, so the result carries whatever title and text
        // updateMessage last set, not the initial ones.
        if (notificationBuilder!=null) return notificationBuilder.build();
        Intent notificationIntent = new Intent(BaseApplication.getAppContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                BaseApplication.getAppContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new Notification.Builder(BaseApplication.getAppContext(), CHANNEL_ID)
                .setContentTitle(TRACKING)
                .setContentText("Service is running...")
                .setSmallIcon(R.drawable.walking)
                .setContentIntent(pendingIntent)
                .setStyle(new Notification.BigTextStyle().bigText(""))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);

        // Looked up by reflection so the code runs on platform versions whose Notification.Builder
        // lacks this method; any failure leaves an ordinary ongoing notification.
        try {
            // Use reflection to access Request Promoted Ongoing API
            Method method = notificationBuilder.getClass().getMethod("setRequestPromotedOngoing", boolean.class);
            method.invoke(notificationBuilder, true);
        } catch (Exception e) {
            // If API is not available, we'll continue with regular notification
        }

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
     * @param bigText: main body of live update notification
     */
    public static void updateMessage(String title, String message, String bigText) {
        // Creates and posts the initial notification so the builder exists; on this path the
        // notification is posted twice.
        if (notificationBuilder==null) showInitialNotification();
        notificationBuilder
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(bigText))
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
     * Deletes the live update notification channel
     */
    public static void deleteNotificationChannel(){
        // Channels exist only from API 26; before initialiseHelper there is no manager to delete
        // with.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (notificationManager==null) return;
        try {
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
            // So that a later initialiseHelper creates the channel again.
            channelCreated = false;
        } catch (Exception e) {
        }
    }

    /**
     * creates the live update notification channel if it doesn't already exist
     * @param context
     */
    public static void createServiceNotificationChannel(Context context) {
        // channelCreated only becomes true on API 26 and higher, so below that this guard never
        // returns early.
        if (channelCreated) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Replaces the manager set by initialiseHelper with one from the given context.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Sound and vibration are off so the high-importance channel is prominent without
            // alerting. The system keeps a channel's settings once it is created, so changes here
            // take effect only after the channel is deleted or the id changes.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            channelCreated=true;
        }
    }
}
// --------------------------------------------------------------------------------------------------------
