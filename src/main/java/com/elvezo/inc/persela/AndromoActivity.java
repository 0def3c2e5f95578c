package com.elvezo.inc.persela;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, titles the action bar, offers Up to the
 * parent screen and hands the bar's colour to the screen once the theme gives it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen can be opened: one of the classes it names exists.
	 */
	static class ParentResolver {

		/**
		 * True when any class named by the activity's parent list can be loaded; an empty list
		 * gives false.
		 */
		boolean isReachable(final AndromoActivity activity, final String style) {
			for (String className : activity.getParentClassNamesArray()) {
				if (parentClass(className) != null) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns null rather than throwing, so callers can go on to the next name in the list.
		 */
		static Class<?> parentClass(final String className) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the action bar's colour is known; -1 means no colour.
	 */
	protected abstract void onToolbarSwatchReady(int bestColor, int toolbarTheme);

	/**
	 * Sets the screen's layout; called from onCreate before the screen looks up its views.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is fetched, so the bar is looked up only once
		// the screen's views exist.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow shows only when a parent screen can be opened. A hidden toolbar
				// skips this.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		// -1 comes back when the theme has no colorPrimary, which is the "no colour" value
		// onToolbarSwatchReady expects. The colour is read before recycle, since the array may not
		// be used after it.
		int barColor = a.getColor(0, -1);
		a.recycle();
		onToolbarSwatchReady(barColor, -1);
	}

	void setToolbarTitle(final int stringRes) {
		setTitle(stringRes);
	}

	boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up opens the first parent class that loads. CLEAR_TOP reuses an instance already in the
		// back stack and drops the screens above it. When no parent loads, the item falls through
		// to super.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String className : getParentClassNamesArray()) {
				Class<?> parent = ParentResolver.parentClass(className);
				if (parent != null) {
					startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
