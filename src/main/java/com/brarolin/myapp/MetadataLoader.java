/*
 * Splits a background load into load, run off the main thread, and onLoaded or onFailed, run on
 * it. Any exception or null result counts as a failure. StatusLoader fixes the result to a
 * stream's status page, and TagsLoader passes file tags to one of two listener kinds. The static
 * helpers do the reading with MediaMetadataRetriever or HttpURLConnection.
 */
package com.brarolin.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads the information of one track in the background and hands it to a listener on the main
 * thread: the tags of a file, or the status of a live stream. Cancelled through
 * {@link #cancel(boolean)}.
 */
public abstract class MetadataLoader<P, R> extends AsyncTask<P, Void, R>
{
	/** Receives the tags of a file; on a failure the title is null and the rest empty. */
	public interface Listener
	{
		void onMetadataLoaded(String title, String album, String artist, String year);
	}

	/** Receives the tags of a file, or the failure. */
	public interface OnPropertiesLoaded
	{
		void onPropertiesLoaded(MetadataLoader task, TrackProperties properties);

		void onPropertiesLoadFailed(MetadataLoader task);
	}

	/** Reads the information; null or an exception is a failure. */
	abstract R load(P source) throws IOException;

	abstract void onLoaded(R result);

	abstract void onFailed();

	@SafeVarargs
	@Override
	protected final R doInBackground(P... sources)
	{
		try
		{
			// Only the first parameter is used. A call with none throws
			// ArrayIndexOutOfBoundsException, which the catch turns into a failure.
			return load(sources[0]);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(R result)
	{
		// AsyncTask skips this method for a task cancelled before it finished, so a cancelled load
		// reports neither a result nor a failure.
		if (result != null)
		{
			onLoaded(result);
		}
		else
		{
			onFailed();
		}
	}

	/** Reads the title, album, artist and year tags of a bundled file. */
	static TrackProperties readTags(AssetFileDescriptor descriptor) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length limit reading to the asset's own bytes inside the file the
			// descriptor points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		}
		finally
		{
			// The retriever is released and the descriptor closed even on failure, so the caller
			// hands the descriptor over and must not reuse it.
			retriever.release();
			descriptor.close();
		}
	}

	/** Reads the title, album, artist and year tags of a remote file. */
	static TrackProperties readTags(String url) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An empty header map sends no extra request headers.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		}
		finally
		{
			retriever.release();
		}
	}

	private static TrackProperties readTags(MediaMetadataRetriever retriever)
	{
		TrackProperties properties = new TrackProperties();
		properties.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		properties.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		properties.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		properties.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return properties;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// A missing tag becomes an empty string, so a null title only ever comes from the failure
		// call in TagsLoader.
		return value != null ? value : "";
	}

	/**
	 * Reads a live stream's status page, 7.html beside the stream URL, whose body holds the
	 * current listeners, stream status, peak, max and unique listeners, bitrate and song title,
	 * separated by commas.
	 *
	 * @throws IOException When the page cannot be fetched or does not have that form.
	 */
	static TrackMetadata readStreamStatus(String streamUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
		String page;
		try
		{
			if (connection.getResponseCode() / 100 != 2)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DownloadUtils.copy(connection.getInputStream(), bytes);
			page = bytes.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
		// Tags are stripped first. The limit of 7 keeps any commas of the song title in the last
		// field, so "<body>3,1,10,100,8,128,A, B</body>" gives the title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			throw new IOException("Not a stream status page");
		}
		try
		{
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6].trim();
			return metadata;
		}
		catch (NumberFormatException e)
		{
			// A non-numeric count is reported as the same IOException as a short page, so callers
			// see one kind of failure.
			throw new IOException("Not a stream status page", e);
		}
	}

	/** Loads a live stream's status. */
	abstract static class StatusLoader extends MetadataLoader<String, TrackMetadata>
	{
		@Override
		final TrackMetadata load(String streamUrl) throws IOException
		{
			return readStreamStatus(streamUrl);
		}
	}

	/** Loads tags and hands them to whichever of the two listener kinds it was given. */
	abstract static class TagsLoader<P> extends MetadataLoader<P, TrackProperties>
	{
		private final Listener listener;
		private final OnPropertiesLoaded onPropertiesLoaded;

		TagsLoader(Listener listener, OnPropertiesLoaded onPropertiesLoaded)
		{
			this.listener = listener;
			this.onPropertiesLoaded = onPropertiesLoaded;
		}

		@Override
		final void onLoaded(TrackProperties properties)
		{
			// When both listeners are given, the first one is used and the second is ignored.
			if (listener != null)
				listener.onMetadataLoaded(properties.title, properties.album, properties.artist, properties.year);
			else
				onPropertiesLoaded.onPropertiesLoaded(this, properties);
		}

		@Override
		final void onFailed()
		{
			if (listener != null)
				listener.onMetadataLoaded(null, "", "", "");
			else
				onPropertiesLoaded.onPropertiesLoadFailed(this);
		}
	}
}
