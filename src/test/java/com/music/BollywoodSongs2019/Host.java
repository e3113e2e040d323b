package com.music.BollywoodSongs2019;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The host's part that Robolectric leaves out (GUIDE "Robolectric as the host"): it builds the
 * app's services, registers the binders of the two bound services, hands every started intent to
 * its service's onStartCommand and idles the main looper. The example hosts the tracks name reach
 * the stand-in server through the JVM's HTTP proxy setting.
 */
public class Host
{
	static StandInServer server;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	private int startId;

	Host() throws IOException
	{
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
