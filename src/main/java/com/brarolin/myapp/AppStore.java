/*
 * Chooses and opens app store links by device maker: isAmazon and isSamsung compare
 * Build.MANUFACTURER ignoring case, samsungAppUri builds the Samsung store link for a package, and
 * openStoreLink tries a store link first and falls back to a web address.
 */
package com.brarolin.myapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Links into the app store of the device: Amazon's on Amazon devices, Samsung's on Samsung devices,
 * Google Play elsewhere.
 */
public class AppStore
{
	public static boolean isAmazon()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsung()
	{
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static String samsungAppUri(String packageName)
	{
		return "samsungapps://ProductDetail/" + packageName;
	}

	/** Opens the store link, or the web page when no installed app handles the store link. */
	public static void openStoreLink(Context context, String storeUri, String webUrl)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
		}
		catch (ActivityNotFoundException e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}
}
