/*
 * Builds a Google query-info bid token for an ad request and hands it back through a callback.
 * fetch copies the adaptive banner size, the neighboring content URLs and the content URL from the
 * request into a Google ad request, and maps the SDK ad format to Google's. It then generates the
 * QueryInfo on a background coroutine. Both the success and failure callbacks post onComplete to
 * the main looper.
 */
package com.almevia.googleadapter

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.almevia.msp.adapter.BidTokenProvider
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.prebid.mobile.rendering.sdk.ManagersResolver

class GoogleBidTokenProvider : BidTokenProvider {
    override fun fetch(adRequest: AdRequest, onComplete: (String) -> Unit) {
        // Captured before the request is built, so the logged durations include setup and
        // coroutine dispatch as well as generation.
        val startTime = System.currentTimeMillis()

        val extras = Bundle()
        extras.putString("query_info_type", "requester_type_8")

        // Only anchor or inline adaptive sizes add extras; a null size or any other kind leaves
        // just the query type in the bundle.
        adRequest.adaptiveBannerSize?.apply {
            when {
                isAnchorAdaptiveBanner -> {
                    extras.putInt("adaptive_banner_w", width)
                    extras.putInt("adaptive_banner_h", height)
                }

                isInlineAdaptiveBanner -> {
                    extras.putInt("inlined_adaptive_banner_w", width)
                    extras.putInt("inlined_adaptive_banner_h", height)
                }

                else -> {
                    /**
                     * Do nothing
                     */
                }
            }
        }

        val requestBuilder = AdManagerAdRequest.Builder()
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

        // Non-String entries are dropped, so listOf("a", 3) gives ["a"]; a missing or non-List
        // value still sets an empty list.
        val neighboringContentUrls = ArrayList<String>().apply {
            addAll((adRequest.customParams["google_ads_multi_content_urls"] as? List<*>)?.filterIsInstance<String>() ?: emptyList())
        }
        requestBuilder.setNeighboringContentUrls(neighboringContentUrls)

        // The safe cast makes a non-String value behave like a missing one.
        val contentUrl = adRequest.customParams["google_ad_content_url"] as? String
        if (contentUrl != null) {
            Logger.debug("Set content url when generating Google Ad query info: $contentUrl")
            requestBuilder.setContentUrl(contentUrl)
        }

        val adFormat = when (adRequest.adFormat) {
            AdFormat.BANNER -> com.google.android.gms.ads.AdFormat.BANNER
            AdFormat.INTERSTITIAL -> com.google.android.gms.ads.AdFormat.INTERSTITIAL
            AdFormat.REWARDED -> com.google.android.gms.ads.AdFormat.REWARDED
            AdFormat.MULTI_FORMAT -> {
                // check feature toggle to see whether use banner or native
                // 默认混合Banner使用Native广告
                val useGoogleMultiFormat = adRequest.customParams["google_multi_format_enabled"] as Boolean? ?: true
                if (useGoogleMultiFormat) com.google.android.gms.ads.AdFormat.NATIVE else com.google.android.gms.ads.AdFormat.BANNER
            }

            else -> com.google.android.gms.ads.AdFormat.NATIVE
        }

        // A new scope is created per call, so fetch returns before generation finishes.
        CoroutineScope(Dispatchers.Default).launch {
            // Generation uses the application context taken from ManagersResolver.
            QueryInfo.generate(ManagersResolver.getInstance().context.applicationContext, adFormat,
                requestBuilder.build(), object : QueryInfoGenerationCallback() {
                    override fun onSuccess(queryInfo: QueryInfo) {
                        Logger.verbose("Time spent to generate Google query info: ${System.currentTimeMillis() - startTime}ms")
                        // Posting puts onComplete on the main thread, whichever thread the
                        // callback arrives on.
                        Handler(Looper.getMainLooper()).post {
                            // requireNotNull throws IllegalStateException inside the posted block
                            // if the query is null.
                            onComplete(requireNotNull(queryInfo.query))
                        }
                    }

                    override fun onFailure(error: String) {
                        Logger.verbose("Time spent to generate Google query info(Failure): ${System.currentTimeMillis() - startTime}ms")
                        // No token: an empty one, on the main thread too, so the caller stops waiting.
                        Handler(Looper.getMainLooper()).post { onComplete("") }
                    }
                })
        }
    }

}
