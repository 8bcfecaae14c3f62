/*
 * Shows a live status page of GPS position, height, speed, accuracy, satellite counts and a
 * battery forecast, and lets the user share the position as a GPX waypoint. onResume calls
 * gotFocus, which registers this fragment for GPS updates and a GNSS status callback and seeds the
 * display from the last known fix; onPause removes both through stopListener. Each new fix is
 * stored in currentLocation by onLocationChanged, and showGpsInfo redraws every field from it. The
 * click handlers flip the shared MainActivity format flags or the stored unit preferences and then
 * call showGpsInfo again. The geoid table is read once and held statically for every instance.
 */
package brabenix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.util.Date;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.globalRoutines.geoidCorrection;
import brabenix.gpxRoutines.GpxRoutines;
import brabenix.osRoutines.LatLng;
import brabenix.osRoutines.MGRSRef;
import brabenix.osRoutines.OSRef;
import brabenix.osRoutines.UTMRef;
import brabenix.qct.helpers.Distance;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * The fragment itself is the LocationListener passed to requestLocationUpdates, and the same
 * instance is later passed to removeUpdates.
 */
public class InfoFragment extends Fragment implements LocationListener {

  /// member variables ////////////////////////////////////////////////////////////////////////
  MainActivity mainActivity;                  // activity

  /**
   * These are bound in onCreateView; showBatteryInfo checks the battery views for null before it
   * uses them.
   */
  TextView locationLabel;         // textviews
  TextView altitudeLabel;
  TextView osLabel;
  TextView location1Text, location2Text, location3Text;
  TextView satellite2Heading;
  TextView satellite1Text, satellite2Text, satellite3Text;
  TextView batteryDeadLabel;
  TextView battery1Text, battery2Text, battery3Text;

  // location stuff
  private static final long MIN_TIME_BW_UPDATES = 1000;         // min time between updates. (Milliseconds rec'd by gps)
  /**
   * Zero means updates are driven by time alone, at the one-second interval above, even while the
   * device stands still.
   */
  private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;  // min distance for update (metres)
  protected LocationManager locationManager;  // gps manager class
  /**
   * Static so that stopListener can unregister whichever callback getLocation last created; each
   * call to getLocation replaces it.
   */
  private static GnssStatus.Callback gnssStatusCallBack;
  Location currentLocation =null;                              //current location
  /**
   * Written by the GNSS status callback and shown by showSatelliteInfo as the fix count over this
   * count, e.g. 7/12.
   */
  int satelliteCount;                         //number of satellites
  int satelliteFixCount;                      //number of effective satellites
  /**
   * Compared with the value from the elevation lookup, and, cast to long (-9999), with the OS
   * easting and northing to detect missing data.
   */
  private static final double noData = -9999.0;   // lidar data set to this value if not applicable
  private FloatingActionButton shareFab;      // share fab button

  /**
   * Static so the table is read only once per process and reused by later instances of the
   * fragment.
   */
  private static geoidCorrection m_GeoidTable;  // allocate class for storing geoid correction table



  public InfoFragment() {
    // Required empty public constructor
  }


  /**
   * onCreateView
   * @param inflater - LayoutInflater
   * @param container - ViewGroup
   * @param savedInstanceState - Bundle
   * @return view
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    //get access to parent activity
    mainActivity = (MainActivity) requireActivity();

    // inflate this fragment
    View rootView = inflater.inflate(R.layout.fragment_info, container, false);

    // handle goto button
    Button gotoButton = rootView.findViewById(R.id.gotoButton);

    // handle lower margins on layouts with device insets if insets not null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Android 10 and above, the bottom inset is used only once MainActivity has set it, to
      // lift the goto button clear of the bottom edge.
      if (MainActivity.insets != null) {

        //handle Goto button
        if(gotoButton != null ) {
          ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) gotoButton.getLayoutParams();
          // Adds the inset to the button's existing bottom margin from the layout, e.g. a 16 px
          // margin and a 48 px inset become 64 px.
          marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin + MainActivity.insets.bottom);
          gotoButton.setLayoutParams(marginLayoutParams);
        }
      }
    }


    // identify textviews
    locationLabel = rootView.findViewById(R.id.locationLabel);
    altitudeLabel = rootView.findViewById(R.id.altitudeLabel);
    osLabel = rootView.findViewById(R.id.OsLabel);
    location1Text = rootView.findViewById(R.id.location1Text);
    location2Text = rootView.findViewById(R.id.location2Text);
    location3Text = rootView.findViewById(R.id.location3Text);
    satellite2Heading = rootView.findViewById(R.id.satellite2Heading);
    satellite1Text = rootView.findViewById(R.id.satellite1Text);
    satellite2Text = rootView.findViewById(R.id.satellite2Text);
    satellite3Text = rootView.findViewById(R.id.satellite3Text);
    batteryDeadLabel = rootView.findViewById(R.id.batteryDeadLabel);
    battery1Text = rootView.findViewById(R.id.battery1Text);
    battery2Text = rootView.findViewById(R.id.battery2Text);
    battery3Text = rootView.findViewById(R.id.battery3Text);

    // add onClick
    location1Text.setOnClickListener(this::locationClick);
    // Tapping the location, grid, height or speed field cycles its format or units, and each
    // handler ends by redrawing through showGpsInfo.
    location3Text.setOnClickListener(this::osGridClick);
    location2Text.setOnClickListener(this::heightClick);
    satellite2Text.setOnClickListener(this::distanceClick);
    // Opens a separate app by its package name; any exception from looking it up or starting it is
    // swallowed, so the tap then has no visible effect.
    gotoButton.setOnClickListener((clickedView) -> {
      try {
        PackageManager packageManager = mainActivity.getPackageManager();
        if (packageManager != null) {
          Intent mmTracker = packageManager.getLaunchIntentForPackage("com.norvatec");
          startActivity(mmTracker);
        }
      } catch (Exception ignore) {
      }
    });

    // read in geoid correction table (if not already read in)
    if (m_GeoidTable == null) {
      // Built with the application context, so the static table is tied to the application rather
      // than to one activity.
      m_GeoidTable = new geoidCorrection(BaseApplication.getAppContext());
    }

    // instantiate share fab
    shareFab = rootView.findViewById(R.id.shareFab);
    // With no fix the tap is ignored; setShareIcon also hides the button in that case.
    shareFab.setOnClickListener((view) -> {
      if (currentLocation == null)
        return;

      // set message
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity, R.style.AlertDialogCustom));
      alertDialog.setTitle(GlobalRoutines.setTextColour("Your Current Position...", ResourcesCompat.getColor(BaseApplication.resources(), R.color.colorAccent, null)));
      alertDialog.setMessage(R.string.sharePosition);
      alertDialog.setCancelable(false);
      // On yes, the position is written to a temporary GPX waypoint file, and its URI is offered
      // through the system chooser to any app that accepts a send of that type.
      alertDialog.setPositiveButton(getString(R.string.yes),
          (dialog, which) -> {

            // create intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            // write the current position to a temporary waypoint file and get its uri
            Uri fileUri = GpxRoutines.writeTempWaypoint("MyLocation", currentLocation.getLatitude(), currentLocation.getLongitude());

            // sharing a file is better done by passing a URI than passing a file itself to the sendIntent.
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Grants the receiving app read access to the URI; without it that app could not open
            // the file.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("application/gpx+xml");
            startActivity(Intent.createChooser(sendIntent, null));
          });
      alertDialog.setNegativeButton(getString(R.string.no),
          (dialog, which) -> {
          });

      // show dialog
      AlertDialog dlg = alertDialog.create();
      // Together with setCancelable(false), the dialog can be closed only with yes or no.
      dlg.setCanceledOnTouchOutside(false);
      dlg.show();

    });

    return rootView;
  }


  /**
   * on start
   */
  @Override
  public void onStart() {
    super.onStart();
  }


  /**
   * on pause
   */
  @Override
  public void onPause() {
    super.onPause();
    // Stopping the listener here pairs with the registration made on resume, so no GPS updates
    // arrive while the fragment is paused.
    lostFocus();
  }


  /**
   * on resume
   */
  @Override
  public void onResume() {
    super.onResume();
    gotFocus();
  }


  /**
   * gotFocus
   */
  private void gotFocus() {
    mainActivity = (MainActivity) requireActivity();
    showBatteryInfo();
    mainActivity.showRelevantButtons(Constants.FRAGMENT_INFO);

    // get current location
    currentLocation = getLocation();
    showGpsInfo();

    // set visibility of 'share' icon
    setShareIcon();

  }


  /**
   * lostFocus
   */
  public void lostFocus() {
    stopListener();
  }


  /**
   * onLocationChanged
   * @param location - new location
   */
  @Override
  public void onLocationChanged(Location location) {
    // Called by the location manager about once a second; the new fix replaces the old one and all
    // location fields are redrawn.
    currentLocation = location;
    showGpsInfo();

    // set visibility of 'share' icon
    setShareIcon();
  }

  /**
   * onStatusChanged
   * @param provider - String
   * @param status - int
   * @param extras - Bundle
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}


  /**
   * get current Location
   * @return android Location
   */
  private Location getLocation() {
    // Reset so that counts from an earlier session are not reused before the first GNSS status
    // arrives.
    satelliteCount = 0;
    satelliteFixCount = 0;
    try {
      locationManager = (LocationManager) (BaseApplication.getAppContext()).getSystemService(Context.LOCATION_SERVICE);

      // Asks the GPS provider only; if this throws, for example without location permission, the
      // catch below returns null.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

      gnssStatusCallBack = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
          super.onSatelliteStatusChanged(status);

          // get number of satellites
          satelliteCount = status.getSatelliteCount();

          // sort out used in fix count
          satelliteFixCount = 0;
          try {
            // Counts the satellites reported as used in the current fix; an exception ends the
            // count with what has been tallied so far.
            for (int l = 0; l <= status.getSatelliteCount(); ++l) {
              if (status.usedInFix(l)) {
                satelliteFixCount = satelliteFixCount + 1;
              }
            }
          } catch (Exception ignore) {
          }
          // Only the satellite text is refreshed here; the position fields wait for the next
          // location update.
          showSatelliteInfo();
        }
      };
      locationManager.registerGnssStatusCallback(gnssStatusCallBack);

      //get last known location
      if (locationManager != null) {
        // Returns the cached last fix, which may be old, or null if GPS has not yet produced one.
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
    } catch (Exception ignore) {}

    // return null if have failed for any reason
    return null;
  }


  /**
   * stop location updates
   */
  public void stopListener() {
    // Acts only once getLocation has obtained the location manager, and removes both the GNSS
    // callback and this fragment as listener.
    if (locationManager != null)
    {locationManager.unregisterGnssStatusCallback(gnssStatusCallBack);
      locationManager.removeUpdates(InfoFragment.this);
    }
  }


  /**
   * show current gps info
   */
  private void showGpsInfo() {

    // Returns early until onCreateView has set mainActivity; with no fix nothing is redrawn, so
    // the fields keep their previous text.
    if (mainActivity == null) return;
    if (currentLocation != null) {

      // get geoid correction height
      double osgmHeight = m_GeoidTable.Compensate(currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude());
      Distance elevation = new Distance(osgmHeight);

      // show location (line)
      location1Text.setText(GlobalRoutines.setTextSize(locationInfo(currentLocation), 0, .75f));

      // show altitude
      SpannableStringBuilder heightX = new SpannableStringBuilder("");

      // set up decimal format
      DecimalFormat eleFormat = new DecimalFormat("+###0;-###0");

      // create elevation info
      if (currentLocation.hasAltitude()) {
        // Height is shown only when the fix carries an altitude, otherwise the field is set to
        // empty text. The format gives a sign and whole units, e.g. 123.4 m shows as +123 and -5.6
        // m as -6.
        String lidar;
         // Looks up a ground elevation for the same point from the activity's elevation data; when
         // it equals noData, the smaller bracketed Lidar line is left out.
         double eleLidar = mainActivity.elevations.getElevation(currentLocation.getLatitude(), currentLocation.getLongitude());
        Distance  lidarElevation = new Distance(eleLidar);
        boolean metricHeightUnits;
        metricHeightUnits = AppPreferences.metricHeightUnits();

        if (!metricHeightUnits) {
          altitudeLabel.setText(GlobalRoutines.toggleInfo(R.string.altitude, 2, 1));
          heightX.append(eleFormat.format(elevation.feet.value));
          heightX.append(" ft");
          if (eleLidar != noData) {
            lidar = "\n(Lidar " + eleFormat.format(lidarElevation.feet.value) + " ft)";
            heightX.append(GlobalRoutines.setTextSize(lidar, 0, .75f));
          }
        } else {
          altitudeLabel.setText(GlobalRoutines.toggleInfo(R.string.altitude, 2, 2));
          heightX.append(eleFormat.format(elevation.metres.value));
          heightX.append(" m");
          if (eleLidar != noData) {
            lidar = "\n(Lidar " + eleFormat.format(lidarElevation.metres.value) + " m)";
            heightX.append(GlobalRoutines.setTextSize(lidar, 0, .75f));
          }
        }
      }
      location2Text.setText(heightX);

      // show os grid
      if (!MainActivity.showOsGrid) {
        osLabel.setText(GlobalRoutines.toggleInfo(R.string.eastNorth, 2, 1));
      }
      else {
        osLabel.setText(GlobalRoutines.toggleInfo(R.string.gridRef, 2, 2));
      }
      location3Text.setText(osGridInfo(currentLocation));

      //speed
      double speed = 0.0;
      // Location speed is in metres per second, and 0 is used when the fix has none; it is
      // multiplied by 2.237 for mph or 3.6 for km/h, e.g. 5 m/s shows as about 11 mph or 18 km/h.
      if (currentLocation.hasSpeed()) {
        speed = currentLocation.getSpeed();
      }
      boolean metricDistanceUnits;
      metricDistanceUnits = AppPreferences.metricDistanceUnits();
      if (!metricDistanceUnits) {
        speed *= 2.237;
        satellite2Heading.setText(GlobalRoutines.toggleInfo(R.string.speed, 2, 1));
        satellite2Text.setText(mainActivity.getString(R.string.show_mph, GlobalRoutines.twoSigDigits.format(speed)));
      } else {
        speed *= 3.6;
        satellite2Heading.setText(GlobalRoutines.toggleInfo(R.string.speed, 2, 2));
        satellite2Text.setText(mainActivity.getString(R.string.show_kph, GlobalRoutines.twoSigDigits.format(speed)));
      }
      //accuracy
      satellite3Text.setText(mainActivity.getString(R.string.show_metres, GlobalRoutines.twoSigDigits.format(currentLocation.getAccuracy())));
    }
  }


  /**
   * locationInfo differs depending on the value of MainActivity.locFormat
   * Decimal, DM, UTM, MGRS; any other value shows degrees, minutes, seconds
   * @param loc - android location
   * @return location info as String
   */
  private String locationInfo(Location loc) {
    // Each branch builds two lines of text and also sets locationLabel, so callers get the
    // matching heading as a side effect; a null location returns the not-available text without
    // touching the label.
    if (loc != null) {
      String line1;
      String line2;
      switch(MainActivity.locFormat) {
        case "Decimal":
          line1 = GlobalRoutines.fiveSigDigits.format(loc.getLatitude());
          line2 = GlobalRoutines.fiveSigDigits.format(loc.getLongitude());
          locationLabel.setText(GlobalRoutines.toggleInfo(R.string.location, 5, 1));
          break;
        case "DMS":
          LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
          line1 = ll.decimalToDMS(loc.getLatitude(), true);
          line2 = ll.decimalToDMS(loc.getLongitude(), false);
          locationLabel.setText(GlobalRoutines.toggleInfo(R.string.location,  5, 2));
          break;
        case "DM":
          ll = new LatLng(loc.getLatitude(),loc.getLongitude());
          line1 = ll.decimalToDM(loc.getLatitude(), true);
          line2 = ll.decimalToDM(loc.getLongitude(),false);
          locationLabel.setText(GlobalRoutines.toggleInfo(R.string.location, 5, 3));
          break;
        case "UTM":
          ll = new LatLng(loc.getLatitude(),loc.getLongitude());
          UTMRef utmRef = ll.toUTMRef();
          line1 = GlobalRoutines.zeroSigDigits.format(utmRef.getEasting());
          line2 = GlobalRoutines.zeroSigDigits.format(utmRef.getNorthing());
          // The zone number comes from UTMRef, while the hemisphere letter is derived here from
          // the latitude's sign, so a latitude of exactly zero counts as north.
          String hemisphere="N";
          if(loc.getLatitude()<0.00)
            hemisphere="S";
          locationLabel.setText(GlobalRoutines.toggleInfo("UTM " + utmRef.getLngZone() + " " + hemisphere,  5, 4));
          break;
        case "MGRS":
          ll = new LatLng(loc.getLatitude(),loc.getLongitude());
          utmRef = ll.toUTMRef();
          MGRSRef mgrsRef = new MGRSRef(utmRef);
          // The first line joins the easting and northing IDs; the second zero-pads each number to
          // five digits, one per line, e.g. 1234 becomes 01234.
          line1 = String.valueOf(mgrsRef.getEastingID()) + mgrsRef.getNorthingID();
          line2 = String.format(java.util.Locale.UK, "%05d\n%05d", mgrsRef.getEasting(), mgrsRef.getNorthing());
          locationLabel.setText(GlobalRoutines.toggleInfo("MGRS " + mgrsRef.getUtmZoneNumber() + mgrsRef.getUtmZoneChar(),  5, 5));
          break;
        // An unrecognised format is shown as DMS, while locationClick turns such a value into
        // Decimal on the next tap.
        default:
          ll = new LatLng(loc.getLatitude(), loc.getLongitude());
          line1 = ll.decimalToDMS(loc.getLatitude(), true);
          line2 = ll.decimalToDMS(loc.getLongitude(), false);
          locationLabel.setText(GlobalRoutines.toggleInfo(R.string.location,  5, 2));
          break;
      }
      return line1 + "\n" + line2;

    } else
      return mainActivity.getString(R.string.notAvailable);
  }


  /**
   * osGridInfo differs depending on the value of MainActivity.showOsGrid
   * @param loc - android location
   * @return - location info as String
   */
  private String osGridInfo(Location loc) {
    if (loc != null) {
      LatLng ll = new LatLng(loc.getLatitude(),loc.getLongitude());
      // The result is not assigned, so this call works on ll itself before toOSRef reads it.
      ll.toOSGB36();
      OSRef osRef = ll.toOSRef();
      String osGridRef = osRef.toTenFigureString();
      long easting = (long) osRef.getEasting();
      long northing = (long) osRef.getNorthing();
      if(MainActivity.showOsGrid) {
        // Splits the ten-figure reference into letters, easting and northing, e.g. SU1234567890
        // becomes SU 12345 67890; the substrings need twelve characters.
        if (!osGridRef.isEmpty()) {        // if gps found a location check easting and northing
          return osGridRef.substring(0, 2) + " " + osGridRef.substring(2, 7) + " " + osGridRef.substring(7, 12);
        }
      }
      else
      {
        // Easting and northing are shown as whole numbers, one per line, unless either equals
        // noData; in that case control falls through to the not-available text.
        if(easting != (long)noData && northing != (long)noData)
        {
          return easting + "\n" + northing;
        }
      }
    }

    // can't find location
    return mainActivity.getString(R.string.notAvailable);
  }


  /**
   * show info on current satellites
   */
  private void showSatelliteInfo() {
    satellite1Text.setText(satelliteFixCount + "/" + satelliteCount);
  }


  /**
   * osGridClick
   * @param view - view clicked
   */
  public void osGridClick(View view) {
    // The flag is static on MainActivity, so the chosen grid display carries over to other
    // instances of the fragment.
    if(MainActivity.showOsGrid) {
      MainActivity.showOsGrid = false;
      osLabel.setText(GlobalRoutines.toggleInfo(R.string.eastNorth, 2, 1));
    }
    else {
      MainActivity.showOsGrid = true;
      osLabel.setText(GlobalRoutines.toggleInfo(R.string.gridRef, 2, 2));
    }
    showGpsInfo();
  }


  /**
   * showBatteryInfo - show battery information on screen
   */
  public void showBatteryInfo() {

    // Returns until all four battery views have been bound from the layout.
    if(battery1Text==null || battery2Text==null || battery3Text==null || batteryDeadLabel == null )
      return;

    // get battery info
    int startLevel = AppPreferences.batteryStartLevel();
    int currentLevel = AppPreferences.currentBatteryLevel();
    int currentVoltage = AppPreferences.currentBatteryVoltage();
    int currentTemp = AppPreferences.currentBatteryTemp();
    Date startTime = AppPreferences.batteryStartTime();
    String batteryStatus = AppPreferences.currentBatteryStatus();

    // note on first run we set these from the current values
    if (startLevel == 0) {
      startLevel = currentLevel;
      AppPreferences.setBatteryStartLevel(currentLevel);
    }
    if (startTime.getTime() == 0L) {
      startTime = new Date();
      AppPreferences.setBatteryStartTime(startTime);
    }

    // battery level
    SpannableStringBuilder batteryString = new SpannableStringBuilder(currentLevel + "%" + "\n");
    // Only the exact status text Charging is treated as charging; any other status shows the
    // baseline level and the time it was taken.
    if (batteryStatus.equals("Charging"))
      batteryString.append("Charging");
    else
      batteryString.append(GlobalRoutines.setTextSize("(" + startLevel + "% at " + GlobalRoutines.dayTimeFormat.format(startTime) + ")", 0, .75f));
    battery1Text.setText(batteryString);

      // battery voltage, temp
    battery2Text.setText(mainActivity.getString(R.string.battery_temp, currentTemp, '\u00B0', currentVoltage));

    // battery dead level
    batteryDeadLabel.setText(mainActivity.getString(R.string.battery_level, AppPreferences.minBattery()));

    // battery end time
    int pcUsed = startLevel - currentLevel;
    int pcLeft = currentLevel - AppPreferences.minBattery();
    long startMillis = startTime.getTime();
    long nowMillis = new Date().getTime();
    long spentMillis = nowMillis - startMillis;

    if (batteryStatus.equals("Charging")) {
      battery3Text.setText("");

    } else if (pcUsed == 0 || spentMillis == 0) {
      // With no drop since the baseline, or no elapsed time, there is nothing to project from, so
      // a placeholder is shown instead.
      batteryString = new SpannableStringBuilder();
      batteryString.append(GlobalRoutines.setTextSize("Can't calculate yet", 0, .75f));
      battery3Text.setText(batteryString);

    } else {
      // A linear forecast: the time per percent used, times the percent left above the minimum, is
      // added to now. E.g. 90% to 80% over 2 h gives 12 min per percent; with a 10% minimum, 70%
      // left gives 14 h from now.
      long spentOnePc = spentMillis / pcUsed;
      long spentPcLeft = spentOnePc * pcLeft;
      Date lowTime = new Date(new Date().getTime() + spentPcLeft);
      batteryString = new SpannableStringBuilder();
      batteryString.append(GlobalRoutines.setTextSize(GlobalRoutines.dayTimeFormat.format(lowTime), 0, .75f));
      battery3Text.setText(batteryString);
    }
  }


  /**
   * locationClick
   * @param view view
   */
  public void locationClick(View view) {

    // Cycles Decimal, DMS, DM, UTM, MGRS and back to Decimal; the static field is shared, so the
    // choice outlasts this fragment.
    switch(MainActivity.locFormat) {
      case "Decimal": MainActivity.locFormat = "DMS";
        break;
      case "DMS" : MainActivity.locFormat = "DM";
        break;
      case "DM": MainActivity.locFormat = "UTM";
        break;
      case "UTM": MainActivity.locFormat = "MGRS";
        break;
      default : MainActivity.locFormat = "Decimal";
    }

    // redraw current location coordinates
    showGpsInfo();      // this will also set the label
  }


  /**
   * heightClick
   * @param view - current view
   */
  public void heightClick(View view) {

    // Flips the stored height unit, which showGpsInfo reads back through
    // AppPreferences.metricHeightUnits.
    AppPreferences.toggleHeightUnits();

    // refresh current activity in order to update fields
    showGpsInfo();
  }


  /**
   * distanceClick
   * @param view - current view
   */
  public void distanceClick(View view) {

    // toggle between miles and km
    AppPreferences.toggleDistanceUnits();

    // refresh current activity in order to update fields
    showGpsInfo();
  }


  /**
   * set Visibility for share button
   */
  void setShareIcon() {
    // INVISIBLE rather than GONE, so the button keeps its space in the layout.
    if (shareFab != null) {
      if (currentLocation != null)
        shareFab.setVisibility(View.VISIBLE);
      else
        shareFab.setVisibility(View.INVISIBLE);
    }
  }

}
