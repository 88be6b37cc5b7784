/*
 * Runs FileDownloader against a LocalServer. Each test builds a request intent naming a served
 * path, the target file, an Accept header, a list of refused MIME types and a timestamp, and calls
 * onHandleIntent directly on the test thread. It then idles the main looper so the local
 * broadcasts reach the Broadcasts recorder. The cancel tests hook the server's onRequest, so the
 * cancel arrives through onStartCommand while the download is still waiting for its answer.
 */
package com.brarolin.myapp;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * 3 MiB of the byte 7, compared whole against the written file and against the total size
	 * reported in the progress broadcast.
	 */
	private final byte[] audio = new byte[3 * 1024 * 1024];
	private LocalServer server;
	private Broadcasts broadcasts;
	private FileDownloader downloader;
	private File target;

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(audio, (byte) 7);
		server = new LocalServer()
				.serve("/track.mp3", "audio/mpeg", audio)
				.serve("/page.html", "text/html", "<html></html>".getBytes("UTF-8"));
		// Registered before any download starts, so no broadcast is missed.
		broadcasts = new Broadcasts(RuntimeEnvironment.getApplication(),
				FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR,
				FileDownloader.BROADCAST_CANCELLED);
		// Only create is driven; the tests call onHandleIntent themselves, so each download
		// finishes before the asserts run.
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Intent request(String path)
	{
		// Refuses text/html, the type that page.html is served as.
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		// The timestamp 500 is echoed in the done broadcast and ranked against the cancel
		// timestamps below, where 600 is newer and 400 is older.
		return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
				.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath())
				.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
				.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused)
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, 500L);
	}

	private void idle()
	{
		// LocalBroadcastManager hands broadcasts over through the main looper, so they reach the
		// recorder only after this.
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
	}

	@Test
	public void downloadWritesTheFileAndReportsEachStep() throws Exception
	{
		downloader.onHandleIntent(request("/track.mp3"));
		idle();

		assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
		// The server keeps the request's Accept header, which shows that the extra was sent.
		assertEquals("audio/*", server.lastHeaders.get("Accept"));
		assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.received.get(0).getAction());
		Intent progress = broadcasts.last(FileDownloader.BROADCAST_PROGRESS);
		assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		Intent done = broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED);
		assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertEquals(500L, done.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0));
		assertNull(broadcasts.last(FileDownloader.BROADCAST_ERROR));
	}

	@Test
	public void refusedMimeTypeBroadcastsErrorWithTheMessage()
	{
		downloader.onHandleIntent(request("/page.html"));
		idle();

		Intent error = broadcasts.last(FileDownloader.BROADCAST_ERROR);
		assertNotNull(error);
		assertEquals("Unacceptable MIME type: text/html", error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		assertNull(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED));
	}

	@Test
	public void missingTargetPathBroadcastsError()
	{
		// Overwriting the path extra with null keeps the key but gives it no value, which the
		// downloader is expected to report with the invalid-parameters string.
		downloader.onHandleIntent(request("/track.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, (String) null));
		idle();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				broadcasts.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelOfTheRunningDownloadStopsItWithoutAnError()
	{
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL)
				.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/track.mp3"))
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, 600L);
		// Runs on the server thread while onHandleIntent waits for the response, so the cancel
		// with timestamp 600, newer than the request's 500, lands mid-download.
		server.onRequest = () -> downloader.onStartCommand(cancel, 0, 2);

		downloader.onHandleIntent(request("/track.mp3"));
		idle();

		assertNotNull(broadcasts.last(FileDownloader.BROADCAST_CANCELLED));
		assertNull(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED));
		assertNull(broadcasts.last(FileDownloader.BROADCAST_ERROR));
	}

	@Test
	public void aCancelWithoutExtrasIsAnswered()
	{
		// A cancel naming no URI or timestamp is still expected to produce a cancelled broadcast.
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
		idle();

		assertNotNull(broadcasts.last(FileDownloader.BROADCAST_CANCELLED));
	}

	@Test
	public void olderCancelIsIgnored()
	{
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL)
				.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/track.mp3"))
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, 400L);
		// The cancel's timestamp 400 predates the request's 500, so the download is expected to
		// run to completion with no cancelled broadcast.
		server.onRequest = () -> downloader.onStartCommand(cancel, 0, 2);

		downloader.onHandleIntent(request("/track.mp3"));
		idle();

		assertNull(broadcasts.last(FileDownloader.BROADCAST_CANCELLED));
		assertNotNull(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED));
	}
}
