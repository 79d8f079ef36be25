/*
 * Tests SetRingtoneService by building the intent extras the screens send and calling
 * onHandleIntent directly on a created service. Afterwards the main looper is idled so the
 * service's broadcasts reach a BroadcastLog, which is made fresh for each test and closed after
 * it. Successful tests check that the chosen sound type's default URI holds the track's bytes.
 * Failing tests check that an ERROR broadcast was sent and that no default was set.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action name and extra key is built by appending to this prefix, so the resulting
     * strings must equal the ones the service uses.
     */
    private static final String P = "com.mivorio.dev781143.app1039984.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private BroadcastLog log;

    @Before
    public void setUp() {
        // The log records only these two actions, and only from this test, because it is recreated
        // in setUp.
        log = new BroadcastLog(app, P + "RINGTONE_SET", P + "ERROR");
    }

    @After
    public void tearDown() {
        log.close();
    }

    /** Runs the service's work with the extras the screens send. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate before its work runs on the test thread. Idling the
        // main looper afterwards delivers anything the service posted before the assertions run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesRingtone() throws Exception {
        // As Audio621264 sends it: its bell.mp3 in the playlist folder Audio621264.
        setAs(new AudioItem(AudioItem.TrackType.ASSET, "bell.mp3", "Bell", ""), "Audio621264", RingtoneManager.TYPE_RINGTONE);
        // Exactly one broadcast is expected, RINGTONE_SET, with no ERROR.
        assertEquals(List.of(P + "RINGTONE_SET"), log.actions());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The asset path is the folder extra joined with the track's file name, so the default
        // ringtone must hold those exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri);
             InputStream asset = app.getAssets().open("Audio621264/bell.mp3")) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void downloadedTrackBecomesNotificationSound() throws Exception {
        byte[] body = "not really audio".getBytes();
        // The server closes when this block ends, right after setAs returns, so the download has
        // to finish within that call.
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/sounds/ping.mp3", "audio/mpeg", 200, body);
            // A remote track has no folder. Its file field is the full URL.
            setAs(new AudioItem(AudioItem.TrackType.REMOTE, server.url("/sounds/ping.mp3"), "Ping", ""), null,
                    RingtoneManager.TYPE_NOTIFICATION);
        }
        assertEquals(List.of(P + "RINGTONE_SET"), log.actions());
        // The MediaStore entry in Notifications/ holds the downloaded bytes and is the default.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
            cursor.moveToFirst();
            // RELATIVE_PATH may end with a slash: "Notifications/" becomes "Notifications" before
            // the comparison.
            assertEquals("Notifications", cursor.getString(0).replaceAll("/$", ""));
            assertEquals(1, cursor.getInt(1));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(body, in.readAllBytes());
        }
        // Setting the notification sound must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() {
        setAs(new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://127.0.0.1/live", "Live", ""), null,
                RingtoneManager.TYPE_ALARM);
        // await blocks until the ERROR broadcast arrives. Its message names the requested type, in
        // this case the alarm.
        assertEquals("A live stream cannot be set as the alarm sound",
                log.await(P + "ERROR").getStringExtra(P + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void htmlInsteadOfAudioIsAnError() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The path ends in .mp3 and the status is 200, but the content type and the body are
            // HTML.
            server.serve("/page.mp3", "text/html", 200, "<html></html>".getBytes());
            setAs(new AudioItem(AudioItem.TrackType.REMOTE, server.url("/page.mp3"), "Page", ""), null,
                    RingtoneManager.TYPE_RINGTONE);
        }
        // Only ERROR is logged, so no RINGTONE_SET follows a partial download, and the ringtone
        // default stays null.
        assertEquals(List.of(P + "ERROR"), log.actions());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
