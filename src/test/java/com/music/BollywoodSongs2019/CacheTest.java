/*
 * Robolectric tests of downloads started from a playlist row's context menu and of the intents
 * that AudioCacheService handles. Each test builds a Host that stands in for one app process.
 * setUp registers a local receiver that logs each cache broadcast to heard and records the
 * download notification's progress. Host only delivers a startService intent, or runs posted work,
 * when it steps. So every action is followed by await or host.settle before anything is asserted.
 * Rows are addressed by adapter position: row 2 holds TRACK3 and row 3 the live stream.
 */
package com.music.BollywoodSongs2019;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from a track's context menu, and the audio cache service's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * X prefixes every action and extra name the service uses; TRACK3 is the track in row 2 of the
	 * loaded list.
	 */
	static final String X = "com.music.BollywoodSongs2019.", TRACK3 = "http://music.example.com/songs/track3.mp3";
	/**
	 * MAIN is the main cache's file in the app's files directory. SCREEN is the screen's own cache
	 * file, which opening the screen merges into MAIN and then deletes.
	 */
	static final String MAIN = "audio_cache.dat", SCREEN = "Audio622327_cache.dat";
	Host host;
	AudioCacheService cache;
	ActivityController<Audio622327> screen;
	Audio622327 activity;
	/**
	 * heard holds "ACTION uri" for each cache broadcast, in the order they arrive; progress holds
	 * the notification's last "progress/max".
	 */
	final List<String> heard = new ArrayList<>();
	String progress;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// Host's constructor has already built this service, so this returns that same instance.
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] { "DELETED", "ALREADY_IN_CACHE", "DOWNLOADED" })
			filter.addAction(X + "AudioCache.broadcast." + action);
		// An intent only matches a filter that lists every category the intent carries, so this
		// keeps broadcasts that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// registered after the service's receivers, so it hears each broadcast after them
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Read when the broadcast arrives, so the extras are those of the notification as
				// the service last posted it.
				Notification shown = shown();
				if (intent.getAction().endsWith("PROGRESS"))
					progress = shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
				else
					heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(X + "extra.FROM_URI"));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	// the download notification, while the service shows it
	private Notification shown()
	{
		// Null once the service has cancelled it, which several tests assert.
		return shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
	}

	private void open() throws Exception
	{
		screen = Robolectric.buildActivity(Audio622327.class).setup();
		activity = screen.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// the list is loaded or expanded in the background
		await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
	}

	// waits for background work (a download, a load) to reach the condition, then for quiet
	private void await(BooleanSupplier condition) throws Exception
	{
		// until only runs until the condition first holds; settle then lets any follow-up
		// broadcasts and saves land before the test asserts.
		host.until(condition);
		host.settle();
	}

	// the row's context menu as a long press shows it
	private ListView menu(int row)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		// Measuring and laying out at the list's own size binds the row scrolled to; otherwise it
		// may have no view holder to long-press.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The long press shows the context menu as an AlertDialog whose list items are the
		// MenuItems.
		return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
	}

	// the download items the row's context menu offers: 11 and play, 12, 13 cancel, 19 delete
	private String offered(int row)
	{
		ListView list = menu(row);
		String groups = "";
		for (int i = 0; i < list.getCount(); i++)
		{
			int group = ((MenuItem)list.getItemAtPosition(i)).getGroupId();
			// && binds tighter than ||, so this keeps groups 11 to 13 plus 19.
			if (group >= 11 && group <= 13 || group == 19)
				groups += " " + group;
		}
		ShadowDialog.getLatestDialog().dismiss();
		// The surrounding spaces make an empty menu read " " and two groups read " 11 12 ".
		return groups + " ";
	}

	private void choose(int row, int group)
	{
		ListView list = menu(row);
		for (int i = 0; i < list.getCount(); i++)
			if (((MenuItem)list.getItemAtPosition(i)).getGroupId() == group)
				shadowOf(list).performItemClick(i);
	}

	private void send(String action, String uri, boolean onlyIfChanged)
	{
		// This only queues the intent; Host.step later passes it to onStartCommand.
		host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.ONLY_IF_CHANGED", onlyIfChanged));
	}

	private File cached(String uri)
	{
		return new File(cache.getFilePath(uri));
	}

	private static AudioCacheMap map()
	{
		return new AudioCacheMap(10, null);
	}

	private AudioCacheMap saved(String name) throws Exception
	{
		// Reads the file back from disk, so assertions check what was written rather than the map
		// in memory.
		return AudioCacheMap.load(host.app.getFileStreamPath(name));
	}

	@Test
	public void downloadFromTheMenuThenDeleteIt() throws Exception
	{
		open();
		// not for a bundled track or a live stream
		assertEquals(" ", offered(0));
		assertEquals(" ", offered(3));
		assertEquals(" 11 12 ", offered(2));
		choose(2, 12);
		await(() -> cache.isCached(TRACK3));
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/songs/track3.mp3").toPath()), Files.readAllBytes(cached(TRACK3).toPath()));
		assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(TRACK3).state);
		assertEquals(" 19 ", offered(2));
		// The path is taken while the item is still in the cache, before the delete removes it.
		File file = cached(TRACK3);
		choose(2, 19);
		await(() -> !cache.isCached(TRACK3));
		assertFalse(file.exists());
		assertEquals("[DOWNLOADED " + TRACK3 + ", DELETED " + TRACK3 + "]", heard.toString());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception
	{
		open();
		choose(2, 11);
		AudioService player = host.service(AudioService.class);
		await(() -> player.isPlaying());
		assertEquals(TRACK3, player.getCurrentItem().uri);
		// Not streaming shows that item 11 plays the downloaded file rather than the URL.
		assertFalse(player.isStreaming());
		assertTrue(cached(TRACK3).exists());
	}

	@Test
	public void cancelAQueuedAndARunningDownload() throws Exception
	{
		open();
		// the live stream's download never ends by itself and holds the downloader
		String stream = "http://radio.example.com:8000/stream";
		send("DOWNLOAD", stream, false);
		// The stream's download keeps running, so TRACK3 can only queue behind it.
		host.until(() -> cache.getItem(stream).state == CacheItem.State.DOWNLOADING);
		choose(2, 12);
		// A queued track offers only cancel.
		assertEquals(" 13 ", offered(2));
		choose(2, 13);
		// Row 3 is the live stream's row, so this cancels the running download.
		choose(3, 13);
		await(() -> cache.getItem(stream).state == CacheItem.State.CANCELLED && cache.getItem(TRACK3).state == CacheItem.State.CANCELLED);
		assertEquals(" 11 12 ", offered(2));
		// Neither cancelled download leaves a file behind.
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void startSaveAndLoadCacheIntents() throws Exception
	{
		open();
		File file = host.app.getFileStreamPath(MAIN);
		send("START", null, false);
		send("SAVE_CACHE", null, true);
		host.settle();
		// With ONLY_IF_CHANGED set, an unchanged cache writes no file.
		assertFalse(file.exists());
		// a resume position, kept as the player keeps it
		AudioCacheService.getCache(MAIN).setSavedPosition(TRACK3, 5000);
		send("SAVE_CACHE", null, true);
		host.settle();
		assertEquals(5000, saved(MAIN).getItem(TRACK3).savedPosition);
		file.delete();
		// The file is gone but the map has not changed since the last save, so nothing is written
		// again.
		send("SAVE_CACHE", null, true);
		host.settle();
		assertFalse(file.exists());
		// Without the flag the save is forced.
		send("SAVE_CACHE", null, false);
		host.settle();
		assertTrue(file.exists());
		// a finished download saves the cache
		send("DOWNLOAD", TRACK3, false);
		await(() -> cache.isCached(TRACK3));
		CacheItem item = saved(MAIN).getItem(TRACK3);
		assertTrue(item.cached);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertEquals(cached(TRACK3).getName(), item.filename);
		// The finished download keeps the resume position set before it.
		assertEquals(5000, item.savedPosition);
		// the flag lost in memory comes back from the file: a downloaded file is not forgotten
		cache.setItemFlag(TRACK3, false);
		send("LOAD_CACHE", null, false);
		host.settle();
		assertTrue(cache.isCached(TRACK3));
		// Loading updates the registered map in place instead of replacing it.
		assertSame(cache.cacheMap, AudioCacheService.getCache(MAIN));
	}

	@Test
	public void downloadIntentShowsProgressAndTrustsOnlyTheFileOnDisk() throws Exception
	{
		open();
		// no storage: nothing starts, and no notification is left
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		send("DOWNLOAD", TRACK3, false);
		host.settle();
		// With storage unmounted, no download notification is ever posted.
		assertNull(shown());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		send("DOWNLOAD", TRACK3, false);
		await(() -> cache.isCached(TRACK3));
		// The last progress notification reached its maximum.
		assertEquals("8255/8255", progress);
		assertNull(shown());
		File file = cached(TRACK3);
		assertTrue(file.exists());
		send("DOWNLOAD", TRACK3, false);
		host.settle();
		// The file is still on disk, so the request ends as READY with an ALREADY_IN_CACHE
		// broadcast.
		assertEquals(CacheItem.State.READY, cache.getItem(TRACK3).state);
		assertNull(shown());
		file.delete();
		send("DOWNLOAD", TRACK3, false);
		// Once the file is gone, the same request downloads again.
		await(() -> file.exists());
		file.delete();
		send("DELETE", TRACK3, false);
		host.settle();
		assertFalse(cache.isCached(TRACK3));
		// Deleting an item whose file is already gone clears the flag but sends no DELETED
		// broadcast.
		assertEquals("[DOWNLOADED " + TRACK3 + ", ALREADY_IN_CACHE " + TRACK3 + ", DOWNLOADED " + TRACK3 + "]", heard.toString());
		// the downloader refuses a web page
		String page = "http://radio.example.com:8000/7.html";
		send("DOWNLOAD", page, false);
		await(() -> cache.getItem(page).state == CacheItem.State.ERROR);
		// The refused page leaves nothing in the cache directory.
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void screenCacheFileIsMergedIntoTheMainCacheAndDeleted() throws Exception
	{
		String track4 = "http://music.example.com/songs/track4.mp3";
		AudioCacheMap main = map(), own = map();
		// The main file holds only resume positions; the screen's file holds TRACK3's downloaded
		// file and a resume position for track4.
		main.setSavedPosition(TRACK3, 1000);
		main.setSavedPosition(track4, 2000);
		own.setFileName(TRACK3, "t3.mp3");
		own.setCached(TRACK3, true);
		own.setSavedPosition(track4, 5);
		new File(own.getDirectory()).mkdirs();
		// A real file on disk, so the merge counts the screen's TRACK3 as downloaded.
		new File(own.getFilePath(TRACK3)).createNewFile();
		main.save(host.app.getFileStreamPath(MAIN));
		own.save(host.app.getFileStreamPath(SCREEN));
		open();
		// the main cache's items win unless only the screen's has the file
		assertTrue(cache.isCached(TRACK3));
		// The screen's TRACK3 item replaces the main one whole, so the 1000 position is lost.
		assertEquals(0, cache.getItem(TRACK3).savedPosition);
		assertEquals(2000, cache.getItem(track4).savedPosition);
		assertSame(cache.cacheMap, AudioCacheService.getCache(MAIN));
		assertNull(AudioCacheService.getCache(SCREEN));
		assertFalse(host.app.getFileStreamPath(SCREEN).exists());
		// The merged screen file is recorded as not found, so it is not looked for again.
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, SCREEN));
		assertEquals(" 19 ", offered(2));
	}

	@Test
	public void downloadForAnotherCacheIsHandedToTheUpdater() throws Exception
	{
		// another cache is in use when the download is asked for
		cache.switchCache("Other_cache.dat", false);
		// handed to the service at once, as the host does, so it is tagged with that cache
		cache.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", TRACK3), 0, 1);
		// the screen switches the service to the main cache before the download runs
		open();
		// The single broadcast is the DOWNLOADED for the other cache.
		await(() -> heard.size() == 1);
		AudioCacheMap other = saved("Other_cache.dat");
		assertTrue(other.isCached(TRACK3));
		assertEquals(CacheItem.State.DOWNLOADED, other.getState(TRACK3));
		assertTrue(new File(other.getFilePath(TRACK3)).exists());
		// The main cache, current when the download ran, never learns of the track.
		assertFalse(cache.isItemKnown(TRACK3));
		assertEquals("[DOWNLOADED " + TRACK3 + "]", heard.toString());
	}

	@Test
	public void leastRecentlyUsedItemIsDroppedWithItsFile() throws Exception
	{
		open();
		send("DOWNLOAD", TRACK3, false);
		await(() -> cache.isCached(TRACK3));
		File file = cached(TRACK3);
		AudioCacheMap map = AudioCacheService.getCache(MAIN);
		// resume positions, kept as the player keeps them
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
			map.setSavedPosition("http://music.example.com/songs/" + i + ".mp3", 1);
		host.settle();
		assertFalse(map.hasItem(TRACK3));
		assertFalse(file.exists());
		// Dropping the item deletes its file and broadcasts DELETED.
		assertEquals("[DOWNLOADED " + TRACK3 + ", DELETED " + TRACK3 + "]", heard.toString());
	}

	@Test
	public void coldStartChecksTheCacheAgainstTheDisk() throws Exception
	{
		open();
		choose(2, 12);
		await(() -> cache.isCached(TRACK3));
		File file = cached(TRACK3);
		// Destroying the screen and the services ends the first process before its file is
		// removed.
		screen.pause().stop().destroy();
		host.close();
		file.delete();
		// a new process: new services, the list loaded from its file after the cache connects
		host = new Host();
		cache = host.service(AudioCacheService.class);
		open();
		// The cache file still says cached, but the file is missing, so the item is not cached.
		assertFalse(cache.isCached(TRACK3));
		assertEquals(" 11 12 ", offered(2));
	}

	@Test
	public void screenBackInFrontChecksTheCacheAgainstTheDisk() throws Exception
	{
		String track5 = "http://music.example.com/songs/track5.mp3";
		open();
		choose(2, 12);
		await(() -> cache.isCached(TRACK3));
		screen.pause().stop();
		cached(TRACK3).delete();
		// a download still queued when the screen went away
		cache.setItemState(track5, CacheItem.State.QUEUED);
		// On coming back to the front, the queued track5 is downloaded and TRACK3, whose file is
		// gone, is uncached.
		screen.restart().resume();
		await(() -> cache.isCached(track5));
		assertTrue(cached(track5).exists());
		assertFalse(cache.isCached(TRACK3));
		assertEquals(" 11 12 ", offered(2));
	}
}
