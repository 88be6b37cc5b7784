/*
 * Keeps an in-memory map of cached audio items for one cache file at a time, and drives separate
 * downloader, loader, saver and updater services with intents. It hears their results through
 * local broadcasts and passes them on to the app under its own AudioCache broadcast actions.
 * Requests arrive through onStartCommand or the public methods reached via the binder. Each
 * download request raises activeDownloads and shows a foreground notification; each outcome lowers
 * the count, and at zero the map is saved if it changed and the notification is removed. Every
 * status change passes through statusNotifier, which stamps lastChangeTime, so comparing it with
 * lastSaveTime tells whether a save is due. Maps are also held in a static registry keyed by cache
 * file name, which startSaving fills before it hands only the name to the saver.
 */
package com.brarolin.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, and started clients use the AudioCache
 * actions handled in onStartCommand; both paths act on the same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCache {
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built for each bind; each one refers to this same service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Name of the cache file whose map is in cacheMap; empty until a file is chosen. Download and
     * cancel intents carry it, so outcome broadcasts can be matched back to it.
     */
    private String currentFile = "";
    /**
     * Set only when the saver reports SAVED, to the time that save started, so a cancelled or
     * failed save, or a change made while it ran, is counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken when a save is started; it becomes lastSaveTime only once that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Stamped by statusNotifier and by a completed load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * File whose save is in progress, or empty; startSaving skips a second save of the same name,
     * and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * File whose load is in progress, or empty; loadFile skips a repeat request for it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for other names are ignored.
     */
    private String loadingFile;
    /**
     * A file waiting to be loaded; each saver outcome loads it and clears it, and loadFile clears
     * it when that file's load starts.
     */
    private String pendingFile = "";
    /**
     * Number of download requests still awaiting an outcome while the foreground notification is
     * up; every decrement clamps it at zero.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose downloads this service is tracking, used to tell counted outcomes from others;
     * set to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map the service adopts; it turns each delete result into a DELETED broadcast,
     * or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
        if (success)
            broadcastDeleted(key, path);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Map for currentFile; every public accessor checks it for null before use, since onDestroy
     * clears it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Static, so it outlives any one service instance in the process; a concurrent map is used
     * because other components may reach it on other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored; a null map removes the entry, so registerCacheMap("a",
     * null) drops whatever map was stored under "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename==null||filename.length()==0) return;
        if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps==null) return;
        if (cacheMap!=null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }
    /**
     * Returns null for an empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename==null||filename.length()==0) return null;
        if (cacheMaps==null) return null;
        return cacheMaps.get(filename);
    }
    /**
     * Saves the current file only when a change came after the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }
    /**
     * Stores "notfound_" plus the name as true in the service's private preferences;
     * mergeAndDelete checks this key and never requests that file again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename==null||filename.length()==0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs==null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed==null) return;
        ed.putBoolean("notfound_"+filename, true);
        ed.apply();
    }
    /**
     * Empty names, a null map or a save already running for the same name return at once, so
     * changes made during a running save wait for the next call. The map is registered under the
     * name before the intent is sent, since the intent carries only the name. saveStartTime is set
     * here, so any change stamped after this moment still counts as unsaved once SAVED arrives.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename==null||filename.length()==0) return;
        if (cacheMap==null) return;
        if (filename.equals(savingFile)) return;
        Intent intent = new Intent(this,AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.brarolin.myapp.extra.FILENAME",filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * With no map registered for the name, a fresh empty map takes over at once and a load is
     * started; its result arrives later as a LOADED broadcast. With a map already registered, that
     * map is adopted and its listeners pointed at this service, and with mergeExistingItems the
     * items of the map in use are merged into it first.
     */
    private void switchToFile(String filename, boolean mergeExistingItems) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap==null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusNotifier;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusNotifier;
            if (mergeExistingItems && this.cacheMap!=null&&cacheMap!=this.cacheMap)
                cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        currentFile = filename;
    }
    /**
     * Example: a change at 1000 and a save started at 1200 that completes gives lastSaveTime 1200,
     * so this is false; a change at 1300 while that save ran makes it true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime >lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so the foreground notification and progress updates share one
     * builder; the "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * The set is created on first use because it is nulled again whenever it empties.
     */
    private void addPending(String key) {
        if (pendingDownloads ==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    LocalBroadcastManager localBroadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification must name an existing channel, so the channel must exist
        // before download() posts the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is never used as the working map; a fresh one is put in its place.
        if (cacheMap==null||cacheMap==AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // Without this hook, status changes on the map would not be stamped or rebroadcast.
        cacheMap.statusListener = statusNotifier;
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.brarolin.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brarolin.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brarolin.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brarolin.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brarolin.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.brarolin.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brarolin.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brarolin.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver means no saver outcome is awaited by this instance, so any
                // earlier save name is cleared.
                savingFile = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.brarolin.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brarolin.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brarolin.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brarolin.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.brarolin.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brarolin.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brarolin.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Handles downloader broadcasts. An outcome concerns this service when its cache file name
     * equals currentFile or when the current map already holds the key; downloads tagged with
     * another file are also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.brarolin.myapp.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for the current file carry its name in this extra, set in
            // download().
            boolean isCurrentFile = filename!=null&&filename.equals(currentFile);
            if ("com.brarolin.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
                if (key!=null&&key.length()>0&&(isCurrentFile||cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.brarolin.myapp.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // The key is added even when it was not requested here, so the later outcome
                    // is matched against it.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.brarolin.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
                if (key!=null&&key.length()>0) {
                    if (isCurrentFile||cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.brarolin.myapp.extra.TO_PATH");
                        // The flag is set before the status, so anything that reacts to DOWNLOADED
                        // sees the item already marked as present.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The requester's PendingIntent is fired only when the AUTOPLAY extra is
                        // true; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.brarolin.myapp.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key leaves pendingDownloads, since isPending would
                        // be false afterwards.
                        boolean activeDownload = isCurrentFile||isPending(key);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (activeDownload) {
                            activeDownloads--;
                            // Example: two downloads give a count of 2; the first DOWNLOADED
                            // lowers it to 1; the second lowers it to 0, which saves the map if it
                            // changed and removes the notification.
                            if (activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.brarolin.myapp.extra.TO_PATH");
                        if (filename!=null&&filename.length()>0
                                &&key!=null&&key.length()>0
                                &&path!=null&&path.length()>0) {
                            // All downloader extras are copied across, so AUTOPLAY and
                            // AUTOPLAY_INTENT reach the updater; the updater's SAVED broadcast
                            // reads them back.
                            Intent updaterIntent = new Intent("com.brarolin.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.brarolin.myapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.brarolin.myapp.extra.KEY", key);
                            updaterIntent.putExtra("com.brarolin.myapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.brarolin.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
                if (key!=null&&key.length()>0&&(isCurrentFile||cacheMap.hasItem(key))) {
                    // Missing byte extras default to 0.
                    long progressBytes = intent.getLongExtra("com.brarolin.myapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brarolin.myapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.brarolin.myapp.extra.TO_PATH");
                    // Shows only the last path segment: "/data/files/song.mp3" becomes "song.mp3";
                    // when there is no '/', the last '\' is used instead.
                    String displayName = "";
                    if (path!=null) {
                        displayName = path;
                        int i = displayName.lastIndexOf('/');
                        if (i<0) i = displayName.lastIndexOf('\\');
                        if (i>=0)
                            displayName = displayName.substring(i+1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification in
                    // place rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brarolin.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
                if (key!=null&&key.length()>0&&(isCurrentFile||cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    // Only downloads counted by this service lower activeDownloads, so a cancel
                    // for an untracked key leaves the count alone.
                    if (isCurrentFile||isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brarolin.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
                if (key!=null&&key.length()>0&&(isCurrentFile||cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty message from the downloader goes out through the one-argument
                    // overload; otherwise the ERROR broadcast carries an empty FILE extra.
                    String errorMessage = intent.getStringExtra("com.brarolin.myapp.extra.ERROR_MESSAGE");
                    if (errorMessage!=null&&errorMessage.length()>0)
                        broadcastErrorMessage(errorMessage);
                    else
                        broadcastError();
                    // Counted the same way as a cancel: the key leaves the pending set, and
                    // reaching zero saves and ends the foreground state.
                    if (isCurrentFile||isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Every status change made through the current map passes here: it marks the map as changed
     * for hasUnsavedChanges, rebroadcasts the change as STATUS_CHANGE, and forwards it to listener
     * when one is set.
     */
    private CacheStatusListener statusNotifier = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(uri, status);
        CacheStatusListener listener = this.listener;
        if (listener!=null)
            listener.onChange(uri, status);
    };
    /**
     * Handles loader broadcasts. A LOADED broadcast either completes a normal load of currentFile,
     * or, when MERGE_AND_DELETE is set, folds another file's map into the current one and then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarolin.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                if (filename==null||filename.length()==0) return;
                // Merge requests come only from mergeAndDelete, which never sets loadingFile, so
                // this path leaves loadingFile untouched.
                boolean merge_delete = intent.getBooleanExtra("com.brarolin.myapp.extra.MERGE_AND_DELETE", false);
                if (merge_delete) {
                    boolean fileLoaded = false;
                    if (filename!=null&&filename.length()>0) {
                        // Acts only when a map is registered under the loaded name and that name
                        // is not the current file.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap!=null) {
                                // take over the loaded map, merge the current items into it, then drop its file
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusNotifier;
                                if (cacheMap!=AudioCacheService.this.cacheMap&&AudioCacheService.this.cacheMap!=null)
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                // The merged map is registered under currentFile, so the next save
                                // writes it to the current file.
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // The old file is deleted in the background and the result is
                                // ignored; marking it not found keeps mergeAndDelete from asking
                                // for it again.
                                if (file.exists())
                                    new FileDeleteTask(b -> {}).execute(new String[]{path});
                                markNotFound(AudioCacheService.this, filename);
                                if (filename!=null&&filename.length()>0&&cacheMaps!=null)
                                    cacheMaps.remove(filename);
                                fileLoaded = true;
                            }
                        }
                    }
                    // The stamp makes the merged map count as unsaved, so the next saveIfChanged
                    // writes it.
                    if (fileLoaded) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                } else if (filename.equals(currentFile)) {
                    // If the loader left a different map under this name than the placeholder in
                    // use, the placeholder's items, gathered while loading, are merged into it and
                    // it takes over; if it is the same map, nothing is merged.
                    switchToFile(filename,true);
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                } else {
                    // A load for a file that is no longer current is dropped without switching
                    // maps or broadcasting.
                    return;
                }
                // Stamped so the map counts as changed and is written back at the next
                // saveIfChanged.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFile = "";
            } else if ("com.brarolin.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                // Only the load in progress can be cancelled; stale broadcasts are ignored.
                if (filename==null||!filename.equals(loadingFile)) return;
                broadcastCancelled(filename);
                loadingFile = "";
            } else if ("com.brarolin.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.brarolin.myapp.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is marked so it is not requested again; only a
                // normal load reports an error to the app.
                if (merge_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename==null||!filename.equals(loadingFile)) return;
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.brarolin.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.brarolin.myapp.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!merge_delete) {
                    if (filename==null||!filename.equals(loadingFile)) return;
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles saver broadcasts for the save in progress only. Each outcome clears savingFile, and
     * then loads a file left in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarolin.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                if (filename==null||!filename.equals(savingFile)) return;
                // The save's start time is used rather than now, so a change made while the save
                // ran still counts as unsaved.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFile = "";
                if (pendingFile!=null&&pendingFile.length()>0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.brarolin.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                if (filename==null||!filename.equals(savingFile)) return;
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingFile!=null&&pendingFile.length()>0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.brarolin.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
                if (filename==null||!filename.equals(savingFile)) return;
                broadcastError();
                savingFile = "";
                if (pendingFile!=null&&pendingFile.length()>0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }
    /**
     * Handles updater broadcasts for downloads recorded in another cache file; only keys in
     * pendingDownloads lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarolin.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.KEY");
                if (key==null||key.length()==0) return;
                String path = intent.getStringExtra("com.brarolin.myapp.extra.PATH");
                // Fires the autoplay PendingIntent that the updater intent carried over from the
                // downloader's extras.
                if (intent.getBooleanExtra("com.brarolin.myapp.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT");
                    if (pendingIntent!=null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // An untracked key is still reported as downloaded, but the count is left
                    // alone.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.brarolin.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.KEY");
                // Cancels and errors for untracked keys are ignored.
                if (key!=null&&key.length()>0&&isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brarolin.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brarolin.myapp.extra.KEY");
                if (key!=null&&key.length()>0&&isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START has no work of its own; delivering it creates the service if needed.
        if (action.equals("com.brarolin.myapp.AudioCache.action.START")) ;
        else if (action.equals("com.brarolin.myapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
            if ((filename==null||filename.length()==0)&&currentFile!=null&&currentFile.length()>0)
                filename = currentFile;
            boolean saveIfChangedOnly = intent.getBooleanExtra("com.brarolin.myapp.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChangedOnly||hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("com.brarolin.myapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brarolin.myapp.extra.FILENAME");
            if ((filename==null||filename.length()==0)&&currentFile!=null&&currentFile.length()>0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.brarolin.myapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brarolin.myapp.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brarolin.myapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brarolin.myapp.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT");
            // The return value of download() is not used here; results reach the app as
            // broadcasts.
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.brarolin.myapp.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.brarolin.myapp.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves the map in use under the given name, whatever that name is, and it is registered under
     * that name as well.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private CacheStatusListener listener;

    /**
     * Ignores empty names and a repeat request for a load already in progress. The loader is
     * started with startService, and its result arrives as a loader broadcast.
     */
    final void loadFile(String filename) {
        if (filename==null||filename.length()==0) return;
        if (filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brarolin.myapp.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Asks the loader to read another file so that LOADED with MERGE_AND_DELETE merges the current
     * items into it and deletes it. Files already marked not found and the current file are
     * skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length()>0) {
            if (filename.length()>0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs!=null&&prefs.getBoolean("notfound_"+filename, false))
                    return;
            }
            if (!filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brarolin.myapp.extra.FILENAME", filename);
                intent.putExtra("com.brarolin.myapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current file does nothing. With no current file yet, the switch merges, so
     * items gathered before any file was chosen move into the new file's map. Otherwise the
     * current map is registered and saved under its own name first, and the switch does not merge.
     */
    public final void switchFile(String filename) {
        if (filename.length()>0) {
            if (cacheMap !=null) {
                if (filename.equals(currentFile)) return;
                if (currentFile==null||currentFile.length()<=0)
                    switchToFile(filename, true);
                else {
                    registerCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                    switchToFile(filename, false);
                }
            } else
                switchToFile(filename, false);
        }
    }

    /**
     * Changes made through the map reach statusNotifier, so they count as unsaved; calls while
     * cacheMap is null are ignored.
     */
    public final void setFlag(String key, boolean flag) {
        if (cacheMap !=null)
            cacheMap.setFlag(key, flag);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap !=null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Null keys and an empty set both return false.
     */
    private boolean isPending(String key) {
        return pendingDownloads!=null&&key!=null&&pendingDownloads.contains(key);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap!=null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * A key already pending returns true without counting again. Otherwise the request is counted
     * and the service goes foreground before anything else, so each path ends with either a later
     * downloader outcome or endUncountedDownload. Returns false when there is no map, the key is
     * empty or caching is disabled.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(key)) return true;//ignore
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap !=null&&key!=null&&key.length()>0) {
            // A cached copy is reused only if its file still exists; if it is gone, the item is
            // downloaded again.
            if (!overwrite&&cacheMap.isDownloaded(key)) {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    endUncountedDownload();
                    return true;
                }
            }
            if (CacheSettings.isCachingEnabled()) {
                // QUEUED is what lets cancelDownload act before the downloader reports
                // DOWNLOADING.
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created first, so the path generated next can be written
                // to.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.generateFilePath(key);
                cacheMap.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brarolin.myapp.extra.FROM_URI", key);
                intent.putExtra("com.brarolin.myapp.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.brarolin.myapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brarolin.myapp.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.brarolin.myapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.brarolin.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent!=null)
                    intent.putExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
                intent.putExtra("com.brarolin.myapp.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for an audio download.
                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.brarolin.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(intent);
                // Added after the downloader is started, so the matching outcome is counted
                // against this request.
                addPending(key);
                return true;
            }
        }
        endUncountedDownload();
        return false;
    }

    /**
     * No downloader outcome will arrive for a request answered without a download, so its count
     * and the notification are dropped here.
     */
    private void endUncountedDownload() {
        activeDownloads--;
        if (activeDownloads<=0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only queued or downloading items are cancelled. Counting is left to the CANCELLED broadcast
     * that follows, since this method does not touch activeDownloads.
     */
    public final void cancelDownload(String key) {
        if (cacheMap !=null&&key!=null&&key.length()>0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status==CacheItem.Status.QUEUED||status==CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.brarolin.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brarolin.myapp.extra.FROM_URI", key);
                intent.putExtra("com.brarolin.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brarolin.myapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, caching is disabled or the item is not
     * downloaded. Returns true otherwise, even with an empty path, where nothing changes.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null&&key!=null && key.length()>0) {
            if (!CacheSettings.isCachingEnabled())
                return false;
            if (cacheMap.isDownloaded(key)) {
                String path = cacheMap.getFilePath(key);
                if (path!=null&&path.length()>0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The result goes to this map even if the service switches files or ends
                        // before the delete does.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(success -> {
                            if (success) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(new String[]{path});
                        return true;
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap !=null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap !=null)
            return cacheMap.hasItem(key);
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap !=null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    /**
     * With no map, an empty string is returned instead of null.
     */
    public final String getFilePath(String key) {
        if (cacheMap !=null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * All broadcasts below go through LocalBroadcastManager, so only receivers in this process get
     * them, and each carries the DEFAULT category.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an empty FILE extra, so receivers can tell it apart from an error that carries a
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FROM_URI", key);
        intent.putExtra("com.brarolin.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FROM_URI", key);
        intent.putExtra("com.brarolin.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FROM_URI", key);
        intent.putExtra("com.brarolin.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum name, and the key goes in the FILE extra.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.STATUS", status.name());
        intent.putExtra("com.brarolin.myapp.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FROM_URI", key);
        intent.putExtra("com.brarolin.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    // the downloader's error message is passed on in the FILE extra
    final void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike the one-argument form, the key goes in FILE and the message goes in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brarolin.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarolin.myapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brarolin.myapp.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
