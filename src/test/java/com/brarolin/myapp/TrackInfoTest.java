/*
 * Checks the three ways track tags reach the screen. Tags from a bundled asset and from a remote
 * URL are read through MediaMetadataRetriever, with Robolectric shadow metadata standing in for
 * the real files. A stream status page served by a LocalServer is parsed into TrackMetadata. The
 * loaders run as AsyncTasks, so each check waits with StartedServices.waitFor until its callback
 * has set the shared reference.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The shadow retriever answers only for the DataSource that matches the one the code under
	 * test sets, so the same four tags are registered for every source.
	 */
	private static void tag(DataSource source)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void tagsOfABundledAndARemoteFileComeThroughEachListener() throws Exception
	{
		AtomicReference<String> shown = new AtomicReference<>();
		MetadataLoader.Listener listener = (title, album, artist, year) -> shown.set(title + "|" + album + "|" + artist + "|" + year);
		AtomicReference<TrackProperties> properties = new AtomicReference<>();
		MetadataLoader.OnPropertiesLoaded onProperties = new MetadataLoader.OnPropertiesLoaded()
		{
			@Override
			public void onPropertiesLoaded(MetadataLoader task, TrackProperties loaded)
			{
				properties.set(loaded);
			}

			@Override
			public void onPropertiesLoadFailed(MetadataLoader task)
			{
			}
		};

		AssetFileDescriptor asset = context.getAssets().openFd("Audio568655/morning.wav");
		// The file descriptor, offset and length must be those the loader passes to the retriever,
		// or the registered tags would not be found.
		tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
		new AssetMetadataLoader(listener).execute(asset);
		StartedServices.waitFor(() -> shown.get() != null);
		// The listener's parameters come in the order title, album, artist, year, so the album
		// appears before the artist.
		assertEquals("Dawn|Days|The Band|1999", shown.get());

		String url = "http://127.0.0.1/remote.wav";
		// A URL source is matched together with its header map, so the empty map must match what
		// the task uses.
		tag(DataSource.toDataSource(url, new HashMap<>()));
		new WebMetadataTask(onProperties).execute(url);
		StartedServices.waitFor(() -> properties.get() != null);
		assertEquals("Days", properties.get().album);
		assertEquals("1999", properties.get().year);
	}

	@Test
	public void aStreamStatusPageBecomesTrackMetadataAndAFailureIsReported() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			// The body's fields are separated by commas, and the title comes last and keeps its
			// own commas, as in "Song, with comma".
			server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song, with comma</body></html>".getBytes("UTF-8"));
			server.serve("/bad/7.html", "text/html", "<html><body>offline</body></html>".getBytes("UTF-8"));

			AtomicReference<TrackMetadata> loaded = new AtomicReference<>();
			// Only "/7.html" is served, so the loader must derive that status page from the
			// "/live" stream URL; "/bad/live" maps to "/bad/7.html" in the same way.
			new StreamMetadataLoader(loaded::set).execute(server.url("/live"));
			StartedServices.waitFor(() -> loaded.get() != null);
			TrackMetadata metadata = loaded.get();
			assertEquals(12, metadata.currentListeners);
			assertEquals(1, metadata.streamStatus);
			assertEquals(40, metadata.peakListeners);
			assertEquals(100, metadata.maxListeners);
			assertEquals(9, metadata.uniqueListeners);
			assertEquals(128, metadata.bitrate);
			assertEquals("Song, with comma", metadata.getSongTitle());

			loaded.set(null);
			new StreamMetadataLoader(loaded::set).execute(server.url("/bad/live"));
			StartedServices.waitFor(() -> loaded.get() != null);
			// A page that cannot be parsed gives the shared TrackMetadata.empty() instance instead
			// of null, which is why the check is assertSame.
			assertSame(TrackMetadata.empty(), loaded.get());

			AtomicReference<String> outcome = new AtomicReference<>();
			StreamMetadataTask.OnMetadataLoaded task = new StreamMetadataTask.OnMetadataLoaded()
			{
				@Override
				public void onMetadataLoaded(StreamMetadataTask task, TrackMetadata metadata)
				{
					outcome.set("loaded " + metadata.bitrate);
				}

				@Override
				public void onMetadataLoadFailed(StreamMetadataTask task)
				{
					outcome.set("failed");
				}
			};
			new StreamMetadataTask(task).execute(server.url("/live"));
			StartedServices.waitFor(() -> outcome.get() != null);
			assertEquals("loaded 128", outcome.get());
			outcome.set(null);
			// Nothing is expected to listen on port 1 of localhost, so the connection fails and
			// the failure callback runs.
			new StreamMetadataTask(task).execute("http://127.0.0.1:1/live");
			StartedServices.waitFor(() -> outcome.get() != null);
			assertEquals("failed", outcome.get());
		}
	}
}
