package app.widget;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import checks.TypeChecks;
import menu.MenuModel;
import menu.MenuPresenterCallback;
import menu.PopupHelper;

public final class ToolbarMenuCallback implements ToolbarListener, MenuPresenterCallback {
    public final Toolbar toolbar;

    public ToolbarMenuCallback(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onMenuChanged(MenuModel menu) {
        PopupHelper popup;
        ActionPresenter presenter = this.toolbar.d_3.presenter;
        // Menu changes are ignored while the overflow popup is showing.
        if (presenter != null && (popup = presenter.overflowPopup) != null && popup.isShowing()) {
            return;
        }
        Iterator it = ((CopyOnWriteArrayList) this.toolbar.J.menuProviders).iterator();
        // If any menu provider is registered, this always throws NullPointerException; only an
        // empty list returns normally.
        if (it.hasNext()) {
            TypeChecks.verify(it.next());
            throw null;
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // getClass only acts as a null check on toolbar; the item is never consumed.
        this.toolbar.getClass();
        return false;
    }
}
