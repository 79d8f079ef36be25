package com.mivorio.dev781143.app1039984;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer: assets from the playlist's folder in the app's
 * assets, remote files (the downloaded file when AudioCacheService holds one) and live streams. The
 * screens bind to it with START and drive it with the actions below; it answers with local
 * broadcasts (category DEFAULT).
 */
public class AudioService extends Service {

    /** The player's state, sent by name as STATE with every STATE_CHANGED broadcast. */
    public enum PlaybackState { Preparing, Paused, Playing, Stopped }

    private static final String PREFIX = "com.mivorio.dev781143.app1039984.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /** Sent by the interstitial helper before an ad: pauses a playing track and answers with PAUSED. */
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    /** Sent by the interstitial helper after the ad with the AUDIO_ITEM that PAUSED carried. */
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** Answers PAUSE_IF_PLAYING when it paused a track, with that track as AUDIO_ITEM. */
    private static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";

    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";

    /** The running service, for the playlist managers' static hooks; null when there is none. */
    private static volatile AudioService instance;

    /** Milliseconds into the next prepared track where playback starts; used once, then 0 again. */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The current track comes over the network (a live stream, or a remote file not in the cache). */
    private boolean streaming;
    private int playerType;
    /** Start the awaited playlist's track once its manager hands the playlist over. */
    private boolean autoStart;
    /**
     * A PLAY for a playlist this service does not hold: its id, track index and title, kept until
     * the playlist's manager has loaded it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // The cache service tells which remote tracks are downloaded already.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                send(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (state == PlaybackState.Paused && AudioItem.areEqual(item, currentItem)) {
                resume();
            }
        }
        // A started service with nothing playing and nothing awaited has no more to do.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY with TRACK_INDEX plays that track of the current playlist (resuming it when it is the
     * paused track). With PLAYLIST_ID of a playlist this service does not hold (the autoplay after a
     * download), the playlist's LOAD intent is sent and the track plays when the manager hands the
     * playlist over through onPlaylistLoaded.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            autoStart = true;
            // A load that fails drops the request; the manager answers under its prefix.
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (managerPrefix != null) {
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.unregisterReceiver(loadFailedReceiver);
                broadcastManager.registerReceiver(loadFailedReceiver, filter);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    dropPendingPlay();
                }
            }
            return;
        }
        play(index, title);
    }

    private BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dropPendingPlay();
            if (state == PlaybackState.Stopped) {
                stopSelf();
            }
        }
    };

    private void dropPendingPlay() {
        pendingPlaylistId = null;
        broadcastManager.unregisterReceiver(loadFailedReceiver);
    }

    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The track of a download's autoplay is found by its title when the list moved meanwhile.
        if (title != null) {
            AudioItem item = playlist.getItem(index);
            for (int i = 0; (item == null || !title.equals(item.title)) && i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    item = playlist.getItem(i);
                }
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && state != PlaybackState.Stopped && AudioItem.areEqual(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Starts preparing the playlist's track at index; the track starts playing once prepared. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            setDataSource(item);
        } catch (IOException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        send(text);
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (!item.trackType.isLiveStream() && cacheService != null && cacheService.isCached(item.uri)
                && new File(cacheService.getPath(item.uri)).exists()) {
            player.setDataSource(cacheService.getPath(item.uri));
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            if (startPosition > 0) {
                mp.seekTo(startPosition);
                startPosition = 0;
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
                stopSelf();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    /** Stops and then sends ERROR, so the message stays shown after the Stopped state. */
    private void fail() {
        String title = getTrackTitle();
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        send(error);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by a playlist manager on its worker thread with a playlist it loaded. The playlist an
     * autoplay waits for is taken and its track started; a newer copy of the playlist being played
     * replaces it, keeping the current track and the modes.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with a playlist it expanded, which is taken
     * as a loaded one is.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist.playlistId != null && newPlaylist.playlistId.equals(pendingPlaylistId)) {
            dropPendingPlay();
            playlist = newPlaylist;
            if (autoStart) {
                autoStart = false;
                play(pendingIndex, pendingTitle);
            }
        } else if (playlist != newPlaylist && newPlaylist.isSameAs(playlist)) {
            int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
            if (index == -1 && currentItem != null) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = state;
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            playlist = newPlaylist;
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played, prepared or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** A track is being prepared, played or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The now-playing text: the current track's title, "" when there is none. */
    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The position in the current track in milliseconds, -1 when unknown. */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(msec);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** false cancels a pending autoplay: the screen plays what it chooses. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
