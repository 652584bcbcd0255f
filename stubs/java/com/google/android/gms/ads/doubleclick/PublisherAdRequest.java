// Stand-in for Google Play services ads (needs Google Play services on a device): an ad request,
// put together by its Builder.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

/**
 * The extras and test devices of one ad request.
 */
public final class PublisherAdRequest {

    /**
     * Nothing reads these lists in this stub, unlike the real request, which sends its extras and
     * test devices with the ad load.
     */
    private final List<AdMobExtras> networkExtras;
    private final List<String> testDevices;

    private PublisherAdRequest(Builder builder) {
        networkExtras = new ArrayList<AdMobExtras>(builder.networkExtras);
        testDevices = new ArrayList<String>(builder.testDevices);
    }

    public static final class Builder {
        private final List<AdMobExtras> networkExtras = new ArrayList<AdMobExtras>();
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
