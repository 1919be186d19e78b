/*
 * Runs the Google adapter under Robolectric the way a host using the v2 loadAdCreative form would,
 * printing every callback and tracker event. Each load hands the adapter an OpenRTB response from
 * bidResponse. The two listeners set the shared loaded and done flags, and waitUntil keeps the
 * main looper running until one of them is set. Initialization must finish before the first load.
 * printTracked uses the printed counter so that each call lists only the events recorded since the
 * previous call.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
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
 * The start of part 006: plays the host (v2 API) that loads this adapter, and prints what it receives
 * and what the tracker records (nothing is contacted).
 * Run: mvn -B -ntp test -pl 006_googleadapter -am -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screen = FrameLayout(activity).also { activity.setContentView(it) }
    private val host = "https://mes.example.com"
    private val adapter = GoogleAdapter()
    /**
     * Written by the listeners and read by load and run; load clears both before each request.
     */
    private var loaded: MSPAd? = null
    private var done = false

    private val adListener = object : AdListener {
        override fun onAdLoaded(ad: MSPAd) = println("  AdListener.onAdLoaded")
        // Errors and impressions both end a wait on done, so the interstitial's show step stops on
        // whichever comes first.
        override fun onError(error: String) = println("  AdListener.onError: $error").also { done = true }
        override fun onAdImpression(ad: MSPAd?) = println("  AdListener.onAdImpression").also { done = true }
        override fun onAdClicked(ad: MSPAd?) = println("  AdListener.onAdClicked")
        override fun onAdDismissed(ad: MSPAd?) = println("  AdListener.onAdDismissed")
        override fun onAdRewarded(ad: MSPAd?) = println("  AdListener.onAdRewarded")
    }

    private val auctionListener = object : AuctionBidListener {
        // Storing the ad is what ends the wait in load on success.
        override fun onSuccess(ad: MSPAd) = println("  auction: ${ad.javaClass.simpleName} loaded, adInfo ${ad.adInfo}").also { loaded = ad }
        override fun onError(error: String, loadInfo: Map<String, Any?>?) =
            println("  auction: error \"$error\", load info $loadInfo").also { done = true }
    }

    /** Lets the main looper run until the host has its answer. */
    private fun waitUntil(ready: () -> Boolean) {
        // The wait is bounded at 500 rounds of idle plus a 10 ms sleep, about five seconds. It
        // returns silently when time runs out, so a load that never answers just yields null. The
        // sleep gives work on other threads time to post back to the looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
    }

    /** An OpenRTB response of two bids; the higher one wins. google: its ext.google, as JSON. */
    private fun bidResponse(type: String, adm: String = "<div/>", google: String? = """{"ad_unit_id":"/6499/$type"}""") =
        BidResponse("""{"seatbid":[{"bid":[
            {"price":0.8,"adm":"{}","ext":{"prebid":{"type":"$type"},"google":{"ad_unit_id":"/6499/low"}}},
            {"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}${google?.let { ""","google":$it""" } ?: ""}}}
        ]}]}""")

    /**
     * Clearing the flags first keeps a result left over from the previous load from ending this
     * wait early. The result is null on an error or a timeout.
     */
    private fun load(title: String, bidResponse: Any, format: AdFormat = AdFormat.BANNER): MSPAd? {
        println(title)
        loaded = null
        done = false
        adapter.loadAdCreative(bidResponse, auctionListener, activity, AdRequest(format), adListener, "msp-placement-7")
        waitUntil { loaded != null || done }
        return loaded
    }

    /** The tracker's new events, with the bid and the ad named. */
    private var printed = 0
    /**
     * Uses the same host string given to initialize. drop(printed) skips events already shown;
     * bids print as their price and ads as their class name.
     */
    private fun printTracked() = MesTracker.obtain(host).events.drop(printed).forEach { event ->
        println("  tracked: " + event.mapValues { (_, v) -> if (v is Bid) "bid ${v.price}" else (v as? MSPAd)?.javaClass?.simpleName ?: v })
        printed++
    }

    /**
     * The ad string on the view's request shows which creative reached the banner.
     */
    private fun printView(ad: BannerAdView) = with(ad.adView as AdManagerAdView) {
        println("  view: unit $adUnitId, ${adSizes?.joinToString { "${it.width}x${it.height}" }}, ad string ${request?.adString}")
    }

    @Test
    fun run() {
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        var initialized = false
        adapter.initialize(InitializationParameters(host), { network, status, message ->
            println("initialize: $network $status \"$message\"")
            initialized = true
        }, activity)
        // No load starts until the init listener has been called.
        waitUntil { initialized }

        val banner = load("banner bid:", bidResponse("banner", "<div>banner creative</div>")) as BannerAdView
        printView(banner)
        screen.addView(banner.adView)
        banner.adView.performClick()
        printTracked()

        // A banner-typed bid answering an interstitial request; the cast fails if another ad type
        // comes back.
        val interstitial = load("banner bid, interstitial request:", bidResponse("banner"), AdFormat.INTERSTITIAL) as InterstitialAd
        // load may have left done false or true; clearing it means only show's impression or an
        // error ends the next wait.
        done = false
        interstitial.show(activity)
        waitUntil { done }
        printTracked()

        // The winning bid's adm is this JSON quoted as a string, so the native assets travel
        // inside the creative.
        val native = load("native bid:", bidResponse("native",
            """{"headline":"Fresh fruit","body":"Delivered today","advertiser":"Almevia Greens","callToAction":"Order"}"""),
            AdFormat.NATIVE) as NativeAd
        println("  native assets: ${native.title} / ${native.body} / ${native.advertiser} / ${native.callToAction}")
        val title = TextView(activity).apply { text = native.title }
        val nativeView = NativeAdView(activity).apply {
            adTitleView = title
            addView(title)
            addView(native.mediaView)
        }
        screen.addView(nativeView)
        native.prepareViewForInteraction(nativeView)
        // Shows whether binding put a different view at the front of the app's layout.
        println("  view now holds: ${nativeView.getChildAt(0).javaClass.name}")
        title.performClick()
        printTracked()

        // A native request whose creative says "format":"banner"; the cast in the next line fails
        // unless a banner came back.
        val multi = load("native bid whose creative is a banner:", bidResponse("native", """{"format":"banner"}"""), AdFormat.NATIVE)
        printView(multi as BannerAdView)

        println("hide and report:")
        adapter.sendHideAdEvent("not interested")
        adapter.sendReportAdEvent("misleading", "promises a free gift")
        printTracked()

        // Each of these cases is expected to end with an error callback or the wait's timeout;
        // their results are ignored. This first one passes a String where a BidResponse is
        // expected.
        load("not a BidResponse:", """{"seatbid":[]}""")
        load("bid response without a winning bid:", BidResponse("""{"seatbid":[]}"""))
        load("video bid:", bidResponse("video", "<VAST/>"))
        load("banner bid without ext.google:", bidResponse("banner", google = null))
        load("native bid without ext.google:", bidResponse("native", google = null), AdFormat.NATIVE)

        adapter.destroyAd()
        println("destroyed")
    }
}
