package com.music.BollywoodSongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Loads an audio cache file (extra FILENAME, in the app's files folder), registers the map under
 * that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.music.BollywoodSongs2019.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
		broadcast.putExtra("com.music.BollywoodSongs2019.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.music.BollywoodSongs2019.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
