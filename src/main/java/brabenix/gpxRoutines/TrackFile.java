/*
 * Describes one track file, found either by a content Uri or by a file path, and works out its
 * display names once in the constructor. With a Uri, the folder and file name come from the fourth
 * path segment. With a path, the folder is taken relative to AppPreferences.trackDir(), the short
 * name relative to MainActivity.tracksDir, and fileName stays empty.
 */
package brabenix.gpxRoutines;

import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.List;

import brabenix.AppPreferences;
import brabenix.globalRoutines.FileUtilities;
import brabenix.tracklog.MainActivity;

public class TrackFile
{
    public String trackName;
    public String folderName;
    public String fileName = "";
    public String shortPrettyFileName = "";
    public String filePath;
    public Uri trackUri;
    public String prettyFileName;
    public Date trackTime;

    public TrackFile(String trackName, String filePath, Uri trackUri)
    {
        this.trackName = trackName;
        this.filePath = filePath;
        this.trackUri = trackUri;

        if (trackUri != null)
        {
            folderName = getFolderName(trackUri);
            prettyFileName = FileUtilities.getFilePathPretty(trackUri);
            fileName = getFileName(trackUri);

            // Example: folder "b" and file "c.gpx" give "b/c.gpx"; with an empty folder only the
            // file name is used.
            shortPrettyFileName = fileName;

            if (!folderName.isEmpty())
                shortPrettyFileName = folderName + "/" + fileName;
        }
        else
        {
            folderName = getFolderName(filePath);
            prettyFileName = FileUtilities.getFilePathPretty(filePath);

            // shortPrettyFileName stays empty when tracksDir is null or the path is no longer than
            // it. Characters are cut by count, not by matching the prefix.
            if (MainActivity.tracksDir != null && filePath.length() > MainActivity.tracksDir.length())
            {
                shortPrettyFileName = this.filePath.substring(MainActivity.tracksDir.length());

                if (shortPrettyFileName.startsWith("/"))
                    shortPrettyFileName = shortPrettyFileName.substring(1);
            }
        }
    }

    @Override
    public String toString()
    {
        return trackName;
    }

    String getFolderName(Uri uri)
    {
        if (uri == null)
            return "";

        List<String> pathBits = uri.getPathSegments();

        if (pathBits.size() != 4)
            return "";

        // Only a Uri with exactly four segments gets this far. From the start of the fourth
        // segment it drops the text of the second segment plus one separator character. Example:
        // segments "tree", "a", "document", "a/b/c.gpx" leave "b/c.gpx", giving folder "b" here
        // and file "c.gpx" in getFileName().
        String folder = pathBits.get(3).substring(pathBits.get(1).length() + 1);

        String[] folderBits = folder.split("/");

        StringBuilder folderName = new StringBuilder();

        if (folderBits.length > 1)
        {
            // Don't want to include the filename itself in the folder.
            for (int l = 0; l < folderBits.length - 1; l++)
            {
                if (l != 0)
                    folderName.append("/");

                folderName.append(folderBits[l]);
            }
        }

        return folderName.toString();
    }

    String getFolderName(String filePath)
    {
        if (filePath == null || filePath.isEmpty())
            return "";

        File aFile = new File(filePath);
        String parent = aFile.getParent();

        String subFolder = "";

        // Only lengths are compared, so the first trackDir().length() characters of the parent are
        // removed whatever they are. Example: trackDir "/x/T" and path "/x/T/2020/a.gpx" give
        // "2020".
        if (parent.length() > AppPreferences.trackDir().length())
        {
            subFolder = parent.substring(AppPreferences.trackDir().length());

            if (subFolder.startsWith("/"))
                subFolder = subFolder.substring(1);
        }

        return subFolder;
    }

    String getFileName(Uri uri)
    {
        if (uri == null)
            return "";

        List<String> pathBits = uri.getPathSegments();

        if (pathBits.size() != 4)
            return "";

        String folder = pathBits.get(3).substring(pathBits.get(1).length() + 1);

        String[] folderBits = folder.split("/");

        StringBuilder fileName = new StringBuilder();

        // Both branches take the last piece, so "b/c.gpx" gives "c.gpx" and "c.gpx" gives itself.
        if (folderBits.length > 1)
        {
            fileName.append(folderBits[folderBits.length - 1]);
        }
        else if (folderBits.length == 1)
        {
            fileName.append(folderBits[0]);
        }

        return fileName.toString();
    }
}
