/*
 * Sets up the grid once in onCreate. The span count comes from the screen width and orientation.
 * Equal spacing around each cell and a background image are both optional. The subclass's adapter
 * is attached last. The protected getters are layout settings whose defaults subclasses override;
 * only some are read here.
 */
package com.brarolin.myapp;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A screen with a grid of items, one per entry of {@link ItemBindingProvider#getClassNamesArray};
 * the subclass sets the layout, which holds the list as {@code R.id.recycler}.
 */
public abstract class DashboardActivity extends AndromoActivity
{
	protected RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		// A decoration type of zero means no spacing. Any other value pads all four sides of each
		// cell by the decoration size in dp, so neighbouring cells end up twice that far apart.
		if (getDecorationType() != 0)
		{
			final int spacing = (int) dpToPx(getDecorationSize());
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					outRect.set(spacing, spacing, spacing, spacing);
				}
			});
		}
		// Both the switch and a nonzero drawable id are needed, since zero names no resource.
		if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0)
		{
			recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
		}
		recyclerView.setAdapter(createAdapter());
	}

	/** Columns that fit cells of the minimum size, kept between the minimum and the maximum spans. */
	int getSpanCount()
	{
		Configuration configuration = getResources().getConfiguration();
		int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		int fitting = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
		// Example: 400 dp wide with 180 dp cells fits 2, raised to at least the minimum spans and
		// capped at the orientation's maximum, so the default maximum of 1 gives one column. The
		// outer max keeps one column even with a maximum of 0. A minimum size of zero makes the
		// division infinite, which the int cast turns into Integer.MAX_VALUE before the cap.
		return Math.max(1, Math.min(maxSpans, Math.max(getLayoutMinSpans(), fitting)));
	}

	private float dpToPx(float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	protected abstract DashboardAdapter createAdapter();

	protected boolean isRootDashboard()
	{
		return false;
	}

	protected boolean getShowAdsOnDashboard()
	{
		return false;
	}

	protected float getLayoutMinSpanSize()
	{
		return 180.0f;
	}

	protected int getLayoutMinSpans()
	{
		return 1;
	}

	protected float getLayoutMaxSpanSize()
	{
		return 0.0f;
	}

	protected int getLayoutColumns()
	{
		return 1;
	}

	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return false;
	}

	protected int getLayoutMaxSpansLandscape()
	{
		return 1;
	}

	protected int getLayoutMaxSpansPortrait()
	{
		return 1;
	}

	protected int getLayoutStyle()
	{
		return 0;
	}

	protected int getDecorationType()
	{
		return 0;
	}

	protected float getDecorationSize()
	{
		return 0.0f;
	}

	protected int getBackgroundImageDrawableId()
	{
		return 0;
	}

	protected boolean getBackgroundImageEnabled()
	{
		return false;
	}
}
