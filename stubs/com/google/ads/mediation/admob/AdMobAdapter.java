package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter (the SDK is not served by Maven Central): only
 * its class is used, as the key of an AdRequest's network extras.
 */
public final class AdMobAdapter {
}
