/*
 * Lets the user reorder the app's five main tabs by dragging rows of their page titles, which are
 * read from MainActivity's shared viewPager2Adapter. onCreate records the saved tab order from
 * AppPreferences, then fills an adapter whose drag requests come back through requestDrag to an
 * ItemTouchHelper. Leaving by back or the toolbar's up arrow goes through backPressed. That method
 * turns the final title order into fragment numbers, saves them, and finishes. The result code is
 * 1, and the "tabOrderReturn" extra is set to "changes" only when some position differs from the
 * order recorded at start.
 */
package brabenix.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brabenix.AppPreferences;
import brabenix.tracklog.MainActivity;
import brabenix.tracklog.R;
import brabenix.widgets.ItemMoveCallback;
import brabenix.widgets.RecyclerViewAdapter;
import brabenix.widgets.StartDragListener;

public class TabOrderActivity extends AppCompatActivity implements StartDragListener {
	ArrayList<String> stringArrayList = new ArrayList<String>();
	ArrayList<Integer> initialTabOrder;
	RecyclerView recyclerView;
	RecyclerViewAdapter mAdapter;
	ItemTouchHelper touchHelper;

	/**
	 * Load the layout for the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the layout is inflated.
		// Edge-to-edge drawing is switched on only when MainActivity has recorded insets.
		setTheme(R.style.PreferenceTheme);
		if (MainActivity.insets!=null) {
			EdgeToEdge.enable(this);
			Window window = getWindow();
			View decorView = window.getDecorView();
			WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decorView);
			windowInsetsController.setAppearanceLightStatusBars(false);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_order);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("Drag and drop to change tab order");

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		recyclerView = findViewById(R.id.recyclerView);

		// When drawing edge to edge, the toolbar is pushed down by the top inset and the list's
		// bottom margin grows by the bottom inset. For example, a top inset of 24 adds 24 to the
		// toolbar's top margin.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.insets!=null) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)toolbar.getLayoutParams();
			mlp.setMargins(mlp.leftMargin, mlp.topMargin+MainActivity.insets.top,
					mlp.rightMargin, mlp.bottomMargin);
			toolbar.setLayoutParams(mlp);

			mlp = (ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams();
			mlp.setMargins(mlp.leftMargin, mlp.topMargin,
					mlp.rightMargin, mlp.bottomMargin+MainActivity.insets.bottom);
			recyclerView.setLayoutParams(mlp);
		}

		// This snapshot is taken before any drag, and backPressed compares against it position by
		// position.
		initialTabOrder = AppPreferences.tabOrder();

		populateRecyclerView();

		// The back gesture is routed through backPressed so the order is saved on every exit.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				backPressed();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * Go back if home icon pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			backPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Populate the recyclerview with the fragments in the default order
	 */
	private void populateRecyclerView() {
		// Titles are read for pages 0 to 4, so the list always holds exactly five entries.
		stringArrayList.add((String)MainActivity.viewPager2Adapter.getPageTitle(0));
		stringArrayList.add((String)MainActivity.viewPager2Adapter.getPageTitle(1));
		stringArrayList.add((String)MainActivity.viewPager2Adapter.getPageTitle(2));
		stringArrayList.add((String)MainActivity.viewPager2Adapter.getPageTitle(3));
		stringArrayList.add((String)MainActivity.viewPager2Adapter.getPageTitle(4));

		//RecyclerView Adapter
		mAdapter = new RecyclerViewAdapter(stringArrayList, this);

		//Drag and Drop
		ItemTouchHelper.Callback callback = new ItemMoveCallback(mAdapter);
		// The helper must exist before any drag request arrives, because requestDrag uses it.
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);

		recyclerView.setAdapter(mAdapter);
	}

	/**
	 * This is called through the StartDragListener that was passed to the adapter, and it hands
	 * the row to the touch helper to begin a drag.
	 */
	@Override
	public void requestDrag(RecyclerView.ViewHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}

	/**
	 * User has hit back - save the tab order to preferences and report
	 * in the result whether the order has changed
	 */
	private void backPressed() {
		ArrayList<Integer> aTabOrder;
		String sTabName;
		int iIndex;
		boolean fChanges = false;
		aTabOrder = new ArrayList<Integer>();
		// initialTabOrder must have at least as many entries as the adapter, or get(i) throws. For
		// example, saved order 0,1,2,3,4 with final fragment numbers 2,0,1,3,4 differs at position
		// 0, so fChanges becomes true.
		for (int i=0;i<mAdapter.size();i++) {
			sTabName = mAdapter.getItem(i);
			iIndex = MainActivity.viewPager2Adapter.getFragmentNumber(sTabName);
			aTabOrder.add(iIndex);
			if (iIndex != initialTabOrder.get(i)) fChanges = true;
		}
		AppPreferences.setTabOrder(aTabOrder);

		Intent data= new Intent();
		if (fChanges) data.putExtra("tabOrderReturn", "changes");
		// The result code is always 1, and the caller tells a change apart only by the extra.
		setResult(1, data);
		finish();
	}
}
