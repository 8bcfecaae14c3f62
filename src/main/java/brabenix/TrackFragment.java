/*
 * Shows the live state of the track recorded by TracklogService: distance, average and active
 * speeds, elapsed, paused and active times, height gained and lost, point count with fix
 * percentage, the detected activity icon, a status line and a progress bar. While the fragment has
 * focus, a java.util.Timer fires every second and posts showTrackInfo to the UI thread. That
 * method rereads the service's static state and AppPreferences and redraws every field, and
 * pausing or destroying the fragment cancels the timer. Tapping a distance, speed or height value
 * flips the matching unit preference and redraws at once. The run and stop buttons forward to
 * MainActivity, and the share button offers the latest track file to other apps through a chooser.
 */
package brabenix;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.ProgressInfo;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackFile;
import brabenix.qct.helpers.Speed;
import brabenix.service.TracklogService;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.tracklog.TrackFileInfo;
import brabenix.widgets.TextProgressBar;

/**
 * Views are looked up once in onCreateView. Several update methods check their views for null so
 * they can be called before the layout exists. All of them rely on mainActivity, which
 * onCreateView and gotFocus assign.
 */
public class TrackFragment extends Fragment {
    /**
     * Period of the refresh timer; the first tick is scheduled with no delay, so the screen fills
     * as soon as focus is gained.
     */
    private static final long TIMER_MAIN_TICKS = 1000; // ms timer events

    private TextView infoBox1;

    private ImageView activityImageView;
    private TextView distanceTextHeading;
    private TextView distanceText;
    private TextView heightText;
    private TextView heightTextHeading;
    private TextView pointsText;
    private TextView timeTakenText;
    private TextView timePausedText;
    private TextView timeWalkedText;
    private TextView averageSpeedText;
    private TextView averageSpeedHeading;
    private TextView walkSpeedText;
    private TextView walkSpeedHeading;

    private TextProgressBar gpsProgress1;
    private Button runButton1;
    private Button stopButton1;
    private FloatingActionButton shareFab;

    /**
     * Non-null only while the fragment has focus. gotFocus creates it only when it is null, and
     * lostFocus cancels and clears it, so at most one timer ticks at a time.
     */
    private Timer TimerMain;

    MainActivity mainActivity;

    /**
     * Activity type last drawn by showUserActivityType. The value -2 matches the case that clears
     * the image, and gotFocus resets the field to it so the next refresh redraws the icon for any
     * other type.
     */
    private int displayedActivityType = -2;

    /**
     * Name and path of the track offered for sharing. deduceLatestTrack refills them on every
     * refresh and on each tap of the share button, and either may be null.
     */
    String latestTrackName;
    String latestTrackPath;

    public TrackFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast holds only while this fragment is hosted by MainActivity; requireActivity
        // throws if the fragment is not attached.
        mainActivity = (MainActivity) requireActivity();
        View v = inflater.inflate(R.layout.fragment_track, container, false);
        // On API 29 and above, when MainActivity has recorded insets, the bottom inset is added to
        // the button row's existing bottom margin. This lifts the row by that amount and keeps the
        // other three margins unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (MainActivity.insets != null) {
                RelativeLayout buttonsLayout = v.findViewById(R.id.buttonsLayout);
                if (buttonsLayout != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) buttonsLayout.getLayoutParams();
                    marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin,
                            marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin + MainActivity.insets.bottom);
                    buttonsLayout.setLayoutParams(marginLayoutParams);
                }
            }
        }
        activityImageView = v.findViewById(R.id.activityImageView);
        infoBox1 = v.findViewById(R.id.infoBox1);
        distanceTextHeading = v.findViewById(R.id.distanceTextHeading);
        heightTextHeading = v.findViewById(R.id.heightTextHeading);
        distanceText = v.findViewById(R.id.distanceText);
        heightText = v.findViewById(R.id.heightText);
        pointsText = v.findViewById(R.id.pointsText);
        timeTakenText = v.findViewById(R.id.timeTakenText);
        timePausedText = v.findViewById(R.id.timePausedText);
        timeWalkedText = v.findViewById(R.id.timeWalkedText);
        averageSpeedText = v.findViewById(R.id.averageSpeedText);
        walkSpeedText = v.findViewById(R.id.walkSpeedText);
        averageSpeedHeading = v.findViewById(R.id.averageSpeedHeading);
        walkSpeedHeading = v.findViewById(R.id.walkSpeedHeading);
        gpsProgress1 = v.findViewById(R.id.gpsProgress1);
        runButton1 = v.findViewById(R.id.runButton1);
        stopButton1 = v.findViewById(R.id.stopButton1);
        // The progress bar is optional in the layout, so its drawable is set only when it was
        // found.
        if (gpsProgress1 != null) {
            gpsProgress1.setProgressDrawable(ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.greenprogress, null));
        }
        // Both speed values follow the distance unit preference, so tapping either speed toggles
        // distance units, the same as tapping the distance itself.
        distanceText.setOnClickListener(this::distanceClick);
        heightText.setOnClickListener(this::heightClick);
        averageSpeedText.setOnClickListener(this::distanceClick);
        walkSpeedText.setOnClickListener(this::distanceClick);
        runButton1.setOnClickListener(view -> mainActivity.runButtonClick(view));
        stopButton1.setOnClickListener(view -> mainActivity.stopButtonClick(view));
        shareFab = v.findViewById(R.id.shareFab);
        // The track is recomputed on tap rather than taken from the last refresh. If no name or
        // path can be found, the tap does nothing.
        shareFab.setOnClickListener(view -> {
            deduceLatestTrack();
            if (latestTrackName == null || latestTrackPath == null) {
                return;
            }
            // The dialog title is the track name in the accent colour, so the user sees which file
            // will be sent before confirming.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity, R.style.AlertDialogCustom));
            alertDialog.setTitle(GlobalRoutines.setTextColour(latestTrackName,
                    ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
            alertDialog.setMessage(R.string.shareTrack);
            // Together with setCanceledOnTouchOutside(false) below, this forces an explicit yes or
            // no.
            alertDialog.setCancelable(false);
            // The lambda needs effectively final locals, so the name and path are copied here and
            // the shared file stays the one named in the dialog.
            String finalLatestTrackName = latestTrackName;
            String finalLatestTrackPath = latestTrackPath;
            alertDialog.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Uri fileUri = GpxRoutines.shareTrack(finalLatestTrackName, finalLatestTrackPath);
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // The receiving app gets read access to the returned content URI only through this
                // flag; without it the chooser target could not open the file.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("application/gpx+xml");
                startActivity(Intent.createChooser(sendIntent, null));
            });
            alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                // Do nothing
            });
            AlertDialog dlg = alertDialog.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } );
        // gotFocus also runs in onResume. Its null check on the timer stops the second call from
        // scheduling another timer.
        gotFocus();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        lostFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        gotFocus();
    }

    /**
     * Refreshes everything once right away, then starts the one-second timer if none is running.
     * Resetting displayedActivityType forces the activity icon to be redrawn even if the stored
     * type has not changed.
     */
    private void gotFocus() {
        mainActivity = (MainActivity) requireActivity();
        showServiceProgressInfo();
        setButtons();
        mainActivity.showRelevantButtons(Constants.FRAGMENT_TRACK);
        displayedActivityType = -2;
        showTrackInfo();
        if (TimerMain == null) {
            TimerMain = new Timer();
            TimerMain.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerMain_Method();
                }
            }, 0, TIMER_MAIN_TICKS);
        }
    }
    /**
     * Public so the host can stop refreshes; after this, only an explicit call or gotFocus updates
     * the screen.
     */
    public void lostFocus() {
        if (TimerMain != null) {
            TimerMain.cancel();
            TimerMain = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lostFocus();
    }

    /**
     * Timer callbacks arrive on the Timer's own thread, and views may only be changed on the UI
     * thread, so the refresh is posted there.
     */
    private void TimerMain_Method() {
        mainActivity.runOnUiThread(TimerMain_Tick);
    }
    private final Runnable TimerMain_Tick = this::showTrackInfo;

    /**
     * Returns early if the fragment was never given its activity. Otherwise each call recomputes
     * all values from scratch, so it can be called at any time, for example after a unit toggle.
     */
    public void showTrackInfo() {

        if (mainActivity == null) {
            return;
        }
        // Negative paused totals are clamped to zero before use, so active time can never exceed
        // elapsed time.
        long trackPauseMillis = getPausedMillis();
        showUserActivityType(AppPreferences.latestActivityTransition());
        if (trackPauseMillis < 0) {
            trackPauseMillis = 0;
        }
        // Active time is elapsed time minus paused time, clamped at zero. For example, 3600000 ms
        // elapsed with 600000 ms paused gives 3000000 ms active.
        long trackActiveMillis = TracklogService.trackElapsedMillis() - trackPauseMillis;
        if (trackActiveMillis < 0) {
            trackActiveMillis = 0;
        }
        Speed trackActiveSpeed = new Speed(0.0);
        // Active speed stays zero when there is no active time or no distance, which also avoids
        // dividing by zero. For example, 1500 m over 600000 active ms gives 1500 * 1000 / 600000 =
        // 2.5 m/s.
        if (trackActiveMillis != 0) {
            if (TracklogService.liveTrackDistance().metres.value != 0) {
                trackActiveSpeed = new Speed(TracklogService.liveTrackDistance().metres.value * 1000.0 / trackActiveMillis);  // Active metres per sec
            }
        }

        // Distances
        boolean metricDistanceUnits = AppPreferences.metricDistanceUnits();
        if (!metricDistanceUnits) {
            averageSpeedHeading.setText(GlobalRoutines.toggleInfo(R.string.averageSpeed, 2, 1));
            walkSpeedHeading.setText(GlobalRoutines.toggleInfo(R.string.walkSpeed, 2, 1));
            distanceTextHeading.setText(GlobalRoutines.toggleInfo(R.string.distance, 2, 1));
            distanceText.setText(mainActivity.getString(R.string.show_miles, GlobalRoutines.twoSigDigits.format(TracklogService.liveTrackDistance().miles.value)));
            // Speeds are shown only once the track has passed 100 m; before that both read N/A in
            // either unit system.
            if (TracklogService.liveTrackDistance().metres.value > 100) {
                averageSpeedText.setText(mainActivity.getString(R.string.show_mph, GlobalRoutines.twoSigDigits.format(TracklogService.trackAverageSpeed().milesPerHour.value)));
                walkSpeedText.setText(mainActivity.getString(R.string.show_mph, GlobalRoutines.twoSigDigits.format(trackActiveSpeed.milesPerHour.value)));
            } else {
                averageSpeedText.setText("N/A");
                walkSpeedText.setText("N/A");
            }
        } else {
            averageSpeedHeading.setText(GlobalRoutines.toggleInfo(R.string.averageSpeed, 2, 2));
            walkSpeedHeading.setText(GlobalRoutines.toggleInfo(R.string.walkSpeed, 2, 2));
            distanceTextHeading.setText(GlobalRoutines.toggleInfo(R.string.distance, 2, 2));
            distanceText.setText(mainActivity.getString(R.string.show_km, GlobalRoutines.twoSigDigits.format(TracklogService.liveTrackDistance().kilometres.value)));
            if (TracklogService.liveTrackDistance().metres.value > 100) {
                averageSpeedText.setText(mainActivity.getString(R.string.show_kph, GlobalRoutines.twoSigDigits.format(TracklogService.trackAverageSpeed().kilometresPerHour.value)));
                walkSpeedText.setText(mainActivity.getString(R.string.show_kph, GlobalRoutines.twoSigDigits.format(trackActiveSpeed.kilometresPerHour.value)));
            } else {
                averageSpeedText.setText("N/A");
                walkSpeedText.setText("N/A");
            }
        }
        // Without a start date, the elapsed-time box is cleared rather than left showing an older
        // value.
        String timeTakenInfo = "";
        if (TracklogService.liveTrackStartDate() != null) {
            timeTakenInfo += TracklogService.trackStartDateString() + "\n";
            timeTakenInfo += TracklogService.trackElapsedMillisString();
        }
        timeTakenText.setText(timeTakenInfo);
        // Both times go through formatMillis, which renders a millisecond count as a GMT clock
        // time, so durations come out as hours, minutes and seconds.
        timePausedText.setText(formatMillis(trackPauseMillis));
        timeWalkedText.setText(formatMillis(trackActiveMillis));

        // Heights
        boolean metricHeightUnits = AppPreferences.metricHeightUnits();
        if (metricHeightUnits) {
            heightTextHeading.setText(GlobalRoutines.toggleInfo(R.string.height, 2, 2));
            String mess = "+" + TracklogService.trackHeightGained().metres.shortFormat();
            mess += "\n-" + TracklogService.trackHeightLost().metres.shortFormat();
            heightText.setText(mess);
        } else {
            heightTextHeading.setText(GlobalRoutines.toggleInfo(R.string.height, 2, 1));
            String mess = "+" + TracklogService.trackHeightGained().feet.shortFormat();
            mess += "\n-" + TracklogService.trackHeightLost().feet.shortFormat();
            heightText.setText(mess);

        }

        // Points
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        // With no points yet, a fixed "0 (0%)" is shown; otherwise the count is followed by the
        // fix percentage from trackFixPercent.
        if (TracklogService.getLiveTrackPointsCount() < 1) {
            builder.append("0 (0%)");
        } else {
            builder.append(GlobalRoutines.zeroSigDigits.format (TracklogService.getLiveTrackPointsCount()));
            builder.append(" (");
            builder.append(GlobalRoutines.zeroSigDigits.format(trackFixPercent()));
            builder.append("%)");
        }
        // While recording, the time of the latest fix is added on a second line at three quarters
        // of the normal text size.
        if ((TracklogService.isRunning) && (TracklogService.latestFixTime()!= null)) {
            builder.append("\n");
            builder.append(GlobalRoutines.setTextSize(GlobalRoutines.currentTimeFormat.format(TracklogService.latestFixTime()), 0, 0.75f));
        }
        pointsText.setText(builder);

        // Info box
        if (TracklogService.statusInfo() != null) {
            setInfoBox1(TracklogService.statusInfo().text);
        } else {
            setInfoBox1("");
        }
        setButtons();
        // The share button is shown only when a track name and path are known and the live track
        // holds more than one point.
        deduceLatestTrack();
        boolean latestTrackInfo = false;
        if ((latestTrackName != null) && (latestTrackPath != null)) {
            if (TracklogService.getLiveTrackPointsCount() > 1) {
                latestTrackInfo = true;
            }
        }
        setShareIcon(latestTrackInfo);
    }
    private void distanceClick(View view) {
        AppPreferences.toggleDistanceUnits();
        showTrackInfo();
    }
    private void heightClick(View view) {
        AppPreferences.toggleHeightUnits();
        showTrackInfo();
    }

    /**
     * Formats the value as a time of day in GMT, so a duration such as 5400000 ms reads as one and
     * a half hours in whatever pattern gmtTimeFormat uses. The value -9999 yields an empty string.
     * The time zones of the shared formatters are set again on every call.
     */
    public static String formatMillis(long millis) {
        GlobalRoutines.currentTimeFormat.setTimeZone(TimeZone.getDefault());
        GlobalRoutines.gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String s = "";
        if (millis != -9999) {
            s = GlobalRoutines.gmtTimeFormat.format(new Date(millis));
        }
        return s;
    }
    /**
     * Redraws only when the type differs from the one on screen, so the once-a-second refresh does
     * not reset the image each time. The tint shows the state: green for movement, yellow for
     * tilting or unknown, red for still or paused.
     */
    private void showUserActivityType(int activityType) {
        if (activityType != displayedActivityType) {
            if (activityImageView != null) {
                switch (activityType) {
                    case DetectedActivity.IN_VEHICLE: { activityImageView.setImageResource(R.drawable.ic_driving); activityImageView.setColorFilter(Color.GREEN); break; }
                    case DetectedActivity.ON_BICYCLE: { activityImageView.setImageResource(R.drawable.ic_on_bicycle);activityImageView.setColorFilter(Color.GREEN); break; }
                    case DetectedActivity.ON_FOOT: { activityImageView.setImageResource(R.drawable.ic_walking); activityImageView.setColorFilter(Color.GREEN); break; }
                    case DetectedActivity.RUNNING: { activityImageView.setImageResource(R.drawable.ic_running); activityImageView.setColorFilter(Color.GREEN); break; }
                    case DetectedActivity.TILTING: { activityImageView.setImageResource(R.drawable.ic_tilting); activityImageView.setColorFilter(Color.YELLOW); break; }
                    case DetectedActivity.WALKING: { activityImageView.setImageResource(R.drawable.ic_walking); activityImageView.setColorFilter(Color.GREEN); break; }
                    // -1 is treated the same as DetectedActivity.UNKNOWN.
                    case -1:
                    case DetectedActivity.UNKNOWN: { activityImageView.setImageResource(R.drawable.ic_unknown); activityImageView.setColorFilter(Color.YELLOW); break; }
                    case DetectedActivity.STILL: { activityImageView.setImageResource(R.drawable.ic_still); activityImageView.setColorFilter(Color.RED); break; }
                    case -2: { activityImageView.setImageDrawable(null ); break; }
                    // Track paused
                    case -9999: { activityImageView.setImageResource(R.drawable.ic_paused); activityImageView.setColorFilter(Color.RED); break; }
                    // An unmatched type leaves the previous image in place but is still recorded
                    // below, so it is not retried until the type changes.
                    default: { break; }
                }
            }
            displayedActivityType = activityType;
        }
    }

    /**
     * Uses integer division, so the result is rounded down. For example, 90 points and 10 failures
     * give 9000 / 100 = 90. With zero points it returns 0 without dividing, which also covers the
     * case where both counts are zero.
     */
    public static int trackFixPercent() {
        if (TracklogService.getLiveTrackPointsCount() == 0) {
            return 0;
        } else {
            return (TracklogService.getLiveTrackPointsCount() * 100) / (TracklogService.getLiveTrackPointsCount() + TracklogService.getLiveTrackFailCount());
        }
    }

    /**
     * Copies the service's current progress onto the bar. It does nothing when the service has no
     * progress info or the bar is absent, and any exception is ignored.
     */
    public void showServiceProgressInfo() {
        try {
            if ((TracklogService.progressInfo() != null) && (gpsProgress1 != null)) {
                gpsProgress1.setMax(TracklogService.progressInfo().max);
                gpsProgress1.setProgress(TracklogService.progressInfo().progress);
                gpsProgress1.setTextSize(20);
                gpsProgress1.setText(TracklogService.progressInfo().text);
                gpsProgress1.postInvalidate();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
    /**
     * A max of -9999 clears the bar to zero with no text. Otherwise the text comes from the string
     * resource textId when that is non-zero, and from the raw text when it is zero.
     */
    public void showProgressInfo(ProgressInfo progressInfo) {
        try {
            if ((gpsProgress1 != null) && (progressInfo != null)) {
                if (progressInfo.max != -9999) {
                    gpsProgress1.setMax(progressInfo.max);
                    gpsProgress1.setProgress(progressInfo.progress);
                    gpsProgress1.setTextSize(20);
                    if (progressInfo.textId != 0) {
                        gpsProgress1.setText(getString(progressInfo.textId));
                    } else {
                        gpsProgress1.setText(progressInfo.text);
                    }
                } else {
                    gpsProgress1.setProgress(0);
                    gpsProgress1.setText("");
                }
                gpsProgress1.postInvalidate();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
    /**
     * While recording, the buttons read refresh and stop; when idle, they read run and quit. Their
     * clicks always go to the same MainActivity handlers, so those handlers must check the service
     * state themselves.
     */
    public void setButtons() {
        if ((runButton1 != null) && (stopButton1 != null)) {
            if (TracklogService.isRunning) {
                runButton1.setText(mainActivity.getString(R.string.refresh));
                stopButton1.setText(mainActivity.getString(R.string.stop));
            } else {
                runButton1.setText(mainActivity.getString(R.string.run));
                stopButton1.setText(mainActivity.getString(R.string.quit));
            }

        }
    }
    /**
     * Safe to call before the view exists; the text is simply dropped when the box has not been
     * found.
     */
    public void setInfoBox1(String text) {
                if (infoBox1 != null) {
                    infoBox1.setText(text);
                }
    }
    /**
     * Stored paused time, plus the pause in progress when the latest activity is STILL, a pause
     * start time is recorded and the service is running. For example, 60000 ms stored plus a pause
     * that began 30000 ms ago gives 90000 ms.
     */
    private long getPausedMillis() {
         long pausedMillis;
        if ((AppPreferences.latestActivityTransition() == DetectedActivity.STILL) &&
                (AppPreferences.trackPauseTime() > 0) && (TracklogService.isRunning)) {
            long now = new Date().getTime();
            pausedMillis = AppPreferences.trackPausedMillis() + (now - AppPreferences.trackPauseTime());
        } else {
            pausedMillis = AppPreferences.trackPausedMillis();
        }
        return pausedMillis;
    }
    /**
     * The three overloads chain from a string resource id, to plain text with the app name as
     * title, to the coloured dialog.
     */
    public void showDialogOK(int id) {
        showDialogOK(getString(id));
    }

    public void showDialogOK(String text) {
        SpannableString title = new SpannableString(getString(R.string.app_name));
        SpannableString message = new SpannableString(text);
        showDialogOK(title, message);
    }
    /**
     * The title is recoloured with the accent colour. The dialog cannot be dismissed with back, so
     * only OK closes it.
     */
    public void showDialogOK(SpannableString title, SpannableString message) {
        SpannableString colouredTitle = GlobalRoutines.setTextColour(String.valueOf(title),
                ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
        alertDialog.setTitle(colouredTitle);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // Do nothing
        });
        AlertDialog dlg = alertDialog.create();
        dlg.show();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts when it
     * appears.
     */
    void setShareIcon(boolean visible) {
        if (shareFab != null) {
            if (!visible) shareFab.setVisibility(View.INVISIBLE);
            else shareFab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the file the service currently holds. Otherwise it falls back to the last track name
     * stored in preferences and looks up that name's file name in the track cache database. Both
     * fields are cleared first, so a failed lookup never leaves a stale path behind.
     */
    void deduceLatestTrack() {
        latestTrackName = null;
        latestTrackPath = null;
        TrackFile latestTrackFile;
        latestTrackFile = TracklogService.trackFile();
        if (latestTrackFile != null) {
            latestTrackName = latestTrackFile.trackName;
            latestTrackPath = latestTrackFile.filePath;
        } else {
            latestTrackName = AppPreferences.lastTrackCreated();
            // An empty stored name is kept as the name but given a null path, which still blocks
            // sharing because both values are required.
            if ((latestTrackName != null) && (!latestTrackName.isEmpty())) {
                TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.getTrackInfo(latestTrackName);
                if (trackFileInfo != null) {
                    latestTrackPath = trackFileInfo.fileName;
                } else {
                    latestTrackPath = null;
                }
            } else {
                latestTrackPath = null;
            }

        }
    }
}
