package com.music.BollywoodSongs2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from a context's theme.
 */
public final class ThemeUtils
{
	/**
	 * The resource a theme attribute points at, 0 when the theme does not set it.
	 */
	public static int getResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int resourceId = values.getResourceId(0, 0);
		values.recycle();
		return resourceId;
	}

	public static Context getThemedContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text colour, -1 when none.
	 */
	public static int getTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, a dimmer tone for indicators that are off.
	 */
	public static int getIndicatorColor(Context context, int fallback)
	{
		return resolveColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour a theme attribute gives, -1 when none.
	 */
	public static int getColor(Context context, int attr)
	{
		return resolveColor(context, attr, -1);
	}

	private static int resolveColor(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
