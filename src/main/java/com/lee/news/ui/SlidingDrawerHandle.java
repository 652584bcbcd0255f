/*
 * onLayout and toggleAddSiblingMargin share the siblingMarginAdded flag. A layout that changes the
 * handle's bounds, or one that finds the flag cleared, sets the flag and posts a task that puts
 * the handle's height onto the drawer's siblings as bottom margin. A task whose flag was cleared
 * in the meantime does nothing. getHitRect trims the touch area on its own and does not depend on
 * the margin.
 */
package com.lee.news.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

/**
 * The handle of the comments drawer: a row with the comment count and the post button.
 * <p>
 * While it shows, the views beside the drawer (the article) get a bottom margin of its height, so
 * the end of the article is not hidden under it; toggleAddSiblingMargin(false) takes the margin
 * away when the drawer is hidden, and the next layout of the handle puts it back.
 * <p>
 * The drawer takes every touch inside its handle's hit rect to drag or toggle itself, so the
 * buttons at the end of the row are left out of that rect and get their own taps.
 */
public class SlidingDrawerHandle extends LinearLayout {

    /**
     * True from the moment a margin is requested until toggleAddSiblingMargin(false); the posted
     * task checks it, so a hide that comes between posting and running wins.
     */
    private boolean siblingMarginAdded;

    public SlidingDrawerHandle(Context context) {
        super(context);
    }

    public SlidingDrawerHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs again on every bounds change, so the margin follows a new handle height, and after
        // a hide, so the margin returns with the next layout.
        if (changed || !siblingMarginAdded) {
            siblingMarginAdded = true;
            // Changing other views' layout is left until this layout pass is over.
            post(new Runnable() {
                @Override
                public void run() {
                    if (siblingMarginAdded) {
                        toggleAddSiblingMargin(true);
                    }
                }
            });
        }
    }

    /**
     * Gives the drawer's sibling views a bottom margin of the handle's height, or takes it away.
     */
    public void toggleAddSiblingMargin(boolean add) {
        siblingMarginAdded = add;
        ViewParent drawer = getParent();
        if (drawer == null || !(drawer.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) drawer.getParent();
        // getHeight is the laid-out height, which is why adding waits for a layout; for example, a
        // 48 px handle gives each sibling a bottomMargin of 48, and removing sets it to 0.
        int margin = add ? getHeight() : 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View sibling = container.getChildAt(i);
            // The drawer itself is skipped, and siblings whose layout params have no margins are
            // left alone.
            if (sibling != drawer && sibling.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams params = (MarginLayoutParams) sibling.getLayoutParams();
                // Writing only values that changed keeps repeated calls from asking the siblings
                // for a new layout each time.
                if (params.bottomMargin != margin) {
                    params.bottomMargin = margin;
                    sibling.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Walks from the last child toward the first, pulling the right edge left to each
        // clickable child's start, and stops at the first visible child that is not clickable. For
        // example, with a hit rect of 0..480, a non-clickable count at 0 and buttons at 400 and
        // 440, the edge becomes 440, then 400, and the count ends the walk, so only 0..400 drags
        // the drawer.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!child.isClickable()) {
                break;
            }
            // child.getLeft is relative to the handle, so adding outRect.left puts it in the
            // parent's coordinates, which the hit rect uses.
            outRect.right = Math.min(outRect.right, outRect.left + child.getLeft());
        }
    }
}
