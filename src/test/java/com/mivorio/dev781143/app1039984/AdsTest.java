/*
 * Robolectric tests of AdHelper's interstitial together with a real AudioService. setUp creates
 * the service with a one-track playlist and resets the static AdMob helper. Intents the app starts
 * are not run on their own: deliver passes each one to the service controller. The tests check
 * that showing the ad pauses a playing track and records it in InterstitialHelperBase's static
 * fields, and that dismissing the ad resumes that track and clears those fields. They also check
 * that nothing is resumed when nothing played, and that a failed load is retried at the next
 * leave.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The interstitial MivorioActivity shows as the user leaves it, and the audio it pauses meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String P = "com.mivorio.dev781143.app1039984.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AdMobInterstitialHelper admob = AdHelper.admobInterstitial;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Activity activity;

    @Before
    public void setUp() {
        // Every source reports 1000 ms and is prepared with no delay, so a play request reaches
        // the playing state during one deliver.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The test drives the service object held by the binder that onBind returns, not a
        // separately started instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        // AudioService's bind to the cache service is recorded as a started service: only what follows counts.
        shadowOf(app).clearStartedServices();
        service.setPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[] { "http://127.0.0.1/one.mp3" }, new String[] { "One" },
                        new String[] { "" }, new String[] { "remote" })
                .build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AdHelper's helpers are static: each test starts with no ad.
        admob.reset();
        // Every test starts with needsInitialize set, which is the state
        // failedLoadIsRetriedAtTheNextLeave expects to find again after a failed load.
        admob.needsInitialize = true;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Hands the intents started for AudioService to it, as the system would. */
    private void deliver() {
        Intent intent;
        // Work posted while one intent is handled can start further intents, so the loop runs
        // until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 1);
            // Idling after each intent runs the main-thread work it posted before the next intent
            // arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first leave loads the interstitial; the next shows it. */
    private void showInterstitial() {
        // The first leave only starts loading, so it returns false; idling the looper lets that
        // load finish.
        assertFalse(AdHelper.showInterstitial(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(admob.isLoaded());
        // deliver then hands the service any intents the show started, such as the pause that the
        // first test checks.
        assertTrue(AdHelper.showInterstitial(activity));
        deliver();
    }

    @Test
    public void interstitialPausesThePlayingTrackAndResumesItWhenClosed() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        app.startService(play);
        deliver();
        assertTrue(service.isPlaying());

        showInterstitial();
        assertTrue(service.isPaused());
        // The item paused for the ad is kept so that it can be resumed; no pause is left pending
        // because it has already happened.
        assertEquals("One", InterstitialHelperBase.pausedAudioItem.title);
        assertFalse(InterstitialHelperBase.audioPausePending);

        admob.interstitialAd.dismiss();
        // peek leaves the intent queued, so deliver still hands it to the service.
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", shadowOf(app).peekNextStartedService().getAction());
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("One", service.getCurrentItem().title);
        // Closing clears the saved item and context and uses up the ad, so the next leave must
        // load a new one.
        assertNull(InterstitialHelperBase.pausedAudioItem);
        assertNull(InterstitialHelperBase.interstitialContext);
        assertFalse(admob.isLoaded());
    }

    @Test
    public void closingResumesNothingWhenNothingPlayed() {
        showInterstitial();
        assertTrue(InterstitialHelperBase.audioServiceExists);
        // With no track playing there is nothing to pause: no item is saved and the pause stays
        // pending.
        assertNull(InterstitialHelperBase.pausedAudioItem);
        assertTrue(InterstitialHelperBase.audioPausePending);

        admob.interstitialAd.dismiss();
        // Closing starts no intent because there is nothing to resume, and the pending flag is
        // cleared.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(InterstitialHelperBase.audioPausePending);
        assertTrue(service.isStopped());
    }

    @Test
    public void failedLoadIsRetriedAtTheNextLeave() {
        // The next load fails.
        InterstitialAd.failNextLoad(3);
        assertFalse(AdHelper.showInterstitial(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(admob.isLoaded());
        assertTrue(admob.needsInitialize);
        // The leave after the failed load returns false and starts no service.
        assertFalse(AdHelper.showInterstitial(activity));
        assertNull(shadowOf(app).getNextStartedService());

        // A later leave loads and shows as usual, so a failure does not block ads for good.
        showInterstitial();
    }
}
