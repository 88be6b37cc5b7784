/*
 * Receives the tapped row's view and its holder, from which the position can be read.
 */
package com.brarolin.myapp;

import android.view.View;

/** Receives taps on dashboard items. */
public interface OnItemClickListener
{
	void onItemClick(View view, BindingViewHolder viewHolder);
}
