package com.mivorio.dev781143.app1039984;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio620395 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", and several branches compare it with R.string.no_track to tell a real
     * title from the "no track" placeholder text.
     */
    private String statusText;

    /**
     * Raw AsyncTask, so parameters and result travel as Object; doInBackground always returns a
     * boxed boolean that says whether any cache entry was changed, and onPostExecute redraws the
     * rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(): doInBackground and onPostExecute dereference it with
         * no null check.
         */
        Audio620395 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by every branch that writes to the cache service, so the adapter is refreshed
            // only after a pass that changed something.
            boolean somethingChanged = false;
            // A pass needs both the playlist and a bound cache service; with either missing it
            // returns false and no refresh follows.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made while the loop runs takes
                // effect on the next pass.
                boolean keepFiles = CacheSettings.isCacheAvailable();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is asked of the service only when it plays this same
                    // playlist; isCurrent is read only together with onCurrentPlaylist below, so
                    // what AudioItem.empty() matches does not matter otherwise.
                    boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (onCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // The size is read once at the start, and isCancelled() is checked on every
                    // row, so the cancel(true) from onStop ends the pass between two rows instead
                    // of after the whole list.
                    for (int position = 0, count = activity.playlist.size(); position < count && !this.isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            // Cache entries are keyed by the item's uri, the same key used by all
                            // the cache calls below.
                            String itemKey = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(itemKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                                // A locked entry stays locked only while the cache is usable and
                                // its file is still on disk; otherwise it is unlocked, so a file
                                // deleted outside the app is no longer reported as kept.
                                if (cacheItem.locked) {
                                    // The chain short-circuits: with the cache unavailable the
                                    // file system is never touched, and a null or empty fileName
                                    // is rejected before any path is built.
                                    boolean fileExists = keepFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setLocked(itemKey, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setLocked(itemKey, true);
                                    } else {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                // Downloads are started here only for QUEUED rows while
                                // downloading is enabled, and only for items that are downloadable
                                // and not live streams; a PLAYING or STREAMING mark on any row
                                // other than the service's current track is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!onCurrentPlaylist || !isCurrent) {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                            // Runs even for rows with no cache entry: the service's current track
                            // is marked STREAMING or PLAYING while it plays and PAUSED while
                            // paused; in any other service state the row is left as it is.
                            if (onCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the lock and file checks run; queued
                    // downloads and playback marks wait for a pass made while the service is
                    // bound.
                    for (int position = 0, count = activity.playlist.size(); position < count && !this.isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.cacheService.hasItem(itemKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                                if (cacheItem.locked) {
                                    boolean fileExists = keepFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setLocked(itemKey, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setLocked(itemKey, true);
                                    } else {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return somethingChanged;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The unboxing relies on doInBackground returning a Boolean on every path, which it
            // does.
            boolean somethingChanged = (Boolean) result;
            // AsyncTask runs onPostExecute on the main thread, which is why the adapter is
            // notified here and not in doInBackground.
            if (!this.isCancelled() && somethingChanged) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService's local broadcasts into control-bar updates; it is registered in onStart
     * and unregistered in onStop, so it only acts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's progress never shows in this bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED".equals(action)) {
                String currentStateName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.STATE");
                intent.getIntExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not one of PlaybackState's
                // names, so the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(currentStateName)) {
                    // A new track is being prepared: show its title, show the pause button, stop
                    // blinking and reset the position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Paused state starts the blink timer, which makes the current time flash
                    // until stopBlink runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // onStop sets seekBar to null, so the view is looked up again before it is
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is cleared to an empty string, while the "no track" text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi re-reads duration and position from the service and
                    // restarts the one-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn so the playing, paused or stopped
                // mark moves with the track; recycler is set in onCreate and is never null here.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is written straight into the seek bar, so it must use the
                    // same unit as the service's getDuration() that sets the seek bar maximum.
                    int position = intent.getIntExtra("com.mivorio.dev781143.app1039984.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the "no track" string; non-empty text is blanked
                // while the service is stopped and a real title is showing, e.g. "Song" arriving
                // after a stop with "Song" displayed clears the title instead.
                if ((nowPlayingText == null || nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev781143.app1039984.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the extra is present.
                String errorText = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results; LOADED and EXPANDED install the new playlist in the
     * same way, NOT_LOADED falls back to expanding from resources, and ERROR only stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playSomething = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Decided before the playlist field is replaced: the service is handed the new
                    // playlist only when it has none or holds the one this activity showed so far,
                    // so playback of some other playlist is left alone.
                    if ((svcPlaylist == null || svcPlaylist.isSameAs(playlist))) {
                        playSomething = true;
                    }
                }

                // prioritize settings from SharedPreferences (user-selected)
                // over settings saved with the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager publishes its result through a static getter; when it is null this
                // receiver changes nothing.
                Playlist loaded = Audio620395_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // overlay last-used repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Runs after the field is set, because syncWithServicePlaylist compares the
                    // service's playlist with this.playlist.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist
                    savePlaylist();

                    // audioService is non-null whenever playSomething is true, since it is only
                    // set inside the null check above.
                    if (playSomething) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The control bar is refreshed, and a paused service of this playlist restarts
                    // the blinking time.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }

            } else if ("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved JSON was not usable, so the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for PLAYLIST_LOADED except that no save is sent from here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playSomething = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist == null || svcPlaylist.isSameAs(playlist))) {
                        playSomething = true;
                    }
                }

                // prioritize settings from SharedPreferences (user-selected)
                // over settings saved with the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio620395_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // overlay last-used repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playSomething) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is stopped even when no playlist came back, so a failed expansion
                // does not leave it running.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING has an effect, stopping the refresh spinner.
                String error = intent.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private static boolean enabled = true;
    /**
     * One static checker is shared by all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from bindService's return value in onStart and again on connection; cleared on
     * disconnect and in onStop, where it decides whether cacheConnection is unbound.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most uses check it for
     * null, and the rest run only after isPlayingCurrentPlaylist() has returned true.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects and again after onStop; code that needs the cache while
     * it is null falls back to startService intents.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts are delivered only inside this app's process; the three receivers are
     * registered on this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and it is then passed to
     * AppInfo.getName for the share fallback text.
     */
    int appLabelRes = -1;
    /**
     * True while the track-info dialog (id 2) is open; OK and cancel clear it, and it is saved so
     * that after recreation onCreate loads the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for progress dialog 3; it is saved as a Parcelable so that
     * a fetch cut off by recreation is known in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The trackInfo* fields are the content of dialog 2: showTrackInfo fills them, onPrepareDialog
     * binds them to views, and onSaveInstanceState and onCreate carry them over recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured on save and re-applied by a post in
     * onPrepareDialog once the layout exists.
     */
    int trackInfoScrollY;
    /**
     * Only one sync pass is kept; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Kept so that cancelling dialog 3 or destroying the activity can cancel the running info
     * fetch.
     */
    LoadTask infoTask;
    /**
     * When true, the first point where both playlist and service exist plays track 0 and clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * uri compared by hasNewHtml; a live stream whose uri equals it takes the reload path in
     * onPrepareDialog instead of a new StreamInfoTask; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager service (load or expand) rather than straight
     * from resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean configChangeRetained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is built or when no refresh action is shown;
     * startRefreshAnimation defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    // Saved during onSaveInstanceState(), then restored in onCreate()
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private AudioCacheApi cacheApi;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Request code 1, 2 or 3 of a pending ringtone, notification or alarm request, or -1 for none;
     * it survives the permission dialog and the system settings screen and is cleared when the
     * flow ends.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist item index passed as setRingtoneForItem's first argument.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast is reused, so rapid toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Default ARGB colours until applyToolbarTheme resolves the theme; iconColor marks active
     * controls and tintColor inactive ones.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound becomes true only on connection, while bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still pending is also
     * undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blink tick; false on the first tick, so the first tick hides the time.
     */
    private boolean textBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra, or -1 for none; consumed once, by refreshList or
     * by onServiceConnected, whichever first finds both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Binding to AudioService gives the activity a direct reference, which it then uses to align
     * the two playlists and to start any requested autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; get() on its reference may return null, and
            // every use below checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio620395.this.serviceBound = true;

            // Draws the control bar first, while audioService has just been set, so the bar shows
            // the real state before any playlist changes.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service with no playlist or an empty one receives this activity's playlist without
            // auto-start; a service holding the same playlist wins instead, and its instance is
            // adopted here and by the adapter so both show the service's current index.
            if (playlist != null && audioService != null) {
                Playlist svcPlayList = audioService.getPlaylist();
                if (svcPlayList == null || svcPlayList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcPlayList)) {
                    playlist = svcPlayList;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlayList);
                    }
                }

                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared so the
                // requested track plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio620395.this.serviceBound = false;
        }
    };

    /**
     * Builds share text for one item. A titled item becomes "Title (Album, Artist, Year)" with
     * absent parts left out, e.g. no album gives "Title (Artist, Year)" and only a year gives
     * "Title (Year)"; an untitled item uses its uri and gets no suffix, and a shareable titled
     * item gets " uri" appended. The result is always wrapped by the R.string.listening_to format.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                    text = title;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The uri is appended after a space only for titled items whose isShareable()
                // is true.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Binding to the cache service selects the cache file, merges the per-activity file through
     * mergeAndDelete, and then starts a sync pass; the two calls run in this order, before the
     * sync reads any entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio620395.this.cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio620395_cache.dat");
            // Reconciles the rows with the cache once it is reachable; onStop cancels the pass.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio620395.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the flag and cacheApi, but cacheService keeps its reference until onStop.
            Audio620395.this.cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * An iconColor of -1 means resolve it from the toolbar_theme attribute's primary colour,
     * keeping the previous value when the attribute is missing; tintColor is the theme's secondary
     * colour derived from iconColor, or iconColor itself. Play, pause, prev, next and the text
     * views get iconColor, while the shuffle and repeat indicators get tintColor. Called with -1
     * from onCreate and with the swatch colour from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int iconColor)
    {
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, theme));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }
        tintColor = this.iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, theme), this.iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * First step of the ringtone flow once write-settings access is granted. Request codes 1, 2
     * and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; the code and row are stored so
     * that onRequestPermissionsResult can finish the job after the storage permission prompt.
     */
    private void prepareRingtoneSet(int requestCode, final int itemIndex)
    {
        this.pendingPermissionCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first and only OK goes on
            // to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed on, so onRequestPermissionsResult maps
                                // the answer back to the same sound type.
                                ActivityCompat.requestPermissions(Audio620395.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionCode);
                                break;

                            // Cancel, any other button, and the cancel listener below all clear
                            // both pending fields, ending the flow.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown at once;
                // onRequestPermissionsResult continues from there.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. The request codes are not
            // the RingtoneManager values: code 3 maps to TYPE_ALARM, whose value is 4. A code
            // outside 1–3 does nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in this order, with a toast for each failure: storage mounted, a playlist, a valid
     * row, not a live stream, and a phone radio when the type is TYPE_RINGTONE. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type; e.g. a
     * notification sound can still be set on a device with no phone radio.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types shown are accepted; any other value throws
     * IllegalArgumentException, and setRingtoneForItem only passes those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult re-checks and, if access was granted,
     * resumes with prepareRingtoneSet using the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        this.pendingPermissionCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev781143.app1039984"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Each tick sets the current-time view from textBlinkOn and then flips the flag, so the view
     * alternates hidden and visible; stopBlink leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once playback stops or
     * onStop has set seekBar to null. A position of -1 is written to the seek bar as is and the
     * label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setTimeCurrent(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Sets the mode on this playlist and shuffles it; the service's playlist gets the same mode
     * and is shuffled only when its order differs from this one or there is none here, so a
     * service holding this same instance is not shuffled a second time. The mode is committed to
     * preferences under "PLAYLIST_MODE", and the toast shows only for non-empty text, since menu
     * callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, redraws the indicator and commits it
     * under "REPEAT_MODE", which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK shows the repeat-one icon in iconColor,
     * and ALL_TRACKS shows the repeat icon and ends in iconColor, because the setColorFilter after
     * the switch runs last; any other value returns early with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same scheme as the repeat indicator: SEQUENTIAL shows the shuffle icon in tintColor, while
     * SHUFFLE keeps the current drawable and only switches it to iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with maxAgeMillis as its age limit;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent plmIntent = new Intent("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.LOAD", null, this,
                Audio620395_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio620395_playlist.json");
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plmIntent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent plmIntent = new Intent("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.SAVE", null, this,
                Audio620395_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio620395_playlist.json");
        Audio620395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plmIntent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already stored newPlaylist in this.playlist, so this compares the service's
        // playlist with the new one. A service playlist that is not equal and not the same as the
        // new one returns early without handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.beginSync();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the current item;
                    // otherwise the current item is looked up in the new playlist, first as an
                    // item and then by uri. E.g. a track at index 3 that moved to index 5 after an
                    // expand gives currentTrack 5.
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areEqual(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A -1 from a failed lookup fails isValidIndex, and the new playlist keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied so the rows
                // can show it; the new playlist is then handed to the service, starting from
                // position 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String getEventName()
    {
        // Lowercases the type name to form "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play always hands this playlist to the service first, even if another one was loaded
            // there, and asks it to play the playlist's current index, or 0 when there is no
            // playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = getEventName();
                    String eventActivity = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // While the service plays this playlist, prev and next are delegated to it; otherwise
            // only the cursor of this playlist moves and the rows are redrawn, with nothing
            // starting to play.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle toggles between the two modes, each with a confirming toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate is expected to set the content view through setContentView(), since every
        // findViewById below depends on the audio_main layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620395_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID keeps the inflated root's id from its
        // own layout instead of overriding it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // This activity is the click listener of all six controls, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recycler must exist in audio_main: several later methods use it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // gettingTrackInfo is true when a track-info fetch was still pending when the state was
        // saved; together with showingTrackInfo it selects a zero age limit for the load.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is consumed later by refreshList or onServiceConnected, once both the
        // playlist and the service exist.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the saved JSON and
        // shows the refresh action, while a plain one is built from the resource arrays at once.
        // When the manager is busy, the result is left to its broadcast, and a running expansion
        // shows the spinner.
        if (!Audio620395_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620395_track_types, R.array.Audio620395_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is shown or being fetched, and 24 hours otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Same name, origin and id as in expandPlaylist, so both ways produce a playlist
                // that identifies the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio620395/playlist_1";
                builder = builder.fromResources(this, R.array.Audio620395_track_files, R.array.Audio620395_track_titles,
                        R.array.Audio620395_track_descriptions, R.array.Audio620395_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // overlay last-used repeat and shuffle modes
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // After recreation these flags already came from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620395_track_types, R.array.Audio620395_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio620395_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showInView(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, stored only when a default display is available.
            displayRotation = display.getRotation();
        }
        // Runs last, once the control bar is inflated, so the colour lookups find their views.
        applyToolbarTheme(-1);
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file that holds the repeat and shuffle modes; it is separate from the
        // activity's getPreferences file used for the list state.
        return getSharedPreferences("com.mivorio.dev781143.app1039984.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw. The result is null only when no preferences object exists.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name
            // makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * The stored preference wins; only when none could be read do the playlist, then the service,
     * then OFF supply the mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A true result also means audioService and playlist are both non-null, which the callers rely
     * on when they use them without checks.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Empty text is ignored; otherwise the single reused toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Before API 23 write-settings access is granted at install time, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no phone; when no
     * TelephonyManager is available the phone is assumed present.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists the request is stored in startProgressWhenReady, which
     * onCreateOptionsMenu replays; this flag is also saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared too, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once with this activity as its click and context-menu listener; later
     * calls only swap in the current playlist. The scroll position saved by saveListState is
     * restored afterwards.
     */
    private void refreshList()
    {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620395));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay fires only when the service is stopped, or paused on another playlist; e.g. a
        // service paused on this same playlist is left paused, but autoPlayTrack is still cleared
        // so it never fires later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen; access is re-read with
        // canWriteSettings rather than taken from resultCode, and the flow resumes only when both
        // pending values are still set.
        switch (requestCode) {
            case 50:
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted) {
                    if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                        prepareRingtoneSet(pendingPermissionCode, pendingItemIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int actionbarContentColor)
    {
        // A vibrantColor of -1 means no colour was found, so the control bar keeps its background;
        // the icons are recoloured either way.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(actionbarContentColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1–3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM for the row
        // stored earlier; a denial sets nothing, and other codes go to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every code, so a finished or denied request never leaves stale pending values
        // behind.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * An empty playlist carrying the name, origin, id and stored modes is published as the
     * manager's current playlist, then the manager is asked to fill it from the four resource
     * arrays and save it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent plmIntent = new Intent("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio620395_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio620395/playlist_1";
        pb.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // overlay last saved values for repeat and shuffle settings
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.id = this.getClass().getName();
        Audio620395_PlaylistManager.setCurrentPlaylist(pb.build());
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620395_track_files);
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620395_track_titles);
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620395_track_descriptions);
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620395_track_types);
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio620395_playlist.json");
        plmIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);
        startRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when sharing is on and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so refreshList scrolls back to it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String eventActivity = getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // Off sets SEQUENTIAL and falls through; the null check keeps that value, and on alone
            // yields SHUFFLE. itemHandled is not set here, so the return value then comes from
            // super.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // fall through
            case R.id.shuffle_mode_on:
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;

            // Each repeat item acts only when a playlist exists; without one itemHandled stays
            // false and super decides.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;

            case R.id.share: {
                // Share text comes from the service's now-playing title, plus the uri when the
                // current item is shareable; failing that, from this playlist's current item
                // through describeItem; failing that, from the app name. E.g. title "T" with a
                // shareable uri "U" gives listening_to("T") + " U".
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            }

            default:
                itemHandled = false;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 binds the trackInfo fields each time it is shown; the artist, album, year,
        // stream and description sections each show heading, separator and text only when their
        // field is non-empty.
        switch (id) {
            case 2:
                // trackInfoView exists only after onCreateDialog(2) has run; showDialog calls
                // onCreateDialog before onPrepareDialog, so it is set on this path.
                if (showingTrackInfo && trackInfoView != null) {
                    ScrollView scrollView;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackInfo = trackInfoTitle;
                        // An empty title is replaced by the "track has no title" text, so the
                        // dialog is never left without a heading.
                        if (trackInfo == null || trackInfo.length() <= 0) {
                            trackInfo = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackInfo);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling at once would have no content height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Progress dialog 3 starts the fetch that suits the item: a live stream whose uri
            // equals lastBadHtml posts a reload task, any other live stream runs StreamInfoTask,
            // an asset runs AssetMetadataTask on its file descriptor, and anything else runs
            // RemoteTrackInfoTask on the uri. Each result reaches showTrackInfo through the
            // callbacks.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.trackType.isLiveStream()) {
                        if (!hasNewHtml(item.uri)) {
                            handler.post(new Audio620395_TrackInfoReloadTask(this, item));
                        } else {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio620395_TrackInfoFileListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        pendingItem = item;
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(new Audio620395_TrackInfoMetadataCallback(this, item));
                            infoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when it is set,
                                // e.g. folder "f" and uri "x.mp3" give "f/x.mp3".
                                String trackUri = item.uri, folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    trackUri = folder + "/" + trackUri;
                                }
                                task.execute(getAssets().openFd(trackUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Audio620395_TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio620395_TrackInfoMetadataCallback(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio620395_TrackInfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu smi;
        // The checked radio items follow the stored modes each time the menu opens, so they match
        // changes made with the indicator buttons.
        if (item != null && (smi = item.getSubMenu()) != null && (item = smi.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
            item.setChecked(true);
        }
        int repeatItemId;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null && (smi = item.getSubMenu()) != null) {
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
            }

            if ((item = smi.findItem(repeatItemId)) != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reloaded on return: an EXPANDED status triggers a new
        // expansion, a SAVED one a load with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio620395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showInView(this, contentAdLayout);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is written on every pause, so restoreListPosition finds it after any
        // restart.
        saveListState();
        configChangeRetained = false;
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // The first completely visible row is stored; NO_POSITION, e.g. for an empty list, is
            // stored as 0. The playlist's playback state and current index are saved alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no position was ever saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. When the service does not
     * play this playlist the bar is reset to "no track"; otherwise duration, position and title
     * come from the service, and the one-second updater starts while playing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it shows nothing real yet, so an error or
                    // stream text already displayed is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String displayTime;
                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00" and the seek bar starts at
                    // 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        displayTime = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        displayTime = "0:00";
                    }
                    setTimeCurrent(displayTime);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        displayTime = TimeFormat.format(total);
                    } else {
                        displayTime = "0:00";
                    }
                    setTimeTotal(displayTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while the service is playing this playlist; in every other case play
        // shows, so exactly one of the two buttons is visible.
        boolean isPlayingThis = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String itemKey)
    {
        // True for a non-null uri that differs from lastBadHtml; a null uri gives false.
        return (itemKey != null && !itemKey.equals(lastBadHtml));
    }

    private void stopBlink()
    {
        // Does nothing until the time view has been looked up; otherwise the timer stops and the
        // view is left visible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The finished request is cleared first, then the dialog work is posted to the handler: the
     * progress dialog is removed, the trackInfo fields are filled and showDialog(2) binds them
     * through onPrepareDialog. A result that is the shared LoadResult.empty() instance, compared
     * by reference, or null shows only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        LoadResult result = loadResult;
                        String endl = System.getProperty("line.separator");
                        String name;
                        // A non-empty stream title goes under the item title after a blank line.
                        if (result.getStreamTitle().length() > 0) {
                            name = item.title + endl + endl + result.getStreamTitle();
                        } else {
                            name = item.title;
                        }
                        trackInfoTitle = name;
                        // A status of 0 is reported as offline and any other value as online; the
                        // listener counts and bitrate follow on separate lines.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + endl
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + endl
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + endl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those fields are cleared to hide
                    // their sections in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Bridges for the track-info helpers Audio620395_TrackInfo*, under the names they call: show a
     * result, clear the finished request, bind the fields to dialog 2 and reset its scroll position.
     */
    static void showTrackInfo(Audio620395 activity, AudioItem item, LoadResult loadResult)
    {
        activity.showTrackInfo(item, loadResult);
    }

    static void clearTrackInfo(Audio620395 activity)
    {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void bindTrackInfo(Audio620395 activity)
    {
        // Nothing to do ahead: the showDialog(2) that follows runs onPrepareDialog(2), which fills
        // the dialog's views from the trackInfo fields.
    }

    static void resetTrackInfoState(Audio620395 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Inflated by onCreateDialog(2) and kept so that onPrepareDialog and onSaveInstanceState can
     * reach the dialog's views.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen a
            // dismissed dialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress while info is fetched; cancelling it cancels the task, clears
            // the request and removes the dialog, so the next showDialog(3) builds and prepares a
            // new one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                pd.setOnCancelListener(dialogCancel);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // These keys match the ones read in onCreate; the scroll offset is captured only while
        // dialog 2 is shown and its view exists.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio620395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Binds AudioService once, guarded by bindRequested, and the cache service with bindService's
     * result kept as cacheBound. The three receivers are registered only when null, which onStop
     * restores, so each start registers them exactly once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev781143.app1039984.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside the audio service and unbound with it in onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection callbacks, so the bar first reflects whatever audioService
        // currently holds; onServiceConnected draws it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio620395_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync pass makes its loop stop between rows and keeps onPostExecute from
        // redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes the next start look them up again, and a null seekBar
        // also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the activity is retained across a configuration change; onPause resets it.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch so no result is delivered to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int itemIndex)
    {
        // A negative index from the adapter is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        String eventName = getEventName();
        String eventActivity = getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * statusText is updated even when no title view is found, so the next lookup and
     * onSaveInstanceState still have the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The row's item is read from the adapter, so recycler must exist. Nothing is sent without a
     * bound service; otherwise the service gets this playlist and a play intent, and is bound if
     * it is not yet bound, else the bar is refreshed at once.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; the BlinkTimer and stopBlink use the same cached
     * view.
     */
    private void setTimeCurrent(String timeText)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row index, which onContextItemSelected reads back; the ringtone
     * entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Item id -1 carries no row, so it goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // With write-settings access the storage step runs at once; without it the settings
            // screen comes first and onActivityResult resumes the flow.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        prepareRingtoneSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        prepareRingtoneSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        prepareRingtoneSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                Intent shareIntent = null;
                if (shareEnabled) {

                    // Share builds describeItem text for the row and sends it as a plain-text
                    // ACTION_SEND; a missing playlist or item shows a toast instead.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                            }

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Storing the item before showDialog(3) matters: onPrepareDialog reads pendingItem to
            // choose and start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        Intent cacheIntent;

                        // Two separate request codes keep the load and play PendingIntents apart.
                        // Without FLAG_UPDATE_CURRENT and with the same code and intent, the system
                        // would reuse one PendingIntent and its old extras.
                        int requestCode = RequestCodes.next();
                        // The play intent carries the row, the playlist id, the manager's action
                        // prefix, an optional title and a PendingIntent that reloads the saved
                        // playlist, so the service can resume the track once its download
                        // finishes; FLAG_IMMUTABLE keeps others from changing these extras.
                        Playlist curPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev781143.app1039984.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_ID", curPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_MANAGER_PREFIX", Audio620395_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio620395_PlaylistManager.createLoadIntent(this, "Audio620395_playlist.json");
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String eventActivity = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        Intent cacheIntent;

                        // Download without autoplay: a direct call when the cache service is
                        // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both play the row, the same as a tap.
                playTrack(itemId);
                String eventName = getEventName();
                String eventActivity = getActivityTitleForAnalytics();
                break;
            }

            case 16:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Stop uses the same guard as pause, so stopping another row or another
                    // playlist does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean progressChanged = false;
                    // Rewind seeks the service to 0 when the row is the playing track and resets
                    // the cached progress for its uri; the rows are redrawn only when either step
                    // ran.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        progressChanged = true;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                    }

                    if (cacheService != null) {
                        progressChanged = true;
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }

                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        Intent cacheIntent;
                        // The cached file is deleted directly when the cache service is bound,
                        // otherwise through a DELETE intent carrying the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when a disabled flag or a failed guard
        // meant nothing was done.
        return true;
    }
}
