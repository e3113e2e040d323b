package com.music.BollywoodSongs2019;

/**
 * What a track info lookup found: a stream server's status numbers and the title it reports (or a
 * file's own title and bitrate). empty() is one shared instance meaning nothing was found.
 */
public class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String title;

	public static StreamInfo empty()
	{
		return EMPTY;
	}

	public String getServerTitle()
	{
		return title != null ? title : "";
	}
}
