/*
 * Carries one value, the page address reported for a screen view, from the screen that builds it
 * to the trackers' track(UIViewEvent) method.
 */
package com.lee.analytics.events;

/**
 * A screen view that has no content item behind it, reported under the page address it stands
 * for (e.g. "/settings").
 */
public class UIViewEvent {

    private final String urlEquivalent;

    /**
     * @param source the screen that was viewed
     * @param urlEquivalent the page address reported for it
     */
    public UIViewEvent(Class source, String urlEquivalent) {
        this.urlEquivalent = urlEquivalent;
    }

    public String getUrlEquivalent() {
        return urlEquivalent;
    }
}
