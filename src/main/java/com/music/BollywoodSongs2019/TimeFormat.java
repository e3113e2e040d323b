package com.music.BollywoodSongs2019;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss.
 */
public final class TimeFormat
{
	public static String format(int milliseconds)
	{
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
