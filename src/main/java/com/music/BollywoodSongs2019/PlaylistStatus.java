package com.music.BollywoodSongs2019;

/**
 * What the playlist manager is doing or last did with a playlist; it is kept in preferences and
 * sent with the manager's broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
