// Stand-in for Google Mobile Ads' InterstitialAd: loading always succeeds (onAdLoaded, posted on the
// main looper); show() opens the ad (onAdOpened, posted) and closes it MobileAds.SHOW_MILLIS later
// (onAdClosed), as if it had been watched. Not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad once; does nothing when none is loaded. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onAdOpened();
        });
        main.postDelayed(() -> {
            if (listener != null) listener.onAdClosed();
        }, MobileAds.SHOW_MILLIS);
    }
}
