// Stand-in for the host SDK (a plain stand-in of the program that loads this plug-in, not its code):
// the base class of a network adapter, with the members the adapter's parts call. The host calls
// initialize and loadAdCreative in the form its version has; the handle* members report to it.
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

abstract class AdNetworkAdapter {

    class Metadata(val version: String)

    /** The ad this adapter last handed to the host. */
    var mspAd: MSPAd? = null
    var adRequest: AdRequest? = null
    var bidResponse: Any? = null
    private var bidderPlacementId: String? = null

    open val adNetwork: AdNetwork?
        get() = null

    open fun getAdNetworkName(): String = adNetwork?.name?.lowercase().orEmpty()

    open fun getMetadata(): Metadata = Metadata("")

    open fun initialize(initParams: InitializationParameters, adapterInitListener: AdapterInitListener, context: Any?) {
    }

    /** A host that initializes with a Context reaches adapters written for either form. */
    open fun initialize(initParams: InitializationParameters, adapterInitListener: AdapterInitListener, context: Context) {
        initialize(initParams, adapterInitListener, context as Any?)
    }

    /** v1: the loaded ad and every error go to the AdListener. */
    open fun loadAdCreative(bidResponse: Any, adListener: AdListener, context: Any, adRequest: AdRequest) {
        this.bidResponse = bidResponse
        this.adRequest = adRequest
    }

    /** v2: the loaded ad goes to the auction's listener, the ad's events to the AdListener. */
    open fun loadAdCreative(
        bidResponse: Any,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
    ) {
        this.bidResponse = bidResponse
        this.adRequest = adRequest
        this.bidderPlacementId = bidderPlacementId
    }

    /** v3: as v2; without a bid response the ad is loaded for the bidder's placement itself. */
    open fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo,
    ) {
        this.bidResponse = bidResponse
        this.adRequest = adRequest
        this.bidderPlacementId = bidderPlacementId
    }

    abstract fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any)

    open fun destroyAd() {
    }

    fun handleAdLoaded(ad: MSPAd, adListener: AdListener, adRequest: AdRequest) {
        mspAd = ad
        adListener.onAdLoaded(ad)
    }

    fun handleAdLoaded(ad: MSPAd, auctionBidListener: AuctionBidListener, bidderPlacementId: String) {
        Logger.debug("ad loaded for bidder placement $bidderPlacementId")
        mspAd = ad
        auctionBidListener.onSuccess(ad)
    }

    /** Records the price, the network's placement and the load time in the ad's adInfo first. */
    fun handleAdLoaded(
        ad: MSPAd,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        placementId: String,
        price: Double,
    ) {
        ad.adInfo["price"] = price
        ad.adInfo["bidder_placement_id"] = placementId
        ad.adInfo["ad_loaded_at"] = System.currentTimeMillis()
        handleAdLoaded(ad, auctionBidListener, bidderPlacementId)
    }

    fun handleAdLoadError(auctionBidListener: AuctionBidListener, bidderPlacementId: String, error: String) {
        Logger.debug("ad failed to load for bidder placement $bidderPlacementId: $error")
        auctionBidListener.onError(error, buildLoadInfo())
    }

    fun handleAdImpression(adListener: AdListener, adRequest: AdRequest) = adListener.onAdImpression(mspAd)

    fun handleAdClicked(adListener: AdListener, adRequest: AdRequest) = adListener.onAdClicked(mspAd)

    fun handleAdDismissed(adListener: AdListener, adRequest: AdRequest) = adListener.onAdDismissed(mspAd)

    fun handleAdRewarded(adListener: AdListener, adRequest: AdRequest) = adListener.onAdRewarded(mspAd)

    /** What the host is told of a load that did not give an ad. */
    fun buildLoadInfo(): Map<String, Any?> = mapOf(
        "ad_network" to getAdNetworkName(),
        "ad_format" to adRequest?.adFormat,
        "bidder_placement_id" to bidderPlacementId,
    )
}
