/*
 * Inflates the dashboard item layout without attaching it, as RecyclerView requires, and fills it
 * from two resource arrays indexed by the adapter position.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brarolin.myapp.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

/** Fills a dashboard item with its title and loads its image through Glide. */
public class DashboardItemBindingUtils implements ItemBindingUtils
{
	@Override
	public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent)
	{
		return DashboardItemBinding.inflate(inflater, parent, false);
	}

	@Override
	public void bind(Context context, ViewDataBinding binding, int position)
	{
		DashboardItemBinding item = (DashboardItemBinding) binding;
		item.itemTitle.setText(context.getResources().getStringArray(R.array.activity_000_titles)[position]);
		// The titles array must cover every position; an image entry that is not a resource yields
		// id 0. The typed array is recycled as soon as the id is read, before Glide starts
		// loading.
		TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
		int imageResId = images.getResourceId(position, 0);
		images.recycle();
		Glide.with(context).load(imageResId).into(item.itemImage);
	}
}
