/*
 * Hosts TracklogSettingsFragment in R.id.container under a toolbar with an up arrow. Back and the
 * up arrow both finish with RESULT_OK. The fragment calls changeFragment, where 0 shows the
 * preferences again and 999 finishes with result code 999 so the caller can tell a cancel from a
 * normal exit.
 */
package brabenix.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsControllerCompat;

import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;

public class TracklogSettingsActivity extends AppCompatActivity {
	private static final int ACTIVITY_PREFS = 0;			// Preferences
	private static final int ACTIVITY_CANCEL = 999;			// Cancel clicked on preferences

	int currentFragment = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.PreferenceTheme);
		if (MainActivity.insets!=null) {
			EdgeToEdge.enable(this);
			Window window = getWindow();
			View decorView = window.getDecorView();
			WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decorView);
			windowInsetsController.setAppearanceLightStatusBars(false);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracklog);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.tracklogSettings);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The toolbar moves down by the top inset while the container's top margin shrinks by the
		// same amount. For example, with a 24 inset the toolbar gains 24 and the container loses
		// 24. On API 35 and later the fragment pads its own list for the system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.insets!=null) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
			mlp.setMargins(mlp.leftMargin, mlp.topMargin + MainActivity.insets.top,
					mlp.rightMargin, mlp.bottomMargin);
			toolbar.setLayoutParams(mlp);

			FrameLayout fl = findViewById(R.id.container);
			if (fl != null) {
				mlp = (ViewGroup.MarginLayoutParams) fl.getLayoutParams();
				mlp.setMargins(mlp.leftMargin, mlp.topMargin - MainActivity.insets.top,
						mlp.rightMargin, mlp.bottomMargin);
				fl.setLayoutParams(mlp);
			}
		}

		// Start at the settings fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new TracklogSettingsFragment()).commit();

		// Back ends with RESULT_OK, unlike the 999 result code used for cancel.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				setResult(RESULT_OK);
				finish();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * Close the activity if home icon pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()== android.R.id.home) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Change the fragment we are on
	 *
	 * @param iType type of fragment to go to (0=Preferences, 999=Cancel)
	 */
	public void changeFragment(int iType) {
		currentFragment = iType;					// Set this as the fragment we are on
		// Any value other than 0 or 999 only updates currentFragment.
		switch (iType) {
			case ACTIVITY_PREFS:						// Show the preferences
				getSupportFragmentManager().beginTransaction().replace(R.id.container, new TracklogSettingsFragment()).commit();
				break;
			case ACTIVITY_CANCEL:						// Cancel from any of the fragments
				setResult(ACTIVITY_CANCEL);
				finish();
				break;
		}
	}
}
