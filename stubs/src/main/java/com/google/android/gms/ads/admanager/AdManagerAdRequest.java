// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK):
// AdManagerAdRequest, which keeps what it was built with for the stand-in's loads and queries.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder collects an ad string, extras keyed by adapter class, neighbouring URLs and a content
 * URL; build copies the map and list into unmodifiable ones, so later builder calls leave built
 * requests unchanged.
 */
public final class AdManagerAdRequest {
    private final String adString;
    private final Map<Class<?>, Bundle> networkExtras;
    private final List<String> neighboringContentUrls;
    private final String contentUrl;

    private AdManagerAdRequest(Builder builder) {
        adString = builder.adString;
        networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(builder.networkExtras));
        neighboringContentUrls = Collections.unmodifiableList(new ArrayList<>(builder.neighboringContentUrls));
        contentUrl = builder.contentUrl;
    }

    /** The creative to render, or null for a plain ad-unit request. */
    public String getAdString() {
        return adString;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public List<String> getNeighboringContentUrls() {
        return neighboringContentUrls;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private String adString;
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();
        private final List<String> neighboringContentUrls = new ArrayList<>();
        private String contentUrl;

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            neighboringContentUrls.clear();
            neighboringContentUrls.addAll(urls);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
