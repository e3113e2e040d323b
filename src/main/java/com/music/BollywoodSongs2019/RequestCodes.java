package com.music.BollywoodSongs2019;

/**
 * Hands out a fresh request code on each call, so pending intents never replace each other.
 */
public final class RequestCodes
{
	private static int lastCode;

	public static synchronized int next()
	{
		return ++lastCode;
	}
}
