package com.brarolin.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService 
{

	// Extras
	public static final String EXTRA_FROM_URI = "com.brarolin.myapp.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.brarolin.myapp.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.brarolin.myapp.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.brarolin.myapp.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brarolin.myapp.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.brarolin.myapp.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.brarolin.myapp.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.brarolin.myapp.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.brarolin.myapp.extra.TOTAL_BYTES";

	// Actions
	public static final String ACTION_CANCEL = "com.brarolin.myapp.FileDownloader.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_DOWNLOADING = "com.brarolin.myapp.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.brarolin.myapp.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.brarolin.myapp.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.brarolin.myapp.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.brarolin.myapp.FileDownloader.broadcast.CANCELLED";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile long timestamp;

	private volatile boolean cancelled;
	private volatile String fromUri;
	/** Cancel times of downloads that were cancelled before they started, by URI. */
	private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();
	LocalBroadcastManager localBroadcastManager;
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * This runs on the main thread, so a cancel takes effect right away instead of waiting in the
	 * queue behind the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) 
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel is ignored only when both timestamps are set and the request is older
				// than the running download. For example, with a running download at 500, a cancel
				// at 400 is ignored and one at 500 or 600 applies. A zero on either side always
				// applies.
				boolean cancel = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);

				// A null URI cancels whatever is running. An empty URI never matches.
				if (fromUri == null
						|| (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) 
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
					sendCancelled(this.fromUri, intent);
					stopSelf();
				}
				else if (fromUri.length() > 0)
				{
					// A download still waiting in the queue is cancelled when its turn comes.
					cancelledUris.put(fromUri, timestamp);
				}
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
	{
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Get download parameters
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are overwritten unless the caller passes false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		Long cancelledAt = fromUri != null ? cancelledUris.remove(fromUri) : null;
		if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || !(cancelledAt < timestamp)))
		{
			sendCancelled(fromUri, intent);
			return;
		}

		if (fromUri == null || toPath == null)
		{
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel was announced by onStartCommand when it arrived, so a cancelled download
		// reports nothing more here, even when a file was returned.
		if (!cancelled && outputFile != null)
		{
			sendComplete(fromUri, outputFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * Downloads a file from the specified URI to the given path. If a directory
	 * is specified for the toPath parameter, the proposed file name is
	 * determined automatically.
	 * <p/>
	 * This can be a long running method and should not be called from the main
	 * UI thread.
	 *
	 * @param fromUri                Address of resource to download.
	 * @param toPath                 Path to store the downloaded file, or a directory.
	 * @param acceptHeader           Value to use for the "Accept" header.
	 * @param unacceptableMimeTypes  MIME types to reject.
	 * @param overwrite              True to overwrite any existing files.
	 * @param intent                 Intent whose extras are added to all broadcasts.
	 * @return The file downloaded, or null if the file could not be downloaded.
	 */
	private File downloadFile(String fromUri, String toPath,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent intent) 
	{
		if (fromUri == null || toPath == null)
		{
			return null;
		}

		File file = new File(toPath);

		// Check if destination path is directory and compute name if supplied
		if (file.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
			{
				// This is not caught in this class, so it leaves onHandleIntent without sending a
				// broadcast.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// If file exists and we aren't supposed to overwrite, return it
		if (!overwrite && file.exists())
		{
			// An existing file is returned without downloading and is then reported as complete.
			return file;
		}

		// Create a WIFI lock to keep the connection active
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting, one release frees the lock however many times it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				} catch (UnsupportedOperationException e)
				{
					// If the lock cannot be acquired, the download still proceeds without it.
					e.printStackTrace();
				}
			}

			// Download the file
			String to = file.getAbsolutePath();
			sendDownloading(fromUri, to, intent);
			// The listener gets its own copy of the request intent for its progress extras.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
		} catch (IOException e)
		{
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), intent);
			return null;
		} finally
		{
			// The lock is released on success, on IOException and on any other exception.
			if (wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		return file;
	}

	private void sendDownloading(String fromUri, String toPath, Intent intent)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_DOWNLOADING);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			messageIntent.putExtras(intent.getExtras());
		}
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		messageIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void sendComplete(String fromUri, String toPath, Intent intent)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_DOWNLOADED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			messageIntent.putExtras(intent.getExtras());
		}
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		messageIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			messageIntent.putExtras(intent.getExtras());
		}
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		messageIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void sendCancelled(String fromUri, Intent intent) 
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_CANCELLED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			messageIntent.putExtras(intent);
		}
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(messageIntent);
	}

	private final class ProgressListener implements DownloadUtils.DownloadListener 
	{
		volatile boolean cancelled;
		private Intent intent;
		private String fromUri;
		private long totalBytes;

		ProgressListener(String fromUri, Intent intent) 
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getProgressInterval()
		{
			// The interval is 5% of the total, but never below 2 MiB. For example, 100 MiB gives
			// 5,242,880 bytes, while 10 MiB gives 524,288, which is raised to 2,097,152.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) 
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{

				Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PROGRESS);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) 
				{
					messageIntent.putExtras(intent.getExtras());
				}
				messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
				messageIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				messageIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				localBroadcastManager.sendBroadcast(messageIntent);
			}

			// Once cancelled, no more progress is broadcast and true is returned to the caller.
			return cancelled;
		}
	}
}
