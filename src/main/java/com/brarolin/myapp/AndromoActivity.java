/*
 * Base activity that screens extend by overriding its hooks. onCreate runs them in a fixed order:
 * the layout hook, the toolbar lookup and Up button when isToolbarEnabled allows, an analytics
 * view event, the default swatch call and a deferred onDelayedAdLoad. The boolean hooks all return
 * false here, so a plain subclass gets no toolbar, share action or Up navigation. Up leaves
 * through a fresh dashboard intent and finishes this screen, and the share action sends the screen
 * title as plain text.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the layout through the {@link #setContentView()} hook, sets up the
 * toolbar, the share action and Up navigation to the parent dashboard.
 */
public class AndromoActivity extends AppCompatActivity
{
	/**
	 * Evaluated once, when the class loads.
	 */
	protected static final boolean isLollipopOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	protected Toolbar toolbar;

	/** Tells whether a screen's parent dashboard can be reached with Up. */
	public static class ParentReachability
	{
		/** True when the activity is one of the entries of its parent dashboard. */
		public boolean isReachable(Activity activity, String style)
		{
			// The style argument is not consulted; an activity is reachable only when its own
			// class name is among its parent entries, so a non-AndromoActivity, or one returning
			// null there, is unreachable.
			String[] parentClassNames = activity instanceof AndromoActivity
					? ((AndromoActivity) activity).getParentClassNamesArray() : null;
			return parentClassNames != null
					&& Arrays.asList(parentClassNames).contains(activity.getClass().getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hook has to run before findViewById, since the toolbar view exists only once the
		// layout is set.
		setContentView();
		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves the field null, which setToolbarTitle also
			// allows for.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// The event type is the simple class name and the label is the title, unless a subclass
		// overrides the two getters.
		AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
		// No toolbar image gives a swatch, so the theme's colours stay.
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view defers onDelayedAdLoad until after onCreate has returned and
		// the view is attached.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/** Keeps the screen in its current orientation, as while a dialog shows. */
	void freezeScreenRotation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/** Sets the layout of the screen; called from onCreate before the toolbar is looked up. */
	protected void setContentView()
	{
	}

	protected void setToolbarTitle(int stringResId)
	{
		// The activity title also feeds the share text and the analytics label, so it is set as
		// well as the toolbar's.
		setTitle(stringResId);
		if (toolbar != null)
		{
			toolbar.setTitle(stringResId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/** Adds the share action when the screen enables it; returns whether the menu shows. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		if (isShareActionEnabled())
		{
			menu.add(Menu.NONE, R.id.share_action, Menu.NONE, R.string.share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// A subclass can pass false to keep the menu hidden while the share item is still added.
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// Up always goes to the dashboard from Dashboard_000.createIntent, and finish takes
			// this screen off the back stack.
			startActivity(Dashboard_000.createIntent(this));
			finish();
			return true;
		}
		if (item.getItemId() == R.id.share_action)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getTitle());
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called after the screen is shown, when ads may be loaded. */
	public void onDelayedAdLoad()
	{
	}

	/** Called once the toolbar colours are known; -1 stands for no colour. */
	protected void onToolbarSwatchReady(int statusBarColor, int accentColor)
	{
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected boolean isToolbarEnabled()
	{
		return false;
	}

	protected boolean isShareActionEnabled()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isHiddenActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	/** Class names of the entries of the parent dashboard, or null without a parent. */
	public String[] getParentClassNamesArray()
	{
		return null;
	}
}
