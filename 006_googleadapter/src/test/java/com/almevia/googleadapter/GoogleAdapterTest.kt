/*
 * Tests GoogleAdapter with a MES tracker host given through InitializationParameters: start
 * initializes the adapter with a host URL unique to the test instance and clears the log, then
 * each test loads ads and compares both the recorder's events and the tracker's events, read
 * through tracked. The recorder is both AuctionBidListener and AdListener; load errors are
 * expected on the one-argument AdListener.onError rather than on the auction error method. load
 * waits for any new entry, so the log accumulates across loads within a test.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.android.gms.ads.nativead.NativeAdView as GoogleNativeAdView

@RunWith(RobolectricTestRunner::class)
class GoogleAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screen = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * nanoTime gives each test instance a different host URL, which start passes to initialize and
     * tracked reads back through MesTracker.obtain.
     */
    private val host = "https://mes${System.nanoTime()}.test"
    private val adapter = GoogleAdapter()
    private val events = mutableListOf<String>()
    /**
     * Set by onSuccess and reset by load, so load returns null when a load ends in an error.
     */
    private var ad: MSPAd? = null

    /** The host's listeners; a loaded ad as its type, price, unit and whether ad_loaded_at is a time. */
    private val recorder = object : AdListener, AuctionBidListener {
        // Logs type, price, placement and whether ad_loaded_at is a Long, e.g. "BannerAdView 1.6
        // /1/banner true".
        override fun onSuccess(ad: MSPAd) {
            this@GoogleAdapterTest.ad = ad
            val info = ad.adInfo
            events += "${ad.javaClass.simpleName} ${info["price"]} ${info["bidder_placement_id"]} ${info["ad_loaded_at"] is Long}"
        }
        override fun onError(error: String, loadInfo: Map<String, Any?>?) { events += "auction: $error" }
        override fun onError(error: String) { events += error }
        override fun onAdLoaded(ad: MSPAd) { events += "loaded" }
        override fun onAdImpression(ad: MSPAd?) { events += "impression" }
        override fun onAdClicked(ad: MSPAd?) { events += "click" }
        override fun onAdDismissed(ad: MSPAd?) { events += "dismissed" }
        // Rewards are not logged.
        override fun onAdRewarded(ad: MSPAd?) = Unit
    }

    /** The tracker's events: their values, a bid as its price, an ad as its type. */
    private val tracked get() = MesTracker.obtain(host).events.map { event ->
        event.values.joinToString(" ") { "${(it as? Bid)?.price ?: (it as? MSPAd)?.javaClass?.simpleName ?: it}" }
    }

    /**
     * Fails with the log when the condition never holds within roughly five seconds.
     */
    private fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out: $events")
    }

    /** Two bids; the one at 1.6 wins. google: its ext.google. */
    private fun bids(type: String, adm: String = "<p/>", google: String? = """{"ad_unit_id":"/1/$type"}""") = BidResponse(
        """{"seatbid":[{"bid":[{"price":0.5,"adm":"<low/>"},
        {"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}${google?.let { ",\"google\":$it" } ?: ""}}}]}]}"""
    )

    /**
     * Waits for the log to grow past its old size rather than for any entry, so earlier entries
     * stay in place for the final comparison.
     */
    private fun load(bidResponse: Any, format: AdFormat = AdFormat.BANNER, size: AdRequest.AdSize? = null): MSPAd? {
        val before = events.size
        ad = null
        // Six arguments here, with no BidderInfo.
        adapter.loadAdCreative(bidResponse, recorder, activity, AdRequest(format, size), recorder, "msp-1")
        until { events.size > before }
        return ad
    }

    /**
     * Waits for the init entry; start clears it afterwards.
     */
    private fun initialize(mesHostUrl: String) {
        adapter.initialize(InitializationParameters(mesHostUrl), { n, s, m -> events += "init $n $s $m" }, activity)
        until { events.isNotEmpty() }
    }

    @Before
    fun start() {
        initialize(host)
        events.clear()
    }

    /**
     * Reinitializing with an empty host still delivers the load and an impression once the view is
     * attached, but neither the per-test host nor the empty host has any tracked events.
     */
    @Test
    fun initializeReportsSuccessAndAnEmptyHostTracksNothing() {
        initialize("")
        screen.addView((load(bids("banner")) as BannerAdView).adView)
        assertEquals(listOf("init Google SUCCESS Adapter initialized.", "BannerAdView 1.6 /1/banner true", "impression"), events)
        assertEquals(emptyList<Any>(), tracked + MesTracker.obtain("").events)
    }

    @Test
    fun bannerBidGivesA320x50ViewOfItsUnitAndTracksTheImpression() {
        // The request asks for 300x250, but the single size on the view must be 320x50.
        val view = (load(bids("banner"), size = AdRequest.AdSize(300, 250)) as BannerAdView).adView as AdManagerAdView
        val size = view.adSizes!!.single().let { "${it.width}x${it.height}" }
        assertEquals(listOf("/1/banner", "320x50", "<p/>"), listOf(view.adUnitId, size, view.request?.adString))
        screen.addView(view)
        view.performClick()
        assertEquals(listOf("BannerAdView 1.6 /1/banner true", "impression", "click"), events)
        // A tracked line reads event, format, bid price and ad type, e.g. "ad_impression BANNER
        // 1.6 BannerAdView".
        assertEquals(listOf("ad_impression BANNER 1.6 BannerAdView"), tracked)
    }

    @Test
    fun interstitialRequestGivesAnInterstitialWhoseShowIsTracked() {
        (load(bids("banner"), AdFormat.INTERSTITIAL) as InterstitialAd).show(activity)
        // show yields the success entry then impression; no dismissal is awaited.
        until { events.size == 2 }
        assertEquals(listOf("GoogleInterstitialAd 1.6 /1/banner true", "impression"), events)
        assertEquals(listOf("ad_impression INTERSTITIAL 1.6 GoogleInterstitialAd"), tracked)
    }

    @Test
    fun nativeBidGivesANativeAdOrABannerIfItsCreativeIsOne() {
        // advertiser is absent from the adm, so it is expected as an empty string.
        val native = load(bids("native", """{"headline":"H","body":"B","callToAction":"C"}"""), AdFormat.NATIVE) as NativeAd
        assertEquals(listOf("H", "B", "", "C", "MediaView"),
            with(native) { listOf(title, body, advertiser, callToAction, mediaView?.javaClass?.simpleName) })
        // A native bid whose creative has format banner yields a banner sized 320x100 as
        // requested, or 300x250 when no size is given.
        val sizes = listOf(AdRequest.AdSize(320, 100), null).map { size ->
            val banner = load(bids("native", """{"format":"banner"}"""), AdFormat.NATIVE, size) as BannerAdView
            (banner.adView as AdManagerAdView).adSizes!!.single().let { "${it.width}x${it.height}" }
        }
        assertEquals(listOf("320x100", "300x250"), sizes)
        assertEquals(listOf("GoogleNativeAd", "BannerAdView", "BannerAdView").map { "$it 1.6 /1/native true" }, events)
        // A native bid without ext.google yields the placementId parse error as the latest entry.
        load(bids("native", google = null), AdFormat.NATIVE)
        assertEquals("Load Google Ad creative: failed to parse original placementId", events.last())
    }

    @Test
    fun hideAndReportAreTrackedOnceAnAdLoaded() {
        // Before any load, hide and report produce no tracker entries.
        adapter.sendHideAdEvent("early")
        adapter.sendReportAdEvent("early", null)
        assertEquals(emptyList<String>(), tracked)
        load(bids("banner"))
        // After a load they are tracked with the loaded ad's format, price and type, then the
        // reason and, for report, the extra text.
        adapter.sendHideAdEvent("not interested")
        adapter.sendReportAdEvent("misleading", "a free gift")
        assertEquals(listOf("ad_hide BANNER 1.6 BannerAdView not interested",
            "ad_report BANNER 1.6 BannerAdView misleading a free gift"), tracked)
    }

    @Test
    fun loadErrorsReachTheAdListener() {
        // Six loads, one error entry each: a String instead of a BidResponse, a response with no
        // bids, a video bid, no ext.google, and an empty ad unit for banner and for native.
        load("""{"seatbid":[]}""")
        load(BidResponse("{}"))
        load(bids("video"))
        load(bids("banner", google = null))
        load(bids("banner", google = """{"ad_unit_id":""}"""))
        load(bids("native", google = """{"ad_unit_id":""}"""), AdFormat.NATIVE)
        assertEquals(listOf(
            "Failed to load Google Ad: bidResponse or context is missing",
            "Load Google Ad creative: No Winning bid returned",
            "Load FB Ad creative: Unsupported Ad type: video",
            "Load Google Ad creative: failed to parse original placementId",
            "Failed to load Google Banner Ad: Ad unit id is empty.",
            "Failed to load Google native Ad: Ad unit id is empty.",
        ), events)
    }

    @Test
    fun prepareViewForInteractionBindsTheViewsInAGoogleView() {
        val native = load(bids("native"), AdFormat.NATIVE) as NativeAd
        val title = TextView(activity)
        // A host view with only a title view and the media view, so the other Google slots stay
        // empty.
        val view = NativeAdView(activity).apply { adTitleView = title; addView(title); addView(native.mediaView) }
        screen.addView(view)
        native.prepareViewForInteraction(view)
        // Binding places a Google NativeAdView at child 0 that takes over both children in order.
        val google = view.getChildAt(0) as GoogleNativeAdView
        assertEquals(listOf(title, native.mediaView), (0 until google.childCount).map(google::getChildAt))
        // bodyView stays null because no body view was set on the host view.
        assertEquals(listOf(title, native.mediaView, null), listOf(google.headlineView, google.mediaView, google.bodyView))
        title.performClick()
        // drop(1) skips the load's success entry, leaving the impression and click from the title.
        assertEquals(listOf("impression", "click"), events.drop(1))
        assertEquals(listOf("ad_impression NATIVE 1.6 GoogleNativeAd"), tracked)
    }

    @Test
    fun destroyAdStopsEveryAd() {
        // A banner, an interstitial and a native ad bound to a view, all from the same adapter.
        val banner = load(bids("banner")) as BannerAdView
        val interstitial = load(bids("banner"), AdFormat.INTERSTITIAL) as InterstitialAd
        val native = load(bids("native"), AdFormat.NATIVE) as NativeAd
        val title = TextView(activity)
        val nativeView = NativeAdView(activity).apply { adTitleView = title; addView(title) }
        native.prepareViewForInteraction(nativeView)
        events.clear()
        adapter.destroyAd()
        listOf(banner.adView, nativeView).forEach(screen::addView)
        banner.adView.performClick()
        title.performClick()
        interstitial.show(activity)
        // Runs anything that show posted, so a late callback would appear in the log.
        shadowOf(Looper.getMainLooper()).idle()
        // Both the recorder's log and the tracker must stay empty after destroyAd.
        assertEquals(emptyList<String>(), events + tracked)
    }
}
