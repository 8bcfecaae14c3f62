/*
 * Lets the user choose a date range, a grouping period and a measure for a graph of past tracks,
 * then builds the graph points and opens GraphActivity. onCreateView wires three radio groups. Two
 * of them save the data type and date type to AppPreferences, and the third runs setFilterDates,
 * which resets MainActivity's static graphStartDate and graphEndDate. Date pickers on the two date
 * labels also change those dates, and every range change recounts the tracks in the label.
 * graphButtonClick fetches the tracks, sums them per year, month, week or day, and passes each
 * group to addDataPoint, which appends to MainActivity.dataPoints before GraphActivity is
 * launched. A track name returned from the graph switches the pager to the tracks tab.
 */
package brabenix;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.series.DataPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.ProgressInfo;
import brabenix.globalRoutines.Tools;
import brabenix.qct.helpers.Distance;
import brabenix.tabsPagersDrawers.ViewPager2Adapter;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.tracklog.TrackFileInfo;
import brabenix.widgets.TextProgressBar;

public class ActivityFragment extends Fragment {
    TextView activityText;
    TextView labelHeadings;
    TextView startDateText;
    TextView endDateText;
    MainActivity mainActivity;
    View v;
    RadioGroup dataRadioGroup;
    RadioGroup dateRadioGroup;
    RadioGroup dateFilterGroup;
    Button graphButton;
    private TextProgressBar gpsProgress3;
    /**
     * Both date labels use this format: day, short month name and year, in the device locale.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * When true, graphButtonClick and the label count fetch every track with null bounds instead
     * of using the shown dates. Picking either date with a picker sets it back to false.
     */
    Boolean allDates = false;

    /**
     * Registered as a field initializer, so registration happens before the fragment starts, as
     * the result API requires. Every result is passed to useActivityResult tagged 1003.
     */
    final ActivityResultLauncher<Intent> ACTIVITY_GRAPH_Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> useActivityResult(1003, result.getResultCode(), result.getData())
    );

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast is unchecked, so the host activity must be a MainActivity.
        mainActivity = (MainActivity) requireActivity();
        v = inflater.inflate(R.layout.fragment_activity, container, false);
        graphButton = v.findViewById(R.id.graphButton);
        // On API 29 and later, when MainActivity holds window insets, the button's bottom margin
        // grows by the bottom inset so the button sits above the system navigation area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (MainActivity.insets != null && graphButton != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) graphButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin + MainActivity.insets.bottom);
                graphButton.setLayoutParams(mlp);
            }

        gpsProgress3 = v.findViewById(R.id.gpsProgress3);
        // The null check lets a layout without this bar work; showProgressInfo also returns early
        // in that case.
        if (gpsProgress3 != null) gpsProgress3.setProgressDrawable(
                ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.greenprogress, null)
        );

        graphButton = v.findViewById(R.id.graphButton);
        // Any exception while building the graph is shown as a toast, and GraphActivity is not
        // launched.
        graphButton.setOnClickListener((ev) -> {
            try {
                graphButtonClick(ev);
            } catch (Exception e) {
                MainActivity.showToast(e.getMessage());
            }
        });

        activityText = v.findViewById(R.id.activityText);
        activityText.setText(mainActivity.getString(R.string.activityText));

        labelHeadings = v.findViewById(R.id.activityLabel);

        dataRadioGroup = v.findViewById(R.id.dataRadioGroup);
        // Each checked button is saved at once. graphButtonClick and addDataPoint read the
        // preference, not the buttons. An unknown id leaves the saved type unchanged.
        dataRadioGroup.setOnCheckedChangeListener((radioGroup, id)->{
            if (id == R.id.countButton) AppPreferences.setGraphDataType(Constants.DATATYPE_COUNT);
            else if (id == R.id.distanceButton) AppPreferences.setGraphDataType(Constants.DATATYPE_DISTANCE);
            else if (id == R.id.gainedButton) AppPreferences.setGraphDataType(Constants.DATATYPE_GAIN);
        });

        dateRadioGroup = v.findViewById(R.id.dateRadioGroup);
        // Unlike the data group, any id other than year, month or week saves the day type.
        dateRadioGroup.setOnCheckedChangeListener((radioGroup, id)->{
            if (id == R.id.yearButton) AppPreferences.setGraphDateType(Constants.DATETYPE_YEAR);
            else if (id == R.id.monthButton) AppPreferences.setGraphDateType(Constants.DATETYPE_MONTH);
            else if (id == R.id.weekButton) AppPreferences.setGraphDateType(Constants.DATETYPE_WEEK);
            else AppPreferences.setGraphDateType(Constants.DATETYPE_DAY);
        });

        dateFilterGroup = v.findViewById(R.id.dateFilterGroup);
        dateFilterGroup.setOnCheckedChangeListener((radioGroup, id)-> setFilterDates(id));

    // set buttons
        setRadioButtons(v);

        // default dates to the oldest and newest tracks in the data,
        // or from one year ago to today if there are no tracks
        List<TrackFileInfo> trackFileInfos = MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(null, null);
        // A fresh Calendar is made here, so any range that setFilterDates set during
        // setRadioButtons is replaced by these defaults.
        MainActivity.graphStartDate = Calendar.getInstance();
        MainActivity.graphStartDate.add(Calendar.YEAR, -1);
        if (trackFileInfos != null && !trackFileInfos.isEmpty())
            MainActivity.graphStartDate.setTime(trackFileInfos.get(0).startDate);

        startDateText = v.findViewById(R.id.startDateText);
        startDateText.setEnabled(true);
        startDateText.setText(dateFormat.format(MainActivity.graphStartDate.getTime()));
        startDateText.setOnClickListener(view -> {
            DatePickerDialog.OnDateSetListener date = (view1, year, monthOfYear, dayOfMonth) -> {
                // Only year, month and day are changed, so the start keeps its existing time of
                // day. A picked date ends the all-dates filter, and the label is then recounted for
                // the new range.
                MainActivity.graphStartDate.set(year, monthOfYear, dayOfMonth);
                allDates = false;
                startDateText.setText(dateFormat.format(MainActivity.graphStartDate.getTime()));
                labelHeadings.setText(String.format(Locale.getDefault(),
                        "%d Tracks", MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(MainActivity.graphStartDate, MainActivity.graphEndDate).size()));
            };

            // The picker opens on the current start date.
            DatePickerDialog dp = new DatePickerDialog(
                    requireActivity(),
                    date,
                    MainActivity.graphStartDate.get(Calendar.YEAR),
                    MainActivity.graphStartDate.get(Calendar.MONTH),
                    MainActivity.graphStartDate.get(Calendar.DATE)
            );
            dp.show();
        });

        // A fresh instance makes the end default to the present moment, including the current time
        // of day, unless a track was fetched.
        MainActivity.graphEndDate = Calendar.getInstance();
        if (trackFileInfos != null && !trackFileInfos.isEmpty())
            MainActivity.graphEndDate.setTime(trackFileInfos.get(trackFileInfos.size()-1).startDate);

        endDateText = v.findViewById(R.id.endDateText);
        endDateText.setEnabled(true);
        endDateText.setText(dateFormat.format(MainActivity.graphEndDate.getTime()));
        endDateText.setOnClickListener(view -> {
            DatePickerDialog.OnDateSetListener date = (view12, year, monthOfYear, dayOfMonth) -> {
                // A new Calendar is taken before the day is set, so the end gets the current time
                // of day rather than the old end's time.
                MainActivity.graphEndDate = Calendar.getInstance();
                MainActivity.graphEndDate.set(year, monthOfYear, dayOfMonth);
                allDates = false;
                endDateText.setText(dateFormat.format(MainActivity.graphEndDate.getTime()));
                labelHeadings.setText(String.format(Locale.getDefault(),
                        "%d Tracks", MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(MainActivity.graphStartDate, MainActivity.graphEndDate).size()));
            };

            DatePickerDialog dp = new DatePickerDialog(
                    requireActivity(),
                    date,
                    MainActivity.graphEndDate.get(Calendar.YEAR),
                    MainActivity.graphEndDate.get(Calendar.MONTH),
                    MainActivity.graphEndDate.get(Calendar.DATE)
            );
            dp.show();
        });

        // A null result counts as zero tracks.
        List<TrackFileInfo> tracks = MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(MainActivity.graphStartDate, MainActivity.graphEndDate);
        int trackCount = 0;
        if (tracks != null) trackCount = tracks.size();
        labelHeadings.setText(String.format(Locale.getDefault(), "%d Tracks", trackCount));

        return v;
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onPause() {
        super.onPause();
        lostFocus();
    }

    @Override public void onResume() {
        super.onResume();
        gotFocus();
    }

    /**
     * Turns the saved date type and data type into checked buttons, then selects the all-dates
     * filter. Year and count are the fallbacks for any other stored value.
     */
    private void setRadioButtons(View v){
        RadioButton rb;

        if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH){
            dateRadioGroup.check(R.id.monthButton);
            rb = v.findViewById(R.id.monthButton);
        } else
        if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK){
            dateRadioGroup.check(R.id.weekButton);
            rb = v.findViewById(R.id.weekButton);
        } else
        if (AppPreferences.graphDateType() == Constants.DATETYPE_DAY){
            dateRadioGroup.check(R.id.dayButton);
            rb = v.findViewById(R.id.dayButton);
        } else {
            dateRadioGroup.check(R.id.yearButton);
            rb = v.findViewById(R.id.yearButton);
        }
        rb.setChecked(true);

        if (AppPreferences.graphDataType() == Constants.DATATYPE_DISTANCE){
            dataRadioGroup.check(R.id.distanceButton);
            rb = v.findViewById(R.id.distanceButton);
        } else
        if (AppPreferences.graphDataType() == Constants.DATATYPE_GAIN){
            dataRadioGroup.check(R.id.gainedButton);
            rb = v.findViewById(R.id.gainedButton);
        } else {
            dataRadioGroup.check(R.id.countButton);
            rb = v.findViewById(R.id.countButton);
        }
        rb.setChecked(true);

        dateFilterGroup.check(R.id.allDatesButton);
    }

    private void gotFocus(){
        // Each resume refreshes mainActivity and asks it to show the buttons meant for this
        // fragment.
        mainActivity = (MainActivity) requireActivity();
        mainActivity.showRelevantButtons(Constants.FRAGMENT_ACTIVITY);
    }

    public void lostFocus() { }

    /**
     * While MainActivity.dbRebuilding is set, this only shows a dialog. Otherwise each grouping
     * branch keeps a running key and running sums. A new key first flushes the finished group
     * through addDataPoint, and the last group is flushed after the loop. A group closes on any
     * change of key, so tracks must arrive ordered by start date, or one period yields several
     * points.
     */
    public void graphButtonClick(View view){
        List<TrackFileInfo> trackFileInfos;

        // refuse while the database is being rebuilt
        if (MainActivity.dbRebuilding){
            mainActivity.showDialogOK(R.string.rebuild_database_busy);
            return;
        }

        if (allDates)
            trackFileInfos = MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(null, null);
        else
            trackFileInfos = MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(MainActivity.graphStartDate, MainActivity.graphEndDate);
        // A new list is made each time, so points from an earlier graph never carry over.
        MainActivity.dataPoints = new ArrayList<>();

        double sumDistance, sumGained, distance, gained;
        int sumTracks;
        // date is reused. setTime loads each track, and the same object is then moved to the
        // finished group's position before addDataPoint reads it.
        Calendar date = Calendar.getInstance();

        if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR){ // by year
            // A year of 0 means no group has started yet, so the first track never flushes an
            // empty group.
            int year = 0;
            sumDistance = 0;
            sumTracks = 0;
            sumGained = 0;

            for (TrackFileInfo info : trackFileInfos){
                date.setTime(info.startDate);
                int thisYear = date.get(Calendar.YEAR);
                distance = info.distance;
                gained = info.heightGained;
                if (thisYear == year){
                    sumDistance += distance;
                    sumGained += gained;
                    sumTracks++;
                } else {
                    if (year != 0) {
                        // Each year is plotted at 1 August. Example: tracks starting in years Y, Y
                        // and Y+1 give a point at 1 August of Y with 2 tracks and one at 1 August
                        // of Y+1 with 1 track.
                        date.set(year, Calendar.AUGUST, 1);
                        addDataPoint(date, sumTracks, sumDistance, sumGained);
                    }
                    year = thisYear;
                    sumDistance = distance;
                    sumGained = gained;
                    sumTracks = 1;
                }
            }
            // Flushes the last group. With no tracks, this still adds one point for year 0 with
            // zero totals.
            date.set(year, Calendar.AUGUST, 1);
            addDataPoint(date, sumTracks, sumDistance, sumGained);
        } else
        if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH){ // by month
            int year = 0, month = 0;
            sumDistance = 0;
            sumTracks = 0;
            sumGained = 0;

            for (TrackFileInfo info : trackFileInfos){
                date.setTime(info.startDate);
                int thisYear = date.get(Calendar.YEAR);
                // Calendar months count from 0, so 1 is added to keep 0 free as the value for no
                // group yet; it is taken off again when the date is set.
                int thisMonth = date.get(Calendar.MONTH) + 1;
                distance = info.distance;
                gained = info.heightGained;
                if ((thisYear == year) && (thisMonth == month) ){
                    sumDistance += distance;
                    sumGained += gained;
                    sumTracks++;
                } else {
                    if ((year != 0) && (month != 0)) {
                        // Monthly points sit on the 14th. Example: month 3 is set as index 2,
                        // giving 14 March of that year.
                        date.set(year, month - 1, 14);
                        addDataPoint(date, sumTracks, sumDistance, sumGained);
                    }
                    year = thisYear;
                    month = thisMonth;
                    sumDistance = distance;
                    sumGained = gained;
                    sumTracks = 1;
                }
            }
            date.set(year, month - 1, 14);
            addDataPoint(date, sumTracks, sumDistance, sumGained);
        } else
        if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK){ // by week
            int year = 0, week = 0;
            sumDistance = 0;
            sumTracks = 0;
            sumGained = 0;

            for (TrackFileInfo info : trackFileInfos){
                date.setTime(info.startDate);
                int thisYear = date.get(Calendar.YEAR);
                // The key is the week number from Tools alone. year is used only in the test for
                // no group yet.
                int thisWeek = Tools.dateToWeekNo(info.startDate.getTime());
                distance = info.distance;
                gained = info.heightGained;
                // Week numbers run on across years, so a week over New Year stays one group.
                if (thisWeek == week){
                    sumDistance += distance;
                    sumGained += gained;
                    sumTracks++;
                } else {
                    if ((year != 0) && (week != 0)) {
                        // The point is placed at the time Tools.weekNoToMillis returns for the
                        // finished week number.
                        date.setTimeInMillis(Tools.weekNoToMillis(week));
                        addDataPoint(date, sumTracks, sumDistance, sumGained);
                    }
                    year = thisYear;
                    week = thisWeek;
                    sumDistance = distance;
                    sumGained = gained;
                    sumTracks = 1;
                }
            }
            date.setTimeInMillis(Tools.weekNoToMillis(week));
            addDataPoint(date, sumTracks, sumDistance, sumGained);
        } else {
            int year = 0, month = 0, day = 0, dayOfMonth = 0;
            sumDistance = 0;
            sumTracks = 0;
            sumGained = 0;

            for (TrackFileInfo info : trackFileInfos){
                date.setTime(info.startDate);
                int thisYear = date.get(Calendar.YEAR);
                // A day is matched by year plus day of year. Month and day of month are kept as
                // well, because date is overwritten by the next track and set(year, month, day)
                // needs them to place the point.
                int thisDay = date.get(Calendar.DAY_OF_YEAR);
                int thisMonth = date.get(Calendar.MONTH);
                int thisDate = date.get(Calendar.DATE);
                distance = info.distance;
                gained = info.heightGained;
                if ((thisYear == year) && (thisDay == day) ){
                    sumDistance += distance;
                    sumGained += gained;
                    sumTracks++;
                } else {
                    if ((year != 0) && (day != 0)) {
                        date.set(year, month, dayOfMonth);
                        addDataPoint(date, sumTracks, sumDistance, sumGained);
                    }
                    year = thisYear;
                    day = thisDay;
                    month = thisMonth;
                    dayOfMonth = thisDate;
                    sumDistance = distance;
                    sumGained = gained;
                    sumTracks = 1;
                }
            }
            date.set(year, month, dayOfMonth);
            addDataPoint(date, sumTracks, sumDistance, sumGained);
       }

        // Launching through the registered launcher lets a returned track name reach
        // useActivityResult.
        Intent callGraphActivity = new Intent(BaseApplication.getAppContext(), GraphActivity.class);
        ACTIVITY_GRAPH_Launcher.launch(callGraphActivity);
    }

    /**
     * Only request 1003 is handled. Returning with no intent, or with no gotoTrack text, changes
     * nothing. A non-empty name moves MainActivity's pager to the tracks tab; the name itself is
     * not read any further here.
     */
    void useActivityResult(int requestCode, int resultCode, Intent intent){
        if (requestCode == 1003) { // graph
            // Coming back from graph, to a specific track, not the back arrow
            if (intent == null) return;
            String file = intent.getStringExtra("gotoTrack");
            if (file == null || file.isEmpty()) return;
            MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.tracksTabNumber());
            MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.tracksTabNumber());
            MainActivity.viewPager2.setCurrentItem(ViewPager2Adapter.tracksTabNumber());
        }
    }

    /**
     * x is the day number Tools.dateToDayNo gives for the group's date. y is the track count, or
     * else a value converted through Distance: miles or kilometres for distance, and feet or
     * metres for height gained, chosen by the unit preferences and rounded to two places. Any data
     * type other than count or distance is treated as gain.
     */
    void addDataPoint(Calendar d, int numTracks, double distance, double gained){
        int x = Tools.dateToDayNo(d.getTimeInMillis());
        DataPoint dataPoint;
        if (AppPreferences.graphDataType() == Constants.DATATYPE_COUNT){ // track count
            dataPoint = new DataPoint(x, numTracks);
        } else
        if (AppPreferences.graphDataType() == Constants.DATATYPE_DISTANCE){ // distance
            Distance dist = new Distance(distance);
            if (!AppPreferences.metricDistanceUnits())
                dataPoint = new DataPoint(x, roundTo2dp(dist.miles.value));
            else
                dataPoint = new DataPoint(x, roundTo2dp(dist.kilometres.value));
        } else { // gained
            Distance dist = new Distance(gained);
            if (!AppPreferences.metricHeightUnits())
                dataPoint = new DataPoint(x, roundTo2dp(dist.feet.value));
            else
                dataPoint = new DataPoint(x, roundTo2dp(dist.metres.value));
        }
        MainActivity.dataPoints.add(dataPoint);
    }

    double roundTo2dp(double distance){
        // Scales by 100, rounds to the nearest whole number and scales back. Example: 3.14159
        // becomes 314.159, rounds to 314, and ends as 3.14.
        return ((double)Math.round(distance * 100))/100;
    }

    /**
     * Rebuilds both shared dates from the present moment. The end is always now. The start moves
     * back by the chosen span and is aligned to the beginning of a period of the current date
     * type. allDates is cleared first and only the all-dates button sets it again. The labels and
     * track count are then refreshed.
     */
    private void setFilterDates(int id){
        MainActivity.graphStartDate = Calendar.getInstance();
        MainActivity.graphEndDate = Calendar.getInstance();

        // The views are looked up again here because this can run from setRadioButtons before
        // onCreateView assigns these fields.
        startDateText = v.findViewById(R.id.startDateText);
        endDateText = v.findViewById(R.id.endDateText);
        startDateText.setEnabled(true);
        endDateText.setEnabled(true);
        allDates = false;

        if (id == R.id.allDatesButton) {
            allDates = true;
            // Only the year is changed, so the start keeps today's day and month in 1970. allDates
            // makes the fetches ignore it anyway.
            MainActivity.graphStartDate.set(Calendar.YEAR, 1970);
        }
        else if (id == R.id.lastMonthButton){
            // Example: on the 17th, graphing by month, the start moves to the 17th of the previous
            // month and then to its 1st.
            MainActivity.graphStartDate.add(Calendar.MONTH, -1);
            // align the start to the 1st of the month, or to the Monday when graphing by week
            if ((AppPreferences.graphDateType() == Constants.DATETYPE_YEAR) ||
                (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH))
                MainActivity.graphStartDate.set(Calendar.DATE, 1);
            else if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK) {
                // The millisecond time from Tools.getMonday replaces the start outright.
                long monday = Tools.getMonday(MainActivity.graphStartDate.getTimeInMillis());
                MainActivity.graphStartDate.setTimeInMillis(monday);
            }
        }
        else if (id == R.id.lastQuarterButton){
            MainActivity.graphStartDate.add(Calendar.MONTH, -3);
            // align the start as above
            if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR ||
                    AppPreferences.graphDateType() == Constants.DATETYPE_MONTH)
                MainActivity.graphStartDate.set(Calendar.DATE, 1);
            else if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK) {
                long monday = Tools.getMonday(MainActivity.graphStartDate.getTimeInMillis());
                MainActivity.graphStartDate.setTimeInMillis(monday);
            }
        }
        else if (id == R.id.lastEighteenMonthsButton){
            MainActivity.graphStartDate.add(Calendar.MONTH, -18);
            // align the start as above
            if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR ||
                    AppPreferences.graphDateType() == Constants.DATETYPE_MONTH)
                MainActivity.graphStartDate.set(Calendar.DATE, 1);
            else if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK) {
                long monday = Tools.getMonday(MainActivity.graphStartDate.getTimeInMillis());
                MainActivity.graphStartDate.setTimeInMillis(monday);
            }
        }
        else {
            // Any other button gives a one-year span. By year it starts on 1 January of last year;
            // by month on the 1st of this month last year; by week on the Monday Tools gives; by
            // day on this day last year.
            if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR){
                MainActivity.graphStartDate.add(Calendar.YEAR, -1);
                MainActivity.graphStartDate.set(Calendar.DATE, 1);
                MainActivity.graphStartDate.set(Calendar.MONTH, Calendar.JANUARY);
            } else if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH){
                MainActivity.graphStartDate.add(Calendar.YEAR, -1);
                MainActivity.graphStartDate.set(Calendar.DATE, 1);
            } else if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK){
                MainActivity.graphStartDate.add(Calendar.YEAR, -1);
                long monday = Tools.getMonday(MainActivity.graphStartDate.getTimeInMillis());
                MainActivity.graphStartDate.setTimeInMillis(monday);
            } else { // day
                MainActivity.graphStartDate.add(Calendar.YEAR, -1);
            }
        }

        startDateText.setText(dateFormat.format(MainActivity.graphStartDate.getTime()));
        endDateText.setText(dateFormat.format(MainActivity.graphEndDate.getTime()));

        // For all dates the count uses null bounds, so it matches what graphButtonClick will
        // fetch.
        if (allDates)
            labelHeadings.setText(String.format(Locale.getDefault(),
                    "%d Tracks", MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(null, null).size()));
        else
            labelHeadings.setText(String.format(Locale.getDefault(),
                "%d Tracks", MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(MainActivity.graphStartDate, MainActivity.graphEndDate).size()));


    }

    /**
     * Shows progress info in the gui progress bars
     */
    public void showProgressInfo(ProgressInfo info){
        // Any exception is swallowed, so a progress update never throws to its caller. A null bar
        // or null info is ignored.
        try {
            if (gpsProgress3 == null) return;
            if (info == null) return;
            // A max of -9999 empties the bar and hides it. Any other max shows the bar with that
            // max and progress.
            if (info.max == -9999){
                gpsProgress3.setProgress(0);
                gpsProgress3.setText("");
                gpsProgress3.setVisibility(View.INVISIBLE);
            }else {
                gpsProgress3.setMax(info.max);
                gpsProgress3.setProgress(info.progress);
                gpsProgress3.setTextSize(20);
                // A non-zero textId takes priority and is read from resources; otherwise the plain
                // text is shown.
                if (info.textId != 0)
                    gpsProgress3.setText(this.getString(info.textId));
                else
                    gpsProgress3.setText(info.text);
                gpsProgress3.setVisibility(View.VISIBLE);
            }
            gpsProgress3.postInvalidate();
        } catch (Exception ignored){
        }
    }

}
