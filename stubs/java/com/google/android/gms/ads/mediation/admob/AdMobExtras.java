// Stand-in for Google Play services ads (needs Google Play services on a device): extra values
// sent along with an ad request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Holds the extras of an ad request.
 */
public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
