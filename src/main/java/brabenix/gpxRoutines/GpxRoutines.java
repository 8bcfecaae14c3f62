package brabenix.gpxRoutines;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.globalRoutines.FileUtilities;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.Tools;
import brabenix.globalRoutines.UriRoutines;
import brabenix.osRoutines.LatLng;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.TrackCacheEntry;
import brabenix.tracklog.TrackFileInfo;

/**
 * All members are static, so the class holds no per-instance state; the only state kept here is
 * the formatters and constants below, while everything else lives in AppPreferences and the track
 * cache.
 */
@SuppressWarnings("unused")
public class GpxRoutines
{
    /**
     * Element names are compared by exact, case-sensitive match against XmlPullParser.getName() in
     * readGpxTrackFile's switch. The writers emit only the point elements and the time-zone and
     * paused-time extensions.
     */
    private static final String xml_gpx = "gpx";
    private static final String xml_metadata = "metadata";
    private static final String xml_trk = "trk";
    private static final String xml_rte = "rte";
    private static final String xml_trkseg = "trkseg";
    private static final String xml_trkpt = "trkpt";
    private static final String xml_rtept = "rtept";
    private static final String xml_lat = "lat";
    private static final String xml_lon = "lon";
    private static final String xml_ele = "ele";
    private static final String xml_speed = "speed";
    /**
     * Both spellings are read, and their values are summed into one paused total; the writers only
     * ever emit the mmtpausedmillis form, inside the metadata extensions.
     */
    private static final String xml_pausedMillis = "pausedMillis";
    private static final String xml_mmtpausedmillis = "mmtpausedmillis";
    private static final String xml_mmttimezone = "mmttimezone";
    private static final String xml_time = "time";
    private static final String xml_mmtcolor = "mmtcolor";
    private static final String xml_mmtvisible = "mmtvisible";
    private static final String xml_mmtwidth = "mmtwidth";
    private static final String xml_battstartlevel = "battstartlevel";
    private static final String xml_battfinishlevel = "battfinishlevel";
    private static final String xml_battstarttime = "battstarttime";
    /**
     * Marks a height or speed that was not read or set.
     */
    private static final double noData = -9999d;

    /**
     * The 'Z' here is literal text, so output and parsing are correct only while the zone is set
     * to UTC. Callers set it before each use because this one instance is shared by every method.
     * GPX times always use ASCII digits, whatever the device locale.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Used only when timestampFormat fails to parse a time. Its Z pattern letter reads a numeric
     * offset from the text, so the instant comes from the text itself, and its zone setting is
     * never changed here.
     */
    private static final SimpleDateFormat oldTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    // GPX numbers always use '.' as the decimal separator
    private static final DecimalFormat oneSigDigits = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Writes up to five decimals and drops trailing zeros, so 51.500000 is written as "51.5" and
     * -0.1234567 as "-0.12346". It is used for latitude, longitude and speed.
     */
    private static final DecimalFormat fiveSigDigits = new DecimalFormat("0.#####", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Lists the tracks of one folder. It returns null only when a tree Uri is set and folderName
     * cannot be found, so callers can tell a missing folder from an empty one; in every other case
     * the list holds at least the optional blank entry. In tree mode a track is left out when its
     * name equals excludingThis exactly; in path mode, when its file name starts with
     * excludingThis plus a dot, so excluding "walk" drops "walk.gpx" but keeps "walk2.gpx".
     */
    public static ArrayList<TrackFile> getTrackFiles(String excludingThis, boolean blankElement, String folderName) {
        ArrayList<TrackFile> trackFiles = new ArrayList<>();
        if (blankElement) {
            trackFiles.add(new TrackFile("", "", null));
        }

        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            UriRoutines.UriDocument uriDocument = UriRoutines.findFolder(treeUri, null, folderName);
            if (uriDocument == null) {
                return null;        // missing folder
            }
            List<TrackFile> allTracks = UriRoutines.findTracks(treeUri, uriDocument.documentId, "gpx", true);
            // An empty folder returns the list as it stands, holding only the blank entry when one
            // was asked for, so no sort is needed.
            if (allTracks.isEmpty()) {
                return trackFiles;
            }
            for (TrackFile track : allTracks) {
                boolean wantFile = true;
                if (excludingThis != null) {
                    if (track.trackName.equals(excludingThis)) {
                        wantFile = false;
                    }
                }
                if (wantFile) {
                    trackFiles.add(track);
                }
            }
        } else {
            String dirPath = AppPreferences.trackDir();
            // An empty directory setting means no track folder is configured, so no listing is
            // tried.
            if (dirPath.isEmpty()) {
                return trackFiles;
            }
            if (folderName != null && ! folderName.isEmpty()) {
                // folderName is treated as a subdirectory of the track root; null or empty keeps
                // the root itself.
                dirPath += "/" + folderName;
            }
            File trackDir = new File(dirPath);
            // A missing path, or one that is a plain file, gives the same result as an empty
            // folder.
            if (! (trackDir.exists() && trackDir.isDirectory())) {
                return trackFiles;
            }
            // This filter matches ".gpx" case-sensitively, so "Walk.GPX" is not listed here, while
            // listFileTree compares in lower case.
            File[] fileList = trackDir.listFiles((d, name) -> name.endsWith(".gpx"));
            if (fileList != null) {
                for (File f : fileList) {
                    String fName = f.getName();
                    boolean wantFile = true;
                    if (excludingThis != null) {
                        if (fName.startsWith(excludingThis + ".")) {
                            wantFile = false;
                        }
                    }
                    if (wantFile) {
                        // replace removes every ".gpx" in the name, not only the ending; an
                        // ordinary name such as "walk.gpx" becomes "walk".
                        fName = fName.replace(".gpx", "");
                        // No Uri is attached in path mode; the path alone locates the file.
                        trackFiles.add(new TrackFile(fName, f.getPath(), null));
                    }
                }
            }
        }
        // Sorts case-insensitively by name. The blank entry has an empty name, which compares
        // lower than any other, so it stays at the head of the list after sorting.
        trackFiles.sort((s1, s2) -> {
            if (s1 != null & s2 != null) {
                return s1.trackName.compareToIgnoreCase(s2.trackName);
            }
            return 0;
        });
        return trackFiles;
    }

    /**
     * Same listing as the folder overload but across the whole track store. With onlyRootFolder
     * false, path mode walks every subdirectory through listFileTree, and tree mode leaves the
     * search to UriRoutines.findAllTracks. Unlike the folder overload it never returns null.
     * Exclusion follows the same exact-name and name-plus-dot rules.
     */
    public static ArrayList<TrackFile> getTrackFiles(String excludingThis, boolean blankElement, boolean onlyRootFolder)
    {
        ArrayList<TrackFile> trackFiles = new ArrayList<>();
        if (blankElement) {
            trackFiles.add(new TrackFile("", "", null));
        }

        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            List<TrackFile> allTracks = UriRoutines.findAllTracks(treeUri, onlyRootFolder);
            if (allTracks.isEmpty()) {
                return trackFiles;
            }
            for (TrackFile track : allTracks) {
                boolean wantFile = true;
                if (excludingThis != null) {
                    if (track.trackName.equals(excludingThis)) {
                        wantFile = false;
                    }
                }
                if (wantFile) {
                    trackFiles.add(track);
                }
            }
        } else {
            String dirPath = AppPreferences.trackDir();
            if (dirPath.isEmpty()) {
                return trackFiles;
            }
            File trackDir = new File(dirPath);
            if (! (trackDir.exists() && trackDir.isDirectory())) {
                return trackFiles;
            }
            // The root-only case uses the same case-sensitive filter as the folder overload.
            if (onlyRootFolder) {
                File[] fileList = trackDir.listFiles((d, name) -> name.endsWith(".gpx"));
                if (fileList != null) {
                    for (File f : fileList) {
                        String fName = f.getName();
                        boolean wantFile = true;
                        if (excludingThis != null) {
                            if (fName.startsWith(excludingThis + ".")) {
                                wantFile = false;
                            }
                        }
                        if (wantFile) {
                            fName = fName.replace(".gpx", "");
                            trackFiles.add(new TrackFile(fName, f.getPath(), null));
                        }
                    }
                }
            } else {
                // listFileTree returns a HashSet, so files come in no useful order until the sort
                // below. Two files with the same name in different subdirectories both appear,
                // told apart only by filePath.
                Collection<File> fileList = listFileTree(trackDir);
                for (File f: fileList) {
                    String fName = f.getName();
                    boolean wantFile = true;
                    if (excludingThis != null) {
                        if (fName.startsWith(excludingThis + ".")) {
                            wantFile = false;
                        }
                    }
                    if (wantFile) {
                        // listFileTree matches the extension in lower case, but replace here is
                        // case-sensitive, so a "Walk.GPX" file keeps its extension in trackName.
                        fName = fName.replace(".gpx", "");
                        trackFiles.add(new TrackFile(fName, f.getPath(), null));
                    }
                }
            }
        }

        // Same ordering as the other overload: case-insensitive by name, with the blank entry
        // first.
        trackFiles.sort((s1, s2) -> {
            if (s1 != null && s2 != null) {
                return s1.trackName.compareToIgnoreCase(s2.trackName);
            }
            return 0;
        });

        return trackFiles;
    }

    /**
     * Looks up a track by exact name and returns the first match, or null when nothing matches or
     * the store cannot be reached. Tree mode passes true to findAllTracks, as getTrackFiles does
     * for a root-only listing. Path mode also checks only the root directory and matches "name."
     * as a prefix, so the returned TrackFile carries the given name and the path of whichever
     * matching file listFiles returns first.
     */
    public static TrackFile getTrackFile (String trackName) {
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            List<TrackFile> allTracks = UriRoutines.findAllTracks(treeUri, true);
            if (allTracks.isEmpty()) {
                return null;
            }
            for (TrackFile track : allTracks) {
                if (track.trackName.equals(trackName)) {
                    return track;
                }
            }
            return null;
        } else {
            String dirPath = AppPreferences.trackDir();
            if (dirPath.isEmpty()) {
                return null;
            }
            File trackDir = new File(dirPath);
            if (! (trackDir.exists() && trackDir.isDirectory())) {
                return null;
            }
            File[] fileList = trackDir.listFiles((d, name) -> name.endsWith(".gpx"));
            if (fileList != null) {
                for (File f : fileList) {
                    String fName = f.getName();
                    if (fName.startsWith(trackName + ".")) {
                        return new TrackFile(trackName, f.getPath(), null);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Collects .gpx files below dir at any depth, comparing the extension in lower case so ".GPX"
     * files are included. Every entry that is not a plain file is recursed into; for anything that
     * is not a directory listFiles returns null, and that branch adds nothing. A null dir or an
     * unreadable directory gives an empty set.
     */
    public static Collection<File> listFileTree(File dir) {
        Set<File> fileTree = new HashSet<>();
        if (dir != null) {
            if (dir.listFiles() != null) {
                for (File entry : dir.listFiles()) {
                    if (entry.isFile()) {
                        if (entry.getName().toLowerCase().endsWith(".gpx")) {
                            fileTree.add(entry);
                        }
                    } else {
                        fileTree.addAll(listFileTree(entry));
                    }
                }
            }
        }
        return fileTree;
    }

    /**
     * Returns null for a null or unnamed TrackFile, for a file that cannot be found or opened, and
     * for a file with no readable points. The parser runs a single loop over events: start tags
     * fill the this* values for the point being read and update track-wide fields, and each
     * closing trkpt or rtept turns those values into a TrackPoint, adding increments measured from
     * the prev* values.
     */
    public static TrackInfo readGpxTrackFile (TrackFile trackFile) {
        if (trackFile == null) {
            return null;
        }

        // A fresh TrackInfo holds the running totals; the min and max height checks below treat
        // noData as not yet set.
        TrackInfo track = new TrackInfo();
        // thisLocation, thisHeight, thisSpeed and thisTime describe the point currently open. The
        // prev values belong to the last point actually stored, which the distance, speed and
        // height increments are measured against.
        LatLng thisLocation = null, prevLocation = null;
        double thisHeight = noData, prevHeight = noData, thisSpeed = noData;
        Date thisTime = null, prevTime = null;

        if (trackFile.trackName == null || trackFile.trackName.isEmpty()) {
            return null;
        }
        track.trackFile = trackFile;

        InputStream raw;
        // In tree mode the file is located by folder and name and trackFile.filePath is not used;
        // in path mode filePath alone is used.
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            Uri fileUri = UriRoutines.findFile(treeUri, trackFile.folderName, trackFile.trackName + ".gpx");
            if (fileUri == null) {
                // hopefully this never happens
                return null;        // error - missing file
            }
            try {
                raw = BaseApplication.getAppContext().getContentResolver().openInputStream(fileUri);
            } catch (FileNotFoundException e) {
                return null;        // missing file
            }
        } else {
            // Path mode checks that the file exists before opening it, so a missing file returns
            // null instead of throwing.
            File f = new File(trackFile.filePath);
            if (!f.exists()) {
                // hopefully this never happens
                return null;        // error - missing file
            }
            try {
                raw = new FileInputStream(trackFile.filePath);
            } catch (Exception e) {
                return null;
            }
        }
        track.setName(trackFile.trackName);

        ArrayList<TrackPoint> points = new ArrayList<>();

        try {
            XmlPullParser myxml;
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            myxml = factory.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration or use
            // its own default.
            myxml.setInput(raw, null);

            // walk through the file
            int eventType;
            eventType = myxml.getEventType();
            // Each pass handles one event, then calls next(). A nextText() call inside a case
            // leaves the parser on that element's end tag, which next() steps past, so the END_TAG
            // branch never sees those elements.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // check document status
                if (eventType == XmlPullParser.START_DOCUMENT)
                {
                    // do nothing
                }
                else if (eventType == XmlPullParser.START_TAG)
                {
                    // point
                    switch (myxml.getName()) {
                        case xml_trk:
                        case xml_rte:
                            // a second track or route ends the read
                            if (!points.isEmpty()) {
                                // The first trk or rte arrives before any point and passes
                                // through. Only one found after points have been stored stops the
                                // read, with multiTrack set and the totals gathered so far.
                                track.multiTrack = true;
                                // The stream is closed here because this return skips the close
                                // after the loop.
                                if (raw != null) {
                                    try {
                                        raw.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                return track;
                            }
                            break;

                        case xml_trkpt:
                        case xml_rtept:
                            try {
                                String lat, lon;
                                // Attributes are read by name, so lat and lon may come in either
                                // order. If parsing fails, the previous point's location stays in
                                // thisLocation.
                                lat = myxml.getAttributeValue(null, xml_lat);
                                lon = myxml.getAttributeValue(null, xml_lon);
                                thisLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                                // reset from last read
                                thisHeight = noData;
                                // Height and speed are cleared for each new point but thisTime is
                                // not, so a point without its own time element is stored with the
                                // previous point's time.
                                thisSpeed = noData;
                            } catch (Exception e) {
                            }
                            break;

                        // height
                        case xml_ele:
                            try {
                                // A height that does not parse leaves thisHeight as it was, which
                                // is noData after a new point, and skips the min and max update.
                                thisHeight = Double.parseDouble(myxml.nextText());
                            } catch (Exception e) {
                                break;
                            }
                            try {
                                // The first height read replaces the noData marker in both bounds;
                                // for heights 120, 95 and 130 the bounds end at 95 and 130.
                                if (track.minHeight() == noData || thisHeight < track.minHeight()) {
                                    track.setMinHeight(thisHeight);
                                }
                                if (track.maxHeight() == noData || thisHeight > track.maxHeight()) {
                                    track.setMaxHeight(thisHeight);
                                }
                            } catch (Exception e) {
                            }
                            break;

                        // A speed element is taken as given. When it is missing or does not parse,
                        // the speed is worked out from time and distance when the point closes.
                        case xml_speed:
                            try {
                                thisSpeed = Double.parseDouble(myxml.nextText());
                            } catch (Exception e) {
                            }
                            break;

                        case xml_pausedMillis:
                        case xml_mmtpausedmillis:
                            try {
                                // Values add up across every occurrence, so elements of 1000 and
                                // 500 give 1500 paused milliseconds.
                                long pause = Long.parseLong(myxml.nextText());
                                pause += track.pausedMillis();
                                track.setPauseMillis(pause);
                            } catch (Exception e) {
                            }
                            break;

                        // time
                        case xml_time:
                            // Every time element counts wherever it appears, including one in
                            // metadata, so a metadata time placed before the points becomes the
                            // start time.
                            String thisTimeS = myxml.nextText();
                            if (!thisTimeS.isEmpty()) {
                                Calendar calendar = Calendar.getInstance();
                                try {
                                    timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // A time ending in a literal Z parses here. One ending in a
                                    // numeric offset fails and goes to oldTimestampFormat below.
                                    Date pointTime = timestampFormat.parse(thisTimeS);
                                    calendar.setTime(pointTime);
                                    // endTime always follows the last time parsed; the first time
                                    // also fixes the start time and the battery start time.
                                    track.setEndTime(pointTime);
                                    if (track.startTime() == null) {
                                        track.setStartTime(track.endTime());
                                        track.setBatteryStartTime(track.endTime());
                                    }
                                    thisTime = track.endTime();
                                } catch (Exception e) {
                                    try {
                                        Date pointTime = oldTimestampFormat.parse(thisTimeS);
                                        calendar.setTime(pointTime);
                                        track.setEndTime(pointTime);
                                        if (track.startTime() == null) {
                                            track.setStartTime(track.endTime());
                                            track.setBatteryStartTime(track.endTime());
                                        }
                                        thisTime = track.endTime();
                                    } catch (Exception e2) {
                                    }
                                }
                            } else {
                                // An empty time element sets start, end and thisTime to the epoch.
                                // Because startTime is then no longer null, no later time becomes
                                // the start.
                                track.setStartTime(new Date(0));
                                track.setEndTime(new Date(0));
                                thisTime = track.endTime();
                            }
                            break;

                        case xml_mmtcolor:
                            try {
                                // Colour, width and visibility are kept as raw text and are not
                                // checked here.
                                track.setMmtcolor(myxml.nextText());
                            } catch (Exception e) {
                            }
                            break;

                        case xml_mmtwidth:
                            try {
                                track.setMmtwidth(myxml.nextText());
                            } catch (Exception e) {
                            }
                            break;

                        case xml_mmtvisible:
                            try {
                                track.setMmtvisible(myxml.nextText());
                            } catch (Exception e) {
                            }
                            break;

                        case xml_battstartlevel:
                            try {
                                // Battery levels are parsed as doubles; text that does not parse
                                // leaves the previous value.
                                track.setBatteryStartLevel(Double.parseDouble(myxml.nextText()));
                            } catch (Exception e) {
                            }
                            break;

                        case xml_battfinishlevel:
                            try {
                                track.setBatteryFinishLevel(Double.parseDouble(myxml.nextText()));
                            } catch (Exception e) {
                            }
                            break;

                        case xml_battstarttime:
                            // A battstarttime read before the first time element is overwritten
                            // when that time is parsed; one read after it is kept.
                            String dateTimeString = myxml.nextText();
                            try {
                                timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                track.setBatteryStartTime(timestampFormat.parse(dateTimeString));
                            } catch (Exception e) {
                                try {
                                    track.setBatteryStartTime(oldTimestampFormat.parse(dateTimeString));
                                } catch (Exception e2) {
                                }
                            }
                            break;

                        case xml_mmttimezone:
                            // The zone is stored as raw text and applied to the start and end
                            // times only after the whole file is read.
                            track.setTimeZone(myxml.nextText());
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    String tagName = myxml.getName();
                    // Only closing trkpt or rtept tags reach the point logic; the closing tags of
                    // elements read with nextText were consumed there.
                    if (tagName.equals(xml_trkpt) || tagName.equals(xml_rtept))
                    {
                        // any failure below skips this point
                        try {
                            // calculate distance from previous track point if needed
                            double newDistance = 0;
                            if (prevLocation != null)
                            {
                                // Adds the distance between consecutive stored points as returned
                                // by Tools.calcDistance; the first point adds nothing because
                                // prevLocation is still null.
                                newDistance = Tools.calcDistance(thisLocation.getLat(), thisLocation.getLng(), prevLocation.getLat(), prevLocation.getLng());
                                track.setDistance(track.distance() + newDistance);
                            }

                            // calculate speed if necessary
                            if (thisSpeed == noData) {
                                if (prevTime != null) {
                                    // When the point has not moved, or carries the previous
                                    // point's time, speed is not calculated and stays noData.
                                    if (newDistance != 0) {
                                        // For example, 20 metres over 4000 ms gives 20 / 4 = 5
                                        // metres per second.
                                        double millis = (thisTime.getTime() - prevTime.getTime());     // milliseconds
                                        // With equal times the division is skipped, and the speed
                                        // stays noData.
                                        if (millis != 0) {
                                            thisSpeed = newDistance / (millis / 1000d);       // metres/second
                                        }
                                        if (thisSpeed > track.maxSpeed()) {
                                            track.setMaxSpeed(thisSpeed);
                                        }
                                    }
                                }
                            } else {
                                // A speed read from the file also counts toward maxSpeed.
                                if (thisSpeed > track.maxSpeed()) {
                                    track.setMaxSpeed(thisSpeed);
                                }
                            }

                            // calc ascent and descent
                            double specificAscent;
                            if (prevHeight != noData && thisHeight != noData) {
                                // For heights of 100 then 97, extraHeight is -3, so heightLost
                                // grows by 3 and specificAscent is 3. A change of exactly 0 goes
                                // to the lost branch and adds nothing.
                                double extraHeight = thisHeight - prevHeight;
                                if (extraHeight > 0) {
                                    track.setHeightGained(track.heightGained() + extraHeight);
                                    specificAscent = extraHeight;
                                } else {
                                    track.setHeightLost(track.heightLost() - extraHeight);
                                    specificAscent = -extraHeight;
                                }

                                // distance allowing for slope
                                double slopeDistance = StrictMath.sqrt(newDistance * newDistance + specificAscent * specificAscent);
                                // With 40 metres of flat distance and a climb of 3, the slope
                                // distance is sqrt(1600 + 9), about 40.11.
                                track.setGroundDistance(track.groundDistance() + slopeDistance);
                            } else {
                                // Without this and the previous height there is no slope, so
                                // the flat distance is used.
                                track.setGroundDistance(track.groundDistance() + newDistance);
                            }

                            // create trackpoint and store it
                            TrackPoint thisTpoint = new TrackPoint(thisLocation, thisTime, track.distance(), thisHeight, thisSpeed);
                            // Each stored point carries the flat distance total so far as its
                            // cumulative distance, not the slope-based groundDistance.
                            points.add(thisTpoint);
                            // The prev values move on only after a point is stored, so a point
                            // dropped by an exception leaves the next one measured from the last
                            // good point.
                            prevLocation = thisLocation;
                            prevHeight = thisHeight;
                            prevTime = thisTime;
                        } catch (Exception ignored) {
                        }
                    }
                }
                // A parse or read error ends the loop without any message; the points already
                // stored are kept and returned.
                eventType = myxml.next();
            }
        } catch (XmlPullParserException | IOException ignored) {
        }

        // The stream is closed here on the normal path, whether the loop ended at the end of the
        // document or on an error.
        if (raw != null) {
            try {
                raw.close();
            } catch (IOException ignored) {
            }
        }

        // A file that parses but yields no points returns null, just like a missing file.
        if (points.isEmpty()) {
            return null;
        }
        // The point list and count are set only here, after the whole document has been read.
        track.setTrackPoints(points);
        track.setPointsCount(points.size());

        // Without any time element, both times become the epoch rather than staying null.
        if (track.startTime() == null) {
            track.setStartTime(new Date(0));
            track.setEndTime(new Date(0));
        } else {
            Date timeNow = new Date();
            // A start time later than the current clock is pulled back to now; the end time is
            // left as read.
            if (track.startTime().getTime() > timeNow.getTime()) {
                track.setStartTime(timeNow);
            }
            boolean bothTimes = (track.startTime() != null) & (track.endTime() != null);
            // The stored zone text, such as "+02:00", is applied to both times by
            // GlobalRoutines.offsetDate; an empty zone or "+00:00" leaves them untouched.
            if (bothTimes && !track.timeZone.isEmpty() && !track.timeZone().equals("+00:00")) {
                track.setStartTime(GlobalRoutines.offsetDate(track.startTime(), track.timeZone()));
                track.setEndTime(GlobalRoutines.offsetDate(track.endTime(), track.timeZone()));
            }
        }
        return track;
    }

    /**
     * Writes a new track made of all the points of track1 and track2 into track1's folder and
     * registers it in the track cache. An empty newTrack does nothing. The new file takes its time
     * zone and paused time from track1 only.
     */
    public static void combineGpx(String newTrack, TrackInfo track1, TrackInfo track2) {
        if (newTrack.isEmpty()) {
            return;
        }

        String gpxFile = "";
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            // if file already exists delete it
            Uri fileUri = UriRoutines.findFile(treeUri, track1.trackFile.folderName, newTrack + ".gpx");
            if (fileUri != null) {
                UriRoutines.deleteDocument(fileUri);
            }
        } else {
            // get the filename
            gpxFile = track1.trackFile.filePath.replace(track1.trackFile.trackName + ".gpx", newTrack + ".gpx");
            // if file already exists delete it
            File file = new File(gpxFile);
            // The same reason applies here, since writeGpx2 would append. The path is track1's
            // path with the file name swapped, so /tracks/walk.gpx with newTrack "both" gives
            // /tracks/both.gpx.
            if (file.exists()) {
                boolean ignored = file.delete();
            }
        }

        // Both tracks need at least one point, because get(0) below relies on it.
        if (track1.trackPoints().isEmpty()) {
            return;
        }
        if (track2.trackPoints().isEmpty()) {
            return;
        }

        // create combined track points
        ArrayList<TrackPoint> points = new ArrayList<>();
        // Tracks are joined whole, never interleaved. The track whose first point is earlier goes
        // first, equal first times put track2 first, and when either first time is missing the
        // order is track1 then track2.
        if (track1.trackPoints().get(0).pointTime() != null && track2.trackPoints().get(0).pointTime() != null) {
            if (track1.trackPoints().get(0).pointTime().getTime() < track2.trackPoints().get(0).pointTime().getTime()) {
                for (int i = 1; i <= track1.trackPoints().size(); i++) {
                    points.add(track1.trackPoints().get(i - 1));
                }
                for (int i = 1; i <= track2.trackPoints().size(); i++) {
                    points.add(track2.trackPoints().get(i - 1));
                }
            } else {
                for (int i = 1; i <= track2.trackPoints().size(); i++) {
                    points.add(track2.trackPoints().get(i - 1));
                }
                for (int i = 1; i <= track1.trackPoints().size(); i++) {
                    points.add(track1.trackPoints().get(i - 1));
                }
            }
        } else {
            for (int i = 1; i <= track1.trackPoints().size(); i++) {
                points.add(track1.trackPoints().get(i - 1));
            }
            for (int i = 1; i <= track2.trackPoints().size(); i++) {
                points.add(track2.trackPoints().get(i - 1));
            }
        }

        if (treeUri != null) {
            // uriNew is null when the file could not be created or written, and the cache is then
            // left alone.
            Uri uriNew = writeGpx2Uri(newTrack, points, track1.trackFile.folderName, track1.timeZone(), track1.pausedMillis());
            if (uriNew != null) {
                // update the track cache
                TrackCacheEntry trackCacheEntry = MainActivity.trackCacheDbAdapter.getTrackCacheEntry(newTrack, uriNew.getPath());
                if (trackCacheEntry != null) {
                    MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
                }
                TrackFile trackFile = new TrackFile(newTrack, uriNew.getPath(), uriNew);
                TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.createTrackFileInfo(trackFile);
                if (trackFileInfo != null) {
                    MainActivity.trackCacheDbAdapter.createCacheEntry(trackFileInfo);
                }
            }
        } else {
            // writeGpx2 reports nothing back, so the cache update below runs after every call.
            writeGpx2(newTrack, newTrack, points, gpxFile, track1.timeZone(), track1.pausedMillis());
            // update the track cache
            TrackCacheEntry trackCacheEntry = MainActivity.trackCacheDbAdapter.getTrackCacheEntry(newTrack, gpxFile);
            if (trackCacheEntry != null) {
                MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
            }
            TrackFile trackFile = new TrackFile(newTrack, gpxFile, null);
            TrackFileInfo trackFileInfo = MainActivity.trackCacheDbAdapter.createTrackFileInfo(trackFile);
            if (trackFileInfo != null) {
                MainActivity.trackCacheDbAdapter.createCacheEntry(trackFileInfo);
            }
        }
    }

    /**
     * Renaming works by reading the track and writing it under the new name, then deleting the old
     * file. Only points, time zone and paused time are carried over. Colour, width, visibility and
     * battery values are not written, and points are re-rounded by formatTrackPoint. Throws, with
     * the old file and its cache entry kept, when the track cannot be read or the new file written.
     */
    public static void renameGpx(TrackFile trackFile, String newTrackName) throws IOException {
        // The cache entry is looked up by the old name and path before anything changes.
        TrackCacheEntry trackCacheEntry = MainActivity.trackCacheDbAdapter.getTrackCacheEntry(trackFile.trackName, trackFile.filePath);

        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            // Tree mode needs the old document's Uri to delete it; without one, nothing is done.
            if (trackFile.trackUri == null) {
                return;
            }

            // if new file name already exists delete it
            Uri toUri = UriRoutines.findFile(treeUri, trackFile.folderName, newTrackName + ".gpx");
            if (toUri != null) {
                UriRoutines.deleteDocument(toUri);
            }

            // write the file using the new name
            TrackInfo track = readGpxTrackFile(trackFile);
            if (track == null) {
                throw new IOException("renameGpx: no points read from " + trackFile.trackName);
            }
            // Writing before deleting means the old file is still there if the new one cannot be
            // created or written.
            toUri = writeGpx2Uri(newTrackName, track.trackPoints(), trackFile.folderName, track.timeZone(), track.pausedMillis());
            if (toUri == null) {
                throw new IOException("renameGpx: " + newTrackName + " not written");
            }

            // delete the old version
            UriRoutines.deleteDocument(trackFile.trackUri);

            // update the cache entry with new track name
            if (trackCacheEntry != null) {
                MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
                if (toUri != null) {
                    // The same entry object is reused, so cached fields other than the name, path
                    // and check date carry over to the renamed track.
                    trackCacheEntry.trackName = newTrackName;
                    trackCacheEntry.filePath = toUri.getPath();
                    trackCacheEntry.dateChecked = new Date();
                    MainActivity.trackCacheDbAdapter.createCacheEntry(trackCacheEntry);
                }
            }
        } else {
            // new name of file
            String newFileName = trackFile.filePath.replace(trackFile.trackName + ".gpx", newTrackName + ".gpx");

            // if new file name already exists delete it
            File file = new File(newFileName);
            // The new path swaps the old file name in filePath, so /tracks/walk.gpx renamed to
            // hike gives /tracks/hike.gpx. Any file already at that path is deleted because
            // writeGpx2 appends to existing files, and an exception while deleting ends the rename
            // without an error.
            try {
                if (file.exists()) {
                    boolean ignored = file.delete();
                }
            } catch (Exception ex) {
                return;
            }

            // existing file
            File oldFile = new File(trackFile.filePath);
            // A source that has vanished ends the rename without an exception, unlike a source
            // that exists but has no readable points.
            if (!oldFile.exists()) {
                return;
            }

            // write the file using the new name
            TrackInfo track = readGpxTrackFile(trackFile);
            if (track == null) {
                throw new IOException("renameGpx: no points read from " + trackFile.trackName);
            }
            writeGpx2(newTrackName, newTrackName, track.trackPoints(), newFileName, track.timeZone(), track.pausedMillis());
            // The new file is checked here because writeGpx2 logs its errors and returns nothing.
            if (!file.exists()) {
                throw new IOException("renameGpx: " + newFileName + " not written");
            }

            // delete the old version
            try {
                // The old file is deleted only after the new one exists; a failed delete is
                // ignored, and both files then remain.
                boolean ignored = oldFile.delete();
            } catch (Exception ignored) {
            }

            // update the cache entry with new track name
            if (trackCacheEntry != null) {
                MainActivity.trackCacheDbAdapter.deleteCacheEntry(trackCacheEntry);
                trackCacheEntry.trackName = newTrackName;
                trackCacheEntry.filePath = file.getAbsolutePath();
                trackCacheEntry.dateChecked = new Date();
                MainActivity.trackCacheDbAdapter.createCacheEntry(trackCacheEntry);
            }
        }
    }

    /**
     * Writes to the root track directory in path mode. With trackPoints equal to 2 it writes
     * lastLoc followed by location, otherwise location alone. Because writeGpx2 appends to an
     * existing file, repeated calls add points to the same track.
     */
    public static void writeGpx(String track, int trackPoints, Location location, Location lastLoc, String trackTimeZone, long trackPausedMillis) {
        ArrayList<TrackPoint> points = new ArrayList<>();
        if (trackPoints == 2) {
            LatLng thisPoint = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
            Date pointTime = new Date(lastLoc.getTime());
            // The earlier point is given a speed of 0, so its line carries a speed element of "0".
            // The current point has noData and gets no speed element.
            TrackPoint thisTpoint = new TrackPoint(thisPoint, pointTime, 0.0, lastLoc.getAltitude(), 0.0);
            points.add(thisTpoint);
        }

        LatLng thisPoint = new LatLng(location.getLatitude(), location.getLongitude());
        // Location.getTime() gives milliseconds since the epoch, the same form that Date takes.
        Date pointTime = new Date(location.getTime());
        TrackPoint thisTpoint = new TrackPoint(thisPoint, pointTime, 0.0, location.getAltitude(), noData);
        points.add(thisTpoint);

        String trackDir = AppPreferences.trackDir();
        // Only the root directory is used, so no folder name applies here.
        String filename = trackDir + "/" + track + ".gpx";

        writeGpx2(track, track, points, filename, trackTimeZone, trackPausedMillis);
    }

    /**
     * Tree-mode counterpart of writeGpx: the same one or two points are written into folderName
     * through writeGpx2Uri.
     */
    public static void writeGpxUri(String track, String folderName, int trackPoints, Location location, Location lastLoc, String trackTimeZone, long trackPausedMillis) {
        ArrayList<TrackPoint> points = new ArrayList<>();
        if (trackPoints == 2) {
            LatLng thisPoint = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
            Date pointTime = new Date(lastLoc.getTime());
            TrackPoint thisTpoint = new TrackPoint(thisPoint, pointTime, 0.0, lastLoc.getAltitude(), 0.0);
            points.add(thisTpoint);
        }

        LatLng thisPoint = new LatLng(location.getLatitude(), location.getLongitude());
        Date pointTime = new Date(location.getTime());
        TrackPoint thisTPoint = new TrackPoint(thisPoint, pointTime, 0.0, location.getAltitude(), noData);
        points.add(thisTPoint);

        writeGpx2Uri(track, points, folderName, trackTimeZone, trackPausedMillis);
    }

    /**
     * When filename does not exist, creates it with header, points and footer; otherwise writes
     * the points in place of the existing footer. Only trackFile is checked for emptiness, and
     * track is the name written into the file. Errors are logged rather than thrown, and nothing
     * is returned.
     */
    public static void writeGpx2(String trackFile, String track, ArrayList<TrackPoint> points, String filename, String trackTimeZone, long trackPausedMillis) {
        if (trackFile.isEmpty()) {
            return;
        }

        File f = new File(filename);
        if (!f.exists()) {
            // write new file
            try (FileWriter writer = new FileWriter(filename, true)) {
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                writer.append("<gpx version=\"1.1\" creator=\"Tracklog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

                // metadata
                writer.append("<metadata>\n");
                writer.append("<name><![CDATA[").append(track).append("]]></name>").append("\n");
                // && binds tighter than ||, so the extensions block appears when the zone is set
                // and not "+00:00", or when any paused time is recorded. Each child element is
                // then written only if its own test holds.
                if (!trackTimeZone.isEmpty() && !trackTimeZone.equals("+00:00") || trackPausedMillis != 0) {
                    writer.append("<extensions>\n");
                    if (!trackTimeZone.isEmpty() && !trackTimeZone.equals("+00:00")) {
                        writer.append("<").append(xml_mmttimezone).append(">").append(trackTimeZone).append("</").append(xml_mmttimezone).append(">\n");
                    }
                    if (trackPausedMillis != 0) {
                        writer.append("<").append(xml_mmtpausedmillis).append(">").append(String.valueOf(trackPausedMillis)).append("</").append(xml_mmtpausedmillis).append(">\n");
                    }
                    writer.append("</extensions>\n");
                }
                writer.append("</metadata>\n");

                // write header
                writer.append("<trk>\n");
                writer.append("<name><![CDATA[").append(track).append("]]></name>").append("\n");
                writer.append("<desc><![CDATA[Track recorded with Tracklog on Android (2.13.4 - 22nd February 2026]]></desc>\n");
                writer.append("<trkseg>\n");

                // write points so far
                for (int i = 1; i <= points.size(); i++) {
                    TrackPoint point = points.get(i - 1);
                    writer.append(formatTrackPoint(point));
                }

                // write footer
                writer.append("</trkseg></trk></gpx>");
                writer.flush();
                writer.close();
            } catch (Exception e) {
                GlobalRoutines.writeLog("writeGpx2 (new file) " + e.getMessage());
            }
        } else {
            // replace footer
            StringBuilder newData = new StringBuilder();
            // The points passed here are only the new ones; lines already in the file are kept and
            // not rewritten.
            for (int i = 1; i <= points.size(); i++) {
                TrackPoint point = points.get(i - 1);
                newData.append(formatTrackPoint(point));
            }
            newData.append("</trkseg></trk></gpx>");       // wrap up file

            try (RandomAccessFile aFile = new RandomAccessFile(filename, "rw")) {
                FileChannel fc = aFile.getChannel();

                // overwrite the 21 byte footer "</trkseg></trk></gpx>"
                fc.position(f.length() - 21);
                // The buffer is sized in chars, which equals the byte count because
                // formatTrackPoint and the footer produce only ASCII.
                ByteBuffer buf = ByteBuffer.allocate(newData.length());
                ((Buffer) buf).clear();
                buf.put(newData.toString().getBytes());
                ((Buffer) buf).flip();
                // A channel write may take only part of the buffer, so it repeats until every byte
                // is out.
                while (buf.hasRemaining()) {
                    fc.write(buf);
                }
                // force(true) pushes both the data and the file metadata to storage before the
                // channel closes.
                fc.force(true);
                fc.close();
            } catch (FileNotFoundException error) {
            } catch (IOException e) {
                // An IOException is logged, while a FileNotFoundException is ignored without a
                // log.
                GlobalRoutines.writeLog("writeGpx2 " + e.getMessage());
            }
        }
    }

    /**
     * Same as writeGpx2 but through the tree Uri. Returns the document Uri, or null when no tree
     * Uri is set, the name is empty, or a new file cannot be created or written.
     */
    public static Uri writeGpx2Uri(String track, ArrayList<TrackPoint> points, String folderName, String trackTimeZone, long trackPausedMillis) {
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri == null) {
            return null;
        }
        if (track.isEmpty()) {
            return null;
        }

        // The lookup is by folder and file name. A missing file takes the create branch and an
        // existing one the append branch.
        String filename = track + ".gpx";
        Uri trackUri = UriRoutines.findFile(treeUri, folderName, filename);
        if (trackUri == null) {
            // create the new file
            trackUri = UriRoutines.createFile(treeUri, folderName, filename);
            if (trackUri != null) {
                // This stream is opened on a newly created document, which holds nothing yet.
                try (OutputStream outputStream = BaseApplication.getAppContext().getContentResolver().openOutputStream(trackUri)) {
                    // write header
                    outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
                    outputStream.write("<gpx version=\"1.1\" creator=\"Tracklog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n".getBytes());
                    // metadata
                    outputStream.write("<metadata>\n".getBytes());
                    outputStream.write("<name><![CDATA[".getBytes());
                    outputStream.write(track.getBytes());
                    outputStream.write("]]></name>".getBytes());
                    outputStream.write("\n".getBytes());
                    if (!trackTimeZone.isEmpty() && !trackTimeZone.equals("+00:00") || trackPausedMillis != 0) {
                        outputStream.write("<extensions>\n".getBytes());
                        if (!trackTimeZone.isEmpty() && !trackTimeZone.equals("+00:00")) {
                            outputStream.write((("<" + xml_mmttimezone + ">" + trackTimeZone + "</" + xml_mmttimezone + ">\n").getBytes()));
                        }
                        if (trackPausedMillis != 0) {
                            outputStream.write(((("<" + xml_mmtpausedmillis + ">" + trackPausedMillis + "</" + xml_mmtpausedmillis + ">\n").getBytes())));
                        }
                        outputStream.write("</extensions>\n".getBytes());
                    }
                    outputStream.write("</metadata>\n".getBytes());
                    // write header
                    outputStream.write("<trk>\n".getBytes());
                    outputStream.write("<name><![CDATA[".getBytes());
                    outputStream.write(track.getBytes());
                    outputStream.write("]]></name>".getBytes());
                    outputStream.write("\n".getBytes());
                    outputStream.write("<desc><![CDATA[Track recorded with Tracklog on Android (2.13.4 - 22nd February 2026)]]></desc>\n".getBytes());
                    outputStream.write("<trkseg>\n".getBytes());
                    // write points so far
                    for (int i = 1; i <= points.size(); i++) {
                        TrackPoint point = points.get(i - 1);
                        outputStream.write(formatTrackPoint(point).getBytes());
                    }
                    // write footer
                    outputStream.write("</trkseg></trk></gpx>".getBytes());
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    GlobalRoutines.writeLog("writeGpx2 " + e.getMessage());
                    // A null result tells callers the new file was not fully written; the created
                    // document itself is not removed.
                    trackUri = null;
                }
            }
        } else {
            // replace footer
            StringBuilder newData = new StringBuilder();
            for (int i = 1; i <= points.size(); i++) {
                TrackPoint point = points.get(i - 1);
                newData.append(formatTrackPoint(point));
            }
            newData.append("</trkseg></trk></gpx>");       // wrap up file

            // A content Uri stream cannot seek, so the whole file is read into memory and written
            // back without its footer, followed by the new points and a new footer.
            try (InputStream inputStream = BaseApplication.getAppContext().getContentResolver().openInputStream(trackUri)) {
                if (inputStream != null) {
                    byte[] bytes = inputStreamToByteArray(inputStream);
                    inputStream.close();
                    // open the gpx file
                    try (OutputStream outputStream = BaseApplication.getAppContext().getContentResolver().openOutputStream(trackUri)) {
                        // write original minus the 21 byte footer and then append new points and footer
                        int bytesRequired = bytes.length - 21;
                        outputStream.write(bytes, 0, bytesRequired);
                        outputStream.write(newData.toString().getBytes());
                        outputStream.flush();
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                // A failed append is only logged, and the existing document's Uri is still
                // returned.
                GlobalRoutines.writeLog("writeGpx2Uri " + e.getMessage());
            }
        }
        return trackUri;
    }

    /**
     * Builds one point line with lat before lon. Latitude and longitude keep five decimals (about
     * 1.1 m of latitude) and elevation one, so 123.46 is written as "123.5". Elevation and speed are left out when they equal the no-data marker, and
     * time when it is null.
     */
    private static String formatTrackPoint(TrackPoint tPoint) {
        // The output has the form <trkpt lat="51.5" lon="-0.12346"><ele>35</ele></trkpt> followed
        // by a newline, with speed and time elements after ele when present.
        String pointLine = "<trkpt ";
        double dLat = tPoint.latLng().getLat();
        double dLon = tPoint.latLng().getLng();
        pointLine = pointLine + "lat=\"" + fiveSigDigits.format(dLat) + "\" ";
        pointLine = pointLine + "lon=\"" + fiveSigDigits.format(dLon) + "\">";
        // The exact comparison with noData works because the marker is stored unchanged and never
        // computed.
        if (tPoint.altitude() != noData) {
            pointLine = pointLine + "<ele>" + oneSigDigits.format(tPoint.altitude()) + "</ele>";
        }

        if (tPoint.speed() != noData) {
            pointLine = pointLine + "<speed>" + fiveSigDigits.format(tPoint.speed()) + "</speed>";
        }

        if (tPoint.pointTime() != null) {
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            pointLine = pointLine + "<time>" + timestampFormat.format(tPoint.pointTime()) + "</time>";
        }
        pointLine = pointLine + "</trkpt>\n";

        return pointLine;
    }

    /**
     * Reads the stream one byte at a time until it ends. On a read error it returns whatever was
     * read so far instead of failing.
     */
    private static byte[] inputStreamToByteArray(InputStream iStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int reads = iStream.read();
            while (reads != -1) {
                baos.write(reads);
                reads = iStream.read();
            }
        } catch (IOException e) {
            // do nothing
        }
        return baos.toByteArray();
    }

    /**
     * Returns a copy of thisTrack with smoothed heights. Points are grouped into consecutive
     * windows of the given length along the cumulative distance, each non-empty window yields one
     * point carrying the median height, and min, max, gain and loss are recomputed from those
     * medians. For metres 100 and points at 0, 40, 90 and 150 with heights 10, 12, 30 and 14, the
     * first window gives 12 and the second 14, so the gain is 2.
     */
    public static TrackInfo smoothTrack(TrackInfo thisTrack, double metres) {
        TrackInfo smoothedTrack = null;
        try {
            smoothedTrack = (TrackInfo) thisTrack.clone();
        } catch (CloneNotSupportedException ignored) {
        }

        // The copy gets a new empty point list before any smoothed point is added.
        smoothedTrack.setTrackPoints(new ArrayList<>());
        // pointsCount keeps the original number of points, not the number of windows produced.
        smoothedTrack.setPointsCount(thisTrack.trackPoints().size());
        smoothedTrack.setHeightGained(0.0);
        smoothedTrack.setHeightLost(0.0);
        smoothedTrack.setMaxHeight(noData);
        smoothedTrack.setMinHeight(noData);

        double currentDistance = 0;
        double prevHeight = noData;
        int i = 0;
        // Each pass moves the window end on by metres and takes every point up to it. A window
        // with no points, such as one over a gap longer than metres, adds nothing, and the loop
        // ends once every point has been taken.
        do {
            currentDistance += metres;
            ArrayList<Double> altitudes = new ArrayList<>();
            while (i < thisTrack.trackPoints().size() && thisTrack.trackPoints().get(i).cummulativeDistance() <= currentDistance) {
                // a point read without a height is left out of the median
                if (thisTrack.trackPoints().get(i).altitude() != noData) {
                    altitudes.add(thisTrack.trackPoints().get(i).altitude());
                }
                i++;
            }

            // A window whose points all lack heights produces no point.
            if (!altitudes.isEmpty()) {
                double altitude = smoothValues(altitudes);
                if (smoothedTrack.minHeight() == noData || altitude < smoothedTrack.minHeight()) {
                    smoothedTrack.setMinHeight(altitude);
                }
                if (smoothedTrack.maxHeight() == noData || altitude > smoothedTrack.maxHeight()) {
                    smoothedTrack.setMaxHeight(altitude);
                }
                // The first window is compared with itself, so it adds 0, to heightLost through
                // the else branch, and only sets the starting height.
                double ascent = altitude - (prevHeight == noData ? altitude : prevHeight);
                if (ascent > 0) {
                    smoothedTrack.setHeightGained(smoothedTrack.heightGained() + ascent);
                } else {
                    smoothedTrack.setHeightLost(smoothedTrack.heightLost() - ascent);
                }
                prevHeight = altitude;

                // new trackpoint, a copy of the window's last point, so thisTrack's points keep
                // their own distance and altitude
                TrackPoint lastPoint = thisTrack.trackPoints().get(i - 1);
                TrackPoint thisPoint = new TrackPoint(lastPoint.latLng(), lastPoint.pointTime(), lastPoint.cummulativeDistance(), lastPoint.altitude(), lastPoint.speed());
                // The distance is the window's start, 0 for the first window and metres for the
                // second and so on, while the height is the window's median.
                thisPoint.setCummulativeDistance(currentDistance - metres);
                thisPoint.setAltitude(altitude);
                smoothedTrack.trackPoints().add(thisPoint);
            }
        } while (i < thisTrack.trackPoints().size());
        smoothedTrack.setMaxHeight(smoothedTrack.maxHeight());
        smoothedTrack.setMinHeight(smoothedTrack.minHeight());
        return smoothedTrack;
    }

     /**
      * Sorts the list in place and returns its median: [10, 12, 30] gives 12, and [10, 12, 14, 30]
      * gives the mean of the two middle values, 13. Callers pass a non-empty list.
      */
     private static double smoothValues(ArrayList<Double> altitudes) {
        Collections.sort(altitudes);
        double median;
        if (altitudes.size() % 2 == 0) {
            median = (altitudes.get(altitudes.size() / 2) + altitudes.get(altitudes.size() / 2 - 1)) / 2d;
        } else {
            median = altitudes.get(altitudes.size() / 2);
        }
        return median;
    }

    /**
     * Stores the chosen track's name, path and Uri in preferences and returns a matching
     * TrackFile. In tree mode findFile is called with the file name only, without a folder; if no
     * document is found, the name is still stored and returned with an empty path and no Uri. In
     * path mode the root-directory path is stored without checking that the file exists. A null or
     * empty name clears all three settings and returns null.
     */
    public static TrackFile setSelectedTrack(String track) {
        if (track != null && !track.isEmpty()) {
            AppPreferences.setSelectedTrackName(track);

            Uri treeUri = AppPreferences.trackDirUri();
            if (treeUri != null) {
                String filename = track + ".gpx";
                Uri fileUri = UriRoutines.findFile(treeUri, filename);
                if (fileUri == null) {
                    AppPreferences.setSelectedTrackFilePath("");
                    AppPreferences.setSelectedTrackUri(null);
                    return new TrackFile(track, "", null);
                } else {
                    AppPreferences.setSelectedTrackFilePath(fileUri.getPath());
                    AppPreferences.setSelectedTrackUri(fileUri);
                    return new TrackFile(track, fileUri.getPath(), fileUri);
                }
            } else {
                String filename = AppPreferences.trackDir() + "/" + track + ".gpx";
                AppPreferences.setSelectedTrackFilePath(filename);
                AppPreferences.setSelectedTrackUri(null);
                return new TrackFile(track, filename, null);
            }
        } else {
            AppPreferences.setSelectedTrackName("");
            AppPreferences.setSelectedTrackFilePath("");
            AppPreferences.setSelectedTrackUri(null);
            return null;
        }
    }

    /**
     * Resolves the live track named in preferences the same way setSelectedTrack does, without
     * changing any setting. It returns null when no live track name is stored, and a TrackFile
     * with an empty path when tree mode cannot find the file.
     */
    public static TrackFile getLiveTrack() {
        String track = AppPreferences.liveTrackName();
        if (track == null  || track.isEmpty()) {
            return null;
        }
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            String filename = track + ".gpx";
            Uri fileUri = UriRoutines.findFile(treeUri, filename);
            if (fileUri == null) {
                return new TrackFile(track, "", null);
            } else {
                return new TrackFile(track, fileUri.getPath(), fileUri);
            }
        } else {
            String filename = AppPreferences.trackDir() + "/" + track + ".gpx";
            return new TrackFile(track, filename, null);
        }
    }

    /**
     * Rewrites the whole file from the TrackInfo, creating the file in tree mode when it is
     * absent. The file is located by trackFile's folder and name, while the name elements inside
     * come from track.name(), so the two can differ. Errors are logged, not thrown.
     */
    public static void writeTrack(TrackInfo track) {
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            Uri trackUri = UriRoutines.findFile(treeUri, track.trackFile.folderName, track.trackFile.trackName + ".gpx");
            if (trackUri == null) {
                // create the new file
                trackUri = UriRoutines.createFile(treeUri, track.trackFile.folderName, track.trackFile.trackName + ".gpx");
            }

            // A document that can be neither found nor created is skipped without a log.
            if (trackUri != null) {
                // "wt" truncates, so a shorter rewrite leaves none of the old bytes behind
                try (OutputStream outputStream = BaseApplication.getAppContext().getContentResolver().openOutputStream(trackUri, "wt")) {
                    // write header
                    outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
                    outputStream.write("<gpx version=\"1.1\" creator=\"Tracklog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n".getBytes());
                    // metadata
                    outputStream.write("<metadata>\n".getBytes());
                    outputStream.write("<name><![CDATA[".getBytes());
                    outputStream.write(track.name().getBytes());
                    outputStream.write("]]></name>".getBytes());
                    outputStream.write("\n".getBytes());
                    // Same && over || grouping as in writeGpx2: the extensions block appears for a
                    // zone other than empty or "+00:00", or for a nonzero paused time.
                    if ((!track.timeZone.isEmpty()) && (!track.timeZone.equals("+00:00")) || track.pausedMillis() != 0) {
                        outputStream.write("<extensions>\n".getBytes());
                        if ((!track.timeZone.isEmpty()) && (!track.timeZone.equals("+00:00"))) {
                            outputStream.write((("<" + xml_mmttimezone + ">" + track.timeZone + "</" + xml_mmttimezone + ">\n").getBytes()));
                        }
                        if (track.pausedMillis() != 0) {
                            outputStream.write(((("<" + xml_mmtpausedmillis + ">" + track.pausedMillis() + "</" + xml_mmtpausedmillis + ">\n").getBytes())));
                        }
                        outputStream.write("</extensions>\n".getBytes());
                    }
                    outputStream.write("</metadata>\n".getBytes());
                    // write header
                    outputStream.write("<trk>\n".getBytes());
                    outputStream.write("<name><![CDATA[".getBytes());
                    outputStream.write(track.name().getBytes());
                    outputStream.write("]]></name>".getBytes());
                    outputStream.write("\n".getBytes());
                    outputStream.write("<desc><![CDATA[Track recorded with Tracklog on Android (2.13.4 - 22nd February 2026)]]></desc>\n".getBytes());
                    outputStream.write("<trkseg>\n".getBytes());
                    // write points so far
                    for (int i = 1; i <= track.trackPoints().size(); i++) {
                        TrackPoint point = track.trackPoints().get(i - 1);
                        outputStream.write(formatTrackPoint(point).getBytes());
                    }
                    // write footer
                    outputStream.write("</trkseg></trk></gpx>".getBytes());
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    GlobalRoutines.writeLog("writeTrack " + e.getMessage());
                }
            }
        } else {
            // FileWriter with append false truncates the file first, so the path-mode rewrite also
            // leaves no old bytes behind.
            try (FileWriter writer = new FileWriter(track.trackFile.filePath, false)) {
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                writer.append("<gpx version=\"1.1\" creator=\"Tracklog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

                // metadata
                writer.append("<metadata>\n");
                writer.append("<name><![CDATA[").append(track.name()).append("]]></name>").append("\n");
                if (!track.timeZone.isEmpty() && !track.timeZone.equals("+00:00") || track.pausedMillis() != 0) {
                    writer.append("<extensions>\n");
                    if (!track.timeZone.isEmpty() && !track.timeZone.equals("+00:00")) {
                        writer.append("<").append(xml_mmttimezone).append(">").append(track.timeZone).append("</").append(xml_mmttimezone).append(">\n");
                    }
                    if (track.pausedMillis() != 0) {
                        writer.append("<").append(xml_mmtpausedmillis).append(">").append(String.valueOf(track.pausedMillis())).append("</").append(xml_mmtpausedmillis).append(">\n");
                    }
                    writer.append("</extensions>\n");
                }
                writer.append("</metadata>\n");

                // write header
                writer.append("<trk>\n");
                writer.append("<name><![CDATA[").append(track.name()).append("]]></name>").append("\n");
                writer.append("<desc><![CDATA[Track recorded with Tracklog on Android (2.13.4 - 22nd February 2026]]></desc>\n");
                writer.append("<trkseg>\n");

                // write points so far
                for (int i = 1; i <= track.trackPoints().size(); i++) {
                    TrackPoint point = track.trackPoints().get(i - 1);
                    writer.append(formatTrackPoint(point));
                }

                // write footer
                writer.append("</trkseg></trk></gpx>");
                writer.flush();
                writer.close();
            } catch (Exception e) {
                GlobalRoutines.writeLog("writeTrack " + e.getMessage());
            }
        }
    }

    /**
     * Tree mode calls findFile without a folder, as setSelectedTrack does; path mode checks only
     * the root directory.
     */
    public static boolean trackExists(String trackName){
        Uri treeUri = AppPreferences.trackDirUri();
        if (treeUri != null) {
            Uri fileUri = UriRoutines.findFile(treeUri, trackName + ".gpx");
            {
                return fileUri != null;
            }
        } else {
            String filename = AppPreferences.trackDir() + "/" + trackName + ".gpx";
            File file = new File(filename);
            return file.exists();
        }
    }

    /**
     * Passes the TrackFile's filePath on as a filesystem path to the overload below.
     */
    public static Uri shareTrack(TrackFile selectedTrackFile) {
        return shareTrack(selectedTrackFile.trackName, selectedTrackFile.filePath);
    }

    /**
     * Copies the file at sourceFilePath into the app cache directory as trackName.gpx and returns
     * a content Uri from FileProvider, which lets another app read the copy. The authority is the
     * package name plus ".fileProvider" and has to match the provider the app declares. Any
     * failure, including a missing source, returns null.
     */
    public static Uri shareTrack(String trackName, String sourceFilePath) {
        try {
            File gpxFile = new File(BaseApplication.getAppContext().getCacheDir(), trackName + ".gpx");
            File sourceFile = new File(sourceFilePath);
            InputStream inputStream;
            // Files.newInputStream needs API level 26, so older devices use FileInputStream; both
            // read the same file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                inputStream = Files.newInputStream(sourceFile.toPath());
            } else {
                inputStream = new FileInputStream(sourceFile);
            }
            FileUtilities.copyInputStreamToFile(inputStream, gpxFile);
            return FileProvider.getUriForFile(
                    MainActivity.instance,
                    MainActivity.instance.getPackageName() + ".fileProvider",
                    gpxFile
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a GPX file holding one named waypoint into the cache directory and returns a
     * FileProvider Uri for it, or null on any failure.
     */
    public static Uri writeTempWaypoint(String name, double latitude, double longitude) {
        try {
            File gpxFile = new File(BaseApplication.getAppContext().getCacheDir(), name + ".gpx");
            BufferedOutputStream outputStream;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                outputStream = new BufferedOutputStream(Files.newOutputStream(Paths.get(gpxFile.getPath())));
            } else {
                outputStream = new BufferedOutputStream(new FileOutputStream(gpxFile.getPath()));
            }

            // The order matters: the header comes first, then the waypoint, then finishGpxFile,
            // which writes the closing tag and closes the stream.
            startGpxFile(outputStream, name, 3);
            writeWaypointDetail(outputStream, name, latitude, longitude);
            finishGpxFile(outputStream);
            return FileProvider.getUriForFile(
                    MainActivity.instance,
                    MainActivity.instance.getPackageName() + ".fileProvider",
                    gpxFile
            );
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * These shared files use CRLF line ends, unlike the track files written above.
     */
    private static void startGpxFile(BufferedOutputStream outputStream, String routeName, int routeOverlayIndex) {
        // Errors are swallowed, so the writes that follow still run after a failed header.
        try {
            // print top of file
            outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
            outputStream.write("<gpx version=\"1.1\"\r\n".getBytes());
            outputStream.write(" creator=\"Tracklog 2.13.4 - 22nd February 2026 \"\r\n".getBytes());
            outputStream.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n".getBytes());
            outputStream.write(" xmlns=\"http://www.topografix.com/GPX/1/1\"\r\n".getBytes());
            outputStream.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n".getBytes());
            outputStream.write("<metadata>\r\n".getBytes());
            outputStream.write(("<name><![CDATA[" + routeName + "]]></name>\r\n").getBytes());
            outputStream.write("</metadata>\r\n".getBytes());
        } catch (Exception ignored) {
        }
    }

    private static void writeWaypointDetail(BufferedOutputStream outputStream, String waypointName, double latitude, double longitude) {
        try {
            // waypoint
            outputStream.write(String.format(Locale.US, "<wpt lat=\"%.5f\" lon=\"%.5f\">\r\n", latitude, longitude).replace(',','.').getBytes());
            outputStream.write(("<name><![CDATA[" + waypointName + "]]></name>\r\n").getBytes());
            outputStream.write("</wpt>\r\n".getBytes());
            // The stream is flushed here so the waypoint reaches the file before finishGpxFile
            // runs.
            outputStream.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the closing gpx tag and closes the stream, which cannot be used afterwards; errors
     * are ignored.
     */
    public static void finishGpxFile(BufferedOutputStream outputStream) {
        // print bottom of file
        try {
            outputStream.write("</gpx>".getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception ignored) {
        }
    }

}
