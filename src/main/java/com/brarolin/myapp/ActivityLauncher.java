/*
 * Launches a dashboard entry named by its fully qualified class name. startActivity asks
 * isActivity whether the manifest declares the class: a declared activity is started by Intent,
 * animated with shared elements when any are left, and any other class is built by reflection and
 * told to run itself. Every reflective failure ends as a logged error and a false result.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Opens a dashboard entry by its class name. */
public class ActivityLauncher
{
	/** True when the manifest declares the class as an activity of this app. */
	private static boolean isActivity(Context context, String className)
	{
		try
		{
			// getActivityInfo throws NameNotFoundException for a class the manifest does not
			// declare under this app's package; flag 0 asks for no extra details.
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Starts the named activity with a shared-element transition of the pairs whose views exist;
	 * an entry that is not an activity is created and its runIntent is called. A dashboard that
	 * shows ads shows an interstitial first.
	 *
	 * @return False when the class cannot be found or started.
	 */
	public static boolean startActivity(Activity activity, String className, Pair[] sharedElements)
	{
		if (activity instanceof DashboardActivity && ((DashboardActivity) activity).getShowAdsOnDashboard())
		{
			InterstitialHelper.beforeInterstitial(activity);
			AdManager.showInterstitial(activity);
		}
		try
		{
			if (!isActivity(activity, className))
			{
				// This path needs a public no-argument constructor and a public
				// runIntent(Context); an exception thrown inside runIntent comes back as
				// InvocationTargetException and also gives false.
				Class<?> entryClass = Class.forName(className);
				Object entry = entryClass.newInstance();
				entryClass.getMethod("runIntent", Context.class).invoke(entry, activity);
				return true;
			}
			List<Pair<View, String>> pairs = new ArrayList<>();
			// The array is iterated here, so for an activity entry it must exist, though it may be
			// empty.
			for (Pair pair : sharedElements)
			{
				// Of three pairs with one null view, two shared elements remain; if every view is
				// null the activity starts without a transition.
				if (pair.first != null)
				{
					pairs.add(Pair.create((View) pair.first, (String) pair.second));
				}
			}
			Intent intent = new Intent().setClassName(activity, className);
			if (pairs.isEmpty())
			{
				activity.startActivity(intent);
			}
			else
			{
				// A generic array cannot be created, so a raw Pair array is filled and passed as
				// the varargs of makeSceneTransitionAnimation.
				@SuppressWarnings("unchecked")
				Pair<View, String>[] shared = pairs.toArray(new Pair[pairs.size()]);
				ActivityCompat.startActivity(activity, intent,
						ActivityOptionsCompat.makeSceneTransitionAnimation(activity, shared).toBundle());
			}
			return true;
		}
		catch (ReflectiveOperationException e)
		{
			Log.e("ActivityLauncher", "Cannot open " + className, e);
			return false;
		}
	}
}
