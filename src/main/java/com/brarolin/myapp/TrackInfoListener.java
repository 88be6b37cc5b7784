/*
 * Callback through which a tag reader hands back what it read from one file.
 */
package com.brarolin.myapp;

/** Receives the tags of a file; null when they could not be read. */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
