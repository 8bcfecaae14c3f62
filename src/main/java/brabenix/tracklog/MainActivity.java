/*
 * Runs the tabbed main screen and drives a GPS track recorder. onCreate resets per-session
 * preferences, checks permissions and storage access, opens the track cache database and queues a
 * build; after that the run and stop buttons start or stop the tracking service along with the
 * movement and sensor services. Static fields (the pager, its adapter, the database adapter, the
 * handler and the current instance) are shared so that static helpers and service callbacks can
 * reach the visible fragment, which they pick by its fragment number. Results from the settings,
 * tab order and map picker screens all come back through one dispatcher, useActivityResult. The
 * map switches between a local chart view (type 0) and Google Maps (types 1 and 2), and several
 * dialogs report device, battery and connection state.
 */
package brabenix.tracklog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import app.quadetix.api.MapRequest;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jjoe64.graphview.series.DataPoint;
import com.norvatec.QuickChartFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.MapsFragmentQct;
import brabenix.globalRoutines.ActivityTransitionService;
import brabenix.globalRoutines.Elevations;
import brabenix.globalRoutines.FileAndDirBrowser;
import brabenix.globalRoutines.FileUtilities;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.LiveNotificationHelper;
import brabenix.globalRoutines.LiveNotificationHelperCompat;
import brabenix.globalRoutines.ProgressInfo;
import brabenix.globalRoutines.SensorService;
import brabenix.globalRoutines.TaskRunner;
import brabenix.globalRoutines.UriRoutines;
import brabenix.gpxRoutines.BuildDatabaseTask;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.gpxRoutines.TrackFile;
import brabenix.gpxRoutines.TrackInfo;
import brabenix.gpxRoutines.TrackPoint;
import brabenix.service.TracklogService;
import brabenix.settings.TabOrderActivity;
import brabenix.settings.TracklogSettingsActivity;
import brabenix.tabsPagersDrawers.ViewPager2Adapter;
import brabenix.widgets.SpinnerAdapterWithLiveCircle;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
	/**
	 * Static, so an activity created later reuses the system bar insets already measured instead
	 * of waiting for a new inset dispatch; applyInsets reads only the top value.
	 */
	public static Insets insets;
	public Toolbar mToolbar;
	/**
	 * Set to the newest instance in each onCreate, so code that reaches it gets the latest
	 * activity, which is not necessarily the one on screen.
	 */
	public static MainActivity instance;
	public static ViewPager2 viewPager2;
	/**
	 * Rebuilt by setupViewPager2 whenever the tab order changes. getFragmentNumber turns a page
	 * position into the fragment number this class tests; going by the fragment each test then
	 * uses, 0 is tracks, 1 info, 3 maps and 4 activity.
	 */
	public static ViewPager2Adapter viewPager2Adapter;
	public static TabLayout mSlidingTabLayout;
	public static TrackCacheDbAdapter trackCacheDbAdapter;
	public static ArrayList<DataPoint> dataPoints;
	public final Elevations elevations=new Elevations();
	/**
	 * Bound to the main looper, so a runnable posted here, such as refreshDatabase, runs on the UI
	 * thread and only then hands its build to runner.
	 */
	public static final Handler handler=new Handler(Looper.getMainLooper());
	/**
	 * Runs each BuildDatabaseTask through executeAsync, away from the posting thread.
	 */
	static final TaskRunner runner = new TaskRunner();

	private SensorService sensorService;
	private TracklogService tracklogService;
	ServiceConnection sensorServiceConnection,tracklogServiceConnection,activityTransitionServiceConnection;
	/**
	 * Copied from preferences in onCreate and again each time the settings screen returns.
	 */
	public static String tracksDir="";
	public static Uri trackDirUri=null;
	public static boolean mmTrackerButton_visible=false;
	private boolean gpsStatusButton_visible=false;
	private boolean mapsWithMeButton_visible=false;
	private boolean quadeTixButton_visible=false;
	/**
	 * Holds the latest dialog that dismissAlertDialog can close. Only some dialogs are stored
	 * here; the showDialogOK and path-complaint dialogs are not.
	 */
	private AlertDialog aDialog;
	private static final int REQUEST_CODE_ALL_FILES_ACCESS = 225;
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 125;
	private final int REQUEST_CODE_ASK_BACKGROUND_PERMISSIONS = 126;
	/**
	 * Request codes handed to useActivityResult. The result launchers carry no code of their own,
	 * so each launcher lambda passes one of these constants.
	 */
	private static final int pickerActivityR_call_maps=1004;
	public static final int graphActivity_call=1003;
	private static final int tabOrderSettingsActivity_call=1002;
	private static final int settingsActivity_call=1001;
	private static final int qctPickerActivity_call=1011;
	public static boolean showOsGrid=true;
	public static String locFormat="Decimal";
	public static Calendar graphStartDate=Calendar.getInstance();
	public static Calendar graphEndDate=Calendar.getInstance();
	/**
	 * Set true in onCreate below Android 11 (API 30). When true, the tracks folder is reached
	 * through a stored document tree URI, and its file path is derived from that URI.
	 */
	public static boolean useSAF=false;
	/**
	 * True from the moment a permission request is sent until its result arrives. While it is
	 * true, onCreate skips its path checks and leaves them to onRequestPermissionsResult.
	 */
	boolean requestingPermissions=false;
    /**
     * Built by runButtonClick from the current time and used when the typed name is empty after
     * cleaning.
     */
    private String defaultTrackName;
	private Spinner _trackSpinner=null;
	/**
	 * Copied from TracklogService.latestLocation by refreshMapsFragment, then read by onMapReady
	 * when the Google map is ready.
	 */
	private Location currentLoc=null;
	/**
	 * Holds the crosshair added by the previous onMapReady so that it can be removed before a new
	 * one is drawn.
	 */
	private Marker crosshairMarker=null;
	/**
	 * Read in pairs by formatChangelog: each even index holds a version heading and the next index
	 * holds its text. An empty heading continues the entry above it, so one version can have
	 * several lines.
	 */
	public static final String[] changeLog=
			{"2.13.4",""
					,"2.13.3","For Android 16+, use Live Update Notifications."
					,"2.13.2","Fix getting elevation info from NASA."
					,"2.13.1","Changes for Android 16."
					,"2.13.0","Changes for Android 15."
					,"2.12.10","Allow activity reports for last 18 months."
					,"","Allow tracks to be backed up for all, last year, or last quarter."
					,"","Get elevation data directly from the Nasa Earthdata website."
					,"2.12.9","Remove search facility as it is now in MMTracker."
					,"2.12.8","Allow download of LIDAR data if connected via mobile data not wifi."
					,"","Use Organic Maps rather than MAPS.ME."
					,"2.12.7","Android 13 changes"
					,"2.12.6","Remove inVehicle overspeed code"
					,"2.12.5","Go back to old overspeed calculation, but allow override in settings."
					,"","Allow the tab order to be changed."
					,"","Show progress bar whilst checking the database."
					,"","Keep assisted GPS (A-GPS) data up to date to help getting faster GPS fixes."
					,"2.12.4","Allow Tracks to be backed up by zipping and emailing from the archive button"
					,"","From the Googlemaps tab, allow tracks to be searched for by start point"
					,"","Allow tweaking of the overspeed calculation"
					,"2.12.3","Improve file and directory picking."
					,"2.12.2","Rewrite settings form."
					,"","Show What's New from the about screen."
					,"","Allow selection of raw GPS, smoothed GPS or Nasa lidar for elevations data"
					,"2.12.1","New setting 'Delete track on exit' to allow the recently created track to be deleted when quitting the app."
					,"2.12.0","Allow tracks to be archived and searched for."
					,"","Show current position on the info tab."
					,"","Use activity monitoring to determine if you are still, or are in a vehicle. This can be disabled to save battery."
					,"","Android 7 is now the minimum supported version."
					,"2.11.0","Android 12 version."
					,"2.10.3","Show effort by track and allow activity graphs."
					,"2.10.2","Allow goto track from activity graph."
					,"","Allow goto track in MmTracker from Tracks tab."
					,"","Use ascent/descent rather than gained/lost."
					,"2.10.1","Fix problem of run if there aren't any existing tracks."
					,"2.10.0","Create activity tab."
			};

	/**
	 * Registered on the application context in onCreate for battery-change broadcasts and
	 * unregistered in onDestroy. Each broadcast stores level, temperature, voltage and status, and
	 * tracks the level and time at which the current discharge began.
	 */
	private final BroadcastReceiver mBatInfoReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			AppPreferences.setCurrentBatteryLevel(level);
			// The start level only rises here. With a stored start of 80, a broadcast at 85 moves
			// the start to 85 and restamps the time, while a broadcast at 70 leaves both
			// unchanged.
			if (level>AppPreferences.batteryStartLevel()) {
				AppPreferences.setBatteryStartLevel(level);
				AppPreferences.setBatteryStartTime(new Date());
			}
			// A start level of 0 is the reset state written while charging and when a new track
			// starts, so the next broadcast adopts the current level as the new start.
			if (AppPreferences.batteryStartLevel()==0){
				AppPreferences.setBatteryStartLevel(level);
				AppPreferences.setBatteryStartTime(new Date());
			}
			int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			// The extra is in tenths of a degree Celsius, and integer division keeps whole
			// degrees: 315 gives 31, and an absent extra gives 0.
			int temp=temperature / 10;
			AppPreferences.setCurrentBatteryTemp(temp);
			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			AppPreferences.setCurrentBatteryVoltage(voltage);
			int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);

			String batteryStat="";
			// Unknown and not-charging leave the status string empty, so nothing is shown for
			// those states.
			switch (batteryStatus){
				case  (BatteryManager.BATTERY_STATUS_CHARGING):
				{
					batteryStat="Charging";
					Date dt=new Date();
					// Charging stores time 0 and level 0 as a reset marker. The discharging and
					// full branches test for that 0 time, so timing restarts once the device is
					// unplugged.
					dt.setTime(0);
					AppPreferences.setBatteryStartTime(dt);
					AppPreferences.setBatteryStartLevel(0);
					break;
				}
				case  (BatteryManager.BATTERY_STATUS_UNKNOWN ):
				{
					break;
				}
				case  (BatteryManager.BATTERY_STATUS_DISCHARGING):
				{
					batteryStat="Discharging";
					if (AppPreferences.batteryStartTime().getTime()==0)
						AppPreferences.setBatteryStartTime(new Date());
					break;
				}
				case (BatteryManager.BATTERY_STATUS_FULL):
				{
					batteryStat="Full";
					if (AppPreferences.batteryStartTime().getTime()==0)
						AppPreferences.setBatteryStartTime(new Date());
					break;
				}
				case (BatteryManager.BATTERY_STATUS_NOT_CHARGING):
				{

					break;
				}
			}
			AppPreferences.setCurrentBatteryStatus(batteryStat);
			// The battery figures are redrawn at once only when the info fragment is the visible
			// page.
			if (MainActivity.viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==1){
				MainActivity.viewPager2Adapter.infoFragment.showBatteryInfo();
			}
		}
	};

	/**
	 * While true, the two refresh runnables, the startup build in onCreate and the rebuild menu
	 * item all start no new BuildDatabaseTask.
	 */
	public static Boolean dbRebuilding=false;
	/**
	 * Posted after a confirmed rebuild or a change of elevation source. It passes null where
	 * refreshLatestTrack passes a track name.
	 */
	public static final Runnable refreshDatabase = () -> {
		if(!dbRebuilding) {
			runner.executeAsync(new BuildDatabaseTask(result -> {}, null));
		}
	};

	/**
	 * Posted after a recording stops. It hands the task lastTrackCreated, which
	 * stopTracklogService has just recorded.
	 */
	public static final Runnable refreshLatestTrack = () -> {
		if(!dbRebuilding) {
			runner.executeAsync(new BuildDatabaseTask(result -> {}, AppPreferences.lastTrackCreated()));
		}
	};

	/**
	 * Set in onServiceConnected and cleared on unbind. stopTracklogService, stopSensorService and
	 * onDestroy unbind only while these are true.
	 */
	private boolean tracklogServiceIsBound=false;
	private boolean sensorServiceIsBound=false;

	/**
	 * Result launchers must be registered before the activity is started, which is why these are
	 * field initializers. Each one forwards its result to useActivityResult together with its own
	 * request code.
	 */
	final ActivityResultLauncher<Intent> ACTIVITY_QCTPICKERACTIVITY_Launcher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> useActivityResult(qctPickerActivity_call, result.getResultCode(), result.getData()));

	final ActivityResultLauncher<Intent> ACTIVITY_SETTINGSACTIVITY_Launcher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> useActivityResult(settingsActivity_call, result.getResultCode(), result.getData()));

	final ActivityResultLauncher<Intent> ACTIVITY_TABORDERSETTINGSACTIVITY_Launcher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> useActivityResult(tabOrderSettingsActivity_call, result.getResultCode(), result.getData()));

	/**
	 * Static, so it can be created without an activity. It refreshes the live track only when the
	 * service is running and the broadcast's gpx_file extra names the track being recorded; an
	 * absent extra gives null, which equals rejects.
	 */
	public static class GpxTrigger extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent!=null){
				String passedTrackName=intent.getStringExtra("gpx_file");
				if (TracklogService.isRunning && TracklogService.trackFile().trackName.equals(passedTrackName))
					TracklogService.refreshTrack(passedTrackName);
			}
		}
	}

	/**
	 * Redraws the map only when fragment 3 is the visible page and the selected track is the one
	 * being recorded. An empty selection is rejected before the names are compared.
	 */
	private final BroadcastReceiver mServiceTriggerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MainActivity.viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==3){
				if (!AppPreferences.selectedTrackName().isEmpty()) {
					if (AppPreferences.selectedTrackName().equals(TracklogService.trackFile().trackName)) {
						refreshMapsFragment();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		// The splash screen is installed before super.onCreate. From Android 14 (API 34) the
		// content is drawn edge to edge, and light status bars are turned off so the status bar
		// icons are drawn light.
		SplashScreen.installSplashScreen(this);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			//--- Light status bar icons
			EdgeToEdge.enable(this);
			Window window = getWindow();
			final View decorView = window.getDecorView();
			final WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, decorView);
			wic.setAppearanceLightStatusBars(false);
		}

		super.onCreate(savedInstanceState);
		instance = this;
		// Below Android 11 the tracks folder is handled through the storage access framework, and
		// the About dialog reports this flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			useSAF =true;
		}

		setContentView(R.layout.activity_main);

		mToolbar = findViewById(R.id.toolbar_actionbar);
		viewPager2 = findViewById(R.id.viewpager2);
		setSupportActionBar(mToolbar);
		// With edge to edge the toolbar would sit under the status bar. Cached insets are applied
		// at once; otherwise the listener captures them on the first dispatch and returns
		// CONSUMED, so child views receive no further inset dispatch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (insets != null) {
				applyInsets();
			} else {
				ViewCompat.setOnApplyWindowInsetsListener(mToolbar,
						(v, windowInsets) -> {
							insets = windowInsets.getInsets(
									WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
							applyInsets();
							return WindowInsetsCompat.CONSUMED;
						}
				);
			}
		}

		// Runs the one-off preference migration before any preference below is read.
		checkUpgradeLevel();
		// Per-session state is cleared on every launch: no selected track, no running pause, no
		// last track, no tracks subfolder, and map type 0 so the local map is shown first.
		AppPreferences.setSelectedTrackName("");
		AppPreferences.setSelectedTrackFilePath("");
		AppPreferences.setSelectedTrackUri(null);
		AppPreferences.setTrackPauseTime(0);
		AppPreferences.setLastTrackCreated("");
		// With SAF the stored tree URI decides the folder, and its file path is copied into
		// trackDir so that code working with plain paths sees the same folder.
		if (useSAF) {
			Uri uri=AppPreferences.trackDirUri();
			if (uri!=null){
				File f=new File(FileUtilities.getFilePath(uri));
				AppPreferences.setTrackDir(f.getPath());
			}
		}
		tracksDir=AppPreferences.trackDir();
		AppPreferences.setTrackSubFolder("");
		AppPreferences.setGoogleMapType(0);
		mSlidingTabLayout = findViewById(R.id.sliding_tabs);
		setupViewPager2(viewPager2);
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		getApplicationContext().registerReceiver(mBatInfoReceiver, iFilter);
		// An optional helper app gets a toolbar button only when its package is installed. The two
		// map-app buttons exclude each other: the older one is flagged only when the newer app is
		// absent.
		if (GlobalRoutines.isPackageInstalled("com.norvatec")) {
			mmTrackerButton_visible=true;
		}

		if (GlobalRoutines.isPackageInstalled("com.eclipsim.gpsstatus2")) {
			gpsStatusButton_visible=true;
		}
		if (GlobalRoutines.isPackageInstalled("app.quadetix")) {
			quadeTixButton_visible=true;
		} else {
			if (GlobalRoutines.isPackageInstalled("com.mapswithme.maps.pro")) {
				mapsWithMeButton_visible = true; // Old buttons
			}
		}

		// May send an asynchronous permission request and set requestingPermissions, which decides
		// below whether the path checks run now.
		checkPermissions();

		// Without SAF any stored tree URI is cleared, so CheckTrackPath then passes null as the
		// URI.
		if (!useSAF){
			AppPreferences.setTrackDirUri(null); // Clear any old setting.
		} else {
			trackDirUri=AppPreferences.trackDirUri();
		}

		// The adapter of an earlier instance of this activity is closed once the new one is open.
		TrackCacheDbAdapter previousAdapter = trackCacheDbAdapter;
		trackCacheDbAdapter =new TrackCacheDbAdapter();
		trackCacheDbAdapter.open(this);
		if (previousAdapter != null) previousAdapter.close();

		// Any stored cache version other than 6 runs the upgrade once and then records 6. For
		// example, a stored 5 triggers it; a stored 6 does not.
		if (AppPreferences.trackCacheVer() !=6) {
			trackCacheDbAdapter.dbHelper.onUpgrade(trackCacheDbAdapter.database, 0, 4);
			AppPreferences.setTrackCacheVer(6);
		}

		// This class treats a track access type of 2 as usable, and accepts 1 or 2 for maps. Any
		// other value opens ComplainAboutPaths, and only a usable tracks folder queues the initial
		// full database build.
		if (!requestingPermissions){
			int trackAccessType=CheckTrackPath();
			int mapAccessType=CheckMapPath();
			if (trackAccessType!=2 || (mapAccessType!=1 && mapAccessType!=2)){
				ComplainAboutPaths(trackAccessType,mapAccessType);
			}

			if(trackAccessType==2 && !dbRebuilding) {
				//--- If we have access to the tracks directory, then build the database
				runner.executeAsync(new BuildDatabaseTask(result -> {}, null));
            }
		}

		// Back on the page holding fragment 0 finishes the activity with RESULT_OK. On any other
		// page it returns to that page instead of leaving.
		OnBackPressedCallback callback = new OnBackPressedCallback(
				true // default to enabled
		) {
			@SuppressLint("SetTextI18n")
			@Override
			public void handleOnBackPressed() {
				if (MainActivity.viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==0){
					setResult(RESULT_OK);
					finish();
				} else {
					viewPager2.setCurrentItem(ViewPager2Adapter.getTabNumber(0));
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ContentValues", "onResume called");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		//--- make sure it shows in black
		for (int i=0; i<menu.size(); i++) {
			// Each title is wrapped in a black span covering its whole length, so the items keep
			// that colour whatever the theme's menu text colour is.
			MenuItem item = menu.getItem(i);
			SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
			spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
			item.setTitle(spanString);
		}

		// MenuBuilder is the appcompat menu implementation; casting to it allows icons beside
		// overflow items, which are hidden otherwise.
		if (menu instanceof MenuBuilder) {
			MenuBuilder m = (MenuBuilder) menu;
			m.setOptionalIconsVisible(true);
		}
		return true;
	}

	@Override
	public void onDestroy(){
		dismissAlertDialog();
		// The notification helper is chosen by API level: the newer one from Android 14, the
		// compat one from Android 10; below Android 10 nothing is cancelled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			LiveNotificationHelper.cancelNotification();
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			LiveNotificationHelperCompat.cancelNotification();
		super.onDestroy();
		// Unregistered through the same application context that registered it in onCreate.
		getApplicationContext().unregisterReceiver(mBatInfoReceiver);
		// Each connection is unbound only while its flag or field says it is bound, and that state
		// is then reset, because unbinding a connection that is not bound throws.
		if (tracklogServiceIsBound) {
			unbindService(tracklogServiceConnection);
			tracklogServiceIsBound = false;
		}
		if (sensorServiceIsBound) {
			unbindService(sensorServiceConnection);
			sensorServiceIsBound = false;
		}
		if (activityTransitionServiceConnection != null) {
			unbindService(activityTransitionServiceConnection);
			activityTransitionServiceConnection = null;
		}
	}

	/**
	 * Per-instance guard. Inset listeners can fire more than once, and without this flag the top
	 * margin would grow by the inset on every call: a 63 px bar would give 63, then 126.
	 */
	boolean insetsApplied=false;
	private void applyInsets(){
		if (!insetsApplied){
			ViewGroup.MarginLayoutParams marginLayoutParams =
					(ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
			// Use the insets to adjust the layout
			marginLayoutParams.setMargins(marginLayoutParams.leftMargin,
					marginLayoutParams.topMargin + insets.top,
					marginLayoutParams.rightMargin,
					marginLayoutParams.bottomMargin);
			mToolbar.setLayoutParams(marginLayoutParams);
			insetsApplied=true;
		}
	}

	/**
	 * Any level below 1 is raised to 1 once. Only a stored 0 runs updatePreferences and the maps
	 * folder check; a negative level is just raised.
	 */
	private void checkUpgradeLevel(){
		if (AppPreferences.upgradeLevel()<1){
			if (AppPreferences.upgradeLevel()==0){
				AppPreferences.updatePreferences();

				// A maps folder is kept only if its lowercased path ends in /maps or /maps/. A
				// folder ending /Maps is kept, while one ending /charts is cleared together with
				// its URI.
				if (!AppPreferences.mapsDir().toLowerCase().endsWith("/maps") && !AppPreferences.mapsDir().toLowerCase().endsWith("/maps/")) {
					AppPreferences.setMapsDir("");
					AppPreferences.setMapsDirUri(null);
				}
			}
			AppPreferences.setUpgradeLevel(1);
		}
	}

	private void dismissAlertDialog(){
		if (aDialog != null) {
			if (aDialog.isShowing()) {
				aDialog.dismiss();
			}
		}
	}

	/**
	 * The open dialog is dismissed before finishAffinity closes this activity and the ones below
	 * it in the task, so no dialog window outlives the activity.
	 */
	public void closeApp() {
		dismissAlertDialog();
		finishAffinity();
	}

	/**
	 * Collects only the permissions not yet granted: storage read below Android 13, notification
	 * posting from Android 13, fine location on all versions, and activity recognition from
	 * Android 10. An empty list sends no request, so requestingPermissions stays false and
	 * onCreate runs its own path checks.
	 */
	private void checkPermissions(){
		List<String> permissionsList=new ArrayList<>();

		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
			int hasStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		} else {
			int hasNotificationEnabled = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
			if (hasNotificationEnabled != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			int hasSensorsPermission = checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION);
			if (hasSensorsPermission != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.ACTIVITY_RECOGNITION);
			}
		}

		if (!permissionsList.isEmpty()){
			requestingPermissions=true;
			requestPermissions(permissionsList.toArray(new String[0]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Grants are rechecked instead of reading grantResults. A value left at 0 equals
			// PERMISSION_GRANTED, so a permission that is not requested on this Android version
			// counts as granted. Notification permission is not part of this test.
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {
				requestingPermissions=false;
				int hasStoragePermission=0;
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
					hasStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				int hasSensorsPermission=0;
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
					hasSensorsPermission = checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION);
				}
				// On success, runs the same path checks that onCreate skipped while the request
				// was pending. No database build is queued from this branch.
				if (hasStoragePermission == PackageManager.PERMISSION_GRANTED &&
						hasLocationPermission == PackageManager.PERMISSION_GRANTED &&
						hasSensorsPermission == PackageManager.PERMISSION_GRANTED
				) {
					//--- The different directories are checked for accessibility
					int trackAccessType=CheckTrackPath();
					int mapAccessType=CheckMapPath();
					if (trackAccessType!=2 || (mapAccessType!=1 && mapAccessType!=2)){
						ComplainAboutPaths(trackAccessType,mapAccessType);
					}
				} else {
					notGotPermission();
				}
			}
			// If background location was granted, the user is told to retry tracking; a refusal
			// shows nothing.
			case REQUEST_CODE_ASK_BACKGROUND_PERMISSIONS -> {
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
					int hasBackgroundLocationPermission =
							ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
					if (hasBackgroundLocationPermission == PackageManager.PERMISSION_GRANTED) {
						showDialogOK(R.string.tracking_retry);
					}
				}
			}
		}
	}

	/**
	 * The dialog cannot be cancelled and has only an Exit button, so without the permissions the
	 * user can only leave the app. It is stored in aDialog so that closeApp can dismiss it.
	 */
	private void notGotPermission() {
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));

		alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)));
		alertDialog.setMessage(R.string.require_permissions);
		alertDialog.setCancelable(false);
		alertDialog.setNeutralButton("Exit", (dialog, which) ->closeApp());
		aDialog = alertDialog.create();
		aDialog.setCanceledOnTouchOutside(false);
		aDialog.show();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Returns false and shows a dialog when the GPS provider is off; a lookup that throws also
	 * counts as off. When GPS is on, it asks GlobalRoutines.updateAgps whether assistance data
	 * needed refreshing and shows a toast only when it did.
	 */
	public boolean checkGps(){
		//--- check GPS is enabled
		boolean gps_enabled = false;

		LocationManager locationManager;
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ignored) {}

		if(!gps_enabled) {
			// notify user
			showDialogOK(R.string.missing_gps);
			return false;
		} else {
			//---  check A-GPS data
			boolean needsRefreshing=GlobalRoutines.updateAgps(this);
			if (needsRefreshing) {
				showToast(getString(R.string.refresh_agps));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//--- Open Settings screen
		if (item.getItemId() == R.id.drawer_settings_tracklog) {
			Intent intent = new Intent(getApplicationContext(), TracklogSettingsActivity.class);
			ACTIVITY_SETTINGSACTIVITY_Launcher.launch(intent);
		} else if (item.getItemId() == R.id.drawer_settings_tabOrder) {
			Intent intent = new Intent(getApplicationContext(), TabOrderActivity.class);
			ACTIVITY_TABORDERSETTINGSACTIVITY_Launcher.launch(intent);
		} else if (item.getItemId() == R.id.drawer_settings_rebuild) {
			// A rebuild is refused while one is running. On Yes the cache tables are cleared at
			// once and refreshDatabase is posted, so the build starts from an empty database.
			if(!dbRebuilding) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));

				alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)));
				alertDialog.setMessage(getString(R.string.rebuild_database_question));
				alertDialog.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
					trackCacheDbAdapter.dbHelper.clearDb(trackCacheDbAdapter.database);
					showToast(getString(R.string.rebuild_database));
					handler.post(refreshDatabase);
				});
				alertDialog.setNegativeButton(R.string.no, (dialog, whichButton) -> {
				});
				aDialog = alertDialog.create();
				aDialog.setCanceledOnTouchOutside(false);
				aDialog.show();
			} else {
				showDialogOK(R.string.rebuild_database_busy);
			}
		} else if (item.getItemId() == R.id.drawer_about) {
			// The number passed with each line equals the length of its label, for example 13 for
			// "Manufacturer " and 30 for "Access location in background ". Keep them in step if a
			// label changes.
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(GlobalRoutines.setTextColour("2.13.4"+" - 22nd February 2026"+"\n\n",0,ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null),1.35f));
			String manufacturer="Manufacturer "+Build.MANUFACTURER;
			if (!Build.MANUFACTURER.equalsIgnoreCase(Build.BRAND))
				manufacturer+="("+Build.BRAND+")";
			builder.append(GlobalRoutines.setTextColour(manufacturer,13, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");
			String model="Model "+Build.MODEL;
			builder.append(GlobalRoutines.setTextColour(model,6, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			@SuppressLint({"NewApi", "LocalSuppress"}) Point realSize = new Point();
			// On Android 11 and later the window bounds come from the window metrics library;
			// older versions ask the default display for its real size.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
				WindowMetrics windowMetrics = WindowMetricsCalculator.getOrCreate()
						.computeCurrentWindowMetrics(this);

				realSize.x=windowMetrics.getBounds().width();
				realSize.y=windowMetrics.getBounds().height();
			} else {
				getWindowManager().getDefaultDisplay().getRealSize(realSize);
			}
			final DisplayMetrics metrics=getResources().getDisplayMetrics();

			// Density comes from the diagonal. For 1080 x 2400 pixels at 400 dpi on both axes, the
			// diagonal is about 2632 pixels over about 6.58 inches, which gives 400 ppi.
			double diagonalPix = Math.sqrt( realSize.x * realSize.x + realSize.y * realSize.y );
			double heightInInches = realSize.y / metrics.ydpi;
			double widthInInches = realSize.x / metrics.xdpi;
			double screenInches = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
			int ppi = (int) (diagonalPix / screenInches);

			String s = "Screen " + realSize.x + " x " + realSize.y + " pixels ~" + ppi + " ppi";
			builder.append(GlobalRoutines.setTextColour(s,7, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			String abi="ABI ";
			for (String supportedAbi: Build.SUPPORTED_ABIS) {
				abi+=supportedAbi+" ";
			}
			builder.append(GlobalRoutines.setTextColour(abi,4, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			QuickChartFile qct=new QuickChartFile();
			String SixtyFourBitLibrary="64 Bit Library ";
			// A tick marks the wanted state and a cross the unwanted one on every status line, so
			// power saving On gets the cross.
			if (qct.is64Bit()) SixtyFourBitLibrary+="True \u2714";
			else SixtyFourBitLibrary+="False \u2718";
			builder.append(GlobalRoutines.setTextColour(SixtyFourBitLibrary,15,ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)));
			builder.append("\n");

			// The suffix is added only when both isXiaomi and isMIUI pass.
			String android="Android "+Build.VERSION.RELEASE;
			if (isXiaomi() && isMIUI(BaseApplication.getAppContext())){
				android+=" (MIUI)";
			}
			builder.append(GlobalRoutines.setTextColour(android,8, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));

			String saf=" SAF ";
			if (useSAF) {
				saf+="True \u2714";
			} else {
				saf+="False \u2718";
			}
			builder.append(GlobalRoutines.setTextColour(saf,5, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			// Background location is a separate permission only from Android 10, so the line is
			// left out on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String backgroundLocation="Access location in background ";
				int hasBackgroundLocationPermission =
						ActivityCompat.checkSelfPermission(BaseApplication.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				if (hasBackgroundLocationPermission == PackageManager.PERMISSION_GRANTED) {
					backgroundLocation += "True \u2714";
				} else {
					backgroundLocation += "False \u2718";
				}
				builder.append(GlobalRoutines.setTextColour(backgroundLocation,30, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
				builder.append("\n");
			}

			String powerSave="Power saving mode ";
			if (powerSavingMode()) {
				powerSave+="On \u2718";
			} else {
				powerSave+="Off \u2714";
			}
			builder.append(GlobalRoutines.setTextColour(powerSave,18, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			String battery="Ignore battery optimisations ";
			if (ignoringBatteryOptimisations()) {
				battery+="True \u2714";
			} else {
				battery+="False \u2718";
			}
			builder.append(GlobalRoutines.setTextColour(battery,29, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			String dataConnection="Wifi ";
			if (GlobalRoutines.isWifiConnected(this)) {
				dataConnection+="True \u2714";
			} else {
				dataConnection+="False \u2718";
			}
			builder.append(GlobalRoutines.setTextColour(dataConnection,5, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));

			dataConnection=" Mobile Data ";
			if (GlobalRoutines.isMobileDataConnected(this)) {
				dataConnection+="True \u2714";
			} else {
				dataConnection+="False \u2718";
			}
			builder.append(GlobalRoutines.setTextColour(dataConnection,13, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");

			Date latestTime=AppPreferences.lastAgpsRefreshTime();
			String gpsUpdate="AGPS data ";
			// A stored time of 0 means the data has never been refreshed.
			if (latestTime.getTime()==0){
				gpsUpdate+="never updated";
			} else {

				gpsUpdate+=new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(latestTime);
			}
			builder.append(GlobalRoutines.setTextColour(gpsUpdate,10, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			builder.append("\n");
			builder.append("\n\n");
			// Linkify turns the help address into a mailto link, which becomes tappable once
			// showDialogWithLinks sets a movement method.
			builder.append(BaseApplication.getHelpEmail());
			Linkify.addLinks(builder, Linkify.EMAIL_ADDRESSES);
			showDialogWithLinks(builder);
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Called at startup and after the tab order changes. Each call makes a new adapter and
	 * reattaches the tab mediator so the titles follow the new order. One neighbouring page is
	 * kept alive, and swiping is off, so pages change only through tabs or code.
	 */
	public void setupViewPager2(ViewPager2 viewPager2) {
		viewPager2Adapter = new ViewPager2Adapter(this);
		viewPager2.setAdapter(viewPager2Adapter);
		new TabLayoutMediator(mSlidingTabLayout, viewPager2, (tab, position) -> tab.setText(viewPager2Adapter.getPageTitle(position))).attach();

		viewPager2.setOffscreenPageLimit(1);
		viewPager2.setUserInputEnabled(false);  // Disable swipe
	}

	/**
	 * Cycles 0 to 1, 1 to 2 and 2 back to 0. Any other stored value does nothing.
	 */
	public void cycleMapType(){
		int currentMapType=AppPreferences.googleMapType();
		if (currentMapType==0) {
			changeMapType(1) ;
		} else if (currentMapType==1) {
			changeMapType(2) ;
		} else if (currentMapType==2) {
			changeMapType(0);
		}
	}

	/**
	 * Switching between Google types 1 and 2 only changes the live map, and only when that map
	 * exists; otherwise the preference stays as it was. A switch to or from 0 stores the new type
	 * first and then swaps fragments: leaving 0 adds the Google fragment, and returning to 0 adds
	 * the local map fragment. In the Maps SDK, 1 is normal and 2 is satellite.
	 */
	private void changeMapType(int requiredMapType){
		int currentMapType=AppPreferences.googleMapType();
		if (requiredMapType==currentMapType) return;
		if (currentMapType!=0 && requiredMapType!=0){
			if (viewPager2Adapter.mapsFragmentGoogle != null ) {
				if (viewPager2Adapter.mapsFragmentGoogle.googleMap != null) {
					AppPreferences.setGoogleMapType(requiredMapType);
					viewPager2Adapter.mapsFragmentGoogle.googleMap.setMapType(requiredMapType); // Switch Satellite Roads Terrain
				}
			}
		} else {
			AppPreferences.setGoogleMapType(requiredMapType);
			if (currentMapType==0) {
				viewPager2Adapter.addGoogleFragment();
			} else {
				viewPager2Adapter.addQctFragment();
			}
		}
	}

	/**
	 * Browsing starts in the current map's folder if that file exists, and otherwise at the maps
	 * folder, which is the browsing root either way.
	 */
	public void pickLocalmapFile(){
		String currentPath;
		File f=new File(AppPreferences.currentMap());
		if (f.exists()){
			currentPath=f.getParent();
		} else {
			currentPath=AppPreferences.mapsDir();
		}
		callFilePicker(AppPreferences.mapsDir(), currentPath);
	}

	/**
	 * Only .qct and .mbtiles files can be chosen, and folder picking is off. The choice returns in
	 * the selectedFile extra through the qct launcher.
	 */
	private void callFilePicker(String rootPath, String startPath){
		Intent intent = new Intent(this, FileAndDirBrowser.class);
		intent.putExtra("rootPath",rootPath);
		intent.putExtra("currentPath", startPath);
		String[] extensions={".qct",".mbtiles"};
		intent.putExtra("selectableFileExtensions",extensions);
		intent.putExtra("title",getString(R.string.MmTrackerActivity_file_browser_header));
		intent.putExtra("exclude","");
		intent.putExtra("allowDirectoryPick",false);
		intent.putExtra("allowFilePick",true);
		intent.putExtra("showAllFiles",true);
		ACTIVITY_QCTPICKERACTIVITY_Launcher.launch(intent);
	}

	/**
	 * One dispatcher for every launcher. requestCode is the constant supplied by the launcher
	 * lambda, not a code from the platform.
	 */
	void useActivityResult(final int requestCode, final int resultCode, final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case qctPickerActivity_call: {
				if (data!=null) {
					String fName = data.getStringExtra("selectedFile");
					if (fName != null) {
						if (!fName.isEmpty()) {
							// changeMapType(0) must come first, because changeQctMap returns at
							// once unless the stored map type is 0.
							changeMapType(0);
							changeQctMap(fName);
						}
					}
				}
				break;
			}
			case settingsActivity_call: {
				// Each refresh reloads a cached setting that the settings screen may have changed.
				AppPreferences.refreshDistanceUnits();
				AppPreferences.refreshHeightUnits();
				AppPreferences.refreshRestartInterval();
				AppPreferences.refreshGpsMinDistance();
				AppPreferences.refreshAgpsRefreshTime();
				AppPreferences.refreshMinBattery();
				AppPreferences.refreshGpsElevationSmoothing();
				AppPreferences.refreshArchiveWindow();
				AppPreferences.refreshTrackColour();
				AppPreferences.refreshTrackWidth();
				AppPreferences.refreshTrackOpacity();
				AppPreferences.refreshNotificationInterval();
				AppPreferences.refreshOverspeedSpeed();
				tracksDir=AppPreferences.trackDir();
				// The elevation source is read before and after its refresh. Only a change of
				// source posts refreshDatabase; other setting changes do not trigger a rebuild.
				String currentElevationType=AppPreferences.gpsElevationType();
				AppPreferences.refreshGpsElevationType();

				if (!currentElevationType.equals(AppPreferences.gpsElevationType())){
					showToast(getString(R.string.rebuild_database));
					handler.post(refreshDatabase);
				}
				break;
			}
			case tabOrderSettingsActivity_call: {
				// A non-null result means a new order was saved. The adapter is notified, then
				// replaced by one built in the new order.
				if (data!=null){
					viewPager2Adapter.notifyDataSetChanged();
					setupViewPager2(viewPager2);
				}
				break;
			}
			case graphActivity_call: {
				if (data!=null) {
					// A non-empty gotoTrack name switches to the page holding fragment 2.
					String trackName = data.getStringExtra("gotoTrack");
					if (trackName != null) {
						if (!trackName.isEmpty()) {
							viewPager2.setCurrentItem(ViewPager2Adapter.getTabNumber(2));
						}
					}
				}
				break;
			}
			// Handled exactly as the qct picker result: switch to the local map first, then load
			// the chosen file.
			case pickerActivityR_call_maps: {
				if (data!=null) {
					String fName = data.getStringExtra("selectedFile");
					if (fName != null) {
						if (!fName.isEmpty()) {
							changeMapType(0);
							changeQctMap(fName);
						}
					}
				}
				break;
			}
		}
	}
		
	/**
	 * Does nothing unless the local map is active, or when the same file is chosen again. The type
	 * follows the extension case-insensitively: "Moor.QCT" gives 0 and "area.mbtiles" gives 1,
	 * while any other extension keeps the previous type. If the map view exists, it is restarted
	 * and redrawn to load the file.
	 */
	private void changeQctMap(String newMap){
		if (AppPreferences.googleMapType()!=0) return;
		if (AppPreferences.currentMap().equals(newMap)) return;
		GlobalRoutines.showToast("Changing Map");
		AppPreferences.setCurrentMap(newMap);
		AppPreferences.setLatestMap(newMap);
		if (newMap.toLowerCase().endsWith(".qct")) {
			AppPreferences.setLocalMapType(0);
		} else if (newMap.toLowerCase().endsWith(".mbtiles")) {
			AppPreferences.setLocalMapType(1);
		}
		if (viewPager2Adapter.mapsFragmentQct != null ) {
			MapsFragmentQct mapsFragmentQct=viewPager2Adapter.mapsFragmentQct;
			if (mapsFragmentQct.qctMapView != null) {
				mapsFragmentQct.qctMapView.restart();
				mapsFragmentQct.qctMapView.refresh();
			}
		}
	}

	/**
	 * The map-app package checks are repeated on each call, so an app installed since startup
	 * gains its button. Status-app buttons show on values 0 and 1, the tracker button on 0 to 4,
	 * and the map buttons on 2 and 3; a hidden button also has its listener cleared.
	 */
	public void showRelevantButtons(int currentTab){
		if (GlobalRoutines.isPackageInstalled("app.quadetix")) {
			quadeTixButton_visible = true;
		} else {
			if (GlobalRoutines.isPackageInstalled("com.mapswithme.maps.pro")) {
				mapsWithMeButton_visible = true;
			}
		}
		if (gpsStatusButton_visible) {
			ImageButton gpsStatusButton=findViewById(R.id.gpsStatusButton);
			if (gpsStatusButton != null) {
				if (currentTab == 0 || currentTab == 1) {
					gpsStatusButton.setVisibility(View.VISIBLE);
					// Launch failures are swallowed, so a tap does nothing if the app cannot
					// start.
					gpsStatusButton.setOnClickListener(view -> {
						try {
							Intent gpsStatus = getPackageManager().getLaunchIntentForPackage("com.eclipsim.gpsstatus2");
							if (gpsStatus != null) {
									gpsStatus.addCategory(Intent.CATEGORY_LAUNCHER);
									startActivity(gpsStatus);
							}
						} catch (Exception ignored) {
						}
					});
				} else {
					gpsStatusButton.setVisibility(View.GONE);
					gpsStatusButton.setOnClickListener(null);
				}
			}
		}

		if (mmTrackerButton_visible) {
			ImageButton mmTrackerButton=findViewById(R.id.mmTrackerButton);
			if (mmTrackerButton != null) {
				if (currentTab == 0 || currentTab == 1 || currentTab == 2 || currentTab == 3 || currentTab == 4) {
					mmTrackerButton.setVisibility(View.VISIBLE);
					mmTrackerButton.setOnClickListener(view -> {
						try {
							Intent mmTracker = getPackageManager().getLaunchIntentForPackage("com.norvatec");
							if (mmTracker != null) {
								mmTracker.addCategory(Intent.CATEGORY_LAUNCHER);
								startActivity(mmTracker);
							}
						} catch (Exception ignored) {
						}
					});
				} else {
					mmTrackerButton.setVisibility(View.GONE);
					mmTrackerButton.setOnClickListener(null);
				}
			}
		}

		if (mapsWithMeButton_visible) {
			ImageButton mapsWithMeButton=findViewById(R.id.mapsWithMeButton);
			if (mapsWithMeButton != null) {
				if (currentTab == 2 || currentTab == 3) {
					mapsWithMeButton.setVisibility(View.VISIBLE);
					mapsWithMeButton.setOnClickListener(
							view ->
							{
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
								alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
								alertDialog.setMessage(R.string.maps_me_depreciated);
								alertDialog.setCancelable(false);
								alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
								alertDialog.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.organic_maps_url)));
									startActivity(i);
									dialog.cancel();
								});
								aDialog = alertDialog.create();
								aDialog.setCanceledOnTouchOutside(false);
								aDialog.show();
							}
					);
				} else {
					mapsWithMeButton.setVisibility(View.GONE);
					mapsWithMeButton.setOnClickListener(null);
				}
			}
		}

		if (quadeTixButton_visible) {
			ImageButton quadeTixButton = findViewById(R.id.quadeTixButton);
			if (quadeTixButton != null) {
				if (currentTab == 2 || currentTab == 3) {
					quadeTixButton.setVisibility(View.VISIBLE);
					// Reads the selected track's file. If it has points, they are sent to the map
					// app at zoom 12; otherwise the app is just opened. Any failure, such as an
					// unreadable file, is swallowed.
					quadeTixButton.setOnClickListener(view -> {
						try {
							TrackInfo selectedTrack = GpxRoutines.readGpxTrackFile(AppPreferences.selectedTrackFile());
							if (selectedTrack != null && selectedTrack.trackPoints() != null && !(selectedTrack.trackPoints().isEmpty())) {

								//--- Send the selected track's points to Organic Maps
								List<app.quadetix.api.Point> points = new java.util.ArrayList<>();
								for (int i=0; i < selectedTrack.trackPoints().size(); i++) {
									TrackPoint thisPoint=selectedTrack.trackPoints().get(i);
									// Each point gets an empty name, so only coordinates are sent.
									app.quadetix.api.Point point = new app.quadetix.api.Point(thisPoint.latLng().getLat(),thisPoint.latLng().getLng(),"");
									points.add(point);
								}
								MapRequest request = new MapRequest()
										.setZoomLevel(12.0)
										.setAppName(getString(R.string.app_name))
										.setPoints(points);
								sendRequest(request);
							} else {
								Intent quadeTix = getPackageManager().getLaunchIntentForPackage("app.quadetix");
								if (quadeTix != null) {
									quadeTix.addCategory(Intent.CATEGORY_LAUNCHER);
									startActivity(quadeTix);
								}
							}
						} catch (Exception ignored) {
						}
					});
					// While this button shows, the older map button is hidden, so only one map-app
					// button appears on these tabs.
					ImageButton mapsWithMeButton = findViewById(R.id.mapsWithMeButton);
					mapsWithMeButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The request's intent is resolved with MATCH_DEFAULT_ONLY to one explicit activity, which is
	 * then started. If the package is not installed or no activity matches, nothing happens.
	 */
	private void sendRequest(MapRequest request)
	{
		final Intent intent = request.toIntent();
		// Resolve the intent to an explicit activity before starting it
		if (GlobalRoutines.isPackageInstalled("app.quadetix")) {
			ResolveInfo rInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				rInfo = getPackageManager()
						.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
			} else {
				rInfo = getPackageManager()
						.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			}
			if (rInfo != null) {
				final ActivityInfo aInfo = rInfo.activityInfo;
				if (aInfo != null) {
					intent.setClassName(aInfo.packageName, aInfo.name);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * On Android 11 and later, a -1 from either check sends the user to the all-files access
	 * request instead of this dialog. Otherwise the dialog lists each folder that failed (maps
	 * unless 1 or 2, tracks unless 2), and OK opens settings, whose result runs the settings
	 * branch of useActivityResult.
	 */
	private void ComplainAboutPaths(int trackAccessType,int mapAccessType){
		String sText="The following directories are not set correctly\n";
		if ((trackAccessType==-1 || mapAccessType==-1) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
			FileUtilities.requestAllFilesAccess(this);
		} else {
			if (!(mapAccessType==2 || mapAccessType==1)){
				sText+=" Maps\n";
			}
			if (trackAccessType!=2){
				sText+=" Tracks\n";
			}
			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));

			alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)));
			alertDialog.setMessage(sText);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(getString(R.string.ok),
					(dialog, which) -> {
						Intent intent2 = new Intent(getApplicationContext(), TracklogSettingsActivity.class);
						ACTIVITY_SETTINGSACTIVITY_Launcher.launch(intent2);
					}
			);
			AlertDialog dlg = alertDialog.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		}
	}

	/**
	 * Progress goes to the tracks fragment when fragment 0 is showing, or to the activity fragment
	 * when fragment 4 is; on any other page it is dropped.
	 */
	public static void showBuildProgress(ProgressInfo progressInfo){
		if (viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==0) {
			viewPager2Adapter.trackFragment.showProgressInfo(progressInfo);
			} else if (viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==4){
			viewPager2Adapter.activityFragment.showProgressInfo(progressInfo);
		}
	}


	/**
	 * Does nothing until the service has a location. On the local map, a selected live track is
	 * redrawn and recentred unless the user has dragged the map; with no selection the map centres
	 * on the position. On Google Maps it requests the map so that onMapReady draws the crosshair.
	 * Exceptions, such as a fragment not yet built, are ignored.
	 */
	private void refreshMapsFragment(){
		if (TracklogService.latestLocation!=null) {
			currentLoc = TracklogService.latestLocation; // Latest location
			try {
				if (AppPreferences.googleMapType() == 0) { // Local map is active
					if (!AppPreferences.selectedTrackName().isEmpty()) { // We are viewing a track
						if (AppPreferences.selectedTrackName().equals(TracklogService.trackFile().trackName)) { // We are viewing the currently active track, so refresh it
							viewPager2Adapter.mapsFragmentQct.displayQctTrack(viewPager2Adapter.mapsFragmentQct.qctMapView, !viewPager2Adapter.mapsFragmentQct.qctMapView.dragged()); // Force centreing if not dragged/
						}
					} else {
						//--- Refresh the display to show our current position
						viewPager2Adapter.mapsFragmentQct.qctMapView.setMapViewCenter(currentLoc.getLongitude(), currentLoc.getLatitude());
						viewPager2Adapter.mapsFragmentQct.qctMapView.setGpsLocation(currentLoc);
						viewPager2Adapter.mapsFragmentQct.qctMapView.refresh();
					}
				} else { // We must be using Google maps
					if (viewPager2Adapter.mapsFragmentGoogle.googleMapView != null)
						viewPager2Adapter.mapsFragmentGoogle.googleMapView.getMapAsync(this);
				}
			} catch (Exception ignored) {
			}
		}
	}


	/**
	 * While tracking runs, a tap only forces a refresh. Otherwise the preconditions are checked in
	 * order, and the first failure shows its dialog and stops: GPS, battery saver, battery
	 * optimisation exemption, background restriction (Android 9+), exact alarms (Android 12+),
	 * then the tracks folder. The naming dialog appears only when all of them pass.
	 */
	public void runButtonClick(View view){
		if (!checkGps()) return;
		if (!TracklogService.isRunning){
			// Battery saver has to be switched off by the user; tracking is not offered until it
			// is.
			if (powerSavingMode()) {
				showDialogOK("You are in Battery Saver mode. You will need to switch this off.");
			} else {
				// Without the exemption the user is sent to the system request screen and must tap
				// run again afterwards.
				if (!ignoringBatteryOptimisations()) {
					AlertDialog.Builder alertDialog = null;
					alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
					alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
					alertDialog.setMessage("To allow tracking to run with the screen off, you need to enable background use through the following screen, and then restart tracking.");
					alertDialog.setCancelable(false);
					alertDialog.setPositiveButton(R.string.ok, (dialog, which) ->
					{
						Intent intent = new Intent();
						String packageName = getPackageName();
						intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));
						startActivity(intent);
					});
					AlertDialog dlg = alertDialog.create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {  // Android 9
						try {
							ActivityManager am = (ActivityManager) BaseApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
							if (am != null) {
								// A background-restricted app stops the run here. If the check
								// itself throws, it is ignored and the run continues.
								if (am.isBackgroundRestricted()) {
									showDialogOK("Tracklog has 'Background restriction' set in battery settings, and so cannot run in background.\n\nGoto 'Settings','Apps','Tracklog','Advanced','Battery','Background restriction' to correct");
									return;
								}
							}
						} catch (Exception ignored) {
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // Android 10
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Android 12
								AlarmManager am = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
								// Without the exact-alarm permission on Android 12 and later, the
								// user is sent to that settings screen and must tap run again.
								if (!am.canScheduleExactAlarms()) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
									alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
									alertDialog.setMessage("To allow tracking to run with the screen off, you need to enable exact alarms through the following screen, and then restart tracking.");
									alertDialog.setCancelable(false);
									alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
												Intent intent = new Intent();
												String packageName = getPackageName();
												intent.setAction(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
												intent.setData(Uri.parse("package:" + packageName));
												startActivity(intent);
											}
									);
									AlertDialog dlg = alertDialog.create();
									dlg.setCanceledOnTouchOutside(false);
									dlg.show();
									return;
								}
							}
						}
					}

					int trackAccessType = CheckTrackPath();
					// On Android 11 and later a -1 is answered with the all-files access request,
					// and the run must be started again afterwards.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && trackAccessType == -1) {
						FileUtilities.requestAllFilesAccess(this);
						return;
					}
					if (trackAccessType != 2) {
						AlertDialog.Builder alertDialog = null;
						alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
						alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
						alertDialog.setMessage("There is a problem accessing the Tracks directory.");
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
						});
						AlertDialog dlg = alertDialog.create();
						dlg.setCanceledOnTouchOutside(false);
						dlg.show();
					} else {
						Date currTime = new Date();  // Current time for default filename
						Calendar calInstance = new GregorianCalendar();
						//--- Set from current times
						calInstance.setTime(currTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault());
                        // The default name is TR_ plus the date and time in yyMMdd-HHmmss form, so
                        // a time of 14:05:09 makes it end in -140509.
                        defaultTrackName = "TR_" + sdf.format(currTime);

                        AlertDialog.Builder alertDialog;
						LayoutInflater inflater = getLayoutInflater();
						View dialoglayout = inflater.inflate(R.layout.new_track, null);
						EditText input = dialoglayout.findViewById(R.id.newtrackName);
						// Calling setText and then append leaves the cursor after the default
						// name.
						input.setText("");
						input.append(defaultTrackName);
						_trackSpinner=dialoglayout.findViewById(R.id.trackSpinner);
						popTrackSpinner();
						_trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@SuppressLint("UseCompatLoadingForDrawables")
								@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								String trackId=_trackSpinner.getSelectedItem().toString();
								// Empty names and the prompt entry are ignored, so choosing the
								// prompt does not overwrite the typed name.
								if (!trackId.isEmpty() && !getResources().getString(R.string.pickExistingTrack).equals(trackId)) {
									input.setText(trackId);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parentView) { }
						});

						alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
						alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)));
						alertDialog.setView(dialoglayout);
						alertDialog.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
							// A recording still running when OK is pressed is stopped before the
							// new one starts.
							if (TracklogService.isRunning){
								stopTracklogService();
							}
							// The characters ; / : * ? " < > | and ' are removed, so "walk:day/1"
							// becomes "walkday1". A name left empty falls back to the default.
							String trackName = input.getText().toString().replaceAll("[;/:*?\"<>|']", "");
							if (trackName.isEmpty()){
								trackName=defaultTrackName;
							}
							if (GlobalRoutines.validFileName(trackName)) {
								AppPreferences.setLiveTrackName(trackName);
								// The battery start is reset to now with level 0, so the next
								// battery broadcast takes the current level as the start for this
								// recording.
								AppPreferences.setBatteryStartTime(new Date());
								AppPreferences.setBatteryStartLevel(0);
								AppPreferences.setSelectedTrackName(trackName);
								TracklogService.setTrackName(trackName);
								TracklogService.clearVariables();
								TracklogService.setLiveTrackStartDate(new Date());
								TracklogService.isRunningFromButton=true;
								startTracklogService();  // Start now

							} else {
								showDialogOK("The filename is not valid");
							}

						});
						alertDialog.setNegativeButton(R.string.cancel, (dialog, whichButton) -> { /* Cancel*/});

						aDialog = alertDialog.create();
						aDialog.setCanceledOnTouchOutside(false);
						aDialog.show();
					}
				}
			}
		} else {  // Force refresh and clean notification
			// Setting forceRefresh and clearing the stored notification date and text makes the
			// next notification a new one. refreshTracklogService then sends the running service
			// another start intent.
			TracklogService.forceRefresh =true;
			TracklogService.latestNotificationDate =null;
			TracklogService.latestNotificationText =null;
			
			refreshTracklogService();
		}
	}

	/**
	 * When not recording, the app quits, first offering to delete the last track if the
	 * delete-on-exit setting is on. When recording, it asks whether to stop, and that question
	 * closes itself after 5 seconds.
	 */
	public void stopButtonClick(View view){
		if (!TracklogService.isRunning){
			String lastTrack=AppPreferences.lastTrackCreated();
			if (lastTrack!=null && !lastTrack.isEmpty() && AppPreferences.deleteTrackOnExit()) {
				ArrayList<String> trackNames=new ArrayList<>();
				if (GpxRoutines.trackExists(lastTrack)) {
					trackNames.add(lastTrack);
				}
				// A name ending _vehicle or _overspeed also offers its base track: "TR_x_vehicle"
				// adds "TR_x" if that file exists.
				if (lastTrack.endsWith("_vehicle") || lastTrack.endsWith("_overspeed")){
					lastTrack=lastTrack.replace("_vehicle","").replace("_overspeed","");
					if (GpxRoutines.trackExists(lastTrack)) {
						trackNames.add(lastTrack);
					}
				}
				if (!trackNames.isEmpty()) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
					alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
					String mess="Do you want to delete the latest track ";
					mess+=trackNames.get(0);
					if (trackNames.size()>1){
						mess+=" And "+trackNames.get(1);
					}
					mess+="?";
					alertDialog.setMessage(mess);
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
						dialog.cancel();
						completeQuit();
					});
					alertDialog.setPositiveButton(getString(R.string.yes),
							(dialog, which) -> {
								for (String trackName:trackNames) {
									// With a stored tree URI the file is found and deleted through
									// the document provider; otherwise it is deleted through the
									// plain tracks path. The cache entry is removed in both cases.
									Uri trackDirUri = AppPreferences.trackDirUri();
									if (trackDirUri != null) {
										Uri toUri = UriRoutines.findFile(trackDirUri, "", trackName + ".gpx");
										if (toUri != null) {
											UriRoutines.deleteDocument(toUri);
										}
									} else {
										File trackFile = new File(AppPreferences.trackDir() + "/" + trackName + ".gpx");
										if (trackFile.exists()) {
											try {
												trackFile.delete();
											} catch (Exception ignored) {
											}
										}
									}
									TrackFileInfo trackFileInfo = trackCacheDbAdapter.getTrackInfo(trackName);
									if (trackFileInfo != null) {
										trackCacheDbAdapter.deleteCacheEntry(trackFileInfo.trackName, trackFileInfo.fileName);
									}
								}
								completeQuit();
							});
					aDialog = alertDialog.create();
					aDialog.setCanceledOnTouchOutside(false);
					aDialog.show();
				} else {
					completeQuit();
				}
			} else {
				completeQuit();
			}
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
			alertDialog.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
			alertDialog.setMessage("Do you really want to stop?");
			alertDialog.setCancelable(false);
			alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
			alertDialog.setPositiveButton(getString(R.string.yes),
					(dialog, which) -> {
						stopTracklogService();
						if (MainActivity.viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==0) {
							MainActivity.viewPager2Adapter.trackFragment.showServiceProgressInfo();
							MainActivity.viewPager2Adapter.trackFragment.setButtons();
						}
						// stopTracklogService has just stored the stopped track's name, and that
						// single track is handed to the build task.
						if (!AppPreferences.lastTrackCreated().isEmpty()) {
							handler.post(refreshLatestTrack);
						}
						dialog.cancel();
					});
			aDialog = alertDialog.create();
			aDialog.setCanceledOnTouchOutside(false);
			aDialog.show();
			// If unanswered, the question is dismissed after 5000 ms, and the timer cancels itself
			// so its thread ends.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					aDialog.dismiss(); // close the dialog
					t.cancel(); // stop the timer thread
				}
			}, 5000); // after 5 seconds
		}
	}

	/**
	 * Clears the live track name, start date and service track name, stops any recording with its
	 * helper services, resets the service's variables and closes the app.
	 */
	private void completeQuit(){
		AppPreferences.setLiveTrackName("");
		TracklogService.setLiveTrackStartDate(null);
		TracklogService.setTrackName("");
		stopTracklogService();
		TracklogService.clearVariables();
		closeApp();
	}

	/**
	 * Returns at once if tracking is already running. On Android 8 and later the service is
	 * started and bound; once bound, the listener is set and the service is promoted with
	 * startForegroundService. Older versions only start it. In both cases movement tracking starts
	 * and the tracks fragment updates its buttons.
	 */
	public void startTracklogService(){
		if (TracklogService.isRunning) return;
		Intent intent = new Intent(this, TracklogService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			tracklogServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					TracklogService.LocalBinder binder = (TracklogService.LocalBinder) service;
					tracklogService = binder.getService();
					tracklogServiceIsBound = true;
					tracklogService.setListener(new TracklogService.DataUpdateListener() {
						@Override
						public void onGpxUpdated(int data) {
							// The map is redrawn only when fragment 3 is visible and shows the
							// track being recorded.
							if (MainActivity.viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==3){
								if (!AppPreferences.selectedTrackName().isEmpty()) {
									if (AppPreferences.selectedTrackName().equals(TracklogService.trackFile().trackName)) {
										refreshMapsFragment();
									}
								}
							}
						}

						@Override
						public void onProgressUpdated(ProgressInfo progressInfo) {
							if (viewPager2Adapter.getFragmentNumber(viewPager2.getCurrentItem())==0)
								viewPager2Adapter.trackFragment.showProgressInfo(progressInfo);
						}

						@Override
						public void onStatusInfoUpdated(TracklogService.StatusInfo statusInfo) {
						}

						@Override
						public void onMovementUpdated(int data) {
						}
					});
					ContextCompat.startForegroundService(BaseApplication.getAppContext(), intent);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			startService(intent);
			// BIND_IMPORTANT raises the bound service's importance to match this activity while
			// the binding lasts.
			bindService(intent, tracklogServiceConnection, Context.BIND_IMPORTANT);
		} else {
			startService(intent);
		}
		startMovementTracking();
		viewPager2Adapter.trackFragment.setButtons();
	}

	/**
	 * Uses the same start, bind and promote sequence as startTracklogService. Each motion event
	 * shows a dialog naming the event.
	 */
	public void startSensorService(){
		Intent intent = new Intent(this, SensorService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			sensorServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
					sensorService = binder.getService();
					sensorServiceIsBound = true;
					sensorService.setListener(new SensorService.DataUpdateListener() {
						@Override
						public void onStationaryDetected() {
							showDialogOK("Stationary Detected");
						}

						@Override
						public void onMotionDetected() {
							showDialogOK("Motion Detected");
						}

						@Override
						public void onSignificantMotionDetected() {
							showDialogOK("Significant Motion Detected");
						}

						@Override
						public void onStepDetected() {
							showDialogOK("Step Detected");
						}
					});
					ContextCompat.startForegroundService(BaseApplication.getAppContext(), intent);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			startService(intent);
			bindService(intent, sensorServiceConnection, Context.BIND_IMPORTANT);
		} else {
			startService(intent);
		}
	}
	
	/**
	 * Acts only while tracking runs. It clears the cached notification values and sends another
	 * start intent, which the running service handles as a new start command rather than being
	 * created again.
	 */
	public void refreshTracklogService(){
		if (TracklogService.isRunning) {
			TracklogService.latestNotificationText =null;
			TracklogService.latestNotificationDate =null;
			Intent intent = new Intent(this, TracklogService.class);
			startService(intent);
		}
	}

	/**
	 * Only sets the static flag; no pause time is recorded here.
	 */
	public void pauseTracklogService() {
		TracklogService.isPaused=true;
	}

	public void resumeTracklogService(){
		TracklogService.isPaused=false;
	}

	/**
	 * Order matters here: helper services stop first, the running flag clears before unbinding and
	 * stopping, and the track name is saved as lastTrackCreated before it is blanked at the end.
	 */
	public void stopTracklogService() {
		if (TracklogService.isRunning){
			stopSensorService();
			stopMovementTracking();
			TracklogService.isRunning =false;
			String trackName= TracklogService.trackName();
			AppPreferences.setLastTrackCreated(trackName);
			if (tracklogServiceIsBound && tracklogService!=null){
				tracklogService.removeListener();
				unbindService(tracklogServiceConnection);
				tracklogServiceIsBound=false;
			}
			stopService(new Intent(this, TracklogService.class));

			//--- Add any pause still in progress to the total paused time, and store it in the track
			if (AppPreferences.trackPauseTime()!=0){
				// A pause still running at stop time is added to the total: 600000 ms already
				// paused plus a pause that began 120000 ms ago gives 720000. A total above 0 is
				// written into the track's file.
				AppPreferences.setTrackPausedMillis(AppPreferences.trackPausedMillis()+(new Date().getTime()-AppPreferences.trackPauseTime()));
			}
			if (AppPreferences.trackPausedMillis()>0) {
				TrackInfo track= GpxRoutines.readGpxTrackFile(TracklogService.getTrackFileInfo(trackName));
				if (track!=null) {
					track.setPauseMillis(AppPreferences.trackPausedMillis());
					GpxRoutines.writeTrack(track);
				}
			}
			TracklogService.setTrackName("");
			TracklogService.cancelNotification();
		}
	}

	/**
	 * Stops the service whether or not it was bound, so this also covers the path below Android 8,
	 * which only starts it.
	 */
	public void stopSensorService() {
		if (sensorServiceIsBound && sensorService!=null){
			sensorService.removeListener();
			unbindService(sensorServiceConnection);
			sensorServiceIsBound=false;
		}
		stopService(new Intent(this, SensorService.class));
	}

	@Override
	public void onMapLoaded() {

	}

	/**
	 * Moves the camera to the position at the zoom stored in preferences.
	 */
	@Override
	public void onMapReady(@NonNull GoogleMap map) {
		// currentLoc is set by refreshMapsFragment before this callback is requested. The 0.5/0.5
		// anchor centres the crosshair on the position. The crosshair of the previous update is
		// removed first.
		LatLng mapPoint=new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
		if (crosshairMarker!=null) crosshairMarker.remove();
		crosshairMarker=map.addMarker(new MarkerOptions()
				.position(mapPoint)
				.anchor(0.5f,0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.crosshair_active)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPoint , AppPreferences.googleZoom()));
	}

	/**
	 * Lists tracks from GpxRoutines and replaces element 0 with the prompt entry, whose text the
	 * selection listener compares against in order to skip it. With no tracks, the spinner gets no
	 * adapter.
	 */
	private void popTrackSpinner(){
		if (_trackSpinner==null) return;
		ArrayList<TrackFile> gpxFiles=GpxRoutines.getTrackFiles(null,true, true);
		if (!gpxFiles.isEmpty()) {
			TrackFile dummyFile=new TrackFile(getResources().getString(R.string.pickExistingTrack),"",null);
			//--- ensure first item is as prompt and not actual track
			gpxFiles.set(0,dummyFile);
			TrackFile[] spinnerValues=new TrackFile[gpxFiles.size()];
			spinnerValues=gpxFiles.toArray(spinnerValues);
			ArrayAdapter<TrackFile> gpxAdapter = new SpinnerAdapterWithLiveCircle(getBaseContext(),R.layout.spinner_item_opened, spinnerValues);
			_trackSpinner.setAdapter(gpxAdapter);
		}
	}

	/**
	 * Reads the system power manager's current battery saver state.
	 */
	public static boolean powerSavingMode() {
		PowerManager powerManager = (PowerManager) BaseApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
		return powerManager.isPowerSaveMode();
	}

	/**
	 * True when this package is exempt from battery optimisation, which runButtonClick requires
	 * before tracking.
	 */
	public static boolean ignoringBatteryOptimisations(){
		String PACKAGE_NAME = BaseApplication.getAppContext().getPackageName();
		PowerManager pm = (PowerManager) BaseApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
		return pm.isIgnoringBatteryOptimizations(PACKAGE_NAME);
	}

	/**
	 * Passes both the stored URI and the path. Callers treat 2 as usable, and -1 on Android 11+ as
	 * a case for the all-files access request.
	 */
	public int CheckTrackPath(){
		String trackDir = AppPreferences.trackDir();
		Uri trackDirUri=AppPreferences.trackDirUri();
		return FileUtilities.fileAccessType(trackDirUri, trackDir);
	}

	/**
	 * Maps are checked by path only, with a null URI, and callers accept 1 or 2.
	 */
	public int CheckMapPath(){
		String mapsDir = AppPreferences.mapsDir();
		return FileUtilities.fileAccessType(null, mapsDir);
	}

	/**
	 * All three overloads end in the same non-cancellable dialog titled with the app name. It is
	 * not stored in aDialog, so dismissAlertDialog does not close it.
	 */
	public void showDialogOK(int resId){
		showDialogOK(getString(resId));
	}
	public void showDialogOK(String message){
		showDialogOK(new SpannableString(getString(R.string.app_name)), new SpannableString(message));
	}
	public void showDialogOK(SpannableString title, SpannableString message){
		SpannableString colouredTitle = GlobalRoutines.setTextColour(title, 0, ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null));
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));

		alertDialog.setTitle(colouredTitle);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
		});
		AlertDialog dlg = alertDialog.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * Returns false unless isXiaomi passes. After that it returns true if any of four system
	 * screens resolves, trying them in order and stopping at the first match.
	 */
	public static boolean isMIUI(Context ctx) {
		if (!isXiaomi()){
			return false;
		}
		return isIntentResolved(ctx, new Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT))
				|| isIntentResolved(ctx, new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")))
				|| isIntentResolved(ctx, new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").addCategory(Intent.CATEGORY_DEFAULT))
				|| isIntentResolved(ctx, new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings")));
	}

	@SuppressWarnings("deprecation")
	private static boolean isIntentResolved(Context ctx, Intent intent) {
		PackageManager pm=ctx.getPackageManager();
		// From Android 13, resolveActivity takes a ResolveInfoFlags object; earlier versions take
		// the int flag directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return intent != null && pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)) != null;
		} else {
			return intent != null && pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
		}
	}
	public static boolean isXiaomi() {
		return Build.BRAND != null && Build.BRAND.equalsIgnoreCase("xiaomi");
	}

	/**
	 * OK closes the dialog. The negative button opens a second dialog showing the formatted change
	 * log.
	 */
	public void showDialogWithLinks(Spanned value){
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom))
				.setTitle(GlobalRoutines.setTextColour(getString(R.string.app_name), 0,ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null), 1.2f))
				.setMessage(value)
				.setPositiveButton(GlobalRoutines.setTextColour(getString(R.string.ok), 0,ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)), null)
				.setNegativeButton(GlobalRoutines.setTextColour(getString(R.string.whats_new), 0,ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null)), (dialog, id) -> {
					final Spanned[] message = new Spanned[1];
					SpannableStringBuilder builder = new SpannableStringBuilder();
					builder.append(GlobalRoutines.setTextColour(getString(R.string.whats_new), 0,ResourcesCompat.getColor(BaseApplication.resources(),R.color.colorAccent, null), 1.2f));

					//--- Format whats new text
					message[0] = formatChangelog();
					AlertDialog alertDialog2 = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom))
							.setTitle(builder)
							.setMessage(message[0])
							.setPositiveButton(R.string.ok, null)
							.create();

					// Text size and title colour are set in the show listener, because the
					// dialog's views exist only once it is shown.
					alertDialog2.setOnShowListener(dialog2 -> {
						TextView message1 = alertDialog2.findViewById(android.R.id.message);
						if (message1!=null){
							message1.setTextSize(13);
						}
						TextView title=alertDialog2.findViewById(android.R.id.title);
						if (title!=null){
							title.setTextColor(ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null));
						}
					});

					alertDialog2.setCanceledOnTouchOutside(false);
					alertDialog2.show();
				})
				.create();
		alertDialog.setCanceledOnTouchOutside(false);
		// After show the message view exists, so it gets LinkMovementMethod and the linkified
		// address becomes tappable. requireNonNull throws if the view is absent.
		alertDialog.show();
		((TextView) Objects.requireNonNull(alertDialog.findViewById(android.R.id.message)))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * With activity transitions on, the pause totals reset to 0 and the latest transition is set
	 * to -1, and on Android 8+ the service is started, bound and then promoted once connected.
	 * With them off, the marker is set to -9999 and no service starts.
	 */
	public void startMovementTracking(){
		if (AppPreferences.useActivityTransition()) {
			AppPreferences.setTrackPausedMillis(0);
			AppPreferences.setTrackPauseTime(0);
			AppPreferences.setLatestActivityTransition(-1);
			Intent intent = new Intent(this, ActivityTransitionService.class);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				activityTransitionServiceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						ContextCompat.startForegroundService(BaseApplication.getAppContext(), intent);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				};
				startService(intent);
				bindService(intent, activityTransitionServiceConnection, Context.BIND_IMPORTANT);
			} else {
				startService(intent);
			}
		} else {
			AppPreferences.setLatestActivityTransition(-9999);
		}
	}

	/**
	 * Stops and unbinds the service, then sets the transition marker to -1 or -9999, following the
	 * same setting that startMovementTracking uses.
	 */
	public void stopMovementTracking() {
		Intent intent = new Intent(this, ActivityTransitionService.class);
		stopService(intent);
		if (activityTransitionServiceConnection != null) {
			unbindService(activityTransitionServiceConnection);
			activityTransitionServiceConnection = null;
		}
		if (AppPreferences.useActivityTransition()) {
			AppPreferences.setLatestActivityTransition(-1);
		} else {
			AppPreferences.setLatestActivityTransition(-9999);
		}
	}

	/**
	 * Walks changeLog two entries at a time. A non-empty heading is coloured and followed by a
	 * space, while an empty one adds only the text, so ("", "Allow...") gives a line without a
	 * heading under the previous version. The array must keep an even length for the i+1 read.
	 */
	private SpannableStringBuilder formatChangelog(){
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i=0;i<changeLog.length;i+=2){
			if (!changeLog[i].isEmpty()) {
				builder.append(GlobalRoutines.setTextColour(changeLog[i], 0, ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null), 1.1f));
				builder.append(" ");
			}
			builder.append(changeLog[i+1]);
			builder.append("\n");
		}
		return builder;
	}

	/**
	 * Static so that each new toast cancels the previous one, which makes quick messages replace
	 * each other rather than queue. Toasts are built on the application context, and any failure
	 * is ignored.
	 */
	public static Toast toast=null;
	public static void showToast(String message){
		showToast(message, Toast.LENGTH_SHORT);
	}

	public static void showToast(String message, int displayLength){
		try {
			if (toast!=null) toast.cancel();
			toast=Toast.makeText(BaseApplication.getAppContext(), message, displayLength);
			toast.show();
		} catch (Exception ignored){}
	}
}
