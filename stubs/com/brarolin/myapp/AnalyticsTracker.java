/*
 * Each event becomes one slash-joined log line.
 */
package com.brarolin.myapp;

import android.util.Log;

/**
 * Stand-in for the analytics service: events are written to the log instead of being sent.
 */
public class AnalyticsTracker
{
	public static void trackEvent(String category, String action, String label)
	{
		Log.i("AnalyticsTracker", category + " / " + action + " / " + label);
	}
}
