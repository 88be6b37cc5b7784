/*
 * Holds listener counts, bitrate and song title taken from a stream's status page. A single shared
 * empty instance stands for no data.
 */
package com.brarolin.myapp;

/** The status of a live stream, as its server's status page gives it. */
public class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	/** Non-zero when the stream is online. */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * This field is package-private, so only code in this package sets the title. Other code reads
	 * it through getSongTitle.
	 */
	String songTitle = "";

	/** The one "no metadata" instance; callers compare with it by identity. */
	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
