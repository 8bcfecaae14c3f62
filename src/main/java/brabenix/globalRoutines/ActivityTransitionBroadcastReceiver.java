/*
 * Turns activity-recognition broadcasts into an automatic pause and resume of track recording,
 * with all state kept in AppPreferences. onReceive handles two kinds of intent: a single result,
 * which passes on its most probable activity, and a transition result, which passes on each ENTER
 * event. handleActivityTransition drops unknown, tilting and repeated activity types. It then
 * pauses on STILL and resumes on any other type, adding each finished pause to a running total of
 * paused milliseconds.
 */
package brabenix.globalRoutines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;
import java.util.TimeZone;

import brabenix.AppPreferences;

public class ActivityTransitionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the preference is off, nothing is recorded, so the latest activity and the pause
        // state stay as they were.
        if (!AppPreferences.useActivityTransition()) {
            return;
        }
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                handleActivityTransition(mostProbableActivity.getType(), mostProbableActivity.getConfidence());
            }
        } else if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    // Only ENTER events count; EXIT events are skipped.
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        // Transition events carry no confidence value, so a fixed 99 is passed.
                        handleActivityTransition(event.getActivityType(), 99);
                    }
                }
            }
        }
    }

    private void handleActivityTransition(int activityType, int confidence) {
        if (activityType == DetectedActivity.UNKNOWN || activityType == DetectedActivity.TILTING) {
            return;
        }
        // The last type is stored before acting, so a burst of identical reports changes the pause
        // state once: STILL, STILL, WALKING pauses once and then resumes once.
        if (activityType == AppPreferences.latestActivityTransition()) {
            return;
        }
        AppPreferences.setLatestActivityTransition(activityType);
        boolean activityIsPaused = false;
        if (activityType == DetectedActivity.STILL) {
            activityIsPaused = true;
        }
        // There are four cases. Paused and STILL: ignored. Paused and moving: resume. Not paused
        // and STILL: pause. Not paused and moving: nothing changes.
        if (AppPreferences.trackIsPaused() && activityIsPaused) {      // if paused before ignore this one
            return;
        } else if (AppPreferences.trackIsPaused() && !activityIsPaused) {
            AppPreferences.setTrackIsPaused(false);
            // A zero pause time means no start was recorded, so nothing is added. Example: paused
            // at 10,000 ms, resumed at 70,000 ms, earlier total 5,000 gives a stored total of
            // 65,000.
            if (AppPreferences.trackPauseTime() != 0)
                AppPreferences.setTrackPausedMillis(AppPreferences.trackPausedMillis() + new Date().getTime() - AppPreferences.trackPauseTime());
            AppPreferences.setTrackPauseTime(0);
        } else if (activityIsPaused) {
            AppPreferences.setTrackIsPaused(true);
            AppPreferences.setTrackPauseTime(new Date().getTime());
        }
        // Every handled change reapplies the current default zone to one shared formatter and GMT
        // to the other.
        GlobalRoutines.currentTimeFormat.setTimeZone(TimeZone.getDefault());
        GlobalRoutines.gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

}
