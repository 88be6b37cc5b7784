/*
 * Pairs a RecyclerView row with its data binding, so an adapter can refill the same views on every
 * rebind.
 */
package com.brarolin.myapp;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A list row that keeps the binding of its views. */
public class BindingViewHolder extends RecyclerView.ViewHolder
{
	public final ViewDataBinding binding;

	public BindingViewHolder(ViewDataBinding binding)
	{
		super(binding.getRoot());
		this.binding = binding;
	}
}
