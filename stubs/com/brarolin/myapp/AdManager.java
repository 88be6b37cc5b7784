/*
 * Each call writes only one info line to the log.
 */
package com.brarolin.myapp;

import android.app.Activity;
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

	/** No ad is shown; the request is logged. */
	public static void showInterstitial(Activity activity)
	{
		Log.i("AdManager", "interstitial requested by " + activity.getClass().getSimpleName());
	}

	public static void refresh()
	{
		Log.i("AdManager", "ads refreshed");
	}
}
