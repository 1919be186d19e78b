/*
 * Builds a Google Ad Manager request describing the slot and hands it to generateQueryInfo on a
 * background coroutine, with the result going to the supplied listener. The extras carry a
 * requester type and, for anchored or inline adaptive banners, the requested width and height, and
 * the SDK's format is derived from the request's format.
 */
package com.almevia.googleadapter

import android.os.Bundle
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.query.QueryInfo
import com.almevia.msp.adapter.GoogleQueryInfoFetcher
import com.almevia.msp.adapter.GoogleQueryInfoListener
import com.almevia.msp.api.AdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.sdk.ManagersResolver

class GoogleQueryInfoFetcherImp : GoogleQueryInfoFetcher {

    override fun fetch(completeListener: GoogleQueryInfoListener, adRequest: AdRequest) {
        // Taken before any setup so generateQueryInfo receives the full elapsed time.
        val startTs = System.currentTimeMillis()
        val extras = Bundle()
        extras.putString("query_info_type", "requester_type_8")
        // Without an adaptive size, or with one that is neither anchored nor inline, no size
        // extras are added.
        adRequest.adaptiveBannerSize?.also { adaptiveBannerSize ->
            when {
                adaptiveBannerSize.isAnchorAdaptiveBanner ->{
                    extras.putInt("adaptive_banner_w", adaptiveBannerSize.width)
                    extras.putInt("adaptive_banner_h", adaptiveBannerSize.height)
                }
                adaptiveBannerSize.isInlineAdaptiveBanner ->{
                    extras.putInt("inlined_adaptive_banner_w", adaptiveBannerSize.width)
                    extras.putInt("inlined_adaptive_banner_h", adaptiveBannerSize.height)
                }
            }
        }

        val builder = AdManagerAdRequest.Builder()
        // The extras are attached under the AdMob adapter class, the key the Google SDK uses to
        // find them.
        builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter::class.java, extras)
        // Only INTERSTITIAL maps to the Google interstitial format, and every other request format
        // is treated as a banner.
        val adFormat = if (adRequest.adFormat == com.almevia.msp.api.AdFormat.INTERSTITIAL) AdFormat.INTERSTITIAL
        else {
            AdFormat.BANNER
        }
        // The query work runs off the caller's thread, so onComplete may be called on a background
        // thread.
        CoroutineScope(Dispatchers.Default).launch {
            generateQueryInfo(adFormat, builder, startTs) { completeListener.onComplete(it) }
        }
    }


}
