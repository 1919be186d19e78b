/*
 * Connects the mediation adapter contract to the Google Mobile Ads SDK for banner, native,
 * interstitial and rewarded formats. loadAdCreative picks a per-format loader, either directly
 * from the bidder placement id or from a Prebid winning bid whose JSON carries the real ad unit id
 * and whose adm becomes the request's ad string. Each loader resolves the ad unit id and price,
 * builds an AdManagerAdRequest, and in the SDK callbacks keeps the loaded object in a field, wraps
 * it in the mediation's ad type and forwards impression, click, dismiss, reward and failure events
 * to the base-class handlers. The kept objects are later read by prepareViewForInteraction for
 * native rendering and released by destroyAd, while initialize starts the SDK and reports
 * completion.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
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
 * Adapter instance that holds at most one live SDK object per format in the fields below. Each
 * successful load replaces the matching field, and destroyAd clears all four.
 */
class GoogleAdapter : AdNetworkAdapter() {

    private val tagPrefix = "[Adapter: Google]"

    /**
     * The SDK version is read once, when the adapter is constructed, and getMetadata returns that
     * same object every time.
     */
    private val metadata = Metadata(MobileAds.getVersion().toString())

    /**
     * Set only in a load-success callback, from the banner loader or the multi-format branch of
     * the native loader, and destroyed in destroyAd.
     */
    private var adManagerAdView: AdManagerAdView? = null
    /**
     * Kept so destroyAd can detach its full-screen callback, because the SDK object has no destroy
     * method.
     */
    private var interstitialAd: AdManagerInterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Read by prepareViewForInteraction to bind the SDK view, so it must hold the most recently
     * loaded native ad when rendering happens.
     */
    private var nativeAd: NativeAd? = null

    override fun getMetadata(): Metadata {
        return metadata
    }

    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        // The base class sees the request before any loader runs, so its bookkeeping is in place
        // before an SDK callback can fire.
        super.loadAdCreative(
            bidResponse,
            auctionBidListener,
            context,
            adRequest,
            adListener,
            bidderPlacementId,
            bidderInfo
        )
        // A null bid response means no auction took place. The format is taken from the request
        // and the bidder placement id is used as the ad unit id. This branch is dispatched onto
        // the main thread, while the auction branch below calls the loaders on the caller's
        // thread.
        if (bidResponse == null) {
            // no bid response: load directly by the bidder placement id
            CoroutineScope(Dispatchers.Main).launch {
                // Only the four listed formats are loadable, and any other format is reported as a
                // load error without touching the SDK.
                when (adRequest.adFormat) {
                    AdFormat.BANNER -> loadBannerAd(
                        context,
                        null,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId,
                        bidderInfo
                    )

                    AdFormat.NATIVE -> loadNativeAd(
                        context,
                        null,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId,
                        bidderInfo
                    )

                    AdFormat.INTERSTITIAL -> loadInterstitialAd(
                        context,
                        null,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId,
                        bidderInfo
                    )

                    AdFormat.REWARDED -> {
                        loadRewardedAd(
                            context,
                            null,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId,
                            bidderInfo
                        )
                    }

                    else -> {
                        handleAdLoadError(
                            auctionBidListener,
                            bidderPlacementId,
                            "Failed to load Google Ad: Unsupported Ad Format: ${adRequest.adFormat}"
                        )
                    }
                }
            }

        } else {
            // auction result
            val winningBid = bidResponse.winningBid
            // Full-screen formats are chosen from the request's format. Banner and native are
            // chosen from the winning bid's prebid type, so a bid typed "native" loads a native ad
            // even for a banner request.
            if (winningBid != null) {
                if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
                    loadInterstitialAd(
                        context,
                        winningBid,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId,
                        bidderInfo
                    )
                } else if (adRequest.adFormat == AdFormat.REWARDED) {
                    loadRewardedAd(
                        context,
                        winningBid,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId,
                        bidderInfo
                    )
                } else {
                    if (winningBid.prebid.type == "banner") {
                        loadBannerAd(
                            context,
                            winningBid,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId,
                            bidderInfo
                        )
                    } else if (winningBid.prebid.type == "native") {
                        loadNativeAd(
                            context,
                            winningBid,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId,
                            bidderInfo
                        )
                    } else {
                        // An unrecognised bid type goes straight to the auction listener with
                        // buildLoadInfo, rather than through handleAdLoadError like the other
                        // failures.
                        auctionBidListener.onError(
                            "Load FB Ad creative: Unsupported Ad type: ${winningBid.prebid.type}",
                            buildLoadInfo()
                        )
                    }
                }
            } else {
                // A bid response with no winning bid ends the load here, and no SDK request is
                // made.
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Load Google Ad creative: No Winning bid returned",
                )
            }
        }
    }

    private fun loadInterstitialAd(
        context: Context,
        winnerBid: Bid?,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        Logger.info("$tagPrefix start to load google interstitial ads: $bidderPlacementId")
        // On the auction path the ad unit id comes from the bid JSON at ext.google.ad_unit_id. On
        // the direct path it is the bidder placement id unchanged. The parse yields null when the
        // JSON is malformed or the ext or google objects are missing.
        val placementId = if (winnerBid != null) getOriginalGoogleAdUnitId(winnerBid) else bidderPlacementId
        if (placementId == null) {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId",
            )
            // Returning here prevents an SDK load with no ad unit id. The error is reported once,
            // keyed by the bidder placement id.
            return
        }
        // The price falls back from the bid price to the bidder's configured price, then to 0.0.
        // For example, a direct load with a null bidderInfo.price reports 0.0.
        val price = winnerBid?.price ?: bidderInfo.price ?: 0.0
        // When a winning bid carries adm markup it is set as the ad string, so the SDK renders
        // that auction creative. Without a bid, the request is a plain ad-unit request.
        val adManagerAdRequest = AdManagerAdRequest.Builder().apply {
            winnerBid?.adm?.let { setAdString(it) }
        }.build()
        val callback = object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                super.onAdLoaded(interstitialAd)
                Logger.info("$tagPrefix successfully loaded google interstitial ads ...")
                // Stored before the callbacks are wired, so destroyAd can reach the ad even if the
                // caller never shows it.
                this@GoogleAdapter.interstitialAd = interstitialAd
                // Assigned before handleAdLoaded hands the ad out, so impression, click and
                // dismiss events from a later show are already routed to the mediation listener.
                interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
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
                // The wrapper's show delegates to the SDK ad. Both the resolved ad unit id and the
                // bidder placement id are passed so the loaded ad can be matched to the auction
                // entry.
                handleAdLoaded(
                    GoogleInterstitialAd(this@GoogleAdapter, interstitialAd),
                    auctionBidListener,
                    bidderPlacementId,
                    placementId,
                    price,
                )
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Logger.info("$tagPrefix Failed to load Google interstitial Ad: ${loadAdError.message}")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load Google interstitial Ad: ${loadAdError.message}",
                )
            }
        }
        // Load is asynchronous, and exactly one of onAdLoaded or onAdFailedToLoad is expected to
        // follow.
        AdManagerInterstitialAd.load(context, placementId, adManagerAdRequest, callback)
    }


    private fun loadRewardedAd(
        context: Context,
        winnerBid: Bid?,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        Logger.info("$tagPrefix start to load google rewarded ads: $bidderPlacementId")
        // Same resolution as the interstitial path: the bid JSON on the auction path, the bidder
        // placement id otherwise, and a null result ends the load with an error.
        val placementId = if (winnerBid != null) getOriginalGoogleAdUnitId(winnerBid) else bidderPlacementId
        if (placementId == null) {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId",
            )
            return
        }
        val price = winnerBid?.price ?: bidderInfo.price ?: 0.0
        val adManagerAdRequest = AdManagerAdRequest.Builder().apply {
            winnerBid?.adm?.let { setAdString(it) }
        }.build()
        val callback = object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Logger.info("$tagPrefix Failed to load Google rewarded Ad: ${loadAdError.message}")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load Google rewarded Ad: ${loadAdError.message}",
                )
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Logger.info("$tagPrefix successfully loaded google rewarded ads ...")
                // Kept so destroyAd can detach the full-screen callback, because the SDK rewarded
                // ad has no destroy method.
                this@GoogleAdapter.rewardedAd = rewardedAd
                val googleRewardedAd = GoogleRewardedAd(
                    this@GoogleAdapter,
                    rewardedAd,
                    OnUserEarnedRewardListener { rewardItem ->
                        mspAd?.apply {
                            // The reward amount and type are copied into the mediation ad's info
                            // map before handleAdRewarded runs, so listeners can read them. If
                            // mspAd is null, the values are dropped but the reward event still
                            // fires.
                            adInfo["ad_reward_amount"] = rewardItem.amount
                            adInfo["ad_reward_type"] = rewardItem.type
                        }
                        handleAdRewarded(adListener, adRequest)
                    }
                )
                // The callback is wired before handleAdLoaded exposes the ad, as in the
                // interstitial path.
                rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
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
                handleAdLoaded(
                    googleRewardedAd,
                    auctionBidListener,
                    bidderPlacementId,
                    placementId,
                    price
                )
            }
        }
        // The reward listener is not passed here. GoogleRewardedAd supplies it when show is
        // called.
        RewardedAd.load(context, placementId, adManagerAdRequest, callback)
    }


    private fun loadNativeAd(
        context: Context,
        winnerBid: Bid?,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        Logger.info("$tagPrefix start to load google native ads: $bidderPlacementId")
        val placementId = if (winnerBid != null) getOriginalGoogleAdUnitId(winnerBid) else bidderPlacementId
        if (placementId == null) {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId",
            )
            return
        }
        val price = winnerBid?.price ?: bidderInfo.price ?: 0.0
        // This size is used only if the server answers the native request with a banner. It uses
        // the request's size when one is given and otherwise falls back to MEDIUM_RECTANGLE, which
        // is 300x250.
        val adSize =
            adRequest.adSize?.let { size -> com.google.android.gms.ads.AdSize(size.width, size.height) }
                ?: com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE

        // The AdChoices placement is read from custom params and applied only when the value is an
        // Int. Any other type is ignored and the SDK default is kept.
        val googleAdChoicesPlacement = adRequest.customParams["google_ad_choices_placement"] as? Int
        // One loader accepts either a native ad or an Ad Manager banner view, whichever the server
        // returns. Both branches share the listener and options below.
        val adLoader = AdLoader.Builder(context, placementId)
            .forNativeAd { nativeAd: NativeAd ->
                Logger.info("$tagPrefix successfully loaded google native ads ...")
                this@GoogleAdapter.nativeAd = nativeAd
                val nativeAdBuilder = GoogleNativeAd.Builder(this@GoogleAdapter)
                // Missing text assets become empty strings, so the builder always gets non-null
                // text. The icon URL stays null when the ad has no icon.
                val headline = nativeAd.headline ?: ""
                val body = nativeAd.body ?: ""
                val advertiser = nativeAd.advertiser ?: ""
                val callToAction = nativeAd.callToAction ?: ""
                val iconUrl = nativeAd.icon?.uri?.toString()
                // A fresh MediaView is created from the load context for each native ad. It is
                // later bound by prepareViewForInteraction through nativeAd.mediaView.
                val mediaView = MediaView(context)
                // The scale type is applied only when the custom param really is an
                // ImageView.ScaleType. Otherwise the MediaView keeps its default.
                val imageScaleType = adRequest.customParams["image_scale_type"] as? ImageView.ScaleType
                imageScaleType?.let {
                    mediaView.imageScaleType = it
                }

                handleAdLoaded(
                    nativeAdBuilder
                        .title(headline)
                        .body(body)
                        .advertiser(advertiser)
                        .callToAction(callToAction)
                        .iconUrl(iconUrl)
                        .mediaView(mediaView)
                        .build(),
                    auctionBidListener,
                    bidderPlacementId,
                    placementId,
                    price
                )
            }.forAdManagerAdView({ adManagerAdView ->
                Logger.info("$tagPrefix successfully loaded google banner ads(multi-format) ...")
                // This runs in a lambda, so this refers to the adapter. The view is stored for
                // destroyAd exactly as in the banner path.
                this.adManagerAdView = adManagerAdView
                val bannerAdView = BannerAdView(adManagerAdView, this@GoogleAdapter)
                handleAdLoaded(
                    bannerAdView,
                    auctionBidListener,
                    bidderPlacementId,
                    placementId,
                    price
                )
            }, adSize).withAdListener(object : com.google.android.gms.ads.AdListener() {

                override fun onAdImpression() {
                    handleAdImpression(adListener, adRequest)
                }

                override fun onAdClicked() {
                    handleAdClicked(adListener, adRequest)
                }

                // Failures from either branch of the loader arrive here, and no SDK object is
                // stored or destroyed.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Logger.info("$tagPrefix failed to load google native ads ..." + loadAdError.message)
                    handleAdLoadError(
                        auctionBidListener,
                        bidderPlacementId,
                        "Failed to load Google native Ad: ${loadAdError.message}",
                    )
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder().apply {
                    googleAdChoicesPlacement?.let {
                        setAdChoicesPlacement(it)
                    }
                }
                    .build()
            )
            .build()

        // The adm string, when present, is set here as in the other loaders, so the auction
        // creative drives whether a native ad or a banner comes back.
        adLoader.loadAd(
            AdManagerAdRequest.Builder().apply {
                winnerBid?.adm?.let { setAdString(it) }
            }.build()
        )
    }

    private fun loadBannerAd(
        context: Context,
        winnerBid: Bid?,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        Logger.info("$tagPrefix start to load google banner ads: $bidderPlacementId")
        val placementId = if (winnerBid != null) getOriginalGoogleAdUnitId(winnerBid) else bidderPlacementId
        if (placementId == null) {
            Logger.info("$tagPrefix Load Google Ad creative: failed to parse original placementId")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: failed to parse original placementId",
            )
            return
        }
        val price = winnerBid?.price ?: bidderInfo.price ?: 0.0
        // The adaptive size is dropped when its width is non-positive and not FULL_WIDTH. Anchored
        // banners get a height from the SDK for the current orientation. Inline banners use the
        // given height as a cap when it is positive, or otherwise a height for the current
        // orientation. A size with neither flag yields null.
        val adaptiveAdSize = adRequest
            .adaptiveBannerSize
            ?.takeIf {
                // non-positive widths are only accepted as the special value -1
                !(it.width <= 0 && it.width != com.google.android.gms.ads.AdSize.FULL_WIDTH)
            }
            ?.let { size ->
                if (size.isAnchorAdaptiveBanner) {
                    com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        size.width
                    )
                } else if (size.isInlineAdaptiveBanner) {
                    if (size.height > 0) com.google.android.gms.ads.AdSize.getInlineAdaptiveBannerAdSize(
                        size.width,
                        size.height
                    )
                    else com.google.android.gms.ads.AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                        context,
                        size.width
                    )
                } else {
                    null
                }
            }
        // The standard size is kept only if each dimension is positive or the matching SDK
        // sentinel. Common sizes map to SDK constants: 320x50 becomes BANNER and 728x90 becomes
        // LEADERBOARD, while 300x600 becomes a custom AdSize(300, 600).
        val standardAdSize = adRequest.adSize
            ?.takeIf {
                // non-positive sizes are only accepted as the special values -1 (width) and -2 (height)
                !(it.width <= 0 && it.width != com.google.android.gms.ads.AdSize.FULL_WIDTH) &&
                        !(it.height <= 0 && it.height != com.google.android.gms.ads.AdSize.AUTO_HEIGHT)
            }
            ?.let { size ->
                when {
                    size.width == 320 && size.height == 50 -> com.google.android.gms.ads.AdSize.BANNER
                    size.width == 320 && size.height == 100 -> com.google.android.gms.ads.AdSize.LARGE_BANNER
                    size.width == 300 && size.height == 250 -> com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
                    size.width == 728 && size.height == 90 -> com.google.android.gms.ads.AdSize.LEADERBOARD
                    else -> com.google.android.gms.ads.AdSize(
                        size.width,
                        size.height
                    )
                }
            }
        // The adaptive size comes first and the standard size second. One, both or neither may be
        // present, and neither ends the load below.
        val adSizes = listOfNotNull(adaptiveAdSize, standardAdSize)
        if (adSizes.isEmpty()) {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load google banner ad: invalid ad size.",
            )
            return
        }
        // The view is built and configured before loadAd. Its listener must be attached first, or
        // the load outcome would not be observed.
        val adView = AdManagerAdView(context).apply {
            this@apply.setAdSizes(*adSizes.toTypedArray())
            this@apply.adUnitId = placementId
            this@apply.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdImpression() {
                    handleAdImpression(adListener, adRequest)
                }

                override fun onAdClicked() {
                    handleAdClicked(adListener, adRequest)
                }

                override fun onAdLoaded() {
                    Logger.info("$tagPrefix successfully loaded google banner ads ...")
                    // The field is set only on success, so a failed banner never replaces the
                    // previously stored view.
                    this@GoogleAdapter.adManagerAdView = this@apply
                    val bannerAdView = BannerAdView(this@apply, this@GoogleAdapter)
                    handleAdLoaded(
                        bannerAdView,
                        auctionBidListener,
                        bidderPlacementId,
                        placementId,
                        price
                    )
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Logger.info("$tagPrefix failed to load google banner ads ..." + loadAdError.message)
                    // A failed view is destroyed at once and never stored, so destroyAd has
                    // nothing to release for it. The error goes directly to the auction listener.
                    this@apply.destroy()
                    auctionBidListener.onError(
                        "Failed to load Google Banner Ad: ${loadAdError.message}",
                        buildLoadInfo()
                    )
                }
            }
        }
        // An OutOfMemoryError thrown while starting the load is turned into a load error instead
        // of crashing the app.
        try {
            adView.loadAd(
                AdManagerAdRequest.Builder().apply {
                    winnerBid?.adm?.let { setAdString(it) }
                }.build()
            )
        } catch (ignored: OutOfMemoryError) {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Load Google Ad creative: OutOfMemoryError when loading banner Ads",
            )
        }
    }

    /**
     * Always takes index 0 because each removal shifts the remaining children down. The loop ends
     * when the source is empty, and the children keep their original order in the destination.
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
     * Binds the stored SDK native ad to the mediation wrapper view. It returns early when no
     * native ad has loaded, and does nothing unless the view is a NativeAdView. Asset views that
     * are not Views become null. The media view comes from the mediation ad, which for this
     * adapter holds the MediaView created at load time.
     */
    override fun prepareViewForInteraction(nativeAd: com.almevia.msp.api.NativeAd, nativeAdView: Any) {
        val googleNativeAd = this.nativeAd ?: return
        (nativeAdView as? NativeAdView)?.let { wrapper ->
            val adView = com.google.android.gms.ads.nativead.NativeAdView(wrapper.context).apply {
                advertiserView = wrapper.advertiserView as? View
                headlineView = wrapper.adTitleView as? View
                bodyView = wrapper.adBodyView as? View
                mediaView = nativeAd.mediaView as? MediaView
                callToActionView = wrapper.adCallToActionView as? View
                iconView = wrapper.adIconView as? View
                setNativeAd(googleNativeAd)
            }
            // The wrapper's children move into the SDK view before that view is added to the
            // wrapper. Reversing the order would make moveChildren try to move the SDK view into
            // itself.
            moveChildren(wrapper, adView)
            wrapper.addView(adView)
        }
    }

    /**
     * Banner and native objects are destroyed, while full-screen ads only have their callbacks
     * detached so no further events reach the listener. All references are nulled, so a second
     * call finds nothing to release.
     */
    override fun destroyAd() {
        adManagerAdView?.destroy()
        adManagerAdView = null
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd = null
        nativeAd?.destroy()
        nativeAd = null
        rewardedAd?.fullScreenContentCallback = null
        rewardedAd = null
    }

    override val adNetwork: AdNetwork
        get() = AdNetwork.Google

    override fun getAdNetworkName(): String {
        return "google"
    }

    /**
     * Wraps a loaded SDK interstitial so the mediation layer can show it on a given Activity. Its
     * events reach the listener through the callback set in loadInterstitialAd.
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
     * Holds the reward listener built in loadRewardedAd and passes it to the SDK when shown, so
     * reward data is recorded only for an ad that was actually displayed.
     */
    class GoogleRewardedAd(
        googleAdapter: GoogleAdapter,
        private val rewardedAd: RewardedAd,
        private val rewardedAdCallback: OnUserEarnedRewardListener
    ) :
        com.almevia.msp.api.RewardedAd(googleAdapter) {

        override fun show(activity: Activity) {
            rewardedAd.show(activity, rewardedAdCallback)
        }
    }

    /**
     * The base initialize runs first. The SDK is then started from an IO coroutine, and completion
     * is signalled from the SDK's own callback.
     */
    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        super.initialize(initParams, adapterInitListener, context)

        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context) {
                // SUCCESS is reported whatever status the SDK passes to this callback. The app's
                // ad audio is then muted, so ads play without sound.
                adapterInitListener.onComplete(
                    AdNetwork.Google,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
                MobileAds.setAppMuted(true)
            }
        }
    }

    companion object {
        /**
         * Parses the raw bid JSON and returns ext.google.ad_unit_id. It returns null on malformed
         * JSON or when either nested object is absent, and the loaders treat null as a failed
         * load.
         */
        fun getOriginalGoogleAdUnitId(winner: Bid): String? {
            return try {
                val jsonObject = JSONObject(winner.jsonString)
                jsonObject.optJSONObject("ext")
                    ?.optJSONObject("google")
                    ?.optString("ad_unit_id")
            } catch (e: JSONException) {
                null
            }
        }
    }

    /**
     * Mediation native ad whose view binding is routed back to the adapter, where the stored SDK
     * native ad is attached.
     */
    class GoogleNativeAd(googleAdapter: GoogleAdapter, nativeAdBuilder: com.almevia.msp.api.NativeAd.Builder) :
        com.almevia.msp.api.NativeAd(googleAdapter, nativeAdBuilder) {

        override fun prepareViewForInteraction(nativeAdView: Any) {
            // Delegates to the adapter, which reads its own stored nativeAd field rather than
            // anything held by this object.
            adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
        }

        /**
         * Builder that produces a GoogleNativeAd from the accumulated assets, keeping the concrete
         * adapter type so binding can be routed back to it.
         */
        class Builder(private val adNetworkAdapter: GoogleAdapter) :
            com.almevia.msp.api.NativeAd.Builder(adNetworkAdapter) {
            override fun build(): com.almevia.msp.api.NativeAd {
                return GoogleNativeAd(
                    adNetworkAdapter,
                    this
                )
            }
        }
    }

}
