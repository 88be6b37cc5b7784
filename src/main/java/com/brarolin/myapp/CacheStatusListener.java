/*
 * Receives the key of a cached item together with the status it has just moved to.
 */
package com.brarolin.myapp;

/** Told of every status change of a cached item. */
public interface CacheStatusListener
{
	void onChange(String key, CacheItem.Status status);
}
