/*
 * Robolectric tests of GoogleAdapter.loadAdCreative with a host object that acts as both
 * AuctionBidListener and AdListener, covering banner, interstitial and native formats, a native
 * bid whose creative is a banner, binding native views, auction errors and destroyAd. One adapter
 * and one events log are shared within a test; load builds a single-bid response, clears the log,
 * calls loadAdCreative and waits for the first entry. Load results arrive through onSuccess or the
 * two-argument onError, while impressions, clicks and dismissals arrive on the AdListener side,
 * each logged with the ad's simple class name.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView as GADNativeAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One adapter per test instance, so destroyAd in its test acts on ads from several earlier
     * loads.
     */
    private val adapter = GoogleAdapter()
    private val events = mutableListOf<String>()
    /**
     * Set only by onSuccess; tests cast it to the ad type they expect.
     */
    private var loaded: MSPAd? = null

    /** The host's two listeners: what they receive, in order. */
    private val host = object : AdListener, AuctionBidListener {
        // Appends the event text and the ad's simple class name, or null when no ad is given.
        fun record(event: String, ad: MSPAd?) { events += "$event ${ad?.javaClass?.simpleName}" }
        override fun onSuccess(ad: MSPAd) {
            loaded = ad
            // The success entry embeds price and bidder_placement_id, e.g. "success 1.6
            // /6499/banner BannerAdView".
            record("success ${ad.adInfo["price"]} ${ad.adInfo["bidder_placement_id"]}", ad)
        }
        // Auction errors are logged with a prefix and without loadInfo.
        override fun onError(error: String, loadInfo: Map<String, Any?>?) { events += "auction error: $error" }
        override fun onAdLoaded(ad: MSPAd) = record("loaded", ad)
        override fun onError(error: String) { events += "error: $error" }
        override fun onAdImpression(ad: MSPAd?) = record("impression", ad)
        override fun onAdClicked(ad: MSPAd?) = record("click", ad)
        override fun onAdDismissed(ad: MSPAd?) = record("dismissed", ad)
        override fun onAdRewarded(ad: MSPAd?) = record("rewarded", ad)
    }

    /**
     * Same polling as elsewhere, but the failure message includes the log to show how far the load
     * got.
     */
    private fun until(ready: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
        fail("timed out: $events")
    }

    /** Loads a one-bid response as the host does; a null [adUnit] leaves out ext.google. */
    private fun load(type: String, adm: String, format: AdFormat, adUnit: String? = "/6499/$type",
                     size: AdRequest.AdSize? = null) {
        events.clear()
        // null yields an empty string so ext holds only prebid; a value inserts a google object
        // after it, e.g. /6499/banner for type banner.
        val google = adUnit?.let { ""","google":{"ad_unit_id":"$it"}""" } ?: ""
        // The only bid is priced 1.6; JSONObject.quote escapes adm so an HTML or JSON creative
        // sits in the outer JSON as a single string.
        val bid = """{"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}$google}}"""
        // host is passed as both listeners, with msp-7 and an empty BidderInfo filling the
        // remaining arguments.
        adapter.loadAdCreative(BidResponse("""{"seatbid":[{"bid":[$bid]}]}"""), host, activity,
            AdRequest(format, size), host, "msp-7", BidderInfo())
        // Returns on the first entry, so tests that expect later events wait again themselves.
        until { events.isNotEmpty() }
    }

    /**
     * Also checks that the completion callback runs on the main thread.
     */
    @Test
    fun initialize() {
        var result: String? = null
        adapter.initialize(InitializationParameters(), { network, status, message ->
            result = "$network $status $message, main thread ${Looper.getMainLooper().isCurrentThread}"
        }, activity)
        until { result != null }
        assertEquals("Google SUCCESS Adapter initialized., main thread true", result)
    }

    @Test
    fun banner() {
        // The request asks for 300x250, but the view is expected to hold exactly 320x50.
        load("banner", "<div>ad</div>", AdFormat.BANNER, size = AdRequest.AdSize(300, 250))
        val view = (loaded as BannerAdView).adView as AdManagerAdView
        assertEquals(listOf("/6499/banner", "320x50", "<div>ad</div>"),
            listOf(view.adUnitId, view.adSizes!!.joinToString { "${it.width}x${it.height}" }, view.request?.adString))
        // Attaching and clicking yields impression then click after the success entry, all tagged
        // BannerAdView.
        activity.setContentView(view)
        view.performClick()
        assertEquals(listOf("success 1.6 /6499/banner", "impression", "click").map { "$it BannerAdView" }, events)

        // A null ad unit leaves out ext.google and gives the placementId parse error; an empty one
        // gives the banner-specific empty-unit message, both through the auction listener.
        load("banner", "<div/>", AdFormat.BANNER, null)
        assertEquals(listOf("auction error: Load Google Ad creative: failed to parse original placementId"), events)
        load("banner", "<div/>", AdFormat.BANNER, "")
        assertEquals(listOf("auction error: Failed to load Google Banner Ad: Ad unit id is empty."), events)
    }

    @Test
    fun interstitial() {
        // A banner-type bid under an INTERSTITIAL request yields a GoogleInterstitialAd; show then
        // leads to impression and dismissed, hence the wait for three entries.
        load("banner", "<div/>", AdFormat.INTERSTITIAL)
        (loaded as GoogleAdapter.GoogleInterstitialAd).show(activity)
        until { events.size == 3 }
        assertEquals(listOf("success 1.6 /6499/banner", "impression", "dismissed").map { "$it GoogleInterstitialAd" },
            events)
    }

    @Test
    fun native() {
        // callToAction is absent from the adm, so it is expected as an empty string, with
        // mediaView a MediaView.
        load("native", """{"headline":"Fruit","body":"Fresh","advertiser":"Greens"}""", AdFormat.NATIVE)
        assertEquals(listOf("success 1.6 /6499/native GoogleNativeAd"), events)
        assertEquals(listOf("Fruit", "Fresh", "Greens", "", true), (loaded as GoogleAdapter.GoogleNativeAd)
            .run { listOf(title, body, advertiser, callToAction, mediaView is MediaView) })

        // A native bid whose adm says format banner becomes a BannerAdView sized from the request:
        // 728x90 when given, 300x250 when the size is null.
        for ((size, expected) in listOf(AdRequest.AdSize(728, 90) to "728x90", null to "300x250")) {
            load("native", """{"format":"banner"}""", AdFormat.NATIVE, size = size)
            assertEquals(listOf("success 1.6 /6499/native BannerAdView"), events)
            val view = (loaded as BannerAdView).adView as AdManagerAdView
            assertEquals(expected, view.adSizes!!.joinToString { "${it.width}x${it.height}" })
        }
        load("native", "{}", AdFormat.NATIVE, null)
        assertEquals(listOf("auction error: Load Google Ad creative: failed to parse original placementId"), events)
    }

    @Test
    fun prepareViewForInteraction() {
        load("native", """{"headline":"Fruit"}""", AdFormat.NATIVE)
        val native = loaded as GoogleAdapter.GoogleNativeAd
        // Four TextViews plus the ad's own media view, in the order they are added to appView.
        val assets = List(4) { TextView(activity) } + native.mediaView!!
        val appView = NativeAdView(activity).apply {
            advertiserView = assets[0]
            adTitleView = assets[1]
            adBodyView = assets[2]
            adCallToActionView = assets[3]
            assets.forEach(::addView)
        }
        activity.setContentView(appView)
        // Expected to put a Google NativeAdView at child 0 of appView, move all five assets into
        // it in order, and assign each to the matching Google slot.
        native.prepareViewForInteraction(appView)

        val google = appView.getChildAt(0) as GADNativeAdView
        // The Google view's children keep the order in which the assets were added: advertiser,
        // title, body, call to action, media.
        assertEquals(assets, List(google.childCount, google::getChildAt))
        assertEquals(assets, google.run { listOf(advertiserView, headlineView, bodyView, callToActionView, mediaView) })
        assertEquals("Fruit", google.nativeAd.headline)
        // Clicking the title view reaches the host as impression then click.
        assets[1].performClick()
        assertEquals(listOf("success 1.6 /6499/native", "impression", "click").map { "$it GoogleNativeAd" }, events)
    }

    /**
     * The empty response is asserted right after the call returns with no wait, so its error must
     * be reported synchronously.
     */
    @Test
    fun auctionErrors() {
        adapter.loadAdCreative(BidResponse("""{"seatbid":[]}"""), host, activity, AdRequest(AdFormat.BANNER), host,
            "msp-7", BidderInfo())
        assertEquals(listOf("auction error: Load Google Ad creative: No Winning bid returned"), events)
        // A video-type bid is rejected with the message shown, through the auction listener.
        load("video", "<VAST/>", AdFormat.BANNER)
        assertEquals(listOf("auction error: Load FB Ad creative: Unsupported Ad type: video"), events)
    }

    /**
     * Loads a banner, a native ad bound to a view, and an interstitial, then destroys; clicks on
     * both views, showing the interstitial and idling the looper must then log nothing.
     */
    @Test
    fun destroyAd() {
        load("banner", "<div/>", AdFormat.BANNER)
        val banner = (loaded as BannerAdView).adView
        load("native", "{}", AdFormat.NATIVE)
        val title = TextView(activity)
        val appView = NativeAdView(activity).apply { adTitleView = title; addView(title) }
        (loaded as GoogleAdapter.GoogleNativeAd).prepareViewForInteraction(appView)
        load("banner", "<div/>", AdFormat.INTERSTITIAL)

        adapter.destroyAd()
        events.clear()
        // The banner is added into appView so one setContentView attaches both views before the
        // clicks.
        activity.setContentView(appView.apply { addView(banner) })
        banner.performClick()
        title.performClick()
        (loaded as GoogleAdapter.GoogleInterstitialAd).show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), events)
    }
}
