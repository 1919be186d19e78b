// Stand-in for the maker's event tracker (a plain stand-in of its event service, not its code): it
// keeps and logs the events it is given, in order, and sends nothing.
package com.almevia.mes.android

import android.util.Log
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import org.prebid.mobile.rendering.bidding.data.bid.Bid

class MesTracker private constructor(val hostUrl: String) {

    private val recorded = mutableListOf<Map<String, Any?>>()

    /** Each event: its name under "event", then its fields. */
    val events: List<Map<String, Any?>>
        get() = recorded.toList()

    fun track(event: String, vararg fields: Pair<String, Any?>) {
        val record = mapOf("event" to event, *fields)
        recorded += record
        Log.i("MesTracker", "$hostUrl <- $record")
    }

    companion object {
        private val trackers = mutableMapOf<String, MesTracker>()
        internal var last: MesTracker? = null

        /** The tracker of that host, the same one each time. */
        fun obtain(hostUrl: String): MesTracker = synchronized(trackers) {
            trackers.getOrPut(hostUrl) { MesTracker(hostUrl) }.also { last = it }
        }
    }
}

object MesTrackerExt {

    /** The tracker the host last obtained, or null. */
    fun getTracker(): MesTracker? = MesTracker.last

    fun MesTracker.trackAdImpression(adRequest: AdRequest?, bid: Bid?, ad: MSPAd) =
        track("ad_impression", "ad_format" to adRequest?.adFormat, "bid" to bid, "ad" to ad)

    @JvmName("trackAdImpressionTo")
    fun trackAdImpression(tracker: MesTracker, adRequest: AdRequest?, bid: Bid?, ad: MSPAd) =
        tracker.trackAdImpression(adRequest, bid, ad)

    fun MesTracker.trackAdHide(adRequest: AdRequest?, bid: Bid?, ad: MSPAd, reason: String) =
        track("ad_hide", "ad_format" to adRequest?.adFormat, "bid" to bid, "ad" to ad, "reason" to reason)

    fun MesTracker.trackAdReport(adRequest: AdRequest?, bid: Bid?, ad: MSPAd, reason: String, description: String?) =
        track(
            "ad_report",
            "ad_format" to adRequest?.adFormat, "bid" to bid, "ad" to ad,
            "reason" to reason, "description" to description,
        )
}
