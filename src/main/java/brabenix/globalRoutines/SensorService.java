/*
 * Runs as a started, bound foreground service that arms the device's stationary, motion and
 * significant-motion trigger sensors plus the step detector, and relays each event to one
 * DataUpdateListener. A client binds, gets the service through LocalBinder and calls setListener;
 * events that arrive while no listener is set are dropped. onCreate prepares the notification
 * helper for the running Android level. onStartCommand calls startForeground with that helper's
 * notification and then arms the sensors, and onDestroy leaves the foreground state and releases
 * the sensors. Below Android 10 no notification is built and startForeground is not called.
 */
package brabenix.globalRoutines;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

//--------------------------------------------------------------------------------------------

/**
 * Service for notifying UI whenever motion is detected
 */
public class SensorService extends Service implements SensorEventListener {
    /**
     * Holds one client at a time: a later setListener replaces the earlier one, and both the step
     * listener and TriggerListener read this field on every event.
     */
    private DataUpdateListener listener; // Listener to send updates to

    private SensorEventListener mSensorEventListener;
    private TriggerEventListener mTriggerEventListener;
    private SensorManager sensorManager;
    private Sensor motionSensor;
    private Sensor stationarySensor;
    private Sensor stepSensor;
    private Sensor significantMotionSensor;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    public SensorService() {
    }

    // Class used for the client Binder
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service itself, so a bound client can call setListener and
         * removeListener on it directly.
         */
        public SensorService getService() {
            return SensorService.this;
        }
    }

    // Receiver of motion detection callbacks
    public interface DataUpdateListener {
        void onMotionDetected();

        void onSignificantMotionDetected();

        void onStationaryDetected();

        void onStepDetected();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the step detector is registered with this listener.
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR && listener != null)
            listener.onStepDetected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * This is required by SensorEventListener, and accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setListener(DataUpdateListener listener) { this.listener = listener; }

    public void removeListener() { this.listener = null; }

    /**
     * Runs once per service instance, before onStartCommand, so the helper's notification manager
     * and channel exist before the notification is built. The TriggerListener instance is kept so
     * onDestroy can cancel the same object.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorEventListener = this;
        mTriggerEventListener = new TriggerListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            LiveNotificationHelper.initialiseHelper();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LiveNotificationHelperCompat.initialiseHelper();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // This runs on every start command. The helper reuses its builder after the first call, so
        // a restart shows the same notification under the same ID.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Notification notification = LiveNotificationHelper.createInitialNotification();
            startForeground(LiveNotificationHelper.NOTIFICATION_ID, notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Notification notification = LiveNotificationHelperCompat.createInitialNotification();
            startForeground(LiveNotificationHelperCompat.NOTIFICATION_ID, notification);
        }

        // Trigger sensors are disarmed by the system after firing once, so every onStartCommand
        // re-arms each sensor the device provides; missing sensors are skipped. The step
        // detector is not a one-shot sensor, so it gets an ordinary listener instead.
        stationarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_STATIONARY_DETECT);
        if (stationarySensor != null) {
            sensorManager.requestTriggerSensor(mTriggerEventListener, stationarySensor);
        }
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MOTION_DETECT);
        if (motionSensor != null) {
            sensorManager.requestTriggerSensor(mTriggerEventListener, motionSensor);
        }
        significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (significantMotionSensor != null) {
            sensorManager.requestTriggerSensor(mTriggerEventListener, significantMotionSensor);
        }
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (stepSensor != null) {
        sensorManager.registerListener(mSensorEventListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // START_STICKY asks the system to recreate a killed service and call onStartCommand again,
        // which re-arms the sensors. The intent may then be null, but this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the Android 10 and later branches entered the foreground. From Android 12
        // STOP_FOREGROUND_REMOVE removes the notification, and before that the boolean form does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        }
        // The sensors armed or registered by onStartCommand are released.
        for (Sensor sensor : new Sensor[]{stationarySensor, motionSensor, significantMotionSensor}) {
            if (sensor != null) sensorManager.cancelTriggerSensor(mTriggerEventListener, sensor);
        }
        // Removes this listener from every sensor it was registered for, here only the step
        // detector.
        sensorManager.unregisterListener(mSensorEventListener);
    }

    /**
     * An inner class, so onTrigger reads the service's current listener field. One instance serves
     * all three trigger sensors and tells them apart by sensor type.
     */
    @SuppressLint("NewApi")
    public class TriggerListener extends TriggerEventListener {
        @Override
        public void onTrigger(TriggerEvent event) {

            // Each trigger is delivered once and is not re-armed here, so further events of that
            // type need another onStartCommand. Without a client listener the event is dropped.
            if (listener == null) return;
            switch(event.sensor.getType()) {
                case Sensor.TYPE_STATIONARY_DETECT:
                    listener.onStationaryDetected();
                    break;
                case Sensor.TYPE_MOTION_DETECT:
                    listener.onMotionDetected();
                    break;
                case Sensor.TYPE_SIGNIFICANT_MOTION:
                    listener.onSignificantMotionDetected();
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    listener.onStepDetected();
                    break;
            }
        }
    }

}

//--------------------------------------------------------------------------------------------
