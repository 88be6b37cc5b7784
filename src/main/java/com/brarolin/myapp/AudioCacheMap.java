/*
 * Holds the cache entries of one index file in a HashMap guarded by the object's own lock. Entries
 * are created on first write through item(), while reads of unknown keys return defaults without
 * creating one. Listener calls and file deletions run outside the lock, and only bare file names
 * are stored, so every path is rebuilt under getDirectory. save and load turn the map into and out
 * of a JSON object keyed by track URL.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index of one cache file: the {@link CacheItem} of each track, by key (the track's
 * URL). Safe to use from the worker services; it is kept in the app's files as JSON.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		/** Called after the map deleted an item's replaced file. */
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile CacheStatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Callers hold the lock, except load, which fills a map that no other thread has yet.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Copies the items of the other map into this one; its items replace those of the same key. */
	public void mergeFrom(AudioCacheMap other)
	{
		// The other map is copied under its own lock and then put in under this one, so the two
		// locks are never held together and two maps merging into each other cannot deadlock; a
		// key in both ends with a copy of the other's item.
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		item(key).cached = flag;
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// Read once into a local so the null check and the call see the same listener; the
		// callback runs after the lock is released.
		CacheStatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onChange(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The full path of a key's file, or of a file name in the cache folder; "" when the key has no
	 * file.
	 */
	public synchronized String getFilePath(String keyOrFileName)
	{
		CacheItem item = items.get(keyOrFileName);
		String fileName = item != null ? item.fileName : keyOrFileName;
		// Example: an item with fileName "ab12_99.mp3" gives getDirectory() + "/ab12_99.mp3", an
		// unknown "song.mp3" gives getDirectory() + "/song.mp3", and an item with a null or empty
		// name gives "".
		return fileName == null || fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
	}

	/**
	 * Records where the key's file lands; a different file that the item had is deleted.
	 */
	public void setFilePath(String key, String path)
	{
		String oldPath;
		synchronized (this)
		{
			// For a key without an item, getFilePath takes the key itself as a file name in the
			// cache folder, and that file is deleted only if it exists.
			oldPath = getFilePath(key);
			// Only the name is kept, so a path in another folder is later read back as the file of
			// that name inside the cache folder.
			item(key).fileName = new File(path).getName();
		}
		// The old file is checked and deleted after the lock is released, and the listener hears
		// whether delete succeeded.
		File oldFile = new File(oldPath);
		if (!oldPath.isEmpty() && !oldPath.equals(path) && oldFile.exists())
		{
			boolean deleted = oldFile.delete();
			DeleteListener listener = deleteListener;
			if (listener != null)
			{
				listener.onDeleted(key, oldPath, deleted);
			}
		}
	}

	/** The folder of downloaded tracks, in the app's own external files. */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.brarolin.myapp/files/audio_cache").getPath();
	}

	/** A new file path in the cache folder for the key, keeping the extension of its URL. */
	public String generateFilePath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0)
		{
			name = name.substring(0, query);
		}
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
				+ System.currentTimeMillis() + extension).getPath();
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A copy is returned, so callers cannot change the stored item.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	/** Writes the items to the named file in the app's files. */
	public void save(Context context, String filename) throws IOException
	{
		JSONObject json = new JSONObject();
		try
		{
			// The JSON is built under the lock and written after it is released; each value holds
			// the status by enum name, fileName, cached and progress.
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject()
							.put("status", item.status.name())
							.put("fileName", item.fileName)
							.put("cached", item.cached)
							.put("progress", item.progress));
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier contents of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads a map from the named file in the app's files.
	 *
	 * @throws java.io.FileNotFoundException When there is no such file.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			// The whole file is read into memory before parsing.
			DownloadUtils.copy(in, bytes);
		}
		finally
		{
			in.close();
		}
		// The loaded map has no delete listener and no status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject value = json.getJSONObject(key);
				CacheItem item = map.item(key);
				item.status = CacheItem.Status.valueOf(value.getString("status"));
				item.fileName = value.getString("fileName");
				item.cached = value.getBoolean("cached");
				item.progress = value.getInt("progress");
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// An unknown status name makes valueOf throw IllegalArgumentException, which, like a
			// missing field, fails the whole load as an IOException.
			throw new IOException(e);
		}
		return map;
	}
}
