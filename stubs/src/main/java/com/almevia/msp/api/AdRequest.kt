// Stand-in for the host SDK (a plain stand-in of the program that loads this plug-in, not its code):
// the request an app makes, and the listener that receives its ad's events.
package com.almevia.msp.api

enum class AdFormat {
    BANNER, INTERSTITIAL, REWARDED, NATIVE, MULTI_FORMAT
}

class AdRequest(
    val adFormat: AdFormat,
    val adSize: AdSize? = null,
    val adaptiveBannerSize: AdaptiveBannerSize? = null,
    val customParams: Map<String, Any?> = emptyMap(),
) {
    class AdSize(val width: Int, val height: Int)

    class AdaptiveBannerSize(
        val width: Int,
        val height: Int,
        val isAnchorAdaptiveBanner: Boolean = false,
        val isInlineAdaptiveBanner: Boolean = false,
    )
}

interface AdListener {
    fun onAdLoaded(ad: MSPAd)
    fun onError(error: String)
    fun onAdImpression(ad: MSPAd?)
    fun onAdClicked(ad: MSPAd?)
    fun onAdDismissed(ad: MSPAd?)
    fun onAdRewarded(ad: MSPAd?)
}
