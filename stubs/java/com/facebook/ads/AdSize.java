// Stand-in for the Audience Network ad SDK (not rebuilt here): ads never fill.
package com.facebook.ads;

public class AdSize {
    /**
     * The only size here, and it has no dimensions.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
