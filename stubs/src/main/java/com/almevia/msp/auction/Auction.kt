// Stand-in for the host SDK (a plain stand-in of the program that loads this plug-in, not its code):
// the auction's side of a load.
package com.almevia.msp.auction

import com.almevia.msp.api.MSPAd

interface AuctionBidListener {
    fun onSuccess(ad: MSPAd)
    fun onError(error: String, loadInfo: Map<String, Any?>? = null)
}

/** @param price the bidder's configured price, for a load without a bid. */
class BidderInfo(val price: Double? = null)
