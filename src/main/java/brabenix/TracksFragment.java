/*
 * Lists the GPX tracks of the chosen track folder in a spinner and, for the selected track, draws
 * an info panel and an altitude graph; it also lets the user rename, join, delete, share, search,
 * archive and back up tracks. Every selection is written to AppPreferences by the spinner
 * listener, and displayTrack reads it back from there, so popTrackSpinner drives the display
 * through setSelection. Archive and backup work runs on background threads and reaches the views
 * only through runnables posted to main-looper handlers. Results from the folder browser and the
 * search screen both come back through useActivityResult.
 */
package brabenix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.Elevations;
import brabenix.globalRoutines.FileAndDirBrowser;
import brabenix.globalRoutines.FileUtilities;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.Tools;
import brabenix.globalRoutines.UriRoutines;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackData;
import brabenix.gpxRoutines.TrackFile;
import brabenix.gpxRoutines.TrackInfo;
import brabenix.osRoutines.LatLng;
import brabenix.qct.helpers.Distance;
import brabenix.qct.helpers.Speed;
import brabenix.service.TracklogService;
import brabenix.settings.SearchTracksActivity;
import brabenix.tabsPagersDrawers.OnSwipeTouchListener;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.tracklog.TrackCacheEntry;
import brabenix.tracklog.TrackFileInfo;
import brabenix.widgets.SpinnerAdapterWithLiveCircle;

/**
 * Views are bound once in onCreateView and filled on every resume, so folder or preference changes
 * made on other screens show up when the user returns to this tab.
 */
public class TracksFragment extends Fragment {
    /**
     * Reassigned in onCreateView and again in gotFocus from requireActivity(); used for dialogs,
     * string lookups and pausing or resuming the tracklog service.
     */
    MainActivity mainActivity;
    /**
     * Both request codes exist only to tell the two result launchers apart inside
     * useActivityResult; they are never passed to Android.
     */
    private static final int REQUEST_CODE_TRACKS_SEARCH = 1;
    private static final int ACTIVITY_DIRBROWSER = 2;
    /**
     * Sentinel height reported by a track that has no elevation data; when minHeight or maxHeight
     * equals it, the graph floor and the displayed altitudes fall back to zero.
     */
    private static final double noData = -9999d;
    Elevations elevations = new Elevations();
    /**
     * Elevation mode as a string: "1" shows raw GPS heights, "0" smoothed GPS heights and "2"
     * lidar heights, matching the labels displayTrack appends. Being static, it is shared by all
     * instances, and onCreateView reloads it from preferences.
     */
    private static String elevationType = "2";
    /**
     * Static so the backup thread can set it before posting ShowCircularProgressBar, which reads
     * it on the main thread.
     */
    private static String progressText = "";

    private LayoutInflater layoutInflater;
    private Spinner _trackSpinner = null;
    private TrackFile selectedTrackFile = null;
    private Spinner joinList = null;
    private TrackFile joinTrack = null;
    private GraphView _trackGraph = null;
    private FloatingActionButton rawFab;
    private FloatingActionButton shareFab;
    private TextView tracksFolder = null;
    private AlertDialog alertDialog;
    private TextView popupText;
    private ProgressBar popupProgressBar;
    private TextView progressPercent;
    private TextView progressDisplay;
    private TextView filenameText;
    /**
     * Set by cancelArchive from the progress window's Cancel button and read by the archive thread
     * before each track; archiveTracks clears it at the start of every run.
     */
    private boolean killArchive = false;
    /**
     * Written by the archive thread when a copy or move fails; finishedArchive reads the flag and
     * message, shows the message and resets both, so each run starts clean.
     */
    private boolean archiveError = false;
    private String archiveErrorMessage = "";
    /**
     * Lets the archive thread post view updates to the UI thread, because Android views may only
     * be touched from the main looper.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts every track the archive loop visits, whether or not it was moved; finishedArchive
     * shows this number in its summary.
     */
    int archiveCount = 0;
    /**
     * Shared between the backup thread, which creates the zip, and emailBackup, which runs later
     * on the main thread and attaches it.
     */
    File zipFile;
    Uri zipFileUri = null;
    TextView trackInfo;
    Button renameButton, joinButton, deleteButton, archiveButton, searchButton;
    private Button gotoButton;
    /**
     * gpxFiles backs the track spinner and joinFiles the join spinner; each adapter is built from
     * the same list in the same order, so a spinner position indexes straight into its list.
     */
    private ArrayList<TrackFile> gpxFiles, joinFiles;
    ProgressBar circularProgressBar;
    TextView circularProgressBarText;

    /**
     * Shows or hides the progress ring and its caption together; when showing, the caption is set
     * in bold from the static progressText.
     */
    private void showCircularProgressBar(boolean on){
        if(circularProgressBar != null){
            if(on){
                circularProgressBar.setVisibility(View.VISIBLE);
            }else {
                circularProgressBar.setVisibility(View.GONE);
            }
        }
        if(on){
            circularProgressBarText.setVisibility(View.VISIBLE);
            circularProgressBarText.setTypeface(null, Typeface.BOLD);
            circularProgressBarText.setText(progressText);
        } else {
            circularProgressBarText.setVisibility(View.GONE);
        }
    }
    /**
     * The runnables below are posted by backupAllTracks through mHandler, so they always run on
     * the main thread even though the backup runs on a worker.
     */
    private final Runnable HideCircularProgressBar = () -> showCircularProgressBar(false);
    private final Runnable ShowCircularProgressBar = () -> showCircularProgressBar(true);
    /**
     * Runs once the zip was written: hides the ring first so it is gone before the share chooser
     * opens.
     */
    private final Runnable EmailBackup = () -> {
        showCircularProgressBar(false);
        emailBackup();
    };
    /**
     * Posted when zipFilesAtPath returns false, which is reported to the user as no tracks found.
     */
    private final Runnable NoTracksFound = new Runnable() {
        @Override
        public void run() {
            showCircularProgressBar(false);
            mainActivity.showDialogOK("No tracks found!");
        }
    };
    /**
     * Both launchers are registered as field initialisers, during construction, because the
     * Activity Result API requires registration before the fragment is created; each forwards its
     * result to useActivityResult with its own request code.
     */
    ActivityResultLauncher<Intent> ACTIVITY_SEARCHACTIVITY_Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (result -> {
                useActivityResult(REQUEST_CODE_TRACKS_SEARCH, result.getResultCode(), result.getData());
            }));
    ActivityResultLauncher<Intent> ACTIVITY_DIRBROWSER_Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (result -> {
                useActivityResult(ACTIVITY_DIRBROWSER, result.getResultCode(), result.getData());
            }));
    /**
     * Main-looper handler used only by the backup thread to post the progress and result
     * runnables.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Inflates the layout and wires every view and listener; the spinner is not filled here but in
     * gotFocus on resume, which triggers the first displayTrack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) requireActivity();

        layoutInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_tracks, container, false);

        gotoButton = v.findViewById(R.id.gotoButton);
        // From Android Q on, the bottom system inset held in MainActivity.insets is added to the
        // goto button's bottom margin so the button is not drawn under the navigation area; e.g. a
        // 24 px margin with a 48 px inset becomes 72 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (MainActivity.insets != null) {
                if (gotoButton != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) gotoButton.getLayoutParams();
                    marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin,
                            marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin + MainActivity.insets.bottom);
                    gotoButton.setLayoutParams(marginLayoutParams);
                }
            }
        }

        circularProgressBar = v.findViewById(R.id.circularProgressBar);
        circularProgressBarText = v.findViewById(R.id.circularProgressBarText);
        showCircularProgressBar(false);

        // Every new view restarts from the stored elevation type, so modes picked with the raw
        // button last only while this view exists.
        elevationType = AppPreferences.gpsElevationType();
        rawFab = v.findViewById(R.id.rawFab);
        setElevationGraphic();
        // Cycles the elevation mode, redraws the track in the new mode and then swaps the button
        // icon to match.
        rawFab.setOnClickListener(view -> {
            trackInfoChangeDisplay();
            setElevationGraphic();
        });

        tracksFolder = v.findViewById(R.id.tracksFolder);
        // Opens the folder browser rooted at trackDir and starting in the current subfolder; e.g.
        // trackDir "/sdcard/Tracks" with subfolder "Walks" starts at "/sdcard/Tracks/Walks". Only
        // .gpx files can be picked, as well as folders, and the choice returns through
        // useActivityResult.
        tracksFolder.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FileAndDirBrowser.class);
            intent.putExtra("rootPath", AppPreferences.trackDir());
            String currentPath = AppPreferences.trackDir();
            if (!AppPreferences.trackSubFolder().isEmpty()){
                if (!currentPath.endsWith("/")){
                    currentPath += "/";
                }
                currentPath += AppPreferences.trackSubFolder();
            }
            intent.putExtra("currentPath", currentPath);
            intent.putExtra("requireWriteAccess", false);
            intent.putExtra("title", mainActivity.getString(R.string.DirListActivity_select_track));
            intent.putExtra("selectableFileExtensions", new String[]{".gpx"});
            intent.putExtra("allowFilePick", true);
            intent.putExtra("allowDirectoryPick", true);
            intent.putExtra("showAllFiles", true);
            ACTIVITY_DIRBROWSER_Launcher.launch(intent);
        });

        _trackSpinner = v.findViewById(R.id.trackSpinner);
        // Fires both for user picks and for setSelection calls from popTrackSpinner and the swipe
        // handler. It stores name, path and URI, then re-reads the TrackFile from preferences so
        // selectedTrackFile, the share button and displayTrack all agree on the same track.
        _trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
            {
                AppPreferences.setSelectedTrackName(gpxFiles.get(position).trackName);
                AppPreferences.setSelectedTrackFilePath(gpxFiles.get(position).filePath);
                AppPreferences.setSelectedTrackUri(gpxFiles.get(position).trackUri);
                selectedTrackFile = AppPreferences.selectedTrackFile();
                setShareIcon();
                displayTrack();
                // The goto button is enabled only while the main activity reports the tracker
                // button as visible; the folder browser result disables it again until a track is
                // selected.
                if (MainActivity.mmTrackerButton_visible) {
                    gotoButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // Created once and reused by every join dialog; each dialog clears joinTrack, and the
        // spinner sets it from the current folder's list.
        joinList = new Spinner(getActivity());
        // Tracks the pick in the join dialog; joinButtonClick clears joinTrack before each dialog
        // so a pick from an earlier dialog is not reused.
        joinList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                joinTrack = joinFiles.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        _trackGraph = v.findViewById(R.id.graph);
        trackInfo = v.findViewById(R.id.trackInfo);

        // Swiping over the info panel steps through the list: up moves to the next entry, down to
        // the previous one, and both stop at the ends. The setSelection call fires the selection
        // listener, which redisplays the track.
        trackInfo.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeUp() {
                int currentPos = _trackSpinner.getSelectedItemPosition();
                int maxPos = _trackSpinner.getCount();
                if ((currentPos + 1) < maxPos){
                    _trackSpinner.setSelection(currentPos + 1);
                }
            }
            public void onSwipeDown() {
                int currentPos = _trackSpinner.getSelectedItemPosition();
                if (currentPos != 0){
                    _trackSpinner.setSelection(currentPos - 1);
                }
            }
        });

        renameButton = v.findViewById(R.id.renameButton);
        renameButton.setOnClickListener(view -> renameButtonClick());
        joinButton = v.findViewById(R.id.joinButton);
        joinButton.setOnClickListener(view -> joinButtonClick());
        deleteButton = v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(view -> deleteButtonClick());
        archiveButton = v.findViewById(R.id.archiveButton);
        archiveButton.setOnClickListener(view -> archiveButtonClick());
        searchButton = v.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(view -> callSearchTracks());

        // Open the selected track in the external tracker app
        gotoButton.setOnClickListener(view -> {
        TrackFile selectedFile = AppPreferences.selectedTrackFile();
        String filePath = selectedFile.filePath;
        if (selectedFile.trackUri != null ){
            filePath = selectedFile.fileName;
            if (!selectedFile.folderName.isEmpty()){
                filePath = selectedFile.folderName + "/" +filePath;
            }
        }
        try {
            Intent mmTracker =  mainActivity.getPackageManager().getLaunchIntentForPackage("com.norvatec");
            if (mmTracker != null && filePath != null) {
                // Add the file path and track name as extras
                mmTracker.putExtra("track_file", filePath);
                mmTracker.putExtra("track_name", selectedFile.trackName);
            }
            startActivity(mmTracker);
            } catch (Exception e) {
             }
        });

        shareFab = v.findViewById(R.id.shareFab);
        // Does nothing until a track is selected. On Yes it sends the URI returned by
        // GpxRoutines.shareTrack with read permission granted to the receiving app, and lets the
        // user pick that app from a chooser.
        shareFab.setOnClickListener(view -> {
            if (selectedTrackFile == null){
                return;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
            alertDialog.setTitle(GlobalRoutines.setTextColour(selectedTrackFile.trackName, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
            alertDialog.setMessage(R.string.shareTrack);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Uri fileUri = GpxRoutines.shareTrack(selectedTrackFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("application/gpx+xml");
                startActivity(Intent.createChooser(sendIntent, null));
            });
            alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            });
            AlertDialog dlg = alertDialog.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        });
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

    /**
     * Each resume repopulates the folder label and the track list, so renames or moves made
     * elsewhere are picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        gotFocus();
    }

    /**
     * popTrackSpinner(-1) restores the remembered selection; if the spinner still has no selected
     * item, the folder is empty and every track control is hidden or disabled, otherwise they are
     * shown.
     */
    private void gotFocus() {
        mainActivity = (MainActivity) requireActivity();
        popTracksFolder();
        popTrackSpinner(-1);      // this can create the Track spinner
        Object selectedItem = _trackSpinner.getSelectedItem();
        if (selectedItem == null){
            _trackSpinner.setVisibility(View.INVISIBLE);
            _trackGraph.setVisibility(View.INVISIBLE);
            shareFab.setVisibility(View.INVISIBLE);
            rawFab.setVisibility(View.INVISIBLE);
            setButtons(false);
            gotoButton.setEnabled(false);
            trackInfo.setText("there aren't any tracks in this folder");
        } else {
            _trackSpinner.setVisibility(View.VISIBLE);
            _trackGraph.setVisibility(View.VISIBLE);
            setButtons(true);
            shareFab.setVisibility(View.VISIBLE);
            rawFab.setVisibility(View.VISIBLE);
        }
        mainActivity.showRelevantButtons(Constants.FRAGMENT_TRACKS);
    }

    public void lostFocus() {
    }

    /**
     * Shows only the last segment of trackDir plus the subfolder; e.g. "/sdcard/Tracks" with
     * subfolder "Walks" displays "Tracks/Walks". String.split drops trailing empty strings, so a
     * trackDir ending in "/" still yields its last name.
     */
    private void popTracksFolder(){
        if (tracksFolder == null) return;
        String fullPath = "";
        String[] fileBits = AppPreferences.trackDir().split("/");
        if (fileBits.length > 0){
            fullPath = fileBits[fileBits.length-1];
        }
        if (!AppPreferences.trackSubFolder().isEmpty()){
            if (!fullPath.endsWith("/")){
                fullPath += "/";
            }
            fullPath += AppPreferences.trackSubFolder();
        }
        tracksFolder.setText(fullPath);
    }

    /**
     * Reloads the current folder's tracks and picks a row. With selectedRow of 0 or more that row
     * is kept, clamped to the last row: after deleting the last of 5 tracks at position 4, the
     * list has 4 rows and row 3 is selected. With -1 it looks for the remembered track name, then
     * the track being logged, then takes the last row.
     */
    private void popTrackSpinner(int selectedRow) {
        if (_trackSpinner == null) return;
        String subFolder = AppPreferences.trackSubFolder();
        gpxFiles = GpxRoutines.getTrackFiles(null, false, subFolder);
        if ((gpxFiles != null) && (!gpxFiles.isEmpty())) {
            _trackSpinner.setVisibility(View.VISIBLE);
            _trackGraph.setVisibility(View.VISIBLE);
            setButtons(true);
            TrackFile[] spinnerValues = new TrackFile[gpxFiles.size()];
            spinnerValues = gpxFiles.toArray(spinnerValues);
            // The adapter is built from the array copy of gpxFiles, so spinner positions match
            // gpxFiles indices, which the selection listener relies on.
            ArrayAdapter<TrackFile> gpxAdapter = new SpinnerAdapterWithLiveCircle(getActivity(), R.layout.spinner_item_opened, spinnerValues);
            _trackSpinner.setAdapter(gpxAdapter);
            int trackCount = gpxAdapter.getCount();
            if ((trackCount != 0) ) {
                if (selectedRow > -1) {
                    int maxPos = _trackSpinner.getCount();
                    if (selectedRow < maxPos) {
                        _trackSpinner.setSelection(selectedRow);
                    } else {
                        _trackSpinner.setSelection(maxPos - 1);
                    }
                    return;
                }
                // this routine will enable the Spinner remember the last selected track
                if (!AppPreferences.selectedTrackName().isEmpty()) {
                    String selectedTrackName = AppPreferences.selectedTrackName();
                    for (int i = 0; i < gpxAdapter.getCount(); i++) {
                        TrackFile trackFile = gpxAdapter.getItem(i);
                        if (trackFile != null) {
                            if (selectedTrackName.equals(trackFile.trackName)) {
                                _trackSpinner.setSelection(i);
                                return;
                            }
                        }
                    }
                }
                // otherwise select the track currently being logged
                String currentTrackName = TracklogService.trackName();
                if (!currentTrackName.isEmpty()) {
                    for (int i = 0; i < gpxAdapter.getCount(); i++) {
                        TrackFile trackFile = gpxAdapter.getItem(i);
                        if (trackFile != null) {
                            if (currentTrackName.equals(trackFile.trackName)) {
                                _trackSpinner.setSelection(i);
                                return;
                            }
                        }
                    }
                }
                _trackSpinner.setSelection(trackCount - 1);     // this will be the last/latest track in the list
            }
        } else {
            // Clearing the adapter makes getSelectedItem return null, which is how gotFocus
            // detects an empty folder.
            _trackSpinner.setAdapter(null);
            _trackSpinner.setVisibility(View.INVISIBLE);
            _trackGraph.setVisibility(View.INVISIBLE);
            setButtons(false);
            trackInfo.setText("There aren't any tracks in this folder");
        }
    }

    /**
     * Keeps the raw button's icon in step with elevationType; a value other than "0", "1" or "2"
     * leaves the icon unchanged.
     */
    private void setElevationGraphic() {
        switch (elevationType) {
            case "1":
                rawFab.setImageDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.raw_data));
                break;
            case "0":
                rawFab.setImageDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.smooth_data));
                break;
            case "2":
                rawFab.setImageDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.lidar_data));
                break;
        }
    }

    /**
     * Refuses to delete the track the tracklog service is writing, compared by name. On Yes the
     * file is removed through its document URI when a track directory URI is configured, or as a
     * plain file otherwise; a failed file delete is ignored.
     */
    private void deleteButtonClick() {
        if (TracklogService.trackName() != null) {
            if (selectedTrackFile.trackName.equals(TracklogService.trackName())) {
                mainActivity.showDialogOK("You can't delete the active track");
                return;
            }
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
        alertDialog.setTitle(GlobalRoutines.setTextColour(selectedTrackFile.trackName, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
        alertDialog.setMessage("Do you really want to delete this track?");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(mainActivity.getString(R.string.yes), (dialog, which) -> {
            Uri trackDirUri = AppPreferences.trackDirUri();
            if(trackDirUri != null) {
                UriRoutines.deleteDocument(selectedTrackFile.trackUri);
            } else {
                        File trackFile = new File(selectedTrackFile.filePath);
                if (trackFile.exists()) {
                    try {
                        trackFile.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
            // The cache entry is looked up by both name and path so only this file's entry is
            // removed.
            TrackCacheEntry trackCacheEntry = MainActivity.trackCacheDbAdapter.getTrackCacheEntry(selectedTrackFile.trackName, selectedTrackFile.filePath);
            if (trackCacheEntry != null) {
                MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
            }
            // Repopulating at the old position selects the neighbouring track, which moves into
            // the deleted track's row or, if it was last, the row above.
            int currentPos = _trackSpinner.getSelectedItemPosition();
            popTrackSpinner(currentPos);
            dialog.cancel();
        });
        alertDialog.setNegativeButton(mainActivity.getString(R.string.no), (dialog, which) -> dialog.cancel());
            AlertDialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Does nothing when no track name is remembered. The field is cleared and then appended to so
     * the cursor ends after the old name, ready for editing.
     */
    private void renameButtonClick() {
        String oldName = AppPreferences.selectedTrackName();
        if (oldName.isEmpty()) return;
        final EditText input = new EditText(requireActivity());
        input.setText("");
        input.append(oldName);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
        alertDialog.setTitle(GlobalRoutines.setTextColour("Rename Track", ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
        alertDialog.setMessage("New Track Name");
        alertDialog.setCancelable(false);

        if (input.getParent() != null) {
            ((ViewGroup) input.getParent()).removeView(input);
        }
        alertDialog.setView(input);
        alertDialog.setPositiveButton(mainActivity.getString(R.string.ok),
                (dialog, whichButton) -> {
                    // Strips the characters listed in the pattern before any check; e.g.
                    // "Hill/Walk?" becomes "HillWalk". An empty or unchanged name just closes the
                    // dialog.
                    String newName = input.getText().toString();
                    // check new name for special characters
                    newName = newName.replaceAll("[;/:*?\"<>|']", "");
                    String currentName = AppPreferences.selectedTrackName();
                    TrackFile existingTrack = AppPreferences.selectedTrackFile();
                    if (currentName == null) currentName = "";
                    if ( !(newName.isEmpty()) && ( ! newName.equals(currentName) ) ) {
                        String newPath;
                        File to;
                        Uri trackDirUri = AppPreferences.trackDirUri();
                        Uri toUri = null;
                        // The clash check uses the same storage as the track: with a directory URI
                        // it searches the track's own folder for newName.gpx; otherwise it swaps
                        // the file name inside filePath, e.g. "/sdcard/Tracks/Hill.gpx" with
                        // trackName "Hill" and newName "Peak" becomes "/sdcard/Tracks/Peak.gpx".
                        if (trackDirUri != null) {
                             toUri = UriRoutines.findFile(trackDirUri, existingTrack.folderName, newName+ ".gpx");
                            if (toUri != null) {
                                mainActivity.showDialogOK("The track name exists already");
                                return;
                            }
                        } else {
                            newPath = existingTrack.filePath.replace(existingTrack.trackName + ".gpx", newName + ".gpx");
                            to = new File(newPath);
                            if (to.exists()) {
                                mainActivity.showDialogOK("The track name exists already");
                                return;
                            }
                        }
                        if (!(GlobalRoutines.validFileName(newName))){
                            mainActivity.showDialogOK("The file name cannot contains special characters");
                            return;
                        }

                        // Renaming the file being logged pauses the service around renameGpx;
                        // wasRunning is captured first because the pause can change isRunning, and
                        // the service is resumed afterwards only if it had been running.
                        Boolean isCurrentFile = AppPreferences.selectedTrackName().equals(TracklogService.trackName());
                        boolean wasRunning = TracklogService.isRunning;
                        if (isCurrentFile){
                            if (TracklogService.isRunning) {            // if tracking
                                mainActivity.pauseTracklogService();    // stop tracking
                            }
                        }
                        try {
                            GpxRoutines.renameGpx(AppPreferences.selectedTrackFile(), newName);
                            if (isCurrentFile){
                                if (TracklogService.isRunning) {                    // if tracking
                                  TracklogService.setTrackName(newName);    // set new tracklog track name
                                }
                            }
                            // The new name is stored before the list is rebuilt so that
                            // popTrackSpinner(-1) finds and selects the renamed track.
                            AppPreferences.setSelectedTrackName(newName);
                            popTrackSpinner(-1);
                        } catch (Exception e) {
                            mainActivity.showDialogOK("The track could not be renamed.");
                        }
                        if (isCurrentFile) {
                            if (wasRunning) {
                                mainActivity.resumeTracklogService();   // restart tracking
                            }
                        }
                    }
                    dialog.cancel();
                });
        alertDialog.setNegativeButton(mainActivity.getString(R.string.cancel),
                (dialog, whichButton) -> dialog.cancel());
        AlertDialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Builds the join list fresh from the current folder, passing the selected track's name to
     * getTrackFiles. The single joinList spinner is detached from any earlier dialog's view tree
     * before being set as this dialog's view, since a view can only have one parent.
     */
    private void joinButtonClick() {
        String oldName = AppPreferences.selectedTrackName();
        if (oldName.isEmpty()) return;

        String subFolder = AppPreferences.trackSubFolder();
        joinFiles = GpxRoutines.getTrackFiles(oldName, false, subFolder);
        joinTrack = null;
        if (joinFiles != null) {
            TrackFile[] spinnerValues = new TrackFile[joinFiles.size()];
            spinnerValues = joinFiles.toArray(spinnerValues);
            ArrayAdapter<TrackFile> gpxAdapter = new SpinnerAdapterWithLiveCircle(getActivity(), R.layout.spinner_item_opened, spinnerValues);
            gpxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            joinList.setAdapter(gpxAdapter);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
        alertDialog.setTitle(GlobalRoutines.setTextColour("Join Track", ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
        alertDialog.setMessage("Track Name");
        alertDialog.setCancelable(false);
        if (joinList.getParent() != null) {
            ((ViewGroup)joinList.getParent()).removeView(joinList);
        }
        alertDialog.setView(joinList);
        alertDialog.setPositiveButton(mainActivity.getString(R.string.ok),
                (dialog, whichButton) -> {
                    String currentName = AppPreferences.selectedTrackName();
                    if (currentName == null) currentName ="";
                    // The joined file gets the selected track's name plus "_Join", e.g. "Hill"
                    // gives "Hill_Join", unless doTheJoin swaps in the live track's name.
                    String newName = currentName + "_Join";
                    if ((joinTrack != null)&&(!joinTrack.trackName.equals(currentName))) {
                        // The join touches the live track if either the selected track or the
                        // picked one is the track being logged.
                        Boolean isCurrentFile = AppPreferences.selectedTrackName().equals(TracklogService.trackName());
                        if (joinTrack.trackName.equals(TracklogService.trackName())){
                            isCurrentFile = true;
                        }
                        TrackInfo track1 = GpxRoutines.readGpxTrackFile(new TrackFile(currentName, AppPreferences.selectedTrackFilePath(), AppPreferences.selectedTrackUri()));
                        TrackInfo track2 = GpxRoutines.readGpxTrackFile(joinTrack);
                        // Only readable files holding a single track can be joined.
                        if ((track1 != null) && (track2 != null) && (!track1.multiTrack)&&(!track2.multiTrack)){
                            LatLng point1;
                            LatLng point2;
                            // Decides which track comes first by the time of each first point and
                            // measures the gap from the end of the earlier track to the start of
                            // the later one. If either first point has no time, track1 is assumed
                            // to come first.
                            if (track1.trackPoints().get(0).pointTime() != null && track2.trackPoints().get(0).pointTime() != null){
                                if (track1.trackPoints().get(0).pointTime().getTime() < track2.trackPoints().get(0).pointTime().getTime()){
                                    point1 = track1.trackPoints().get(track1.trackPoints().size()-1).latLng();
                                    point2 = track2.trackPoints().get(0).latLng();
                                } else {
                                    point1 = track2.trackPoints().get(track2.trackPoints().size()-1).latLng();
                                    point2 = track1.trackPoints().get(0).latLng();
                                }
                            } else {
                                point1 = track1.trackPoints().get(track1.trackPoints().size()-1).latLng();
                                point2 = track2.trackPoints().get(0).latLng();
                            }
                            // The warning threshold is 0.5 in the user's unit, so it is half a
                            // mile for imperial users and half a kilometre for metric ones. E.g. a
                            // 0.8 km gap asks "The tracks are 0.8 km apart", while a 0.3 km gap
                            // joins straight away.
                            double distanceBetween = Tools.calcDistance(point1.getLat(), point1.getLng(), point2.getLat(), point2.getLng());
                            Distance distance = new Distance(distanceBetween);
                            String distanceMessage = "";
                            if (!AppPreferences.metricDistanceUnits()) {
                                if (distance.miles.value > 0.5){
                                    distanceMessage = "The tracks are " + round(distance.miles.value,2) + " miles apart. Do you really wish to join them?";
                                }
                            } else {
                                if (distance.kilometres.value > 0.5){
                                    distanceMessage = "The tracks are " + round(distance.kilometres.value,2) + " km apart. Do you really wish to join them?";
                                }
                            }
                            if (!distanceMessage.isEmpty()){
                                AlertDialog.Builder alertDialog0 = new AlertDialog.Builder(requireActivity());
                                alertDialog0.setTitle(GlobalRoutines.setTextColour("Join Track", ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
                                alertDialog0.setMessage(distanceMessage);
                                alertDialog0.setCancelable(false);
                                // Copied into a new local because isCurrentFile is reassigned
                                // above and a lambda may only capture effectively final variables.
                                Boolean finalIsCurrentFile = isCurrentFile;
                                alertDialog0.setPositiveButton(mainActivity.getString(R.string.ok),
                                        (dialog0, whichButton0) -> {
                                            doTheJoin(finalIsCurrentFile, newName, track1, track2);
                                        });
                                alertDialog0.setNegativeButton(mainActivity.getString(R.string.cancel),
                                        (dialog0, whichButton0) -> dialog0.cancel());
                                AlertDialog dlg0 = alertDialog0.create();
                                dlg0.setCanceledOnTouchOutside(false);
                                dlg0.show();
                            } else {
                                doTheJoin(isCurrentFile, newName, track1, track2);
                            }
                        } else {
                            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(requireActivity());
                            alertDialog2.setTitle(GlobalRoutines.setTextColour("Join Track", ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
                            alertDialog2.setMessage("You can't join the tracks as at least one can't be read or holds multiple tracks");
                            alertDialog2.setCancelable(false);
                            alertDialog2.setPositiveButton(mainActivity.getString(R.string.ok),
                                    (dialog2, whichButton2) -> dialog2.cancel());
                            AlertDialog dlg2 = alertDialog2.create();
                            dlg2.setCanceledOnTouchOutside(false);
                            dlg2.show();
                        }
                    } else {
                        mainActivity.showDialogOK("You need 2 tracks for them to be joined.");
                    }
                    // The picker dialog closes whatever happened; the distance warning, if shown,
                    // is a separate dialog and stays open.
                    dialog.cancel();
                });
        alertDialog.setNegativeButton(mainActivity.getString(R.string.cancel),
                (dialog, whichButton) -> dialog.cancel());
        AlertDialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Blocked while the track cache database is being rebuilt, because archiving reads and
     * rewrites cache entries. Yes archives and finishedArchive then offers a backup; No goes
     * straight to the backup prompt.
     */
    private void archiveButtonClick() {
        if (MainActivity.dbRebuilding){    // check it is not busy
            mainActivity.showDialogOK(R.string.rebuild_database_busy);
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
        alertDialog.setTitle(GlobalRoutines.setTextColour(this.getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
        alertDialog.setMessage(mainActivity.getString(R.string.doYouWantToArchive,AppPreferences.archiveWindow()));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(mainActivity.getString(R.string.yes), (dialog, which) -> {
            archiveTracks();
            dialog.cancel();
        });
        alertDialog.setNegativeButton(mainActivity.getString(R.string.no), (dialog, which) -> {
            dialog.cancel();
            requestBackup();
        });
        AlertDialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Each radio change is written to preferences at once, so the chosen window is stored even if
     * the user then answers No. The radios start from the stored window, and any value other than
     * ALL or YEAR shows as quarter. Any exception means no dialog is shown.
     */
    private void requestBackup(){
        try {
            View prompt = layoutInflater.inflate(R.layout.backup_window, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity,R.style.AlertDialogCustom));
            popupText = prompt.findViewById(R.id.backupWindowText);
            popupText.setText(mainActivity.getString(R.string.doYouWantToBackup));

            RadioGroup backupWindowGroup = prompt.findViewById(R.id.backupWindowGroup);
            backupWindowGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.allButton) {
                    AppPreferences.setBackupWindow(Constants.BACKUPWINDOW_ALL);
                } else if (checkedId == R.id.yearButton) {
                    AppPreferences.setBackupWindow(Constants.BACKUPWINDOW_YEAR);
                } else if (checkedId == R.id.quarterButton) {
                    AppPreferences.setBackupWindow(Constants.BACKUPWINDOW_QUARTER);
                }
            });

            RadioButton dataButton;
            if (AppPreferences.backupWindow() == Constants.BACKUPWINDOW_ALL) {
                backupWindowGroup.check(R.id.allButton);
                dataButton = prompt.findViewById(R.id.allButton);
            } else if (AppPreferences.backupWindow() == Constants.BACKUPWINDOW_YEAR) {
                backupWindowGroup.check(R.id.yearButton);
                dataButton = prompt.findViewById(R.id.yearButton);
            } else {
                backupWindowGroup.check(R.id.quarterButton);
                dataButton = prompt.findViewById(R.id.quarterButton);
            }
            dataButton.setChecked(true);

            alertDialogBuilder.setView(prompt);
            alertDialogBuilder.setPositiveButton(mainActivity.getString(R.string.yes), (dialog, id) -> {
                backupAllTracks();
                dialog.cancel();
            });
            alertDialogBuilder.setNegativeButton(mainActivity.getString(R.string.no), (dialog, id) -> dialog.cancel());
            AlertDialog dlg = alertDialogBuilder.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Selects tracks older than the archive window in whole days. TimeUnit conversion truncates,
     * so with a 90-day window a track started 90.7 days ago counts as 90 and stays, while one 91.2
     * days old counts as 91 and is archived. Tracks with no cache entry or no start date are never
     * archived.
     */
    private void archiveTracks() {
        killArchive = false;
        archiveCount = 0;
        ArrayList<TrackFile> oldTracks = new ArrayList<>();
        ArrayList<TrackFile> gpxFiles = GpxRoutines.getTrackFiles(null, false, true);
        if (!gpxFiles.isEmpty()) {
            TrackFileInfo trackFileInfo;
            for (TrackFile trackFile : gpxFiles){
                trackFileInfo = MainActivity.trackCacheDbAdapter.getTrackInfo(trackFile.trackName);
                if ((trackFileInfo != null) && (trackFileInfo.startDate != null)){
                    trackFile.trackTime = trackFileInfo.startDate;   // used to date the archive folder
                    Date currentDate = new Date();
                    long trackAge = currentDate.getTime() - trackFileInfo.startDate.getTime();
                    trackAge= TimeUnit.DAYS.convert(trackAge, TimeUnit.MILLISECONDS);
                    if (trackAge > AppPreferences.archiveWindow()){
                        oldTracks.add(trackFile);
                    }
                }
            }
        }
        if (oldTracks.isEmpty()){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setTitle(GlobalRoutines.setTextColour(this.getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
            alertDialog.setMessage(mainActivity.getString(R.string.noTracksToArchive));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(this.getString(R.string.ok), (dialog, id) -> {
                requestBackup();
            });
            AlertDialog dlg = alertDialog.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
        else
        {
            // The progress window is built on the UI thread before the worker starts, so its view
            // fields exist when the worker's posts run.
            ShowProgressWindow();
            popupText.setText(R.string.archive_tracks);
            progressPercent.setText("");
            progressDisplay.setText("");
            popupProgressBar.setMax(1);
            filenameText.setText("");

            new Thread(() -> {
                if (!oldTracks.isEmpty()) {
                    progressHandler.post(() -> {
                        progressDisplay.setText(R.string.archive_tracks);
                        popupProgressBar.setMax(oldTracks.size());
                    });
                    for (TrackFile oldTrack : oldTracks) {
                        // Cancellation is only checked between tracks, so the track in progress
                        // always finishes its copy or move.
                        if (killArchive) break;

                        // The target folder is named from the start date in the device's default
                        // time zone: a track started in the third month of year Y goes to
                        // "Y/Y_03", with the month zero-padded and shifted by one because Calendar
                        // months start at 0.
                        Calendar startDate = Calendar.getInstance();
                        startDate.setTimeInMillis(oldTrack.trackTime.getTime());
                        String year = String.format(Locale.getDefault(), "%04d", startDate.get(Calendar.YEAR));
                        String month = String.format(Locale.getDefault(), "%02d", startDate.get(Calendar.MONTH) + 1);

                        String trackDir = AppPreferences.trackDir();
                        Uri trackDirUri = AppPreferences.trackDirUri();
                        String newPath, subFolder;
                        File from, to, reqdDir;
                        Uri toUri;
                        TrackCacheEntry trackCacheEntry = MainActivity.trackCacheDbAdapter.getTrackCacheEntry(oldTrack.trackName, oldTrack.filePath);
                        // With a directory URI the track is copied to the new folder with
                        // writeGpx2Uri and the original deleted only once a copy URI came back.
                        // The folder's existence is tested through a File on the trackDir path.
                        // Tracks with no URI, that can't be read or with one point or fewer are
                        // left where they are and set no error.
                        if (trackDirUri != null) {
                            if (oldTrack.trackUri != null) {
                                subFolder = year + "/" + year + "_" + month;
                                to = new File(trackDir + "/" + subFolder);
                                if (!to.exists()) {
                                    UriRoutines.createFolder(trackDirUri, subFolder);
                                }
                                TrackInfo track = GpxRoutines.readGpxTrackFile(oldTrack);
                                // tracks with a single point are skipped
                                if ((track != null) && (track.trackPoints() != null)){
                                    if (track.trackPoints().size() > 1) {
                                        toUri = GpxRoutines.writeGpx2Uri(oldTrack.trackName, track.trackPoints(), subFolder, track.timeZone(), track.pausedMillis());
                                        // Without its copy the track and its cache entry stay.
                                        if (toUri != null) {
                                            UriRoutines.deleteDocument(oldTrack.trackUri);
                                        } else {
                                            archiveError = true;
                                            archiveErrorMessage = "Some tracks could not be archived and were left in place.";
                                        }
                                        // The entry is deleted and re-created rather than updated,
                                        // since entries are looked up by name and path and the
                                        // path has changed; this happens only after a successful
                                        // copy.
                                        if (trackCacheEntry != null) {
                                            if (toUri != null) {
                                                MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
                                                trackCacheEntry.filePath = toUri.getPath();
                                                trackCacheEntry.subFolder = subFolder;
                                                trackCacheEntry.dateChecked = new Date();
                                                MainActivity.trackCacheDbAdapter.createCacheEntry(trackCacheEntry);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without a directory URI the track is moved with File.renameTo, which
                            // reports failure by returning false rather than throwing; the year
                            // and month folders are created first with mkdirs.
                            from = new File(oldTrack.filePath);
                            subFolder = year + "/" + year + "_" + month;
                            newPath = trackDir + "/" + subFolder;
                            reqdDir = new File(newPath);
                            if (!reqdDir.exists()) {
                                reqdDir.mkdirs();
                            }
                            to = new File(newPath + "/" + oldTrack.shortPrettyFileName);
                            // A track that can't be moved keeps its cache entry.
                            boolean moved = from.renameTo(to);
                            if (!moved) {
                                archiveError = true;
                                archiveErrorMessage = "Some tracks could not be archived and were left in place.";
                            }
                            if ((trackCacheEntry != null) && moved){
                                MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
                                trackCacheEntry.filePath = to.getAbsolutePath();
                                trackCacheEntry.subFolder = subFolder;
                                trackCacheEntry.dateChecked = new Date();
                                MainActivity.trackCacheDbAdapter.createCacheEntry(trackCacheEntry);
                            }
                        }
                        // The percentage uses integer division, e.g. 3 of 8 tracks shows 37.
                        progressHandler.post(() -> {
                            popupProgressBar.setIndeterminate(false);
                            progressDisplay.setText(mainActivity.getString(R.string.ProgressDisplay, archiveCount, oldTracks.size()));
                            progressPercent.setText(mainActivity.getString(R.string.PercentCompleted, (archiveCount * 100) / oldTracks.size()));
                            filenameText.setText(oldTrack.trackName);
                            popupProgressBar.setProgress(archiveCount);
                        });
                        archiveCount += 1;
                    }
                }
                // Posted after the loop whether it ended normally or was cancelled, so the spinner
                // is always refreshed and the window closed.
                progressHandler.post(this::finishedArchive);
            }).start();
        }
    }

    /**
     * The tracklog service is paused for the join and resumed after it. It is refreshed only when
     * the live track was involved and logging had been running.
     */
    private void doTheJoin(boolean isCurrentFile, String newName, TrackInfo track1, TrackInfo track2){
        // When the live track is involved and logging, the joined file takes the live track's
        // name, so logging carries on into the joined track. The service is paused for every join
        // and resumed even when combineGpx throws, and the result message is chosen by whether it
        // threw.
        boolean wasRunning = TracklogService.isRunning;
        if (isCurrentFile){
            if (TracklogService.isRunning) {            // if tracking
                newName = TracklogService.trackName();
            }
        }
        mainActivity.pauseTracklogService();
        String message = "The tracks have been joined.";
        try {
            GpxRoutines.combineGpx(newName, track1, track2);
            if (isCurrentFile){
                TracklogService.setTrackName(newName);    // set new tracklog track name
            }
            // Stored before the list is rebuilt so the joined track is the one selected.
            AppPreferences.setSelectedTrackName(newName);
            popTrackSpinner(-1);
        } catch (Exception e) {
            message = "The tracks could not be joined.";
        }
        mainActivity.resumeTracklogService();
        if (isCurrentFile) {
            if (wasRunning) {
                TracklogService.checkLiveTrackValues();
                mainActivity.refreshTracklogService();
            }
        }
        mainActivity.showDialogOK(message);
    }

    /**
     * Reads the track named in preferences and returns without touching the panel when it can't be
     * read. Multi-track files only get a message and disabled edit buttons; others are reprocessed
     * for the current elevation mode, summarised in text and graphed.
     */
    public void displayTrack() {
        TrackInfo selectedTrack = GpxRoutines.readGpxTrackFile(AppPreferences.selectedTrackFile());
        if (selectedTrack == null) return;
        Distance maxHorizDistance, graphMax, graphMin;

        if (selectedTrack.multiTrack){
            String mess = "This track file contains multiple tracks and so cannot be displayed, renamed, joined or deleted.\n\n";
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(GlobalRoutines.setTextColour(mess + AppPreferences.selectedTrackFile().prettyFileName, trackInfo.length(), Color.YELLOW));
            trackInfo.setText(builder);
            _trackGraph.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            joinButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        else {
            renameButton.setEnabled(true);
            joinButton.setEnabled(true);
            deleteButton.setEnabled(true);

            // apply the selected elevation processing
            if (elevationType.equals("0")) {
                // Smoothing applies only when the smoothing setting is non-zero; with 0 the raw
                // heights are shown under the smoothed label. If cloning fails, the unsmoothed
                // track is kept.
                if (AppPreferences.gpsElevationSmoothing() != 0) {
                    TrackInfo smoothedTrack = GpxRoutines.smoothTrack(selectedTrack, AppPreferences.gpsElevationSmoothing());
                    try {
                        selectedTrack = (TrackInfo) smoothedTrack.clone();
                    } catch (CloneNotSupportedException ignored) {
                    }
                }
            } else if (elevationType.equals("2")) {
                // Lidar graph points are computed only while the list is empty, and effort only
                // when there are at least two points; the effort's heights then override the
                // track's own in the figures below.
                if (selectedTrack.graphPoints.isEmpty()) {
                    TrackData trackData = new TrackData();
                    selectedTrack.graphPoints = trackData.getTrackData(selectedTrack.trackPoints());
                    if (selectedTrack.graphPoints.size() > 1) {
                        if (selectedTrack.effort == null) {
                            selectedTrack.effort = elevations.calcEffort(selectedTrack.graphPoints);
                        }
                    }
                }
            }

            // The graph floor starts at zero, uses the track minimum when it isn't the noData
            // sentinel, and drops to the effort minimum if that is lower; the ceiling takes
            // whichever of the track and effort maxima is higher.
            graphMin = new Distance(0);
            if (selectedTrack.minHeight() != noData) graphMin = new Distance(selectedTrack.minHeight());
            if (selectedTrack.effort != null) {
                if (selectedTrack.effort.minHeight < selectedTrack.minHeight()) {
                    graphMin = new Distance(selectedTrack.effort.minHeight);
                }
            }
            graphMax = new Distance(selectedTrack.maxHeight());
            if (selectedTrack.effort != null) {
                if (selectedTrack.effort.maxHeight > selectedTrack.maxHeight()) {
                    graphMax = new Distance(selectedTrack.effort.maxHeight);
                }
            }
            double minHeight, maxHeight;
            if (!AppPreferences.metricHeightUnits()) {
                minHeight = graphMin.feet.value;
                maxHeight = graphMax.feet.value;
            } else {
                minHeight = graphMin.metres.value;
                maxHeight = graphMax.metres.value;
            }

            Distance distance = new Distance(selectedTrack.distance());
            Speed avgSpeed = new Speed(selectedTrack.avgSpeed());
            Speed walkSpeed = new Speed(selectedTrack.walkSpeed());
            Distance minAlt = new Distance(0);
            Distance maxAlt = new Distance(0);

            Distance heightGained = new Distance(selectedTrack.heightGained());
            Distance heightLost = new Distance(selectedTrack.heightLost());
            // In lidar mode the ascent and descent come from the effort figures, with the
            // descent's sign flipped.
            if (elevationType.equals("2") && selectedTrack.effort != null) {
                heightGained = new Distance(selectedTrack.effort.heightGained);
                heightLost = new Distance(-selectedTrack.effort.heightLost);
            }
            // Whenever effort is set, its minimum and maximum are used for the displayed altitudes
            // in every mode; otherwise the track's own values, or zero for noData.
            if (selectedTrack.effort != null) {
                minAlt = new Distance(selectedTrack.effort.minHeight);
            } else if (selectedTrack.minHeight() != noData) {
                minAlt = new Distance(selectedTrack.minHeight());
            }
            if (selectedTrack.effort != null) {
                maxAlt = new Distance(selectedTrack.effort.maxHeight);
            } else if (selectedTrack.maxHeight() != noData) {
                maxAlt = new Distance(selectedTrack.maxHeight());
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Start and finish are formatted in UTC on the shared formatter.
            GlobalRoutines.shortDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (selectedTrack.startTime() != null) {
                builder.append(GlobalRoutines.setTextColour("Start " + GlobalRoutines.shortDateFormat.format(selectedTrack.startTime()) + "\n", 6, Color.YELLOW));
            }
            if (selectedTrack.endTime() != null) {
                builder.append(GlobalRoutines.setTextColour("Finish " + GlobalRoutines.shortDateFormat.format(selectedTrack.endTime()) + "\n", 7, Color.YELLOW));
            }
            // The duration is formatted as a Date counted from the epoch, so UTC is needed for it
            // to read as elapsed time; e.g. 5,400,000 ms shows as one and a half hours rather than
            // being shifted by the device's zone offset.
            GlobalRoutines.currentTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            builder.append(GlobalRoutines.setTextColour("Time " + GlobalRoutines.currentTimeFormat.format(new Date(selectedTrack.timeTaken())), 5, Color.YELLOW));
            if (selectedTrack.pausedMillis() != 0) {
                Date d = new Date(selectedTrack.pausedMillis());
                builder.append(GlobalRoutines.setTextColour(" (Paused " + GlobalRoutines.currentTimeFormat.format(d), 9, Color.YELLOW));
                builder.append(new SpannableString(")"));
            }
            builder.append(new SpannableString("\n"));

            String distanceUnits, heightUnits, speedUnits;
            if (!AppPreferences.metricDistanceUnits()) {
                distanceUnits = "miles";
                Objects.requireNonNull(distance.miles);
                speedUnits = "mph";
                Objects.requireNonNull(avgSpeed.milesPerHour);
                builder.append(GlobalRoutines.setTextColour("Speed (" + speedUnits + ") " + GlobalRoutines.twoSigDigits.format(avgSpeed.milesPerHour.value), speedUnits.length() + 8, Color.YELLOW));
                // The walk speed is added only when it is non-zero and differs from the average
                // speed.
                if ((walkSpeed.milesPerHour.value != avgSpeed.milesPerHour.value) && (walkSpeed.milesPerHour.value != 0D)) {
                    builder.append(GlobalRoutines.setTextColour(" Walk " + GlobalRoutines.twoSigDigits.format(walkSpeed.milesPerHour.value), 6, Color.YELLOW));
                }
                builder.append(new SpannableString("\n"));
                builder.append(GlobalRoutines.setTextColour("Distance " + GlobalRoutines.twoSigDigits.format(distance.miles.value) + " " + distanceUnits, 8, Color.YELLOW));
            } else {
                distanceUnits = "km";
                Objects.requireNonNull(distance.kilometres);
                speedUnits = "kph";
                Objects.requireNonNull(avgSpeed.kilometresPerHour);
                builder.append(GlobalRoutines.setTextColour("Speed (" + speedUnits + ") " + GlobalRoutines.twoSigDigits.format(avgSpeed.kilometresPerHour.value), speedUnits.length() + 8, Color.YELLOW));
                if ((walkSpeed.kilometresPerHour.value != avgSpeed.kilometresPerHour.value) && (walkSpeed.kilometresPerHour.value != 0D)) {
                    builder.append(GlobalRoutines.setTextColour(" Walk " + GlobalRoutines.twoSigDigits.format(walkSpeed.kilometresPerHour.value), 6, Color.YELLOW));
                }
                builder.append(new SpannableString("\n"));
                builder.append(GlobalRoutines.setTextColour("Distance " + GlobalRoutines.twoSigDigits.format(distance.kilometres.value) + " " + distanceUnits, 8, Color.YELLOW));
            }
            // When the track reports zero points, the length of its point list is shown instead.
            double pointsCount = selectedTrack.pointsCount();
            if (pointsCount == 0) {
                pointsCount = selectedTrack.trackPoints().size();
            }
            builder.append(GlobalRoutines.setTextColour(" Points " + GlobalRoutines.zeroSigDigits.format(pointsCount) + "\n", 7, Color.YELLOW));

            if (!AppPreferences.metricHeightUnits()) {
                heightUnits = "ft";
                Objects.requireNonNull(heightGained.feet);
                builder.append(GlobalRoutines.setTextColour("Ascent " + GlobalRoutines.zeroSigDigits.format(heightGained.feet.value) + " " + heightUnits, 7, Color.YELLOW));
                builder.append(GlobalRoutines.setTextColour(" Descent " + GlobalRoutines.zeroSigDigits.format(heightLost.feet.value) + " " + heightUnits + "\n", 9, Color.YELLOW));
                builder.append(GlobalRoutines.setTextColour("Max " + GlobalRoutines.zeroSigDigits.format(maxAlt.feet.value) + " " + heightUnits, 4, Color.YELLOW));
                builder.append(GlobalRoutines.setTextColour(" Min " + GlobalRoutines.zeroSigDigits.format(minAlt.feet.value) + " " + heightUnits + "\n", 5, Color.YELLOW));
            } else {
                heightUnits = "m";
                Objects.requireNonNull(heightGained.metres);
                builder.append(GlobalRoutines.setTextColour("Ascent " + GlobalRoutines.zeroSigDigits.format(heightGained.metres.value) + " " + heightUnits, 7, Color.YELLOW));
                builder.append(GlobalRoutines.setTextColour(" Descent " + GlobalRoutines.zeroSigDigits.format(heightLost.metres.value) + " " + heightUnits + "\n", 9, Color.YELLOW));
                builder.append(GlobalRoutines.setTextColour("Max " + GlobalRoutines.zeroSigDigits.format(maxAlt.metres.value) + " " + heightUnits, 4, Color.YELLOW));
                builder.append(GlobalRoutines.setTextColour(" Min " + GlobalRoutines.zeroSigDigits.format(minAlt.metres.value) + " " + heightUnits + "\n", 5, Color.YELLOW));
            }

            switch (elevationType) {
                case "1":
                    builder.append(new SpannableString("Raw GPS data\n"));
                    break;
                case "0":
                    builder.append(GlobalRoutines.setTextColour("GPS data smoothed @ " + AppPreferences.gpsElevationSmoothing() + " m\n", 19, Color.YELLOW));
                    break;
                case "2":
                    builder.append(new SpannableString("Lidar data\n"));
                    break;
            }
            SpannableString fileNameSpan = new SpannableString(AppPreferences.selectedTrackFile().shortPrettyFileName);
            fileNameSpan.setSpan(new RelativeSizeSpan(0.9f), 0, fileNameSpan.length(), 0);
            builder.append(GlobalRoutines.setTextColour("\n" + fileNameSpan, 0, Color.GREEN));
            trackInfo.setText(builder);

            // In lidar mode the cached distance, ascent and descent are overwritten in metres,
            // whatever units are displayed, whenever any of them differs from the figures just
            // computed, so later reads of the cache see the lidar values.
            if (elevationType.equals("2")) {
                TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.getTrackInfo(selectedTrack.name(), selectedTrack.trackFile.filePath);
                if (trackFileInfo != null) {
                    if ((!trackFileInfo.distance.equals(distance.metres.value)) ||
                            ((!trackFileInfo.heightGained.equals(heightGained.metres.value)) ||
                                    (!trackFileInfo.heightLost.equals(heightLost.metres.value)))) {
                        trackFileInfo.distance = distance.metres.value;
                        trackFileInfo.heightGained = heightGained.metres.value;
                        trackFileInfo.heightLost = heightLost.metres.value;
                        MainActivity.trackCacheDbAdapter.updateCacheEntry(trackFileInfo);
                    }
                }
            }

            // Now do the graph
            if (selectedTrack.trackPoints() != null) {
                double minY, maxY, minX, maxX;
                // The vertical range is widened to 50-unit steps. A minimum of 123 rounds up to
                // 200, which is 77 away, so the floor is 100; a minimum of 170 is 30 away from
                // 200, so the floor is 150. A maximum of 430 gives 450 and 470 gives 500. If both
                // heights are zero the range is -100 to 100.
                if ((minHeight == 0D) && (maxHeight == 0D)) {
                    minY = -100D;
                    maxY = 100D;
                } else {
                    double next100;
                    next100 = Math.ceil(minHeight / 100) * 100;
                    if ((next100 - minHeight) <= 50D) {
                        minY = next100 - 50D;
                    } else {
                        minY = next100 - 100D;
                    }
                    next100 = Math.ceil(maxHeight / 100) * 100;
                    if ((next100 - maxHeight) > 50D) {
                        maxY = next100 - 50D;
                    } else {
                        maxY = next100;
                    }
                }
                // The x axis runs from 0 to the total distance rounded to one decimal, and the
                // last point is forced to that total so the line reaches the right edge. Miles are
                // also rounded to two places per point; kilometres are not.
                minX = 0D;
                maxHorizDistance = new Distance(selectedTrack.distance());
                if (!AppPreferences.metricDistanceUnits()) {
                    maxX = round(maxHorizDistance.miles.value, 1);
                } else {
                    maxX = round(maxHorizDistance.kilometres.value, 1);
                }
                DataPoint[] dataHeight;
                // Lidar mode plots the computed graph points; the other modes plot each track
                // point's cumulative distance and altitude, which in mode "0" are the smoothed
                // clone's values.
                if (elevationType.equals("2")) {
                    dataHeight = new DataPoint[selectedTrack.graphPoints.size()];
                    for (int i = 0; i < selectedTrack.graphPoints.size(); i++) {
                        Distance horizDistance, altitude;
                        horizDistance = new Distance(selectedTrack.graphPoints.get(i).distance);
                        if (i == selectedTrack.graphPoints.size() - 1) {
                            horizDistance = maxHorizDistance;
                        }
                        double graphX;
                        if (!AppPreferences.metricDistanceUnits()) {
                            graphX = round(horizDistance.miles.value, 2);
                        } else {
                            graphX = horizDistance.kilometres.value;
                        }
                        altitude = new Distance(selectedTrack.graphPoints.get(i).elevation);
                        double graphY;
                        if (!AppPreferences.metricHeightUnits()) {
                            graphY = altitude.feet.value;
                        } else {
                            graphY = altitude.metres.value;
                        }
                        dataHeight[i] = new DataPoint(graphX, graphY);
                    }
                } else {
                    dataHeight = new DataPoint[selectedTrack.trackPoints().size()];
                    for (int i = 0; i < selectedTrack.trackPoints().size(); i++) {
                        Distance horizDistance, altitude;
                        horizDistance = new Distance(selectedTrack.trackPoints().get(i).cummulativeDistance());
                        if (i == selectedTrack.trackPoints().size() - 1) {
                            horizDistance = maxHorizDistance;
                        }
                        double graphX;
                        if (!AppPreferences.metricDistanceUnits()) {
                            graphX = round(horizDistance.miles.value, 2);
                        } else {
                            graphX = horizDistance.kilometres.value;
                        }
                        altitude = new Distance(selectedTrack.trackPoints().get(i).altitude());
                        double graphY;
                        if (!AppPreferences.metricHeightUnits()) {
                            graphY = altitude.feet.value;
                        } else {
                            graphY = altitude.metres.value;
                        }
                        dataHeight[i] = new DataPoint(graphX, graphY);
                    }
                }
                LineGraphSeries<DataPoint> series1 = new LineGraphSeries<>(dataHeight);
                series1.setBackgroundColor(Color.GREEN);
                series1.setDrawBackground(true);

                if (_trackGraph != null) {
                    // Old series are removed so only the current track is drawn, and manual bounds
                    // keep the axes at the ranges worked out above instead of fitting the data.
                    _trackGraph.removeAllSeries();
                    _trackGraph.getGridLabelRenderer().setGridColor(Color.WHITE);
                    _trackGraph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    _trackGraph.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
                    _trackGraph.getGridLabelRenderer().setHorizontalAxisTitleColor(Color.WHITE);
                    _trackGraph.getGridLabelRenderer().setVerticalAxisTitleColor(Color.WHITE);
                    _trackGraph.getGridLabelRenderer().setNumVerticalLabels(3);
                    _trackGraph.getGridLabelRenderer().setNumHorizontalLabels(6);
                    _trackGraph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
                    _trackGraph.setTitleColor(Color.WHITE);
                    _trackGraph.setTitle("Altitude " + heightUnits);
                    _trackGraph.setTitleTextSize(30f);
                    _trackGraph.getViewport().setMinX(minX);
                    _trackGraph.getViewport().setMaxX(maxX);
                    _trackGraph.getViewport().setXAxisBoundsManual(true);
                    _trackGraph.getViewport().setMinY(minY);
                    _trackGraph.getViewport().setMaxY(maxY);
                    _trackGraph.getViewport().setYAxisBoundsManual(true);
                    _trackGraph.addSeries(series1);
                    _trackGraph.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Cycles "1" to "0" to "2" and back to "1"; any other value restarts at "1". The choice is not
     * saved to preferences.
     */
    private void trackInfoChangeDisplay() {
        if (elevationType.equals("1")) {
            elevationType = "0";
        } else if (elevationType.equals("0")) {
            elevationType = "2";
        } else {
            elevationType = "1";
        }
        displayTrack();
    }

    /**
     * BigDecimal takes the double's exact binary value and rounds half up; e.g. round(3.14159, 2)
     * gives 3.14 and round(0.25, 1) gives 0.3. Negative places throw.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Stores the window's text and progress views in fields that the archive thread's posts and
     * finishedArchive update. OK only closes the window while archiving carries on; Cancel also
     * sets the stop flag.
     */
    private void ShowProgressWindow() {
        try {
            View prompt = layoutInflater.inflate(R.layout.progress_window, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
            popupText = prompt.findViewById(R.id.popupText);
            popupProgressBar = prompt.findViewById(R.id.popupProgressBar);
            progressPercent = prompt.findViewById(R.id.progressPercent);
            progressDisplay = prompt.findViewById(R.id.progressDisplay);
            filenameText = prompt.findViewById(R.id.filenameText);

            alertDialogBuilder.setView(prompt);
            alertDialogBuilder.setPositiveButton(mainActivity.getString(R.string.ok), (dialog, id) -> {
                dialog.cancel();
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    cancelArchive();
                    dialog.cancel();
            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    private void cancelArchive() {
        killArchive = true;
    }

    /**
     * Always refreshes the list at the current position first. After an error it closes the
     * window, shows the message, resets the error state and stops, so no summary or backup offer
     * follows; otherwise it fills the bar, closes the window and reports the count, using a
     * singular message for exactly one track.
     */
    private void finishedArchive(){
        int currentPos = _trackSpinner.getSelectedItemPosition();
        popTrackSpinner(currentPos);    // refresh

        if (archiveError) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            if (!archiveErrorMessage.isEmpty()){
                mainActivity.showDialogOK(archiveErrorMessage);
            }
            archiveError = false;
            archiveErrorMessage = "";
            return;
        } else {
            popupText.setText("");
            progressPercent.setText("");
            progressDisplay.setText("");
            filenameText.setText("");
            popupProgressBar.setMax(100);
            popupProgressBar.setProgress(100);
            popupProgressBar.setIndeterminate(false);
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (archiveCount == 1){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setTitle(GlobalRoutines.setTextColour(this.getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
            alertDialog.setMessage(mainActivity.getString(R.string.tracksArchivedOne));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(this.getString(R.string.ok), (dialog, id) -> {
                requestBackup();
            });
            AlertDialog dlg = alertDialog.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setTitle(GlobalRoutines.setTextColour(this.getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
            alertDialog.setMessage(mainActivity.getString(R.string.tracksArchived, archiveCount));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(this.getString(R.string.ok), (dialog, id) -> {
                requestBackup();
            });
            AlertDialog dlg = alertDialog.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    /**
     * Enables or disables rename, join and delete together; share and goto are handled separately.
     */
    private void setButtons(Boolean enabled){
        renameButton.setEnabled(enabled);
        joinButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    /**
     * The result comes back to useActivityResult with REQUEST_CODE_TRACKS_SEARCH.
     */
    private void callSearchTracks(){
        Intent intent = new Intent(mainActivity, SearchTracksActivity.class);
        ACTIVITY_SEARCHACTIVITY_Launcher.launch(intent);
    }

    /**
     * The result code is ignored; any non-null result carrying the expected extra is applied.
     */
    void useActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode  == REQUEST_CODE_TRACKS_SEARCH) {
            // A found track is looked up in the cache by name; its file name and subfolder become
            // the selection and the URI is cleared, then the list is rebuilt in that subfolder and
            // selects the track by name.
            if (data != null) {
                String trackName = data.getStringExtra("trackName");
                if ((trackName != null) && (!trackName.isEmpty())) {
                    TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.getTrackInfo(trackName);
                    AppPreferences.setSelectedTrackName(trackFileInfo.trackName);
                    AppPreferences.setSelectedTrackFilePath(trackFileInfo.fileName);
                    AppPreferences.setSelectedTrackUri(null);
                    AppPreferences.setTrackSubFolder(trackFileInfo.subFolder);
                    AppPreferences.setSelectedTrackName(trackName);
                    popTracksFolder();
                    popTrackSpinner(-1);      // this can create the Track spinner
                }
            }
        }

        // A picked folder becomes the subfolder relative to trackDir: trackDir "/sdcard/Tracks"
        // and "/sdcard/Tracks/Walks/" give "/Walks/", then "Walks" once both slashes are trimmed;
        // picking trackDir itself gives an empty subfolder.
        if (requestCode == ACTIVITY_DIRBROWSER) {
            if (data != null) {
                if (data.hasExtra("selectedPath")) {
                    String selectedPath = data.getStringExtra("selectedPath");
                    if (selectedPath != null){
                        String subFolder = selectedPath.substring(AppPreferences.trackDir().length());
                        if (subFolder.startsWith("/")) {
                            subFolder = subFolder.substring(1);
                        }
                        if (subFolder.endsWith("/")) {
                            subFolder = subFolder.substring(0, subFolder.length()-1);
                        }
                        AppPreferences.setTrackSubFolder(subFolder);
                    }
                    gotoButton.setEnabled(false);
                    popTracksFolder();
                    popTrackSpinner(-1);
                }  else if (data.hasExtra("selectedFile")) {
                    // The track name is the last path segment without ".gpx", e.g.
                    // "/sdcard/Tracks/Walks/Hill.gpx" gives "Hill". The stored name, file name and
                    // folder come from the read track, not from the string.
                    String selectedFile = data.getStringExtra("selectedFile");
                    if (selectedFile != null){
                        String trackName = selectedFile.substring(selectedFile.lastIndexOf("/")+1).replace(".gpx","");
                        TrackFile trackFile = new TrackFile(trackName, selectedFile, null);
                        TrackInfo selectedTrack = GpxRoutines.readGpxTrackFile(trackFile);
                        // A file with no readable track leaves the selection as it was.
                        if (selectedTrack == null) return;
                        AppPreferences.setSelectedTrackName(selectedTrack.trackFile.trackName);
                        AppPreferences.setSelectedTrackFilePath(selectedTrack.trackFile.fileName);
                        AppPreferences.setSelectedTrackUri(null);
                        AppPreferences.setTrackSubFolder(selectedTrack.trackFile.folderName);
                    }
                    // Goto stays disabled until the spinner's selection listener re-enables it for
                    // the newly selected track.
                    gotoButton.setEnabled(false);
                    popTracksFolder();
                    popTrackSpinner(-1);
                }
            }
        }
    }

    /**
     * Without SAF the zip in app storage is shared through a FileProvider URI, and read and write
     * access is granted to each package returned by the activity query; with SAF the URI set by
     * backupAllTracks is used as it is. The subject names the backup window, recomputing the start
     * date at send time.
     */
    void emailBackup() {
        Intent sendIntent = new Intent();

        if (!MainActivity.useSAF){
            if (getActivity() != null){
                zipFileUri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName() + ".fileProvider", zipFile);
                List<ResolveInfo> resInfoList;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    resInfoList = getActivity().getPackageManager().queryIntentActivities(sendIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
                } else {
                    //noinspection deprecation
                    resInfoList = getActivity().getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                }
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, zipFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        sendIntent.setAction(Intent.ACTION_SEND);
        String subject = "Backup of ALL track files";
        if (AppPreferences.backupWindow() == Constants.BACKUPWINDOW_YEAR){
            Calendar backupStartDate = Calendar.getInstance();
            backupStartDate.add(Calendar.YEAR, -1);
            subject = "Backup of track files since " + GlobalRoutines.standardDateFormat.format(backupStartDate.getTime());
        }
        if (AppPreferences.backupWindow() == Constants.BACKUPWINDOW_QUARTER){
            Calendar backupStartDate = Calendar.getInstance();
            backupStartDate.add(Calendar.MONTH, -3);
            subject = "Backup of track files since " + GlobalRoutines.standardDateFormat.format(backupStartDate.getTime());
        }
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Please find attached Tracks backup");
        sendIntent.putExtra(Intent.EXTRA_STREAM, zipFileUri);
        sendIntent.setType("application/zip");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * Runs on a worker thread and reaches the UI only through mHandler. With SAF the zip goes into
     * the track folder, found or created as a document; otherwise into the app's files directory.
     * Any existing zip is deleted first, and startDate stays 0 for the ALL window, one year back
     * for YEAR and three months back for QUARTER.
     */
    private void backupAllTracks() {
        new Thread(() -> {
            String zipFileName = "Tracks.zip";

            progressText = "Backing up tracks ..." ;
            mHandler.post(ShowCircularProgressBar);
            if (MainActivity.useSAF) {
                zipFile = new File(AppPreferences.trackDir() + "/" + zipFileName);
            } else {
                zipFile = new File(requireActivity().getFilesDir() + "/" + zipFileName);
            }
            String sourceLocation = AppPreferences.trackDir();
            if (zipFile.exists()) {
                zipFile.delete();
            }
            try {
                boolean zipFilesAtPath;
                zipFileUri = null;
                if (MainActivity.useSAF) {
                    zipFileUri = UriRoutines.findFile(AppPreferences.trackDirUri(), "", zipFileName);
                    if (zipFileUri == null) {
                        zipFileUri = UriRoutines.createFile(AppPreferences.trackDirUri(), "", zipFileName);
                    }
                }
                long startDate=0;
                if (AppPreferences.backupWindow() == Constants.BACKUPWINDOW_YEAR){
                    Calendar backupStartDate = Calendar.getInstance();
                    backupStartDate.add(Calendar.YEAR, -1);
                    startDate = backupStartDate.getTimeInMillis();
                } else if (AppPreferences.backupWindow() == Constants.BACKUPWINDOW_QUARTER){
                    Calendar backupStartDate = Calendar.getInstance();
                    backupStartDate.add(Calendar.MONTH, -3);
                    startDate = backupStartDate.getTimeInMillis();
                }
                zipFilesAtPath = FileUtilities.zipFilesAtPath(sourceLocation, zipFile.getAbsolutePath(), zipFileUri, ".gpx", startDate);

                // True posts EmailBackup to share the zip; false posts NoTracksFound; an exception
                // only hides the progress ring.
                if (zipFilesAtPath) {
                    mHandler.post(EmailBackup);
                } else {
                    mHandler.post(NoTracksFound);
                }
            } catch (Exception e) {
                mHandler.post(HideCircularProgressBar);
            }
        }).start();
    }

   /**
    * Makes the share button visible whenever it has been located.
    */
   void setShareIcon(){
        if (shareFab != null) {    // if the Share button has been located
            if (selectedTrackFile != null) {
                shareFab.setVisibility(View.VISIBLE);
            } else {
                shareFab.setVisibility(View.VISIBLE);
            }
        }
    }
}
