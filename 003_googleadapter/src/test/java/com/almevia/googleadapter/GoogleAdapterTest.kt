/*
 * Covers the adapter's load call that reports the loaded ad or an auction failure to an
 * AuctionBidListener and the ad's later events to an AdListener. It also covers initialize
 * metadata, banner sizing, native assets and view binding, interstitial and rewarded shows, direct
 * loads without a bid response, destroyAd and the bid-token provider. One adapter serves the whole
 * test, and load clears events and ad and then waits for either to change. auction stores the ad
 * silently and records errors as "message / network", so events holds only AdListener events and
 * auction errors.
 */
package com.almevia.googleadapter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.MediaView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.sdk.ManagersResolver
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.android.gms.ads.nativead.NativeAdView as GoogleNativeAdView

@RunWith(RobolectricTestRunner::class)
class GoogleAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One adapter is shared by all loads in a test, so destroyAd in the last test acts on
     * everything loaded before it.
     */
    private val adapter = GoogleAdapter()
    private val events = mutableListOf<String>()
    private var ad: MSPAd? = null

    private val adListener = object : AdListener {
        // None of the assertions contain "loaded", so the tests expect the loaded ad to arrive
        // only through auction.onSuccess.
        override fun onAdLoaded(ad: MSPAd) { events += "loaded" }
        override fun onError(error: String) { events += error }
        override fun onAdImpression(ad: MSPAd?) { events += "impression" }
        override fun onAdClicked(ad: MSPAd?) { events += "click" }
        override fun onAdDismissed(ad: MSPAd?) { events += "dismissed" }
        // Records the reward from adInfo, for example "rewarded 5 coins" for an amount of 5 and a
        // type of coins.
        override fun onAdRewarded(ad: MSPAd?) { events += "rewarded ${ad?.adInfo?.get("ad_reward_amount")} ${ad?.adInfo?.get("ad_reward_type")}" }
    }

    private val auction = object : AuctionBidListener {
        override fun onSuccess(ad: MSPAd) { this@GoogleAdapterTest.ad = ad }
        // The network from loadInfo is appended, for example "Load Google Ad creative: No Winning
        // bid returned / google".
        override fun onError(error: String, loadInfo: Map<String, Any?>?) { events += "$error / ${loadInfo?.get("ad_network")}" }
    }

    private fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        // The events recorded so far are included, so a timeout shows what did arrive.
        fail("timed out, events: $events")
    }

    /**
     * The losing 0.5 bid has ad unit "/1/low" and no adm. The 2.5 winner's google object is
     * inserted as raw JSON: by default {"ad_unit_id":"/1/banner"} for type banner, "{}" gives no
     * ad unit id, and "null" gives JSON null.
     */
    private fun bid(type: String, adm: String = "<p/>", google: String = """{"ad_unit_id":"/1/$type"}""") = BidResponse(
        """{"seatbid":[{"bid":[{"price":0.5,"ext":{"prebid":{"type":"$type"},"google":{"ad_unit_id":"/1/low"}}},
        {"price":2.5,"adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"},"google":$google}}]}]}"""
    )

    /** Loads as the host does and waits for the ad or an error; returns the ad. */
    private fun load(request: AdRequest, bidResponse: BidResponse?, bidderInfo: BidderInfo = BidderInfo()): MSPAd? {
        ad = null
        events.clear()
        // The arguments are the bid response, the auction listener, the context, the request, the
        // ad listener, the placement and the bidder info. "msp-1" is the placement used for every
        // bid-based load.
        adapter.loadAdCreative(bidResponse, auction, activity, request, adListener, "msp-1", bidderInfo)
        until { ad != null || events.isNotEmpty() }
        return ad
    }

    /**
     * Only valid after a load that produced a BannerAdView.
     */
    private fun bannerView() = (ad as BannerAdView).adView as AdManagerAdView

    /**
     * Gives null when the load failed, otherwise the view's sizes as "WxH" strings in order.
     */
    private fun sizes(request: AdRequest) = load(request, bid("banner"))?.let { bannerView().adSizes!!.map { "${it.width}x${it.height}" } }

    @Test
    fun initializeReportsSuccessAndTheNetwork() {
        var result: List<Any>? = null
        adapter.initialize(InitializationParameters(), { network, status, message -> result = listOf(network, status, message) }, activity)
        until { result != null }
        assertEquals(listOf(AdNetwork.Google, AdapterInitStatus.SUCCESS, AdapterInitStatus.SUCCESS.message), result)
        // The reported version must be the Google Mobile Ads SDK version.
        assertEquals(MobileAds.getVersion(), adapter.getMetadata().version)
        assertEquals(AdNetwork.Google, adapter.adNetwork)
        assertEquals("google", adapter.getAdNetworkName())
    }

    @Test
    fun bannerLoadsTheWinningBidAndForwardsItsEvents() {
        load(AdRequest(AdFormat.BANNER, AdRequest.AdSize(320, 50)), bid("banner", "<div>ad</div>"))
        val view = bannerView()
        assertEquals("/1/banner", view.adUnitId)
        assertEquals("<div>ad</div>", view.request?.adString)
        // A 320x50 request must map to the standard AdSize.BANNER.
        assertEquals(listOf(AdSize.BANNER), view.adSizes!!.toList())
        assertEquals(2.5, ad!!.adInfo["price"])
        assertEquals("/1/banner", ad!!.adInfo["bidder_placement_id"])
        activity.setContentView(view)
        view.performClick()
        // The load itself adds no event, so the first entries are the impression and then the
        // click.
        assertEquals(listOf("impression", "click"), events)

        // A banner request with no size must fail through the auction listener, tagged with the
        // google network.
        load(AdRequest(AdFormat.BANNER), bid("banner"))
        assertEquals(listOf("Failed to load google banner ad: invalid ad size. / google"), events)
        // A google object without ad_unit_id counts as an empty unit, while a null google object
        // fails to parse.
        load(AdRequest(AdFormat.BANNER, AdRequest.AdSize(320, 50)), bid("banner", google = "{}"))
        assertEquals(listOf("Failed to load Google Banner Ad: Ad unit id is empty. / google"), events)
        load(AdRequest(AdFormat.BANNER, AdRequest.AdSize(320, 50)), bid("banner", google = "null"))
        assertEquals(listOf("Load Google Ad creative: failed to parse original placementId / google"), events)
    }

    @Test
    fun bannerSizesPutTheAdaptiveSizeFirst() {
        // With height 0 and anchored, the adaptive size is expected as 360x50 and listed before
        // the request's fixed 300x250.
        val anchored = AdRequest.AdaptiveBannerSize(360, 0, isAnchorAdaptiveBanner = true)
        assertEquals(listOf("360x50", "300x250"), sizes(AdRequest(AdFormat.BANNER, AdRequest.AdSize(300, 250), anchored)))
        // An inline size is expected exactly as given, -1x120, and listed before the fixed 320x60.
        val inline = AdRequest.AdaptiveBannerSize(-1, 120, isInlineAdaptiveBanner = true)
        assertEquals(listOf("-1x120", "320x60"), sizes(AdRequest(AdFormat.BANNER, AdRequest.AdSize(320, 60), inline)))
        // Screen height in dp, truncated; for example 800 px at density 2.0 gives 400. An inline
        // size of height 0 is expected to take this height, and since there is no fixed size it is
        // the only entry.
        val screen = activity.resources.displayMetrics.let { (it.heightPixels / it.density).toInt() }
        val inlineToScreen = AdRequest.AdaptiveBannerSize(300, 0, isInlineAdaptiveBanner = true)
        assertEquals(listOf("300x$screen"), sizes(AdRequest(AdFormat.BANNER, adaptiveBannerSize = inlineToScreen)))
        val badWidth = AdRequest.AdaptiveBannerSize(0, 50, isAnchorAdaptiveBanner = true)
        // A zero width on both the adaptive and the fixed size must make the load fail, so sizes
        // gives null.
        assertNull(sizes(AdRequest(AdFormat.BANNER, AdRequest.AdSize(0, 50), badWidth)))
    }

    @Test
    fun nativeBidGivesItsAssetsOrABanner() {
        // The image_scale_type custom parameter must reach the media view's imageScaleType.
        val request = AdRequest(AdFormat.NATIVE, customParams = mapOf("image_scale_type" to ImageView.ScaleType.CENTER_CROP))
        val native = load(request, bid("native", """{"headline":"H","body":"B","advertiser":"A","icon":"https://x/i.png"}"""))
            as GoogleAdapter.GoogleNativeAd
        // The adm gives no call to action, so callToAction is expected to be an empty string
        // rather than null.
        assertEquals(listOf("H", "B", "A", "", "https://x/i.png"),
            listOf(native.title, native.body, native.advertiser, native.callToAction, native.iconUrl))
        assertEquals(ImageView.ScaleType.CENTER_CROP, (native.mediaView as MediaView).imageScaleType)
        assertEquals("/1/native", native.adInfo["bidder_placement_id"])

        // A native bid whose adm says format banner loads as a banner view. It uses the request's
        // 320x100 size when given, and MEDIUM_RECTANGLE when not.
        load(AdRequest(AdFormat.NATIVE, AdRequest.AdSize(320, 100)), bid("native", """{"format":"banner"}"""))
        assertEquals(listOf(320 to 100), bannerView().adSizes!!.map { it.width to it.height })
        load(AdRequest(AdFormat.NATIVE), bid("native", """{"format":"banner"}"""))
        assertEquals(listOf(AdSize.MEDIUM_RECTANGLE), bannerView().adSizes!!.toList())
    }

    @Test
    fun preparedNativeViewIsBoundToTheLoadedAd() {
        // The google_ad_choices_placement value 3 is expected in the Google ad's options as
        // adChoicesPlacement.
        val request = AdRequest(AdFormat.NATIVE, customParams = mapOf("google_ad_choices_placement" to 3))
        val native = load(request, bid("native", """{"headline":"H"}""")) as GoogleAdapter.GoogleNativeAd
        val title = TextView(activity)
        val body = TextView(activity)
        val wrapper = NativeAdView(activity).apply {
            adTitleView = title
            adBodyView = body
            addView(title)
            addView(body)
        }
        // The test expects the wrapper to end up with one child, a Google NativeAdView that holds
        // title and body in order. Its headline, body and media views must be the title, the body
        // and native.mediaView.
        native.prepareViewForInteraction(wrapper)
        val google = wrapper.getChildAt(0) as GoogleNativeAdView
        assertEquals(1, wrapper.childCount)
        assertEquals(listOf(title, body), listOf(google.getChildAt(0), google.getChildAt(1)))
        assertEquals(listOf(title, body, native.mediaView), listOf(google.headlineView, google.bodyView, google.mediaView))
        assertEquals("H", google.nativeAd.headline)
        assertEquals(3, google.nativeAd.options.adChoicesPlacement)
        // The wrapper is attached before the click, and the expected events are the impression and
        // then the click.
        activity.setContentView(FrameLayout(activity).apply { addView(wrapper) })
        title.performClick()
        assertEquals(listOf("impression", "click"), events)
    }

    @Test
    fun interstitialShowForwardsImpressionAndDismissal() {
        // A banner-type bid is enough to load an interstitial.
        val interstitial = load(AdRequest(AdFormat.INTERSTITIAL), bid("banner")) as GoogleAdapter.GoogleInterstitialAd
        assertEquals(2.5, interstitial.adInfo["price"])
        interstitial.show(activity)
        // Waits for the dismissal, since the show reports the impression first.
        until { "dismissed" in events }
        assertEquals(listOf("impression", "dismissed"), events)
    }

    @Test
    fun rewardedShowForwardsTheReward() {
        // rewardAmount and rewardType in the adm are expected to surface in adInfo as
        // ad_reward_amount and ad_reward_type.
        val rewarded = load(AdRequest(AdFormat.REWARDED), bid("banner", """{"rewardAmount":5,"rewardType":"coins"}"""))
            as GoogleAdapter.GoogleRewardedAd
        rewarded.show(activity)
        until { "dismissed" in events }
        assertEquals(listOf("impression", "rewarded 5 coins", "dismissed"), events)
    }

    @Test
    fun directLoadUsesTheBidderPlacementOnTheMainThread() {
        // Every format is loaded with a null bid response, and each must take its price from
        // BidderInfo(1.5) and its placement from "/9/direct".
        for (format in listOf(AdFormat.BANNER, AdFormat.NATIVE, AdFormat.INTERSTITIAL, AdFormat.REWARDED)) {
            adapter.loadAdCreative(null, auction, activity, AdRequest(format, AdRequest.AdSize(320, 50)),
                adListener, "/9/direct", BidderInfo(1.5))
            // ad is cleared after the call returns, so a synchronous delivery would be lost and
            // the wait would time out; the ad must arrive only once the looper runs.
            ad = null
            assertTrue(events.isEmpty())
            until { ad != null }
            // The format name is in both lists so that a failed comparison names the format that
            // broke.
            assertEquals(listOf(format.name, 1.5, "/9/direct"), listOf(format.name, ad!!.adInfo["price"], ad!!.adInfo["bidder_placement_id"]))
        }
        // A default BidderInfo gives a price of 0.0.
        assertEquals(0.0, load(AdRequest(AdFormat.INTERSTITIAL), null)!!.adInfo["price"])
        // MULTI_FORMAT has no direct load and must fail through the auction listener.
        load(AdRequest(AdFormat.MULTI_FORMAT), null)
        assertEquals(listOf("Failed to load Google Ad: Unsupported Ad Format: MULTI_FORMAT / google"), events)
    }

    @Test
    fun auctionErrorsReachTheAuctionListener() {
        load(AdRequest(AdFormat.BANNER), BidResponse("""{"seatbid":[]}"""))
        assertEquals(listOf("Load Google Ad creative: No Winning bid returned / google"), events)
        load(AdRequest(AdFormat.BANNER), bid("video"))
        // A video winner must be rejected with this exact message.
        assertEquals(listOf("Load FB Ad creative: Unsupported Ad type: video / google"), events)
    }

    @Test
    fun destroyAdStopsEveryLoadedAd() {
        // A banner, an interstitial and a bound native ad are loaded on one adapter before
        // destroyAd.
        load(AdRequest(AdFormat.BANNER, AdRequest.AdSize(320, 50)), bid("banner"))
        val view = bannerView()
        val interstitial = load(AdRequest(AdFormat.INTERSTITIAL), bid("banner")) as GoogleAdapter.GoogleInterstitialAd
        val native = load(AdRequest(AdFormat.NATIVE), bid("native", "{}")) as GoogleAdapter.GoogleNativeAd
        val title = TextView(activity)
        val wrapper = NativeAdView(activity).apply { adTitleView = title; addView(title) }
        native.prepareViewForInteraction(wrapper)
        adapter.destroyAd()
        // The views are attached only after destroyAd, so neither click and no show may add an
        // event.
        activity.setContentView(FrameLayout(activity).apply { addView(view); addView(wrapper) })
        view.performClick()
        title.performClick()
        interstitial.show(activity)
        // until { true } idles the looper once and returns.
        until { true }
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun bidTokenCarriesTheRequest() {
        ManagersResolver.getInstance().prepare(activity.applicationContext)
        var failed: String? = null
        // Before initialize, the provider is expected to answer with an empty string.
        GoogleBidTokenProvider().fetch(AdRequest(AdFormat.BANNER)) { failed = it }
        until { failed != null }
        assertEquals("", failed)
        var ready = false
        adapter.initialize(InitializationParameters(), { _, _, _ -> ready = true }, activity)
        until { ready }
        // Every token callback must run on the main looper.
        fun token(request: AdRequest): JSONObject {
            var query: String? = null
            GoogleBidTokenProvider().fetch(request) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                query = it
            }
            until { query != null }
            return JSONObject(query!!)
        }
        // The multi-content list mixes a string with the number 7, and only the string is expected
        // in neighboring_content_urls.
        val urls = mapOf("google_ads_multi_content_urls" to listOf("https://a", 7), "google_ad_content_url" to "https://c")
        val anchored = token(AdRequest(AdFormat.BANNER, null, AdRequest.AdaptiveBannerSize(360, 50, isAnchorAdaptiveBanner = true), urls))
        val extras = anchored.getJSONObject("extras")
        // An anchored request must carry the adaptive keys and no inlined keys.
        assertEquals(listOf("requester_type_8", 360, 50, false), listOf(extras["query_info_type"],
            extras["adaptive_banner_w"], extras["adaptive_banner_h"], extras.has("inlined_adaptive_banner_w")))
        // org.json escapes "/" as "\/" when it writes a string, hence the expected text.
        assertEquals("""["https:\/\/a"]""", anchored.getJSONArray("neighboring_content_urls").toString())
        assertEquals("https://c", anchored.getString("content_url"))
        val inline = token(AdRequest(AdFormat.BANNER, null, AdRequest.AdaptiveBannerSize(300, 90, isInlineAdaptiveBanner = true)))
        assertEquals(300, inline.getJSONObject("extras").getInt("inlined_adaptive_banner_w"))
        assertEquals(90, inline.getJSONObject("extras").getInt("inlined_adaptive_banner_h"))

        // MULTI_FORMAT maps to NATIVE by default and to BANNER when google_multi_format_enabled is
        // false.
        val formats = listOf(AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.NATIVE, AdFormat.MULTI_FORMAT)
            .map { token(AdRequest(it)).getString("format") }
        assertEquals(listOf("BANNER", "INTERSTITIAL", "REWARDED", "NATIVE", "NATIVE"), formats)
        val multiOff = AdRequest(AdFormat.MULTI_FORMAT, customParams = mapOf("google_multi_format_enabled" to false))
        assertEquals("BANNER", token(multiOff).getString("format"))
    }
}
