// Stand-in for the Google Mobile Ads SDK: no ad server stands behind it; a size is a plain
// width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int widthDp, int heightDp) {
        this.width = widthDp;
        this.height = heightDp;
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }

    /**
     * A banner as wide as asked, one eighth as high, kept between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int heightDp = Math.max(50, Math.min(90, widthDp / 8));
        return new AdSize(widthDp, heightDp);
    }
}
