/*
 * Drives AudioService directly with start commands and checks the state it broadcasts, its
 * playlist index, its now playing text and its notification. Media players are shadowed so that
 * every source lasts 10000 ms, and the main looper is moved forward to let playback time pass.
 * Playlists are built in code with three remote tracks. Other tests register a cache map, save a
 * playlist through the playlist manager, or open the dashboard, to see how the player works with
 * each of them.
 */
package com.brarolin.myapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String STATE_CHANGED = "com.brarolin.myapp.broadcast.STATE_CHANGED";
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Broadcasts broadcasts;

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Records the service's state, error, now playing and position broadcasts for the
		// assertions.
		broadcasts = new Broadcasts(context, STATE_CHANGED, "com.brarolin.myapp.broadcast.ERROR",
				"com.brarolin.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.brarolin.myapp.broadcast.POSITION_CHANGED");
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/**
	 * Three remote tracks titled A, B and C, whose activity name is the dashboard.
	 */
	static Playlist threeTracks(String id)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Test");
		builder.activityName = Dashboard_000.class.getName();
		return builder.addTracks(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
	}

	private void send(String action, int index)
	{
		// Actions that need no track get index -1; idle() lets the posted work finish before
		// checks.
		service.onStartCommand(new Intent(action).putExtra("com.brarolin.myapp.extra.TRACK_INDEX", index), 0, 1);
		StartedServices.idle();
	}

	private String lastState()
	{
		return broadcasts.last(STATE_CHANGED).getStringExtra("com.brarolin.myapp.extra.STATE");
	}

	@Test
	public void playPauseResumeNextAndPreviousAreBroadcast()
	{
		service.setPlaylist(threeTracks("p"));

		send(service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("B", broadcasts.last("com.brarolin.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.getStringExtra("com.brarolin.myapp.extra.NOW_PLAYING_TEXT"));
		assertEquals("B", service.getNowPlayingText());
		// Track B is played from its remote URL, so the service reports streaming.
		assertTrue(service.isStreaming());

		send(service.getPauseAction(), -1);
		assertEquals("Paused", lastState());
		AudioItem paused = broadcasts.last(STATE_CHANGED).getParcelableExtra("com.brarolin.myapp.extra.CURRENT_ITEM");
		assertEquals("B", paused.title);

		send(service.getPlayAction(), -1);
		assertEquals("Playing", lastState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		send(service.getNextAction(), -1);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		send(service.getPreviousAction(), -1);
		// Two steps back from index 2 reach index 0.
		send(service.getPreviousAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);

		// After 1500 ms of looper time, the position broadcast reports at least 1000 ms.
		shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(broadcasts.last("com.brarolin.myapp.broadcast.POSITION_CHANGED")
				.getIntExtra("com.brarolin.myapp.extra.SEEK_POSITION", -1) >= 1000);

		send(service.getStopAction(), -1);
		assertEquals("Stopped", lastState());
		assertFalse(service.hasTrack());
		// Stop clears the track and shows the no_track text.
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
	}

	private int indexAfterCompletion(Playlist.RepeatMode mode)
	{
		Playlist playlist = threeTracks("p");
		playlist.repeatMode = mode;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		// Starts on the last track, index 2, and runs 10500 ms, just past its 10000 ms end, then
		// returns -1 if the player stopped.
		shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(10500));
		return service.isStopped() ? -1 : playlist.getCurrentIndex();
	}

	@Test
	public void theEndOfATrackMovesOnByTheRepeatMode()
	{
		// OFF stops after the last track, ONE_TRACK replays index 2, and ALL_TRACKS wraps round to
		// index 0.
		assertEquals(-1, indexAfterCompletion(Playlist.RepeatMode.OFF));
		assertEquals(2, indexAfterCompletion(Playlist.RepeatMode.ONE_TRACK));
		assertEquals(0, indexAfterCompletion(Playlist.RepeatMode.ALL_TRACKS));
	}

	@Test
	public void aTrackThatFailsIsReportedAndSkipped()
	{
		// Setting a.mp3 as the source throws, so track A fails at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/a.mp3"), new IOException("gone"));
		service.setPlaylist(threeTracks("p"));

		send(service.getPlayAction(), 0);

		assertTrue(broadcasts.last("com.brarolin.myapp.broadcast.ERROR")
				.getStringExtra("com.brarolin.myapp.extra.ERROR_MESSAGE").contains("A"));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		// The error names track A, play moves on to index 1, and one error is counted.
		assertEquals(1, service.errorCount);
	}

	@Test
	public void aDownloadedCopyIsPlayedInsteadOfTheRemoteFile() throws Exception
	{
		// Registers a map holding an empty file for b.mp3 that is marked cached, so playing track
		// B uses that file.
		AudioCacheMap cache = new AudioCacheMap(null);
		String path = cache.generateFilePath("http://127.0.0.1/b.mp3");
		new java.io.File(path).getParentFile().mkdirs();
		new java.io.File(path).createNewFile();
		cache.setFilePath("http://127.0.0.1/b.mp3", path);
		cache.setFlag("http://127.0.0.1/b.mp3", true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		service.setPlaylist(threeTracks("p"));

		send(service.getPlayAction(), 1);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	@Test
	public void playFromADownloadLoadsItsPlaylistThroughTheManager() throws Exception
	{
		Playlist saved = threeTracks("Audio568655/playlist");
		Audio568655_PlaylistManager.setCurrentPlaylist(saved);
		// Saves the playlist to p.json through the playlist manager, then builds the load intent
		// the player is given.
		context.startService(new Intent("com.brarolin.myapp.Audio568655.PlaylistManager.action.SAVE", null, context,
				Audio568655_PlaylistManager.class).putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME", "p.json"));
		StartedServices services = new StartedServices();
		services.run();
		PendingIntent load = PendingIntent.getService(context, 0,
				Audio568655_PlaylistManager.createLoadIntent(context, "p.json"), PendingIntent.FLAG_IMMUTABLE);

		service.onStartCommand(new Intent(service.getPlayAction())
				.putExtra("com.brarolin.myapp.extra.TRACK_INDEX", 2)
				.putExtra("com.brarolin.myapp.extra.PLAYLIST_ID", saved.id)
				.putExtra("com.brarolin.myapp.extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
		// The playlist is not set until the manager's load runs in services.run().
		assertNull(service.getPlaylist());
		services.run();

		// The loaded playlist plays index 2, track C.
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("C", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPauseAfterADashboardInterstitialRecordsTheItem()
	{
		service.setPlaylist(threeTracks("p"));
		send(service.getPlayAction(), 1);
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		StartedServices.idle();
		((android.support.v7.widget.RecyclerView) dashboard.findViewById(R.id.recycler))
				.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Tapping the dashboard's first row leaves the interstitial helper waiting for a pause.
		assertTrue(InterstitialHelperBase.awaitingPause);

		send(service.getPauseAction(), -1);
		send(service.getNextAction(), -1);
		send(service.getPauseAction(), -1);

		// Only the first pause is recorded: the item stays B after next and a second pause, and
		// the wait is over.
		assertEquals("B", InterstitialHelperBase.currentItem.title);
		assertFalse(InterstitialHelperBase.awaitingPause);
	}
}
