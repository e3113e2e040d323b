/*
 * Covers the playlist from three sides: the Audio622327 screen opened and destroyed through an
 * ActivityController, the playlist manager driven by its action intents, and Playlist's navigation
 * and expansion called directly. listener records every manager broadcast as "ACTION STATUS", so
 * run can compare one joined string. The saved list lives in the files directory under FILE with a
 * timestamp field. age shifts that timestamp back so that a LOAD with a one-day maximum age sees
 * the file as stale. The manager's current playlist is static, so tests set or clear it wherever a
 * sequence depends on it.
 */
package com.music.BollywoodSongs2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.music.BollywoodSongs2019.Playlist.AdvanceReason.MANUAL;
import static com.music.BollywoodSongs2019.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The playlist: the screen's list, the playlist manager's intents and the list's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * FILE names the saved list in the files directory; ID is the id the tests give their lists.
	 */
	static final String FILE = "Audio622327_playlist.json", ID = "Audio622327/playlist_0";
	/**
	 * M prefixes the manager's actions and broadcasts, and X prefixes its extras.
	 */
	static final String M = "com.music.BollywoodSongs2019.Audio622327.PlaylistManager.", X = "com.music.BollywoodSongs2019.PlaylistManager.extra.";
	/**
	 * One day in milliseconds. It is the maximum age LOAD sends and the unit that age is called
	 * with.
	 */
	static final long DAY = 86400000L;

	Host host;
	ActivityController<Audio622327> controller;
	Audio622327 activity;
	final List<String> heard = new ArrayList<>();
	final BroadcastReceiver listener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Turns M + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND into
			// "PLAYLIST_NOT_LOADED NOT_FOUND"; a missing status prints as "null".
			heard.add(intent.getAction().replace(M + "broadcast.", "") + " " + intent.getStringExtra(X + "STATUS"));
		}
	};

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		IntentFilter filter = new IntentFilter();
		// The five manager broadcasts the tests expect to hear.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(M + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
	}

	@After
	public void tearDown()
	{
		// a screen left open would answer the manager's broadcasts in later tests
		if (controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
		host.close();
	}

	void open() throws Exception
	{
		// setup runs the activity up to resumed. The settle and the 100 ms of draw come before any
		// row is read.
		controller = Robolectric.buildActivity(Audio622327.class).setup();
		activity = controller.get();
		host.settle();
		draw();
	}

	void close() throws Exception
	{
		controller.pause().stop().destroy();
		host.settle();
	}

	void draw()
	{
		shadowMainLooper().idleFor(Duration.ofMillis(100));
	}

	RecyclerView list()
	{
		return activity.findViewById(R.id.recycler);
	}

	int rows()
	{
		return list().getAdapter().getItemCount();
	}

	boolean marked(int row)
	{
		// The marked row is the one whose view is activated. The row must be laid out, or the
		// holder lookup returns null.
		return list().findViewHolderForAdapterPosition(row).itemView.isActivated();
	}

	static Playlist tracks(String id, int n)
	{
		// Builds n file tracks named saved0.mp3 to saved(n-1).mp3, using the file name as title
		// and description too.
		String[] files = new String[n], types = new String[n];
		for (int i = 0; i < n; i++)
			files[i] = "saved" + i + ".mp3";
		Arrays.fill(types, "file");
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Saved");
		expander.setTracks(files, files, files, types);
		return expander.build();
	}

	/** Makes the saved file older by the given time. */
	void age(long millis) throws Exception
	{
		File file = new File(host.app.getFilesDir(), FILE);
		// Only the timestamp field of the JSON is rewritten; for example, age(2 * DAY) moves it
		// back by 172800000 ms.
		JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), o.put("timestamp", o.getLong("timestamp") - millis).toString().getBytes("UTF-8"));
	}

	Intent manager(String action)
	{
		// Every manager intent carries FILE, so LOAD, SAVE and EXPAND all work on the same saved
		// list.
		return new Intent(M + "action." + action, null, host.app, Audio622327_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
	}

	Intent load()
	{
		// A file older than DAY is reported as stale instead of being loaded.
		return manager("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY);
	}

	/** The EXPAND intent as the screen's expandPlaylist sends it, after making its placeholder list current. */
	Intent expand()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.prefix = ID;
		Audio622327_PlaylistManager.setCurrentPlaylist(expander.build());
		// SAVE_AFTER_EXPANDING makes a successful expand also write FILE, which is why
		// PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		return manager("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio622327_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio622327_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio622327_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio622327_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs an intent through the manager; the broadcasts it sent, "ACTION STATUS" each. */
	String run(Intent intent) throws Exception
	{
		heard.clear();
		host.app.startService(intent);
		host.settle();
		return String.join(", ", heard);
	}

	@Test
	public void laterStartLoadsAFreshFileAtItsScrollPositionAndExpandsAStaleOne() throws Exception
	{
		// A fresh 30-track file is shown as saved. The 6 rows seen after aging it two days come
		// from expanding the resource arrays again.
		new Playlist.PlaylistFile(tracks(ID, 30)).save(host.app, FILE);
		open();
		assertEquals(30, rows());
		((LinearLayoutManager)list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
		draw();
		close();
		open();
		assertEquals(30, rows());
		assertEquals(20, ((LinearLayoutManager)list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		close();
		age(2 * DAY);
		open();
		assertEquals(6, rows());
	}

	@Test
	public void previousAndNextMoveTheSelectionWhenTheServiceIsOnAnotherList() throws Exception
	{
		// The service holds a different two-track list, so previous and next only move the
		// screen's own mark. Two NEXT clicks mark row 1, one PREV marks row 0, and the service's
		// list keeps index -1.
		host.service(AudioService.class).setPlaylist(tracks("other", 2));
		open();
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		draw();
		assertTrue(marked(1));
		assertFalse(marked(0));
		activity.findViewById(R.id.prev).performClick();
		draw();
		assertTrue(marked(0));
		assertEquals(-1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
	}

	@Test
	public void refreshExpandsAgainWithProgressOnItsMenuItemUntilExpanded() throws Exception
	{
		new Playlist.PlaylistFile(tracks(ID, 30)).save(host.app, FILE);
		open();
		assertEquals(30, rows());
		// The refresh item's expanded action view is its progress display. It stays expanded until
		// the settle lets the expand finish.
		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(6, rows());
	}

	@Test
	public void managerLoadsFreshStaleMissingAndUnreadableFilesExpandsAndSaves() throws Exception
	{
		// With no file yet, LOAD reports NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load()));
		// a stopped player holding this list takes the expanded one
		host.service(AudioService.class).setPlaylist(tracks(ID, 1));
		// Neither expand step sends a status. Size 6 shows that the stopped service's one-track
		// list with the same id was replaced by the expanded list.
		assertEquals("PLAYLIST_EXPANDED null, PLAYLIST_SAVED null", run(expand()));
		assertEquals(6, host.service(AudioService.class).getPlaylist().size());
		// Clearing the static current list makes the next LOAD read FILE.
		Audio622327_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null", run(load()));
		assertEquals(6, Audio622327_PlaylistManager.getCurrentPlaylist().size());
		// One minute past the one-day limit is enough for STALE.
		age(DAY + 60000);
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(load()));
		// the player's load intent skips the age check
		assertEquals("PLAYLIST_LOADED null", run(Audio622327_PlaylistManager.createLoadIntent(host.app, FILE)));
		// A lone brace is not valid JSON, so the load reports ERROR_LOADING.
		Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{".getBytes());
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load()));
		// SAVE rewrites FILE from the manager's current list, after which LOAD succeeds again.
		assertEquals("PLAYLIST_SAVED null", run(manager("SAVE")));
		assertEquals("PLAYLIST_LOADED null", run(load()));
		// Both flags are clear once every intent has been handled.
		assertFalse(Audio622327_PlaylistManager.isLoading(host.app) || Audio622327_PlaylistManager.isSaving(host.app));
	}

	@Test
	public void expandingCountsAsLoadingAndSavingAndCancelStopsItAndLaterLoads() throws Exception
	{
		// A local socket on a free port. The 10 s timeout bounds the accept in case the fetch
		// never arrives.
		ServerSocket stall = new ServerSocket(0);
		stall.setSoTimeout(10000);
		// Pointing http.proxyPort at the socket is what makes the remote fetch arrive there.
		System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort()));
		host.app.startService(expand());
		// A single step starts the expand without letting it finish.
		host.step();
		// the remote playlist's fetch waits on this socket
		Socket fetch = stall.accept();
		assertTrue(Audio622327_PlaylistManager.isExpanding(host.app));
		assertTrue(Audio622327_PlaylistManager.isLoading(host.app));
		assertTrue(Audio622327_PlaylistManager.isSaving(host.app));
		// CANCEL is handled while the fetch is still blocked. Closing both sockets then lets the
		// fetch return, so settle can complete.
		host.app.startService(manager("CANCEL"));
		host.step();
		stall.close();
		fetch.close();
		host.settle();
		// Only the cancel error is heard: no EXPANDED or SAVED broadcast, and no file is written.
		assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
		assertFalse(Audio622327_PlaylistManager.isExpanding(host.app));
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
		// The LOAD that follows reports CANCELLED_LOADING instead of NOT_FOUND, even though FILE
		// does not exist.
		assertEquals("ERROR CANCELLED_LOADING", run(load()));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
	{
		Playlist p = tracks(ID, 3);
		// With repeat off, next and previous at either end return -1 and leave the index
		// unchanged.
		p.setCurrentIndex(2);
		assertEquals(-1, p.next(MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertEquals(-1, p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, a track end at index 0 returns 0 again, and previous from 0 wraps to 2.
		assertEquals(0, p.next(TRACK_ENDED));
		assertEquals(2, p.previous());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, the end wraps: next from 2 returns 0, and previous from 0 returns 2.
		assertEquals(0, p.next(TRACK_ENDED));
		assertEquals(2, p.previous());
	}

	@Test
	public void shuffleOrderIsAPermutationFromTheCurrentTrackThatNextFollows()
	{
		Playlist p = tracks(ID, 5);
		p.setCurrentIndex(3);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffle starts at the current track, so order.get(0) is 3, and MANUAL next returns
		// the other four in order.
		p.shuffle();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		assertEquals(3, (int)order.get(0));
		for (int i = 1; i < 5; i++)
			assertEquals((int)order.get(i), p.next(MANUAL));
		// After the last shuffled track, with repeat off, next returns -1. previous then returns
		// order[3], the entry before the last.
		assertEquals(-1, p.next(MANUAL));
		assertEquals((int)order.get(3), p.previous());
		// Sorted, the order is 0 to 4, so every track appears exactly once.
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
	}

	@Test
	public void expandReadsM3uAndPlsListsAndLeavesOutOneThatCannotBeFetched()
	{
		String lists = "http://music.example.com/lists/";
		// Four entries: one file and three playlist URLs. The missing m3u is dropped, more.m3u
		// adds two tracks, and radio.pls adds a live stream plus a file whose title falls back to
		// its file name. That gives five items in source order.
		Playlist p = new Playlist.PlaylistExpander(ID, "List").expand(new String[] {"a.mp3", lists + "missing.m3u", lists + "more.m3u", lists + "radio.pls"},
				new String[] {"A", "Missing", "More", "Radio"}, new String[] {"", "", "", ""}, new String[] {"file", "playlist", "playlist", "playlist"}).getPlaylist();
		List<String> got = new ArrayList<>();
		for (AudioItem item : p.items)
			got.add(item.uri + " " + item.title + " " + item.type);
		assertEquals(Arrays.asList("a.mp3 A FILE", "http://music.example.com/songs/track4.mp3 Track 4 FILE", "http://music.example.com/songs/track5.mp3 Track 5 FILE",
				"http://radio.example.com:8000/stream Bollywood Radio LIVE_STREAM", "http://music.example.com/songs/track3.mp3 track3.mp3 FILE"), got);
	}
}
