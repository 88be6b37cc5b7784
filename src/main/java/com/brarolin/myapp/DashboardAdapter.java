/*
 * Shows one cell per class name, read when the adapter is built, so the count stays fixed.
 * Inflating and filling each cell is left to the provider's ItemBindingUtils. Taps go to the
 * listener together with the tapped holder.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Items of a dashboard: one per class name of the provider, bound by its {@link ItemBindingUtils},
 * with the images in the given ConstraintLayout ratio ("16:9").
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder>
{
	private final Context context;
	private final ItemBindingProvider provider;
	private final OnItemClickListener listener;
	private final String aspectRatio;
	private final String[] classNames;

	/**
	 * The bounded type parameter makes the context and the provider one object.
	 */
	public <P extends Context & ItemBindingProvider> DashboardAdapter(P provider, OnItemClickListener listener, String aspectRatio)
	{
		this.context = provider;
		this.provider = provider;
		this.listener = listener;
		this.aspectRatio = aspectRatio;
		this.classNames = provider.getClassNamesArray(provider);
		setHasStableIds(true);
	}

	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		ViewDataBinding binding = provider.getItemBindingUtils().inflate(LayoutInflater.from(context), parent);
		View image = binding.getRoot().findViewById(R.id.item_image);
		// The ratio applies only when the image sits in a ConstraintLayout; in other layouts its
		// size is left alone.
		if (image != null && image.getLayoutParams() instanceof ConstraintLayout.LayoutParams)
		{
			((ConstraintLayout.LayoutParams) image.getLayoutParams()).dimensionRatio = aspectRatio;
		}
		final BindingViewHolder holder = new BindingViewHolder(binding);
		// The click listener is set once per holder rather than per bind, and receives the holder
		// so it can look up the current position.
		binding.getRoot().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position)
	{
		provider.getItemBindingUtils().bind(context, holder.binding, position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions serve as ids; they stay stable because the class-name list never changes after
		// construction.
		return position;
	}

	@Override
	public int getItemCount()
	{
		return classNames.length;
	}
}
