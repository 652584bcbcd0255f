// Stand-in for Google Play services ads (needs Google Play services on a device): the size of
// an ad in density-independent pixels.
package com.google.android.gms.ads;

/**
 * Width and height of an ad, in dp.
 */
public final class AdSize {

    /** The standard 320 x 50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
