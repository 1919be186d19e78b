/*
 * Turns a winning Prebid bid into a loaded Google Ad Manager ad and reports the result back to the
 * auction. loadAdCreative reads the bid's prebid type and the request's ad format, then hands off
 * to one of three loaders. Each loader recovers the Google ad unit id from the bid JSON, passes
 * the bid's adm as the ad string, and either calls handleAdLoaded or reports an error to the
 * AuctionBidListener. Loaded SDK objects are kept in fields so prepareViewForInteraction can bind
 * the native ad to a view and destroyAd can release them. initialize starts the SDK on an IO
 * coroutine and reports success from its completion callback.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView as GADNativeAdView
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
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * Holds at most one loaded object of each kind; a later load of the same kind overwrites its
 * field, so destroyAd only releases the most recent ones.
 */
class GoogleAdapter : AdNetworkAdapter() {

    /**
     * Prefix for most log lines written by this adapter.
     */
    private val tagPrefix = "[Adapter: Google]"

    /**
     * Set when an interstitial loads; destroyAd clears its full-screen callback and drops it.
     */
    private var interstitialAd: AdManagerInterstitialAd? = null

    /**
     * Set by both the banner path and the multi-format branch of the native path; destroyAd
     * destroys it.
     */
    private var adManagerAdView: AdManagerAdView? = null

    /**
     * Set only by the native path; prepareViewForInteraction needs it non-null to bind any views.
     */
    private var nativeAd: NativeAd? = null


    /**
     * Routes by the winning bid's prebid type. A "banner" bid becomes an interstitial when the
     * request asked for AdFormat.INTERSTITIAL and a banner view otherwise, "native" goes to the
     * native loader, and any other type is reported as an error without loading. Example: type
     * "banner" with format INTERSTITIAL calls loadInterstitialAd.
     */
    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        // The superclass receives the same arguments before any loading starts here.
        super.loadAdCreative(
            bidResponse,
            auctionBidListener,
            context,
            adRequest,
            adListener,
            bidderPlacementId,
            bidderInfo
        )
        // A null bidResponse throws at this point; only a response that has no winning bid reaches
        // the error branch below.
        val winnerBid = bidResponse!!.winningBid
        if (winnerBid != null) {
            when (winnerBid.prebid.type) {
                "banner" -> {
                    when (adRequest.adFormat) {
                        AdFormat.INTERSTITIAL -> {
                            loadInterstitialAd(
                                context,
                                winnerBid,
                                adListener,
                                adRequest,
                                auctionBidListener,
                                bidderPlacementId
                            )
                        }

                        else -> {
                            loadBannerAd(
                                context,
                                winnerBid,
                                adListener,
                                adRequest,
                                auctionBidListener,
                                bidderPlacementId
                            )
                        }
                    }
                }

                "native" -> {
                    loadNativeAd(
                        context,
                        winnerBid,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId
                    )
                }

                else -> {
                    auctionBidListener.onError("Load FB Ad creative: Unsupported Ad type: ${winnerBid.prebid.type}")
                }
            }
        } else {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: No Winning bid returned"
            )
        }
    }

    /**
     * Loads a full-screen Ad Manager interstitial for the unit id found in the bid. The event
     * callback is attached inside onAdLoaded, so impressions, clicks and dismissals are forwarded
     * only for an ad that actually loaded.
     */
    private fun loadInterstitialAd(
        context: Context,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        val adRequestBuilder = AdManagerAdRequest.Builder()
        // Skipped only when adm is null; an empty adm is still set here, while the other two
        // loaders test with TextUtils.isEmpty.
        winnerBid.adm?.let {
            adRequestBuilder.setAdString(it)
        }
        // Null means the bid JSON had no ext.google object or could not be parsed; nothing is
        // loaded in that case.
        val originalGoogleAdUnitId = getOriginalGoogleAdUnitId(winnerBid)
        if (originalGoogleAdUnitId != null) {
            AdManagerInterstitialAd.load(context,
                originalGoogleAdUnitId,
                adRequestBuilder.build(),
                object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitial: AdManagerInterstitialAd) {
                        super.onAdLoaded(interstitial)
                        Logger.info("$tagPrefix successfully loaded google interstitial ads ...")
                        // Kept so destroyAd can detach the callback later.
                        interstitialAd = interstitial
                        val googleInterstitialAd = GoogleInterstitialAd(
                            this@GoogleAdapter,
                            interstitial
                        )
                        // Assigned before handleAdLoaded reports the ad, so the callback is
                        // already in place by the time the ad can be shown.
                        interstitial.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdImpression() {
                                    handleAdImpression(adListener, adRequest)
                                }

                                override fun onAdClicked() {
                                    handleAdClicked(adListener, adRequest)
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    handleAdDismissed(adListener, adRequest)
                                }
                            }
                        // Reports the wrapper to the auction together with the Google unit id and
                        // the bid's price.
                        handleAdLoaded(
                            googleInterstitialAd,
                            auctionBidListener,
                            bidderPlacementId,
                            originalGoogleAdUnitId,
                            winnerBid.price
                        )
                    }

                    // The failure reaches the auction with the SDK's message appended.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        Logger.info("$tagPrefix Failed to load Google interstitial Ad: ${loadAdError.message}")
                        handleAdLoadError(
                            auctionBidListener,
                            bidderPlacementId,
                            "Failed to load Google interstitial Ad: ${loadAdError.message}"
                        )
                    }

                })
        } else {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId"
            )
        }
    }

    /**
     * Uses one AdLoader that accepts either a native ad or an Ad Manager banner view, so the same
     * bid can fill with whichever format comes back. Each outcome calls handleAdLoaded with its
     * own wrapper type.
     */
    private fun loadNativeAd(
        context: Context,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        val adString = winnerBid.adm
        val originalGoogleAdUnitId = getOriginalGoogleAdUnitId(winnerBid)
        if (originalGoogleAdUnitId != null) {
            // Shared by both outcomes: it forwards impressions and clicks and reports load
            // failures.
            val googleAdListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdImpression() {
                    super.onAdImpression()
                    handleAdImpression(adListener, adRequest)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    handleAdClicked(adListener, adRequest)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.info("$tagPrefix failed to load google native ads ..." + adError.message)
                    handleAdLoadError(
                        auctionBidListener,
                        bidderPlacementId,
                        "Failed to load Google native Ad: ${adError.message}"
                    )
                }

            }
            // The banner size for the multi-format case comes from the request. For example, an
            // adSize of 320x50 gives AdSize(320, 50), and with no adSize it falls back to
            // MEDIUM_RECTANGLE (300x250).
            val size = adRequest.adSize?.let {
                com.google.android.gms.ads.AdSize(
                    it.width,
                    it.height
                )
            } ?: com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
            val builder = AdLoader.Builder(context, originalGoogleAdUnitId)
                .forNativeAd {
                    Logger.info(tagPrefix + " successfully loaded google native ads ...")
                    nativeAd = it
                    // Only the text assets are copied, and missing ones become empty strings. The
                    // MediaView starts empty and gets content only when prepareViewForInteraction
                    // hands it to a Google NativeAdView together with the stored ad.
                    val googleNativeAd = GoogleNativeAd.Builder(this)
                        .title(it.headline ?: "")
                        .body(it.body ?: "")
                        .advertiser(it.advertiser ?: "")
                        .callToAction(it.callToAction ?: "")
                        .mediaView(MediaView(context)).build()
                    handleAdLoaded(
                        googleNativeAd,
                        auctionBidListener,
                        bidderPlacementId,
                        originalGoogleAdUnitId,
                        winnerBid.price
                    )
                }
                .forAdManagerAdView({
                    Logger.info("$tagPrefix successfully loaded google banner ads(multi-format) ...")
                    // Stored in the same field as the banner path, so destroyAd releases it too.
                    adManagerAdView = it
                    val bannerAdView = BannerAdView(it, this)
                    handleAdLoaded(
                        bannerAdView,
                        auctionBidListener,
                        bidderPlacementId,
                        originalGoogleAdUnitId,
                        winnerBid.price
                    )
                }, size)
                .withAdListener(googleAdListener)
            val requestBuilder = AdManagerAdRequest.Builder()
            // A null or empty adm is left out of the request entirely.
            if (!TextUtils.isEmpty(adString)) {
                requestBuilder.setAdString(adString)
            }
            // Results arrive later through the forNativeAd, forAdManagerAdView or listener
            // callbacks.
            builder.build().loadAd(requestBuilder.build())
        } else {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId"
            )
        }

    }

    /**
     * Builds an AdManagerAdView always sized AdSize.BANNER (320x50), whatever the request's adSize
     * says, and reports it once its listener sees onAdLoaded.
     */
    private fun loadBannerAd(
        context: Context,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        // The view is created before the unit id is checked; if parsing fails it gets no unit id
        // or listener and is never loaded.
        val adView = AdManagerAdView(context)
        adView.setAdSizes(com.google.android.gms.ads.AdSize.BANNER)
        val adString = winnerBid.adm

        val originalGoogleAdUnitId = getOriginalGoogleAdUnitId(winnerBid)
        if (originalGoogleAdUnitId != null) {
            adView.adUnitId = originalGoogleAdUnitId
            adView.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdImpression() {
                    super.onAdImpression()
                    handleAdImpression(adListener, adRequest)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    handleAdClicked(adListener, adRequest)
                }

                override fun onAdLoaded() {
                    Logger.info("$tagPrefix successfully loaded google banner ads ...")
                    // Stored only after a successful load, so destroyAd acts only on a view that
                    // filled.
                    adManagerAdView = adView
                    val bannerAdView = BannerAdView(adView, this@GoogleAdapter)
                    handleAdLoaded(
                        bannerAdView,
                        auctionBidListener,
                        bidderPlacementId,
                        originalGoogleAdUnitId,
                        winnerBid.price
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.info("$tagPrefix failed to load google banner ads ..." + adError.message)
                    // A failed view is destroyed here because no field holds it. The error goes
                    // straight to auctionBidListener.onError rather than through
                    // handleAdLoadError.
                    adView.destroy()
                    auctionBidListener.onError("Failed to load Google Banner Ad: ${adError.message}")
                }


            }

            val requestBuilder = AdManagerAdRequest.Builder()
            if (!TextUtils.isEmpty(adString)) {
                requestBuilder.setAdString(adString)
            }
            // An OutOfMemoryError thrown while starting the load is caught and reported as a load
            // error; other throwables propagate to the caller.
            try {
                adView.loadAd(requestBuilder.build())
                Logger.info("loading google banner ads ... ${winnerBid.jsonString}")
            } catch (ignored: OutOfMemoryError) {
                //handle OOM when load banner Ads ...
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Load Google Ad creative: OutOfMemoryError when loading banner Ads"
                )
            }
        } else {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId"
            )
        }
    }


    /**
     * Always takes index 0, so the loop keeps working while the child list shrinks, and children
     * keep their order in dest. Example: src holding A, B, C ends empty, and dest gains A, B, C.
     */
    private fun moveChildren(src: ViewGroup, dest: ViewGroup) {
        while (src.childCount > 0) {
            val child = src.getChildAt(0)
            if (child != null) {
                src.removeView(child)
                dest.addView(child)
            }
        }
    }

    /**
     * Binds the stored Google NativeAd to the caller's view by inserting a Google NativeAdView
     * between that view and its children, so the SDK can track impressions and clicks on the
     * existing layout. Does nothing if no native ad has loaded or the view is not a NativeAdView.
     */
    override fun prepareViewForInteraction(nativeAd: com.almevia.msp.api.NativeAd, nativeAdView: Any) {
        nativeAd.also {
            val googleNativeAd = this.nativeAd
            if (googleNativeAd != null && nativeAdView is NativeAdView) {
                // Wrap the MSP view's children in a Google NativeAdView so the SDK can track them
                val googleNativeAdView = GADNativeAdView(nativeAdView.context).apply {
                    // The asset views are read from the outer view before its children move; they
                    // remain the same objects after moving, so the Google view's references stay
                    // valid.
                    advertiserView = nativeAdView.advertiserView as View?
                    headlineView = nativeAdView.adTitleView as View?
                    bodyView = nativeAdView.adBodyView as View?
                    mediaView = it.mediaView as? MediaView
                    callToActionView = nativeAdView.adCallToActionView as View?
                    setNativeAd(googleNativeAd)
                }
                // Children move first and the wrapper is added afterwards, so the outer view ends
                // with a single child that holds the original layout.
                moveChildren(nativeAdView, googleNativeAdView)
                nativeAdView.addView(googleNativeAdView)
            }
        }

    }

    /**
     * Each field is released and then nulled, so a second call finds nothing to release.
     */
    override fun destroyAd() {
        adManagerAdView?.destroy()
        adManagerAdView = null
        // The interstitial gets no destroy call here; clearing its callback stops further events
        // from reaching the listeners.
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd = null
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * Reports SUCCESS from the SDK's completion callback without inspecting the status it passes.
     * The work runs on a coroutine in a new IO scope, so the caller returns at once.
     */
    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        super.initialize(initParams, adapterInitListener, context)
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context) {
                adapterInitListener.onComplete(
                    AdNetwork.Google,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
            }
        }
    }

    /**
     * Wraps the loaded interstitial so the caller can show it; show delegates straight to the SDK
     * object.
     */
    class GoogleInterstitialAd(
        googleAdapter: GoogleAdapter,
        private val interstitialAd: AdManagerInterstitialAd
    ) :
        InterstitialAd(googleAdapter) {


        override fun show(activity: Activity) {
            interstitialAd.show(activity)
        }
    }

    /**
     * Native wrapper whose prepareViewForInteraction routes back to the adapter, which owns the
     * loaded Google NativeAd.
     */
    class GoogleNativeAd(
        googleAdapter: GoogleAdapter,
        nativeAdBuilder: com.almevia.msp.api.NativeAd.Builder
    ) : com.almevia.msp.api.NativeAd(googleAdapter, nativeAdBuilder) {
        override fun prepareViewForInteraction(nativeAdView: Any) {
            adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
        }

        /**
         * Builds a GoogleNativeAd instead of a base NativeAd, so the delegation above is the one
         * that runs.
         */
        class Builder(private val adNetworkAdapter: GoogleAdapter) :
            com.almevia.msp.api.NativeAd.Builder(adNetworkAdapter) {

            override fun build(): com.almevia.msp.api.NativeAd {
                return GoogleNativeAd(adNetworkAdapter, this)
            }

        }
    }

    companion object {
        /**
         * Reads ext.google.ad_unit_id from the bid's raw JSON. For example,
         * {"ext":{"google":{"ad_unit_id":"/123/unit"}}} returns "/123/unit", while a missing ext
         * or google object, or invalid JSON, returns null. If google exists without ad_unit_id,
         * optString returns an empty string rather than null, so callers go ahead with an empty
         * id.
         */
        fun getOriginalGoogleAdUnitId(winner: Bid): String? {
            try {
                val bid = JSONObject(winner.jsonString)
                val ext = bid.optJSONObject("ext")
                ext?.optJSONObject("google")?.let {
                    return it.optString("ad_unit_id")
                }
            } catch (_: JSONException) {
            }
            return null
        }

    }
}
