/*
 * IntentService that writes a registered cache map to its file on request. onStartCommand enters
 * the foreground before handing the intent to IntentService, which queues it for onHandleIntent on
 * the worker thread. save and reply are final so AudioCacheUpdater reuses them under its own
 * action names.
 */
package com.brarolin.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file and answers SAVED, CANCELLED (no map is
 * registered) or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		this("AudioCacheSaver");
	}

	/**
	 * The name labels the worker thread; a subclass passes its own.
	 */
	AudioCacheSaver(String name)
	{
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started through startForegroundService, so the foreground must be entered at once.
		startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setContentTitle(getString(R.string.status_saving))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		// The superclass queues the intent; without this call onHandleIntent would never run.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// A missing map writes nothing; the reply carries only the filename, as in
		// "...AudioCacheSaver.broadcast.SAVED".
		reply("com.brarolin.myapp.AudioCacheSaver.broadcast." + (map == null ? "CANCELLED" : save(map, filename)),
				new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
	}

	/** Saves the map to the file; returns "SAVED" or "ERROR". */
	final String save(AudioCacheMap map, String filename)
	{
		try
		{
			map.save(this, filename);
			return "SAVED";
		}
		catch (IOException e)
		{
			return "ERROR";
		}
	}

	final void reply(String action, Intent extras)
	{
		// The given intent's extras are copied onto a new intent with the action, and the default
		// category is added, so receivers' filters must list it.
		Intent reply = new Intent(action).putExtras(extras);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
