// Stand-in for Google Mobile Ads' MobileAds: hands out a rewarded video ad that always loads (posted on
// the main looper) and, when shown, plays through: opened and started at once, then SHOW_MILLIS later
// completed, rewarded (amount 1) and closed. Not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    /** How long a stand-in ad stays on screen (interstitial or video) before it ends. */
    static final long SHOW_MILLIS = 1000;

    private MobileAds() {}

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new Video();
    }

    private static final class Video implements RewardedVideoAd {
        private static final RewardItem ONE_COIN = new RewardItem() {
            @Override
            public String getType() {
                return "coin";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        };

        private final Handler main = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            main.post(() -> {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            main.post(() -> { if (listener != null) listener.onRewardedVideoAdOpened(); });
            main.post(() -> { if (listener != null) listener.onRewardedVideoStarted(); });
            main.postDelayed(() -> { if (listener != null) listener.onRewardedVideoCompleted(); }, SHOW_MILLIS);
            main.postDelayed(() -> { if (listener != null) listener.onRewarded(ONE_COIN); }, SHOW_MILLIS);
            main.postDelayed(() -> { if (listener != null) listener.onRewardedVideoAdClosed(); }, SHOW_MILLIS);
        }

        @Override
        public void pause(Context context) {}

        @Override
        public void destroy(Context context) {
            listener = null;
        }
    }
}
