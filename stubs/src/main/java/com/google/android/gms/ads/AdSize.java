// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): AdSize.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    /** Width that fills its container. */
    public static final int FULL_WIDTH = -1;
    /** Height that fits its content. */
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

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

    /** An anchored banner of the given width (full width for -1): 90dp high from 728dp wide, else 50dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int w = width == FULL_WIDTH ? screenDp(context).x : width;
        return new AdSize(w, w >= 728 ? 90 : 50);
    }

    /** An inline banner as high as it may grow. */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, maxHeight);
    }

    /** An inline banner that may grow to the screen's height. */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        android.graphics.Point screen = screenDp(context);
        return new AdSize(width == FULL_WIDTH ? screen.x : width, screen.y);
    }

    private static android.graphics.Point screenDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new android.graphics.Point((int) (metrics.widthPixels / metrics.density),
                (int) (metrics.heightPixels / metrics.density));
    }
}
