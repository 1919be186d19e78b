// Stand-in for Prebid Mobile (a small working replacement, not the real SDK): a bid's ext.prebid.
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

public class Prebid {
    private final String type;

    Prebid(JSONObject prebid) {
        type = prebid == null || prebid.isNull("type") ? null : prebid.optString("type");
    }

    public String getType() {
        return type;
    }
}
