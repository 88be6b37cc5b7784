/*
 * Registers itself with the app's LocalBroadcastManager for the given actions as soon as it is
 * built, then appends every delivered intent to a list that tests read once the main looper has
 * run. last picks out the newest intent of one action.
 */
package com.brarolin.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts of the given actions, in the order they arrive. */
class Broadcasts extends BroadcastReceiver
{
	final List<Intent> received = new CopyOnWriteArrayList<>();

	Broadcasts(Context context, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions)
		{
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		received.add(intent);
	}

	Intent last(String action)
	{
		// Keeps overwriting, so the newest match wins, and the result stays null when no intent of
		// that action arrived.
		Intent found = null;
		for (Intent intent : received)
		{
			if (action.equals(intent.getAction()))
			{
				found = intent;
			}
		}
		return found;
	}
}
