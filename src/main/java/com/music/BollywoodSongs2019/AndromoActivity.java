package com.music.BollywoodSongs2019;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays the screen out through the setContentView() hook and
 * shows Up when a parent screen is reachable. Once the screen is up it hands the subclass the
 * theme's bar colour and the toolbar theme's title colour (-1 when none), then the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				AndromoActivity activity = AndromoActivity.this;
				int themeId = ThemeUtils.getResourceId(activity, R.attr.toolbar_theme);
				int titleColor = (themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(activity, themeId)) : -1);
				onToolbarSwatchReady(ThemeUtils.getColor(activity, R.attr.colorPrimary), titleColor);
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleId)
	{
		getSupportActionBar().setTitle(titleId);
	}

	/**
	 * Called by a subclass after inflating its own items; true shows the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail)
	{
		return true;
	}

	/**
	 * Screens with ads load them here, after start-up.
	 */
	protected void onDelayedAdLoad()
	{
	}

	protected abstract void setContentView();

	protected abstract void onToolbarSwatchReady(int barColor, int titleColor);

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Decides whether a screen has a parent to go Up to.
	 */
	public static class NavigationHelper
	{
		/**
		 * True when the screen's parent list names another screen than itself. The entries are
		 * relative to the package; the style does not change the answer.
		 */
		public boolean isParentReachable(Activity activity, String style)
		{
			String self = activity.getClass().getName();
			for (String name : ((AndromoActivity)activity).getParentClassNamesArray())
			{
				if (!self.equals(activity.getPackageName() + "." + name))
					return true;
			}
			return false;
		}
	}
}
