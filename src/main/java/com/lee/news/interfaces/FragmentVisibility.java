/*
 * Declares two callbacks, with no arguments or results, that a caller invokes as visibility
 * changes.
 */
package com.lee.news.interfaces;

/**
 * A fragment told when it becomes the one the user sees (e.g. the current page of a pager) and
 * when it stops being so.
 */
public interface FragmentVisibility {

    void onVisible();

    void onInvisible();
}
