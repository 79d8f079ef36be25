package com.mivorio.dev781143.app1039984;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial helpers. The static part pauses the audio while an interstitial is
 * shown: the helper asks AudioService to pause, and the receiver here takes the item AudioService
 * paused, so the helper can resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** The activity the interstitial is shown over; null when no interstitial is shown. */
    static Context interstitialContext;
    static boolean audioServiceExists;
    /** The item AudioService paused for the interstitial, or null when nothing was paused. */
    static AudioItem pausedAudioItem;
    /** Set while the PAUSED broadcast for the shown interstitial is awaited. */
    static boolean audioPausePending;
    static LocalBroadcastManager localBroadcastManager;

    private static final BroadcastReceiver audioPausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (audioPausePending) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev781143.app1039984.extra.AUDIO_ITEM");
                audioPausePending = false;
            }
        }
    };

    /**
     * Set when the ad has closed or failed to load, so the next one must be initialized.
     */
    boolean needsInitialize = true;

    static void registerAudioPausedReceiver() {
        final IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioPausedReceiver, filter);
    }

    static void unregisterAudioPausedReceiver() {
        localBroadcastManager.unregisterReceiver(audioPausedReceiver);
    }

    /**
     * @return Whether this is enabled or not.
     */
    protected abstract boolean isEnabled();

    /**
     * Starts loading an interstitial.
     *
     * @return Whether the initialization was successful or not.
     */
    protected abstract boolean initialize(Activity activity);

    /**
     * @return The AdType of this interstitial.
     */
    protected abstract int getType();

    /**
     * @return Whether the interstitial was shown or not.
     */
    protected abstract boolean show(Activity activity);

    /**
     * @return Whether an interstitial is loaded and ready to show.
     */
    protected abstract boolean isLoaded();

    /**
     * Drops the interstitial.
     */
    protected abstract void reset();

    /**
     * Releases what the interstitial holds.
     */
    protected void dispose() {
    }

    /**
     * The shown interstitial has closed.
     */
    protected void onInterstitialClosed() {
        needsInitialize = true;
    }

    /**
     * The interstitial failed to load.
     */
    protected void onInterstitialFailed() {
        needsInitialize = true;
    }
}
