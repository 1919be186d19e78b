/*
 * Loads and wraps Google Ad Manager creatives for a Prebid winning bid, so the bid's ad markup is
 * rendered through the Google Mobile Ads SDK as an interstitial, a banner or a native ad.
 * loadAdCreative picks a loader from the bid type and the requested format, and each loader reads
 * the Google ad unit id from the bid JSON before requesting anything. Each loader builds an MSP ad
 * object with price and timing info and passes it to handleAdLoaded. The loaders also attach SDK
 * listeners that send impressions to the shared MesTracker and forward clicks and errors to the
 * caller's AdListener. The loaded Google objects are kept in fields so prepareViewForInteraction
 * can bind the native view and destroyAd can release them.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.almevia.mes.android.MesTracker
import com.almevia.mes.android.MesTrackerExt.trackAdHide
import com.almevia.mes.android.MesTrackerExt.trackAdImpression
import com.almevia.mes.android.MesTrackerExt.trackAdReport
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
import com.almevia.msp.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * Each successful load replaces the matching field below, and destroyAd releases whatever the
 * three fields currently hold.
 */
class GoogleAdapter: AdNetworkAdapter() {

    /**
     * Set by the plain banner path and by the multi-format branch of the native path.
     */
    private var adManagerAdView: AdManagerAdView? = null

    /**
     * Kept so destroyAd can detach the full-screen callback that the load path installs on it.
     */
    private var interstitialAd: AdManagerInterstitialAd? = null

    /**
     * Read by prepareViewForInteraction, which registers the asset views against this object.
     */
    private var nativeAd: NativeAd? = null

    override fun loadAdCreative(
        bidResponse: Any,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
    ) {
        // The base implementation runs before any validation, so it is called even when the
        // response is rejected just below.
        super.loadAdCreative(bidResponse, auctionBidListener, context, adRequest, adListener, bidderPlacementId)
        // Only a Prebid BidResponse is accepted; any other object is reported through adListener
        // and nothing is loaded.
        if (bidResponse !is BidResponse) {
            adListener.onError("Failed to load Google Ad: bidResponse or context is missing")
            return
        }
        val winnerBid = bidResponse.winningBid
        if (winnerBid != null) {
            // For example, a bid of type "banner" on an INTERSTITIAL request goes to the
            // interstitial loader, the same bid on any other format goes to the banner loader,
            // "native" goes to the native loader, and any other type ends in onError.
            if (winnerBid.prebid.type == "banner") {
                if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
                    loadInterstitialAd(context, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
                } else {
                    loadBannerAd(context, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
                }
            } else if (winnerBid.prebid.type == "native") {
                loadNativeAd(context, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
            } else {
                adListener.onError("Load FB Ad creative: Unsupported Ad type: ${winnerBid.prebid.type}")
            }
        } else {
            adListener.onError("Load Google Ad creative: No Winning bid returned")
        }
    }

    private fun loadInterstitialAd(context: Context,
                                   winnerBid: Bid,
                                   adListener: AdListener,
                                   adRequest: AdRequest,
                                   auctionBidListener: AuctionBidListener,
                                   bidderPlacementId: String) {
        val adRequestBuilder = AdManagerAdRequest.Builder()
        // The bid's ad markup, when present, becomes the ad string of the Ad Manager request.
        winnerBid.adm?.let { adRequestBuilder.setAdString(it) }
        // Without an ad unit id under ext.google in the bid JSON, no request is made and the
        // caller gets onError instead.
        val originalGoogleAdUnitId = getOriginalGoogleAdUnitId(winnerBid)
        if (originalGoogleAdUnitId != null) {
            AdManagerInterstitialAd.load(context, originalGoogleAdUnitId, adRequestBuilder.build(), object: AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAdLoaded: AdManagerInterstitialAd) {
                    super.onAdLoaded(interstitialAdLoaded)
                    Logger.info("successfully loaded google interstitial ads ...")
                    // Stored before the callback is attached so destroyAd can later clear the
                    // callback on this same object.
                    interstitialAd = interstitialAdLoaded
                    val googleInterstitialAd = GoogleInterstitialAd(this@GoogleAdapter, interstitialAdLoaded)
                    // bidder_placement_id receives the Google ad unit id, not the
                    // bidderPlacementId argument; that argument goes only to handleAdLoaded.
                    googleInterstitialAd.adInfo["price"] = winnerBid.price
                    googleInterstitialAd.adInfo["bidder_placement_id"] = originalGoogleAdUnitId
                    googleInterstitialAd.adInfo["ad_loaded_at"] = System.currentTimeMillis()
                    // The callback is installed before handleAdLoaded, so impressions and clicks
                    // from the first show are already reported.
                    interstitialAdLoaded.fullScreenContentCallback = object : FullScreenContentCallback() {

                        override fun onAdImpression() {
                            super.onAdImpression()
                            // An impression is tracked and forwarded only once mspAd is set; while
                            // it is null, the event is dropped.
                            mspAd?.let {
                                mesTracker?.trackAdImpression(adRequest, winnerBid, it)
                                handleAdImpression(adListener, adRequest)
                            }
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            handleAdClicked(adListener, adRequest)
                        }
                    }
                    handleAdLoaded(googleInterstitialAd, auctionBidListener, bidderPlacementId)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    adListener.onError("Failed to load Google interstitial Ad: ${adError.message}")
                }

            })
        } else {
            adListener.onError("Load Google Ad creative: failed to parse original placementId")
        }
    }

    private fun loadNativeAd(context: Context,
                             winnerBid: Bid,
                             adListener: AdListener,
                             adRequest: AdRequest,
                             auctionBidListener: AuctionBidListener,
                             bidderPlacementId: String) {
        val adm = winnerBid.adm
        val originalGoogleAdUnitId = getOriginalGoogleAdUnitId(winnerBid)
        if (originalGoogleAdUnitId != null) {
            // One listener serves the whole AdLoader, so its impression, click and failure
            // callbacks cover both the native result and the multi-format banner result.
            val googleAdListener = object: com.google.android.gms.ads.AdListener() {

                override fun onAdImpression() {
                    super.onAdImpression()
                    mspAd?.let {
                        mesTracker?.trackAdImpression(adRequest, winnerBid, it)
                        handleAdImpression(adListener, adRequest)
                    }
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    handleAdClicked(adListener, adRequest)
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.info("failed to load google native ads ...${adError.message}")
                    adListener.onError("Failed to load Google native Ad: ${adError.message}")
                }
            }
            // The requested size applies only to the banner branch; for example, a request size of
            // 320 by 50 gives AdSize(320, 50), and no size falls back to the 300 by 250 medium
            // rectangle.
            val adApiSize = adRequest.adSize
            val adMobAdSize = if (adApiSize != null) {
                AdSize(adApiSize.width, adApiSize.height)
            } else {
                AdSize.MEDIUM_RECTANGLE
            }
            val adLoaderBuilder = AdLoader.Builder(context, originalGoogleAdUnitId)
                .forNativeAd { nativeAdLoaded ->
                    Logger.info("successfully loaded google native ads ...")
                    nativeAd = nativeAdLoaded
                    // Null text assets become empty strings, and a new MediaView is created for
                    // the media asset; prepareViewForInteraction later hands it to the Google
                    // view.
                    val googleNativeAd = GoogleNativeAd.Builder(this)
                        .title(nativeAdLoaded.headline ?: "")
                        .body(nativeAdLoaded.body ?: "")
                        .advertiser(nativeAdLoaded.advertiser ?: "")
                        .callToAction(nativeAdLoaded.callToAction ?: "")
                        .mediaView(MediaView(context))
                        .build()
                    // The same three adInfo keys are set on every ad type, with ad_loaded_at in
                    // epoch milliseconds.
                    googleNativeAd.adInfo["price"] = winnerBid.price
                    googleNativeAd.adInfo["bidder_placement_id"] = originalGoogleAdUnitId
                    googleNativeAd.adInfo["ad_loaded_at"] = System.currentTimeMillis()
                    handleAdLoaded(googleNativeAd, auctionBidListener, bidderPlacementId)
            }
            // The same request may also be filled by a banner (multi-format)
            adLoaderBuilder.forAdManagerAdView(OnAdManagerAdViewLoadedListener { adManagerAdView: AdManagerAdView ->
                Logger.info("successfully loaded google banner ads(multi-format) ...")
                // Qualified with the adapter because the lambda parameter has the same name as the
                // field.
                this@GoogleAdapter.adManagerAdView = adManagerAdView
                val bannerAd = BannerAdView(adManagerAdView, this@GoogleAdapter)
                bannerAd.adInfo["price"] = winnerBid.price
                bannerAd.adInfo["bidder_placement_id"] = originalGoogleAdUnitId
                bannerAd.adInfo["ad_loaded_at"] = System.currentTimeMillis()
                handleAdLoaded(bannerAd, auctionBidListener, bidderPlacementId)
            }, adMobAdSize)
                .withAdListener(googleAdListener)
            // TextUtils.isEmpty treats null as empty, so a bid without markup sends a request with
            // no ad string.
            val builder = AdManagerAdRequest.Builder()
            if (!TextUtils.isEmpty(adm)) {
                builder.setAdString(adm)
            }
            adLoaderBuilder.build().loadAd(builder.build())
        } else {
            adListener.onError("Load Google Ad creative: failed to parse original placementId")
        }
    }

    private fun loadBannerAd(context: Context,
                             winnerBid: Bid,
                             adListener: AdListener,
                             adRequest: AdRequest,
                             auctionBidListener: AuctionBidListener,
                             bidderPlacementId: String) {
        // The banner is always requested at the fixed BANNER size, whatever size the AdRequest
        // asks for.
        val adView = AdManagerAdView(context)
        adView.setAdSizes(AdSize.BANNER)
        val adm = winnerBid.adm
        val originalGoogleAdUnitId = getOriginalGoogleAdUnitId(winnerBid)
        if (originalGoogleAdUnitId != null) {
            adView.adUnitId = originalGoogleAdUnitId
            adView.adListener = object : com.google.android.gms.ads.AdListener() {

                override fun onAdImpression() {
                    super.onAdImpression()
                    mspAd?.let {
                        mesTracker?.trackAdImpression(adRequest, winnerBid, it)
                        handleAdImpression(adListener, adRequest)
                    }
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    handleAdClicked(adListener, adRequest)
                }

                override fun onAdLoaded() {
                    Logger.info("successfully loaded google banner ads ...")
                    // The field is assigned only on success; on failure the view is destroyed
                    // below and never stored.
                    adManagerAdView = adView
                    val bannerAd = BannerAdView(adView, this@GoogleAdapter)
                    bannerAd.adInfo["price"] = winnerBid.price
                    bannerAd.adInfo["bidder_placement_id"] = originalGoogleAdUnitId
                    bannerAd.adInfo["ad_loaded_at"] = System.currentTimeMillis()
                    handleAdLoaded(bannerAd, auctionBidListener, bidderPlacementId)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.info("failed to load google banner ads ...${adError.message}")
                    adView.destroy()
                    adListener.onError("Failed to load Google Banner Ad: ${adError.message}")
                }
            }

            val builder = AdManagerAdRequest.Builder()
            if (!TextUtils.isEmpty(adm)) {
                builder.setAdString(adm)
            }
            try {
                // An OutOfMemoryError thrown while starting the load is caught and reported as a
                // load error, not rethrown.
                adView.loadAd(builder.build())
                Logger.info("loading google banner ads ... ${winnerBid.jsonString}")
            } catch (error: OutOfMemoryError) {
                adListener.onError("Load Google Ad creative: OutOfMemoryError when loading banner Ads")
            }
        } else {
            adListener.onError("Load Google Ad creative: failed to parse original placementId")

        }
    }

    /**
     * Binding is delegated to the adapter, which uses its own stored Google NativeAd together with
     * this ad's media view.
     */
    class GoogleNativeAd(googleAdapter: GoogleAdapter, nativeAdBuilder: com.almevia.msp.api.NativeAd.Builder) : com.almevia.msp.api.NativeAd(googleAdapter, nativeAdBuilder) {

        override fun prepareViewForInteraction(nativeAdView: Any) {
            adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
        }

        /**
         * Overrides build so the shared NativeAd builder produces the Google subclass that is
         * bound to this adapter.
         */
        class Builder(private val adNetworkAdapter: GoogleAdapter) : com.almevia.msp.api.NativeAd.Builder(adNetworkAdapter) {

            override fun build(): com.almevia.msp.api.NativeAd {
                return GoogleNativeAd(adNetworkAdapter, this)
            }
        }
    }

    /**
     * Showing goes straight to the Google interstitial that was stored when the load succeeded.
     */
    class GoogleInterstitialAd(googleAdapter: GoogleAdapter, private val interstitialAd: AdManagerInterstitialAd): InterstitialAd(googleAdapter) {

        override fun show(activity: Activity) {
            interstitialAd.show(activity)
        }
    }

    /**
     * Always takes index 0, so children reach the target in their original order, and the loop
     * ends when the parent is empty.
     */
    private fun moveChildren(parent: ViewGroup, target: ViewGroup) {
        while (parent.childCount > 0) {
            val child = parent.getChildAt(0)
            if (child != null) {
                parent.removeView(child)
                target.addView(child)
            }
        }
    }

    // Wraps the content of the MSP view in a Google NativeAdView so the SDK can register its asset views
    override fun prepareViewForInteraction(nativeAd: com.almevia.msp.api.NativeAd, nativeAdView: Any) {
        // Nothing happens unless a Google native ad has loaded and the view is the MSP
        // NativeAdView; otherwise the view is left untouched.
        this.nativeAd?.let { googleNativeAd ->
            if (nativeAdView is NativeAdView) {
                val googleAdView = com.google.android.gms.ads.nativead.NativeAdView(nativeAdView.context)
                // Each MSP asset view is assigned to the matching Google asset slot so the SDK can
                // track impressions and clicks on those views.
                googleAdView.advertiserView = nativeAdView.advertiserView as View?
                googleAdView.headlineView = nativeAdView.adTitleView as View?
                googleAdView.bodyView = nativeAdView.adBodyView as View?
                googleAdView.mediaView = nativeAd.mediaView as? MediaView
                googleAdView.callToActionView = nativeAdView.adCallToActionView as View?
                googleAdView.setNativeAd(googleNativeAd)
                // Children must be moved before googleAdView is added to nativeAdView; otherwise
                // moveChildren would also move googleAdView into itself.
                moveChildren(nativeAdView, googleAdView)
                // After this, the MSP view's only child is the Google view, which holds all of the
                // original content.
                nativeAdView.addView(googleAdView)
            }
        }
    }

    /**
     * Does nothing when mspAd or mesTracker is null; the winning bid is null whenever the stored
     * bidResponse is not a BidResponse.
     */
    fun sendHideAdEvent(reason: String) {
        mspAd?.let { mspAd ->
            mesTracker?.trackAdHide(
                adRequest,
                (bidResponse as? BidResponse)?.winningBid,
                mspAd,
                reason
            )
        }
    }

    /**
     * Follows the same rules as sendHideAdEvent, and also passes the optional free-text
     * description with the reason.
     */
    fun sendReportAdEvent(reason: String, description: String?) {
        mspAd?.let { mspAd ->
            mesTracker?.trackAdReport(
                adRequest,
                (bidResponse as? BidResponse)?.winningBid,
                mspAd,
                reason,
                description
            )
        }
    }

    /**
     * Each object is released and its field cleared, so calling this again, or before any load,
     * does nothing.
     */
    override fun destroyAd() {
        adManagerAdView?.destroy()
        adManagerAdView = null
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd = null
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * An empty mesHostUrl leaves mesTracker null, and every tracking call in this adapter is then
     * skipped.
     */
    override fun initialize(initParams: InitializationParameters, adapterInitListener: AdapterInitListener, context: Any?) {
        val mesHostUrl = initParams.mesHostUrl
        mesTracker = if (mesHostUrl.isNotEmpty()) {
            MesTracker.obtain(mesHostUrl)
        } else {
            null
        }
        // SDK initialization runs on an IO coroutine; success is reported when the SDK's
        // completion callback fires, and muting is set right after the initialize call, without
        // waiting for that callback.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context as Context) {
                adapterInitListener.onComplete(AdNetwork.Google, AdapterInitStatus.SUCCESS, AdapterInitStatus.SUCCESS.message)
            }
            MobileAds.setAppMuted(true)
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every GoogleAdapter instance; the most recent
         * initialize call sets it.
         */
        internal var mesTracker: MesTracker? = null

        // Reads ext.google.ad_unit_id from the bid JSON
        fun getOriginalGoogleAdUnitId(winner: Bid): String? {
            // For example, {"ext":{"google":{"ad_unit_id":"X"}}} yields "X"; a missing ext or
            // google object yields null, and JSON that cannot be parsed is caught and also yields
            // null.
            return try {
                JSONObject(winner.jsonString).optJSONObject("ext")?.optJSONObject("google")?.optString("ad_unit_id")
            } catch (e: JSONException) {
                null
            }
        }
    }
}
