/*
 * The US locale keeps the digits ASCII whatever the device language is.
 */
package com.brarolin.myapp;

import java.util.Locale;

/** Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
public class TimeFormatter
{
	/** An unknown (negative) time is "0:00". */
	public static String format(int milliseconds)
	{
		// Integer division truncates, so 59999 ms shows as 0:59.
		int seconds = Math.max(0, milliseconds) / 1000;
		int hours = seconds / 3600;
		// 3723000 ms is 3723 s, which gives 1 hour, 2 minutes and 3 seconds, so it shows as
		// 1:02:03.
		int minutes = seconds / 60 % 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
