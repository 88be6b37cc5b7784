/*
 * Foreground MediaPlayer service that plays one Playlist at a time. Intents drive it through
 * onStartCommand, while a playlist loaded elsewhere comes in through the static playlistLoaded and
 * playlistExpanded hooks, which offer hands to the main thread. startTrack picks the data source
 * of the current track, then onPrepared, onCompletion and onError move the state, which setState
 * mirrors into the playlist, the broadcasts and the notification. A remote file's position is
 * saved in the shared cache map whenever its track is left and is restored when that file is
 * prepared again.
 */
package com.brarolin.myapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled assets from the playlist's folder, remote files and
 * live streams, and the downloaded copy of a track where the shared audio cache has one. Screens
 * bind to it and start it with its actions; it announces its state, position, now-playing text,
 * track changes and errors as local broadcasts, and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.brarolin.myapp.audio.action.";
	private static final String BROADCAST_PREFIX = "com.brarolin.myapp.broadcast.";
	static final String EXTRA_TRACK_INDEX = "com.brarolin.myapp.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.brarolin.myapp.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.brarolin.myapp.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brarolin.myapp.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.brarolin.myapp.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.brarolin.myapp.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.brarolin.myapp.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.brarolin.myapp.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.brarolin.myapp.extra.ERROR_MESSAGE";
	/** The cache file that screens share; downloaded copies are looked up in its map. */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL = "audio_playback";
	private static final int POSITION_INTERVAL_MS = 1000;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here; the static hooks
	 * read it from worker threads.
	 */
	private static volatile AudioService instance;

	/** Errors in a row; playback moves on past a failing track until every track has failed. */
	public int errorCount;
	/** Start playing when the awaited playlist arrives from its manager. */
	private boolean autoResume;
	private String awaitedPlaylistId;
	/**
	 * -1 plays the current track, or the first one when none is current.
	 */
	private int awaitedIndex = -1;

	private Playlist playlist;
	private MediaPlayer player;
	/** The track that the player holds, and where it starts once prepared. */
	private AudioItem track;
	/**
	 * The track's saved progress, applied by onPrepared; 0 plays from the start.
	 */
	private int startPosition;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only when the track plays from its URL, neither downloaded nor bundled.
	 */
	private boolean streaming;
	/**
	 * Kept from the last start intent that carried it and sent with every state change.
	 */
	private int playerType;
	/**
	 * Reported only without a playlist; setRepeatMode writes it into the playlist too.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound to the main looper, so the work posted by offer runs on the same thread as
	 * onStartCommand.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself each second only while Playing; setState removes it before posting
			// again, so a single chain runs.
			if (state == PlaybackState.Playing)
			{
				broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, getPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist from Android O, and this one must exist before startForeground uses its
		// id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		leaveTrack();
		handler.removeCallbacks(positionUpdater);
		// A newer instance created meanwhile keeps its reference.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action == null)
		{
			// A null intent, as after a restart by the system, or one without an action does
			// nothing; START_NOT_STICKY keeps the service from being recreated after it is killed.
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(getPlayAction()))
		{
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The load path needs both an id and a load PendingIntent and is taken only when no
			// playlist is held or it has another id; otherwise the held playlist plays.
			if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The screen that owns the playlist is gone: its manager loads it, and play starts
				// when it arrives through playlistLoaded.
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				autoResume = true;
				try
				{
					load.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled PendingIntent means no playlist will arrive, so the wait is
					// dropped and nothing plays.
					autoResume = false;
				}
			}
			else
			{
				play(index);
			}
		}
		else if (action.equals(getPauseAction()))
		{
			pause();
		}
		else if (action.equals(getStopAction()))
		{
			stop();
		}
		else if (action.equals(getNextAction()))
		{
			if (playlist != null && playlist.next(Playlist.PlaylistTrigger.MANUAL))
			{
				startTrack();
			}
		}
		else if (action.equals(getPreviousAction()))
		{
			if (playlist != null && playlist.getCount() > 0)
			{
				playlist.previous();
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/** A playlist loaded by a manager; on its worker thread. */
	public static void playlistLoaded(Playlist playlist)
	{
		offer(playlist);
	}

	/** A playlist expanded by a manager, with the id it had before; on the manager's worker thread. */
	public static void playlistExpanded(Playlist playlist)
	{
		offer(playlist);
	}

	/** Hands the playlist to the running service when it waits for that playlist to play. */
	private static void offer(final Playlist playlist)
	{
		final AudioService service = instance;
		if (service != null && playlist != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a playlist whose id matches the awaited one starts play, and only once,
					// since autoResume is cleared first. Example: awaiting "p1" with index 2, a
					// loaded "p1" is taken and its track 2 plays, while a loaded "p2" is ignored.
					if (service.autoResume && playlist.id.equals(service.awaitedPlaylistId))
					{
						service.autoResume = false;
						service.awaitedPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.awaitedIndex);
					}
				}
			});
		}
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Takes the playlist; a track of another playlist that is playing is stopped. */
	public void setPlaylist(Playlist playlist)
	{
		// A running track stops only when isSamePlaylist says the new playlist differs; otherwise
		// it keeps playing under the new object.
		if (this.playlist != null && !this.playlist.isSamePlaylist(playlist) && state != PlaybackState.Stopped)
		{
			stop();
		}
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	/** The playlist's mode, or SEQUENTIAL without a playlist. */
	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/** Playing from the network rather than from a bundled or downloaded file. */
	public boolean isStreaming()
	{
		return streaming && state != PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		return state != PlaybackState.Stopped && getCurrentItem() != null;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The current track's title, or the "no track" text. */
	public String getNowPlayingText()
	{
		AudioItem item = hasTrack() ? getCurrentItem() : null;
		return item != null ? item.title : getString(R.string.no_track);
	}

	/** Milliseconds from the start, or -1 when unknown. */
	public int getPosition()
	{
		// Only a player in Playing or Paused has a position here; Preparing and Stopped give -1.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, or -1 when unknown, as for a live stream. */
	public int getDuration()
	{
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				&& !getCurrentItem().source.isLiveStream() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
		{
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	/**
	 * Plays the track at the index; the paused track, at its index or at -1, resumes where it
	 * paused; -1 otherwise plays the current or first one.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.getCount() == 0)
		{
			return;
		}
		// Resume case: when paused and the index is -1 or out of range, or names the item the
		// player holds (same URL and title), the player starts again without preparing. Example:
		// paused on track 2, play(2) or play(-1) resumes, while play(3) prepares track 3 from its
		// saved progress.
		if (state == PlaybackState.Paused && (!playlist.isValidIndex(index) || AudioItem.same(playlist.getItem(index), track)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
		}
		else if (playlist.getCurrentIndex() == -1)
		{
			playlist.setCurrentIndex(0);
		}
		startTrack();
	}

	/** Prepares the playlist's current track and plays it once it is ready. */
	private void startTrack()
	{
		// The previous track's position is saved and its player released before the new one is
		// made.
		leaveTrack();
		AudioItem item = playlist.getCurrentItem();
		// The player's item is kept apart, as the playlist's current index moves before the next
		// leaveTrack, as with next and previous.
		track = item;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The change is announced before preparing, so even a track that fails to prepare has been
		// announced.
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
		try
		{
			AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
			String cachedPath = cache != null && cache.isDownloaded(item.url) ? cache.getFilePath(item.url) : "";
			// A remote file resumes from its saved progress whether or not it was downloaded;
			// assets and streams start at 0.
			startPosition = cache != null && item.isDownloadable() ? cache.getItem(item.url).progress : 0;
			streaming = false;
			// Source order: a downloaded copy that still exists on disk, then the bundled asset,
			// then the URL over the network.
			if (cachedPath.length() > 0 && new File(cachedPath).exists())
			{
				player.setDataSource(cachedPath);
			}
			else if (item.isAsset())
			{
				// Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; with no
				// folder the url is the asset path.
				String path = playlist.folder == null || playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The descriptor may be closed as soon as setDataSource has returned.
				descriptor.close();
			}
			else
			{
				streaming = true;
				player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Setup failures take the same path as playback errors, so the next track is tried.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			// Saved now, so if the track is later prepared again rather than resumed, it starts
			// here.
			savePosition(getPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		leaveTrack();
		setState(PlaybackState.Stopped);
	}

	/** Saves where the player is in its track, if it got to play, and releases it. */
	private void leaveTrack()
	{
		int position = getPosition();
		// -1 means the player never got to play, and the saved progress is left alone.
		if (position >= 0)
		{
			savePosition(position);
		}
		releasePlayer();
	}

	/** Saves a remote file's position in the shared cache index, where a next play starts it. */
	private void savePosition(int position)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
		// Needs the shared map to be registered; the held track, not the playlist's current one,
		// owns the position.
		if (cache != null && track != null && track.isDownloadable())
		{
			cache.setProgress(track.url, position);
		}
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Seeking before start makes play begin at the saved position.
		if (startPosition > 0)
		{
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		errorCount = 0;
		// A track played to its end starts from the beginning next time.
		savePosition(0);
		releasePlayer();
		// The playlist's next, with an automatic trigger, decides whether another track follows;
		// when none does the service stops.
		if (playlist.next(Playlist.PlaylistTrigger.AUTOMATIC))
		{
			startTrack();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// Only onCompletion resets the count, so it grows across tracks that fail in a row.
		errorCount++;
		// The failed player has no position to save.
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		Intent error = new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_play, item != null ? item.title : ""));
		// Example: with 3 tracks that all fail, the first two errors move on and the third, at
		// errorCount 3, stops.
		if (errorCount < playlist.getCount() && playlist.next(Playlist.PlaylistTrigger.MANUAL))
		{
			broadcast(error);
			startTrack();
		}
		else
		{
			// Sent after the stop, so the message is what the screen is left showing.
			stop();
			broadcast(error);
		}
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.state = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType);
		AudioItem item = getCurrentItem();
		if (item != null)
		{
			intent.putExtra(EXTRA_CURRENT_ITEM, item);
		}
		broadcast(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
		{
			handler.post(positionUpdater);
			// Called for every Playing state, which also refreshes the notification's title.
			startForeground(R.id.audio_playback_notification, buildNotification());
		}
		else
		{
			// Paused keeps the notification, while Stopped removes it along with the foreground.
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	private android.app.Notification buildNotification()
	{
		// Tapping opens the playlist's own screen, marked as coming from the notification; request
		// code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
		Intent open = new Intent().setClassName(this, playlist.activityName).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	private void broadcast(Intent intent)
	{
		// The default category is added, so receivers' filters must list it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
