/*
 * Generates a Google query-info signal for a banner request and hands its query string back to the
 * caller. fetch builds AdMob network extras holding the requester type and, for adaptive banners,
 * the slot width and height, then runs QueryInfo.generate on the Default dispatcher with the
 * application context. Both outcomes are logged with the time elapsed since fetch began and
 * delivered to the listener on the main thread.
 */
package com.almevia.googleadapter

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.almevia.msp.adapter.GoogleQueryInfoFetcher
import com.almevia.msp.adapter.GoogleQueryInfoListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.sdk.ManagersResolver

class GoogleQueryInfoFetcherImp : GoogleQueryInfoFetcher {
    override fun fetch(completeListener: GoogleQueryInfoListener, adRequest: AdRequest) {
        val start = System.currentTimeMillis()
        val bundle = Bundle()
        bundle.putString("query_info_type", "requester_type_8")

        // Anchor wins over inline; an anchor banner of width 320 and height 50 adds
        // adaptive_banner_w=320 and adaptive_banner_h=50, while a missing size adds no size keys.
        adRequest.adaptiveBannerSize?.let {
            if (it.isAnchorAdaptiveBanner) {
                bundle.putInt("adaptive_banner_w", it.width)
                bundle.putInt("adaptive_banner_h", it.height)
            } else if (it.isInlineAdaptiveBanner) {
                bundle.putInt("inlined_adaptive_banner_w", it.width)
                bundle.putInt("inlined_adaptive_banner_h", it.height)
            }
        }
        val adRequestBuilder = AdManagerAdRequest.Builder()
        // Keyed by AdMobAdapter's class, so the bundle is attached as that adapter's extras in the
        // request.
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        CoroutineScope(Dispatchers.Default).launch {
            QueryInfo.generate(
                ManagersResolver.getInstance().context.applicationContext,
                AdFormat.BANNER,
                adRequestBuilder.build(),
                object : QueryInfoGenerationCallback() {
                    override fun onSuccess(queryInfo: QueryInfo) {
                        Logger.info(
                            "Time spent to generate Google query info: " + (System.currentTimeMillis() - start) + "ms"
                        )
                        // Posting to the main looper gives the listener a main-thread call
                        // whatever thread the SDK used for this callback.
                        Handler(Looper.getMainLooper()).post { completeListener.onComplete(queryInfo.query) }
                    }

                    // Failure is logged, and completeListener gets an empty query on the main thread.
                    override fun onFailure(error: String) {
                        Logger.info(
                            "Time spent to generate Google query info(Failure): " + (System.currentTimeMillis() - start) + "ms"
                        )
                        Handler(Looper.getMainLooper()).post { completeListener.onComplete("") }
                    }
                })
        }
    }
}
