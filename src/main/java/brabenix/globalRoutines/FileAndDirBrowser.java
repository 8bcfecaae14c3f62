/*
 * Runs a screen for browsing the device's storage, so the caller can pick a directory, a file, or
 * both. The options come from the launching Intent's extras, and the result goes back through
 * setResult. On a directory tap, the click handler moves m_sCurrentPath into or out of that
 * directory. It then calls setSelectButtonCode and FillListview, which rebuilds fileEntries and
 * the parallel names list. Finally showCurrentPath updates the path label. All these methods share
 * m_sCurrentPath, and each expects a directory path there to end in "/", except where it is "/"
 * itself.
 */
package brabenix.globalRoutines;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * The toolbar's Up button and the back gesture both finish with RESULT_OK and no data. A pick
 * finishes with RESULT_FIRST_USER plus a "selectedFile" or "selectedPath" extra, so callers tell a
 * cancel from a choice by the result code.
 */
public class FileAndDirBrowser extends AppCompatActivity {

    private String m_sRootPath;
    private String m_sCurrentPath;
    private boolean requireWriteAccess;
    private ListView listView;
    private TextView textPath;
    private Button selectButton;
    private String buttonText;

    private final ArrayList<FileListEntry> fileEntries = new ArrayList<>();
    private final ArrayList<SpannableString> names = new ArrayList<>();
    private String m_sPrevPath = null;
    private String[] selectableFileExtensions;
    private String m_sRootDir = "";
    private String shortRoot = "";
    ArrayList<FileUtilities.DiskDrive> externalDisks = new ArrayList<>();

    private boolean showAllFiles;
    private boolean allowDirectoryPick;
    private boolean allowFilePick;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.dir_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = findViewById(R.id.ListViewDirs);

        // On Android 10 and later, when MainActivity has recorded system insets, the toolbar is
        // pushed down by the top inset and the list is lifted by the bottom inset. This keeps both
        // clear of the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.insets != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + MainActivity.insets.top, mlp.rightMargin, mlp.bottomMargin);
            toolbar.setLayoutParams(mlp);

            mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin+MainActivity.insets.bottom);
            listView.setLayoutParams(mlp);
        }

        // The callback is built here but only registered at the end of onCreate, once the list and
        // button are set up.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        };

        textPath = findViewById(R.id.textPath);

        Bundle extras;
        if ((getIntent().getExtras()) != null) {
            extras = getIntent().getExtras();

            if (getIntent().hasExtra("rootPath")) {
                m_sRootPath = extras.getString("rootPath");
                if (m_sRootPath != null && !m_sRootPath.isEmpty()) {
                    File file;
                    file = new File(m_sRootPath);
                    // shortRoot must be set before getRootDir runs, because getRootDir strips it
                    // off the root path. For example, with rootPath "/storage/emulated/0/Docs",
                    // shortRoot becomes "/storage/emulated/0/" and m_sRootDir becomes "Docs".
                    shortRoot = file.getParent() + "/";
                    m_sRootDir = getRootDir();
                }
            }
            if (getIntent().hasExtra("currentPath")) {
                m_sCurrentPath = extras.getString("currentPath");
            }
            if (getIntent().hasExtra("requireWriteAccess")) {
                requireWriteAccess = extras.getBoolean("requireWriteAccess");
            }
            if (getIntent().hasExtra("title")) {
                setTitle(extras.getString("title"));
            }
            if (getIntent().hasExtra("buttonText")) {
                buttonText = extras.getString("buttonText");
            }
            if (getIntent().hasExtra("selectableFileExtensions")) {
                selectableFileExtensions = getIntent().getStringArrayExtra("selectableFileExtensions");
            }
            if (getIntent().hasExtra("showAllFiles")) {
                showAllFiles = getIntent().getBooleanExtra("showAllFiles", false);
            }
            if (getIntent().hasExtra("allowDirectoryPick")) {
                allowDirectoryPick = getIntent().getBooleanExtra("allowDirectoryPick", false);
            }
            if (getIntent().hasExtra("allowFilePick")) {
                allowFilePick = getIntent().getBooleanExtra("allowFilePick", false);
            }
        }

        externalDisks = FileUtilities.getExternalDisks();

        // check current directory, and change to root if needed
        File f = new File(m_sCurrentPath);
        // The start directory falls back in two steps: from currentPath to rootPath, and then to
        // "/" if neither exists.
        if (!f.exists()) {
            m_sCurrentPath = m_sRootPath;
            f = new File(m_sCurrentPath);
            if (!f.exists()) {
                m_sCurrentPath = "/";
            }
        }
        // At this point f refers to whichever path was checked last above. A start directory that
        // cannot be written when write access is required is replaced by "/".
        if (requireWriteAccess == true) {
            if (FileUtilities.gotWriteAccess(f) == false) {
                m_sCurrentPath = "/";
            }
        }

        showCurrentPath();

        selectButton = findViewById(R.id.buttonSelect);
        setSelectButtonCode();

        if (FillListview(m_sCurrentPath) ==true) {
            listView.setOnItemClickListener((adapterView, v, position, id) -> {
                // get the pressed filename
                FileListEntry fileListEntry = fileEntries.get(position);
                // Directory entries include the drive list, subdirectories, the "[..]" entry and
                // the root shortcut. Only file entries lead to the selection branch below.
                if (fileListEntry.isDirectory == true) {
                    // click on a directory, get into the directory
                    m_sPrevPath = m_sCurrentPath;

                    // user click on [..], go to parent directory
                    if (fileListEntry.fileName.equals("[..]")) {
                        // The parent is derived from m_sCurrentPath, not from the entry, because
                        // "[..]" stores the current path as its filePath. Searching for '/' from
                        // length-2 skips the trailing slash. For example,
                        // "/storage/emulated/0/Music/" yields "/storage/emulated/0" plus "/".
                        m_sCurrentPath = m_sCurrentPath.substring(0, m_sCurrentPath.lastIndexOf('/',m_sCurrentPath.length()-2)) + "/";
                    } else {
                        m_sCurrentPath = fileListEntry.filePath;
                        // A trailing slash is added so the "[..]" step above can later find the
                        // parent.
                        if (m_sCurrentPath.charAt(m_sCurrentPath.length() - 1) != '/') {
                            m_sCurrentPath = m_sCurrentPath + "/";
                        }
                    }

                    // On Android 11 and later, an unreadable subdirectory triggers the all-files
                    // access request. The method then stays in the shown directory and returns
                    // without refreshing the list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&  (!fileListEntry.fileName.equals("[..]")))
                    {
                        // check we got access to sub directory
                        File file = new File(fileListEntry.filePath);
                        // When access is denied, m_sCurrentPath is put back before the request.
                        // That way the screen still matches the list that is shown.
                        if (FileUtilities.fileAccessType(file) == -1) {
                            m_sCurrentPath = m_sPrevPath;
                            FileUtilities.requestAllFilesAccess(this);
                            return;
                        }
                    }

                    // The button is refreshed first, because whether a directory can be picked
                    // depends on the write access of the new m_sCurrentPath.
                    setSelectButtonCode();
                    // refresh listview
                    if (FillListview(m_sCurrentPath) == true) {
                        showCurrentPath();
                    } else {
                        m_sCurrentPath = m_sPrevPath;
                    }
                } else { // not a directory
                    // Files that are listed only because showAllFiles is set are not selectable.
                    // They are shown grey, and tapping them does nothing.
                    if (fileListEntry.isSelectable)
                    {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("selectedFile", fileListEntry.filePath);
                        setResult(RESULT_FIRST_USER, returnIntent);
                        finish();
                    }
                }
            });
        }

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds one list row. fileName is the displayed text, so directories carry square brackets
     * around their names. filePath is the full path used for navigation or the result.
     * isSelectable drives both the row colour and whether a tapped file is returned.
     */
    public static class FileListEntry implements Comparable<FileListEntry> {
        public final String fileName;
        public final boolean isDirectory;
        public final String filePath;
        public final boolean primaryDrive;
        public final boolean isDrive;
        public final boolean isSelectable;

        public FileListEntry(String _fileName, String _filePath, boolean _isDirectory, boolean _isDrive, boolean _primary, boolean _isSelectable) {
            fileName = _fileName;
            isDirectory = _isDirectory;
            filePath = _filePath;
            primaryDrive = _primary;
            isDrive = _isDrive;
            isSelectable = _isSelectable;
        }

        public int compareTo(FileListEntry e) {
            // Directories sort before files, and within each group rows sort by name, ignoring
            // case. For example, the directory "[Zip]" comes before the file "a.gpx". Between two
            // directories, the bracket prefix is shared, so the order still follows the names.
            if (this.isDirectory == e.isDirectory) return this.fileName.toLowerCase().compareTo(e.fileName.toLowerCase());
            else if (!this.isDirectory) return 1;
            else return -1;
        }
    }

/* FillListview()
    fills the listView with the directories and files of path, coloured by whether they can be selected
 */
    private boolean FillListview(String path) {
        // The directory is listed twice. files may be replaced below by a listing filtered by
        // extension, while allFiles keeps the full listing for the greyed-out pass.
        File[] files = new File(path).listFiles();
        File[] allFiles = new File(path).listFiles();

        fileEntries.clear();

        // path can't be listed, show the list of disks
        if (files == null) {
            // When the path cannot be listed, the rows become the drives from externalDisks. The
            // primary drive is labelled "Internal storage", and the others use their directory
            // names.
            for (FileUtilities.DiskDrive diskDrive : externalDisks) {
                if (diskDrive.primaryDrive) {
                    fileEntries.add(new FileListEntry("Internal storage", diskDrive.file.getAbsolutePath(), true, true, true, true));
                } else {
                    fileEntries.add(new FileListEntry(diskDrive.file.getName(), diskDrive.file.getAbsolutePath(), true, true, false, true));
                }
            }
        }
        else {
            // get a list of directories only on the area by adding them to file list and no files
            for (File file : files) {
                // Hidden directories are skipped. The path is joined so that there is exactly one
                // "/" before the name, whether or not path already ends with one.
                if ((file.isDirectory() && !file.isHidden())) {
                    String fName = file.getName();
                    String filePath = path;
                    if (!filePath.endsWith("/")) filePath = filePath + "/";
                    filePath = filePath + fName;

                    fileEntries.add(new FileListEntry("[" + fName + "]", filePath, true, false, false, true));
                }
            }

     // get a list of files that meet the selected extension
            if (allowFilePick) {
                if (selectableFileExtensions != null && selectableFileExtensions.length > 0) {
                    // With no extensions given, every non-hidden file is selectable.
                    files = new File(path).listFiles(new CustomFileFilter(selectableFileExtensions, true));
                } else {
                    files = new File(path).listFiles();
                }
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (!file.isDirectory() && !file.isHidden()) {
                            String filePath = path;
                            if (!filePath.endsWith("/")) filePath = filePath + "/";
                            filePath = filePath + file.getName();
                            fileEntries.add(new FileListEntry(file.getName(), filePath, false, false, false, true));
                        }
                    }
                }

                // This pass adds files that did not match the extension filter, marked as not
                // selectable. Duplicates are avoided by matching plain file names against the rows
                // already added. Directory rows carry brackets, so in practice only file rows
                // match.
                if (showAllFiles && selectableFileExtensions != null && selectableFileExtensions.length > 0) {
                    // get list of all files
                    if (allFiles != null && allFiles.length > 0) {
                        for (File file : allFiles) {
                            if (!file.isDirectory() && !file.isHidden()) {
                                boolean alreadyShow = false;
                                for (FileListEntry fileListEntry : fileEntries) {
                                    if ((file.getName().equals(fileListEntry.fileName))) {
                                        alreadyShow = true;
                                        break;
                                    }
                                }
                                if (!alreadyShow) {
                                    String filePath = path;
                                    if (!filePath.endsWith("/")) filePath = filePath + "/";
                                    filePath = filePath + file.getName();
                                    fileEntries.add(new FileListEntry(file.getName(), filePath, false, false, false, false));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sorting happens before the navigation rows are inserted, so that "[..]" and the root
        // shortcut stay at the top. Both go in at index 0, which puts the root shortcut, added
        // second, above "[..]".
        Collections.sort(fileEntries);

        // add "go up a directory" and root entries, don't add if directory == "/" or the root path
        if (path.compareTo("/") != 0 && files != null && !path.equals(m_sRootPath) && !(path.equals(m_sRootPath + "/"))) {
            fileEntries.add(0, new FileListEntry("[..]", path, true, false, false, true));
            if (!m_sRootDir.isEmpty()) {
                fileEntries.add(0, new FileListEntry("[" + m_sRootDir + "]", m_sRootPath, true, false, false, true));
            }
        }

        // names is rebuilt in the same order as fileEntries, so the click position taken from the
        // adapter indexes straight into fileEntries.
        names.clear();
        for (FileListEntry fileListEntry : fileEntries) {
            names.add(setItemColour(fileListEntry.fileName, fileListEntry.isSelectable));
        }
        ArrayAdapter<SpannableString> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);

        return true;
    }

    /**
     * Selectable rows are shown black, and rows shown only for context are shown grey.
     */
    private SpannableString setItemColour(String name, boolean isSelectable) {
        if (isSelectable) {
            return GlobalRoutines.setTextColour(name, 0, Color.BLACK);
        } else {
            return GlobalRoutines.setTextColour(name, 0, Color.GRAY);
        }
    }

    /**
     * The button has three states: blank and disabled when directory picking is off, disabled with
     * a read-only label when write access is required but missing, and enabled otherwise. The
     * click listener reads m_sCurrentPath when tapped, so it returns whatever directory is shown
     * at that moment.
     */
    private void setSelectButtonCode() {
        File f = new File(m_sCurrentPath);
        boolean isWriteable = FileUtilities.gotWriteAccess(f);

        if (!allowDirectoryPick) {
            selectButton.setEnabled(false);
            selectButton.setText("");
        } else if ((!isWriteable && requireWriteAccess)) {
            selectButton.setEnabled(false);
            selectButton.setText(R.string.directoryReadOnly);
        } else {
            selectButton.setEnabled(true);
            if (buttonText != null) {
                selectButton.setText(buttonText);
            } else {
                selectButton.setText(R.string.select_directory);
            }
            selectButton.setOnClickListener(v -> {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selectedPath", m_sCurrentPath);
                setResult(RESULT_FIRST_USER, returnIntent);
                finish();
            });
        }
    }

    /**
     * The path is shown relative to the root's parent. For example,
     * "/storage/emulated/0/Docs/Sub/" with shortRoot "/storage/emulated/0/" first loses its
     * trailing slash and then the prefix, giving "Docs/Sub" before the final formatting. Paths no
     * longer than shortRoot are left whole, so a short path is never cut to nothing.
     */
    private void showCurrentPath() {
        String pathText = m_sCurrentPath;
        if (pathText.endsWith("/")) pathText = pathText.substring(0, pathText.length()-1);
        if (shortRoot != null && !shortRoot.isEmpty() && (pathText.length() > shortRoot.length()))
        {
            pathText = pathText.substring(shortRoot.length());
        }

        pathText = FileUtilities.getFilePathPretty(pathText);

        textPath.setText(setTextColour(pathText, 0, ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null)));
    }

    /**
     * Applies the same trimming as showCurrentPath to m_sRootPath, which gives the label for the
     * root shortcut row. It returns null or "" unchanged when no root path was supplied.
     */
    private String getRootDir() {
        String pathText = m_sRootPath;
        if (pathText != null && !pathText.isEmpty()) {
            if (pathText.endsWith("/")) pathText = pathText.substring(0, pathText.length() - 1);
            if (shortRoot != null && !shortRoot.isEmpty() && (pathText.length() > shortRoot.length())) {
                pathText = pathText.substring(shortRoot.length());
            }
        }

        return pathText;
    }

    /**
     * Wraps plain text so the overload below can colour it.
     */
    private SpannableString setTextColour(String text, int start, int colour) {
        SpannableString spannableStr = new SpannableString(text);
        return setTextColour(spannableStr, start, colour);
    }

    private SpannableString setTextColour(SpannableString spannableStr, int start, int colour) {
        // The span runs from start to the end of the text, and flag 0 gives it the default span
        // behaviour.
        spannableStr.setSpan(new ForegroundColorSpan(colour), start, (spannableStr.length()), 0);

        return spannableStr;
    }
}
