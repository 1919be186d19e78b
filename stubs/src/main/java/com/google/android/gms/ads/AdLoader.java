// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): AdLoader.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Answers on the main looper. An empty ad unit fails. A creative that says "format":"banner"
     * comes as an AdManagerAdView of the given sizes when a banner listener was given;
     * otherwise as a native ad whose assets are the creative's.
     */
    public void loadAd(AdManagerAdRequest request) {
        // Unlike the real SDK, which requests the ad from Google's servers, this stub makes no
        // request. It builds the ad from the request's ad string alone and answers on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (builder.adUnitId == null || builder.adUnitId.isEmpty()) {
                fail("Ad unit id is empty.");
                return;
            }
            JSONObject creative;
            try {
                creative = new JSONObject(request.getAdString() == null ? "{}" : request.getAdString());
            } catch (JSONException e) {
                creative = new JSONObject();
            }
            // The format returned here depends only on the creative's "format" field and the
            // listeners given to the builder, whereas the real SDK returns what its server serves.
            if ("banner".equals(creative.optString("format")) && builder.adViewListener != null) {
                loadBanner(request);
            } else if (builder.nativeAdListener != null) {
                builder.nativeAdListener.onNativeAdLoaded(new NativeAd(creative, builder.options, builder.adListener));
            } else {
                fail("No ad of the requested formats.");
            }
        });
    }

    private void loadBanner(AdManagerAdRequest request) {
        AdManagerAdView adView = new AdManagerAdView(builder.context);
        adView.setAdSizes(builder.adSizes);
        adView.setAdUnitId(builder.adUnitId);
        AdListener listener = builder.adListener;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                builder.adViewListener.onAdManagerAdViewLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (listener != null) listener.onAdFailedToLoad(error);
            }

            @Override
            public void onAdImpression() {
                if (listener != null) listener.onAdImpression();
            }

            @Override
            public void onAdClicked() {
                if (listener != null) listener.onAdClicked();
            }
        });
        adView.loadAd(request);
    }

    private void fail(String message) {
        if (builder.adListener != null) builder.adListener.onAdFailedToLoad(new LoadAdError(message));
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private OnAdManagerAdViewLoadedListener adViewListener;
        private AdSize[] adSizes;
        private AdListener adListener;
        private NativeAdOptions options = new NativeAdOptions.Builder().build();

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            adViewListener = listener;
            adSizes = sizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
