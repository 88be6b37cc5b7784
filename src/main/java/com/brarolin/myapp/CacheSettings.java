/*
 * Keeps two global flags in static fields that code in this package may change and the getters
 * read: caching starts on and automatic download off.
 */
package com.brarolin.myapp;

/** The app's offline cache settings. */
public class CacheSettings
{
	static boolean cachingEnabled = true;
	static boolean autoDownloadEnabled = false;

	/** Whether tracks may be downloaded for offline play. */
	public static boolean isCachingEnabled()
	{
		return cachingEnabled;
	}

	/** Whether queued tracks are downloaded without being asked for one by one. */
	public static boolean isAutoDownloadEnabled()
	{
		return autoDownloadEnabled;
	}
}
