package com.brarolin.myapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads themes and their attributes. */
public class ThemeUtils
{
	/** The theme of the named activity, or the app's theme for an entry that is no activity. */
	public static Resources.Theme getActivityTheme(Context context, String className)
	{
		int themeResId;
		try
		{
			themeResId = context.getPackageManager()
					.getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			themeResId = context.getApplicationInfo().theme;
		}
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The resource id (or else the value) of the attribute in the theme; 0 when not set. */
	public static int getAttrValue(Resources.Theme theme, int attrResId)
	{
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attrResId, value, true))
		{
			return 0;
		}
		return value.resourceId != 0 ? value.resourceId : value.data;
	}
}
