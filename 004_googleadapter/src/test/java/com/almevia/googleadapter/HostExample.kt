/*
 * Runs the adapter end to end as a host would and prints each callback instead of asserting, so
 * the output shows the sequence: a query fetch before initialize, initialize, a banner load with
 * its view and tracker details, a click, five failing loads, destroyAd followed by a click, and an
 * anchor adaptive query fetch. The single test shares loaded and done between the listener and
 * load, which resets both, starts the load and waits until either is set.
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
 * The start of part 004: plays the host (v1 API) that loads this banner-only adapter, and prints what it receives.
 * Run: mvn -B -ntp test -pl 004_googleadapter -am -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The banner view is added to this root so it is attached to a window before it is clicked.
     */
    private val screen = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * Set by onAdLoaded and onError respectively; load resets both first so the previous load's
     * result cannot end the next wait.
     */
    private var loaded: MSPAd? = null
    private var done = false

    /**
     * Only onAdLoaded and onError feed the wait; the other callbacks just print.
     */
    private val adListener = object : AdListener {
        override fun onAdLoaded(ad: MSPAd) {
            println("  AdListener.onAdLoaded: ${ad.javaClass.simpleName}, adInfo ${ad.adInfo}")
            loaded = ad
        }

        override fun onError(error: String) = println("  AdListener.onError: $error").also { done = true }
        override fun onAdImpression(ad: MSPAd?) = println("  AdListener.onAdImpression")
        override fun onAdClicked(ad: MSPAd?) = println("  AdListener.onAdClicked")
        override fun onAdDismissed(ad: MSPAd?) = println("  AdListener.onAdDismissed")
        override fun onAdRewarded(ad: MSPAd?) = println("  AdListener.onAdRewarded")
    }

    /** Lets the main looper run until the host has its answer. */
    private fun waitUntil(ready: () -> Boolean) {
        // Unlike a failing helper, this gives up silently after 500 rounds of about 10 ms, so a
        // load that never answers leaves load returning null and the run going on.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
    }

    /** An OpenRTB response of two bids; the higher one, with this ext.google (none for null), wins. */
    private fun bidResponse(adm: String, google: String? = """{"ad_unit_id":"/6499/banner"}""") = BidResponse(
        """{"seatbid":[{"bid":[
            {"price":0.8,"adm":"{}","ext":{"google":{"ad_unit_id":"/6499/low"}}},
            {"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"banner"}${google?.let { ",\"google\":$it" } ?: ""}}}
        ]}]}"""
    )

    /**
     * Returns the loaded ad, or null after an error or a timeout; context defaults to the Activity
     * and can be replaced to pass a non-Context.
     */
    private fun load(adapter: GoogleAdapter, title: String, bidResponse: Any, context: Any = activity): MSPAd? {
        println(title)
        loaded = null
        done = false
        adapter.loadAdCreative(bidResponse, adListener, context, AdRequest(AdFormat.BANNER))
        waitUntil { loaded != null || done }
        return loaded
    }

    @Test
    fun run() {
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        var early: String? = null
        // Fetching before initialize shows the value the callback receives at that point.
        GoogleQueryInfoFetcherImp().fetch({ early = it }, AdRequest(AdFormat.BANNER))
        waitUntil { early != null }
        println("query info before initialize: \"$early\"")
        val tracker = MesTracker.obtain("https://mes.example.com")
        val adapter = GoogleAdapter()
        var initialized = false
        adapter.initialize(InitializationParameters(), { network, status, message ->
            println("initialize: $network $status \"$message\"")
            initialized = true
        }, activity)
        waitUntil { initialized }

        // The 1.6 bid beats the 0.8 one, so the view should carry /6499/banner and the banner
        // creative as its ad string.
        val banner = load(adapter, "banner bid:", bidResponse("<div>banner creative</div>")) as BannerAdView
        val view = banner.adView as AdManagerAdView
        println("  view: ad unit ${view.adUnitId}, sizes ${view.adSizes?.map { "${it.width}x${it.height}" }}, ad string ${view.request?.adString}")
        screen.addView(view)
        // Each tracker event is printed field by field, with bid read as a Bid for its price and
        // ad shown by class name.
        tracker.events.forEach {
            println("  tracker ${tracker.hostUrl}: ${it["event"]}, ad_format ${it["ad_format"]}, bid price ${(it["bid"] as Bid).price}, ad ${it["ad"]?.javaClass?.simpleName}")
        }
        view.performClick()

        // Each case below reports through onError, which sets done, so load returns null and the
        // run continues.
        load(adapter, "bid response that is not a BidResponse:", """{"seatbid":[]}""")
        load(adapter, "context that is not a Context:", bidResponse("<div/>"), "no context")
        load(adapter, "bid response without a winning bid:", BidResponse("""{"seatbid":[]}"""))
        // google = null drops ext.google entirely, leaving only ext.prebid on the winning bid.
        load(adapter, "winning bid without ext.google:", bidResponse("<div/>", google = null))
        load(adapter, "empty ad unit:", bidResponse("<div/>", google = """{"ad_unit_id":""}"""))

        // After destroyAd, the click on the already attached banner view should forward nothing to
        // the listener.
        adapter.destroyAd()
        view.performClick()
        println("destroyed (a click after it forwards nothing)")

        var query: String? = null
        // The anchor flag set to true asks for the anchored adaptive banner keys in the printed
        // query.
        GoogleQueryInfoFetcherImp().fetch({ query = it }, AdRequest(AdFormat.BANNER,
            adaptiveBannerSize = AdRequest.AdaptiveBannerSize(360, 50, isAnchorAdaptiveBanner = true)))
        waitUntil { query != null }
        println("query info: $query")
    }
}
