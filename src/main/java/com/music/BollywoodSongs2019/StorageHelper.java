package com.music.BollywoodSongs2019;

import android.os.Environment;

/**
 * Tells whether external storage can be written, where the audio cache keeps its files.
 */
public class StorageHelper
{
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
