// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK):
// AdManagerAdView. Kotlin, so that it takes both `adSizes = arrayOf(…)` and `setAdSizes(vararg)`.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdView(context: Context) : FrameLayout(context) {

    var adSizes: Array<AdSize>? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /** The request of the last load. */
    var request: AdManagerAdRequest? = null
        private set

    private var loaded = false
    private var destroyed = false
    private var impressionReported = false

    @JvmName("setAdSizesVararg")
    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = arrayOf(*sizes)
    }

    /** Answers on the main looper: an empty ad unit fails, any other loads the request's ad string. */
    fun loadAd(request: AdManagerAdRequest) {
        this.request = request
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            if (adUnitId.isNullOrEmpty()) {
                adListener?.onAdFailedToLoad(LoadAdError("Ad unit id is empty."))
            } else {
                loaded = true
                adListener?.onAdLoaded()
            }
        }
    }

    fun destroy() {
        destroyed = true
    }

    /** A loaded ad is seen once it is on a window. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !destroyed && !impressionReported) {
            impressionReported = true
            adListener?.onAdImpression()
        }
    }

    override fun performClick(): Boolean {
        if (loaded && !destroyed) adListener?.onAdClicked()
        return super.performClick()
    }
}
