/*
 * Lets an activity give a dashboard both its item list and the binder that turns each position
 * into views.
 */
package com.brarolin.myapp;

import android.content.Context;

/** Supplies a dashboard's items: their class names and how their views are bound. */
public interface ItemBindingProvider
{
	ItemBindingUtils getItemBindingUtils();

	String[] getClassNamesArray(Context context);
}
