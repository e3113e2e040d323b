package com.music.BollywoodSongs2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with its current track, shuffle order and repeat mode, which decide the track
 * that plays next. PlaylistExpander builds it from the track arrays (fetching remote .pls and .m3u
 * entries when expanding); PlaylistFile saves and loads it as JSON in the app's files folder.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum Type
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	// Shared by every list for shuffling; set up by initialize().
	private static Random random;

	public String name, id, ownerClassName, assetFolder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public Type type = Type.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.PENDING;
	public ArrayList<AudioItem> items = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.State playerState = AudioService.State.Stopped;
	public JSONArray sections;
	public int defaultDuration;
	public String media;
	public JSONObject properties;

	private int currentIndex = -1;

	private Playlist()
	{
	}

	// The list a PlaylistFile has loaded.
	public Playlist(PlaylistFile file, Context context)
	{
		Playlist p = file.playlist;
		name = p.name;
		id = p.id;
		ownerClassName = p.ownerClassName;
		assetFolder = p.assetFolder;
		shuffleMode = p.shuffleMode;
		type = p.type;
		repeatMode = p.repeatMode;
		expandState = p.expandState;
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		currentIndex = p.currentIndex;
		sections = p.sections;
		defaultDuration = p.defaultDuration;
		media = p.media;
		properties = p.properties;
	}

	public static synchronized void initialize()
	{
		if (random == null)
			random = new Random();
	}

	// True when the app's track list holds a remote playlist entry, which the expander must fetch.
	public static boolean isExpandable(Context context)
	{
		return Arrays.asList(context.getResources().getStringArray(R.array.Audio622327_track_types)).contains("playlist");
	}

	public boolean isSameAs(Playlist other)
	{
		return (other != null && Objects.equals(id, other.id));
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0 && index < items.size());
	}

	public AudioItem getItem(int index)
	{
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null ? item.uri : null);
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public boolean isCurrentIndex(int index)
	{
		return (index == currentIndex);
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int size()
	{
		return items.size();
	}

	// A fresh random order of all indexes, the current track first if there is one.
	public void shuffle()
	{
		initialize();
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		shuffleOrder = order;
	}

	// Moves to the next track; a track that ended with repeat ONE_TRACK plays again.
	public int next(AdvanceReason reason)
	{
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		return move(1);
	}

	public int previous()
	{
		return move(-1);
	}

	// Steps through the play order (the shuffle order when shuffling). Past either end it wraps
	// unless repeat is OFF, which returns -1 and keeps the index. With no current track it takes
	// the first in order.
	private int move(int step)
	{
		int size = items.size();
		if (size == 0)
			return -1;
		boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
		if (shuffled && shuffleOrder.size() != size)
			shuffle();
		int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex);
		position = (isValidIndex(currentIndex) && position >= 0 ? position + step : 0);
		if (position < 0 || position >= size)
		{
			if (repeatMode == RepeatMode.OFF)
				return -1;
			position = (position + size) % size;
		}
		currentIndex = (shuffled ? shuffleOrder.get(position) : position);
		return currentIndex;
	}

	/**
	 * Builds lists from the app's track arrays: with (Context) at once, a remote playlist entry
	 * staying one item; with (id, name) by expand, which fetches each remote playlist entry over
	 * HTTP and lists its tracks in its place.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING, RUNNING, EXPANDED, CANCELLED
		}

		// FileN=, TitleN=, LengthN= lines of a .pls list.
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
		private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");
		// #EXTINF:length,title line of a .m3u list.
		private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*(-?\\d+)[^,]*,(.*)");

		public String prefix, ownerClassName;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandState expandState = ExpandState.PENDING;
		public JSONArray sections;
		public int defaultDuration;
		public String media;
		public JSONObject properties;
		public volatile ExpandState state = ExpandState.PENDING;

		private String name;
		private String[] files, titles, descriptions, types;
		private volatile boolean cancelled;
		private Playlist result;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			prefix = id;
			this.name = name;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build()
		{
			return collect(prefix, false);
		}

		// Cancel stops it between entries.
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = ExpandState.RUNNING;
			setTracks(files, titles, descriptions, types);
			expandState = ExpandState.EXPANDED;
			result = collect(name, true);
			state = (cancelled ? ExpandState.CANCELLED : ExpandState.EXPANDED);
			return this;
		}

		public Playlist getPlaylist()
		{
			return result;
		}

		public void cancel()
		{
			cancelled = true;
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		// The list with this expander's settings; id and asset folder are the prefix.
		private Playlist collect(String listName, boolean fetch)
		{
			Playlist p = new Playlist();
			p.name = listName;
			p.id = prefix;
			p.assetFolder = prefix;
			p.ownerClassName = ownerClassName;
			p.type = type;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.expandState = expandState;
			p.sections = sections;
			p.defaultDuration = defaultDuration;
			p.media = media;
			p.properties = properties;
			for (int i = 0; files != null && i < files.length && !cancelled; i++)
			{
				AudioItem.Type itemType = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT));
				if (fetch && itemType == AudioItem.Type.PLAYLIST)
				{
					try
					{
						p.items.addAll(fetchTracks(files[i], descriptions[i]));
					}
					catch (IOException e)
					{
						// An entry that can't be fetched is left out.
						e.printStackTrace();
					}
				}
				else
					p.items.add(new AudioItem(files[i], titles[i], descriptions[i], itemType));
			}
			return p;
		}

		// The tracks of a remote .pls (known by its [playlist] header) or .m3u list, titled as the
		// list gives them or else by file name; a length of -1 marks a live stream.
		private static ArrayList<AudioItem> fetchTracks(String listUrl, String description) throws IOException
		{
			URL base = new URL(listUrl);
			HttpURLConnection connection = (HttpURLConnection)base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Entry number -> {uri, title, length}.
			TreeMap<Integer, String[]> entries = new TreeMap<>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				boolean pls = false;
				String line, title = null, length = null;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();
					Matcher plsEntry = PLS_ENTRY.matcher(line);
					Matcher extinf = EXTINF.matcher(line);
					if (line.equalsIgnoreCase("[playlist]"))
						pls = true;
					else if (pls && plsEntry.matches())
						entries.computeIfAbsent(Integer.parseInt(plsEntry.group(2)), n -> new String[3])[PLS_KEYS.indexOf(plsEntry.group(1).toLowerCase(Locale.ROOT))] = plsEntry.group(3);
					else if (!pls && extinf.matches())
					{
						length = extinf.group(1);
						title = extinf.group(2);
					}
					else if (!pls && line.length() > 0 && !line.startsWith("#"))
					{
						entries.put(entries.size(), new String[] {line, title, length});
						title = null;
						length = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			ArrayList<AudioItem> tracks = new ArrayList<>();
			for (String[] entry : entries.values())
			{
				if (entry[0] == null)
					continue;
				String uri = new URL(base, entry[0]).toString();
				String title = (entry[1] != null && entry[1].length() > 0 ? entry[1] : uri.substring(uri.lastIndexOf('/') + 1));
				tracks.add(new AudioItem(uri, title, description, "-1".equals(entry[2]) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
			}
			return tracks;
		}
	}

	/**
	 * Saves a list to, and loads one from, a JSON file in the app's files folder, with the time it
	 * was saved. A load can be cancelled between items by setting state to CANCELLING.
	 */
	public static class PlaylistFile
	{
		public enum LoadState
		{
			PENDING, RUNNING, CANCELLING, CANCELLED, DONE
		}

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			LoadState s = state;
			return (s == LoadState.CANCELLING || s == LoadState.CANCELLED);
		}

		// Throws FileNotFoundException when there is no file, IOException when it can't be read.
		public void load(Context context, String filename) throws IOException
		{
			if (state == LoadState.PENDING)
				state = LoadState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
			{
				String line;
				while ((line = in.readLine()) != null)
					text.append(line).append('\n');
			}
			try
			{
				JSONObject o = new JSONObject(text.toString());
				Playlist p = new Playlist();
				timestamp = o.getLong("timestamp");
				p.name = o.optString("name", null);
				p.id = o.optString("id", null);
				p.ownerClassName = o.optString("ownerClassName", null);
				p.assetFolder = o.optString("assetFolder", null);
				p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
				p.type = Type.valueOf(o.getString("type"));
				p.expandState = PlaylistExpander.ExpandState.valueOf(o.getString("expandState"));
				p.currentIndex = o.getInt("currentIndex");
				p.sections = o.optJSONArray("sections");
				p.defaultDuration = o.getInt("defaultDuration");
				p.media = o.optString("media", null);
				p.properties = o.optJSONObject("properties");
				JSONArray order = o.getJSONArray("shuffleOrder");
				for (int i = 0; i < order.length(); i++)
					p.shuffleOrder.add(order.getInt(i));
				JSONArray items = o.getJSONArray("items");
				for (int i = 0; i < items.length() && !isCancelled(); i++)
				{
					JSONObject j = items.getJSONObject(i);
					AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null), j.optString("description", null), AudioItem.Type.valueOf(j.getString("type")));
					item.artist = j.optString("artist", null);
					item.album = j.optString("album", null);
					item.year = j.optString("year", null);
					p.items.add(item);
				}
				playlist = p;
				state = (isCancelled() ? LoadState.CANCELLED : LoadState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			Playlist p = playlist;
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items)
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				JSONObject o = new JSONObject().put("timestamp", timestamp).put("name", p.name).put("id", p.id).put("ownerClassName", p.ownerClassName)
						.put("assetFolder", p.assetFolder).put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name()).put("type", p.type.name())
						.put("expandState", p.expandState.name()).put("currentIndex", p.currentIndex).put("sections", p.sections).put("defaultDuration", p.defaultDuration)
						.put("media", p.media).put("properties", p.properties).put("shuffleOrder", new JSONArray(p.shuffleOrder)).put("items", items);
				out.write(o.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}
}
