/*
 * Holds a fixed, unmodifiable map from usage-tip preference keys to the tip text, and the class
 * cannot be instantiated.
 */
package com.lee.news.config;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The usage tips shown once each, at most one a day: preference key of the tip to its text, in the
 * order they are offered.
 */
public class UxTipsPreferences {

    /**
     * ImmutableMap keeps insertion order, so iteration follows the order listed here, and any
     * attempt to modify the map throws.
     */
    public static final Map<String, String> uxTipMap = ImmutableMap.of(
            "uxTipSideMenu", "Tap the icon at the top left, or swipe in from the left edge, to open the menu of sections.",
            "uxTipSwipeStories", "Swipe left or right to move to the next or previous story.",
            "uxTipHideComments", "Double-tap a story to hide or show the comments bar.");

    private UxTipsPreferences() {
    }
}
