/*
 * Exposes three views of the dashboard item layout as final fields, each found once by id when the
 * binding is built. inflate creates the view and wraps it. The layout binds no variables, so every
 * data-binding hook does nothing and reports that nothing is pending or changed.
 */
package com.brarolin.myapp.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolin.myapp.R;

/**
 * Binding of res/layout/dashboard_item.xml, written by hand as the data-binding compiler would
 * generate it; the layout has no variables.
 */
public class DashboardItemBinding extends ViewDataBinding
{
	public final ConstraintLayout itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	public DashboardItemBinding(View root)
	{
		// Passes ViewDataBinding no binding component and a count of 0 observed fields.
		super(null, root, 0);
		itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot)
	{
		// With attachToRoot set to true, inflate returns the parent, so the id lookups search the
		// parent for the item's views.
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId)
	{
		// With no observed fields, there is never a change to react to.
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object value)
	{
		// Returning false tells the caller that this layout declares no variable with that id.
		return false;
	}

	@Override
	protected void executeBindings()
	{
	}

	@Override
	public void invalidateAll()
	{
	}

	@Override
	public boolean hasPendingBindings()
	{
		return false;
	}
}
