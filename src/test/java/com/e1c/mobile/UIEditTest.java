/*
 * Tests UIEdit, whose text and selection changes are reported to the core through calls the
 * Journal records, and the floating toolbar that opens over selected text. ShadowUIEdit supplies
 * the menu titles and ids the toolbar gets when it asks the core. Before each test, field 41 is
 * placed at a fixed spot in the app's content view. Tests change its text or selection, then idle
 * the main looper so that posted work such as selection reports and toolbar layout runs before the
 * asserts. The toolbar tests step its open and close animations by hand and write PNG pictures of
 * it under target.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import nativecore.Journal;
import nativecore.ShadowUIEdit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Native graphics mode draws real pixels, which the PNG pictures below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIEditTest {
    private App app;
    private UIEdit edit;

    @Before
    public void startTheAppWithAField() throws Exception {
        app = AppTest.start();
        // 41 is the field's id, which every report to the core carries.
        edit = (UIEdit) UIEdit.create(41);
        app.contentView.addView(edit);
        edit.setPosition(10, 100);
        // Placed at (10, 100), 300 by 60, before the journal is cleared, so the set-up calls are
        // not counted.
        edit.setBounds(0, 0, 300, 60);
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        // The menu arrays are static shadow state, and clearing them keeps one test's items out of
        // the next.
        ShadowUIEdit.menuItemTitles = null;
        ShadowUIEdit.menuItemIds = null;
        App.sActivity = null;
        Starter.ready = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that posted reports are in, then gives the newest journal entry.
     */
    private static String last() {
        idle();
        return Journal.calls().get(Journal.calls().size() - 1);
    }

    @Test
    public void typingAndSelectionReachTheCore() {
        edit.getText().insert(0, "hello");
        // Text changes are reported at once with the new text, where it starts and how many
        // characters it replaced: 0 for this insert.
        assertTrue(Journal.calls().contains("UIEdit.notifyTextChanged(41, hello, 0, 0)"));
        idle();
        // The selection report comes from posted work, so it appears only after idling, with the
        // caret after the five characters.
        assertTrue(Journal.calls().toString(), Journal.calls().contains("UIEdit.notifySelectionChanged(41, 5, 5, 0)"));

        edit.getText().replace(1, 3, "EY");
        // Replacing 1 to 3 reports EY at 1, over the 2 characters it replaced.
        assertTrue(Journal.calls().contains("UIEdit.notifyTextChanged(41, EY, 1, 2)"));
        edit.setSelection(1, 3);
        idle();
        assertTrue(Journal.calls().contains("UIEdit.notifySelectionChanged(41, 1, 3, 0)"));
        // A range selection opens the toolbar and asks the core for its items.
        assertNotNull("selecting text opens the toolbar", app.actionModeHelper);
        assertTrue(Journal.calls().contains("UIEdit.getMenuItemTitles(41)"));
    }

    @Test
    public void theLengthLimitHoldsAndEnterIsFlagged() {
        edit.setMaxLength(5);
        // Text past the limit is cut, so seven characters go in as five; once the field is full,
        // an insert adds nothing.
        edit.getText().insert(0, "abcdefg");
        assertEquals("abcde", edit.getText().toString());
        edit.getText().insert(5, "x");
        assertEquals("abcde", edit.getText().toString());

        edit.setText("");
        // A newline stays out of the text and sets enterKeyPressed instead; the next ordinary
        // insert clears it again.
        edit.getText().insert(0, "ab\n");
        assertEquals("ab", edit.getText().toString());
        assertTrue(edit.enterKeyPressed);
        edit.getText().insert(2, "c");
        assertFalse(edit.enterKeyPressed);
        edit.getText().insert(3, "\n");
        assertEquals("abc", edit.getText().toString());
        assertTrue(edit.enterKeyPressed);

        // A limit of 0 means no limit.
        edit.setMaxLength(0);
        edit.getText().insert(0, "unlimited ");
        assertEquals("unlimited abc", edit.getText().toString());
    }

    /** The toolbar's window as it shows on screen, written to a PNG. */
    private static void draw(LayoutHost toolbar, String file) throws Exception {
        View view = toolbar.window;
        // Measured exactly at the larger of the collapsed and expanded sizes on each axis, so
        // either state fits in the picture.
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(toolbar.collapsedSize.width, toolbar.expandedSize.width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(toolbar.collapsedSize.height, toolbar.expandedSize.height), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Filled light grey before drawing, which shows wherever the toolbar is transparent.
        picture.eraseColor(0xFFF5F5F5);
        view.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theToolbarShowsTheCoresItemsAndItsOverflowOpensClosesAndAnswers() throws Exception {
        // An & marks the mnemonic letter, and the toolbar shows titles without it, as the Copy
        // check below proves.
        ShadowUIEdit.menuItemTitles = new String[] {"&Copy", "C&ut", "&Paste", "Select &all", "&Share", "&Translate", "&Find"};
        ShadowUIEdit.menuItemIds = new int[] {1, 2, 3, 4, 5, 6, 7};
        edit.setText("some words to select");
        edit.setSelection(5, 10);
        idle();
        LayoutHost toolbar = app.actionModeBar.popup;
        assertTrue(toolbar.popup.isShowing());
        // Some of the seven items fit in the row and the rest go to the overflow list, so the two
        // always add up to seven.
        int inRow = toolbar.collapsedContent.getChildCount();
        assertTrue(inRow > 0 && inRow < 7);
        assertEquals("Copy", ((Button) toolbar.collapsedContent.getChildAt(0)).getText().toString());
        assertEquals(7 - inRow, toolbar.adapter.getCount());
        assertEquals(View.VISIBLE, toolbar.toggleView.getVisibility());
        draw(toolbar, "target/toolbar.png");

        toolbar.toggleView.performClick();
        assertTrue(toolbar.expanded);
        // Halfway through, the opening interpolator is at about 0.91, so the motion slows towards
        // its end.
        assertEquals("the overflow opens easing out", 0.91f, toolbar.secondaryInterpolator.getInterpolation(0.5f), 0.01f);
        assertTrue(LayoutHost.isSlidingMode(toolbar) || toolbar.panel.getAnimation() != null);
        // The animation is stepped by hand from time 0 to a second later, then the looper is
        // advanced a second for anything posted.
        toolbar.panel.getAnimation().getTransformation(0, new android.view.animation.Transformation());
        toolbar.panel.getAnimation().getTransformation(1000, new android.view.animation.Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once open, the list shows, the row is hidden but keeps its space, and the panel takes
        // the expanded width.
        assertEquals(View.VISIBLE, toolbar.expandedContent.getVisibility());
        assertEquals(View.INVISIBLE, toolbar.collapsedContent.getVisibility());
        assertEquals(toolbar.expandedSize.width, toolbar.panel.getLayoutParams().width);
        assertTrue(toolbar.toggleView.isEnabled());
        draw(toolbar, "target/toolbar-overflow.png");

        toolbar.toggleView.performClick();
        // The closing animation is stepped at the later times 2000 and 3000, after those used for
        // opening.
        toolbar.panel.getAnimation().getTransformation(2000, new android.view.animation.Transformation());
        toolbar.panel.getAnimation().getTransformation(3000, new android.view.animation.Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(toolbar.expanded);
        assertEquals(View.VISIBLE, toolbar.collapsedContent.getVisibility());
        assertEquals(toolbar.collapsedSize.width, toolbar.panel.getLayoutParams().width);

        int last = toolbar.adapter.getCount() - 1;
        // Clicking the last overflow item reports its id 7 with field id 41, then the toolbar
        // closes and the helper is dropped.
        toolbar.expandedContent.performItemClick(toolbar.adapter.getView(last, null, toolbar.expandedContent), last, last);
        idle();
        assertTrue(Journal.calls().contains("UIEdit.onMenuItemSelected(7, 41)"));
        assertNull(app.actionModeHelper);
        assertFalse(toolbar.popup.isShowing());
    }

    /** Selects a word in the field at y with eight items from the core; returns the toolbar shown. */
    private LayoutHost select(int y) {
        ShadowUIEdit.menuItemTitles = new String[] {"&Copy", "C&ut", "&Paste", "Select &all", "&Share", "&Translate", "&Find", "&Look up"};
        ShadowUIEdit.menuItemIds = new int[] {1, 2, 3, 4, 5, 6, 7, 8};
        edit.setPosition(10, y);
        edit.setText("some words to select");
        edit.setSelection(5, 10);
        // A second of looper time lets the toolbar lay itself out and show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LayoutHost toolbar = app.actionModeBar.popup;
        assertTrue(toolbar.popup.isShowing());
        return toolbar;
    }

    @Test
    public void nearTheBottomTheOverflowOpensUpwardInsideTheWindow() throws Exception {
        // At y = 395 the field lies near the window's bottom, so the toolbar is bottom-anchored
        // and its overflow has to open upward.
        LayoutHost toolbar = select(395);
        assertTrue(toolbar.bottomAnchored);
        toolbar.toggleView.performClick();
        toolbar.panel.getAnimation().getTransformation(0, new android.view.animation.Transformation());
        toolbar.panel.getAnimation().getTransformation(1000, new android.view.animation.Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The open panel's place on screen: the popup's, and the panel's within it.
        WindowManager.LayoutParams popup = (WindowManager.LayoutParams) toolbar.window.getRootView().getLayoutParams();
        // The panel's offsets inside the popup are added to the popup window's own position from
        // its layout params.
        int top = popup.y + (int) toolbar.panel.getY(), bottom = top + toolbar.panel.getLayoutParams().height;
        int left = popup.x + (int) toolbar.panel.getX();
        int[] screen = new int[2];
        View window = app.getWindow().getDecorView();
        window.getLocationOnScreen(screen);
        assertEquals(toolbar.expandedSize.height, toolbar.panel.getLayoutParams().height);
        // The open panel must lie wholly within the activity window on screen.
        assertTrue(top + " above the window", top >= screen[1]);
        assertTrue(bottom + " below the window", bottom <= screen[1] + window.getHeight());
        // The panel must also end above the top of the selection's rectangle, leaving the selected
        // words uncovered.
        int selected = app.actionModeBar.contentRect.top;
        assertTrue(bottom + " over the selected words at " + selected, bottom <= selected);
        assertEquals(View.VISIBLE, toolbar.expandedContent.getVisibility());
        assertTrue("the list stands above the overflow button",
                toolbar.expandedContent.getY() + toolbar.expandedContent.getLayoutParams().height <= toolbar.toggleView.getY());

        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        // The popup is drawn over the window, shifted by its offset from the window's screen
        // position, to compose what the screen shows.
        canvas.translate(popup.x - screen[0], popup.y - screen[1]);
        toolbar.window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/toolbar-overflow-upward.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theToolbarHidesWhileItsFieldIsOutOfTheWindow() {
        LayoutHost toolbar = select(100);
        assertFalse(toolbar.bottomAnchored);

        // y = 3000 puts the field outside the window, and the toolbar hides instead of following
        // it.
        edit.setPosition(10, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toolbar.hidden);
        assertFalse(toolbar.popup.isShowing());

        // Back in view, the same toolbar shows again.
        edit.setPosition(10, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(toolbar.hidden);
        assertTrue(toolbar.popup.isShowing());
    }

    @Test
    public void backClosesTheToolbarBeforeTheCoreHearsOfIt() {
        ShadowUIEdit.menuItemTitles = new String[] {"&Copy"};
        ShadowUIEdit.menuItemIds = new int[] {1};
        edit.setText("words");
        edit.setSelection(0, 5);
        assertNotNull(app.actionModeHelper);

        // With the toolbar open, Back is used up closing it and never reaches the core; the next
        // Back does reach it.
        app.onBackPressed();
        assertNull(app.actionModeHelper);
        assertFalse(Journal.calls().contains("App.NativeOnBack()"));
        app.onBackPressed();
        assertTrue(Journal.calls().contains("App.NativeOnBack()"));
    }
}
