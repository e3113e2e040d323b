package com.music.BollywoodSongs2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a URL or file track's own metadata (title, artist, bitrate) with MediaMetadataRetriever.
 */
public class UrlMetadataTask extends TrackInfoTask<String>
{
	public UrlMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... uris)
	{
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (Exception e)
		{
			return StreamInfo.empty();
		}
	}
}
