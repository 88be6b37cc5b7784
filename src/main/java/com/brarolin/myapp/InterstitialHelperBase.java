/*
 * Holds static state for a receiver that listens to audio playback state broadcasts and, while a
 * pause is awaited, records the item reported with that pause.
 */
package com.brarolin.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase
{

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				if ("com.brarolin.myapp.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.brarolin.myapp.extra.STATE");
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other string.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
						case Stopped:
						case Playing:
							break;
						case Paused:
							// Only a Paused broadcast with awaitingPause set stores the item, then
							// clears the flag so later pauses leave currentItem alone.
							if (awaitingPause)
							{
								InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.brarolin.myapp.extra.CURRENT_ITEM");
								awaitingPause = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	static AudioItem currentItem;
	static AudioServiceReceiver audioServiceReceiver;
	static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	static boolean awaitingPause;
}
