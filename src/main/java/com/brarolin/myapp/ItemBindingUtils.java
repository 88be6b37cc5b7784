/*
 * inflate makes an empty item view for a new holder; bind then fills it, possibly many times, for
 * whichever position the holder shows.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Inflates a dashboard item's views and fills them for one position. */
public interface ItemBindingUtils
{
	ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	void bind(Context context, ViewDataBinding binding, int position);
}
