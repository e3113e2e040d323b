package com.music.BollywoodSongs2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; clients read the service through serviceRef. The
 * reference is weak so a held binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
