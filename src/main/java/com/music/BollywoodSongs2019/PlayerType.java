package com.music.BollywoodSongs2019;

/**
 * How the player gets its audio: STREAM plays from the track's own source.
 */
public enum PlayerType
{
	STREAM
}
