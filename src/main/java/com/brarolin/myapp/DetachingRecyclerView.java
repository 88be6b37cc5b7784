package com.brarolin.myapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * {@code android.support.v7.widget.RecyclerView} that swaps out its adapter when it is detached
 * from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{

	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views. After re-attachment the list
		// stays empty until a new adapter is set.
		swapAdapter(null, true);
	}
}
