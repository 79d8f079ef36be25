/*
 * Handles each request on the IntentService worker thread. onHandleIntent maps the requested type
 * to a public folder, a label and a MediaStore flag column, and refuses live streams. It then
 * takes the track's bytes from openTrack and passes them to the MediaStore by one of two routes,
 * chosen by the Android version. A remote track is first downloaded into the cache directory, and
 * that file is deleted whatever the outcome. The success and error answers both go out through
 * send.
 */
package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (from the playlist's
 * folder in the assets, or downloaded) to the matching public folder, adds it to the MediaStore
 * and sets it as that type's default. Answers with the local broadcast RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix, so the names are unique to this
     * service.
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1039984.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone. Any value other than notification or alarm keeps the
        // ringtone folder, label and column set below, while type itself goes unchanged to
        // RingtoneManager.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        int typeName = R.string.ringtone;
        String typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        // A live stream has no end, so it cannot be copied.
        if (item.trackType.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeName)));
            return;
        }

        // An asset uri is a path and a remote one is a URL, so both reduce to the file name:
        // "music/a.mp3" gives "a.mp3". That name is used for the download and for the public copy.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        File download = new File(getCacheDir(), name);
        // The stream is closed as the try ends, before finally deletes the download it may read
        // from.
        try (InputStream in = openTrack(item, folder, download)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type comes from the name's extension, so "a.mp3" gives audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(typeColumn, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the public folder and takes its bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not checked; if the folder still does not exist, the
                // FileOutputStream below throws, which leads to the error broadcast.
                dir.mkdirs();
                File dest = new File(dir, name);
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
                // An entry left by an earlier copy of the same file is replaced.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { dest.getAbsolutePath() });
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + dest);
                }
            }
            // Reached only after the MediaStore returned a uri, since both routes throw otherwise.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            sendError(getString(R.string.unable_to_set_sound, getString(typeName), e.getMessage()));
            return;
        } finally {
            // Runs on success, on error and on the early return; for an asset, nothing was
            // downloaded to this path.
            download.delete();
        }
        // Reached only when no exception and no early return came first.
        send(new Intent(BROADCAST_RINGTONE_SET));
    }

    /** The track's bytes: from the assets, or downloaded into download first. */
    private InputStream openTrack(AudioItem item, String folder, File download) throws IOException {
        if (item.isAsset()) {
            // The same asset path as the player's: folder "music" and uri "a.mp3" give "music/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // The callback ignores progress and the total size and only supplies the buffer size, the
        // same 8192 bytes that copy uses.
        Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), new Downloader.DownloadCallback() {
            public boolean publishProgress(long bytes) {
                return false;
            }

            public void setTotalBytes(long totalBytes) {
            }

            public int getBufferSize() {
                return 8192;
            }
        });
        // Reads the finished download; onHandleIntent deletes the file once this stream is closed.
        return new FileInputStream(download);
    }

    /**
     * Reads until the end of input and closes neither stream, because the callers' try blocks own
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // With this category, only receivers whose filters also list CATEGORY_DEFAULT match the
        // broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
