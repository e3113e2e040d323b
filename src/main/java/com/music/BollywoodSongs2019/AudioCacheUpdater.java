package com.music.BollywoodSongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Action SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME
 * (the registered map, else its file) and saves that cache, as a foreground service. Broadcasts
 * SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(2, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.music.BollywoodSongs2019.extra.KEY");
		String result = "SAVED";
		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.setFileName(key, AudioCacheService.getFileNameFromPath(intent.getStringExtra("com.music.BollywoodSongs2019.extra.PATH")));
			map.setCached(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			map.save(file);
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.music.BollywoodSongs2019.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
