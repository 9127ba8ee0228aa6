/*
 * Drives the text-selection action mode for a UIEdit. Menu items are rebuilt from titles and ids
 * that native code returns for the edit's handle, and clicks are sent back to native code by item
 * id. onGetContentRect tells the system which rectangle the floating toolbar should avoid. A
 * wrapped platform callback still receives create and destroy events, and its own onGetContentRect
 * is tried by reflection before the rectangle is computed here. The Path and RectF fields are
 * reused on every call.
 */
package com.e1c.mobile;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.lang.reflect.Method;

public final class EditActionModeCallback implements App.IActionModeCallback2, ActionMode.Callback {
    public final Path selectionPath;
    public final RectF selectionBounds;
    public final UIEdit edit;
    public final ActionMode.Callback wrappedCallback;
    /**
     * 22 dp of extra space added below the selection or cursor, converted to pixels once in the
     * constructor.
     */
    public final int extraHeight;

    public EditActionModeCallback(UIEdit edit, ActionMode.Callback callback) {
        this.edit = edit;
        this.selectionPath = new Path();
        this.selectionBounds = new RectF();

        this.wrappedCallback = callback;

        this.extraHeight = Utils.dpToPx(edit.getContext(), 22);
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        UIEdit.onMenuItemSelected(item.getItemId(), edit.nativeHandle);
        // Finishing the mode after each click closes the toolbar once native code has received the
        // item id.
        mode.finish();
        return true;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if(wrappedCallback != null)
            wrappedCallback.onCreateActionMode(mode, menu);
        // The wrapped callback still sees the create event, but any items it added are cleared so
        // only the native items remain.
        menu.clear();
        String[] menuItems = UIEdit.getMenuItemTitles(edit.nativeHandle);
        if (menuItems != null) {
            int[] menuIds = UIEdit.getMenuItemIds(edit.nativeHandle);
            // Titles and ids are paired by index, so the id array must be at least as long as the
            // title array; every ampersand is stripped, e.g. "&Copy" shows as "Copy".
            for(int i = 0; i < menuItems.length; i++)
                menu.add(Menu.NONE, menuIds[i], Menu.NONE, menuItems[i].replaceAll("&", "")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        if(wrappedCallback != null)
            wrappedCallback.onDestroyActionMode(mode);
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public void onGetContentRect(ActionMode mode, View view, Rect rect)
    {
        boolean isViewOwn = edit.equals(view);
        boolean isHandled = false;
        if(isViewOwn) {
            ActionMode.Callback wrapped = wrappedCallback;
            if (wrapped!=null) {
                try {
                    Class<?>[] cParams = new Class<?>[]{ActionMode.class, View.class, Rect.class};
                    Object instance = wrapped;
                    // getMethod finds only public methods; any failure, including an absent method
                    // or one that throws, falls through to the calculation below.
                    Method method = instance.getClass().getMethod("onGetContentRect", cParams);
                    Object[] pValues = new Object[]{mode, view, rect};
                    method.invoke(instance, pValues);
                    return;
                } catch (Throwable e1) {
                    // переходим к собственному расчету
                }
            }

            final Layout layout = edit.getLayout();
            if (layout != null) {
                isHandled = true;
                final int extraHeight = this.extraHeight;
                final RectF selectionBounds = this.selectionBounds;
                // With a real selection, the bounds of the layout's selection path are used,
                // extended down by extraHeight.
                if(edit.getSelectionStart() != edit.getSelectionEnd()) {
                    // Получим прямоугольник для текущего выделения
                    final Path selectionPath = this.selectionPath;
                    selectionPath.reset();
                    layout.getSelectionPath(edit.getSelectionStart(), edit.getSelectionEnd(), selectionPath);
                    selectionPath.computeBounds(selectionBounds, true);
                    selectionBounds.bottom += extraHeight;
                }
                else {
                    // Ветка если ничего не выделено (ориентируемся на прямоугольный курсор)
                    final int line = layout.getLineForOffset(edit.getSelectionStart());
                    final float cursorX = layout.getPrimaryHorizontal(edit.getSelectionStart());
                    // Позиция курсора не меньше 0.5
                    final float cursorX2 = Math.max(0.5F, cursorX - 0.5F);
                    //Опционально используется для учета прокрутки
                    final int scrollX = edit.getScrollX();
                    //Как бы позиция view курсора
                    final float cursorXView2 = cursorX2 - scrollX;
                    //Ширина экрана для редактора
                    final int editorWidth = edit.getWidth() - edit.getCompoundPaddingLeft() - edit.getCompoundPaddingRight();
                    //скорректируем если координата выходит за клиентскую область
                    float cursorXPos;
                    // Pins the anchor to the visible area, e.g. with editorWidth 300 and scrollX
                    // 0, a cursor at 350 gives cursorXView2 349.5, so the anchor is x 300, the
                    // right edge.
                    if(cursorXView2 >= editorWidth - 1.0F) {
                        //при проверке с плавающей запятой может быть погрешность
                        //если курсор уезжает вправо ориентируем на правый край viewport
                        cursorXPos = scrollX + editorWidth;
                    }
                    else if(Math.abs(cursorXView2) <= 1.0F) {
                        //при проверке с плавающей запятой может быть погрешность
                        //если курсор у левого края ориентируем на левый край viewport
                        cursorXPos = scrollX;
                    }
                    else if(TextUtils.isEmpty(edit.getText()) && 1048576-scrollX <= editorWidth+1.0F && cursorX2 <= 1.0F) {
                        //пустой текст прокручен до упора - ориентируем на левый край viewport
                        cursorXPos = scrollX;
                    }
                    else {
                        //в пределах видимости - позиция курсора
                        cursorXPos = (int) cursorX2;
                    }
                    // Zero-width rectangle at the cursor, from the top of its line to the next
                    // line's top plus extraHeight.
                    selectionBounds.set(cursorXPos, layout.getLineTop(line), cursorXPos, layout.getLineTop(line + 1) + extraHeight);
                }
                //clientToScreen(selectionBounds)
                final float xoffset = edit.getCompoundPaddingLeft() - edit.getScrollX();
                final float yoffset = edit.getExtendedPaddingTop() - edit.getScrollY();
                // Layout coordinates become view coordinates by adding padding minus scroll, then
                // are rounded outward (floor for left/top, ceil for right/bottom) so the whole
                // area is covered.
                rect.set((int)Math.floor(selectionBounds.left + xoffset), (int)Math.floor(selectionBounds.top + yoffset),
                        (int)Math.ceil(selectionBounds.right + xoffset), (int)Math.ceil(selectionBounds.bottom + yoffset));
            } else {
                isHandled = false;
            }
        }

        // Falls back to the whole view when the view is not this edit or the edit has no layout
        // yet, or to an empty rect when view is null.
        if(!isViewOwn || !isHandled) {
            if(view != null)
                rect.set(0, 0, view.getWidth(), view.getHeight());
            else
                rect.set(0, 0, 0, 0);
        }
    }

}
