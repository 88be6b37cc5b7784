/*
 * Drives AudioCacheService directly under Robolectric and checks the cached file, the saved index,
 * the broadcasts and the foreground notification. Each test starts the service through its binder,
 * then sends it start commands or calls its methods. A local server serves one 64 KiB track, and
 * its URL is the cache key. The tests call services.run() or services.deliver() at the points
 * where queued work must happen, which lets them choose the order in which commands reach the
 * service. Every service built is destroyed after the test.
 */
package com.brarolin.myapp;

import android.app.NotificationManager;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String FILE = "audio_cache.dat";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * 65536 bytes, all set to 3 in setUp, so the downloaded file can be compared with the served
	 * one byte for byte.
	 */
	private final byte[] audio = new byte[64 * 1024];
	private final StartedServices services = new StartedServices();
	private LocalServer server;
	private Broadcasts broadcasts;
	private AudioCacheService cache;
	private String key;
	/**
	 * Every controller built by startCache, including the second service in the reload check, so
	 * tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(audio, (byte) 3);
		server = new LocalServer().serve("/song.mp3", "audio/mpeg", audio);
		// The served URL itself is the key under which the cache records the track.
		key = server.url("/song.mp3");
		broadcasts = new Broadcasts(context, "com.brarolin.myapp.AudioCache.broadcast.DOWNLOADED",
				"com.brarolin.myapp.AudioCache.broadcast.DELETED", "com.brarolin.myapp.AudioCache.broadcast.ALREADY_IN_CACHE",
				"com.brarolin.myapp.AudioCache.broadcast.SAVED", "com.brarolin.myapp.AudioCache.broadcast.LOADED");
		// Clears any map registered for this file, so switchFile builds the index from what is on
		// disk and not from a map left by another test.
		AudioCacheService.registerCacheMap(FILE, null);
		// A static flag, set back here because one test turns caching off.
		CacheSettings.cachingEnabled = true;
		cache = startCache();
		cache.switchFile(FILE);
		// Run so that the work started by switchFile is done before a test begins.
		services.run();
	}

	@After
	public void tearDown()
	{
		server.close();
		// Their receivers stay in the process-wide LocalBroadcastManager until they are destroyed.
		for (ServiceController<AudioCacheService> controller : started)
		{
			controller.destroy();
		}
	}

	private AudioCacheService startCache()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		started.add(controller);
		AudioCacheService service = controller.get();
		// The service is reached through the reference held by its binder, the way a bound client
		// gets it.
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(context, AudioCacheService.class));
		return (AudioCacheService) binder.serviceRef.get();
	}

	private void start(String action, Intent extras)
	{
		// The action is the cache's action prefix plus a suffix such as DOWNLOAD or DELETE, with
		// flags 0 and start id 1.
		cache.onStartCommand(new Intent("com.brarolin.myapp.AudioCache.action." + action).putExtras(extras), 0, 1);
	}

	private Intent keyExtra()
	{
		return new Intent().putExtra("com.brarolin.myapp.extra.FROM_URI", key);
	}

	@Test
	public void downloadFetchesTheTrackSavesTheIndexAndDropsTheNotification() throws Exception
	{
		start("DOWNLOAD", keyExtra());
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(key).status);
		// Before services.run() the download is only queued, yet the foreground notification is
		// already shown.
		assertNotNull(shadowOf(cache).getLastForegroundNotification());

		services.run();

		CacheItem item = cache.getItem(key);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(key)).toPath()));
		assertNotNull(broadcasts.last("com.brarolin.myapp.AudioCache.broadcast.DOWNLOADED"));
		assertEquals(FILE, broadcasts.last("com.brarolin.myapp.AudioCache.broadcast.SAVED")
				.getStringExtra("com.brarolin.myapp.extra.FILENAME"));
		// When the download is done, the service leaves the foreground and the download
		// notification is gone.
		assertTrue(shadowOf(cache).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// A new service reads the saved index back from its file.
		AudioCacheService.registerCacheMap(FILE, null);
		AudioCacheService reloaded = startCache();
		reloaded.switchFile(FILE);
		services.run();
		assertTrue(reloaded.isDownloaded(key));
		assertEquals(cache.getFilePath(key), reloaded.getFilePath(key));
	}

	@Test
	public void downloadAndPlayFiresItsIntentWhenDone() throws Exception
	{
		PendingIntent play = PendingIntent.getActivity(context, 0, new Intent(context, Dashboard_000.class), PendingIntent.FLAG_IMMUTABLE);
		start("DOWNLOAD", keyExtra().putExtra("com.brarolin.myapp.extra.AUTOPLAY", true)
				.putExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT", play));
		// Nothing is launched while the download is still queued; the autoplay intent fires only
		// once the download has finished.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		services.run();

		assertEquals(Dashboard_000.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelOfAQueuedOrRunningDownloadEndsCancelled() throws Exception
	{
		cache.downloadFile(key);
		// The download's start intent is held back, so the cancel's intent, queued next, reaches
		// the service first; the download delivered after it must still end CANCELLED.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		cache.cancelDownload(key);
		services.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		services.deliver(download);
		services.run();
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(key).status);

		cache.downloadFile(key);
		// Second case: the cancel arrives while the download is running, sent from the server's
		// hook for the incoming request.
		server.onRequest = () -> {
			cache.cancelDownload(key);
			try
			{
				services.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		};
		services.run();
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(key).status);
		assertFalse(cache.isDownloaded(key));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndAnnouncesIt() throws Exception
	{
		cache.downloadFile(key);
		services.run();
		String path = cache.getFilePath(key);

		start("DELETE", keyExtra());
		// The file and the status are checked only after the DELETED broadcast has been seen.
		StartedServices.waitFor(() -> broadcasts.last("com.brarolin.myapp.AudioCache.broadcast.DELETED") != null);

		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(key));
		assertEquals(CacheItem.Status.READY, cache.getItem(key).status);

		// A delete that ends after a switch to another cache file is recorded in its own file's map.
		cache.downloadFile(key);
		services.run();
		start("DELETE", keyExtra());
		// The switch happens while the delete is pending, and the wait checks the map registered
		// for FILE, not the map now in use.
		cache.switchFile("Audio568655_cache.dat");
		StartedServices.waitFor(() -> !AudioCacheService.getCacheMap(FILE).isDownloaded(key));
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
	{
		cache.downloadFile(key);
		// The download is queued for FILE but runs only after the switch, so its result has to be
		// recorded in FILE's map.
		cache.switchFile("Audio568655_cache.dat");
		services.run();

		// Loaded from disk, so this checks what was written to FILE, not the service's map in
		// memory.
		AudioCacheMap other = AudioCacheMap.load(context, FILE);
		assertTrue(other.isDownloaded(key));
		assertTrue(new File(other.getFilePath(key)).exists());
		assertNotNull(broadcasts.last("com.brarolin.myapp.AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void anAlreadyCachedItemIsAnsweredWithoutADownload() throws Exception
	{
		cache.downloadFile(key);
		services.run();

		// Returns true because the item is already cached: no service is started, the status stays
		// READY and only ALREADY_IN_CACHE is broadcast.
		assertTrue(cache.downloadFile(key));
		StartedServices.idle();

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(CacheItem.Status.READY, cache.getItem(key).status);
		assertNotNull(broadcasts.last("com.brarolin.myapp.AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void withCachingSwitchedOffNothingIsDownloadedOrDeleted() throws Exception
	{
		cache.downloadFile(key);
		services.run();
		CacheSettings.cachingEnabled = false;

		// With caching off, both calls return false, start no service and leave the downloaded
		// file in place.
		assertFalse(cache.download(server.url("/other.mp3"), false, false, null));
		assertFalse(cache.deleteCachedFile(key));

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(new File(cache.getFilePath(key)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void saveOnlyIfChangedSkipsAnUnchangedIndex() throws Exception
	{
		cache.downloadFile(key);
		services.run();
		Intent onlyIfChanged = new Intent().putExtra("com.brarolin.myapp.extra.ONLY_IF_CHANGED", true);

		start("SAVE_CACHE", onlyIfChanged);
		// The index has not changed since the download saved it, so no save is queued.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// A change in the same millisecond as the save would count as saved.
		Thread.sleep(5);
		cache.setStatus(key, CacheItem.Status.PAUSED);
		start("SAVE_CACHE", onlyIfChanged);
		services.run();
		assertEquals(CacheItem.Status.PAUSED, AudioCacheMap.load(context, FILE).getStatus(key));
	}
}
