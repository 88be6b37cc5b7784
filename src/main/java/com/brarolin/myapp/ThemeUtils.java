/*
 * Helpers that turn theme resources and attributes into themes, resource ids and colours.
 * getActivityTheme and getTheme build a fresh Theme from a resource id. The colour helpers read
 * that theme's background colour, then derive a black-or-white primary colour from it and a
 * secondary colour halfway between the two.
 */
package com.brarolin.myapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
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
			// getThemeResource gives the activity's own theme, or the application theme when the
			// activity sets none.
			themeResId = context.getPackageManager()
					.getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A class name that is not an activity of this package falls back to the app's theme.
			themeResId = context.getApplicationInfo().theme;
		}
		return getTheme(context, themeResId);
	}

	/** The resource id (or else the value) of the attribute in the theme; 0 when not set. */
	public static int getAttrValue(Resources.Theme theme, int attrResId)
	{
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attrResId, value, true))
		{
			return 0;
		}
		// A value taken from a resource gives that resource's id. An inline literal gives its raw
		// data, so the caller must know which kind the attribute holds.
		return value.resourceId != 0 ? value.resourceId : value.data;
	}

	/** The colour an attribute of the context's theme resolves to. */
	public static int getAttrColor(Context context, int attrResId)
	{
		TypedValue value = new TypedValue();
		// The result of resolveAttribute is ignored, so an unset attribute gives the TypedValue's
		// initial data, which is 0.
		context.getTheme().resolveAttribute(attrResId, value, true);
		return value.data;
	}

	/** The resource id an attribute of the context's theme points to, or 0 when it is not set. */
	public static int getAttrResourceId(Context context, int attrResId)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs set to false, resolving stops at the first reference, so data holds the
		// referenced resource id and not the final value.
		return context.getTheme().resolveAttribute(attrResId, value, false) ? value.data : 0;
	}

	/** The theme made from a theme resource. */
	public static Resources.Theme getTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Passing true for force lets the style's values replace any values the new theme already
		// has.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The background colour of a theme resource. */
	public static int getThemeColor(Context context, int themeResId)
	{
		return backgroundColor(getTheme(context, themeResId));
	}

	private static int backgroundColor(Resources.Theme theme)
	{
		TypedValue value = new TypedValue();
		// An unset background also gives 0 here, because the result of resolveAttribute is not
		// checked.
		theme.resolveAttribute(android.R.attr.colorBackground, value, true);
		return value.data;
	}

	/** Black or white, whichever reads better on the colour. */
	public static int getContrastColor(int color)
	{
		// Each channel is weighted by how bright it looks. Pure red (255,0,0) gives 0.299, so it
		// gets white. Yellow (255,255,0) gives 0.886, so it gets black.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway towards the background, for an idle control. */
	public static int getDimmedColor(int backgroundColor, int color)
	{
		// Takes the integer mean of each channel and drops alpha. A white background with black
		// gives (127,127,127).
		return Color.rgb((Color.red(backgroundColor) + Color.red(color)) / 2,
				(Color.green(backgroundColor) + Color.green(color)) / 2,
				(Color.blue(backgroundColor) + Color.blue(color)) / 2);
	}

	/** The highlight colour on a theme's background. */
	public static int getPrimaryColor(Resources.Theme theme)
	{
		// Gives black on a light background and white on a dark one.
		return getContrastColor(backgroundColor(theme));
	}

	/** The idle colour for a highlight on a theme's background. */
	public static int getSecondaryColor(Resources.Theme theme, int primaryColor)
	{
		return getDimmedColor(backgroundColor(theme), primaryColor);
	}
}
