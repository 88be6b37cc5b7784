/*
 * Registers the shared receiver with the application's LocalBroadcastManager only on the first
 * call, using the receiver field as the registered marker, and sets awaitingPause on every call.
 * Adding the default category lets state-changed intents that carry it match the filter.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Readies the audio side for an interstitial ad: the receiver of {@link InterstitialHelperBase}
 * is registered once, and the flag set so that the first pause after it records the item that was
 * playing.
 */
public class InterstitialHelper extends InterstitialHelperBase
{
	static void beforeInterstitial(Context context)
	{
		if (audioServiceReceiver == null)
		{
			localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
			audioServiceReceiver = new AudioServiceReceiver();
			IntentFilter filter = new IntentFilter("com.brarolin.myapp.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		awaitingPause = true;
	}
}
