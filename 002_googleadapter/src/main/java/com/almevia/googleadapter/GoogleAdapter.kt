/*
 * Renders a Prebid auction's winning bid through the Google Mobile Ads SDK, as either an Ad
 * Manager interstitial or a fixed-size banner. loadAdCreative checks the inputs and picks the
 * path, and the chosen loader reads the Google ad unit id from the bid JSON. It sends the bid's
 * markup as the request's ad string and reports load, impression and click events to the caller's
 * AdListener through the base adapter's handlers. The last loaded view or interstitial is kept so
 * destroyAd can release it, and initialize must run first so the shared impression tracker is set.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.almevia.mes.android.MesTracker
import com.almevia.mes.android.MesTrackerExt
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.InterstitialAd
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

    companion object {

        /**
         * Shared by every adapter instance and set in initialize; while it is null, banner
         * impressions skip tracker reporting but still reach the listener.
         */
        private var mesTracker: MesTracker? = null

        /**
         * Reads ext.google.ad_unit_id from the bid's raw JSON; a missing ext or google object
         * yields null, and malformed JSON is caught and also yields null.
         */
        fun getOriginalGoogleAdUnitId(winner: Bid): String? {
            return try {
                val bid = JSONObject(winner.jsonString)
                val ext = bid.optJSONObject("ext")
                val google = ext?.optJSONObject("google")
                google?.optString("ad_unit_id")
            } catch (e: JSONException) {
                null
            }
        }

    }

    /**
     * Holds the last loaded interstitial and, like the field below, is overwritten by each new
     * load, so destroyAd releases only the latest one.
     */
    private var interstitialAd: AdManagerInterstitialAd? = null
    private var adManagerAdView: AdManagerAdView? = null

    override fun loadAdCreative(
        bidResponse: Any,
        adListener: AdListener,
        context: Any,
        adRequest: AdRequest
    ) {

        // Both parameters arrive untyped, so a wrong type or a missing value is reported as an
        // error instead of failing on a cast.
        if (bidResponse !is BidResponse || context !is Context) {
            adListener.onError("Failed to load Google Ad: bidResponse or context is missing")
            return
        }
        val winner = bidResponse.winningBid

        winner?.let { winnerBid ->

            when (winnerBid.prebid.type) {
                "banner" -> {

                    // A winning bid of type "banner" is shown full screen when the request asked
                    // for an interstitial, so the request format, not the bid type, picks the
                    // loader.
                    if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
                        loadInterstitialAd(context, winnerBid, adListener, adRequest)
                    } else {
                        loadBannerAd(context, winnerBid, adListener, adRequest)
                    }

                }
                else -> {
                    adListener.onError("Load FB Ad creative: Unsupported Ad type: ${winnerBid.prebid.type}")
                }
            }
        } ?: kotlin.run {
            adListener.onError("Load Google Ad creative: No Winning bid returned")
        }
    }

    private fun loadInterstitialAd(
        context: Context,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest
    ) {

        val builder = AdManagerAdRequest.Builder()
        // The bid's markup is passed as the ad string so that Google renders the auctioned
        // creative rather than running its own selection.
        winnerBid.adm?.let {
            builder.setAdString(it)
        }

        getOriginalGoogleAdUnitId(winnerBid)?.also { placementId ->
            AdManagerInterstitialAd.load(
                context,
                placementId,
                builder.build(),
                object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                        super.onAdLoaded(ad)
                        Logger.info("successfully loaded google interstitial ads ...")
                        interstitialAd = ad
                        val googleInterstitialAd = GoogleInterstitialAd(this@GoogleAdapter, ad)
                        googleInterstitialAd.adInfo["price"] = winnerBid.price
                        googleInterstitialAd.adInfo["bidder_placement_id"] = placementId
                        googleInterstitialAd.adInfo["ad_loaded_at"] = System.currentTimeMillis()

                        // The callback is attached before handleAdLoaded so an impression during
                        // an immediate show is not missed; only impressions are forwarded from
                        // this callback.
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdImpression() {
                                handleAdImpression(adListener, adRequest)
                            }
                        }
                        handleAdLoaded(googleInterstitialAd, adListener, adRequest)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)
                        adListener.onError("Failed to load Google interstitial Ad: ${error.message}")
                    }

                })

        } ?: kotlin.run {
            adListener.onError("Load Google Ad creative: failed to parse original placementId")
        }

    }

    private fun loadBannerAd(
        context: Context,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest
    ) {

        val adView = AdManagerAdView(context)
        adView.setAdSizes(AdSize.BANNER)
        val adString = winnerBid.adm

        getOriginalGoogleAdUnitId(winnerBid)?.let { placementId ->
            adView.adUnitId = placementId

            adView.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdImpression() {
                    super.onAdImpression()
                    // The impression is reported only once the base adapter's mspAd is set, and
                    // tracker reporting is further skipped while mesTracker is null.
                    mspAd?.let { ad ->
                        mesTracker?.let { MesTrackerExt.trackAdImpression(it, adRequest, winnerBid, ad) }
                        handleAdImpression(adListener, adRequest)
                    }
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    handleAdClicked(adListener, adRequest)
                }

                override fun onAdLoaded() {
                    Logger.info("successfully loaded google banner ads ...")
                    adManagerAdView = adView
                    val bannerAdView = BannerAdView(adView, this@GoogleAdapter)
                    bannerAdView.adInfo["price"] = winnerBid.price
                    bannerAdView.adInfo["bidder_placement_id"] = placementId
                    bannerAdView.adInfo["ad_loaded_at"] = System.currentTimeMillis()

                    handleAdLoaded(bannerAdView, adListener, adRequest)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.info("failed to load google banner ads ...${adError.message}")
                    // The failed view is destroyed here because it was never stored in
                    // adManagerAdView, so destroyAd could not release it.
                    adView.destroy()
                    adListener.onError("Failed to load Google Banner Ad: ${adError.message}")
                }
            }

            val adRequestBuilder = AdManagerAdRequest.Builder()

            // TextUtils.isEmpty treats null and "" alike, so a bid without markup sends a plain
            // request for the ad unit.
            if (!TextUtils.isEmpty(adString)) {
                adRequestBuilder.setAdString(adString)
            }
            try {
                adView.loadAd(adRequestBuilder.build())
                Logger.info("loading google banner ads ... ${winnerBid.jsonString}")
            } catch (e: OutOfMemoryError) {
                adListener.onError("Load Google Ad creative: OutOfMemoryError when loading banner Ads")
            }
            // This return leaves loadBannerAd from inside the let block, so the parse error below
            // is sent only when no ad unit id was found.
            return
        }
        adListener.onError("Load Google Ad creative: failed to parse original placementId")
    }

    override fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {
        // do nothing
    }

    override fun destroyAd() {
        adManagerAdView?.destroy()
        adManagerAdView = null

        // Dropping the callback stops a discarded interstitial from reporting impressions to an
        // old listener.
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd = null
    }

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Any?
    ) {
        // The tracker is fetched on the calling thread before the background work starts, so it is
        // set even before MobileAds finishes initializing.
        mesTracker = MesTrackerExt.getTracker()
        CoroutineScope(Dispatchers.IO).launch {
            initializeCoroutine(context, adapterInitListener)
        }
    }

    /** Reports SUCCESS once MobileAds has initialized; the context must be an Android Context. */
    private fun initializeCoroutine(context: Any?, adapterInitListener: AdapterInitListener) {
        // SUCCESS is reported from the completion callback without checking the status it
        // receives, and a null or non-Context argument makes the cast throw inside the coroutine.
        MobileAds.initialize(context as Context) {
            adapterInitListener.onComplete(AdNetwork.Google, AdapterInitStatus.SUCCESS, AdapterInitStatus.SUCCESS.message)
        }
        // Muting is requested right after initialize is called, without waiting for its completion
        // callback.
        MobileAds.setAppMuted(true)
    }

    /**
     * Wraps a loaded interstitial so the platform's InterstitialAd API can show it; show simply
     * delegates to the Google ad.
     */
    class GoogleInterstitialAd(googleAdapter: GoogleAdapter, private val interstitialAd: AdManagerInterstitialAd) :
        InterstitialAd(googleAdapter) {

        override fun show(activity: Activity) {
            interstitialAd.show(activity)
        }
    }

}
