// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): MobileAds.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    /** Told once the SDK is ready; the stand-in has nothing to report. */
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private static boolean appMuted;
    private static volatile Context readyApplication;

    private MobileAds() {
    }

    /** Completes on the main looper, as the service does; from then on the application is ready. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            readyApplication = context.getApplicationContext();
            listener.onInitializationComplete();
        });
    }

    /** Whether initialize has completed for this context's application. */
    public static boolean isReady(Context context) {
        return context.getApplicationContext() == readyApplication;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static String getVersion() {
        return "23.6.0";
    }
}
