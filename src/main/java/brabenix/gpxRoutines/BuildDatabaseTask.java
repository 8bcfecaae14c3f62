/*
 * Brings the track cache database in line with the track files, either for every file or for one
 * named track, as a background task. call() runs buildDataBase(). That method reads track files
 * through GpxRoutines, builds info and creates, updates or deletes records through
 * MainActivity.trackCacheDbAdapter, and returns true, which setDataAfterLoading() passes to the
 * listener. MainActivity.dbRebuilding is shared state that is set while the build runs. Progress
 * goes to MainActivity.showBuildProgress through one static ProgressInfo that every instance
 * shares.
 */
package brabenix.gpxRoutines;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.globalRoutines.BaseTask;
import brabenix.globalRoutines.ProgressInfo;
import brabenix.globalRoutines.iOnTaskFinished;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.tracklog.TrackFileInfo;

public class BuildDatabaseTask extends BaseTask<Object>
{
    private final iOnTaskFinished listener;
    /**
     * Null or empty selects a full rebuild; any other value names one track. buildDataBase() may
     * overwrite it with the base name after stripping a suffix, so a second call() on the same
     * instance targets the base track.
     */
    private String trackName;
    /**
     * Static, so every task reuses and overwrites this one object on each progress call.
     */
    private static final ProgressInfo progressInfo = new ProgressInfo();

    public BuildDatabaseTask(iOnTaskFinished onDataFetchedListener, String trackName)
    {
        listener = onDataFetchedListener;
        this.trackName = trackName;
    }

    @Override
    public Object call() throws Exception
    {
        try
        {
            return buildDataBase();
        }
        finally
        {
            // also cleared when the build throws, so later builds are not refused for good
            MainActivity.dbRebuilding = false;
        }
    }

    @Override
    public void setUiForLoading()
    {
        // Nothing to set up before loading
    }


    @Override
    public void setDataAfterLoading(Object result)
    {
        // The result is always Boolean true, because buildDataBase() has no other return.
        listener.setDataInPageWithResult(result);
    }

    private boolean buildDataBase()
    {
        // Set for the whole rebuild and cleared after the final progress call at the end of this
        // method, or by call() when the build throws.
        MainActivity.dbRebuilding = true;

        if (trackName == null || trackName.isEmpty())
        {
            // We are rebuilding the entire database.

            ArrayList<TrackFile> trackFiles = GpxRoutines.getTrackFiles(null, false, false);

            int loopCount = 0;

            // Sends 0 of n before any file is handled; each loop pass then sends one more, ending
            // at n of n.
            sendProgress(trackFiles.size(), loopCount);

            for (TrackFile trackFile : trackFiles)
            {
                boolean notYetAdded = false;
                boolean outOfDate = false;

                File file = new File(trackFile.filePath);

                TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.getTrackInfo(trackFile.trackName, trackFile.filePath);

                // A record is refreshed when it is missing, when the file was modified after the
                // record's dateChecked, or when its stored heightType differs from the current
                // elevation preference. The checks are tried in order and the first match decides
                // whether the record is created or updated.
                if (trackFileInfo == null)
                    notYetAdded = true;
                else if (file.lastModified() > trackFileInfo.dateChecked.getTime())
                    outOfDate = true;
                else if (!trackFileInfo.heightType.equals(AppPreferences.gpsElevationType()))
                    outOfDate = true;

                if (notYetAdded || outOfDate)
                {
                    // If no info can be built, nothing is written and any old record stays as it
                    // was.
                    trackFileInfo = MainActivity.trackCacheDbAdapter.createTrackFileInfo(trackFile);

                    if (trackFileInfo != null)
                    {
                        if (notYetAdded)
                            MainActivity.trackCacheDbAdapter.createCacheEntry(trackFileInfo);
                        else
                            MainActivity.trackCacheDbAdapter.updateCacheEntry(trackFileInfo);
                    }
                }

                loopCount++;

                sendProgress(trackFiles.size(), loopCount);
            }

            // Check that we have not deleted any files. If we have, the TrackFileInfo record will need deleting too.

            List<TrackFileInfo> trackFileInfos = MainActivity.trackCacheDbAdapter.fetchAllTrackInfos(null, null);

            // Deletes each record whose trackName and fileName pair matches no listed file. The
            // pair must match exactly, and each record is looked for by a linear scan of the file
            // list.
            for (TrackFileInfo trackFileInfo : trackFileInfos)
            {
                boolean stillThere = false;

                for (TrackFile trackFile : trackFiles)
                {
                    if (trackFile.trackName.equals(trackFileInfo.trackName) && trackFile.filePath.equals(trackFileInfo.fileName))
                    {
                        stillThere = true;
                        break;
                    }
                }

                if (!stillThere)
                    MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackFileInfo.trackName, trackFileInfo.fileName);
            }
        }
        else
        {
            // Unlike the full rebuild, a named track is rebuilt without checking dates or height
            // type: its record is updated if one exists and created otherwise. If no file is
            // found, nothing is written.
            TrackFile trackFile = GpxRoutines.getTrackFile(trackName);

            if (trackFile != null)
            {
                TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.createTrackFileInfo(trackFile);

                // As in the full rebuild, a file from which no info can be built is skipped.
                if (trackFileInfo != null)
                {
                    if (MainActivity.trackCacheDbAdapter.doesTrackInfoExist(trackFile.trackName, trackFile.filePath))
                        MainActivity.trackCacheDbAdapter.updateCacheEntry(trackFileInfo);
                    else
                        MainActivity.trackCacheDbAdapter.createCacheEntry(trackFileInfo);
                }
            }

            // For the vehicle or overspeed version of a file, also rebuild the main file
            if (trackName.endsWith(BaseApplication.getAppContext().getResources().getString(R.string.suffix_vehicle)) ||
                    trackName.endsWith(BaseApplication.getAppContext().getResources().getString(R.string.suffix_overspeed)))
            {
                // Only a trailing suffix is removed.
                trackName = trackName.replaceAll(Pattern.quote(BaseApplication.getAppContext().getResources().getString(R.string.suffix_vehicle)) + "$", "");
                // Runs on the result of the first replacement, so each suffix is removed only
                // where it is then at the end of the name.
                trackName = trackName.replaceAll(Pattern.quote(BaseApplication.getAppContext().getResources().getString(R.string.suffix_overspeed)) + "$", "");

                // The base track is rebuilt the same way as the named one.
                trackFile = GpxRoutines.getTrackFile(trackName);

                if (trackFile != null)
                {
                    TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.createTrackFileInfo(trackFile);

                    // As in the full rebuild, a file from which no info can be built is skipped.
                    if (trackFileInfo != null)
                    {
                        if (MainActivity.trackCacheDbAdapter.doesTrackInfoExist(trackFile.trackName, trackFile.filePath))
                            MainActivity.trackCacheDbAdapter.updateCacheEntry(trackFileInfo);
                        else
                            MainActivity.trackCacheDbAdapter.createCacheEntry(trackFileInfo);
                    }
                }
            }
        }

        // The last progress call uses -9999 for both values, which no per-file call sends, and
        // comes before dbRebuilding is cleared.
        sendProgress(-9999, -9999);
        MainActivity.dbRebuilding = false;

        return true;
    }

    private static void sendProgress(int max, int progress)
    {
        // Any exception from showing progress is swallowed, so a display failure never stops the
        // build.
        try
        {
            progressInfo.text = "";
            progressInfo.textId = R.string.rebuild_database_progress;
            progressInfo.max = max;
            progressInfo.progress = progress;

            MainActivity.showBuildProgress(progressInfo);
        }
        catch (Exception ex)
        {
            // Ignore
        }
    }
}
