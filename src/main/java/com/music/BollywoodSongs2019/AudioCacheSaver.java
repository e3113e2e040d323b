package com.music.BollywoodSongs2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the audio cache registered under FILENAME to that file in the app's files folder, as a
 * foreground service, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// the foreground notification of the cache's file services, on AudioCacheService's channel
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(1, notification(this));
		String filename = intent.getStringExtra("com.music.BollywoodSongs2019.extra.FILENAME");
		String result = "SAVED";
		try
		{
			AudioCacheService.getCache(filename).save(getFileStreamPath(filename));
		}
		catch (Exception e)
		{
			// no map registered under the name, or the file can't be written
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.music.BollywoodSongs2019.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
