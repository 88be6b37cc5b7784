/*
 * Finds the app title through its label resource, or through the package manager's label when
 * there is no resource id.
 */
package com.brarolin.myapp;

import android.content.Context;

/** The title that a screen shares when it has no track to name. */
public class TitleHelper
{
	/** The string resource of the app's title. */
	public static int getTitleResId(Context context)
	{
		// This is 0 when the manifest label is a literal string, and getTitle then falls back to
		// loadLabel.
		return context.getApplicationInfo().labelRes;
	}

	/** The title for a resource id from getTitleResId; the app's label when it is not set (-1 or 0). */
	public static String getTitle(Context context, int titleResId)
	{
		return titleResId > 0 ? context.getString(titleResId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
