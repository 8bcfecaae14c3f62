package brabenix.settings;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import brabenix.AppPreferences;
import brabenix.globalRoutines.FileAndDirBrowser;
import brabenix.globalRoutines.FileUtilities;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * Edits the map and track storage directories. It uses the Storage Access Framework picker when
 * MainActivity.useSAF is set, and the app's own directory browser otherwise.
 */
public class TracklogSettingsFragment extends PreferenceFragmentCompat {
	private static final int ACTIVITY_CANCEL = 999;			// Cancel clicked on preferences

	// Directory browser
	private static final int ACTIVITY_DIRBROWSER_MAPS = 1;
	private static final int ACTIVITY_DIRBROWSER_TRACKS = 2;
	private static final int REQUEST_CODE_OPEN_DIRECTORY = 5;
	private String m_SettingsTrackPath;							// Current path of track storage in directory browser
	private String m_SettingsMapPath;							// Current path of map storage in directory browser
	private boolean requestMapsDir = false;
	private boolean requestTracksDir = false;
	private Preference customMapDir;
	private Preference customTrackDir;

	// Results from the directory browser and from the Storage Access Framework directory picker
	ActivityResultLauncher<Intent> ACTIVITY_DIRBROWSER_MAPS_Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> useActivityResult(ACTIVITY_DIRBROWSER_MAPS, result.getResultCode(), result.getData()));

	/**
	 * Launchers are registered as fields so that registration happens before the fragment is
	 * created, which the Activity Result API requires.
	 */
	ActivityResultLauncher<Intent> ACTIVITY_DIRBROWSER_TRACKS_Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> useActivityResult(ACTIVITY_DIRBROWSER_TRACKS, result.getResultCode(), result.getData()));

	/**
	 * One launcher serves both the maps and tracks pickers. The requestMapsDir and
	 * requestTracksDir flags record which one was opened.
	 */
	ActivityResultLauncher<Intent> ACTIVITY_OPEN_DIRECTORY_Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> useActivityResult(REQUEST_CODE_OPEN_DIRECTORY, result.getResultCode(), result.getData()));


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The name is set before inflating so that the preferences read and write this file.
		getPreferenceManager().setSharedPreferencesName("brabenix.tracklog_preferences");
		setPreferencesFromResource(R.xml.prefs_tracklog, rootKey);

		// Click of Cancel
		Preference myPref = findPreference("prefsCancel");
		// The cast assumes the host is TracklogSettingsActivity.
		myPref.setOnPreferenceClickListener(preference -> {
			((TracklogSettingsActivity)getActivity()).changeFragment(ACTIVITY_CANCEL);
			return true;
		});

		/*
		 * Maps custom directory
		 */

		// Display the current custom maps directory
		customMapDir = findPreference("customMapDir");
		String editMapsUri = AppPreferences.getAppPreference("mapsDirUri");
		// An empty string means no URI has been saved, and the summary from the XML stays.
		if (!editMapsUri.isEmpty()) {
			Uri uri = Uri.parse(editMapsUri);
			customMapDir.setSummary(FileUtilities.getFilePathPretty(uri));
		}

		// Selecting the custom maps directory
		if (MainActivity.useSAF) {
			// Using the Storage Access Framework
			customMapDir.setOnPreferenceClickListener(preference -> {
				requestMapsDir = true;
				requestTracksDir = false;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// The persistable flag is what allows takePersistableUriPermission when the result
				// comes back.
				intent.addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
								Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
								Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
				);
				ACTIVITY_OPEN_DIRECTORY_Launcher.launch(intent);
				return true;
			});
		} else {
			// Using the old method of all files access
			String mapsDir = AppPreferences.mapsDir();
			// This overwrites any summary built from a saved URI with the plain path.
			customMapDir.setSummary(FileUtilities.getFilePathPretty(mapsDir));
			customMapDir.setOnPreferenceClickListener(preference -> {
				ShowDirBrowser(ACTIVITY_DIRBROWSER_MAPS);
				return true;
			});
		}

		/*
		 * Tracks custom directory
		 */

		// Display the current custom tracks directory
		customTrackDir = findPreference("customTrackDir");
		String editTracksUri = AppPreferences.getAppPreference("trackDirUri");
		if (!editTracksUri.isEmpty()) {
			Uri uri = Uri.parse(editTracksUri);
			customTrackDir.setSummary(FileUtilities.getFilePathPretty(uri));
		}

		// Selecting the custom tracks directory
		if (MainActivity.useSAF) {
			// Using the Storage Access Framework
			customTrackDir.setOnPreferenceClickListener(preference -> {
				requestMapsDir = false;
				requestTracksDir = true;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
						Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
				);
				ACTIVITY_OPEN_DIRECTORY_Launcher.launch(intent);
				return true;
			});
		} else {
			// Using the old method of getting all files access
			String trackDir = AppPreferences.trackDir();
			customTrackDir.setSummary(FileUtilities.getFilePathPretty(trackDir));
			customTrackDir.setOnPreferenceClickListener(preference -> {
				ShowDirBrowser(ACTIVITY_DIRBROWSER_TRACKS);
				return true;
			});
		}
	}

	/**
	 * Show directory browser so user can select a directory
	 *
	 * @param iType type of directory search (1=Maps directory, 2=Tracks directory)
	 */
	private void ShowDirBrowser(int iType) {
		// Check for All Files Access
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On Android 11+ without all-files access, the user is sent to grant it and nothing
			// opens. The preference must be tapped again.
			if (!Environment.isExternalStorageManager()) {
				FileUtilities.requestAllFilesAccess(getActivity());
				return;
			}
		}

		// Prepare to show the maps directory browser
		if (iType == ACTIVITY_DIRBROWSER_MAPS) {
			m_SettingsMapPath = AppPreferences.mapsDir();
			try {
				// The path is made to end in '/', and an empty path becomes root. For example,
				// "/sdcard/Maps" becomes "/sdcard/Maps/". Any exception, such as a null path, also
				// falls back to "/".
				if (m_SettingsMapPath.isEmpty()) {
					m_SettingsMapPath = "/";
				} else {
					if (m_SettingsMapPath.charAt(m_SettingsMapPath.length() - 1) != '/')
						m_SettingsMapPath += "/";
				}
			} catch (Exception e) {
				m_SettingsMapPath = "/";
			}
			Intent intent = new Intent(getActivity(), FileAndDirBrowser.class);
			intent.putExtra("rootPath", "");
			intent.putExtra("currentPath", m_SettingsMapPath);
			intent.putExtra("requireWriteAccess", true);
			intent.putExtra("title", getString(R.string.DirListActivity_select_dir) + " Maps");
			intent.putExtra("allowDirectoryPick", true);
			intent.putExtra("allowFilePick", false);
			ACTIVITY_DIRBROWSER_MAPS_Launcher.launch(intent);
		}

		// Prepare to show the track directory browser
		if (iType == ACTIVITY_DIRBROWSER_TRACKS) {
			m_SettingsTrackPath =  AppPreferences.trackDir();
			try {
				if (m_SettingsTrackPath.isEmpty()) {
					m_SettingsTrackPath = "/";
				} else  {
					if (m_SettingsTrackPath.charAt(m_SettingsTrackPath.length() - 1) != '/')
						m_SettingsTrackPath += "/";
				}
			} catch (Exception e) { m_SettingsTrackPath = "/"; }
			Intent intent = new Intent(getActivity(), FileAndDirBrowser.class);
			intent.putExtra("rootPath", "");
			intent.putExtra("currentPath", m_SettingsTrackPath);
			intent.putExtra("requireWriteAccess", true);
			intent.putExtra("title", getString(R.string.DirListActivity_select_dir) + " Tracks");
			intent.putExtra("allowDirectoryPick", true);
			intent.putExtra("allowFilePick", false);
			ACTIVITY_DIRBROWSER_TRACKS_Launcher.launch(intent);
		}
	}

	/**
	 * Does the action when we have returned from the directory browser or directory picker
	 *
	 * @param requestCode 1 = maps directory, 2 = tracks directory, 5 = directory picked with the Storage Access Framework
	 * @param resultCode intent results (ok etc)
	 * @param data directory or filename (returned)
	 */
	void useActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent, as when the picker is dismissed, changes nothing. The result code is not
		// checked.
		if (data != null) {

			if (requestCode == ACTIVITY_DIRBROWSER_MAPS) {
				m_SettingsMapPath = data.getStringExtra("selectedPath");
				AppPreferences.setMapsDir(m_SettingsMapPath);
				// Choosing a plain path clears the stored URI so that the two settings cannot
				// disagree.
				AppPreferences.setMapsDirUri(null);
				customMapDir.setSummary(FileUtilities.getFilePathPretty(m_SettingsMapPath));

				// See if we should set up a track directory at the same time
				File mapDir = new File(m_SettingsMapPath);
				// The tracks directory is filled in only when it is still unset. For example, maps
				// "/sdcard/Maps" suggests "/sdcard/Tracks/", used only if it exists.
				if (AppPreferences.trackDir().isEmpty()) {
					// Use an existing Tracks directory beside the maps directory
					String dirName = mapDir.getParent() + "/Tracks/";
					File file = new File(dirName);
					if (file.exists()) {
						m_SettingsTrackPath = dirName;
						AppPreferences.setTrackDir(m_SettingsTrackPath);
						AppPreferences.setTrackDirUri(null);
						customTrackDir.setSummary(FileUtilities.getFilePathPretty(m_SettingsTrackPath));
					}
				}
			}

			if (requestCode == ACTIVITY_DIRBROWSER_TRACKS) {
				m_SettingsTrackPath = data.getStringExtra("selectedPath");
				AppPreferences.setTrackDir(m_SettingsTrackPath);
				AppPreferences.setTrackDirUri(null);
				customTrackDir.setSummary(FileUtilities.getFilePathPretty(m_SettingsTrackPath));
			}

			if (requestCode == REQUEST_CODE_OPEN_DIRECTORY) {
				Uri uri = data.getData();

				if (uri != null) {
					// The flags set by whichever preference was tapped decide which setting
					// receives the URI.
					if (requestMapsDir) {
						AppPreferences.setMapsDirUri(uri);
						File f = new File(FileUtilities.getFilePath(uri));
						AppPreferences.setMapsDir(f.getPath());
						customMapDir.setSummary(FileUtilities.getFilePathPretty(uri));
					} else if (requestTracksDir) {
						File f = new File(FileUtilities.getFilePath(uri));
						AppPreferences.setTrackDirUri(uri);
						AppPreferences.setTrackDir(f.getPath());
						customTrackDir.setSummary(FileUtilities.getFilePathPretty(uri));
					}

					// Only the read and write bits granted by the picker are taken. Persisting
					// them keeps access to the tree after a restart.
					final int takeFlags = data.getFlags() & (
							Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					requireActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
				}
			}
		}
	}

	/**
	 * Set up the windows insets - allow space for system bars
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On API 35+ the list pads itself for the system bars. Returning CONSUMED stops the insets
		// reaching its children.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			RecyclerView rv = getListView();
			ViewCompat.setOnApplyWindowInsetsListener(rv, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
				rv.setPadding(0, insets.top, 0, insets.bottom);
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}
}
