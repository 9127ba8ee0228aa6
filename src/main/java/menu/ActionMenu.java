/*
 * Backs the Menu interface with one ArrayList of ActionMenuItem. Each add builds an item and
 * inserts it by order. The group methods walk the list and change each matching item, and lookups
 * scan it front to back. performIdentifierAction finds an item and hands the click to
 * ActionMenuItem.invoke. Shortcut, close and qwerty calls do nothing.
 */
package menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * The menu of a floating action mode: a flat list of items, kept in order of their order value.
 * Sub-menus, intent options and shortcuts are not offered by the floating toolbar.
 */
public final class ActionMenu implements Menu {
    public final Context context;
    /**
     * Kept sorted by getOrder ascending, with equal orders in insertion order; getItem and the
     * scans follow this order.
     */
    public final ArrayList<ActionMenuItem> items = new ArrayList<>();

    public ActionMenu(Context context) {
        this.context = context;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Group, id and order are all NONE (0), so the item goes after every item whose order is 0
        // or less and before any with a positive order.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        ActionMenuItem item = new ActionMenuItem(context, groupId, itemId, order, title);
        // Walks back from the end past items with a larger order, so equal orders keep insertion
        // order; for example, orders [1,3,3,5] and a new 3 stop at index 3, after both 3s and
        // before the 5.
        int index = items.size();
        while (index > 0 && items.get(index - 1).getOrder() > order)
            index--;
        items.add(index, item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("sub-menus are not shown by the floating toolbar");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        // Delegates with a null title, so every sub-menu overload throws the same exception.
        return addSubMenu(null);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(null);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("intent options are not shown by the floating toolbar");
    }

    @Override
    public void removeItem(int id) {
        // Removes every item with that id, not only the first; an unknown id leaves the list
        // unchanged.
        items.removeIf(item -> item.getItemId() == id);
    }

    @Override
    public void removeGroup(int groupId) {
        items.removeIf(item -> item.getGroupId() == groupId);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // The exclusive flag is ignored; only each matching item's checkable flag changes.
        for (ActionMenuItem item : items)
            if (item.getGroupId() == group)
                item.setCheckable(checkable);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (ActionMenuItem item : items)
            if (item.getGroupId() == group)
                item.setVisible(visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (ActionMenuItem item : items)
            if (item.getGroupId() == group)
                item.setEnabled(enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        // An empty menu, or one whose items are all hidden, yields false.
        for (ActionMenuItem item : items)
            if (item.isVisible())
                return true;
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        // When several items share an id, the first in sorted order wins; null when none matches.
        for (ActionMenuItem item : items)
            if (item.getItemId() == id)
                return item;
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // The index follows sorted order, not the order of add calls; an index out of range makes
        // ArrayList throw IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        MenuItem item = findItem(id);
        // The instanceof test also rejects the null that findItem returns for an unknown id, so
        // that case yields false; otherwise the result is invoke's. flags are ignored.
        return item instanceof ActionMenuItem && ((ActionMenuItem) item).invoke();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
