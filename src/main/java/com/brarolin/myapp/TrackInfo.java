/*
 * Holds the artist, album and year tags, each starting as an empty string rather than null.
 */
package com.brarolin.myapp;

/** Tags of an audio file. */
public class TrackInfo
{
	public String artist = "";
	public String album = "";
	public String year = "";
}
