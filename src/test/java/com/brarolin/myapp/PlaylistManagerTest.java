/*
 * Runs both playlist managers through the same scenarios, treating them alike through MANAGERS,
 * which pairs each class with its action prefix. run starts a manager action as an explicit
 * service intent and lets StartedServices handle it. setCurrent and current reach each manager's
 * static playlist, and lastBroadcast reduces the newest recorded broadcast to its bare name. The
 * scenarios cover saving and loading; stale, missing and unreadable files; expanding a playlist
 * fetched from a fixed-port LocalServer while AudioService waits for it; and cancelling a load.
 */
package com.brarolin.myapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Key prefix shared by the extras that both managers read and send.
	 */
	private static final String EXTRA = "com.brarolin.myapp.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final StartedServices services = new StartedServices();
	private Broadcasts broadcasts;

	/** The two managers: their class, action and broadcast prefix, and how the app gives them a playlist. */
	private static final Object[][] MANAGERS = {
			{Audio568655_PlaylistManager.class, Audio568655_PlaylistManager.getActionPrefix()},
			{Audio568664_PlaylistManager.class, Audio568664_PlaylistManager.getActionPrefix()}};

	@Before
	public void setUp()
	{
		// The broadcasts of both managers go to one recorder, so lastBroadcast checks the prefix
		// to tell them apart.
		broadcasts = new Broadcasts(context,
				Audio568655_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
				Audio568655_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
				Audio568655_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
				Audio568655_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
				Audio568655_PlaylistManager.getActionPrefix() + "broadcast.ERROR",
				Audio568664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
				Audio568664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
				Audio568664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
				Audio568664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
				Audio568664_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
	}

	private static void setCurrent(Object[] manager, Playlist playlist)
	{
		// The managers expose their static playlist under different setter and getter names.
		if (manager[0] == Audio568655_PlaylistManager.class)
			Audio568655_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Audio568664_PlaylistManager.setLoadedPlaylist(playlist);
	}

	private static Playlist current(Object[] manager)
	{
		return manager[0] == Audio568655_PlaylistManager.class
				? Audio568655_PlaylistManager.getCurrentPlaylist() : Audio568664_PlaylistManager.getLoadedPlaylist();
	}

	private void run(Object[] manager, String action, Intent extras) throws Exception
	{
		// For prefix P and action SAVE, the intent's action is P + "action.SAVE", and the class
		// makes the intent explicit.
		context.startService(new Intent(manager[1] + "action." + action, null, context, (Class<?>) manager[0]).putExtras(extras));
		services.run();
	}

	private String lastBroadcast(Object[] manager)
	{
		Intent last = broadcasts.received.get(broadcasts.received.size() - 1);
		assertTrue(last.getAction().startsWith((String) manager[1]));
		// For a broadcast P + "broadcast.PLAYLIST_SAVED", this strips the prefix and "broadcast."
		// to leave PLAYLIST_SAVED.
		return last.getAction().substring(((String) manager[1]).length() + "broadcast.".length());
	}

	private Intent file(String name)
	{
		return new Intent().putExtra(EXTRA + "FILENAME", name);
	}

	@Test
	public void aSavedPlaylistLoadsBackTheSame() throws Exception
	{
		for (Object[] manager : MANAGERS)
		{
			Playlist playlist = AudioServiceTest.threeTracks("Audio/playlist");
			playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setCurrent(manager, playlist);
			run(manager, "SAVE", file("list.json"));
			assertEquals("PLAYLIST_SAVED", lastBroadcast(manager));
			// Cleared so that only the load can bring the playlist back.
			setCurrent(manager, null);

			run(manager, "LOAD", file("list.json"));

			assertEquals("PLAYLIST_LOADED", lastBroadcast(manager));
			Playlist loaded = current(manager);
			assertTrue(loaded.hasSameOrder(playlist));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			// The folder is expected to come back as Audio for the playlist built from
			// Audio/playlist.
			assertEquals("Audio", loaded.folder);
		}
	}

	@Test
	public void aLoadPastItsMaximumAgeIsStaleAndAMissingFileNotFound() throws Exception
	{
		for (Object[] manager : MANAGERS)
		{
			setCurrent(manager, AudioServiceTest.threeTracks("p"));
			run(manager, "SAVE", file("old.json"));
			// After 20 ms the saved file is older than the 10 ms maximum age given below, so the
			// load reports STALE.
			Thread.sleep(20);

			run(manager, "LOAD", file("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
			assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(manager));
			assertEquals("STALE", broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATUS"));

			run(manager, "LOAD", file("none.json"));
			assertEquals("NOT_FOUND", broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATUS"));

			// Text that is not a playlist makes the load fail, and the expected status is
			// ERROR_LOADING rather than NOT_FOUND.
			try (java.io.OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
			{
				out.write("not a playlist".getBytes("UTF-8"));
			}
			run(manager, "LOAD", file("bad.json"));
			assertEquals("ERROR_LOADING", broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandFetchesThePlaylistFileOfTheArraysAndSavesWhenAsked() throws Exception
	{
		try (LocalServer server = new LocalServer(8686))
		{
			server.serve("/playlist.m3u", "audio/x-mpegurl",
					"#EXTM3U\n#EXTINF:120,Episode 1\nep1.mp3\n#EXTINF:-1,Live\nhttp://127.0.0.1:8686/live\n".getBytes("UTF-8"));
			for (Object[] manager : MANAGERS)
			{
				AtomicBoolean expandingSeen = new AtomicBoolean();
				// Runs while the fetch is in flight and records whether the manager's state flags
				// show the work under way at that moment.
				server.onRequest = () -> expandingSeen.set(manager[0] == Audio568655_PlaylistManager.class
						? Audio568655_PlaylistManager.isExpanding((ContextWrapper) context) && Audio568655_PlaylistManager.isLoading((ContextWrapper) context)
						: Audio568664_PlaylistManager.isExpanding((ContextWrapper) context) && Audio568664_PlaylistManager.isSaving((ContextWrapper) context));
				setCurrent(manager, new Playlist.PlaylistBuilder("Audio568664/playlist", "Podcast").build());
				// A play from a download notification waits for this playlist.
				AudioService player = services.get(AudioService.class);
				// Starts a play of track 1 for the same playlist id, which the player is expected
				// to pick up once expansion fills the playlist, as the count of 3 below shows.
				player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.brarolin.myapp.extra.TRACK_INDEX", 1)
						.putExtra("com.brarolin.myapp.extra.PLAYLIST_ID", "Audio568664/playlist")
						.putExtra("com.brarolin.myapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getBroadcast(context, 0, new Intent("none"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

				// The resource arrays name the tracks to expand, and SAVE_AFTER_EXPANDING makes
				// the run end in PLAYLIST_SAVED and write expanded.json.
				run(manager, "EXPAND", file("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio568664_track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio568664_track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio568664_track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio568664_track_types));

				assertTrue(expandingSeen.get());
				assertEquals("PLAYLIST_SAVED", lastBroadcast(manager));
				Playlist expanded = current(manager);
				// Three tracks: item 0 is a bundled asset, item 1 the relative M3U entry and item
				// 2 the live stream.
				assertEquals(3, expanded.getCount());
				assertEquals("http://127.0.0.1:8686/ep1.mp3", expanded.getTrackUrl(1));
				assertTrue(expanded.getItem(2).source.isLiveStream());
				assertTrue(expanded.getItem(0).isAsset());
				assertEquals(3, player.getPlaylist().getCount());
				Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
				saved.load(context, "expanded.json");
				// Reloading the written file must give the same track order.
				assertTrue(saved.toPlaylist(context).hasSameOrder(expanded));
				// The saving flag must be cleared once the expand and save have finished.
				assertFalse(manager[0] == Audio568655_PlaylistManager.class
						? Audio568655_PlaylistManager.isSaving((ContextWrapper) context)
						: Audio568664_PlaylistManager.isSaving((ContextWrapper) context));
				services.destroy();
			}
		}
	}

	@Test
	public void aCancelStopsTheRunningLoad() throws Exception
	{
		for (Object[] manager : MANAGERS)
		{
			setCurrent(manager, AudioServiceTest.threeTracks("p"));
			run(manager, "SAVE", file("list.json"));
			context.startService(new Intent(manager[1] + "action.LOAD", null, context, (Class<?>) manager[0]).putExtras(file("list.json")));
			context.startService(new Intent(manager[1] + "action.CANCEL", null, context, (Class<?>) manager[0]));
			// Takes the queued LOAD off Robolectric's started-service queue, so the CANCEL is
			// handled first and the load is delivered only afterwards.
			Intent load = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			services.run();
			services.deliver(load);
			// Runs any work the load posted before its broadcasts are read.
			StartedServices.idle();

			assertEquals("ERROR", lastBroadcast(manager));
			assertEquals("CANCELLED_LOADING", broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATUS"));
			// The preferences file is named by the prefix without its last character, and the
			// cancelled status is expected to be stored there as well as broadcast.
			SharedPreferences stored = context.getSharedPreferences(((String) manager[1]).substring(0, ((String) manager[1]).length() - 1), 0);
			assertEquals("CANCELLED_LOADING", stored.getString("STATUS", ""));
		}
	}
}
