/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports the outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so the static queries can report progress without a
 * service instance. Loading reads a file through Playlist.PlaylistFile, rejects it if it is older
 * than the allowed age, stores the result in the static loadedPlaylist and hands it to
 * AudioService. Expanding rebuilds loadedPlaylist with extra tracks from string-array resources
 * and can then save it, so it needs a successful load first. Cancel intents are acted on in
 * onStartCommand rather than waiting in the queue.
 */
package com.brarolin.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568664_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.brarolin.myapp.Audio568664.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.brarolin.myapp.Audio568664.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.brarolin.myapp.Audio568664.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.brarolin.myapp.Audio568664.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.brarolin.myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brarolin.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.brarolin.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brarolin.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brarolin.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brarolin.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.brarolin.myapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.brarolin.myapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brarolin.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set in onCreate; every broadcast goes through it, so it must exist before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service instance; load and expand replace it, and save and expand
     * read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may cancel the
     * builder while onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared here, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file object for the current load or save. onDestroy and onStartCommand read it
     * from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Builds a load intent with a max age of 0, which makes loadPlaylist accept the file whatever
     * its timestamp. The 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio568664_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio568664_PlaylistManager() {
        super("Audio568664_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so the write can complete even when the service is being
        // destroyed; a running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isBuilding() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one after another. A cancel would
        // therefore not be seen until the current load or expand had finished, so it sets the
        // flags here on the main thread while that work is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param context - context needed to get preferences
     * @return - true iff the current status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Counts EXPANDING as loading because expansion replaces the loaded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving because an expand intent may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Otherwise the stored string must be an enum constant
     * name as written by setStatus, because valueOf rejects any other string.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.brarolin.myapp.Audio568664.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step runs, and
     * getStatus sees it right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.brarolin.myapp.Audio568664.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.brarolin.myapp.Audio568664.PlaylistManager.";
    }

    /**
     * Returns null on staleness, failure, cancellation or a missing file, and records a status for
     * every case except cancellation. A cancelled load leaves the status at LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // The clock is read before the load, so time spent reading the file does not add
                // to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE. A timestamp in
                    // the future gives a negative age, which is also treated as stale.
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in loadedPlaylist and broadcasts it.
                    AudioService.playlistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // The local status is passed on here so the field and preferences get the catch
            // result.
            setStatus(status);
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * file system. Otherwise the status stays SAVING during the write, which keeps onDestroy from
     * cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel that arrives during a save acts on this file
            // object.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The broadcast carries the current status field, such as CANCELLED_LOADING or
     * ERROR_EXPANDING. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        long maxAgeMillisecs;
        if (intent != null) {
            String playlistId = null;
            String action = intent.getAction();
            // A load ends in exactly one broadcast: an error for a cancel or an empty filename,
            // PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED otherwise.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, because a cancel from
                    // onStartCommand can arrive at any point during it. A cancel takes precedence
                    // even if a playlist was read.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells listeners why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean save;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so that the whole expansion uses the same playlist, even though the
                // static field can change elsewhere.
                Playlist current = loadedPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // The four ids default to 0, so the caller must supply all of them for
                    // getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing filename gives null, which
                    // does not match "", so save can still be true and savePlaylist then reports
                    // ERROR_SAVING.
                    save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, current.id);
                    } else {
                        playlist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current id and title and copies the other
                            // metadata below, so the expanded playlist differs from the current
                            // one only in the tracks added from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                    current.id,
                                    current.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.artworkUrl = current.artworkUrl;
                                expander.artist = current.artist;
                                expander.language = current.language;
                                expander.activityName = current.activityName;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which replaces
                        // loadedPlaylist after this call.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only after AudioService has received the
                            // expanded playlist.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save happens after the expanded broadcast, so listeners learn about
                        // the expansion before the save result.
                        if (save) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here, and again inside savePlaylist when the input is valid. This marks the
                // status as SAVING before the playlist and filename are read.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
