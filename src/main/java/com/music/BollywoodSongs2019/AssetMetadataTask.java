package com.music.BollywoodSongs2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's own metadata (title, artist, bitrate) with MediaMetadataRetriever from
 * its file descriptor, then closes the descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files)
	{
		try (AssetFileDescriptor afd = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever())
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readMetadata(retriever);
		}
		catch (Exception e)
		{
			return StreamInfo.empty();
		}
	}
}
