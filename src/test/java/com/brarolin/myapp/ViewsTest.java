/*
 * Checks three custom views by calling their measuring, drawing and detach code directly.
 * AspectRatioImageView sizes itself from the drawable's ratio along the axes named in its
 * adjustment attribute. MaxTextureSizeLinearLayout copies a hardware canvas's bitmap limits into
 * static fields. DetachingRecyclerView drops its adapter when it is removed from a window.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	/**
	 * Each test gets a new resumed activity that supplies the context and window for the views.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView imageView(String adjustment)
	{
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustment_type, adjustment).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable image = new ShapeDrawable();
		// The image is 200 by 100, a 2:1 ratio.
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	@Test
	public void aspectRatioImageViewFollowsTheImageRatio()
	{
		AspectRatioImageView width = imageView("width");
		width.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, width.getMeasuredWidth());
		// With the width fixed at 300, the height follows from the ratio: 300 / 2 = 150.
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView both = imageView("width|height");
		both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
		// Both axes are limited, so the height limit of 100 decides, and the width becomes 100 × 2
		// = 200, within its limit of 300.
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void maxTextureSizeIsRecordedFromAHardwareCanvas()
	{
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		// The limits are recorded only from a hardware-accelerated canvas, so the anonymous canvas
		// claims to be one and reports fixed maximum sizes.
		layout.onDraw(new Canvas()
		{
			@Override
			public boolean isHardwareAccelerated()
			{
				return true;
			}

			@Override
			public int getMaximumBitmapWidth()
			{
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight()
			{
				return 2048;
			}
		});
		// The values sit in static fields, so they remain after the view and the canvas are gone.
		assertEquals(4096, MaxTextureSize.maxWidth);
		assertEquals(2048, MaxTextureSize.maxHeight);
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter()
	{
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 1;
			}
		});
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(list);
		// The adapter is still set while the list is attached, so the null after removal comes
		// from detaching.
		assertNotNull(list.getAdapter());

		root.removeView(list);
		assertNull(list.getAdapter());
	}
}
