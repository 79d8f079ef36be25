/*
 * Interstitial helper that is disabled, never initializes, loads or shows anything, and reports
 * AdType.NONE.
 */
package com.mivorio.dev781143.app1039984;

import android.app.Activity;

public final class NoOpInterstitialHelperA extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initialize(final Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    /**
     * Empty, as this helper holds no ad object or shared audio state to clear.
     */
    @Override
    protected final void reset() {
    }
}
