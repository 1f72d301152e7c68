// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK). The ad service is not
// rebuilt: there is nothing to start, and the blank banners of the stand-in AdView need no request
// configuration.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
