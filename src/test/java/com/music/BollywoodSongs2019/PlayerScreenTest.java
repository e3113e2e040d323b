/*
 * Robolectric tests that press the playlist screen's buttons, options menu, rows and context menu,
 * then check AudioService's state against what the screen shows. Host makes every track prepare at
 * once with a 2000 ms duration, so the seek bar's maximum is 2000 and the total time reads "0:02".
 * Each helper calls host.settle after acting, so started intents and posted work have run before
 * anything is asserted. advance moves the main looper's fake clock, which drives position updates,
 * track ends and the paused blink.
 */
package com.music.BollywoodSongs2019;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The player as the playlist screen drives and shows it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
	Host host;
	Audio622327 activity;
	AudioService service;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		activity = Robolectric.buildActivity(Audio622327.class).setup().get();
		RecyclerView list = (RecyclerView)view(R.id.recycler);
		// The list loads in the background; the test waits for its six rows and then for quiet.
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
		host.settle();
		// Host built and bound this service in its constructor, so it is the same instance the
		// screen uses.
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		view(id).performClick();
		host.settle();
	}

	private void menu(int id) throws Exception
	{
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private View row(int position)
	{
		RecyclerView list = (RecyclerView)view(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(int position) throws Exception
	{
		row(position).performClick();
		host.settle();
	}

	// The track's context menu as the row builds it; null when the group is not offered
	private MenuItem contextItem(int position, int group)
	{
		// Builds the row's context menu directly rather than through a long press. Groups: 14
		// play, 15 resume, 16 pause, 17 stop, 18 rewind.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private void select(int position, int group) throws Exception
	{
		// The screen returns true only when it handled the item.
		assertTrue(activity.onContextItemSelected(contextItem(position, group)));
		host.settle();
	}

	private void advance(int ms) throws Exception
	{
		// Runs every task due within the span, then settles.
		shadowMainLooper().idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	// An intent to the service from outside the screen, naming track 1 for PLAY
	private void send(String action) throws Exception
	{
		// TRACK_INDEX 1 is the second row, "Track Two".
		activity.startService(new Intent("com.music.BollywoodSongs2019.audio.action." + action, null, activity, AudioService.class).putExtra("com.music.BollywoodSongs2019.extra.TRACK_INDEX", 1));
		host.settle();
	}

	private String pref(String key)
	{
		// The preferences file where the screen keeps the shuffle and repeat modes.
		return activity.getSharedPreferences("com.music.BollywoodSongs2019.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	// Layout frames move the fake clock on by a few milliseconds
	private void assertPosition(int expected, int position)
	{
		// Accepts positions from expected up to but not including expected + 100.
		assertTrue(position + " near " + expected, position >= expected && position < expected + 100);
	}

	private void assertPlaying(String title)
	{
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	private void assertNotPlaying(AudioService.State state)
	{
		assertEquals(state, service.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() throws Exception
	{
		tap(1);
		assertPlaying("Track Two");
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		SeekBar seekBar = (SeekBar)view(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		// TimeFormat turns 2000 ms into 2 seconds, shown as "0:02".
		assertEquals("0:02", text(R.id.time_total));
		advance(1000);
		assertPosition(1000, seekBar.getProgress());
		// 1000 ms is 1 second, "0:01".
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void playPausePreviousAndNextButtons() throws Exception
	{
		// nothing current yet: play starts the first track
		click(R.id.play);
		assertPlaying("Track One");
		advance(500);
		click(R.id.pause);
		assertNotPlaying(AudioService.State.Paused);
		click(R.id.play);
		assertPlaying("Track One");
		// Play after pause resumes at the paused position rather than restarting.
		assertPosition(500, service.getCurrentPosition());
		click(R.id.next);
		assertPlaying("Track Two");
		click(R.id.prev);
		assertPlaying("Track One");
	}

	@Test
	public void theSeekBarMovesThePlayer() throws Exception
	{
		tap(0);
		SeekBar seekBar = (SeekBar)view(R.id.seekbar);
		// each key step the user gives moves a twentieth of the track
		for (int i = 0; i < 10; i++)
			seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.settle();
		// Ten steps of 2000 / 20 = 100 ms each reach 1000.
		assertPosition(1000, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void stopFromTheOptionsMenu() throws Exception
	{
		tap(0);
		menu(R.id.stop);
		assertNotPlaying(AudioService.State.Stopped);
		// Stopping clears the title and resets the seek bar.
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar)view(R.id.seekbar)).getProgress());
	}

	@Test
	public void shuffleFromTheButtonAndTheMenuIsKeptAndReachesTheService() throws Exception
	{
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The shuffle order covers all six tracks.
		assertEquals(6, service.getPlaylist().shuffleOrder.size());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void repeatCyclesIsKeptAndTheServiceRepeatsAtTheTrackEnd() throws Exception
	{
		// Each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("OFF", pref("REPEAT_MODE"));
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		tap(0);
		// the two-second track ends and plays again instead of the next one
		advance(2500);
		assertPlaying("Track One");
		// 2500 is the 2000 ms track plus 500 ms into its replay.
		assertPosition(500, service.getCurrentPosition());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() throws Exception
	{
		menu(R.id.goto_current_track);
		// With nothing playing, only a toast is shown.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		RecyclerView list = (RecyclerView)view(R.id.recycler);
		list.scrollToPosition(5);
		host.settle();
		tap(5);
		list.scrollToPosition(0);
		host.settle();
		// Row 5 is scrolled out of view and has no view holder.
		assertNull(list.findViewHolderForAdapterPosition(5));
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		// The menu scrolls back to the playing row, which gets a view holder again, and shows no
		// toast.
		assertTrue(row(5).isActivated());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception
	{
		tap(2);
		advance(500);
		menu(R.id.refresh);
		// Reloading the list leaves the playing track current.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(row(2).isActivated());
		// a tap on the playing row goes on playing
		int position = service.getCurrentPosition();
		tap(2);
		assertPosition(position, service.getCurrentPosition());
		click(R.id.next);
		// The row after track 2 is the live stream.
		assertPlaying("Bollywood Radio");
	}

	@Test
	public void contextMenuPlaysPausesResumesRewindsAndStops() throws Exception
	{
		assertNull(contextItem(0, 16));
		select(0, 14);
		assertPlaying("Track One");
		assertNull(contextItem(0, 15));
		select(0, 16);
		assertNotPlaying(AudioService.State.Paused);
		select(0, 15);
		assertPlaying("Track One");
		advance(1000);
		select(0, 18);
		assertPosition(0, service.getCurrentPosition());
		select(0, 17);
		assertNotPlaying(AudioService.State.Stopped);
		assertNull(contextItem(0, 17));
	}

	@Test
	public void theScreenFollowsTheServiceAndBlinksTheTimeWhilePaused() throws Exception
	{
		send("PLAY");
		assertPlaying("Track Two");
		service.seekTo(1200);
		host.settle();
		assertEquals(1200, ((SeekBar)view(R.id.seekbar)).getProgress());
		// A seek made on the service reaches the screen: 1200 ms shows as "0:01".
		assertEquals("0:01", text(R.id.time_current));
		send("PAUSE");
		assertNotPlaying(AudioService.State.Paused);
		View time = view(R.id.time_current);
		advance(500);
		// While paused, the current time toggles visibility every 500 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		send("PLAY");
		assertPlaying("Track Two");
		// Playing again shows the time at once and keeps it shown.
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(300);
		assertEquals(View.VISIBLE, time.getVisibility());
		// a stream that can't be opened ends in the error text
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.example.com/songs/track3.mp3"), new IOException());
		send("NEXT");
		// The next track is TRACK3; it fails to open, so the player stops and shows the error
		// text.
		assertNotPlaying(AudioService.State.Stopped);
		assertEquals("Unable to play Track Three", text(R.id.track_title));
	}
}
