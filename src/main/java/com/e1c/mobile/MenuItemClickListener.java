/*
 * Forwards a tap on a menu list row to the host's menu item click listener, passing the item at
 * that position in the list's adapter.
 */
package com.e1c.mobile;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public final class MenuItemClickListener 
		implements AdapterView.OnItemClickListener {

	public final LayoutHost	owner;
	public final MenuListView	list;

	public MenuItemClickListener(LayoutHost owner, MenuListView sourceList) {
		this.owner = owner;
		this.list = sourceList;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MenuItem clicked = (MenuItem) list.getAdapter().getItem(position);
		MenuItem.OnMenuItemClickListener listener = owner.menuItemClickListener;
		// Taps are ignored while the host has no listener set.
		if (listener != null) {
			listener.onMenuItemClick(clicked);
		}
	}
}
