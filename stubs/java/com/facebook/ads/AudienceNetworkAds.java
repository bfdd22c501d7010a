// Stand-in for the Audience Network ad SDK (not rebuilt here): ads never fill.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /**
     * Does nothing, unlike the SDK.
     */
    public static void initialize(Context context) {
    }
}
