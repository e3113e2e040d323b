/*
 * Two nulls are equal, null against non-null is unequal, else a.equals(b) decides.
 */
package com.music.BollywoodSongs2019;

/**
 * Null-safe object comparison.
 */
public final class ObjectUtils
{
	public static boolean equal(Object a, Object b)
	{
		return (a == null ? b == null : a.equals(b));
	}
}
