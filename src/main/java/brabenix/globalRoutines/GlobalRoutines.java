/*
 * Shared helpers used across the app: formatters, a text log, filename and colour checks, date
 * offsets, activity labels, styled text and a connectivity-gated AGPS refresh. writeLog appends
 * timestamped lines to tracklog.txt in the track directory. It goes through the storage framework
 * when AppPreferences holds a tree Uri and through a plain file path otherwise. The text helpers
 * build SpannableStrings whose spans run from a start index to the end, and toggleInfo combines
 * them into a centred row of markers with one highlighted. updateAgps reads its interval and
 * last-run time from AppPreferences and writes the new time back only after the GPS commands are
 * sent.
 */
package brabenix.globalRoutines;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.tracklog.R;

public class GlobalRoutines {
    /**
     * Shared formatter instances; the date formats use English day and month names whatever the
     * device locale.
     */
    public static final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat currentTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * 0.## drops trailing zeros: 3.14159 gives 3.14, 2.5 gives 2.5 and 2.0 gives 2.
     */
    public static final DecimalFormat twoSigDigits = new DecimalFormat("0.##");
    /**
     * Always five decimal places, e.g. 1.5 gives 1.50000.
     */
    public static final DecimalFormat fiveSigDigits = new DecimalFormat("0.00000");
    /**
     * No decimals, e.g. 2.6 gives 3.
     */
    public static final DecimalFormat zeroSigDigits = new DecimalFormat("0");
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat standardDateFormat = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH);

    /**
     * Appends one line, the time of day and then the message, to tracklog.txt. Failures while
     * opening or writing the log are swallowed.
     */
    public static void writeLog (String logMess) {
        Date fixTime = new Date();
        String timeNow = gmtTimeFormat.format(fixTime);
        Uri trackDirUri = AppPreferences.trackDirUri();
        if (trackDirUri != null) {
            // Can use SAF to write the log
            String logFileName = "tracklog.txt";
            // Reuses an existing log document and creates one only when none is found, so lines
            // accumulate in a single file.
            Uri logUri = UriRoutines.findFile(trackDirUri, logFileName);
            if (logUri == null) {
                logUri = UriRoutines.createFile(trackDirUri, logFileName);
            }
            // Mode "wa" appends, so earlier lines are kept.
            try (OutputStream outputStream = BaseApplication.getAppContext().getContentResolver().openOutputStream(logUri,"wa")) {
                outputStream.write((timeNow + " " + logMess + "\n").getBytes());
                outputStream.flush();
            } catch (Exception ignored) {
                // Logging failures are ignored
            }
        } else {
            // Can use standard file route
            try {
                File sdTargetDirectory = new File(AppPreferences.trackDir());
                // Creates the track directory if needed; FileWriter with append set to true adds
                // to the end of the file.
                sdTargetDirectory.mkdirs();
                String logFile = sdTargetDirectory + "/tracklog.txt";
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.append(timeNow).append(" ").append(logMess).append("\n");

                    writer.flush();
                }
            } catch (Exception e) {
                // Logging failures are ignored
            }
        }
    }

    /**
     * Returns false when s contains any character listed in reservedChars, e.g. track:1 or a/b. It
     * returns true otherwise, including for null, empty or all-whitespace input.
     */
    public static boolean validFileName(String s) {
        String reservedChars = "|\\?*<\":>+[]/'";
        if (s == null || s.trim().isEmpty()) {
            return true;
        } else {
            for (int i = 0; i < reservedChars.length(); i++){
                String oneChar = Character.toString(reservedChars.charAt(i));
                if (s.contains(oneChar)) {
                    // We've got a clash
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * getPackageGids throws NameNotFoundException for a package the PackageManager cannot find,
     * which is reported as not installed.
     */
    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = BaseApplication.getAppContext().getPackageManager();
        try {
            pm.getPackageGids(packagename);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps an exact six-digit upper-case hex string to a colour int, taking plain colours from
     * Color and dark shades from app colour resources. Any other string, including lower-case hex
     * such as 0000ff, gives red. A null string makes the switch throw NullPointerException.
     */
    public static int convertColour(String colourString) {
        int intColour;
        switch (colourString) {
            case "008000":
                intColour = Color.GREEN;
                break;
            case "0000FF":
                intColour = Color.BLUE;
                break;
            case "FFFF00":
                intColour = Color.YELLOW;
                break;
            case "00FFFF":
                intColour = Color.CYAN;
                break;
            case "8C0000":
                intColour = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.DarkRed);
                break;
            case "006400":
                intColour = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.DarkGreen);
                break;
            case "00008B":
                intColour = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.DarkBlue);
                break;
            case "A59272":
                intColour = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.DarkYellow);
                break;
            case "8B008B":
                intColour = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.DarkMagenta);
                break;
            case "008B8B":
                intColour = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.DarkCyan);
                break;
            case "000000":
                intColour = Color.BLACK;
                break;
            case "FFFFFF":
                intColour = Color.WHITE;
                break;
            default:
                intColour = Color.RED;
        }
        return intColour;
    }

    /**
     * Expects "hours:minutes". The minutes take the sign of the hours, so "-03:30" adds -3 hours
     * and -30 minutes. Any other shape returns date unchanged, and non-numeric parts throw
     * NumberFormatException.
     */
    public static Date offsetDate(Date date, String timeZone){
        String[] zone = timeZone.split(":");
        if (zone.length == 2) {
            int hourOffset = Integer.parseInt(zone[0]);
            int minuteOffset = Integer.parseInt(zone[1]);
            // "-00:30" parses its hours as 0, but the leading minus still negates the minutes, so
            // the date moves back 30 minutes; "05:30" moves it forward 5 hours 30 minutes.
            if (zone[0].startsWith("-")) minuteOffset = -minuteOffset;
            Calendar cal = toCalendar(date);
            cal.add(Calendar.HOUR, hourOffset);
            cal.add(Calendar.MINUTE, minuteOffset);
            return cal.getTime();
        } else {
            return date;
        }
    }

    /**
     * Calendar in the default time zone and locale, set to the instant of date.
     */
    private static Calendar toCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Maps an activity code to a label: -1 has a fixed English text, and 0 to 5, 7 and 8 use
     * string resources. Every other code, 6 included, gives an empty string.
     */
    public static String activityTypeDesc(int activityType) {
        String desc = "";
        switch (activityType) {
            case -1:
                desc = "Initialising";
                break;
            case 0:
                desc = BaseApplication.getAppContext().getString(R.string.activity_in_vehicle);
                break;
            case 1:
                desc = BaseApplication.getAppContext().getString(R.string.activity_on_bicycle);
                break;
            case 2:
                desc = BaseApplication.getAppContext().getString(R.string.activity_on_foot);
                break;
            case 3:
                desc = BaseApplication.getAppContext().getString(R.string.activity_still);
                break;
            case 4:
                desc = BaseApplication.getAppContext().getString(R.string.activity_unknown);
                break;
            case 5:
                desc = BaseApplication.getAppContext().getString(R.string.activity_tilting);
                break;
            case 7:
                desc = BaseApplication.getAppContext().getString(R.string.activity_walking);
                break;
            case 8:
                desc = BaseApplication.getAppContext().getString(R.string.activity_running);
                break;
        }
        return desc;
    }

    public static void showToast(String mess) {
        Toast.makeText(BaseApplication.getAppContext(), mess, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the label text, a space, then count ✦ markers numbered from 1, all at 0.7 size. The
     * marker at selectedItem keeps the text colour and the others are black. A selectedItem
     * outside 1 to count leaves every marker black, and the whole result is centre-aligned.
     */
    public static SpannableStringBuilder toggleInfo(int id, int count, int selectedItem) {
        String text = BaseApplication.getAppContext().getString(id);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.append(" ");
        for (int i = 1; i <= count; i++) {
            if (i != selectedItem) {
                builder.append(setTextColour("✦", 0, Color.BLACK, 0.7f));
            } else {
                builder.append(setTextSize("✦", 0, 0.7f));
            }
        }
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Same as the resource-id overload, but takes the label text directly.
     */
    public static SpannableStringBuilder toggleInfo(String text, int count, int selectedItem) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.append(" ");
        for (int i = 1; i <= count; i++) {
            if (i != selectedItem) {
                builder.append(setTextColour("✦", 0, Color.BLACK, 0.7f));
            } else {
                builder.append(setTextSize("✦", 0, 0.7f));
            }
        }
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The setTextColour and setTextSize overloads apply their span from start to the end of the
     * text with no span flags. The String forms first wrap the text in a new SpannableString.
     */
    public static SpannableString setTextColour(String text, int colour) {
        return setTextColour(new SpannableString(text), 0, colour);
    }

    public static SpannableString setTextColour(String text, int start, int colour) {
        SpannableString span = new SpannableString(text);
        return setTextColour(span, start, colour);
    }

    /**
     * Puts a colour and a relative size over the same range; 0.7f draws the text at 70% of its
     * normal size.
     */
    public static SpannableString setTextColour(String text, int start, int colour, float textSize) {
        SpannableString span = new SpannableString(text);
        setTextColour(span, start, colour);
        span.setSpan(new RelativeSizeSpan(textSize), start, text.length(), 0);
        return span;
    }

    public static SpannableString setTextColour(SpannableString span, int start, int colour) {
        span.setSpan(new ForegroundColorSpan(colour), start, span.length(), 0);
        return span;
    }

    public static SpannableString setTextSize(String text, int start, float textSize) {
        SpannableString span = new SpannableString(text);
        return setTextSize(span, start, textSize);
    }

    public static SpannableString setTextSize(SpannableString span, int start, float textSize) {
        span.setSpan(new RelativeSizeSpan(textSize), start, span.length(), 0);
        return span;
    }

    /**
     * True only when the active network's capabilities include Wi-Fi transport. A missing
     * connectivity service or missing capabilities gives false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager
                .getNetworkCapabilities(network);

        if (capabilities == null) return false;

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Same check as isWifiConnected but for cellular transport, so an active network with both
     * transports makes both methods return true.
     */
    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager
                .getNetworkCapabilities(network);

        if (capabilities == null) return false;

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Asks the GPS provider to reload assistance data when three things hold: a non-zero refresh
     * interval is set, a Wi-Fi or cellular network is active, and more than that interval has
     * passed since the last refresh.
     */
    public static boolean updateAgps(Context context) {
        // Returns true if we updated AGPS otherwise false
        if (AppPreferences.agpsRefreshTime() == 0) {
            // We shouldn't be refreshing AGPS !!!
            return false;
        } else {
            if (!isWifiConnected(context) && !isMobileDataConnected(context)) {
                // We need some data to get the AGPS update
                return false;
            }
            Date latestTime = AppPreferences.lastAgpsRefreshTime();
            Date now = new Date();
            long timeDiff = now.getTime() - latestTime.getTime();
            // The interval is in hours. Casting to long first keeps the millisecond product from
            // overflowing int: 720 hours is 2,592,000,000 ms, above int's maximum. With 6 hours
            // the window is 21,600,000 ms.
            long timeWindow = (long) AppPreferences.agpsRefreshTime() * 60L * 60L * 1000L;
            if (timeDiff > timeWindow) {
                // Update time
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Bundle bundle = new Bundle();
                    locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
                            "force_xtra_injection", bundle);
                    locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
                            "force_time_injection", bundle);
                    // The time is stored only after both commands are sent, so an attempt that
                    // throws is tried again on the next call.
                    AppPreferences.setLastAgpsRefreshTime(new Date());
                    return true;
                } catch (Exception ignored) {
                    // Probably don't have the right permissions - so no harm no foul
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
