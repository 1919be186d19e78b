// Stand-in for Google Mobile Ads (a plain replacement of the ad service, not the real SDK): RewardedAd.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class RewardedAd {
    private final RewardItem reward;
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd(RewardItem reward) {
        this.reward = reward;
    }

    /**
     * Answers on the main looper: an empty ad unit fails, any other loads. The reward is the ad
     * string's rewardAmount and rewardType (0 and "" where it carries none).
     */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("Ad unit id is empty."));
                return;
            }
            JSONObject creative;
            try {
                creative = new JSONObject(request.getAdString() == null ? "{}" : request.getAdString());
            } catch (JSONException e) {
                creative = new JSONObject();
            }
            callback.onAdLoaded(new RewardedAd(
                    new RewardItem(creative.optInt("rewardAmount"), creative.optString("rewardType"))));
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** The ad is seen, the user earns the reward, then closes it. */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression();
        });
        handler.post(() -> rewardListener.onUserEarnedReward(reward));
        handler.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
