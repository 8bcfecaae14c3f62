/*
 * Builds the five page fragments once, stored by a fixed fragment number (track, position, tracks,
 * maps, activity), and maps each pager position to one of them through the tab order read from
 * AppPreferences. The maps slot holds either the Qct or the Google maps fragment, chosen by the
 * map-type preference at construction and swapped later by addQctFragment or addGoogleFragment.
 * getItemId gives the maps tab an id per map type, so that after a swap the pager drops the old
 * maps page and asks createFragment again.
 */
package brabenix.tabsPagersDrawers;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import brabenix.ActivityFragment;
import brabenix.AppPreferences;
import brabenix.InfoFragment;
import brabenix.MapsFragmentGoogle;
import brabenix.MapsFragmentQct;
import brabenix.TrackFragment;
import brabenix.TracksFragment;

public class ViewPager2Adapter extends FragmentStateAdapter {
    /**
     * Indexed by fragment number, not by tab position, so the maps fragment stays at index 3
     * whatever the tab order; tabTitles uses the same indexing.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    public final String[] tabTitles = new String[]{
            "Track", "Position", "Tracks", "Maps", "Activity"};

    public TrackFragment trackFragment;
    public InfoFragment infoFragment;
    public TracksFragment tracksFragment;
    public MapsFragmentQct mapsFragmentQct;
    public MapsFragmentGoogle mapsFragmentGoogle;
    /**
     * True while slot 3 holds the Google fragment; getItemId reads it, and the two add methods do
     * nothing when it already matches.
     */
    public boolean googleFragmentLoaded;
    public ActivityFragment activityFragment;

    private static final int TRACKS_FRAGMENT_NO = 2;
    private static final int MAPS_FRAGMENT_NO = 3;

    /**
     * Above 4 so neither map id can collide with the plain position ids 0 to 4 that the other tabs
     * use.
     */
    private static final long GOOGLE_FRAGMENT_ID = 101L;
    private static final long QCT_FRAGMENT_ID = 102L;

    public ViewPager2Adapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        trackFragment = new TrackFragment();
        fragments.add(trackFragment);

        infoFragment = new InfoFragment();
        fragments.add(infoFragment);

        tracksFragment = new TracksFragment();
        fragments.add(tracksFragment);

        if (AppPreferences.googleMapType() == 0) {
            mapsFragmentQct = new MapsFragmentQct();
            fragments.add(mapsFragmentQct);
        } else {
            mapsFragmentGoogle = new MapsFragmentGoogle();
            fragments.add(mapsFragmentGoogle);
            googleFragmentLoaded = true;
        }

        activityFragment = new ActivityFragment();
        fragments.add(activityFragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ArrayList<Integer> tabOrder = AppPreferences.tabOrder();
        // With a tab order of [3, 0, 1, 2, 4], position 0 maps to fragment number 3 and returns
        // the maps fragment.
        int fragmentNo = tabOrder.get(position);
        return fragments.get(fragmentNo);
    }

    // The maps tab gets a distinct id per map type so the pager recreates it when the type changes
    @Override
    public long getItemId(int position) {
        if (position == mapsTabNumber())
            return googleFragmentLoaded ? GOOGLE_FRAGMENT_ID : QCT_FRAGMENT_ID;
        else
            return position;
    }

    @Override
    public boolean containsItem(long itemId) {
        return itemId <= 4 || itemId == GOOGLE_FRAGMENT_ID || itemId == QCT_FRAGMENT_ID;
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public CharSequence getPageTitle(int position) {
        ArrayList<Integer> tabOrder = AppPreferences.tabOrder();
        return tabTitles[tabOrder.get(position)];
    }

    public void addQctFragment() {
        if (googleFragmentLoaded) {
            googleFragmentLoaded = false;
            // Removing and reinserting at the same index keeps every other fragment at its number;
            // an earlier Qct instance is reused if one exists.
            fragments.remove(MAPS_FRAGMENT_NO);
            if (mapsFragmentQct == null)
                mapsFragmentQct = new MapsFragmentQct();
            fragments.add(MAPS_FRAGMENT_NO, mapsFragmentQct);
            // Because getItemId now returns the other map id for this position, the pager treats
            // the page as new and rebuilds it.
            notifyItemChanged(mapsTabNumber());
        }
    }

    public void addGoogleFragment() {
        if (!googleFragmentLoaded) {
            googleFragmentLoaded = true;
            fragments.remove(MAPS_FRAGMENT_NO);
            if (mapsFragmentGoogle == null)
                mapsFragmentGoogle = new MapsFragmentGoogle();
            fragments.add(MAPS_FRAGMENT_NO, mapsFragmentGoogle);
            notifyItemChanged(mapsTabNumber());
        }
    }

    /**
     * Returns -1 when the fragment number is not in the saved tab order.
     */
    public static int getTabNumber(int fragmentNumber) {
        ArrayList<Integer> tabOrder = AppPreferences.tabOrder();
        return tabOrder.indexOf(fragmentNumber);
    }

    public int getFragmentNumber(int tabNumber) {
        ArrayList<Integer> tabOrder = AppPreferences.tabOrder();
        return tabOrder.get(tabNumber);
    }

    public int getFragmentNumber(String tabName) {
        ArrayList<String> tabLabels = new ArrayList<>(Arrays.asList(tabTitles));
        // Exact, case-sensitive match against tabTitles; an unknown name gives -1.
        return tabLabels.indexOf(tabName);
    }

    private int mapsTabNumber() {
        return getTabNumber(MAPS_FRAGMENT_NO);
    }

    public static int tracksTabNumber() {
        return getTabNumber(TRACKS_FRAGMENT_NO);
    }
}
