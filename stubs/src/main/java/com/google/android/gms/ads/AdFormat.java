// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): AdFormat.
package com.google.android.gms.ads;

public enum AdFormat {
    BANNER, INTERSTITIAL, REWARDED, NATIVE
}
