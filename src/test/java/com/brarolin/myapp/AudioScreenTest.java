/*
 * Opens the two audio screens with Robolectric and uses them through taps, option menus and
 * context menus while the player, cache and playlist services run. The tests then check the player
 * state, the shown text, toasts, dialogs, saved preferences and files. A local server on port 8686
 * serves two short wav files, a stream status page and an m3u playlist, which the second screen
 * expands into its track list. Most tests loop over both screens and destroy the services between
 * rounds, so each round starts with a new player. A context-menu action is sent as a menu item
 * whose group id picks the action and whose item id is the track index.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.Manifest;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both audio screens, opened and used as a person would, with their services running as on Android. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
	/**
	 * Must match the port given to LocalServer in setUp; remote.wav under this host is the first
	 * screen's remote track, row 2.
	 */
	private static final String HOST = "http://127.0.0.1:8686";
	private final Context context = RuntimeEnvironment.getApplication();
	private final StartedServices services = new StartedServices();
	private LocalServer server;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports 10000 ms, so the total time shows as 0:10 and a track ends after
		// ten seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The m3u holds two entries, Episode 1 with length 60 and a live stream with length -1.
		server = new LocalServer(8686)
				.serve("/remote.wav", "audio/wav", new byte[2048])
				.serve("/ep1.wav", "audio/wav", new byte[2048])
				.serve("/7.html", "text/html", "<html><body>5,1,9,50,4,96,Morning News</body></html>".getBytes("UTF-8"))
				.serve("/playlist.m3u", "audio/x-mpegurl",
						"#EXTM3U\n#EXTINF:60,Episode 1\nep1.wav\n#EXTINF:-1,Live\nlive\n".getBytes("UTF-8"));
	}

	@After
	public void tearDown()
	{
		server.close();
		// Tears down the services, the shadow data sources and the registered cache map, so no
		// player, metadata or cache state reaches the next test.
		services.destroy();
		DataSource.reset();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** Opens the screen and lays out its rows. */
	private Activity open(Class<? extends Activity> screenClass) throws Exception
	{
		// Called before the activity is built so the services the screen starts are ready for it.
		services.forAudioScreens();
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		services.run();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView creates view holders only once it is laid out, and row() needs them; 480
		// by 800 pixels leaves room for every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return screen;
	}

	private View row(int index)
	{
		// Null for a row with no laid-out view holder, which makes this line throw.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private void tap(int viewId) throws Exception
	{
		screen.findViewById(viewId).performClick();
		services.run();
	}

	private void trackMenu(int group, int index) throws Exception
	{
		// The screen takes the action from the group id and the track from the item id; an item id
		// of 99, as used in eachRefusedSoundShowsItsToast, matches no row.
		MenuItem item = new ContextMenuBuilder(screen).add(group, index, 0, "");
		screen.onContextItemSelected(item);
		services.run();
	}

	/**
	 * True if the row's own context menu has any item in the group; the index only picks the row.
	 */
	private boolean offers(int group, int index)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return true;
			}
		}
		return false;
	}

	private String text(int viewId)
	{
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	private AudioService player()
	{
		return services.get(AudioService.class);
	}

	@Test
	public void eachScreenListsItsPlaylist() throws Exception
	{
		open(Audio568655.class);
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live Radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());

		// The second screen's playlist is expanded from the playlist file named by its arrays.
		open(Audio568664.class);
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Episode 1", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
	}

	/**
	 * The looping tests run every step against both screens.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio568655.class, Audio568664.class);

	@Test
	public void aTappedTrackPlaysPausesAndMovesOn() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			row(0).performClick();
			services.run();
			assertTrue(player().isPlaying());
			assertEquals(0, player().getPlaylist().getCurrentIndex());
			String first = player().getNowPlayingText();
			// The track title mirrors the player's now playing text, and the play button is hidden
			// while the track plays.
			assertEquals(first, text(R.id.track_title));
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
			assertEquals("0:10", text(R.id.time_total));

			SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
			// Acts as a user drag to 4000 ms, which the current-time label then shows as 0:04.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
			StartedServices.idle();
			assertTrue(player().getPosition() >= 4000);
			assertEquals("0:04", text(R.id.time_current));

			tap(R.id.pause);
			assertTrue(player().isPaused());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// After 600 ms in pause, the current time is hidden; it is shown again once play
			// resumes.
			shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

			tap(R.id.play);
			assertTrue(player().isPlaying());
			assertTrue(player().getPosition() >= 4000);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
			android.app.Notification notification = shadowOf(player()).getLastForegroundNotification();
			// The player's notification reopens the screen whose playlist is playing.
			assertEquals(screenClass.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

			tap(R.id.next);
			assertEquals(1, player().getPlaylist().getCurrentIndex());
			assertEquals(player().getNowPlayingText(), text(R.id.track_title));
			tap(R.id.prev);
			assertEquals(first, text(R.id.track_title));
			// Destroying the services gives the next screen in the loop a new player.
			services.destroy();
		}
	}

	@Test
	public void aScreenReopenedWhileItsPlaylistPlaysShowsThePlayingTrack() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			row(1).performClick();
			services.run();
			String playing = player().getNowPlayingText();
			// The screen goes through pause, stop and destroy while playback goes on in the
			// service.
			controller.pause().stop().destroy();
			services.run();

			open(screenClass);
			assertTrue(player().isPlaying());
			assertEquals(1, player().getPlaylist().getCurrentIndex());
			assertEquals(playing, text(R.id.track_title));
			// The reopened list marks the playing row as activated.
			assertTrue(row(1).isActivated());
			services.destroy();
		}
	}

	@Test
	public void theLaunchIntentsTrackPlaysOnceAndNotAgainAfterARotation() throws Exception
	{
		services.forAudioScreens();
		// The AutoPlayTrack extra makes the screen play row 1 at launch.
		controller = Robolectric.buildActivity(Audio568655.class, new Intent(context, Audio568655.class).putExtra("AutoPlayTrack", 1)).setup();
		services.run();
		assertTrue(player().isPlaying());
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		player().seekTo(4000);

		// After the rotation the position is still at least 4000 ms, so the launch intent did not
		// start the track again.
		controller.recreate();
		services.run();
		assertTrue(player().getPosition() >= 4000);
	}

	@Test
	public void aRemoteTrackStartsWhereItWasLeftUntilRewound() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			// The first screen's remote track is row 2; on the second, row 0 is the bundled Intro
			// and row 1 is Episode 1.
			int remote = screenClass == Audio568655.class ? 2 : 1;
			// Group 18 is offered only once the track has a kept position; using it makes the next
			// play start near 0 ms.
			assertFalse(offers(18, remote));
			row(remote).performClick();
			services.run();
			player().seekTo(4000);
			tap(R.id.pause);
			row(0).performClick();
			services.run();
			row(remote).performClick();
			services.run();
			assertTrue(player().getPosition() >= 4000);

			row(0).performClick();
			services.run();
			assertTrue(offers(18, remote));
			trackMenu(18, remote);
			assertFalse(offers(18, remote));
			// Row 0, now playing, offers group 18 instead of the remote track.
			assertTrue(offers(18, 0));
			row(remote).performClick();
			services.run();
			assertTrue(player().getPosition() < 1000);
			services.destroy();
		}
	}

	@Test
	public void repeatCyclesAndShuffleTogglesAreSavedAndShownChecked() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			// Each repeat tap moves on from current song to all songs to off; shuffle turns on;
			// then repeat is set to all from the options menu.
			tap(R.id.indicator_repeat);
			assertEquals(context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
			tap(R.id.indicator_repeat);
			assertEquals(context.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
			tap(R.id.indicator_repeat);
			assertEquals(context.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
			tap(R.id.indicator_shuffle);
			assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

			// Both screens keep their modes in this one preferences file, so it is cleared at the
			// end of each round.
			SharedPreferences modes = context.getSharedPreferences("com.brarolin.myapp.AudioActivity", Context.MODE_PRIVATE);
			assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", ""));
			assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", ""));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
			// Reopening builds the options menu, and the saved modes are shown checked.
			open(screenClass);
			android.view.Menu menu = new MenuBuilder(screen);
			screen.onCreateOptionsMenu(menu);
			screen.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			modes.edit().clear().commit();
			services.destroy();
		}
	}

	@Test
	public void shareSendsTheNowPlayingText() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			row(0).performClick();
			services.run();

			shadowOf(screen).clickMenuItem(R.id.share);
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			// The shared text is the listening_to string formatted with the now playing text.
			assertEquals(context.getString(R.string.listening_to, player().getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));

			// Group 4 shares a single track, here row 1, whose title must appear in the text.
			trackMenu(4, 1);
			Intent track = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, track.getAction());
			assertTrue(track.getStringExtra(Intent.EXTRA_TEXT).contains(player().getPlaylist().getItem(1).title));
			services.destroy();
		}
	}

	/** Asks for a track's info and returns the info dialog's text once the lookup is done. */
	private String trackInfo(int index) throws Exception
	{
		trackMenu(6, index);
		// Waits for an AlertDialog that is showing, since a progress dialog is shown first while
		// the lookup runs.
		StartedServices.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Joins title, artist, album, year and stream status with " | ", so a missing field leaves
		// an empty slot between separators.
		String info = ((TextView) dialog.findViewById(R.id.title_text)).getText() + " | "
				+ ((TextView) dialog.findViewById(R.id.artist_text)).getText() + " | "
				+ ((TextView) dialog.findViewById(R.id.album_text)).getText() + " | "
				+ ((TextView) dialog.findViewById(R.id.year_text)).getText() + " | "
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
		// Robolectric prepares a dialog only when it creates it, where Android prepares it at every show.
		screen.removeDialog(2);
		ShadowDialog.reset();
		return info;
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamStatus() throws Exception
	{
		String url = HOST + "/remote.wav";
		// The tags are stored under the URL data source of the first screen's remote track.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		open(Audio568655.class);
		// Row 0 has no tags beyond its playlist title, Morning.
		assertEquals("Morning |  |  |  | ", trackInfo(0));
		assertEquals("Dawn | The Band |  |  | ", trackInfo(2));
		// The live stream's info comes from the served status page, which ends with Morning News.
		String live = trackInfo(3);
		assertTrue(live, live.startsWith("Live Radio"));
		assertTrue(live, live.contains("Morning News") && live.contains(context.getString(R.string.metadata_status_online)));

		// The second screen's bundled Intro track, with its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// The transform set above maps every file descriptor source to "bundled", so these tags
		// belong to the second screen's bundled Intro.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open(Audio568664.class);
		assertEquals("Intro | The Band | Sunrise | 2020 | ", trackInfo(0));
		// On the second screen the live stream is row 2, and the 96 in the status page is shown as
		// its bitrate.
		assertTrue(trackInfo(2).contains(context.getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void aStreamWhoseStatusFailsIsNotFetchedAgain() throws Exception
	{
		// This server has no status page, so every status lookup fails; its playlist leaves the
		// second screen with only Intro and Live.
		server.close();
		server = new LocalServer(8686).serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:-1,Live\nlive\n".getBytes("UTF-8"));
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			int live = screenClass == Audio568655.class ? 3 : 1;
			// The first screen shows the item without status, the second only reports the failure.
			trackMenu(6, live);
			// Either an info dialog without status or the error toast ends the first lookup.
			StartedServices.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					|| context.getString(R.string.error_getting_track_info).equals(ShadowToast.getTextOfLatestToast()));
			screen.removeDialog(2);
			ShadowDialog.reset();
			// The second lookup of the same stream must be answered without any new request to the
			// server.
			int requests = server.requests.get();
			assertTrue(trackInfo(live).startsWith("Live"));
			assertEquals(requests, server.requests.get());
		}
	}

	private CacheItem.Status cacheStatus(String url)
	{
		return services.get(AudioCacheService.class).getItem(url).status;
	}

	@Test
	public void theTrackMenuDownloadsCancelsDeletesAndPlaysWhenDone() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			int remote = screenClass == Audio568655.class ? 2 : 1;
			// The URL of the remote row's item is the key the cache service uses.
			String url = ((AudioItem) ((TrackAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(remote)).url;

			// Sent without running the services, so the download's start intent can be held back
			// while the cancel, group 13, runs first.
			screen.onContextItemSelected(new ContextMenuBuilder(screen).add(12, remote, 0, ""));
			Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				trackMenu(13, remote);
			services.deliver(download);
			services.run();
			assertEquals(CacheItem.Status.CANCELLED, cacheStatus(url));

			// Group 12 downloads the track, group 19 deletes it, and group 11 downloads it and
			// then plays it.
			trackMenu(12, remote);
			assertEquals(CacheItem.Status.DOWNLOADED, cacheStatus(url));
			String path = services.get(AudioCacheService.class).getFilePath(url);
			assertTrue(new java.io.File(path).exists());

			trackMenu(19, remote);
			// The delete is only checked once the cache no longer reports the track as downloaded.
			StartedServices.waitFor(() -> !services.get(AudioCacheService.class).isDownloaded(url));
			assertFalse(new java.io.File(path).exists());

			trackMenu(11, remote);
			assertTrue(services.get(AudioCacheService.class).isDownloaded(url));
			assertTrue(player().isPlaying());
			assertEquals(remote, player().getPlaylist().getCurrentIndex());
			// Playing the downloaded copy means the player is not streaming.
			assertFalse(player().isStreaming());
			services.destroy();
		}
	}

	/** The user's choice on the system's "modify system settings" screen. */
	private void allowWritingSettings(boolean allowed)
	{
		((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setAsRingtoneGoesThroughItsPermissionStepsToTheService() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			// Writing settings is refused at first, so group 1 shows a dialog whose positive
			// button opens the system settings screen.
			allowWritingSettings(false);
			open(screenClass);
			trackMenu(1, 0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			StartedServices.idle();
			ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

			// The user allows changing settings, then saving to storage.
			allowWritingSettings(true);
			// Coming back with writing allowed leads on to the storage permission request.
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
			ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
			shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
					new int[] {PackageManager.PERMISSION_GRANTED});
			services.run();

			// The ringtone now points into the external media store.
			assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE))
					.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
			// Both changes are undone so that the next screen starts from the same refusals.
			Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, null);
			shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			services.destroy();
		}
	}

	@Test
	public void eachRefusedSoundShowsItsToast() throws Exception
	{
		// Permissions are granted up front, so only the condition each step sets up can refuse the
		// request.
		allowWritingSettings(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			// The live stream is row 3 on the first screen and row 2 on the second.
			int live = screenClass == Audio568655.class ? 3 : 2;
			trackMenu(2, live);
			assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.notification_sound)),
					ShadowToast.getTextOfLatestToast());
			// Group 3 with index 99, which matches no row.
			trackMenu(3, 99);
			assertEquals(context.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
			// With no phone type, setting a ringtone is refused.
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			trackMenu(1, 0);
			assertEquals(context.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			// Without mounted storage, setting an alarm sound is refused.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			trackMenu(3, 0);
			assertEquals(context.getString(R.string.unable_to_set_no_external_storage, context.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			// None of the refused requests started a service.
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		}
	}

	@Test
	public void anExpandablePlaylistIsExpandedSavedRefreshedAndLoadedBack() throws Exception
	{
		open(Audio568664.class);
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.load(context, "Audio568664_playlist.json");
		// Opening the screen expands the playlist and saves it with three items: Intro, Episode 1
		// and Live.
		assertEquals(3, saved.toPlaylist(context).getCount());

		// The playlist now holds one entry, so a refresh leaves Intro and Episode 2.
		server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:60,Episode 2\nep2.wav\n".getBytes("UTF-8"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		services.run();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Episode 2", ((AudioItem) ((TrackAdapter) list.getAdapter()).getItem(1)).title);
		// Stopping the screen saves the refreshed playlist to the same file.
		controller.pause().stop();
		services.run();
		saved.load(context, "Audio568664_playlist.json");
		assertEquals("Episode 2", saved.toPlaylist(context).getItem(1).title);

		// A fresh file is loaded back without fetching the playlist file again.
		int requests = server.requests.get();
		open(Audio568664.class);
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(requests, server.requests.get());
	}

	@Test
	public void upGoesBackToTheDashboard() throws Exception
	{
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			shadowOf(screen).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
			// Up clears the activities above the dashboard and finishes this screen.
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void aPlaylistThatCannotPlayShowsTheError() throws Exception
	{
		// With no media info for any source, every play fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		for (Class<? extends Activity> screenClass : SCREENS)
		{
			open(screenClass);
			row(0).performClick();
			services.run();

			assertTrue(player().isStopped());
			// The title starts with unable_to_play formatted with an empty argument, and the
			// reason follows it.
			assertTrue(text(R.id.track_title).startsWith(context.getString(R.string.unable_to_play, "")));
			services.destroy();
		}
	}

	@Test
	public void cancellingTheTrackInfoProgressStopsTheLoad() throws Exception
	{
		// Each request waits 300 ms, so the progress dialog is still up when it is cancelled.
		server.onRequest = () -> {
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		};
		open(Audio568655.class);
		trackMenu(6, 3);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// Long enough for the delayed status response to arrive; even so, the cancelled load must
		// show no info dialog.
		Thread.sleep(600);
		StartedServices.idle();

		assertFalse(progress.isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
