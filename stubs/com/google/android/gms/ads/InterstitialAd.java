package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (the SDK is not served by Maven Central). It
 * serves no ad over any network: loadAd reports loaded on the main thread, show reports opened, and the
 * ad closes when dismiss() is called (the user closing it). failNextLoad makes the next load fail.
 */
public final class InterstitialAd {

    /** Error code the next loadAd reports instead of loading, or -1 to load. */
    private static int nextLoadError = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(final Context context) {
    }

    /**
     * Makes the next loadAd of any ad report onAdFailedToLoad(errorCode) instead of loaded.
     */
    public static void failNextLoad(final int errorCode) {
        nextLoadError = errorCode;
    }

    public void setAdUnitId(final String adUnitId) {
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reports the result later on the main thread, as a network load would.
     */
    public void loadAd(final AdRequest adRequest) {
        final int error = nextLoadError;
        nextLoadError = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error >= 0) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                } else {
                    loaded = true;
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                }
            }
        });
    }

    /**
     * Shows a loaded ad once: it is no longer loaded, and stays open until dismissed.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            showing = true;
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }

    /**
     * Closes the ad if it is open.
     */
    public void dismiss() {
        if (showing) {
            showing = false;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }
}
