// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): LoadAdError.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
