/*
 * Keeps the track list fixed and a separate list of indexes that sets the play order, so shuffling
 * never moves tracks and an index always means the same track. currentIndex indexes the tracks,
 * with -1 for none, and next and previous locate it in the order to step from it. PlaylistBuilder
 * fills a list from resource arrays, fetching M3U files over HTTP, and build creates the order by
 * calling shuffle. PlaylistFile writes a playlist as JSON and reads it back; toPlaylist needs a
 * load that ended DONE. Both builders keep a volatile state that another thread may set to
 * CANCELLED.
 */
package com.brarolin.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, the current one, and the order they play in by the shuffle and
 * repeat modes.
 */
public class Playlist
{
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** What moves the playlist on: the user, or the end of a track. */
	public enum PlaylistTrigger
	{
		MANUAL, AUTOMATIC
	}

	/** Track type of a remote M3U playlist file, which expansion replaces by its tracks. */
	static final String TYPE_PLAYLIST = "playlist";

	public String id = "";
	public String title = "";
	public String description = "";
	public String artist = "";
	public String album = "";
	public String artworkUrl = "";
	public String language = "";
	/** Asset folder of the bundled tracks. */
	public String folder = "";
	public String activityName = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	/**
	 * The builder and toPlaylist both pass in fresh lists, so no other playlist shares them.
	 */
	private final List<AudioItem> items;
	/** Indexes of the items in play order. */
	private List<Integer> order;
	/**
	 * Stays either -1 or a valid index, since setCurrentIndex and next never store anything else.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
		order = new ArrayList<>();
		// The order starts as 0..n-1 and changes only through shuffle.
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
	}

	/** True when a track type names a playlist file that must be fetched and expanded into tracks. */
	public static boolean isExpandable(Context context, int trackTypesArrayResId, int trackFilesArrayResId)
	{
		String[] types = context.getResources().getStringArray(trackTypesArrayResId);
		String[] files = context.getResources().getStringArray(trackFilesArrayResId);
		// Stops at the shorter array; a playlist type with an empty file name does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are told apart by their id strings, which carry no state to check or reset, so
	 * there is nothing to do before two are compared.
	 */
	public static void validate()
	{
	}

	public int getCount()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An index out of range clears the current track instead of failing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never matches, so no row counts as current when nothing is.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).url.equals(url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A track that ends repeats under ONE_TRACK; past the
	 * last track the order starts again under ALL_TRACKS, or on a manual move; a track that ends
	 * the list otherwise stops it.
	 *
	 * @return False when there is no next track.
	 */
	public boolean next(PlaylistTrigger trigger)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// The repeat applies only once a track is current; otherwise the list starts normally
		// below.
		if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
		{
			return true;
		}
		// With no current track, indexOf gives -1, so the move starts at position 0. Example: with
		// order [2,3,0,1], track 1 is at position 3, and the next position 4 is past the end. An
		// automatic move under OFF then returns false, and any other case wraps to track 2.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous()
	{
		if (!items.isEmpty())
		{
			// From no current track, -1 - 1 = -2 also wraps to the last position, as does a move
			// back from position 0.
			int position = order.indexOf(currentIndex) - 1;
			currentIndex = order.get(position < 0 ? order.size() - 1 : position);
		}
	}

	/**
	 * Plays the tracks in a new random order under SHUFFLE, or in list order otherwise; the current
	 * track comes first.
	 */
	public void shuffle()
	{
		List<Integer> newOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			newOrder.add(i);
		}
		// Under SEQUENTIAL the order resets to list order, so the current track keeps its own
		// place.
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			Collections.shuffle(newOrder, new Random());
			if (currentIndex != -1)
			{
				// Example: tracks 0..3 shuffled to [3,0,2,1] with track 2 current become
				// [2,3,0,1], so next plays 3. Integer.valueOf makes remove take out that value,
				// not the element at that index.
				newOrder.remove(Integer.valueOf(currentIndex));
				newOrder.add(0, currentIndex);
			}
		}
		order = newOrder;
	}

	/** True when the other playlist plays the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.order.size() != order.size())
		{
			return false;
		}
		for (int i = 0; i < order.size(); i++)
		{
			// URLs are compared place by place in play order, so the same tracks in another
			// shuffle do not match.
			if (!items.get(order.get(i)).url.equals(other.items.get(other.order.get(i)).url))
			{
				return false;
			}
		}
		return true;
	}

	/** True when the other playlist has other tracks or plays them in another order. */
	public boolean differsFrom(Playlist other)
	{
		return !hasSameOrder(other);
	}

	/** The same playlist, by id; null is none. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Only ids are compared, so two playlists with the same id but different tracks count as
		// the same.
		return other != null && id.equals(other.id);
	}

	/** The very same playlist object, as Object.equals, which keeps its own current index. */
	public boolean matches(Object other)
	{
		return equals(other);
	}

	/**
	 * Builds a playlist from the four resource arrays of a screen (files, titles, descriptions and
	 * track types); an expansion fetches each playlist-type file and adds its tracks. Safe to
	 * cancel from another thread.
	 */
	public static class PlaylistBuilder
	{
		private enum State
		{
			PENDING, BUILDING, DONE, FAILED, CANCELLED
		}

		public String id = "";
		public String title = "";
		public String description = "";
		public String artist = "";
		public String album = "";
		public String artworkUrl = "";
		public String language = "";
		public String activityName = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so a cancel from another thread is seen by the loops in addTracks and
		 * addPlaylistFile between tracks and lines. The changes that must not race run under the
		 * object's lock.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder loadTracks(Context context, int filesArrayResId, int titlesArrayResId,
				int descriptionsArrayResId, int typesArrayResId)
		{
			return addTracks(context.getResources().getStringArray(filesArrayResId),
					context.getResources().getStringArray(titlesArrayResId),
					context.getResources().getStringArray(descriptionsArrayResId),
					context.getResources().getStringArray(typesArrayResId));
		}

		/** Adds the tracks of the arrays; a playlist-type file is fetched and its tracks added. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Only the first call moves PENDING to BUILDING. After a cancel, a failure or a build,
			// the loop below adds nothing.
			if (state == State.PENDING)
			{
				state = State.BUILDING;
			}
			for (int i = 0; i < files.length && state == State.BUILDING; i++)
			{
				// Shorter title, description or type arrays fill the missing entries with ""; only
				// files sets the number of tracks.
				String type = i < trackTypes.length ? trackTypes[i] : "";
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				if (TYPE_PLAYLIST.equals(type))
				{
					try
					{
						addPlaylistFile(files[i], description);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A failing playlist file marks the whole build FAILED, which ends the
						// loop and makes build return null. Tracks read before the error stay in
						// the list but never reach a playlist.
						fail();
					}
				}
				else
				{
					items.add(new AudioItem(title, description, files[i], AudioItem.Source.forType(type)));
				}
			}
			return this;
		}

		/**
		 * Adds the entries of an M3U file: a "#EXTINF:seconds,title" line names the URL after it,
		 * and a length of -1 marks a live stream.
		 */
		private void addPlaylistFile(String url, String description) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				if (connection.getResponseCode() / 100 != 2)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				boolean stream = false;
				String line;
				// The state is checked for every line, so a cancel stops reading part way through
				// a long file.
				while ((line = reader.readLine()) != null && state == State.BUILDING)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// "#EXTINF:" is 8 characters, so the text up to the comma is the length.
						// "#EXTINF:-1,Radio" marks a stream titled Radio, "#EXTINF:215,Song" a
						// file titled Song, and a line with no comma gives no title.
						stream = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						String trackUrl = new URL(new URL(url), line).toString();
						items.add(new AudioItem(title != null ? title : trackUrl, description, trackUrl,
								stream ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
						// Title and stream flag are reset so an EXTINF line applies only to the
						// entry right after it. An entry without one is titled by its URL and
						// played as a file.
						title = null;
						stream = false;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		private synchronized void fail()
		{
			// Only a running build can fail, so a cancel that came first stays CANCELLED.
			if (state == State.BUILDING)
			{
				state = State.FAILED;
			}
		}

		/** The playlist, or null when the build was cancelled or a playlist file failed. */
		public Playlist build()
		{
			// The check and the move to DONE are one step under the lock. A concurrent cancel
			// either lands first and yields null, or comes after and is ignored.
			synchronized (this)
			{
				if (state == State.CANCELLED || state == State.FAILED)
				{
					return null;
				}
				// A builder that never had tracks added goes straight from PENDING to DONE and
				// yields an empty playlist.
				state = State.DONE;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.artist = artist;
			playlist.album = album;
			playlist.artworkUrl = artworkUrl;
			playlist.language = language;
			playlist.activityName = activityName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The id starts with the screen's folder, such as "Audio568655/playlist_…".
			playlist.folder = id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
			// shuffle builds the play order from the shuffle mode just set. The current index is
			// still -1, so no track is pinned first.
			playlist.shuffle();
			return playlist;
		}

		public synchronized void cancel()
		{
			if (state == State.PENDING || state == State.BUILDING)
			{
				state = State.CANCELLED;
			}
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isBuilding()
		{
			return state == State.BUILDING;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files, with the time it was written, and reads it back.
	 * A load is stopped by setting the state to CANCELLED from another thread.
	 */
	public static class PlaylistFile
	{
		public enum State
		{
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so load sees a CANCELLED state set by another thread between chunks.
		 */
		public volatile State state = State.PENDING;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException When there is no such file.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = State.LOADING;
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try
			{
				byte[] buffer = new byte[8192];
				int length;
				// The state is checked before each read, so a cancel stops the copy within one 8
				// KB chunk.
				while (state == State.LOADING && (length = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, length);
				}
			}
			finally
			{
				in.close();
			}
			// A cancelled load returns without parsing and leaves json as it was, so toPlaylist
			// must not follow it.
			if (state != State.LOADING)
			{
				return;
			}
			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
			}
		}

		public void save(Context context, String fileName) throws IOException
		{
			state = State.SAVING;
			try
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("source", item.source.name()).put("composer", item.composer)
							.put("accompaniment", item.accompaniment).put("publisher", item.publisher)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// The timestamp is taken after the tracks are converted, then both written into
				// the file and kept in the field.
				timestamp = System.currentTimeMillis();
				JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("artist", playlist.artist).put("album", playlist.album)
						.put("artworkUrl", playlist.artworkUrl).put("language", playlist.language)
						.put("folder", playlist.folder).put("activityName", playlist.activityName)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("tracks", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(file.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/** The playlist read by load. */
		public Playlist toPlaylist(Context context) throws IOException
		{
			try
			{
				// getString throws on any missing key, so a file lacking any field fails as a
				// whole rather than loading partly.
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
							track.getString("url"), AudioItem.Source.valueOf(track.getString("source")));
					item.composer = track.getString("composer");
					item.accompaniment = track.getString("accompaniment");
					item.publisher = track.getString("publisher");
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.getString("id");
				loaded.title = json.getString("title");
				loaded.description = json.getString("description");
				loaded.artist = json.getString("artist");
				loaded.album = json.getString("album");
				loaded.artworkUrl = json.getString("artworkUrl");
				loaded.language = json.getString("language");
				loaded.folder = json.getString("folder");
				loaded.activityName = json.getString("activityName");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// The play order is not stored in the file; it is rebuilt here from the saved
				// shuffle mode, so a shuffled list gets a new order.
				loaded.shuffle();
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == State.FAILED;
		}

		public boolean isLoading()
		{
			return state == State.LOADING;
		}

		public boolean isSaving()
		{
			return state == State.SAVING;
		}

		/** Loading or saving. */
		public boolean isRunning()
		{
			return isLoading() || isSaving();
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}
	}
}
