/*
 * Requests, tracks and shows one AdMob interstitial for a given ad unit, and pauses app audio
 * while it is on screen. initialize must run first: it creates the ad, builds a request with test
 * devices and, when personalised ads are not allowed, a non-personalised flag, then starts
 * loading. show works only once isLoaded is true; it records the activity in static state of
 * InterstitialHelperBase and asks AudioService to pause. The listener's onAdClosed later reads
 * that same state to resume audio and then clears it. After a close or a failed load the ad
 * reference is null, so initialize is needed again.
 */
package com.mivorio.dev781143.app1039984;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper for AdMob Interstitials.
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /**
     * Null before initialize and after a close, a failed load, reset or dispose; show and isLoaded
     * treat null as nothing to show.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;

    /**
     * Constructor.
     *
     * @param adUnitId Interstitial Ad Unit ID.
     */
    public AdMobInterstitialHelper(final String adUnitId) {
        super();

        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id to the builder in list order and returns that same builder; a null builder or
     * an empty list leaves it unchanged, while a null list would throw on isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, final List<String> testDeviceIds) {
        if (builder != null && !testDeviceIds.isEmpty()) {
            for (int i = 0; i < testDeviceIds.size(); i++) {
                builder.addTestDevice(testDeviceIds.get(i));
            }
        }
        return builder;
    }

    /**
     * A fresh request is built on each call, so the privacy choice from AdHelper is read at load
     * time.
     */
    private static AdRequest buildAdRequest() {
        final AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        addTestDevices(builder, Arrays.asList(
                "C39203941AC786B976B85F06ACEB89BE",
                "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"
                ));

        final String testDevices = "";
        if (!testDevices.isEmpty()) {
            List<String> deviceIds = new ArrayList<>();
            if (!testDevices.isEmpty()) {
                // Splits a comma-separated list and drops spaces around the commas, so "a , b"
                // gives the two ids a and b.
                final String[] items = testDevices.split("\\s*,\\s*");
                deviceIds = Arrays.asList(items);
            }
            addTestDevices(builder, deviceIds);
        }

        // The "npa" extra set to "1" is passed through AdMobAdapter so AdMob serves
        // non-personalised ads for this request.
        if (!AdHelper.isPersonalizedAdsAllowed()) {
            // Configuration bundle to force non-personalised ads.
            final Bundle config = new Bundle();
            config.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, config);
        }
        return builder.build();
    }

    /**
     * @return Whether this is enabled or not.
     */
    @Override
    protected final boolean isEnabled() {
        return true;
    }

    /**
     * Initializes the interstitial in the activity.
     *
     * @param activity The activity to initialize the interstitial in.
     * @return Whether the initialization was successful or not.
     */
    @Override
    protected final boolean initialize(final Activity activity) {
        if (activity != null) {
            // Built on the application context rather than the activity itself.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);

            if (interstitialAd != null) {
                // The listener is attached before loadAd, so every callback from this load reaches
                // it.
                if (!interstitialAd.isLoaded()) {
                    final AdRequest adRequest = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Drops the shown ad at once, so isLoaded returns false and show does
                            // nothing until initialize creates a new one.
                            interstitialAd = null;
                            final Context context = InterstitialHelperBase.interstitialContext;
                            // Audio is handled only when show found the audio service and kept the
                            // context set; otherwise only the shared context is cleared below.
                            if (context != null && InterstitialHelperBase.audioServiceExists) {
                                InterstitialHelperBase.unregisterAudioPausedReceiver();
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    // Resume the audio that was paused for the interstitial.
                                    final Intent intent = new Intent("com.mivorio.dev781143.app1039984.audio.action.PLAY_IF_PAUSED",
                                            null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev781143.app1039984.extra.AUDIO_ITEM",
                                            InterstitialHelperBase.pausedAudioItem);
                                    context.startService(intent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    // With no paused item recorded, nothing is resumed and the
                                    // pending-pause flag is simply cleared.
                                    InterstitialHelperBase.audioPausePending = false;
                                }
                            }
                            // Cleared on every close, whether or not audio was handled.
                            InterstitialHelperBase.interstitialContext = null;
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(final int errorCode) {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                            // For now, clear interstitial and notify we are done.
                            interstitialAd = null;
                            // The reference is cleared before the callback, so isLoaded already
                            // reports false while the failure is handled.
                            onInterstitialFailed();
                        }

                        @Override
                        public final void onAdLoaded() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                        @Override
                        public final void onAdOpened() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }
                    });
                    interstitialAd.loadAd(adRequest);
                }
                // Returns true for any non-null activity, even when no load was requested; false
                // comes only from a null activity.
                return true;
            }
        }
        return false;
    }

    /**
     * @return The type of this interstitial.
     */

    @Override
    protected final int getType() {
        return AdType.ADMOB;
    }

    /**
     * Show an activity interstitial.
     *
     * @param activity The Activity that called this.
     * @return Whether the interstitial was shown successfully or not.
     */

    @Override
    protected final boolean show(final Activity activity) {
        // Returns false, touching no shared state, when initialize has not run or the ad has not
        // finished loading.
        boolean shown = false;
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // Context, receiver and pending flag are set before the pause request, so a PAUSED
                // broadcast sent by the service can be received.
                InterstitialHelperBase.localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                InterstitialHelperBase.interstitialContext = activity;
                InterstitialHelperBase.registerAudioPausedReceiver();
                InterstitialHelperBase.audioPausePending = true;
                // Pause any playing audio while the interstitial is shown.
                InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev781143.app1039984.audio.action.PAUSE_IF_PLAYING",
                        null, activity, AudioService.class)) != null;
                // startService returns null when no matching service exists; the shared state set
                // above is then rolled back, but the ad is still shown.
                if (!InterstitialHelperBase.audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    InterstitialHelperBase.interstitialContext = null;
                    InterstitialHelperBase.audioPausePending = false;
                    InterstitialHelperBase.unregisterAudioPausedReceiver();
                }
                interstitialAd.show();
                shown = true;
            }
        }

        return shown;
    }

    /**
     * @return Whether this interstitials ad load is complete or not.
     */
    @Override
    protected final boolean isLoaded() {
        // Null-safe: false before initialize and after a close or failed load.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Reset this interstitial.
     */
    @Override
    protected final void reset() {
        // Only drops the reference, so the next use needs initialize; shared audio state is left
        // as it is.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    /**
     * Dispose the interstitial.
     */
    @Override
    protected final void dispose() {
        // Same effect as reset: the reference is cleared and nothing else.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
