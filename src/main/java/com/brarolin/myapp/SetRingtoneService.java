/*
 * Runs on the IntentService worker thread, which handles one intent at a time. onHandleIntent
 * reads the track, the asset folder and the type. copyToMediaStore gets the track's bytes through
 * open and writes them into a new MediaStore audio entry, and that entry's URI becomes the system
 * default for the type. Success and failure are both sent as a local broadcast that carries the
 * ringtone type, so a receiver can tell which setting the reply is about.
 */
package com.brarolin.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it (bundled asset, downloaded copy or remote file) into shared
 * storage through MediaStore, and answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra and action name this service reads or sends starts with this prefix, except
	 * EXTRA_ERROR_MESSAGE.
	 */
	private static final String PREFIX = "com.brarolin.myapp.SetRingtoneService.";
	static final String EXTRA_ERROR_MESSAGE = "com.brarolin.myapp.extra.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type sets the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try
		{
			// A live stream has no finite file to copy, so it fails at once. A missing item fails
			// with the same message.
			if (item == null || item.source.isLiveStream())
			{
				throw new IOException(getString(R.string.unable_to_set_live_stream, typeName(type)));
			}
			Uri uri = copyToMediaStore(item, folder, type);
			// A SecurityException thrown here is a RuntimeException, so it is caught below and
			// sent as ERROR like any other failure.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e)
		{
			// getMessage can be null, so a receiver may get no message text.
			reply = new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// An intent only matches a filter that lists every one of its categories, so receivers'
		// filters must include the default category.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		// The file name is everything after the last slash, so a/b/tone.mp3 gives tone.mp3. A url
		// with no slash is used whole, because -1 + 1 = 0.
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		// Notification and alarm types go to their own public folders. Any other type goes to
		// Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Only a name ending in .wav is typed as WAV. Every other extension is declared as MPEG
		// audio.
		values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Android 10 the entry gives a relative folder and MediaStore picks the path. Earlier
		// versions need an absolute file path in DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			values.put(MediaStore.MediaColumns.DATA,
					new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
		}
		// The track is opened first, so a missing one leaves no entry behind.
		InputStream in = open(item, folder);
		// A null result is reported as missing shared storage, and the stream that is already open
		// is closed before the exception is thrown.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
		{
			in.close();
			throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName(type)));
		}
		OutputStream out = getContentResolver().openOutputStream(uri);
		try
		{
			// Both streams are closed afterwards, even when the copy throws.
			DownloadUtils.copy(in, out);
		}
		finally
		{
			in.close();
			out.close();
		}
		return uri;
	}

	/**
	 * Gives the setting's localized name for error messages: notification sound, alarm sound, or
	 * ringtone for any other type.
	 */
	private String typeName(int type)
	{
		return getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
	}

	/** The track's bytes: the bundled asset, the downloaded copy, or else the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// A null or empty folder means the url is the asset path itself. With folder tones and
			// url bell.mp3, the asset opened is tones/bell.mp3.
			return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// A cached copy is used only when the cache map exists, the url is marked downloaded, and
		// the file is still on disk.
		if (cache != null && cache.isDownloaded(item.url) && new File(cache.getFilePath(item.url)).exists())
		{
			return new FileInputStream(cache.getFilePath(item.url));
		}
		// Every remote fetch uses the same temp file name. Intents are handled one at a time, so
		// two copies never use it at once.
		File download = new File(getCacheDir(), "ringtone.tmp");
		DownloadUtils.download(item.url, download, "audio/*", null, null);
		return new FileInputStream(download);
	}
}
