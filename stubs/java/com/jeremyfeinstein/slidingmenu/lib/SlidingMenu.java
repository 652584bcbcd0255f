// Stand-in for the SlidingMenu library (not served by any registry): a view with a content pane
// and a menu pane that slides in from the left; support-v4's DrawerLayout does the work.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the content view and the menu view. The menu counts as showing from showMenu until
 * showContent, or while the user has dragged it open.
 */
public class SlidingMenu extends DrawerLayout {

    private final FrameLayout contentPane;
    private final FrameLayout menuPane;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        contentPane = new FrameLayout(context);
        addView(contentPane, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuPane = new FrameLayout(context);
        menuPane.setBackgroundColor(Color.WHITE);
        addView(menuPane, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        // Nothing to drag open until a menu is set.
        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
        setDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                menuShowing = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                menuShowing = false;
            }
        });
    }

    /** Puts the view in the content pane, in place of the one before. */
    public void setContent(View view) {
        contentPane.removeAllViews();
        contentPane.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Puts the view in the menu pane, in place of the one before. */
    public void setMenu(View view) {
        menuPane.removeAllViews();
        menuPane.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setDrawerLockMode(LOCK_MODE_UNLOCKED);
    }

    public void showMenu() {
        menuShowing = true;
        openDrawer(menuPane);
    }

    public void showContent() {
        menuShowing = false;
        closeDrawer(menuPane);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }
}
