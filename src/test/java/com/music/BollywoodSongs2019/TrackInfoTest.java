/*
 * Tests the track info dialog opened from a row's context menu and its survival across activity
 * recreation. It also provides the static row, menu, choose and pick helpers that RingtoneTest
 * uses. Metadata is supplied through ShadowMediaMetadataRetriever keyed by DataSource, so
 * registered values come back only when the app opens the same source. StreamInfoTask is called
 * directly against local servers to check how the status page is parsed and how a silent server is
 * handled.
 */
package com.music.BollywoodSongs2019;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** Track info from a track's context menu (files, URLs, a stream's status page), and rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	Host host;
	ActivityController<Audio622327> controller;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// An asset's descriptor is known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	Audio622327 open() throws Exception
	{
		controller = Robolectric.buildActivity(Audio622327.class).setup();
		host.settle();
		return controller.get();
	}

	/** The track's row, scrolled to. */
	static View row(Audio622327 activity, int position)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolling comes first because findViewByPosition returns null for a row that is not laid
		// out.
		list.scrollToPosition(position);
		// A frame lays the row out.
		shadowMainLooper().idleFor(Duration.ofMillis(50));
		return list.getLayoutManager().findViewByPosition(position);
	}

	/** Long-presses the track's row: its context menu. */
	static android.app.AlertDialog menu(Audio622327 activity, int position)
	{
		row(activity, position).performLongClick();
		return (android.app.AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** Picks the menu's item with that label; false when it has none. */
	static boolean choose(Audio622327 activity, android.app.AlertDialog menu, int label)
	{
		// Items are matched by their text against the label's string, so a label missing from the
		// menu returns false without any click.
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(activity.getString(label)))
			{
				shadowOf(menu).clickOnItem(i);
				return true;
			}
		return false;
	}

	static void pick(Audio622327 activity, int position, int label)
	{
		assertTrue(choose(activity, menu(activity, position), label));
	}

	/** The info dialog's title, status and description texts. */
	static String[] texts(Dialog dialog)
	{
		String[] texts = new String[3];
		// The title, stream status and description views, in that order.
		int[] ids = {R.id.title_text, R.id.shoutcast_text, R.id.description_text};
		for (int i = 0; i < 3; i++)
			texts[i] = ((TextView)dialog.findViewById(ids[i])).getText().toString();
		return texts;
	}

	String[] info(Audio622327 activity, int position) throws Exception
	{
		// The settle lets the info lookup finish before the dialog's texts are read.
		pick(activity, position, R.string.audio_context_menu_track_info);
		host.settle();
		return texts(ShadowDialog.getLatestDialog());
	}

	static void addMetadata(DataSource source, String artist, String title, String bitrate)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, bitrate);
	}

	@Test
	public void trackInfoShowsAnAssetAUrlTrackALiveStreamAndTheErrorForAMissingAsset() throws Exception
	{
		Audio622327 activity = open();
		try (AssetFileDescriptor asset = activity.getAssets().openFd("Audio622327/playlist_0/track1.mp3"))
		{
			// The source is keyed by descriptor, start offset and length; the transform in setUp
			// makes the descriptor part depend only on the offset.
			addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), "Arijit", "Tum Hi Ho", null);
		}
		addMetadata(DataSource.toDataSource("http://music.example.com/songs/track3.mp3"), "Shreya", "Third", "192000");

		// The title text is the track title, a blank line, then the artist and title joined by " -
		// ".
		assertEquals("Track One\n\nArijit - Tum Hi Ho", info(activity, 0)[0]);
		String[] urlInfo = info(activity, 2);
		assertEquals("Track Three\n\nShreya - Third", urlInfo[0]);
		// A bitrate of 192000 is shown divided by 1000, as 192 kbps.
		assertTrue(urlInfo[1].endsWith("Bitrate: 192 kbps"));
		// One listener on the radio while its status page is read.
		try (InputStream listener = new URL("http://radio.example.com:8000/stream").openStream())
		{
			String[] stream = info(activity, 3);
			assertEquals("Bollywood Radio\n\ntrack3", stream[0]);
			// The status page counts the open listener. The line between the unique and maximum
			// listeners varies, so .* matches it.
			assertTrue(stream[1].matches("Stream is online\nListeners: 1 \\(1 unique\\)\n.*\nMaximum listeners: 32\nBitrate: 128 kbps"));
		}

		// The app next starts with a saved list naming an asset it no longer has.
		controller.pause().stop().destroy();
		host.settle();
		// The first host is closed before the saved file is edited, and a new host then starts the
		// app again.
		host.close();
		Path saved = new File(activity.getFilesDir(), "Audio622327_playlist.json").toPath();
		// Renames the track2.mp3 entry in the saved JSON to an asset that does not exist.
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("\"track2.mp3\"", "\"gone.mp3\"").getBytes("UTF-8"));
		host = new Host();
		String[] error = info(open(), 1);
		assertEquals("Track Two", error[0]);
		// The title still shows, and the description carries the error.
		assertEquals("Unable to get the track info.\n\nThe track's details could not be read.", error[2]);
		// OK leaves nothing on screen
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void rotationKeepsTheStatusTextAndAnOpenTrackInfoDialog() throws Exception
	{
		Audio622327 activity = open();
		// Clicking row 0 plays Track One, which becomes the status text checked after recreation.
		row(activity, 0).performClick();
		host.settle();
		String status = ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
		String[] shown = info(activity, 2);
		Dialog before = ShadowDialog.getLatestDialog();

		controller.recreate();
		host.settle();
		activity = controller.get();
		assertEquals("Track One", status);
		assertEquals(status, ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// After recreation there is a new dialog instance, shown, with the same three texts.
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		assertArrayEquals(shown, texts(dialog));

		// Rotated while an asset's details are read: the new screen reads them before its list arrives.
		String[] asset = info(activity, 0);
		// The info is picked again without settling, so the details are still being read when the
		// activity is recreated.
		pick(activity, 0, R.string.audio_context_menu_track_info);
		controller.recreate();
		host.settle();
		assertArrayEquals(asset, texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void statusPageWithFewerFieldsAndAServerThatDoesNotAnswer() throws Exception
	{
		HttpServer radio = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Serves the page StreamInfoTask requests at this path on the stream's host.
		radio.createContext("/7.html", exchange ->
		{
			byte[] body = "<html><body>2,1,4</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		radio.start();
		StreamInfo info = new StreamInfoTask(null).doInBackground("http://127.0.0.1:" + radio.getAddress().getPort() + "/stream");
		// The three comma-separated fields fill current listeners, status and peak listeners in
		// that order: 2, 1, 4. The fields not present stay 0, and the server title stays empty.
		assertEquals("2 1 4 0 0 0 ", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners + " "
				+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getServerTitle());
		radio.stop(0);

		// Connected, but never a reply: the read times out.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// On timeout the task returns the shared empty instance itself, not a copy.
			assertSame(StreamInfo.empty(), new StreamInfoTask(null).doInBackground("http://127.0.0.1:" + silent.getLocalPort() + "/stream"));
		}
	}
}
