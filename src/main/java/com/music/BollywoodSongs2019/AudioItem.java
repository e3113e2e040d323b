package com.music.BollywoodSongs2019;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: its uri (a path in the playlist's asset folder or a URL), title,
 * description, kind and tags. Parcelable so that it can travel in an intent.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		FILE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return (this == LIVE_STREAM);
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title, artist, album, year, uri, description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in)
	{
		this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// A track inside the app's assets: its uri names no scheme.
	public boolean isAsset()
	{
		return !uri.contains("://");
	}

	public boolean hasPublicUrl()
	{
		return (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable()
	{
		return (hasPublicUrl() && !type.isLiveStream());
	}

	// The same track: both name the same uri
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		return (a == b || (a != null && b != null && Objects.equals(a.uri, b.uri)));
	}

	// The uri without its query and fragment.
	public static String stripUri(String uri)
	{
		return uri.replaceFirst("[?#].*", "");
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}
}
