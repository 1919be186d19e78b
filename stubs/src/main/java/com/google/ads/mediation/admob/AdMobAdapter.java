// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): the class
// that network extras are keyed to.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
