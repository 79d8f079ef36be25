package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest (the SDK is not served by Maven Central): the
 * stand-in InterstitialAd sends it nowhere, so its Builder keeps nothing of what it is given.
 */
public final class AdRequest {

    public static final class Builder {

        public Builder addTestDevice(final String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
