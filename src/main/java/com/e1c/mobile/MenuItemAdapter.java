/*
 * Supplies list rows for menu items in two view types, icon rows and text rows, as chosen by
 * MenuItemHelper.isIconItem. Each row is built by the host's menuItemViews at the host's expanded
 * width, reusing convertView.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public final class MenuItemAdapter extends ArrayAdapter<MenuItem> 
{
	public final LayoutHost host;
	
	public MenuItemAdapter(LayoutHost host, Context context)
	{
		super(context, 0);
		this.host = host;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		// Type 1 marks icon items and 0 text items, matching a type count of 2, so a recycled view
		// is only handed back for a row of the same kind.
		return MenuItemHelper.isIconItem(getItem(position)) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return MenuItemHelper.isIconItem(getItem(position))
		?host.menuItemViews.getIconItemView(getItem(position), host.expandedSize.width, convertView)
		:host.menuItemViews.getTextItemView(getItem(position), host.expandedSize.width, convertView);
	}
}
