package com.music.BollywoodSongs2019;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part that Robolectric leaves out: it builds the
 * app's services, registers the binders of the two bound services, hands every started intent to
 * its service's onStartCommand and idles the main looper. The example hosts the tracks name reach
 * the stand-in server through the JVM's HTTP proxy setting.
 */
public class Host
{
	/**
	 * Managed dialogs as on a device (prepared on every show, kept over a rotation), for all tests
	 * through robolectric.properties.
	 */
	@Implements(Activity.class)
	public static class PlatformDialogs extends ShadowActivity
	{
		@ForType(Activity.class)
		interface Platform
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Platform.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id)
		{
			reflector(Platform.class, realActivity).removeDialog(id);
		}
	}

	static StandInServer server;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	private int startId;

	Host() throws Exception
	{
		// Each test is a new process: the shared state of the last one (the broadcast manager with
		// the receivers of its screens, the registered caches, the manager's list) goes with it.
		reset(LocalBroadcastManager.class, "mInstance");
		reset(AudioCacheService.class, "cacheRegistry");
		reset(Audio622327_PlaylistManager.class, "currentPlaylist");
		if (server == null)
			server = StandInServer.start(new File("stubs/www"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// A device has its shared storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every track prepares at once and plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		Intent cacheIntent = new Intent("com.music.BollywoodSongs2019.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
	}

	private static void reset(Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Ends every service as the system would when the app goes away. */
	void close()
	{
		for (Service service : services.values())
			service.onDestroy();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		Service service = services.get(serviceClass.getName());
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T)service;
	}

	/** Runs started intents and the main looper; true when something happened. */
	@SuppressWarnings("unchecked")
	boolean step() throws ClassNotFoundException
	{
		boolean busy = !shadowMainLooper().isIdle();
		shadowMainLooper().idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			busy = true;
			Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			service(serviceClass).onStartCommand(intent, 0, ++startId);
			shadowMainLooper().idle();
		}
		return busy;
	}

	/** Steps until the condition holds; fails after ten seconds. */
	void until(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("host: condition not reached");
			if (!step())
				Thread.sleep(10);
		}
	}

	/** Steps until nothing has happened for half a second: background work has ended. */
	void settle() throws Exception
	{
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 15000;
		while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end)
		{
			if (step())
				quietSince = System.currentTimeMillis();
			else
				Thread.sleep(10);
		}
	}
}
