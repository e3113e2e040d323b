package com.music.BollywoodSongs2019;

/**
 * The screen's playlist load task; the playlist manager service does the loading, so it has no members.
 */
public final class PlaylistLoadTask
{
}
