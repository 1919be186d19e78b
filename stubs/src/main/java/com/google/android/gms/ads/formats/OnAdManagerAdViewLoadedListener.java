// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK):
// OnAdManagerAdViewLoadedListener.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
