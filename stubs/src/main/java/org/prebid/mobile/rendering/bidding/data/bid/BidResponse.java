// Stand-in for Prebid Mobile (a small working replacement, not the real SDK): BidResponse, an OpenRTB
// bid response.
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidResponse {
    private Bid winningBid;

    /** Reads seatbid[].bid[]; the winning bid is the highest-priced one. */
    public BidResponse(String json) {
        try {
            JSONArray seatBids = new JSONObject(json).optJSONArray("seatbid");
            for (int s = 0; seatBids != null && s < seatBids.length(); s++) {
                JSONArray bids = seatBids.getJSONObject(s).optJSONArray("bid");
                for (int b = 0; bids != null && b < bids.length(); b++) {
                    Bid bid = new Bid(bids.getJSONObject(b));
                    if (winningBid == null || bid.getPrice() > winningBid.getPrice()) winningBid = bid;
                }
            }
        } catch (JSONException e) {
            winningBid = null;
        }
    }

    /** The highest-priced bid, or null when there is none or the JSON does not parse. */
    public Bid getWinningBid() {
        return winningBid;
    }
}
