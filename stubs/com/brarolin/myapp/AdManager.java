package com.brarolin.myapp;

import android.util.Log;

/**
 * Stand-in for the ad service: no ad network is reached; requests are written to the log.
 */
public class AdManager
{
	public static void loadContentAd()
	{
		Log.i("AdManager", "content ad requested");
	}

	public static void refresh()
	{
		Log.i("AdManager", "ads refreshed");
	}
}
