/*
 * Acts as a host that drives the adapter through one scripted session and prints every callback
 * instead of asserting. It fetches query info before initialize, then initializes. It loads a
 * banner, attaches and clicks it, loads a banner with an empty adm, and loads and shows an
 * interstitial. Six loads follow that are meant to fail, then two query-info fetches and
 * destroyAd. load and waitUntil share the loaded and done flags: each load resets them and waits
 * until onAdLoaded sets loaded, or until an error or impression sets done.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPAd
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.sdk.ManagersResolver
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start of parts 001 and 002: plays the host (v1 API) that loads this adapter and fetches query info,
 * and prints what it receives.
 * Run: mvn -B -ntp test -pl 002_googleadapter -am -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The FrameLayout is set as the content view, so banner views added to it later are attached
     * to the window.
     */
    private val screen = FrameLayout(activity).also { activity.setContentView(it) }
    private var loaded: MSPAd? = null
    private var done = false

    private val adListener = object : AdListener {
        override fun onAdLoaded(ad: MSPAd) {
            println("  AdListener.onAdLoaded: ${ad.javaClass.simpleName}, adInfo ${ad.adInfo}")
            loaded = ad
        }

        // done is set by errors and by impressions, and an impression is what ends the wait after
        // the interstitial is shown.
        override fun onError(error: String) = println("  AdListener.onError: $error").also { done = true }
        override fun onAdImpression(ad: MSPAd?) = println("  AdListener.onAdImpression").also { done = true }
        override fun onAdClicked(ad: MSPAd?) = println("  AdListener.onAdClicked")
        override fun onAdDismissed(ad: MSPAd?) = println("  AdListener.onAdDismissed")
        override fun onAdRewarded(ad: MSPAd?) = println("  AdListener.onAdRewarded")
    }

    /** Lets the main looper run until the host has its answer. */
    private fun waitUntil(ready: () -> Boolean) {
        // Unlike the tests' until, this returns quietly after 500 rounds, so a missing callback
        // lets the script carry on printing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
    }

    /** An OpenRTB response of two bids; the higher one wins, for [adUnit] (no ext.google when null). */
    private fun bidResponse(type: String, adm: String, adUnit: String? = "/6499/$type"): BidResponse {
        // The default adUnit follows the type, for example "/6499/banner" for banner bids.
        val google = adUnit?.let { ""","google":{"ad_unit_id":"$it"}""" }.orEmpty()
        return BidResponse(
            """{"seatbid":[{"bid":[
                {"price":0.8,"adm":"{}","ext":{"prebid":{"type":"$type"},"google":{"ad_unit_id":"/6499/low"}}},
                {"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}$google}}
            ]}]}"""
        )
    }

    /**
     * bidResponse and context are typed Any so that the script can pass plain Strings to exercise
     * the adapter's type checks.
     */
    private fun load(adapter: GoogleAdapter, title: String, bidResponse: Any, request: AdRequest,
                     context: Any = activity): MSPAd? {
        println(title)
        // Both flags are reset so that the wait stops on this load's answer and not on an earlier
        // one.
        loaded = null
        done = false
        adapter.loadAdCreative(bidResponse, adListener, context, request)
        waitUntil { loaded != null || done }
        return loaded
    }

    /**
     * Only pass an ad that loaded as a BannerAdView.
     */
    private fun printView(ad: MSPAd?) = ((ad as BannerAdView).adView as AdManagerAdView).let {
        val sizes = it.adSizes?.map { size -> "${size.width}x${size.height}" }
        println("  view: ad unit ${it.adUnitId}, sizes $sizes, ad string ${it.request?.adString}")
    }

    @Test
    fun run() {
        // ManagersResolver is prepared before the first fetch.
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        var early: String? = null
        GoogleQueryInfoFetcherImp().fetch({ early = it }, AdRequest(AdFormat.BANNER))
        waitUntil { early != null }
        // The value is printed in quotes, so an empty answer is still visible.
        println("query info before initialize: \"$early\"")
        // The tracker is obtained before the banner load so that the banner's events land in it.
        val tracker = MesTracker.obtain("https://mes.example.com")
        val adapter = GoogleAdapter()
        val bannerRequest = AdRequest(AdFormat.BANNER)
        var initialized = false
        adapter.initialize(InitializationParameters(), { network, status, message ->
            println("initialize: $network $status \"$message\"")
            initialized = true
        }, activity)
        waitUntil { initialized }

        val banner = load(adapter, "banner bid, banner request:",
            bidResponse("banner", "<div>banner creative</div>"), bannerRequest) as BannerAdView
        printView(banner)
        screen.addView(banner.adView)
        // Prints each tracked event's name, its ad format and the price of its bid.
        tracker.events.forEach {
            println("  tracker: ${it["event"]} ${it["ad_format"]}, bid ${(it["bid"] as Bid).price}")
        }
        banner.adView.performClick()

        // A winning bid with an empty adm, to show what ad string the view ends up with.
        printView(load(adapter, "banner bid with an empty adm:", bidResponse("banner", ""), bannerRequest))

        val interstitial = load(adapter, "banner bid, interstitial request:",
            bidResponse("banner", "<div>full screen</div>"), AdRequest(AdFormat.INTERSTITIAL)) as InterstitialAd
        // load left done false after a success; it is cleared again so that the wait below stops
        // on the interstitial's impression.
        done = false
        interstitial.show(activity)
        waitUntil { done }

        // A JSON String instead of a BidResponse object.
        load(adapter, "bid response that is not a BidResponse:", """{"seatbid":[]}""", bannerRequest)
        load(adapter, "context that is not a Context:", bidResponse("banner", "<div/>"), bannerRequest, "context")
        load(adapter, "bid response without a winning bid:", BidResponse("""{"seatbid":[]}"""), bannerRequest)
        load(adapter, "video bid:", bidResponse("video", "<VAST/>"), bannerRequest)
        // adUnit null leaves the winner without ext.google, and "" gives an empty ad unit id.
        load(adapter, "bid without ext.google:", bidResponse("banner", "<div/>", null), bannerRequest)
        load(adapter, "bid with an empty ad unit:", bidResponse("banner", "<div/>", ""), bannerRequest)

        // One anchored adaptive banner request and one plain interstitial request, to compare
        // their query info.
        listOf(
            AdRequest(AdFormat.BANNER, null, AdRequest.AdaptiveBannerSize(360, 50, isAnchorAdaptiveBanner = true)),
            AdRequest(AdFormat.INTERSTITIAL),
        ).forEach { request ->
            var query: String? = null
            GoogleQueryInfoFetcherImp().fetch({ query = it }, request)
            waitUntil { query != null }
            println("query info, ${request.adFormat} request: $query")
        }

        // Destroys whatever the adapter still holds from the loads above.
        adapter.destroyAd()
        println("destroyed")
    }
}
