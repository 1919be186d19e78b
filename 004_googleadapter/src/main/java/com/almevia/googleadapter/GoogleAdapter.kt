/*
 * Plays a Google Ad Manager banner as the creative of a won header-bidding auction. initialize
 * stores the shared tracker and starts the Mobile Ads SDK off the calling thread, reporting
 * SUCCESS once the SDK's completion callback fires. loadAdCreative takes the winning Bid, reads
 * the Ad Manager unit id from its JSON, and loads the bid's adm markup as the ad string into a new
 * banner view. That view's listener forwards load, failure, click and impression events to the
 * caller's AdListener and the tracker, and destroyAd releases only a view that finished loading.
 */
package com.almevia.googleadapter

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.almevia.mes.android.MesTracker
import com.almevia.mes.android.MesTrackerExt
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class GoogleAdapter : AdNetworkAdapter() {

    /**
     * Set only in onAdLoaded, so it holds the last successfully loaded banner; a view that fails
     * is destroyed in its own failure callback instead.
     */
    private var adManagerAdView: AdManagerAdView? = null

    companion object {
        /**
         * Kept in the companion, so one tracker is shared by every adapter instance; each
         * initialize call replaces it, and impressions go untracked while it is null.
         */
        private var mesTracker: MesTracker? = null

        // Reads ext.google.ad_unit_id from the winning bid's JSON.
        fun getOriginalGoogleAdUnitId(winner: Bid): String? {
            // Returns null when jsonString is not valid JSON or when the ext or google object is
            // absent.
            try {
                val rawData = JSONObject(winner.jsonString)
                val ext = rawData.optJSONObject("ext")
                return ext?.optJSONObject("google")?.optString("ad_unit_id")
            } catch (e: JSONException) {
                return null
            }
        }
    }

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Any?
    ) {
        mesTracker = MesTrackerExt.getTracker()

        // Runs in a new IO scope, so initialize returns at once and the listener hears back later
        // from the SDK callback.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context as Context) {
                adapterInitListener.onComplete(
                    AdNetwork.Google,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
            }
            MobileAds.setAppMuted(true)
        }
    }

    override fun loadAdCreative(
        bidResponse: Any,
        adListener: AdListener,
        context: Any,
        adRequest: AdRequest
    ) {
        // Both arguments arrive as Any; anything other than a BidResponse plus an Android Context
        // goes straight to the final error branch.
        if (bidResponse is BidResponse && context is Context) {
            bidResponse.winningBid?.let { winnerBid ->
                val adView = AdManagerAdView(context)
                // Only the standard banner size is requested, whatever size the bid or request
                // carried.
                adView.adSizes = arrayOf(AdSize.BANNER)
                val adString = winnerBid.adm

                // A null id leaves the ad with no Ad Manager unit, so the run branch reports a
                // parse error and no request is sent.
                getOriginalGoogleAdUnitId(winnerBid)?.let { placementId ->
                    adView.adUnitId = placementId
                    adView.adListener = object : com.google.android.gms.ads.AdListener() {
                        override fun onAdLoaded() {
                            Logger.info("successfully loaded google banner ads ...")
                            // Stored before the view is handed on, so a later destroyAd can
                            // release it.
                            this@GoogleAdapter.adManagerAdView = adView
                            val bannerAdView = BannerAdView(adView, this@GoogleAdapter)
                            bannerAdView.adInfo["price"] = winnerBid.price
                            bannerAdView.adInfo["bidder_placement_id"] = placementId
                            bannerAdView.adInfo["ad_loaded_at"] = System.currentTimeMillis()
                            handleAdLoaded(bannerAdView, adListener, adRequest)
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            Logger.info("failed to load google banner ads ..." + adError.message)
                            // The failed view is destroyed here because it was never stored in
                            // adManagerAdView.
                            adView.destroy()
                            adListener.onError("Failed to load Google Ad: ${adError.message}")
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            handleAdClicked(adListener, adRequest)
                        }

                        override fun onAdImpression() {
                            super.onAdImpression()
                            // The impression is tracked only when both mspAd and the shared
                            // tracker are non-null; otherwise it is silently skipped.
                            mspAd?.let {
                                mesTracker?.let { tracker ->
                                    MesTrackerExt.trackAdImpression(
                                        tracker,
                                        adRequest,
                                        winnerBid,
                                        it
                                    )
                                }
                            }
                        }
                    }

                    val adRequestBuilder = AdManagerAdRequest.Builder()
                    // A null or empty adm leaves the request without an ad string.
                    if (!TextUtils.isEmpty(adString)) {
                        adRequestBuilder.setAdString(adString)
                    }
                    try {
                        adView.loadAd(adRequestBuilder.build())
                        Logger.info("loading google banner ads ... " + winnerBid.jsonString)
                    } catch (e: OutOfMemoryError) {
                        adListener.onError("Load Google Ad creative: OutOfMemoryError when loading banner Ads")
                    }
                } ?: run {
                    adListener.onError("Load Google Ad creative: failed to parse original placementId")
                }
            } ?: run {
                adListener.onError("Load Google Ad creative: No Winning bid returned")
            }
        } else {
            adListener.onError("Failed to load Google Ad: bidResponse or context is missing")
        }
    }

    /**
     * No native work is done; this adapter only builds banner creatives.
     */
    override fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {}

    override fun destroyAd() {
        adManagerAdView?.destroy()
        // Clearing the reference makes a repeated destroyAd call a no-op.
        adManagerAdView = null
    }
}
