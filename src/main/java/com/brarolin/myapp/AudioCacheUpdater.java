/*
 * Marks one downloaded track as cached in the index of a named cache file and writes that index
 * back. It prefers the map already registered with AudioCacheService, so the copy in memory and
 * the file agree, and otherwise reads the file, starting empty when the file does not exist yet.
 */
package com.brarolin.myapp;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of another cache file (AUDIO_CACHE_FILENAME, KEY, PATH)
 * and saves that file. Answers SAVED, CANCELLED or ERROR with all the request's extras, so
 * AUTOPLAY and AUTOPLAY_INTENT are passed on. Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.brarolin.myapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brarolin.myapp.extra.KEY");
		String path = intent.getStringExtra("com.brarolin.myapp.extra.PATH");
		String result;
		// Any missing extra cancels the request without touching a map.
		if (filename == null || key == null || path == null)
		{
			result = "CANCELLED";
		}
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null)
				{
					map = readMap(filename);
				}
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				// Set last; it may delete a different file the item pointed to before.
				map.setFilePath(key, path);
				result = save(map, filename);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		// The whole request goes back as extras, so everything the sender put in returns with the
		// result.
		reply("com.brarolin.myapp.AudioCacheUpdater.broadcast." + result, intent);
	}

	private AudioCacheMap readMap(String filename) throws IOException
	{
		try
		{
			return AudioCacheMap.load(this, filename);
		}
		catch (FileNotFoundException e)
		{
			// A missing file starts an empty index, so the first download creates the file.
			return new AudioCacheMap(null);
		}
	}
}
