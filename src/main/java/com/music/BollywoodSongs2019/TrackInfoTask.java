package com.music.BollywoodSongs2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background track info lookups: the subclass finds a StreamInfo for its input, and
 * the listener gets it on the main thread.
 */
public abstract class TrackInfoTask<Input> extends AsyncTask<Input, Void, StreamInfo>
{
	public interface Listener
	{
		void onResultsReady(TrackInfoTask task, StreamInfo streamInfo);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo)
	{
		listener.onResultsReady(this, streamInfo);
	}

	/**
	 * Reads title, artist and bitrate from a retriever whose data source is set.
	 * "Artist - Title" (or whichever exists) becomes the server title, the bitrate is in kbps.
	 * StreamInfo.empty() when none of them is there.
	 */
	protected static StreamInfo readMetadata(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && artist == null && bitrate == null)
			return StreamInfo.empty();

		StreamInfo info = new StreamInfo();
		info.title = (artist != null && title != null) ? artist + " - " + title : (artist != null ? artist : title);
		if (bitrate != null)
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		return info;
	}
}
