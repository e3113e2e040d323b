package com.music.BollywoodSongs2019;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An audio cache in memory: one CacheItem per track URI, at most capacity of them; the least
 * recently used one goes first, and its file with it. Changes go to statusListener. Saved to and
 * loaded from a JSON file (save, load). Methods are synchronized: services, their worker threads
 * and the screen's CacheSyncTask share a map.
 */
public class AudioCacheMap
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener
	{
		void onDeleted(String id, String path, boolean fileMarkedDeleted);
	}

	public AudioCacheController.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// access order: get and put make an item the most recently used
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= capacity)
					return false;
				dropped(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	// deletes the file of an item pushed out of the cache and tells deleteListener
	private void dropped(String id, CacheItem item)
	{
		if (item.filename.length() > 0)
		{
			String path = getDirectory() + "/" + item.filename;
			File file = new File(path);
			boolean deleted = !file.exists() || file.delete();
			if (deleteListener != null)
				deleteListener.onDeleted(id, path, deleted);
		}
	}

	// the item for id, added when unknown
	private CacheItem item(String id)
	{
		CacheItem item = items.get(id);
		if (item == null)
		{
			item = new CacheItem();
			items.put(id, item);
		}
		return item;
	}

	private void changed(String id, CacheItem item)
	{
		if (statusListener != null)
			statusListener.onStatusChanged(id, item.state);
	}

	public synchronized boolean hasItem(String id)
	{
		return items.containsKey(id);
	}

	/**
	 * The item kept for id, or a new empty one (not added) when id is unknown.
	 */
	public synchronized CacheItem getItem(String id)
	{
		CacheItem item = items.get(id);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String id)
	{
		return getItem(id).cached;
	}

	public synchronized CacheItem.State getState(String id)
	{
		return getItem(id).state;
	}

	public synchronized String getFileName(String id)
	{
		return getItem(id).filename;
	}

	public synchronized void setCached(String id, boolean cached)
	{
		CacheItem item = item(id);
		item.cached = cached;
		changed(id, item);
	}

	public synchronized void setState(String id, CacheItem.State state)
	{
		CacheItem item = item(id);
		item.state = state;
		changed(id, item);
	}

	public synchronized void setSize(String id, long size)
	{
		CacheItem item = item(id);
		item.size = size;
		changed(id, item);
	}

	public synchronized void setStateAndSize(String id, long size, CacheItem.State state)
	{
		CacheItem item = item(id);
		item.size = size;
		item.state = state;
		changed(id, item);
	}

	/**
	 * The listener hears of it too (with the unchanged state), so the position gets saved.
	 */
	public synchronized void setSavedPosition(String id, int position)
	{
		CacheItem item = item(id);
		item.savedPosition = position;
		changed(id, item);
	}

	public synchronized void setFileName(String id, String filename)
	{
		item(id).filename = filename;
	}

	/**
	 * The id's last path segment made safe for a file name (extension kept), behind the hash of
	 * the whole id so that equal names from different URIs stay apart.
	 */
	public String createFileName(String id)
	{
		String name = id.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(id.hashCode()) + "_" + name;
	}

	/**
	 * The cache folder plus the item's file name, "" when it has none. A key the map doesn't know
	 * is taken as a file name itself (CacheSyncTask passes the items' file names).
	 */
	public synchronized String getFilePath(String id)
	{
		String name = items.containsKey(id) ? items.get(id).filename : id;
		return (name == null || name.length() == 0) ? "" : getDirectory() + "/" + name;
	}

	public String getDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.music.BollywoodSongs2019/files/audio_cache";
	}

	/**
	 * Adds the other map's items. For an id in both, the other's item (callers pass the map in
	 * use, the newer one) replaces this one's, unless only this one's is cached: a downloaded file
	 * is not forgotten.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || !mine.cached || entry.getValue().cached)
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the items, least recently used first, as a JSON array.
	 */
	public synchronized void save(File file) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("id", entry.getKey()).put("cached", item.cached).put("state", item.state.name())
					.put("filename", item.filename).put("size", item.size).put("savedPosition", item.savedPosition));
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a map written by save (no listeners yet); FileNotFoundException when there is no file.
	 */
	public static AudioCacheMap load(File file) throws IOException, JSONException
	{
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(data);
		}
		JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.cached = json.getBoolean("cached");
			item.state = CacheItem.State.valueOf(json.getString("state"));
			item.filename = json.getString("filename");
			item.size = json.getLong("size");
			item.savedPosition = json.getInt("savedPosition");
			map.items.put(json.getString("id"), item);
		}
		return map;
	}
}
