/*
 * Works out where the app can read and write files, turns storage-framework URIs and raw paths
 * into filesystem paths or display text, and packs matching files into a zip archive. Access
 * checks use a Uri when one is given and a path otherwise. On Android 11 and later they rest on
 * all-files access, and requestAllFilesAccess sends the user to the system screen that grants it.
 * zipFilesAtPath collects files with JCreateZIP.getListFiles, which returns a sorted list.
 * JCreateZIP.zip then writes every sub-directory entry before the file entries and relies on that
 * sort. The other helpers list volume roots, list a directory tree and copy a stream into a file.
 */
package brabenix.globalRoutines;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import brabenix.BaseApplication;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

public class FileUtilities {

    static ArrayList<DiskDrive> externalDisks = new ArrayList<>();

    /**
     * Codes returned by fileAccessType, rising with the access held. noAllFilesAccess comes only
     * from the File overload on Android 11 and later, when all-files access is not granted.
     */
    public final static int noAllFilesAccess = -1;
    public final static int noAccess = 0;
    public final static int readAccess = 1;
    public final static int writeAccess = 2;

    /**
     * Root directory of one storage volume, with primaryDrive set when that root is named "0".
     */
    public static class DiskDrive {
        public final File file;
        public final boolean primaryDrive;

        public DiskDrive(File file, boolean primaryDrive) {
            this.file = file;
            this.primaryDrive = primaryDrive;
        }
    }

    /**
     * Builds a fresh list on each call from the app's external files directories, one per mounted
     * volume, and skips null entries for volumes that are not available. Each path is cut at the
     * first "Android" to reach the volume root. /storage/emulated/0/Android/data/... gives
     * /storage/emulated/0/, whose name "0" marks it primary. /storage/1234-5678/Android/... gives
     * a non-primary root named 1234-5678.
     */
    public static ArrayList<DiskDrive> getExternalDisks() {
        ArrayList<DiskDrive> disks = new ArrayList<>();
        File[] storages = ContextCompat.getExternalFilesDirs(BaseApplication.getAppContext(), null);
        for (File storage : storages) {
            if (storage != null) {
                // Split at the "Android" component
                String[] fileBits = storage.getAbsolutePath().split("Android");
                File file = new File(fileBits[0]);
                boolean isPrimary = file.getName().equals("0");
                DiskDrive drive = new DiskDrive(file, isPrimary);
                disks.add(drive);
            }
        }
        return disks;
    }

    /**
     * A non-null uri takes precedence and pathName is then ignored. A null pathName makes the File
     * constructor throw NullPointerException, which is caught and reported as no access.
     */
    public static boolean gotWriteAccess(Uri uri, String pathName) {
        if (uri != null) {
            return UriRoutines.uriIsWriteable(uri);
        } else {
            try {
                File f = new File(pathName);
                return gotWriteAccess(f);
            } catch (Exception e) {
                // Invalid path
                return false;
            }
        }
    }

    /**
     * An empty path is never writable. From Android 11 the answer is whether the app holds
     * all-files access for the storage holding f, not a per-file check; earlier versions use
     * File.canWrite.
     */
    public static boolean gotWriteAccess(File f) {
        boolean writeAccess;
        if (f.getPath().isEmpty()) {
            writeAccess = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                writeAccess = Environment.isExternalStorageManager(f);
            } else {
                writeAccess = f.canWrite();
            }
        }
        return writeAccess;
    }

    /**
     * Same precedence as the write check: the uri if present, otherwise the path, with a null or
     * invalid path giving false.
     */
    public static boolean gotReadAccess(Uri uri, String pathName) {
        if (uri != null) {
            return UriRoutines.uriIsReadable(uri);
        } else {
            try {
                File f = new File(pathName);
                return gotReadAccess(f);
            } catch (Exception e) {
                // Invalid path
                return false;
            }
        }
    }

    /**
     * Mirrors gotWriteAccess(File). From Android 11 read access is also judged by all-files
     * access, so both checks give the same answer there; earlier versions use File.canRead.
     */
    public static boolean gotReadAccess(File f) {
        boolean readAccess;
        if (f.getPath().isEmpty()) {
            readAccess = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                readAccess = Environment.isExternalStorageManager(f);
            } else {
                readAccess = f.canRead();
            }
        }
        return readAccess;
    }

    /**
     * Shows a dialog that back presses and outside taps cannot dismiss. Its only button opens the
     * system screen for this package's all-files access setting. The method returns as soon as the
     * dialog is shown, so whether access was granted has to be checked again afterwards, for
     * example with fileAccessType.
     */
    public static void requestAllFilesAccess(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.all_files_access);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
            Intent intent = new Intent();
            String packageName = context.getPackageName();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);
        });
        AlertDialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * With a uri, write is tried before read so the strongest access is reported, and pathName is
     * not consulted. Without a uri, a null or empty pathName gives noAccess and anything else goes
     * to the File overload.
     */
    public static int fileAccessType(Uri uri, String pathName) {
        if (uri != null) {
            // Get the file access directly from the uri
            if (gotWriteAccess(uri, pathName)) {
                return writeAccess;
            } else if (gotReadAccess(uri, pathName)) {
                return readAccess;
            } else {
                return noAccess;
            }
        } else if ((pathName != null) && (!pathName.isEmpty())) {
            File f = new File(pathName);
            return fileAccessType(f);
        } else {
            return noAccess;
        }
    }

    /**
     * Checks run strongest first. On Android 11 and later with a non-empty path, the first two
     * checks both reduce to all-files access, so the result is writeAccess when it is held and
     * noAllFilesAccess when it is not. readAccess is returned only below Android 11.
     */
    public static int fileAccessType(File f) {
        // Gets the type of file access we have
        if (FileUtilities.gotWriteAccess(f)) {
            return writeAccess;
        } else if (FileUtilities.gotReadAccess(f)) {
            return readAccess;
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (!Environment.isExternalStorageManager(f))) {
            return noAllFilesAccess;
        } else {
            return noAccess;
        }
    }

    /**
     * Maps a storage-framework URI whose second path segment has the form volume:relative-path to
     * a filesystem path. It returns an empty string when there is no second segment or no colon. A
     * primary volume is placed under the device's primary storage root; another volume id such as
     * 1234-5678:Tracks gives /storage/1234-5678/Tracks.
     */
    public static String getFilePath(Uri uri) {
        String uriFileName = "";
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 1) {
            String[] pathBits = pathSegments.get(1).split(":");
            if (pathBits.length > 1) {
                if (pathBits[0].equalsIgnoreCase("primary")) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Build the storage root from the app's external files directory
                        File f = BaseApplication.getAppContext().getExternalFilesDir(null);
                        // Keeps the first three components of that directory.
                        // /storage/emulated/0/Android/data/... splits into an empty string, then
                        // storage, emulated and 0, so primary:Tracks becomes
                        // /storage/emulated/0/Tracks.
                        String[] storagePathBits = f.getPath().split("/");
                        uriFileName = "/" + storagePathBits[1] + "/" + storagePathBits[2] + "/" + storagePathBits[3] + "/" + pathBits[1];
                    } else {
                        uriFileName = Environment.getExternalStorageDirectory().getPath() + "/" + pathBits[1];
                    }
                } else {
                    uriFileName = "/storage/" + pathBits[0] + "/" + pathBits[1];
                }
            }
        }
        return uriFileName;
    }

    /**
     * Display form of a storage-framework URI: the primary volume reads Internal storage/..., any
     * other volume reads SD card/..., and a null or unparsable URI gives an empty string. A
     * four-segment document URI adds the part of the fourth segment beyond the second. With
     * segments tree, primary:Tracks, document, primary:Tracks/2023/a.gpx, the result is Internal
     * storage/Tracks/2023/a.gpx.
     */
    public static String getFilePathPretty(Uri uri) {
        String uriFileName = "";
        if (uri == null) {
            return uriFileName;
        }
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 1) {
            String[] pathBits = pathSegments.get(1).split(":");
            if (pathBits.length > 1) {
                if (pathBits[0].equalsIgnoreCase("primary")) {
                    uriFileName = "Internal storage/" + pathBits[1];
                } else {
                    uriFileName = "SD card/" + pathBits[1];
                }
            }
            if (pathSegments.size() == 4) {
                // Relies on the fourth segment starting with the text of the second, as a document
                // id inside its tree does.
                String restOfFile = pathSegments.get(3).substring(pathSegments.get(1).length());
                uriFileName = uriFileName + restOfFile;
            }
        }
        return uriFileName;
    }

    /**
     * Display form of a filesystem path; null or empty gives an empty string, and paths outside
     * /storage come back unchanged. /storage/emulated/0/Tracks becomes Internal storage/Tracks, a
     * bare /storage or /storage/emulated becomes Storage, and any other volume becomes SD card.
     */
    public static String getFilePathPretty(String filePath) {
        if ((filePath == null) || (filePath.isEmpty())) {
            return "";
        }
        String prettyPath = filePath;
        if (filePath.startsWith("/storage/emulated/0")) {
            prettyPath = filePath.replace("/storage/emulated/0", "Internal storage");
        } else if (filePath.equalsIgnoreCase("/storage/emulated") || filePath.equalsIgnoreCase("/storage")) {
            prettyPath = "Storage";
        } else {
            File f = new File(filePath);
            // Splitting an absolute path gives a leading empty string, so
            // /storage/1234-5678/Tracks yields empty, storage, 1234-5678 and Tracks. Index 2 is
            // renamed and the first two are dropped, which joins to SD card/Tracks.
            ArrayList<String> pathBits = new ArrayList<>(Arrays.asList(f.getPath().split("/")));
            if (!pathBits.isEmpty() && pathBits.size() > 2) {
                if (pathBits.get(1).equalsIgnoreCase("storage")) {
                    pathBits.set(2, "SD card");
                    pathBits.remove(1);
                    pathBits.remove(0);
                    prettyPath = TextUtils.join("/", pathBits);
                }
            }
        }
        return prettyPath;
    }

    /**
     * Returns the given directory followed, depth first, by every directory beneath it, so the
     * list is never empty. Child order is whatever listFiles returns, and a path that is not a
     * listable directory yields just that path.
     */
    public static ArrayList<File> getDirectoryStructure(String filePath) {
        ArrayList<File> dirs = new ArrayList<>();
        File directory = new File(filePath);
        dirs.add(directory);

        // get all the directories within this directory
        File[] fList = directory.listFiles();
        if (fList != null) {
            for (File file : fList) {
                if (file.isDirectory()) {
                    ArrayList<File> children = getDirectoryStructure(file.getPath());
                    if (!children.isEmpty()) {
                        dirs.addAll(children);
                    }
                }
            }
        }
        return dirs;
    }

    /**
     * Zips the files under sourcePath whose lower-cased path ends with extent and whose
     * modification time in milliseconds is later than startDate. The output goes to zipFile or
     * zipFileUri, as zip chooses. When no file matches, it returns false without calling zip;
     * otherwise it returns zip's result.
     */
    public static boolean zipFilesAtPath(String sourcePath, String zipFile, Uri zipFileUri, String extent, Long startDate) {
        File dir = new File(sourcePath);
        JCreateZIP zipManager = new JCreateZIP();
        List<String> listFiles = zipManager.getListFiles(dir,new ArrayList<>(),extent,startDate);
        if (!listFiles.isEmpty()) {
            // We've got at least something to zip
            return zipManager.zip(sourcePath,listFiles, zipFile, zipFileUri);
        } else {
            // Nothing to zip
            return false;
        }
    }

    /**
     * Collects files and writes them into a zip archive; BUFFER is the copy chunk size in bytes.
     */
    public static class JCreateZIP{
        private final static int BUFFER = 1024;

        public JCreateZIP() {
        }

        /**
         * MainActivity.useSAF decides whether zipFileUri or zipFileName is used; the other is
         * ignored. True means the archive was opened and finished with every file in it. writeDirs
         * stops quietly on error; an error in writeFiles makes it false.
         */
        public boolean zip(String sourcePath,List<String> _files, String zipFileName, Uri zipFileUri) {
            if (MainActivity.useSAF) {
                try (ZipOutputStream zipStream =
                             new ZipOutputStream(
                                     BaseApplication.getAppContext().getContentResolver().openOutputStream(zipFileUri,"w"))) {
                    // Need to write the directories first
                    writeDirs(sourcePath,_files, zipStream);
                    // and then the files
                    writeFiles(sourcePath,_files, zipStream);
                    // finish writes the archive's central directory, without which the output is
                    // not a readable zip.
                    zipStream.finish();
                    zipStream.close();
                    return true;
                } catch (Exception e) {
                    // Failed to create/zip the file
                    return false;
                }
            } else {
                // Standard file
                try (OutputStream dest = new FileOutputStream(zipFileName);
                     ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(dest))) {
                    // Need to write the directories first
                    writeDirs(sourcePath,_files, zipStream);
                    // and then the files
                    writeFiles(sourcePath,_files, zipStream);
                    zipStream.finish();
                    zipStream.close();
                    return true;
                } catch (Exception e) {
                    // Failed to create/zip the file
                    return false;
                }
            }
        }

        /**
         * Writes one entry ending in "/" for every sub-directory that holds a listed file, and for
         * each of its ancestors, named relative to sourcePath. A trailing "/" is removed from
         * sourcePath so it matches File.getParent. Because the list arrives sorted, files in one
         * folder sit together, and lastSubFolder skips the repeats.
         */
        private void writeDirs(String sourcePath,List<String> files, ZipOutputStream zipStream) {
            // Sort out the directories
            if (sourcePath.endsWith("/")) {
                sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
            }
            String subFolder, lastSubFolder = "";
            ArrayList<String> dirList = new ArrayList<>();
            for (String fileName : files) {
                File f = new File(fileName);
                subFolder = "";
                // Files directly inside sourcePath give an empty subFolder and add no entry; the +
                // 1 also drops the separator after sourcePath.
                if (!f.getParent().equals(sourcePath)) {
                    subFolder = f.getParent().substring(sourcePath.length() + 1);
                }
                if (!subFolder.equals(lastSubFolder)) {
                    if (!subFolder.isEmpty() && !dirList.contains(subFolder)) {
                        // Need to add this directory which is 1 or more levels deep
                        dirList.add(subFolder);
                        // Adds every ancestor as well: for 2023/06 this adds 2023 beside the
                        // 2023/06 already listed.
                        String[] folders = subFolder.split("/");
                        String folderSoFar = "";
                        for (String folder : folders) {
                            if (folderSoFar.isEmpty()) {
                                folderSoFar = folder;
                            } else {
                                folderSoFar = folderSoFar + "/" + folder;
                            }
                            if (!dirList.contains(folderSoFar)) {
                                dirList.add(folderSoFar);
                            }
                        }
                    }
                    lastSubFolder = subFolder;
                }
            }
            // A prefix sorts before any longer string that starts with it, so each parent entry is
            // written before its children, e.g. 2023/ before 2023/06/.
            Collections.sort(dirList);

            // Now write out the directories
            try {
                for (String folder:dirList) {
                    ZipEntry zipDirEntry = new ZipEntry(folder + "/");
                    zipStream.putNextEntry(zipDirEntry);
                }
            } catch (Exception e) {
                // Ignore, the zip is written as far as it got
            }
        }

        /**
         * Entry names are the file path relative to sourcePath, with any leading "/" removed, so
         * this works whether or not sourcePath ends in "/". Hidden files and files that no longer
         * exist are skipped. One failure stops all remaining files: the open file is closed and the
         * error passed on.
         */
        private void writeFiles(String sourcePath,List<String> files, ZipOutputStream zipStream) throws IOException {
            FileInputStream fi = null;
            BufferedInputStream inputStream;
            byte[] data = new byte[BUFFER];
            // Now add the files to the zip
            try {
                for (int i = 0; i < files.size(); i++) {
                    File f = new File(files.get(i));
                    if (f.exists()) {
                        if (!f.isHidden()) {
                            fi = new FileInputStream(files.get(i));
                            inputStream = new BufferedInputStream(fi, BUFFER);
                            // With sourcePath /x/Tracks or /x/Tracks/, the file
                            // /x/Tracks/2023/a.gpx is stored as 2023/a.gpx.
                            String fileName = files.get(i).substring(sourcePath.length());
                            if (fileName.startsWith("/")) {
                                fileName = fileName.substring(1);
                            }
                            ZipEntry zipEntry = new ZipEntry(fileName);
                            // FileTime needs Android 8.0; on older versions the entry keeps the
                            // time ZipOutputStream assigns by default.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                zipEntry.setLastModifiedTime(FileTime.fromMillis(f.lastModified()));
                            }
                            zipStream.putNextEntry(zipEntry);

                            int count;
                            // Copies in chunks of up to BUFFER bytes until read returns -1 at end
                            // of file.
                            while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
                                zipStream.write(data, 0, count);
                            }

                            zipStream.closeEntry();
                            zipStream.flush();
                            inputStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                // fi holds the stream most recently opened; streams for earlier files were already
                // closed after their copy.
                if (fi != null) fi.close();
                throw e;
            }
        }

        /**
         * Appends to files, and returns, the absolute path of every file at any depth under file
         * whose lower-cased path ends with extent and whose lastModified is strictly after
         * startDate. Because the path is lower-cased, extent must be lower case: .gpx matches
         * A.GPX. Directories recurse into the same list. An entry that throws is skipped, and an
         * unlistable directory adds nothing.
         */
        public List<String> getListFiles(File file, List<String> files, String extent, Long startDate) {
            File[] entries = file.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    try {
                        if (entry.isFile()) {
                            if ((entry.getAbsolutePath().toLowerCase().endsWith(extent)) && (entry.lastModified() > startDate)) {
                                files.add(entry.getAbsolutePath());
                            }
                        } else {
                            files = getListFiles(entry, files, extent, startDate);
                        }
                    } catch (Exception e) {
                        // Skip this entry
                    }
                }
            }
            // The list is sorted after each level, and the final sort in the top-level call gives
            // writeDirs the ordering it relies on.
            Collections.sort(files);
            return files;
        }

    }

    /**
     * Overwrites file with the bytes from in. If the copy fails, the file keeps only what was
     * written before the failure, and no error reaches the caller.
     */
    public static void copyInputStreamToFile(InputStream in, File file) {
        // Copies the stream into the file and closes the stream, ignoring any errors
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            // quit
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // quit
            }
        }
    }

}
