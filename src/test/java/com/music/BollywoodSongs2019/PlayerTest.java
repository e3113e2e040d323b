/*
 * Drives the audio service through the entry points the playlist screen uses. setPlaylist hands
 * over a five-track list built from the Audio622327 resource arrays, and each action intent
 * reaches onStartCommand through startService followed by host.settle. Track ends are reached by
 * moving the main looper's fake clock with advance. Every assertion reads state back from the
 * service instance that host.service returned. The AudioCacheMap is registered under the cache
 * file's name before that service is obtained, so saved() reads the resume positions the service
 * wrote.
 */
package com.music.BollywoodSongs2019;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The player service as other code drives it, through the intents to its onStartCommand. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	/**
	 * Prefix for every extra key the service reads; a key is this prefix plus the name, for
	 * example EXTRA + "TRACK_INDEX".
	 */
	static final String EXTRA = "com.music.BollywoodSongs2019.extra.";

	Host host;
	AudioService service;
	/**
	 * Capacity 100. setUp registers it so that tests can read each track's savedPosition by its
	 * uri.
	 */
	final AudioCacheMap cache = new AudioCacheMap(100, null);
	Playlist list;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		AudioCacheService.registerCache("audio_cache.dat", cache);
		service = host.service(AudioService.class);
		// The track arrays as one list, as the screen builds a list it need not expand
		Resources res = host.app.getResources();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.prefix = "Audio622327/playlist_0";
		expander.setTracks(res.getStringArray(R.array.Audio622327_track_files), res.getStringArray(R.array.Audio622327_track_titles), res.getStringArray(R.array.Audio622327_track_descriptions), res.getStringArray(R.array.Audio622327_track_types));
		list = expander.build();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	/**
	 * The action name gets the service's action prefix, and the explicit component makes
	 * startService route the intent to AudioService.
	 */
	private Intent intent(String action)
	{
		return new Intent("com.music.BollywoodSongs2019.audio.action." + action, null, host.app, AudioService.class);
	}

	private void send(Intent intent) throws Exception
	{
		// Every send is followed by host.settle, and the tests assert only after send has
		// returned.
		host.app.startService(intent);
		host.settle();
	}

	private void send(String action) throws Exception
	{
		send(intent(action));
	}

	// As the screen does: the list handed over, then PLAY with the index
	private void play(int index) throws Exception
	{
		// The list is handed over again before every PLAY, as the screen does, so later plays keep
		// using the same Playlist object whose shuffle fields a test may have changed.
		service.setPlaylist(list);
		send(intent("PLAY").putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private void advance(int ms) throws Exception
	{
		// The tests advance 2000 or 2100 ms to reach a track's end, which is how track-end
		// handling is triggered.
		shadowMainLooper().idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	private void assertPlaying(String title)
	{
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, service.getNowPlayingText());
	}

	// The fake clock moves on by a few milliseconds of its own between steps
	private void assertNear(int expected, int position)
	{
		// Accepts a position in [expected, expected + 100). For expected 500, anything from 500 to
		// 599 passes.
		assertTrue(position + " near " + expected, position >= expected && position < expected + 100);
	}

	private int saved(String uri)
	{
		return cache.getItem(uri).savedPosition;
	}

	@Test
	public void playPauseNextPreviousAndStop() throws Exception
	{
		// Index 1 is Track Two. NEXT from a paused track starts Track Three, which is streamed.
		// PREV back to Track Two ends streaming, and STOP also leaves the player unprepared.
		play(1);
		assertPlaying("Track Two");
		send("PAUSE");
		assertEquals(AudioService.State.Paused, service.getState());
		send("NEXT");
		assertPlaying("Track Three");
		assertTrue(service.isStreaming());
		send("PREV");
		assertPlaying("Track Two");
		assertFalse(service.isStreaming());
		send("STOP");
		assertEquals(AudioService.State.Stopped, service.getState());
		assertFalse(service.isPrepared());
	}

	@Test
	public void playForAListNotHeldLoadsItThroughItsLoadIntentFirst() throws Exception
	{
		// The list exists only as a saved file. PLAY carries its id and a PendingIntent wrapping
		// the manager's load intent, for a service that holds no list with that id.
		new Playlist.PlaylistFile(list).save(host.app, "Audio622327_playlist.json");
		Intent load = Audio622327_PlaylistManager.createLoadIntent(host.app, "Audio622327_playlist.json");
		send(intent("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", list.id)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
		// The test does not rely on the settle in send here; it waits until the service reports
		// playing.
		host.until(service::isPlaying);
		assertPlaying("Track Two");
		assertTrue(list.isSameAs(service.getPlaylist()));
		// Equal content in a different object shows that the service took the list loaded from the
		// file, not the test's instance.
		assertNotSame(list, service.getPlaylist());
	}

	@Test
	public void aTrackEndAdvancesByTheRepeatAndShuffleModes() throws Exception
	{
		// the last track ends: repeat off stops, repeat all starts over
		play(4);
		// With repeat off, the end of the last track (index 4) stops playback instead of wrapping
		// around.
		advance(2100);
		assertEquals(AudioService.State.Stopped, service.getState());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(4);
		advance(2100);
		assertPlaying("Track One");
		// shuffled, the track after the first in the shuffle order
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The order is fixed so the outcome is known. Track One (index 0) is first in the order,
		// so its end moves to index 3, Bollywood Radio.
		list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 3, 1, 4, 2));
		advance(2000);
		assertPlaying("Bollywood Radio");
		// one track repeats itself
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		advance(2000);
		assertPlaying("Bollywood Radio");
	}

	@Test
	public void aFailingStreamIsRetriedThenReportsAnError() throws Exception
	{
		List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.music.BollywoodSongs2019.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter);
		// Every prepare of Track Three's URL throws IOException, so each retry fails as well.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.example.com/songs/track3.mp3"), new IOException());
		play(2);
		// Three attempts are counted before the service gives up, stops and sends exactly one
		// ERROR broadcast naming the track.
		assertEquals(3, service.retryCount);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(Arrays.asList("Unable to play Track Three"), errors);
	}

	@Test
	public void audioFocusLossPausesAndItsReturnResumes() throws Exception
	{
		play(0);
		AudioManager audio = (AudioManager)host.app.getSystemService(Context.AUDIO_SERVICE);
		// This is the listener the service passed with its last focus request. Calling it directly
		// delivers focus changes as the system would.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(AudioService.State.Paused, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.State.Playing, service.getState());
		// the screen's own actions drop the pending resume
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.State.Paused, service.getState());
		// a lasting loss is not resumed
		send("PLAY");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.State.Paused, service.getState());
	}

	@Test
	public void resumePositionsAreKeptOnPauseAndStopAndUsedAtStart() throws Exception
	{
		play(0);
		advance(500);
		send("PAUSE");
		// Pause saves about 500 ms for track1.mp3, the uri at index 0.
		int paused = saved("track1.mp3");
		assertNear(500, paused);
		send("PLAY");
		advance(500);
		send("STOP");
		int stopped = saved("track1.mp3");
		// Stop adds the second 500 ms, so the saved position is about paused + 500, for example
		// 500 becomes 1000.
		assertNear(paused + 500, stopped);
		play(0);
		// Playing the same track again seeks to its saved position.
		assertNear(stopped, service.getCurrentPosition());
		// leaving a playing track keeps where it was left
		advance(500);
		// Switching to index 1 and back without a STOP still keeps the position that was reached.
		play(1);
		play(0);
		assertNear(stopped + 500, service.getCurrentPosition());
		// the track's end clears it
		advance(2000);
		assertEquals(0, saved("track1.mp3"));
	}
}
