// Stand-in for Google Play services ads (needs Google Play services on a device): the ad view
// shows a plain solid box labelled "Ad" of its AdSize, and loadAd reports onAdLoaded on the main
// thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A box of the first of its ad sizes; a load always succeeds.
 */
public class PublisherAdView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize[] adSizes = { AdSize.BANNER };
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x90, 0xA4, 0xAE));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports the load to the listener on the main thread, unless the view is destroyed first. */
    public void loadAd(PublisherAdRequest request) {
        // The request and the ad unit id are ignored and nothing is fetched, so the listener
        // always gets onAdLoaded and never onAdFailedToLoad, unlike the real view, which loads
        // over the network and can fail.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** A still box has nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(adSizes[0].getWidth() * density);
        int height = Math.round(adSizes[0].getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, labelPaint);
    }
}
