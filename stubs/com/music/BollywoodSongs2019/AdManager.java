package com.music.BollywoodSongs2019;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, so the ad space is hidden.
 */
public final class AdManager
{
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		adLayout.setVisibility(View.GONE);
	}

	public static void refresh()
	{
	}
}
