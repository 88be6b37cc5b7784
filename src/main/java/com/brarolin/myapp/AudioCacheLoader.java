/*
 * IntentService worker that turns a filename request into a loaded cache map and one local
 * broadcast. Requests run one at a time on its worker thread, and the map is registered before the
 * reply is sent, so a LOADED receiver can look it up by the same filename.
 */
package com.brarolin.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into an {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#registerCacheMap} and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_FILENAME = "com.brarolin.myapp.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.brarolin.myapp.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// The action ends in the result, as in
		// "com.brarolin.myapp.AudioCacheLoader.broadcast.LOADED".
		Intent reply = new Intent("com.brarolin.myapp.AudioCacheLoader.broadcast." + result);
		// The default category is added, so a receiver's filter must list it to match.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
