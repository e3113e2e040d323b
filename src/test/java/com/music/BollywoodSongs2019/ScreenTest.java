/*
 * Opens the launcher screen with nothing saved. Its first start therefore has to build the list
 * from the resource arrays and the remote playlist, and write the saved file.
 */
package com.music.BollywoodSongs2019;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The playlist screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	Host host;
	ActivityController<Audio622327> controller;
	Audio622327 activity;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	Audio622327 open() throws Exception
	{
		// setup runs the activity to resumed, and the settle follows before rows are counted.
		controller = Robolectric.buildActivity(Audio622327.class).setup();
		activity = controller.get();
		host.settle();
		return activity;
	}

	int rows()
	{
		RecyclerView.Adapter adapter = ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		// Until the list arrives no adapter is set, which counts as zero rows.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	@Test
	public void firstStartExpandsTheTrackListWithTheRemotePlaylistAndSavesIt() throws Exception
	{
		open();
		assertEquals("Bollywood Songs", activity.getSupportActionBar().getTitle().toString());
		assertNotNull(activity.findViewById(R.id.music_controls));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// four entries of the arrays, and the remote list's two tracks in place of its entry
		assertEquals(6, rows());
		// The saved file shows that the expanded list was written for later starts to load.
		assertTrue(new File(activity.getFilesDir(), "Audio622327_playlist.json").exists());
	}
}
