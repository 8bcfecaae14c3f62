/*
 * Draws a bar chart from MainActivity.dataPoints. Each point's x is a day number and its y is a
 * track count, a distance or an ascent, chosen by AppPreferences.graphDataType and grouped by
 * graphDateType. onCreate picks the date format, rounds up the y axis, builds the series, title
 * and labels, and sets a tap listener. A tapped bar's day number goes through getTrackFileInfos to
 * the track cache, and the matching tracks are listed in a dialog with each track's figure and the
 * total. Picking a track saves it as the selected track and finishes with result 1003.
 */
package brabenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.Tools;
import brabenix.qct.helpers.Distance;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.tracklog.TrackFileInfo;

public class GraphActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and used by both the x-axis label formatter and the tap dialog's title,
     * so bars, labels and dialog show dates the same way.
     */
    SimpleDateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_graph);

        final GraphView graph = findViewById(R.id.graph);
        // Year gives "yyyy" and month gives "MMM yy". Every other date type, week and day
        // included, gives "dd MMM yy".
        if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR) {
            dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH) {
            dateFormat = new SimpleDateFormat("MMM yy", Locale.getDefault());
        } else
            dateFormat = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

        ImageButton backButton = findViewById(R.id.backButton);
        // Guarded, so a layout without the back button still opens.
        if (backButton != null) {
            backButton.setAlpha(.5f);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(view -> finish());
        }
        // With no data points nothing is drawn, but the inset handling below still runs.
        if (MainActivity.dataPoints != null) {
            // Starting from 0 means an empty list leaves maxY at 0, and negative values never
            // raise it.
            double maxY = 0;
            for (DataPoint dataPoint : MainActivity.dataPoints) {
                if (dataPoint.getY() > maxY) {
                    maxY = dataPoint.getY();
                }
            }

            // Rounds the top of the y axis up to a whole step. Counts by day use 2 (5 becomes 6),
            // distance uses 100 (1234 becomes 1300) and gain uses 1000 (4321 becomes 5000).
            // Everything else uses 10, so 37 tracks by month becomes 40.
            if (AppPreferences.graphDataType() == Constants.DATATYPE_COUNT && AppPreferences.graphDateType() == Constants.DATETYPE_DAY) {
                maxY = Math.ceil(maxY / 2) * 2;
            } else if (AppPreferences.graphDataType() == Constants.DATATYPE_DISTANCE) {
                maxY = Math.ceil(maxY / 100) * 100;
            } else if (AppPreferences.graphDataType() == Constants.DATATYPE_GAIN) {
                maxY = Math.ceil(maxY / 1000) * 1000;
            } else {
                maxY = Math.ceil(maxY / 10) * 10;
            }

            // BarGraphSeries takes an array, so the list is copied into one of the same size.
            DataPoint[] dataPoints = new DataPoint[MainActivity.dataPoints.size()];
            MainActivity.dataPoints.toArray(dataPoints);

            // Any exception while setting up the graph is shown as a toast, and the graph may then
            // be only partly set up. With an empty list, get(0) further down throws and ends up
            // here.
            try {
                BarGraphSeries<DataPoint> series = new BarGraphSeries<>(dataPoints);
                series.setOnDataPointTapListener((series1, dataPoint) -> {
                    // The bar's x is turned back into a day number by an int cast and then into
                    // millis, which marks the period whose tracks are fetched.
                    List<TrackFileInfo> tfis = getTrackFileInfos(Tools.dayNoToMillis((int) dataPoint.getX()));

                    List<String> tracks = new ArrayList<>();
                    Distance measure;
                    // Adds up each track's value for the dialog title. For a count graph nothing
                    // is added, and each item shows only the name and start date.
                    Distance totalMeasure = new Distance();
                    for (TrackFileInfo tfi : tfis) {
                        String dateStr;

                        // Each item begins with the track name followed by " ~ ". The selection
                        // handler takes the name from tfis, in the same order as the items.
                        dateStr = tfi.trackName + " ~ " + GlobalRoutines.standardDateFormat.format(tfi.startDate);

                        if (AppPreferences.graphDataType() == Constants.DATATYPE_DISTANCE) {
                            measure = new Distance(tfi.distance);
                            totalMeasure.add(measure);
                            if (!AppPreferences.metricDistanceUnits()) {
                                // Rounds half up to two places, so 3.456 miles shows as 3.46.
                                dateStr += " ~ " + round(measure.miles.value, 2) + " miles";
                            } else dateStr += " ~ " + round(measure.kilometres.value, 2) + " km";
                        } else if (AppPreferences.graphDataType() == Constants.DATATYPE_GAIN) {
                            measure = new Distance(tfi.heightGained);
                            totalMeasure.add(measure);
                            if (!AppPreferences.metricHeightUnits()) {
                                dateStr += " ~ " + GlobalRoutines.zeroSigDigits.format(measure.feet.value) + " ft";
                            } else
                                dateStr += " ~ " + GlobalRoutines.zeroSigDigits.format(measure.metres.value) + " m";
                        }
                        tracks.add(dateStr);
                    }

                    AlertDialog.Builder alertDialog;
                    // Builds the title from the period, the track count, and the total when there
                    // is one, for example "Mar 24 ~ 3 Tracks ~ 12.5 km".
                    String dateStr = dateFormat.format(new Date(Tools.dayNoToMillis((int) dataPoint.getX()))) + " ~ ";
                    dateStr += tracks.size() + " Track";
                    // A single track stays "Track"; zero or more than one gets the plural.
                    if (tracks.size() > 1) dateStr += "s";
                    // The separator is only added when a total follows, so a count title ends with
                    // the track count.
                    if (AppPreferences.graphDataType() != Constants.DATATYPE_COUNT) dateStr += " ~ ";
                    if (AppPreferences.graphDataType() == Constants.DATATYPE_DISTANCE) {
                        if (!AppPreferences.metricDistanceUnits()) {
                            dateStr += round(totalMeasure.miles.value, 2) + " miles";
                        } else {
                            dateStr += round(totalMeasure.kilometres.value, 2) + " km";
                        }
                    } else if (AppPreferences.graphDataType() == Constants.DATATYPE_GAIN) {
                        if (!AppPreferences.metricHeightUnits()) {
                            dateStr += GlobalRoutines.zeroSigDigits.format(totalMeasure.feet.value) + " ft";
                        } else
                            dateStr += GlobalRoutines.zeroSigDigits.format(totalMeasure.metres.value) + " m";
                    }
                    // Wrapping the activity in a ContextThemeWrapper gives the dialog the
                    // AlertDialogCustom style.
                    alertDialog = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(GraphActivity.this, R.style.AlertDialogCustom));
                    alertDialog.setTitle(dateStr);
                    final CharSequence[] items = tracks.toArray(new CharSequence[tracks.size()]);
                    alertDialog.setItems(items, (dialog1, itemNo) -> {
                        // the picked row's track, which may itself hold a "~"
                        String trackName = tfis.get(itemNo).trackName;
                        // Reads the track back from the cache by name. If that gives null, no
                        // preference changes and the activity stays open.
                        TrackFileInfo tfi = MainActivity.trackCacheDbAdapter.getTrackInfo(trackName);
                        if (tfi != null) {
                            AppPreferences.setSelectedTrackName(tfi.trackName);
                            AppPreferences.setSelectedTrackFilePath(tfi.fileName);
                            // A track chosen here comes from a file path, so any stored URI is
                            // cleared.
                            AppPreferences.setSelectedTrackUri(null);
                            AppPreferences.setTrackSubFolder(tfi.subFolder);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("gotoTrack", trackName);
                            // Passes the chosen track name back under the "gotoTrack" extra with
                            // result code 1003.
                            setResult(1003, returnIntent);
                            finish();
                        }
                    });
                    // Back and outside touches do not close the dialog. Only OK or picking a track
                    // does.
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("OK", (dialog, which) -> dialog.cancel());
                    alertDialog.show();
                });

                graph.addSeries(series);
                // Starts empty, so a data type matching none of the branches gives a title that
                // begins with " by ".
                String title = "";
                if (AppPreferences.graphDataType() == Constants.DATATYPE_COUNT) {
                    title = "Number of tracks";
                } else if (AppPreferences.graphDataType() == Constants.DATATYPE_DISTANCE) {
                    title = "Total tracks distance in ";
                    if (AppPreferences.metricDistanceUnits()) {
                        title += "kilometres";
                    } else {
                        title += "miles";
                    }
                } else if (AppPreferences.graphDataType() == Constants.DATATYPE_GAIN) {
                    title = "Total ascent in ";
                    if (AppPreferences.metricHeightUnits()) {
                        title += "metres";
                    } else {
                        title += "feet";
                    }
                }

                title += " by ";

                if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR) {
                    title += "year";
                } else if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH) {
                    title += "month";
                } else if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK) {
                    title += "week";
                } else {
                    title += "day";
                }
                title += " (touch for more detail)";

                graph.setTitle(title);
                graph.getLegendRenderer().setVisible(true);
                graph.getLegendRenderer().setFixedPosition(0, 0);

                // X values are day numbers and are shown as dates through the shared dateFormat. Y
                // values keep the default formatting.
                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        if (isValueX) {
                            long millis = Tools.dayNoToMillis((int) value);
                            return dateFormat.format(new Date(millis));
                        } else {
                            return super.formatLabel(value, isValueX);
                        }
                    }
                });

                // Fixed y bounds from 0 to the rounded maxY, so bars and value labels fit below
                // the top of the axis.
                graph.getViewport().setMinY(0);
                graph.getViewport().setMaxY(maxY);
                graph.getViewport().setYAxisBoundsManual(true);

                graph.getGridLabelRenderer().setHumanRounding(false);
                // Takes the first and last points as the x range, so the list is expected to be in
                // day order.
                int firstDay = (int) MainActivity.dataPoints.get(0).getX();
                int lastDay = (int) MainActivity.dataPoints.get(MainActivity.dataPoints.size() - 1).getX();
                // Gives about one label per period in the range. Days 700 to 769 by week give 69 /
                // 7 + 1 = 10 labels, and by day they give 70.
                if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK) {
                    int labelsReqd = ((lastDay - firstDay) / 7) + 1;
                    graph.getGridLabelRenderer().setNumHorizontalLabels(labelsReqd);
                } else if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH) {
                    int labelsReqd = ((lastDay - firstDay) / 28) + 1;
                    graph.getGridLabelRenderer().setNumHorizontalLabels(labelsReqd);
                } else if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR) {
                    int labelsReqd = ((lastDay - firstDay) / 365) + 1;
                    graph.getGridLabelRenderer().setNumHorizontalLabels(labelsReqd);
                } else {
                    int labelsReqd = (lastDay - firstDay) + 1;
                    graph.getGridLabelRenderer().setNumHorizontalLabels(labelsReqd);
                }

                // Shows each bar's value in white above it.
                series.setDrawValuesOnTop(true);
                series.setValuesOnTopColor(Color.WHITE);
                // Sets the gap between bars.
                series.setSpacing(25);

                // Lets the user zoom the x axis, which helps when there are many bars. The labels
                // are turned 90 degrees so long dates fit.
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setHorizontalLabelsAngle(90);

            } catch (Exception e) {
                MainActivity.showToast(e.getMessage());
            }
        }

        // Only runs on API 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // set the layout margins (none in the layout) to the system bar insets, so that a
            // repeated dispatch sets the same margins
            FrameLayout frameLayout = findViewById(R.id.frameContainer);
            if (frameLayout != null) ViewCompat.setOnApplyWindowInsetsListener(frameLayout,
                    (v, windowInsets) -> {
                        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
                        mlp.setMargins(bars.left,
                                bars.top,
                                bars.right,
                                bars.bottom
                        );
                        frameLayout.setLayoutParams(mlp);
                        // Consuming the insets stops them reaching child views, which would
                        // otherwise pad them a second time.
                        return WindowInsetsCompat.CONSUMED;
                    });
        }
    }

    /**
     * Only calls the superclass method.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Rounds the value's decimal form half up through BigDecimal, for example round(12.3456, 2) =
     * 12.35 and round(1.005, 2) = 1.01. Negative places are rejected.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // BigDecimal.valueOf goes through Double.toString, so 1.005 is read as exactly 1.005
        // rather than its binary value. That is why it rounds up to 1.01.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Finds the tracks for the period around dateInMillis. It sets a start and an end Calendar for
     * the current graphDateType and queries the track cache between them. For a date type it does
     * not recognise, both bounds stay at the given moment.
     */
    private static List<TrackFileInfo> getTrackFileInfos(long dateInMillis) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(dateInMillis);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(dateInMillis);

        if (AppPreferences.graphDateType() == Constants.DATETYPE_YEAR) {
            // Year range starts on 1 January. The end is the year's last day as reported by
            // getActualMaximum, which is day 366 in a leap year.
            startDate.set(Calendar.DAY_OF_MONTH, 1);
            startDate.set(Calendar.MONTH, Calendar.JANUARY);
            endDate.set(Calendar.DAY_OF_YEAR, endDate.getActualMaximum(Calendar.DAY_OF_YEAR));
            endDate.set(Calendar.HOUR, 23);
            endDate.set(Calendar.MINUTE, 59);
        } else if (AppPreferences.graphDateType() == Constants.DATETYPE_MONTH) {
            startDate.set(Calendar.DAY_OF_MONTH, 1);
            startDate.set(Calendar.HOUR, 0);
            startDate.set(Calendar.MINUTE, 0);
            // getActualMaximum gives the real length of the month, for example 29 in a leap-year
            // February.
            endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate.set(Calendar.HOUR, 23);
            endDate.set(Calendar.MINUTE, 59);
        } else if (AppPreferences.graphDateType() == Constants.DATETYPE_WEEK) {
            int weekNo;
            // Week range starts at the start of the week and ends one day before the next week
            // starts.
            weekNo = Tools.dateToWeekNo(dateInMillis);
            startDate.setTimeInMillis(Tools.weekNoToMillis(weekNo));
            endDate.setTimeInMillis(Tools.weekNoToMillis(weekNo + 1));
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        } else if (AppPreferences.graphDateType() == Constants.DATETYPE_DAY) {
            startDate.set(Calendar.HOUR, 0);
            startDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.HOUR, 23);
            endDate.set(Calendar.MINUTE, 59);
        }
        // The list comes back in the order the database returns it, and the dialog items and the
        // item picked index follow that same order.
        return MainActivity.trackCacheDbAdapter.fetchTracksByDate(startDate, endDate);
    }
}
