package brabenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.quadetix.api.CrosshairRequest;
import brabenix.tabsPagersDrawers.ViewPager2Adapter;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

/**
 * Job 13: the Maps tab's button sends the selected track to the maps app app.quadetix; with only
 * the older maps app installed the button offers a link to the newer one.
 */
@Config(shadows = QuadetixTest.InstalledPackagesOnly.class)
public class QuadetixTest extends AppTest {

    /** Robolectric's getPackageGids answers for any name; a device throws for a package that is not installed. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class InstalledPackagesOnly extends ShadowApplicationPackageManager {
        @Implementation
        protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
            // getPackageInfo throws NameNotFoundException for a package the shadow package manager
            // does not know, so only packages added with install pass this check.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            // Only whether the call throws matters, so an empty gid array is returned.
            return new int[0];
        }
    }

    /**
     * Adds the package to Robolectric's package manager so the app's lookups and the shadow above
     * find it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Idling lets the tab switch and fragment creation finish before views on the new tab are
     * looked up.
     */
    private static void openTab(MainActivity activity, int fragmentNo) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(ViewPager2Adapter.getTabNumber(fragmentNo)).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapsButtonSendsTheSelectedTrackToTheMapsApp() throws Exception {
        // Each array starts with latitude and longitude; these reappear in order in the "ll"
        // parameters checked below.
        writeTrack("TR_250301-100000", new double[] {51.5, -0.13, 10, 1740823200},
                new double[] {51.501, -0.131, 11, 1740823260}, new double[] {51.502, -0.0005, 12, 1740823320});   // near the meridian
        install("app.quadetix");
        ComponentName mapActivity = new ComponentName("app.quadetix", "app.quadetix.MapActivity");
        // The activity and its ACTION_VIEW filter for scheme "om" must be registered so that an
        // "om" intent resolves to app.quadetix.MapActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapActivity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("om");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapActivity, filter);

        MainActivity activity = startApp();
        openTab(activity, 2);   // pick the track on the Tracks tab
        ((Spinner) activity.findViewById(R.id.trackSpinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TR_250301-100000", AppPreferences.selectedTrackName());
        openTab(activity, 3);
        View button = activity.findViewById(R.id.quadeTixButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // With app.quadetix present only its button shows and the older app's button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.mapsWithMeButton).getVisibility());
        button.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mapActivity, sent.getComponent());
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        Uri uri = sent.getData();
        assertEquals("om", uri.getScheme());
        assertEquals("map", uri.getHost());
        // One "ll" parameter per point, in track order; -0.0005 must appear in plain decimal,
        // where Double.toString would give "-5.0E-4".
        assertEquals(List.of("51.5,-0.13", "51.501,-0.131", "51.502,-0.0005"), uri.getQueryParameters("ll"));
        assertEquals("12.0", uri.getQueryParameter("z"));
        assertEquals(app.getString(R.string.app_name), uri.getQueryParameter("appname"));
    }

    @Test
    public void olderMapsAppOffersTheNewerOne() throws Exception {
        install("com.mapswithme.maps.pro");
        MainActivity activity = startApp();
        openTab(activity, 3);
        // Without app.quadetix installed its button stays hidden, and the older app's button is
        // used instead.
        assertEquals(View.GONE, activity.findViewById(R.id.quadeTixButton).getVisibility());
        activity.findViewById(R.id.mapsWithMeButton).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button leads to the store page; idling lets the started activity
        // be recorded.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=app.quadetix", link.getDataString());
    }

    /** Job 21: the library's other request asks the maps app to pick a point with its crosshair. */
    @Test
    public void crosshairRequestBuildsThePickPointIntent() {
        Intent intent = new CrosshairRequest().setAppName("Track & Log").toIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The app name is URL-encoded (space as %20, ampersand as %26) and the query ends with a
        // trailing "&".
        assertEquals("om://crosshair?appname=Track%20%26%20Log&", intent.getDataString());
        // The boolean extra is what marks the view intent as a point-picking request rather than a
        // plain map view.
        assertEquals(true, intent.getBooleanExtra("app.quadetix.api.extra.PICK_POINT", false));
    }
}
