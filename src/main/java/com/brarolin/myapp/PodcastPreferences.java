/*
 * Reads the chosen player type from the app's private shared preferences and falls back to STREAM
 * when none is stored.
 */
package com.brarolin.myapp;

import android.content.Context;

/** The user's playback settings. */
public class PodcastPreferences
{
	/** The stored player type, STREAM unless another was chosen. */
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored text is a name no PlayerType
		// constant carries.
		return PlayerType.valueOf(name);
	}
}
