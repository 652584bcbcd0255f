/*
 * Builds Google Mobile Ads publisher views and requests for three placement types, and reports ad
 * events to analytics. A TNAdHandler pairs a placement key with an ad unit id. From it getAdView
 * gives a sized view for that unit, getAdRequest gives a request tagged with the placement and an
 * optional test device, and getBaseAdListenerInstance gives a listener that logs and tracks open,
 * load and failure events under the same pair. Load error codes are turned into readable text for
 * tracking.
 */
package com.lee.util;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.common.collect.ImmutableMap;
import com.lee.analytics.AggregateTracker;
import com.lee.news.R;

public class AdsHelper {
    /**
     * These keys serve as the placement type in request extras, in analytics events and in
     * choosing the ad size.
     */
    public static final String BANNER_AD_KEY = "BannerAd";
    public static final String INTERSTITIAL_AD_KEY = "InterstitialAd";
    public static final String AD_IN_THE_STACK_KEY = "AdInTheStack";

    /**
     * Each callback keeps the base behaviour, logs, then records the event against the placement
     * and ad unit it was built with.
     */
    public static class NewsReaderAdListener extends AdListener{
        private static final String TAG = LogUtils.makeLogTag("NewsReaderAdListener");

        private String adType;
        private String adUrl;

        public NewsReaderAdListener(String adType, String adUrl){
            this.adType = adType;
            this.adUrl = adUrl;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            LogUtils.LOGD(TAG, adType + ": Opened - " + adUrl);
            AggregateTracker.getInstance().trackAdEvent(
                    adType,
                    adUrl,
                    "Opened"
            );
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            LogUtils.LOGD(TAG, adType + ": View - " + adUrl);
            AggregateTracker.getInstance().trackAdEvent(
                    adType,
                    adUrl,
                    "View"
            );
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Failures are tracked as text from getErrorCodeString rather than as the raw code.
            super.onAdFailedToLoad(errorCode);
            LogUtils.LOGD(TAG, adType + ": Error - " + adUrl);
            AggregateTracker.getInstance().trackAdError(
                    adType,
                    adUrl,
                    AdsHelper.getErrorCodeString(errorCode)
            );
        }
    }

    public static class TNAdHandler {
        private String adType;
        private String adUrl;
        private Context context;
        private String testAdsId;

        public TNAdHandler(Context context, String adType, String adUrl){
            this.adType = adType;
            this.adUrl = adUrl;
            this.context = context;

            // Read once per handler; an empty resource value means requests are built without a
            // test device.
            testAdsId = context.getString(R.string.test_ads_id);
        }

        public PublisherAdView getAdView(){
            PublisherAdView adView = new PublisherAdView(context);

            // Interstitial placements get a 300 by 250 view and all others the standard banner
            // size.
            if(INTERSTITIAL_AD_KEY.equals(adType)) {
                adView.setAdSizes(new AdSize(300, 250));
            } else {
                adView.setAdSizes(AdSize.BANNER);
            }
            adView.setAdUnitId(adUrl);
            return adView;
        }

        public PublisherAdRequest getAdRequest() {
            PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            Bundle adExtras = new Bundle();
            // The placement key goes into the request's network extras under "pos".
            adExtras.putString("pos", adType);
            adRequestBuilder.addNetworkExtras(new AdMobExtras(adExtras));

            if(!testAdsId.isEmpty()){
                adRequestBuilder.addTestDevice(testAdsId);
            }
            return adRequestBuilder.build();
        }

        /**
         * Each call returns a new listener bound to this handler's placement and ad unit.
         */
        public NewsReaderAdListener getBaseAdListenerInstance(){
            return new NewsReaderAdListener(adType, adUrl);
        }
    }

    /**
     * Readable text for load error codes 0 to 3, built once when the class loads.
     */
    private static final ImmutableMap<Integer, String> errorCodeStrings;
    static {
        ImmutableMap.Builder<Integer, String> aMap = ImmutableMap.builder();
        aMap.put(0, "Something happened internally; for instance, an invalid response was received from the ad server.");
        aMap.put(1, "The ad request was invalid; for instance, the ad unit ID was incorrect.");
        aMap.put(2, "The ad request was unsuccessful due to network connectivity.");
        aMap.put(3, "The ad request was successful, but no ad was returned due to lack of ad inventory.");
        errorCodeStrings = aMap.build();
    }

    public static String getErrorCodeString(int errorCode) {
        // Codes outside the map give a generic message, for example "Unknown Error Code: 7" for
        // code 7.
        return errorCodeStrings.containsKey(errorCode) ? errorCodeStrings.get(errorCode) : "Unknown Error Code: " + errorCode;
    }
}
