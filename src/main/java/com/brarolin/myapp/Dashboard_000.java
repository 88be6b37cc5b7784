/*
 * Configures a root dashboard screen on top of DashboardActivity: the toolbar title, grid span and
 * decoration values, ad and share settings, and an adapter that uses this activity as its click
 * listener. Each dashboard position maps to a class name in the activity_000_classes string array.
 * On a click, that name is looked up. When isLollipopOrNewer is set, the click also pairs the
 * item's image and title, the system bar backgrounds and the toolbar with transition names chosen
 * from the app bar layout in the target activity's theme. Finally it starts the target through
 * ActivityLauncher and resets NavigationState.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolin.myapp.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, OnItemClickListener
{

	private boolean firstRun = true;
	private boolean refreshNeeded = true;

	private static final boolean IS_ROOT_DASHBOARD = true;
	/**
	 * Static, so one instance is shared by every Dashboard_000; it is only consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		// Created on the first call and then reused by every instance, because the backing field
		// is static.
		if (itemBindingUtils == null)
			itemBindingUtils = new DashboardItemBindingUtils();
		return itemBindingUtils;
	}

	private static DashboardItemBindingUtils itemBindingUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected boolean isRootDashboard() 
	{
		return IS_ROOT_DASHBOARD;
	}

	public static Intent createIntent(Context context) 
	{
		Intent intent = new Intent(context, Dashboard_000.class);
		// With CLEAR_TOP, an existing Dashboard_000 in the task is brought forward and the
		// activities above it are closed, instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	// Releases drawable callbacks and child views of the given view hierarchy
	private void unbindDrawables(View view)
	{
		if (view != null)
		{
			if (view.getBackground() != null)
			{
				// Clearing the callback detaches the background drawable from this view, so the
				// drawable no longer calls back into it.
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				// Children are visited before removeAllViews runs; removing first would make
				// getChildCount return zero and skip the recursion.
				for (int i = 0; i < group.getChildCount(); i++)
				{
					unbindDrawables(group.getChildAt(i));
				}
				group.removeAllViews();
			}
		}
	}

	public Class<DashboardItemBinding> getItemBindingClass() 
	{
		return DashboardItemBinding.class;
	}

	@Override
	public String[] getClassNamesArray(Context context) 
	{
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		// Returns the same array as getClassNamesArray, read through this activity's own resources
		// instead of a passed context.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public DashboardItemBinding getBinding(ViewDataBinding itemBinding) 
	{
		// Class.cast throws ClassCastException for a binding of another type and returns null for
		// null.
		return DashboardItemBinding.class.cast(itemBinding);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Dashboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected boolean getShowAdsOnDashboard() 
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected boolean isShareActionEnabled() 
	{
		return true;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180.0f;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0.0f;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected DashboardAdapter createAdapter()
	{
		// This activity serves as both arguments: the binding provider and the item click
		// listener.
		return new DashboardAdapter(this, this, "16:9");
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected float getDecorationSize()
	{
		return 4.0f;
	}

	@Override
	protected int getBackgroundImageDrawableId()
	{
		return 0;
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	protected boolean getBackgroundImageEnabled()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isHiddenActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// IS_ROOT_DASHBOARD is true, so the && short-circuits to false and parentReachability is
		// never queried here.
		return !isRootDashboard() && parentReachability.isReachable(this, "material");
	}

	// Individual item click
	@Override
	public void onItemClick(View view, BindingViewHolder viewHolder) 
	{
		// Forwards the holder's adapter position as the index into the class-name array.
		onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
	}

	public void onItemClick(View view, int itemIndex, long itemId, ViewDataBinding viewDataBinding)
	{
		getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		// Positions past the end of the array launch nothing; with 5 class names, index 7 is
		// ignored.
		if (itemIndex < classes.length) 
		{
			String className = classes[itemIndex];
			String activityClassName;
			Pair[] sharedElements;
			if (isLollipopOrNewer)
			{
				// The target activity's theme decides its app bar layout, which decides which of
				// its views the shared elements below should land on.
				int layout = ThemeUtils.getAttrValue(ThemeUtils.getActivityTheme(Dashboard_000.this, className), R.attr.app_bar_layout);
				// Collapsing covers both collapsing layouts; hasNoImage covers both no-image
				// layouts, so the two flags vary independently.
				boolean isAppBarCollapsing = layout == R.layout.collapsing_app_bar_no_image || layout == R.layout.collapsing_app_bar_with_image;
				boolean hasNoImage = layout == R.layout.collapsing_app_bar_no_image || layout == R.layout.standard_app_bar_no_image;

				DashboardItemBinding binding = (DashboardItemBinding) viewDataBinding;

				// Setup transitionNames for shared elements
				ConstraintLayout itemRoot = binding.itemRoot;
				if (itemRoot != null) 
				{
					// Appending itemId keeps transition names distinct between items, e.g. item 12
					// gets item_root_12.
					ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
				}
				ImageView itemImage = binding.itemImage;
				if (itemImage != null)
				{
					ViewCompat.setTransitionName(itemImage, "item_image_" + itemId);
				}
				// The system bar backgrounds are paired under the Window transition names so they
				// take part in the transition.
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navigationBar = findViewById(android.R.id.navigationBarBackground);

				// Construct transition pairs
				List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>(8);
				if (itemImage != null)
				{
					// Defaults to the whole app bar; e.g. a target using standard_app_bar_no_image
					// sets hasNoImage, so the image keeps app_bar_layout.
					String transitionName = "app_bar_layout"; // This can affect entire window
					if (!(itemImage.getDrawable() instanceof ColorDrawable) && !hasNoImage) 
					{
						// Only a real image (not a ColorDrawable) going to a layout with an image
						// maps onto the target's activity_image.
						transitionName = "activity_image";
					}
					pairs.add(Pair.<View, String>create(itemImage, transitionName));
				}
				TextView itemTitle = binding.itemTitle;
				if (itemTitle != null)
				{
					ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
					// The title lands on the collapsing toolbar for collapsing layouts, otherwise
					// on the plain toolbar.
					pairs.add(Pair.<View, String>create(itemTitle, isAppBarCollapsing ? "collapsing_toolbar" : "toolbar"));
				}

				pairs.add(Pair.<View, String>create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
				pairs.add(Pair.<View, String>create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
				pairs.add(Pair.<View, String>create(toolbar, "toolbar"));
				activityClassName = classes[itemIndex];
				sharedElements = pairs.toArray(new Pair[pairs.size()]);
			} else
			{
				activityClassName = classes[itemIndex];
				// Without the shared-element branch an empty array is passed, so the launch has no
				// shared elements.
				sharedElements = new Pair[0];
			}
			ActivityLauncher.startActivity(this, activityClassName, sharedElements);
			// Navigation bookkeeping is cleared only after a launch was requested.
			NavigationState.pending = false;
			NavigationState.count = 0;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.material_dashboard_vertical_main);
	}

}
