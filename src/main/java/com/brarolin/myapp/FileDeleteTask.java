/*
 * Tries every path even after one fails, combining the results with &= so any failure makes the
 * whole result false, then hands it to the listener on the main thread. With no paths it reports
 * true.
 */
package com.brarolin.myapp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onDeleted(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleted(success);
	}
}
