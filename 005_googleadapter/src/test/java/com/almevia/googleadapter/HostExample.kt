/*
 * Plays a host through one printed session: initialize, a banner load and click, three failing
 * loads, an interstitial shown until dismissed, a native load bound to a view and clicked, a
 * native bid whose creative is a banner, two more failures, then destroyAd. Load results come
 * through auctionListener, which sets loaded on success and done on error, while adListener prints
 * display events and sets done only on dismissal. load resets both flags, calls loadAdCreative
 * with both listeners and waits for either flag.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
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
import com.almevia.msp.auction.BidderInfo
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.sdk.ManagersResolver
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start of part 005: plays the host (v3 API) that loads this adapter, and prints what it receives.
 * Run: mvn -B -ntp test -pl 005_googleadapter -am -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screen = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * done is shared: an auction error ends a load's wait, and a dismissal ends the wait after an
     * interstitial is shown.
     */
    private var loaded: MSPAd? = null
    private var done = false

    private val adListener = object : AdListener {
        override fun onAdLoaded(ad: MSPAd) = println("  AdListener.onAdLoaded")
        override fun onError(error: String) = println("  AdListener.onError: $error")
        override fun onAdImpression(ad: MSPAd?) = println("  AdListener.onAdImpression")
        override fun onAdClicked(ad: MSPAd?) = println("  AdListener.onAdClicked")
        // Setting done here is what lets run wait for the interstitial to close.
        override fun onAdDismissed(ad: MSPAd?) = println("  AdListener.onAdDismissed").also { done = true }
        override fun onAdRewarded(ad: MSPAd?) = println("  AdListener.onAdRewarded")
    }

    private val auctionListener = object : AuctionBidListener {
        override fun onSuccess(ad: MSPAd) {
            println("  auction: ${ad.javaClass.simpleName} loaded, adInfo ${ad.adInfo}")
            // as? casts let non-banner ads and non-AdManager views skip the size printout.
            val view = (ad as? BannerAdView)?.adView as? AdManagerAdView
            view?.adSizes?.forEach { println("  view: ${it.width}x${it.height}, ad unit ${view.adUnitId}") }
            loaded = ad
        }

        override fun onError(error: String, loadInfo: Map<String, Any?>?) {
            println("  auction: error \"$error\", load info $loadInfo")
            done = true
        }
    }

    /** Lets the main looper run until the host has its answer. */
    private fun waitUntil(ready: () -> Boolean) {
        // Gives up silently after 500 rounds of about 10 ms instead of failing, so the session
        // keeps printing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
    }

    /** An OpenRTB response of two bids; the higher one wins, with [google] (if any) as its ext.google. */
    private fun bidResponse(type: String, adm: String, google: String? = """{"ad_unit_id":"/6499/$type"}""") =
        BidResponse("""{"seatbid":[{"bid":[
            {"price":0.8,"adm":"{}","ext":{"prebid":{"type":"$type"},"google":{"ad_unit_id":"/6499/low"}}},
            {"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}${google?.let { ",\"google\":$it" } ?: ""}}}
        ]}]}""")

    /**
     * Returns null on an auction error or when the wait gives up; request defaults to a plain
     * banner request.
     */
    private fun load(adapter: GoogleAdapter, title: String, bidResponse: BidResponse,
                     request: AdRequest = AdRequest(AdFormat.BANNER)): MSPAd? {
        println(title)
        loaded = null
        done = false
        // msp-placement-7 and an empty BidderInfo are passed unchanged for every load.
        adapter.loadAdCreative(bidResponse, auctionListener, activity, request, adListener, "msp-placement-7", BidderInfo())
        waitUntil { loaded != null || done }
        return loaded
    }

    @Test
    fun run() {
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        val adapter = GoogleAdapter()
        var initialized = false
        adapter.initialize(InitializationParameters(), { network, status, message ->
            println("initialize: $network $status \"$message\"")
            initialized = true
        }, activity)
        waitUntil { initialized }

        val banner = load(adapter, "banner bid, banner request:", bidResponse("banner", "<div>banner creative</div>"))
            as BannerAdView
        screen.addView(banner.adView)
        // The view is attached through screen before the click, so impression and click both
        // print.
        banner.adView.performClick()

        // These three loads fail with a missing ext.google for banner and native, and an empty ad
        // unit for banner.
        load(adapter, "banner bid without ext.google:", bidResponse("banner", "<div/>", null))
        load(adapter, "native bid without ext.google:", bidResponse("native", "{}", null), AdRequest(AdFormat.NATIVE))
        load(adapter, "banner bid, empty ad unit:", bidResponse("banner", "<div/>", """{"ad_unit_id":""}"""))

        // A banner-type bid under an INTERSTITIAL request yields an InterstitialAd.
        val interstitial = load(adapter, "banner bid, interstitial request:", bidResponse("banner", "<div/>"),
            AdRequest(AdFormat.INTERSTITIAL)) as InterstitialAd
        interstitial.show(activity)
        // load left done false, so this wait lasts until onAdDismissed sets it.
        waitUntil { done }

        val native = load(adapter, "native bid:", bidResponse("native",
            """{"headline":"Fresh fruit","body":"Delivered today","advertiser":"Almevia Greens"}"""),
            AdRequest(AdFormat.NATIVE)) as NativeAd
        println("  native assets: ${native.title} / ${native.body} / ${native.advertiser} / \"${native.callToAction}\"" +
            " / ${native.mediaView?.javaClass?.simpleName}")
        // The title view shows the native title and is registered as adTitleView, alongside the
        // ad's media view.
        val title = TextView(activity).apply { text = native.title }
        val nativeView = NativeAdView(activity).apply {
            adTitleView = title
            addView(title)
            addView(native.mediaView)
        }
        screen.addView(nativeView)
        // The view is bound before the click so that the click on the title reaches the listener.
        native.prepareViewForInteraction(nativeView)
        title.performClick()

        // The adm's format banner turns this native bid into a banner ad.
        load(adapter, "native bid whose creative is a banner:", bidResponse("native", """{"format":"banner"}"""),
            AdRequest(AdFormat.NATIVE))

        // No seatbid entries means no winning bid, and the video bid is an unsupported type; both
        // end through auctionListener.onError.
        load(adapter, "bid response without a winning bid:", BidResponse("""{"seatbid":[]}"""))
        load(adapter, "video bid:", bidResponse("video", "<VAST/>"))

        adapter.destroyAd()
        println("destroyed")
    }
}
