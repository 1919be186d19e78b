// Stand-in for Prebid Mobile (a small working replacement, not the real SDK): Bid.
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

public class Bid {
    private final double price;
    private final String adm;
    private final Prebid prebid;
    private final String jsonString;

    Bid(JSONObject json) {
        price = json.optDouble("price", 0.0);
        adm = json.isNull("adm") ? null : json.optString("adm");
        JSONObject ext = json.optJSONObject("ext");
        prebid = new Prebid(ext == null ? null : ext.optJSONObject("prebid"));
        jsonString = json.toString();
    }

    public double getPrice() {
        return price;
    }

    public String getAdm() {
        return adm;
    }

    public Prebid getPrebid() {
        return prebid;
    }

    /** This bid's own JSON text. */
    public String getJsonString() {
        return jsonString;
    }
}
