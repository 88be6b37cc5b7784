/*
 * Holds one track's cache status, file name, cached flag and saved position; empty gives the blank
 * state and copy an independent snapshot.
 */
package com.brarolin.myapp;

/** The cache state of one track: a copy taken from its {@link AudioCacheMap}. */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public Status status = Status.NONE;
	/** Name of the downloaded file in the cache folder, or "" without one. */
	public String fileName = "";
	/** True when the file is downloaded. */
	public boolean cached;
	/** The saved playback position, in milliseconds. */
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		// Strings are immutable, so copying field by field keeps the snapshot apart from its
		// source.
		CacheItem item = new CacheItem();
		item.status = status;
		item.fileName = fileName;
		item.cached = cached;
		item.progress = progress;
		return item;
	}
}
