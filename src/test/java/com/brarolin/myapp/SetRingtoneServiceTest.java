/*
 * Starts SetRingtoneService with an audio item, its folder and a ringtone type, and runs it
 * through StartedServices. The tests then check the recorded broadcasts and the system default
 * ringtone for that type.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.brarolin.myapp.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test gets its own recorder.
	 */
	private final Broadcasts broadcasts = new Broadcasts(context, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

	private void set(AudioItem item, int type) throws Exception
	{
		context.startService(new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio568655").putExtra(PREFIX + "RINGTONE_TYPE", type));
		new StartedServices().run();
	}

	@Test
	public void aBundledTrackBecomesTheDefaultRingtone() throws Exception
	{
		set(new AudioItem("Morning", "", "morning.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertNotNull(broadcasts.last(PREFIX + "RINGTONE_SET"));
		// The default ringtone is expected to point into external audio media, where the bundled
		// track must have been added.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		assertNull(broadcasts.last(PREFIX + "ERROR"));
	}

	@Test
	public void aLiveStreamOrAMissingFileIsRefused() throws Exception
	{
		set(new AudioItem("Live", "", "http://127.0.0.1/live", AudioItem.Source.STREAM), RingtoneManager.TYPE_ALARM);
		// For TYPE_ALARM the message is the live-stream string filled in with the alarm sound
		// name.
		assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)),
				broadcasts.last(PREFIX + "ERROR").getStringExtra("com.brarolin.myapp.extra.ERROR_MESSAGE"));

		// Cleared so that last sees only the second attempt's broadcasts.
		broadcasts.received.clear();
		set(new AudioItem("Gone", "", "gone.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_NOTIFICATION);
		// The error carries back the ringtone type that was asked for.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, broadcasts.last(PREFIX + "ERROR").getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
		assertNull(broadcasts.last(PREFIX + "RINGTONE_SET"));
		// A failed attempt leaves no default notification sound set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}
}
