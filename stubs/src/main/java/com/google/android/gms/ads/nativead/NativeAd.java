// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): NativeAd,
// whose assets are read from the creative (the request's ad string, a JSON object).
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;

import org.json.JSONObject;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final JSONObject creative;
    private final NativeAdOptions options;
    private final AdListener listener;
    private boolean destroyed;
    private boolean impressionReported;

    /** Made by AdLoader; its events go to the loader's listener. */
    public NativeAd(JSONObject creative, NativeAdOptions options, AdListener listener) {
        this.creative = creative;
        this.options = options;
        this.listener = listener;
    }

    public String getHeadline() {
        return asset("headline");
    }

    public String getBody() {
        return asset("body");
    }

    public String getAdvertiser() {
        return asset("advertiser");
    }

    public String getCallToAction() {
        return asset("callToAction");
    }

    public Image getIcon() {
        String icon = asset("icon");
        return icon == null ? null : new Image(Uri.parse(icon));
    }

    /** The options the ad was loaded with. */
    public NativeAdOptions getOptions() {
        return options;
    }

    public void destroy() {
        destroyed = true;
    }

    /** Called by NativeAdView once the ad is on a window; counted once. */
    void reportImpression() {
        if (!destroyed && !impressionReported && listener != null) {
            impressionReported = true;
            listener.onAdImpression();
        }
    }

    /** Called by NativeAdView when one of its asset views is clicked. */
    void reportClick() {
        if (!destroyed && listener != null) listener.onAdClicked();
    }

    private String asset(String name) {
        return creative.isNull(name) ? null : creative.optString(name);
    }
}
