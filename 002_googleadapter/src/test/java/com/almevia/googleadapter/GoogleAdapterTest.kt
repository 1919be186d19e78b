/*
 * Checks, under Robolectric, that the adapter initializes, loads banner and interstitial creatives
 * from the winning bid, reports load failures to the AdListener, goes silent after destroyAd, and
 * that the query-info fetcher builds its JSON query. The adapter answers asynchronously, so each
 * test drives the main looper through until, which idles the looper and polls a condition. The
 * shared listener appends one string per callback to events and keeps the last loaded ad in ad, so
 * most assertions compare the whole ordered event list. bids builds a two-bid response, and the
 * tests treat its higher-priced bid as the winner.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdRequest.AdaptiveBannerSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPAd
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.sdk.ManagersResolver
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleAdapterTest {

    /**
     * JUnit makes a new instance for each test method, so the activity, events and ad start fresh
     * in every test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * idle() runs every task already posted to the main looper, which is where the tests expect
     * the adapter's callbacks to run.
     */
    private val main = shadowOf(Looper.getMainLooper())
    private val banner = AdRequest(AdFormat.BANNER)
    private val interstitial = AdRequest(AdFormat.INTERSTITIAL)
    private val events = mutableListOf<String>()
    private var ad: MSPAd? = null

    /** Records AdListener events; [ad] is the last loaded. */
    private val listener = object : AdListener {
        // The ad is stored before the event is recorded, so a test that waits for events to be
        // non-empty can read ad straight away.
        override fun onAdLoaded(ad: MSPAd) {
            this@GoogleAdapterTest.ad = ad
            // The simple class name lets assertions tell a BannerAdView from a
            // GoogleInterstitialAd.
            events += "loaded ${ad.javaClass.simpleName}"
        }
        override fun onError(error: String) { events += "error $error" }
        override fun onAdImpression(ad: MSPAd?) { events += "impression" }
        override fun onAdClicked(ad: MSPAd?) { events += "clicked" }
        override fun onAdDismissed(ad: MSPAd?) { events += "dismissed" }
        override fun onAdRewarded(ad: MSPAd?) { events += "rewarded" }
    }

    /**
     * Each of the at most 500 rounds idles the looper and then checks the condition, with a 10 ms
     * sleep between rounds, so work posted to the main thread from other threads gets run. The
     * test fails after about five seconds of sleeping.
     */
    private fun until(ready: () -> Boolean) {
        repeat(500) {
            main.idle()
            if (ready()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** A 0.8 bid and the 1.6 winner: [adm], ext.google.ad_unit_id [unit] (no ext.google if null). */
    private fun bids(type: String = "banner", adm: String = "<b>ad</b>", unit: String? = "/1/top"): BidResponse {
        // A non-null unit adds a google object beside prebid in ext, for example
        // ,"google":{"ad_unit_id":"/1/top"}. Null adds nothing, and an empty string gives an empty
        // ad_unit_id.
        val google = unit?.let { ""","google":{"ad_unit_id":"$it"}""" }.orEmpty()
        // JSONObject.quote escapes adm into a valid JSON string, so HTML and the empty string can
        // both be passed.
        val winner = """{"price":1.6,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}$google}}"""
        // The 0.8 bid has no adm or ext, so only the 1.6 bid carries a creative and an ad unit.
        return BidResponse("""{"seatbid":[{"bid":[{"price":0.8},$winner]}]}""")
    }

    @Test
    fun initializeReportsSuccess() {
        GoogleAdapter().initialize(InitializationParameters(), { network, status, message ->
            events += "$network $status $message"
        }, activity)
        until { events.isNotEmpty() }
        // The callback's network, status and message are joined with spaces, so one initialize
        // must give exactly this one line.
        assertEquals(listOf("Google SUCCESS Adapter initialized."), events)
    }

    @Test
    fun bannerLoadsTracksAndForwards() {
        // The tracker is obtained before the load, so the banner's impression is expected to be
        // recorded in it.
        val tracker = MesTracker.obtain("https://mes.example.com/banner")
        val adapter = GoogleAdapter()
        var ready = false
        adapter.initialize(InitializationParameters(), { _, _, _ -> ready = true }, activity)
        until { ready }
        val response = bids()
        adapter.loadAdCreative(response, listener, activity, banner)
        until { events.isNotEmpty() }
        val loaded = ad as BannerAdView
        val view = loaded.adView as AdManagerAdView
        assertEquals("/1/top", view.adUnitId)
        // The request gives no size, yet the test expects a single 320x50 size.
        assertEquals(listOf("320x50"), view.adSizes!!.map { "${it.width}x${it.height}" })
        assertEquals("<b>ad</b>", view.request?.adString)
        // ad_loaded_at varies from run to run, so it is removed before comparing and only its type
        // is checked below.
        assertEquals(mapOf("price" to 1.6, "bidder_placement_id" to "/1/top"), loaded.adInfo - "ad_loaded_at")
        assertTrue(loaded.adInfo["ad_loaded_at"] is Long)

        // The test expects the impression once the view is shown, then the click, after the loaded
        // event.
        activity.setContentView(view)
        view.performClick()
        assertEquals(listOf("loaded BannerAdView", "impression", "clicked"), events)
        // The tracked impression must carry the response's winning bid and the very ad object that
        // was loaded.
        val impression = mapOf("event" to "ad_impression", "ad_format" to AdFormat.BANNER,
            "bid" to response.winningBid, "ad" to loaded)
        assertEquals(listOf(impression), tracker.events)

        // A second load with an empty adm brings the event count to four, and the new view must
        // have no ad string.
        adapter.loadAdCreative(bids(adm = ""), listener, activity, banner)
        until { events.size == 4 }
        assertNull(((ad as BannerAdView).adView as AdManagerAdView).request?.adString)
    }

    @Test
    fun interstitialForwardsItsImpression() {
        // No initialize call is made here, so the test expects the interstitial to load without
        // it.
        GoogleAdapter().loadAdCreative(bids(), listener, activity, interstitial)
        until { events.isNotEmpty() }
        val loaded = ad as InterstitialAd
        assertEquals(mapOf("price" to 1.6, "bidder_placement_id" to "/1/top"), loaded.adInfo - "ad_loaded_at")
        assertTrue(loaded.adInfo["ad_loaded_at"] is Long)

        loaded.show(activity)
        until { events.size == 2 }
        assertEquals(listOf("loaded GoogleInterstitialAd", "impression"), events)
    }

    @Test
    fun loadErrorsReachTheAdListener() {
        val adapter = GoogleAdapter()
        val missing = "Failed to load Google Ad: bidResponse or context is missing"
        val noUnit = "Load Google Ad creative: failed to parse original placementId"
        // Each case pairs a bid response, context and request with the one error it must produce.
        // The String "{}" is not a BidResponse and "context" is not a Context, and both give the
        // "missing" message. One adapter is reused, and events is cleared before each case.
        listOf(
            Triple("{}", activity, banner) to missing,
            Triple(bids(), "context", banner) to missing,
            Triple(BidResponse("{}"), activity, banner) to "Load Google Ad creative: No Winning bid returned",
            Triple(bids(type = "video"), activity, banner) to "Load FB Ad creative: Unsupported Ad type: video",
            Triple(bids(unit = null), activity, banner) to noUnit,
            Triple(bids(unit = null), activity, interstitial) to noUnit,
            Triple(bids(unit = ""), activity, banner) to "Failed to load Google Banner Ad: Ad unit id is empty.",
            Triple(bids(unit = ""), activity, interstitial)
                to "Failed to load Google interstitial Ad: Ad unit id is empty.",
        ).forEach { (call, error) ->
            events.clear()
            adapter.loadAdCreative(call.first, listener, call.second, call.third)
            until { events.isNotEmpty() }
            assertEquals(listOf("error $error"), events)
        }
        // After only failed loads, the adapter must hold no ad.
        assertNull(adapter.mspAd)
    }

    @Test
    fun destroyAdStopsEvents() {
        val adapter = GoogleAdapter()
        adapter.loadAdCreative(bids(), listener, activity, banner)
        // The banner view is kept so that it can be clicked after destroyAd, once the adapter has
        // moved on to the interstitial.
        until { events.size == 1 }
        val view = (ad as BannerAdView).adView
        adapter.loadAdCreative(bids(), listener, activity, interstitial)
        until { events.size == 2 }

        // Both ads are loaded before destroyAd, so the banner click and the interstitial show
        // afterwards must add no event to the two loaded ones.
        adapter.destroyAd()
        activity.setContentView(view)
        view.performClick()
        (ad as InterstitialAd).show(activity)
        // A single idle is enough here because nothing is expected to happen.
        main.idle()
        assertEquals(listOf("loaded BannerAdView", "loaded GoogleInterstitialAd"), events)
    }

    @Test
    fun fetchGivesTheQuery() {
        // ManagersResolver is prepared with the application context before any fetch.
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        var failed: String? = null
        // Before initialize, the fetch is expected to answer with an empty string.
        GoogleQueryInfoFetcherImp().fetch({ failed = it }, banner)
        until { failed != null }
        assertEquals("", failed)
        var ready = false
        GoogleAdapter().initialize(InitializationParameters(), { _, _, _ -> ready = true }, activity)
        until { ready }
        val type = "query_info_type=requester_type_8"
        // An anchored size gives adaptive_banner_* extras and an inline size gives
        // inlined_adaptive_banner_* extras. A plain size on a NATIVE request gives format BANNER
        // and no size extras.
        mapOf(
            AdRequest(AdFormat.BANNER, null, AdaptiveBannerSize(360, 50, isAnchorAdaptiveBanner = true))
                to "BANNER adaptive_banner_h=50, adaptive_banner_w=360, $type",
            AdRequest(AdFormat.INTERSTITIAL, null, AdaptiveBannerSize(300, 250, isInlineAdaptiveBanner = true))
                to "INTERSTITIAL inlined_adaptive_banner_h=250, inlined_adaptive_banner_w=300, $type",
            AdRequest(AdFormat.NATIVE, null, AdaptiveBannerSize(320, 50)) to "BANNER $type",
        ).forEach { (request, expected) ->
            var answer: String? = null
            var thread: Thread? = null
            // The answering thread is captured to check that the callback runs on the main
            // looper's thread.
            GoogleQueryInfoFetcherImp().fetch({ answer = it; thread = Thread.currentThread() }, request)
            until { answer != null }
            assertSame(Looper.getMainLooper().thread, thread)
            val query = JSONObject(answer!!)
            val extras = query.getJSONObject("extras")
            // Keys are sorted and joined with ", ", for example "adaptive_banner_h=50,
            // adaptive_banner_w=360, query_info_type=requester_type_8".
            val keys = extras.keys().asSequence().sorted().joinToString { "$it=${extras.get(it)}" }
            assertEquals(expected, "${query.getString("format")} $keys")
        }
    }
}
