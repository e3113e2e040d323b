package com.music.BollywoodSongs2019;

/**
 * Whether queued downloads may start. The app has no setting that limits downloads, so always.
 */
public class DownloadPolicy
{
	public static boolean isAllowed()
	{
		return true;
	}
}
