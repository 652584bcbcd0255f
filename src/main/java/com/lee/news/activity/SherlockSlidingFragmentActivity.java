/*
 * Routes every form of setContentView down to the view-and-params one. That one puts the view into
 * the sliding menu and, the first time, installs the menu as the window content. The menu is made
 * in onCreate, so setContentView and setBehindContentView work only after super.onCreate has run
 * in a subclass.
 */
package com.lee.news.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A SherlockFragmentActivity with a sliding menu: the activity's content goes in the sliding
 * menu's content pane and the behind view, set with setBehindContentView, in its menu pane.
 */
public class SherlockSlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made after super.onCreate; a setContentView call before this line would use a null
        // field.
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent, so the root's own layout params are dropped and the overload
        // below makes the view fill the screen.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The sliding menu becomes the window's content on the first call; later calls only swap the
     * view in its content pane.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSlidingMenu.setContent(view);
        // The parent is null only until the menu is first set as content, so later calls do not
        // add it again.
        if (mSlidingMenu.getParent() == null) {
            super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(int layoutResID) {
        // Also inflated with no parent; the view becomes the menu pane.
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Opens the menu when the content shows, and closes it when the menu shows. */
    public void toggle() {
        mSlidingMenu.toggle();
    }
}
