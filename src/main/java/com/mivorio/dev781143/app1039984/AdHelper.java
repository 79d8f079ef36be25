package com.mivorio.dev781143.app1039984;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The screens' entry to the ads: a banner in the content container, and an interstitial when the
 * user leaves an activity.
 */
public final class AdHelper {

    /** AdMob's sample interstitial unit, which serves only test ads. */
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /** Tried in this order for the content container. */
    private static final AdHelperBase[] viewHelpers = {
            new NoOpBannerHelper(), new NoOpNativeHelper(), new NoOpOverlayHelper(), new NoOpPanelHelper()
    };

    static final AdMobInterstitialHelper admobInterstitial = new AdMobInterstitialHelper(INTERSTITIAL_AD_UNIT_ID);

    /** Tried in this order when an interstitial is to be shown. */
    private static final InterstitialHelperBase[] interstitialHelpers = {
            admobInterstitial, new NoOpInterstitialHelperA(), new NoOpInterstitialHelperB()
    };

    /** The last container given to showInView, shown in again by reload. */
    private static WeakReference<Activity> bannerActivity = new WeakReference<>(null);
    private static WeakReference<LinearLayout> bannerContainer = new WeakReference<>(null);

    private AdHelper() {
    }

    /**
     * Shows an ad in the container through the first enabled helper that shows one; the container
     * stays as it is when none does.
     *
     * @param container The container, or null when the screen has none.
     */
    public static void showInView(final Activity activity, final LinearLayout container) {
        if (container == null) {
            return;
        }
        bannerActivity = new WeakReference<>(activity);
        bannerContainer = new WeakReference<>(container);
        for (final AdHelperBase helper : viewHelpers) {
            if (helper.isEnabled() && helper.showInView(activity, container)) {
                return;
            }
        }
    }

    /**
     * Shows the ad again in the last container, when the activity restarts.
     */
    public static void reload() {
        final Activity activity = bannerActivity.get();
        final LinearLayout container = bannerContainer.get();
        if (activity != null && !activity.isFinishing()) {
            showInView(activity, container);
        }
    }

    /**
     * @return Whether ads may be personalised. No consent is ever asked, so they may not.
     */
    public static boolean isPersonalizedAdsAllowed() {
        return false;
    }

    /**
     * Shows the first loaded interstitial over the activity. Enabled helpers without one start
     * loading one for the next time.
     *
     * @return Whether an interstitial was shown or not.
     */
    public static boolean showInterstitial(final Activity activity) {
        for (final InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.isEnabled()) {
                if (helper.isLoaded()) {
                    return helper.show(activity);
                }
                if (helper.needsInitialize) {
                    helper.needsInitialize = !helper.initialize(activity);
                }
            }
        }
        return false;
    }
}
