package com.music.BollywoodSongs2019;

/**
 * What an audio cache tells its users: the state changes of its items.
 */
public interface AudioCacheController
{
	interface StatusListener
	{
		void onStatusChanged(String id, CacheItem.State state);
	}
}
