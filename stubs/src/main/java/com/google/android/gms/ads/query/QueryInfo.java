// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): QueryInfo.
// The query is a JSON text of the format and of what the request carried; it fails until MobileAds
// has initialized for the application.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /** Answers on the calling thread. */
    public static void generate(Context context, AdFormat format, AdManagerAdRequest request,
                                QueryInfoGenerationCallback callback) {
        if (!MobileAds.isReady(context)) {
            callback.onFailure("The SDK is not initialized.");
            return;
        }
        try {
            JSONObject query = new JSONObject().put("format", format.name());
            Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
            JSONObject extrasJson = new JSONObject();
            if (extras != null) {
                for (String key : extras.keySet()) extrasJson.put(key, extras.get(key));
            }
            query.put("extras", extrasJson)
                    .put("neighboring_content_urls", new JSONArray(request.getNeighboringContentUrls()))
                    .putOpt("content_url", request.getContentUrl());
            callback.onSuccess(new QueryInfo(query.toString()));
        } catch (JSONException e) {
            callback.onFailure(e.getMessage());
        }
    }
}
