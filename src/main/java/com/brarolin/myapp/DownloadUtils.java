/*
 * Opens an HTTP connection and rejects non-2xx responses and listed MIME types. It then streams
 * the body to the file in 8 KB chunks, reporting progress each time a listener-set number of bytes
 * has passed. The listener may stop the transfer at any report, including the last one after the
 * body ends. The file streams and the connection are closed in finally blocks on every path.
 */
package com.brarolin.myapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a {@link DownloadListener}.
 */
public class DownloadUtils
{
	public interface DownloadListener
	{
		/** Number of bytes between two progress reports. */
		int getProgressInterval();

		void setTotalBytes(long totalBytes);

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);
	}

	/** Copies the rest of the input into the output. */
	static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int length;
		// Stops at end of stream (-1) and writes only the bytes actually read; neither stream is
		// closed here.
		while ((length = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, length);
		}
	}

	/**
	 * @return True if the whole body was written, false if the listener stopped the download.
	 * @throws IOException On a failed request, an unacceptable MIME type or a write error.
	 */
	public static boolean download(String fromUri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try
		{
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			// Integer division groups status codes by hundreds: 200 and 206 pass, while 304 or 404
			// fail.
			if (responseCode / 100 != 2)
			{
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				// Parameters after a semicolon are dropped and case is ignored, so "Audio/MPEG;
				// charset=x" matches a listed "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes)
				{
					if (mimeType.equalsIgnoreCase(unacceptable))
					{
						throw new IOException("Unacceptable MIME type: " + mimeType);
					}
				}
			}

			// The length is -1 when the server sends none, and is passed on as is.
			long totalBytes = connection.getContentLength();
			if (listener != null)
			{
				listener.setTotalBytes(totalBytes);
			}
			File parent = file.getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}

			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Without a listener this threshold is never reached, so onProgress is never
				// called on null. Example: with an interval of 65536 and full 8192-byte reads, the
				// first report comes at 65536 bytes and the next threshold is 131072.
				long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
				int length;
				while ((length = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, length);
					progressBytes += length;
					if (progressBytes >= nextReport)
					{
						if (listener.onProgress(progressBytes))
						{
							return false;
						}
						nextReport = progressBytes + listener.getProgressInterval();
					}
				}
				return listener == null || !listener.onProgress(progressBytes);
			}
			finally
			{
				output.close();
				input.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
