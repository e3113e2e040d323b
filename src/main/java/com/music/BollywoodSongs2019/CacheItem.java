package com.music.BollywoodSongs2019;

/**
 * One track's entry in an audio cache: whether its file is downloaded, its download or playback
 * state, the cache file's name, its size and the saved resume position in milliseconds.
 */
public class CacheItem
{
	public boolean cached;
	public State state = State.NONE;
	public String filename = "";
	public long size;
	public int savedPosition;

	public enum State
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
	}

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
