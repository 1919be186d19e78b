// Stand-in for the host SDK (a plain stand-in of the program that loads this plug-in, not its code):
// the ads an adapter hands to the host, and the view an app lays a native ad out in.
package com.almevia.msp.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.almevia.msp.adapter.AdNetworkAdapter

abstract class MSPAd(val adNetworkAdapter: AdNetworkAdapter) {
    /** What the host reports of the ad: price, placement, load time, reward. */
    val adInfo: MutableMap<String, Any?> = mutableMapOf()
}

/** A banner: the app adds adView to its layout. */
class BannerAdView(val adView: View, adNetworkAdapter: AdNetworkAdapter) : MSPAd(adNetworkAdapter)

abstract class InterstitialAd(adNetworkAdapter: AdNetworkAdapter) : MSPAd(adNetworkAdapter) {
    abstract fun show(activity: Activity)
}

abstract class RewardedAd(adNetworkAdapter: AdNetworkAdapter) : MSPAd(adNetworkAdapter) {
    abstract fun show(activity: Activity)
}

abstract class NativeAd(adNetworkAdapter: AdNetworkAdapter, builder: Builder) : MSPAd(adNetworkAdapter) {
    val title = builder.title
    val body = builder.body
    val advertiser = builder.advertiser
    val callToAction = builder.callToAction
    val iconUrl = builder.iconUrl
    val mediaView = builder.mediaView

    /** Binds the app's NativeAdView, laid out with this ad's assets, so its clicks and impression count. */
    abstract fun prepareViewForInteraction(nativeAdView: Any)

    abstract class Builder(adNetworkAdapter: AdNetworkAdapter) {
        var title: String? = null
            private set
        var body: String? = null
            private set
        var advertiser: String? = null
            private set
        var callToAction: String? = null
            private set
        var iconUrl: String? = null
            private set
        var mediaView: View? = null
            private set

        fun title(title: String) = apply { this.title = title }
        fun body(body: String) = apply { this.body = body }
        fun advertiser(advertiser: String) = apply { this.advertiser = advertiser }
        fun callToAction(callToAction: String) = apply { this.callToAction = callToAction }
        fun iconUrl(iconUrl: String?) = apply { this.iconUrl = iconUrl }
        fun mediaView(mediaView: View) = apply { this.mediaView = mediaView }

        abstract fun build(): NativeAd
    }
}

/** The app's native layout: it names which of its views shows each asset. */
class NativeAdView(context: Context) : FrameLayout(context) {
    var advertiserView: View? = null
    var adTitleView: View? = null
    var adBodyView: View? = null
    var adCallToActionView: View? = null
    var adIconView: View? = null
}
