/*
 * Adds a title to the artist, album and year inherited from TrackInfo, and it also starts as an
 * empty string.
 */
package com.brarolin.myapp;

/** Tags of an audio file, with its title. */
public class TrackProperties extends TrackInfo
{
	public String title = "";
}
