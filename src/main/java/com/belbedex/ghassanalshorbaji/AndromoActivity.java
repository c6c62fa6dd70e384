/*
 * Base activity that wraps each subclass layout in andromo_frame, gives the toolbar either an Up
 * arrow or a drawer toggle, and fills the drawer list with the labels of getParentClassNamesArray.
 * onCreate calls the subclass's setContentView(), which must call setContentView(int) for the
 * frame, toolbar and drawer to be built. onPostCreate then syncs the toggle, reports the toolbar
 * colour, and schedules onDelayedAdLoad one second later; onDestroy cancels that call. Menu, back
 * and configuration events go to the drawer toggle first whenever one exists.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of the app's screens: it puts the screen's layout under a toolbar, with Up on detail
 * screens, beside a navigation drawer that lists the screens of activity_000_classes by their
 * labels and opens the one picked.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Decides whether a screen's toolbar offers Up to its parent.
	 */
	public static class ParentChecker {
		/**
		 * True for a detail screen that names parents, in the "material" style, whose toolbar has
		 * an Up arrow.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			// The conditions are checked in order, so getParentClassNamesArray is only called for
			// a detail screen in the material style.
			return activity.isDetailActivity() && "material".equals(style) && activity.getParentClassNamesArray().length > 0;
		}
	}

	/**
	 * Counted from onPostCreate, in milliseconds.
	 */
	private static final long AD_DELAY_MILLIS = 1000;

	/**
	 * Built while the activity is constructed, so it uses that thread's looper, and the delayed ad
	 * load runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};
	/**
	 * Set in setContentView(int) and null before then, which is why onBackPressed checks it.
	 */
	private DrawerLayout drawerLayout;
	/**
	 * Created only when the toolbar shows and Up is not offered. Otherwise it stays null, and
	 * every use checks for null.
	 */
	private ActionBarDrawerToggle drawerToggle;

	/** Sets the screen's own layout with setContentView(int). */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Whether the status bar takes the theme's dark primary colour. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Read when the toolbar is built and again when Home is selected. The Up arrow only finishes
	 * the screen while this returns true.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen is up, with the toolbar's colour and the colour for text on it; -1
	 * for a colour means none.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Called a moment after the screen is up, for a second ad load. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass's layout call builds the frame, so drawerLayout and drawerToggle exist only
		// after this line.
		setContentView();
	}

	/**
	 * Puts the layout into the content area beside the toolbar and the drawer.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// The frame goes in first. The screen's layout is then inflated into content_frame and
		// attached immediately.
		super.setContentView(R.layout.andromo_frame);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			if (isParentReachable()) {
				// getSupportActionBar() is non-null here because setSupportActionBar was just
				// given the toolbar.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			} else {
				// As a drawer listener, the toggle keeps its toolbar icon in step with the drawer
				// as it slides.
				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
				drawerLayout.addDrawerListener(drawerToggle);
			}
		} else {
			// With no toolbar there is neither Up nor a toggle, so drawerToggle stays null.
			toolbar.setVisibility(View.GONE);
		}
		// setStatusBarColor exists only from API 21. If the theme lacks colorPrimaryDark,
		// getThemeColor gives -1, which is opaque white as an ARGB int.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
		}

		// The array is captured as final so the click listener indexes the same classes the labels
		// were built from; list position equals array index.
		final String[] classes = getParentClassNamesArray();
		final String[] labels = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			labels[i] = ActivityUtils.getLabel(this, classes[i]);
		}
		final ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				// Picking the screen already shown only closes the drawer. Any other choice starts
				// a new instance by class name and leaves this screen open below it.
				if (!classes[position].equals(AndromoActivity.this.getClass().getName())) {
					startActivity(new Intent().setClassName(AndromoActivity.this, classes[position]));
				}
			}
		});
	}

	private int getThemeColor(int attr) {
		final TypedArray attributes = obtainStyledAttributes(new int[] { attr });
		// -1 is the fallback when the theme doesn't define the attribute; onToolbarSwatchReady
		// treats that same value as no colour.
		final int color = attributes.getColor(0, -1);
		// The colour is copied out before the TypedArray is recycled, and it must not be used
		// after recycle.
		attributes.recycle();
		return color;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Brings the toggle's icon in line with the drawer's state after any restore.
			drawerToggle.syncState();
		}
		// After the screen's own onCreate, so its views are all in place.
		onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), -1);
		// onDestroy removes this callback, so a screen closed within the second never runs
		// onDelayedAdLoad.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The end of a screen's onCreateOptionsMenu, after it inflated its menu: whether to show it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The super call's result is ignored, and the caller's flag alone decides whether the menu
		// shows.
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the Home click that opens or closes the drawer. Because it exists
		// only when Up is off, Home reaches the next check only on Up screens.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Up only finishes this screen, returning to whatever lies below it in the task rather
			// than starting a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the screen only once the drawer is closed.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	public void showErrorMessage(String message, String title) {
		// A null listener on OK just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
