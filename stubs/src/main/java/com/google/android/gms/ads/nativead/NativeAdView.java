// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK):
// NativeAdView. Once bound, a click on an asset view is the ad's click and being on a window its
// impression.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * setNativeAd puts click listeners only on asset views already set, replacing any listener they
 * had, so set views first; the impression is reported at binding if attached, otherwise on attach.
 */
public class NativeAdView extends FrameLayout {
    private View advertiserView;
    private View headlineView;
    private View bodyView;
    private MediaView mediaView;
    private View callToActionView;
    private View iconView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        for (View asset : new View[] {advertiserView, headlineView, bodyView, mediaView, callToActionView, iconView}) {
            if (asset != null) asset.setOnClickListener(v -> nativeAd.reportClick());
        }
        if (isAttachedToWindow()) nativeAd.reportImpression();
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) nativeAd.reportImpression();
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }
}
