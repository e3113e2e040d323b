package com.music.BollywoodSongs2019;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens by their index in activity_000_classes: the label the manifest
 * gives the screen, or the app's name for an index that names no screen.
 */
public final class ActivityTitles
{
	public static String get(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length)
		{
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			try
			{
				return packageManager.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not in the manifest: the app's name below.
			}
		}
		return context.getString(R.string.app_name);
	}
}
