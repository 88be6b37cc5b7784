/*
 * Parcelable record of one playlist track: display metadata, a URL or asset path, and a Source
 * that decides whether it is bundled, downloadable or a live stream. Items are compared by URL and
 * title rather than identity, and travel through a Parcel as a single string array.
 */
package com.brarolin.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	/** Where a track comes from, named by the playlist's track types. */
	public enum Source
	{
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A remote file that can be downloaded. */
		FILE,
		/** A live stream, which has no end. */
		STREAM;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The source for a track type of the resource arrays ("asset", "file" or "stream"). */
		static Source forType(String type)
		{
			// Any other value, null included, becomes FILE.
			return "asset".equals(type) ? ASSET : "stream".equals(type) ? STREAM : FILE;
		}
	}

	/**
	 * The string fields start as "", so the checks below meet null only if a caller assigns it.
	 */
	public String title = "";
	public String description = "";
	/** Stream or file URL, or the asset path relative to the playlist's folder. */
	public String url = "";
	public String composer = "";
	public String accompaniment = "";
	public String publisher = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public Source source = Source.FILE;

	public AudioItem()
	{
	}

	public AudioItem(String title, String description, String url, Source source)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	/** A placeholder that matches no real item. */
	public static AudioItem empty()
	{
		return new AudioItem();
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/** Remote files may be downloaded into the cache; assets and live streams may not. */
	public boolean isDownloadable()
	{
		return source == Source.FILE;
	}

	/** A remote URL can be shared; an asset path means nothing outside the app. */
	public boolean isUrlShareable()
	{
		return source != Source.ASSET && url.length() > 0;
	}

	public boolean isSameAs(AudioItem other)
	{
		// URL and title must both match and an empty URL never matches, so two empty items differ
		// and an empty item is not even the same as itself.
		return other != null && url.length() > 0 && url.equals(other.url) && title.equals(other.title);
	}

	/** Either item may be null, which matches nothing. */
	public static boolean same(AudioItem a, AudioItem b)
	{
		// A null a gives false; a null b is rejected inside isSameAs.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The array order is the parcel format: createFromParcel reads each field back from the
		// same slot, with the source name at index 9.
		out.writeStringArray(new String[] {title, description, url, composer, accompaniment, publisher,
				artist, album, year, source.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] fields = in.createStringArray();
			AudioItem item = new AudioItem(fields[0], fields[1], fields[2], Source.valueOf(fields[9]));
			item.composer = fields[3];
			item.accompaniment = fields[4];
			item.publisher = fields[5];
			item.artist = fields[6];
			item.album = fields[7];
			item.year = fields[8];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
