/*
 * Robolectric tests that drive GoogleAdapter and GoogleQueryInfoFetcherImp on a real Activity and
 * check what reaches a recording AdListener and a MesTracker. Each test starts adapter work, then
 * calls until, which idles the main looper so posted callbacks can run, and asserts on the shared
 * events list once a callback has arrived. The banner and destroy tests call initialize before
 * loading, the error test never does, and the fetch test reads the query info both before and
 * after initialize.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.sdk.ManagersResolver
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class GoogleAdapterTest {

    /**
     * setup() takes the Activity through create, start and resume, so it can serve as the load
     * Context and as a window for ad views.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Callbacks append one entry each in arrival order, so a test can compare the whole list
     * against an exact expected sequence.
     */
    private val events = mutableListOf<String>()
    /**
     * Besides logging, keeps the ad passed to onAdLoaded so tests can read its adInfo and adView.
     */
    private val listener = object : AdListener {
        var ad: MSPAd? = null
        override fun onAdLoaded(ad: MSPAd) { this.ad = ad; events += "loaded" }
        override fun onError(error: String) { events += "error: $error" }
        override fun onAdImpression(ad: MSPAd?) { events += "impression" }
        override fun onAdClicked(ad: MSPAd?) { events += "clicked" }
        override fun onAdDismissed(ad: MSPAd?) { events += "dismissed" }
        override fun onAdRewarded(ad: MSPAd?) { events += "rewarded" }
    }

    /**
     * Polls up to 500 times, idling the main looper before each check and sleeping 10 ms after a
     * miss, which gives roughly five seconds; it fails the test if ready never turns true.
     */
    private fun until(ready: () -> Boolean) {
        repeat(500) {
            // idle runs every task already queued on Robolectric's paused main looper; without it,
            // callbacks posted to the main thread would never fire.
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Two bids; the winner carries this ext. */
    private fun bids(ext: String = """"google":{"ad_unit_id":"/6499/top"}""") = BidResponse(
        """{"seatbid":[{"bid":[{"price":0.5,"adm":"low"},{"price":1.5,"adm":"<div>ad</div>","ext":{$ext}}]}]}"""
    )

    /**
     * The completion callback must report Google, SUCCESS and the fixed message, in that order.
     */
    @Test
    fun initializeCompletesWithGoogleSuccess() {
        var completed: List<Any>? = null
        GoogleAdapter().initialize(InitializationParameters(), { n, s, m -> completed = listOf(n, s, m) }, activity)
        until { completed != null }
        assertEquals(listOf(AdNetwork.Google, AdapterInitStatus.SUCCESS, "Adapter initialized."), completed)
    }

    /**
     * The 1.5 bid beats the 0.5 one, so its ext and adm are what the assertions trace: price 1.5,
     * ad unit /6499/top, and the adm as the request's adString.
     */
    @Test
    fun bannerLoadsTracksItsImpressionAndForwardsAClick() {
        val tracker = MesTracker.obtain("https://mes.example.com/banner")
        val adapter = GoogleAdapter().apply { initialize(InitializationParameters(), { _, _, _ -> }, activity) }
        adapter.loadAdCreative(bids(), listener, activity, AdRequest(AdFormat.BANNER))
        until { events.isNotEmpty() }
        val ad = listener.ad as BannerAdView
        // Only the type of ad_loaded_at is checked, not its value.
        assertEquals(listOf(1.5, "/6499/top", true),
            listOf(ad.adInfo["price"], ad.adInfo["bidder_placement_id"], ad.adInfo["ad_loaded_at"] is Long))
        val view = ad.adView as AdManagerAdView
        // The request carries no size, yet the view must hold exactly one size, 320x50.
        assertEquals(listOf("/6499/top", listOf(320 to 50), "<div>ad</div>"),
            listOf(view.adUnitId, view.adSizes!!.map { it.width to it.height }, view.request?.adString))

        // Attaching the view precedes the click; events expects no impression callback here, while
        // the tracker must hold one ad_impression entry.
        activity.setContentView(view)
        view.performClick()
        assertEquals(listOf("loaded", "clicked"), events)
        // A tracker entry maps event, ad_format, bid and ad, where bid is a Bid with the winning
        // price and ad is the same instance given to onAdLoaded.
        assertEquals(listOf("ad_impression", AdFormat.BANNER, 1.5, ad),
            with(tracker.events.single()) { listOf(get("event"), get("ad_format"), (get("bid") as Bid).price, get("ad")) })
    }

    /**
     * The adapter is never initialized here; every bad input must yield exactly one onError and no
     * other callback.
     */
    @Test
    fun eachLoadErrorIsOneOnError() {
        val adapter = GoogleAdapter()
        // Clears the log, loads, waits for the first callback and demands that the log holds only
        // the given error.
        fun check(error: String, bidResponse: Any, context: Any = activity) {
            events.clear()
            adapter.loadAdCreative(bidResponse, listener, context, AdRequest(AdFormat.BANNER))
            until { events.isNotEmpty() }
            assertEquals(listOf("error: $error"), events)
        }
        val missing = "Failed to load Google Ad: bidResponse or context is missing"
        // A raw String is not a BidResponse, and it yields the same message as a context that is
        // not a Context.
        check(missing, """{"seatbid":[]}""")
        check(missing, bids(), "no context")
        // An empty seatbid array leaves no winning bid.
        check("Load Google Ad creative: No Winning bid returned", BidResponse("""{"seatbid":[]}"""))
        // The winning bid has an ext object but no google key.
        check("Load Google Ad creative: failed to parse original placementId", bids(""""other":{}"""))
        // ad_unit_id is present but empty.
        check("Failed to load Google Ad: Ad unit id is empty.", bids(""""google":{"ad_unit_id":""}"""))
    }

    /**
     * destroyAd is called twice; the second call must not throw, and afterwards a click yields no
     * callback and the tracker records nothing, not even an impression.
     */
    @Test
    fun destroyAdStopsTheBannerAndASecondCallDoesNothing() {
        val tracker = MesTracker.obtain("https://mes.example.com/destroy")
        val adapter = GoogleAdapter().apply { initialize(InitializationParameters(), { _, _, _ -> }, activity) }
        adapter.loadAdCreative(bids(), listener, activity, AdRequest(AdFormat.BANNER))
        until { events.isNotEmpty() }
        adapter.destroyAd()
        adapter.destroyAd()
        val view = (listener.ad as BannerAdView).adView
        activity.setContentView(view)
        view.performClick()
        assertEquals(listOf("loaded"), events)
        assertEquals(emptyList<Any>(), tracker.events)
    }

    /**
     * Before initialize, fetch must hand its callback an empty string; after initialize, it must
     * hand over a JSON query on the main looper.
     */
    @Test
    fun fetchPostsTheBannerQueryWithAdaptiveKeysOnMainThread() {
        // The Prebid ManagersResolver is prepared with the application context before any fetch.
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        var failed: String? = null
        GoogleQueryInfoFetcherImp().fetch({ failed = it }, AdRequest(AdFormat.BANNER))
        until { failed != null }
        assertEquals("", failed)
        var ready = false
        GoogleAdapter().initialize(InitializationParameters(), { _, _, _ -> ready = true }, activity)
        until { ready }
        // Passes anchor and its negation as the last two AdaptiveBannerSize arguments, asserts the
        // callback runs on the main looper, and returns the query's extras object as a map.
        fun extras(w: Int, h: Int, anchor: Boolean): Map<String, Any> {
            var query: JSONObject? = null
            GoogleQueryInfoFetcherImp().fetch({
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                query = JSONObject(it)
            }, AdRequest(AdFormat.BANNER, adaptiveBannerSize = AdRequest.AdaptiveBannerSize(w, h, anchor, !anchor)))
            until { query != null }
            assertEquals("BANNER", query!!.getString("format"))
            return query!!.getJSONObject("extras").let { e -> e.keys().asSequence().associateWith { e.get(it) } }
        }
        // Both cases expect this requester entry; an anchor request adds adaptive_banner_w/h, a
        // non-anchor one inlined_adaptive_banner_w/h, each holding the requested width and height.
        val type = "query_info_type" to "requester_type_8"
        assertEquals(mapOf(type, "adaptive_banner_w" to 360, "adaptive_banner_h" to 50),
            extras(360, 50, anchor = true))
        assertEquals(mapOf(type, "inlined_adaptive_banner_w" to 300, "inlined_adaptive_banner_h" to 600),
            extras(300, 600, anchor = false))
    }
}
