/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays or loads one through
 * the Audio620415_PlaylistManager service, and shows it in a RecyclerView through PlaylistAdapter.
 * It controls playback by binding to AudioService and sending it start-service intents. A second
 * binding, to AudioCacheService, feeds CacheSyncTask, which matches each row's cache state to the
 * files on disk and to the player state. Local broadcasts from the audio, playlist-manager and
 * ringtone services arrive through receivers that onStart registers and onStop unregisters.
 * Shuffle and repeat modes persist in private preferences and are pushed to both the local and the
 * service playlist.
 */
package com.mivorio.dev781143.app1039984;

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

public class Audio620415 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name given to the playlist manager for load, save and expand requests, and to
     * createLoadIntent when a download-and-play PendingIntent is built.
     */
    private static final String PLAYLIST_FILE = "Audio620415_playlist.json";
    /**
     * Name of the private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate
     * from the getPreferences file that saveListState and restoreListPosition use for the list
     * position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev781143.app1039984.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Despite its name, this key stores the shuffle mode's constant name, read back by
     * loadSavedShuffleMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key on each call.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Lower-casing "Audio" and appending the suffix yields "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620415_activity_title);
    }

    /**
     * Delegates to the static ParentChecker with this activity and the fixed "material" key, so
     * the answer depends only on that helper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every broadcast is ignored unless this
     * screen's playlist is the one the service holds, so playback started from another list never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio620415.this.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant. A
                    // missing name makes valueOf throw a NullPointerException and an unknown one
                    // an IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the service's track title and the pause button, then
                        // resets the bar and clock to zero while the new track buffers.
                        case Preparing:
                            if (Audio620415.this.audioService != null) {
                                Audio620415.this.setTrackTitleText(Audio620415.this.audioService.getTrackTitle());
                            }
                            Audio620415.this.updatePlayPauseButtons(true);
                            Audio620415.this.stopTimeBlinking();
                            if (Audio620415.this.seekBar != null) {
                                Audio620415.this.seekBar.setProgress(0);
                            }
                            Audio620415.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls the seekBar field, so a Stopped broadcast arriving
                            // afterwards looks the bar up again before resetting it.
                            if (Audio620415.this.seekBar == null) {
                                Audio620415.this.seekBar = (SeekBar) Audio620415.this.findViewById(R.id.seekbar);
                            }
                            if (Audio620415.this.seekBar != null) {
                                Audio620415.this.seekBar.setProgress(0);
                            }
                            Audio620415.this.setCurrentTimeText("0:00");
                            Audio620415.this.updatePlayPauseButtons(false);
                            Audio620415.this.stopTimeBlinking();
                            // Any title other than the no_track text is blanked on stop. If the
                            // title already reads no_track it is left as it is, so that label
                            // stays visible.
                            if (Audio620415.this.statusText != null && !Audio620415.this.statusText.equals(Audio620415.this.getString(R.string.no_track))) {
                                Audio620415.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // refreshPlaybackUi reloads duration and position and schedules
                            // progressUpdater, which keeps the bar moving once a second while
                            // playing.
                            Audio620415.this.refreshPlaybackUi();
                            Audio620415.this.updatePlayPauseButtons(true);
                            Audio620415.this.stopTimeBlinking();
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking clock. The time
                            // text stays where it stopped.
                            Audio620415.this.updatePlayPauseButtons(false);
                            Audio620415.this.startTimeBlinking();
                            break;
                        default:
                            break;
                    }
                    // All rows are redrawn after any state change. The return keeps a
                    // STATE_CHANGED broadcast out of the action checks that follow.
                    RecyclerView.Adapter adapter = Audio620415.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                if ("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio620415.this.seekBar != null) {
                        // The position extra moves the bar and the clock together; a missing extra
                        // reads as 0 and shows "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev781143.app1039984.extra.SEEK_POSITION", 0);
                        Audio620415.this.seekBar.setProgress(position);
                        Audio620415.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. Example: while the
                    // service is Stopped and the title shows some track name, a non-empty text is
                    // replaced by "" and the title line goes blank.
                    if (message == null || message.length() == 0) {
                        message = Audio620415.this.getString(R.string.no_track);
                    } else if (Audio620415.this.audioService != null && Audio620415.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio620415.this.statusText != null && !Audio620415.this.statusText.equals(Audio620415.this.getString(R.string.no_track))) {
                        message = "";
                    }
                    Audio620415.this.setTrackTitleText(message);
                } else if (!"com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev781143.app1039984.broadcast.ERROR".equals(action)) {
                    // Only an ERROR broadcast reaches here. Its message, when present, replaces
                    // the title line; a null message leaves the title unchanged. TRACK_CHANGED
                    // takes no action.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio620415.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs one reconciliation pass on a background thread and redraws the list on the UI thread if
     * any cache entry changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache service connection just before execute. doInBackground reads the
         * activity's playlist and both service references from the worker thread.
         */
        Audio620415 activity;

        @Override
        protected void onCancelled() {
        }

        // Brings the cache state of every playlist item in line with the files on disk and the player state.
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing runs until both a playlist and the cache service exist; the result is then
            // false and no redraw happens.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                AudioCacheService cacheService = this.activity.audioCacheService;
                if (this.activity.audioService != null) {
                    boolean onThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The playing item is taken from the service only when the service holds this
                    // playlist. Otherwise AudioItem.empty() is used, so matches finds no playing
                    // row and no row gets a playing state.
                    AudioItem playingItem = onThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = this.activity.playlist.size();
                    // isCancelled is checked on each row, so the cancel(true) in onStop ends the
                    // pass after the current item rather than after the whole list.
                    for (int index = 0; index < tracks && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            // Rows without a cache entry skip the cache fixes below but can still
                            // receive a playing or paused state further down.
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    // An unusable cache counts the same as a missing file: either
                                    // one clears the downloaded flag, even if the file is still on
                                    // disk.
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setLocked(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while downloads are enabled, and
                                // never for live streams or items that are not downloadable. A
                                // queued item otherwise stays queued for the next sync.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onThisPlaylist || !isPlayingItem)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the row the service is playing from this list is updated here.
                            // Playing gives STREAMING or PLAYING depending on isStreaming, paused
                            // gives PAUSED, and any other state leaves the entry untouched.
                            if (onThisPlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the locked and downloaded fixes run. No
                    // playing, paused or stopped states are written, and no queued downloads are
                    // started.
                    int tracks = this.activity.playlist.size();
                    for (int index = 0; index < tracks && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    // A locked entry whose file is present and usable needs
                                    // nothing. The continue skips the change flag so an unchanged
                                    // list is not redrawn.
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setLocked(url, false);
                                } else {
                                    // Unlocked entries in any state other than DOWNLOADED are left
                                    // alone in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setLocked(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when at least one lock or state call ran. Starting a queued download does not
            // count as a change.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread. A cancelled task or an unchanged pass leaves the list as it
            // is, and the adapter is only notified when the RecyclerView still exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs a loaded or expanded playlist as this
     * screen's list, keeping the current shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepPlaying = false;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlaying is decided before the list is replaced. It is true when the service
                // has no playlist or holds the list about to be swapped out, so the service then
                // moves to the new object.
                if (Audio620415.this.audioService != null && (Audio620415.this.audioService.getPlaylist() == null || Audio620415.this.audioService.getPlaylist().isSameAs(Audio620415.this.playlist))) {
                    keepPlaying = true;
                }
                // The modes are read before the swap and copied onto the loaded list. Because
                // getRepeatMode and getShuffleMode consult the saved preferences first, the stored
                // choice overrides whatever the file carried.
                repeatMode = Audio620415.this.getRepeatMode();
                shuffleMode = Audio620415.this.getShuffleMode();
                loadedPlaylist = Audio620415_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio620415.this.playlist = loadedPlaylist;
                    Audio620415.this.playlist.repeatMode = repeatMode;
                    Audio620415.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index over to the
                    // new list before the adapter and mode icons are redrawn.
                    Audio620415.this.syncServicePlaylist(Audio620415.this.playlist);
                    Audio620415.this.refreshAdapter();
                    Audio620415.this.updateModeIcons();
                    // A loaded list is written back through the manager; the expanded case below
                    // does not save here, since its expand request already asked the manager to
                    // save after expanding.
                    Audio620415.this.savePlaylist();
                    if (keepPlaying) {
                        Audio620415.this.audioService.setPlaylist(Audio620415.this.playlist);
                        Audio620415.this.audioService.startPosition = 0;
                    }
                    Audio620415.this.refreshPlaybackUi();
                    // Reinstalling the list goes through refreshPlaybackUi, which stops the
                    // blinking, so a paused track gets its blinking clock restarted here.
                    if (Audio620415.this.audioService != null && Audio620415.this.isCurrentPlaylistPlaying() && Audio620415.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio620415.this.startTimeBlinking();
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays, which also shows the refresh spinner until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                Audio620415.this.expandPlaylist();
            } else if ("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio620415.this.audioService != null && (Audio620415.this.audioService.getPlaylist() == null || Audio620415.this.audioService.getPlaylist().isSameAs(Audio620415.this.playlist))) {
                    keepPlaying = true;
                }
                repeatMode = Audio620415.this.getRepeatMode();
                shuffleMode = Audio620415.this.getShuffleMode();
                loadedPlaylist = Audio620415_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio620415.this.playlist = loadedPlaylist;
                    Audio620415.this.playlist.repeatMode = repeatMode;
                    Audio620415.this.playlist.shuffleMode = shuffleMode;
                    Audio620415.this.syncServicePlaylist(Audio620415.this.playlist);
                    Audio620415.this.refreshAdapter();
                    Audio620415.this.updateModeIcons();
                    if (keepPlaying) {
                        Audio620415.this.audioService.setPlaylist(Audio620415.this.playlist);
                        Audio620415.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager reports no current playlist, so an
                // empty expansion never leaves it spinning.
                Audio620415.this.hideRefreshAction();
            } else if (!"com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, only a failed expansion hides the
                // spinner, and the status extra must name a PlaylistStatus constant or valueOf throws.
                String status = intent.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            Audio620415.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText. It is saved in the instance state and compared with
     * the no_track string to decide when a title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the bindService result from onStart and is set again on connect, so a bind that failed
     * is retried on the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation pass now running; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved with the instance state and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text dialog 2 shows. onPrepareDialog reads
     * them, and they are saved so a recreated screen can show the same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog(3) reads it, and a non-null value in the
     * saved state tells onCreate that a lookup was in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * Track-info lookup in flight. Cancelling dialog 3 or destroying the activity cancels it.
     */
    LoadTask trackInfoTask;
    /**
     * URI compared by isNewHtml. A live stream with this URI skips the stream-info request and
     * goes straight to Audio620415_TrackInfoReloadTask.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from expandable resources. That enables the refresh menu item,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are present, and the flag
     * is cleared.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner then and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. It controls whether the dialog's scroll position is saved
     * and which age limit onCreate passes when loading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi playlistCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app label resource. The share fallback text uses it for the
     * app name.
     */
    int appLabelRes = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 when
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track whose sound is waiting on the same permission chain; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * serviceBound turns true in the connection callback. serviceBindRequested covers the time
     * between bindService and that callback. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu and options-menu entries for ringtone, notification,
     * alarm, share and the share action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showSaveOption = true;
    /**
     * Current phase of the blinking clock; each tick of progressBlinker flips it.
     */
    private boolean progressVisible = false;
    /**
     * Created during construction, so its runnables run on the thread that created the activity.
     * Dialog work from lookup results is posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, either
     * on service connection or in refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it redraws the controls, agrees with the service on
     * which playlist object to use and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. The null checks below allow for serviceRef
            // yielding no service.
            Audio620415.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio620415.this.serviceBound = true;
            Audio620415.this.refreshPlaybackUi();
            if (Audio620415.this.audioService != null && Audio620415.this.isCurrentPlaylistPlaying() && Audio620415.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio620415.this.startTimeBlinking();
            }
            if (!(Audio620415.this.playlist == null || Audio620415.this.audioService == null)) {
                Playlist servicePlaylist = Audio620415.this.audioService.getPlaylist();
                // A service without tracks takes this list. As on every hand-over, startPosition and
                // autoplay are reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio620415.this.audioService.setPlaylist(Audio620415.this.playlist);
                    Audio620415.this.audioService.startPosition = 0;
                    Audio620415.this.audioService.setAutoStart(false);
                } else if (Audio620415.this.playlist.isSameAs(servicePlaylist)) {
                    Audio620415.this.playlist = servicePlaylist;
                    Audio620415.this.audioService.startPosition = 0;
                    Audio620415.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio620415.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit index from the intent wins over pendingAutoPlay. Either request is
                // used once and cleared, so reconnecting later does not restart playback.
                if (Audio620415.this.autoPlayTrack >= 0) {
                    Audio620415.this.playTrack(Audio620415.this.autoPlayTrack);
                    Audio620415.this.autoPlayTrack = -1;
                    Audio620415.this.pendingAutoPlay = false;
                } else if (Audio620415.this.pendingAutoPlay) {
                    Audio620415.this.playTrack(0);
                    Audio620415.this.pendingAutoPlay = false;
                }
            }
            // The icons are redrawn last because the modes may now fall back to the service's
            // values.
            Audio620415.this.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio620415.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect sets the cache file names and starts a new
     * reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Audio620415.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio620415.this.cacheBound = true;
            // The shared cache file is selected before this screen's own cache file name is passed
            // to mergeAndDelete.
            Audio620415.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio620415.this.audioCacheService.mergeAndDelete("Audio620415_cache.dat");
            // Reconciles the rows with the cache once it is reachable; onStop cancels the pass.
            Audio620415.this.cacheTask = new CacheSyncTask();
            Audio620415.this.cacheTask.activity = Audio620415.this;
            Audio620415.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection only clears the flag and the callback; the audioCacheService
            // reference stays until onStop nulls it.
            Audio620415.this.cacheBound = false;
            Audio620415.this.playlistCallback = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio620415.this.currentTimeView != null) {
                // View.INVISIBLE keeps the text's space so the row does not shift on
                // each blink. The flag flips after use, so ticks alternate.
                if (Audio620415.this.progressVisible) {
                    Audio620415.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio620415.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio620415.this.progressVisible = !Audio620415.this.progressVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself on the seek bar every 1000 ms while the
     * service is playing. It stops once playback stops or there is no service or bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio620415.this.audioService != null) {
                if (Audio620415.this.seekBar != null) {
                    int progress = Audio620415.this.audioService.getPosition();
                    if (progress != -1) {
                        Audio620415.this.seekBar.setProgress(progress);
                        Audio620415.this.setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        // A -1 position is passed straight to setProgress, which clamps it to the
                        // bar's minimum, so the bar shows 0 next to "0:00".
                        Audio620415.this.seekBar.setProgress(progress);
                        Audio620415.this.setCurrentTimeText("0:00");
                    }
                    if (Audio620415.this.audioService.isPlaying()) {
                        Audio620415.this.seekBar.postDelayed(Audio620415.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved dialog and spinner state, and then either
     * starts a playlist load, builds the list at once, or waits for a load that is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620415_activity_title);
        // The controls stub is inflated once here. Later lookups of play, pause, seekbar and the
        // time texts find views inside the inflated layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            // Without controls the stub takes no space.
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them. The other
        // buttons are only wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; it feeds the app-name fallback in the share texts.
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelRes(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts as the saved showing flag and becomes true when a lookup
            // item was saved too. Either way it selects the 0 age limit below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects and possibly replaces
            // it.
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is neither loading nor expanding, this screen starts its own work.
        // Otherwise it waits for the manager's broadcast and only shows the spinner if an
        // expansion is running.
        if (!Audio620415_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio620415_track_types, R.array.Audio620415_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved file up to a day old is requested normally; with the info dialog up or
                // loading, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the class name as id and the saved modes, and shown at once with no
                // manager round trip.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio620415/playlist_3";
                Playlist.PlaylistBuilder tracksExpander = expander.fromResources(this, R.array.Audio620415_track_files, R.array.Audio620415_track_titles, R.array.Audio620415_track_descriptions, R.array.Audio620415_track_types);
                tracksExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                this.playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On first creation both flags come from the resources. After recreation the saved
                // values restored above are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio620415_track_types, R.array.Audio620415_track_files);
            }
            if (Audio620415_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showInView(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is read only when a display is
        // returned.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the colour from the toolbar theme instead of a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the same keys onCreate reads, spelling included, so the dialog, spinner and title
     * state survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it after
     * refreshAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Binds both services and registers the three receivers. Each receiver is created only when
     * its field is null, and onStop nulls them, so every start registers each receiver exactly
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        // serviceBindRequested blocks a second bind while the first connection is pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev781143.app1039984.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside the audio service and unbound with it in onStop.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // All three filters carry the DEFAULT category, so broadcasts must match both an action
        // and that category to arrive.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service reference is currently held; the connection
        // callback redraws them once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio620415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind that is still pending is unbound too, and clearing both flags lets the next
        // onStart bind again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These cached views are dropped so the next update looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running when the activity goes away is cancelled, and the service
        // reference is dropped here rather than in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showInView(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Routes the control buttons. Play and pause go to the service; prev and next move the service
     * only when it holds this list; shuffle and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the whole list to the service and asks it to start at the list's
                    // current index, or 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on another list, or none, prev and next only move the local
                // cursor and redraw the rows; no audio starts.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only for rows that resolve to an item. The sound options
                // below are added for any valid index.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneOrSound.
            if (this.showRingtoneOption && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its widgets. Dialog 3 is the indeterminate progress shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and a cancel clear the showing flag, so the scroll position is
                        // no longer saved and onCreate uses the normal age limit.
                        Audio620415.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio620415.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio620415.this.trackInfoTask != null) {
                            // Cancelling stops the lookup and removes the dialog, so it is built
                            // fresh, with a fresh lookup, next time.
                            Audio620415.this.trackInfoTask.cancel(true);
                            Audio620415.this.trackInfoTask = null;
                            Audio620415.this.gettingTrackItem = null;
                            Audio620415.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Preparing dialog 2 fills it from the track fields. Preparing dialog 3 starts the lookup, so
     * every showDialog(3) begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field is shown with its heading and divider only when non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when a description is shown; the
                        // return skips the final return but ends the same way.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio620415.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The lookup path depends on the item: live streams fetch stream info unless their URI
            // matches lastBadHtml, assets read tags from an opened file descriptor, and anything
            // else is fetched remotely by URI.
            final AudioItem selectedItem = this.gettingTrackItem;
            if (selectedItem != null) {
                if (selectedItem.trackType.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        this.gettingTrackItem = selectedItem;
                        // The file listener shows the result, and a server that answers without a status
                        // line marks this URI in lastBadHtml.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio620415_TrackInfoFileListener(this, selectedItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(selectedItem.uri);
                        return;
                    }
                    // Posted like a real result, so dialog 3 is removed after this prepare call.
                    this.handler.post(new Audio620415_TrackInfoReloadTask(this, selectedItem));
                    return;
                }
                this.gettingTrackItem = selectedItem;
                // The metadata callback shows the tags read, or none, with the item's title and description.
                MetadataCallback metadataListener = new Audio620415_TrackInfoMetadataCallback(this, selectedItem);
                if (selectedItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = selectedItem.uri;
                        String folder = this.playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio620415.this.removeDialog(3);
                                    Audio620415.this.trackTitle = selectedItem.title;
                                    Audio620415.this.trackAlbum = "";
                                    Audio620415.this.trackArtist = "";
                                    Audio620415.this.trackYear = "";
                                    Audio620415.this.trackShoutcast = "";
                                    Audio620415.this.trackDescription = selectedItem.description;
                                    Audio620415.this.trackInfoScrollY = 0;
                                    Audio620415.this.showingTrackInfo = true;
                                    Audio620415.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(metadataListener);
                this.trackInfoTask = fileTask;
                fileTask.execute(selectedItem.uri);
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast says no track
            // info could be had. This is posted because it runs inside that dialog's own
            // preparation.
            if (this.handler != null) {
                this.handler.post(new Audio620415_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and keeps the refresh item
     * so the spinner can be expanded on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is gated by showSaveOption.
        if (this.showSaveOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // A spinner asked for before the menu existed is shown now that the refresh item can
            // be expanded.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding so the rebuilt list scrolls back
                // to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they report not handled and fall
            // through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a track in the service, the share text is the listening_to text for its
                // title, plus the item's URI when it is shareable. Example: title "Song" and a
                // shareable item give the listening_to text for "Song", then a space and the URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(this.playlist.getCurrentItem());
                }
                // An empty text falls back to the listening_to format filled with the app name.
                String message = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, this.appLabelRes)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected receives them
            // as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the repeat-off entry.
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the context-menu action chosen by group id on the row whose position is the item id.
     * Every handled group returns true even when its preconditions stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 is not a row position from this menu, so the item is passed to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.showRingtoneOption) {
                    // Setting a sound first needs write-settings access and then storage
                    // permission. With settings access already granted, the storage step runs at
                    // once; otherwise the settings screen is offered first.
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    // Sharing a row uses the same text builder as the options share, with the
                    // app-name fallback when the text is empty.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String listeningTo = getListeningToText(selectedItem);
                            String message = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, this.appLabelRes)) : listeningTo;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog(3) reads
                        // it to start the lookup.
                        this.gettingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code because extras are ignored
                        // when PendingIntents are matched. With a reused code and no FLAG_UPDATE_CURRENT,
                        // an existing one would be returned with its old track index and title.
                        int requestCode = RequestCodes.next();
                        // The playlist and title are captured here, so the PendingIntent carries
                        // the list as it is when the download is requested.
                        Playlist capturedPlaylist = this.playlist;
                        String capturedTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev781143.app1039984.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                        if (capturedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_ID", capturedPlaylist.playlistId);
                        }
                        // The play intent carries the list's id, the manager prefix, the track
                        // index, the title and a load PendingIntent for PLAYLIST_FILE that has its
                        // own fresh request code.
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_MANAGER_PREFIX", Audio620415_PlaylistManager.getPrefix());
                        if (!(capturedTitle == null || capturedTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TITLE", capturedTitle);
                        }
                        Intent loadIntent = Audio620415_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE stops whoever sends the PendingIntent from changing its
                        // extras.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pi != null) {
                            // With the cache service bound, the download with autoplay goes
                            // straight to it. Otherwise a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // The break inside the if leaves the switch, so the intent fallback runs
                        // only when the cache service is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selectedItem.uri);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the service's list;
                // on any other row the choice does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean refreshNeeded = false;
                    // On the playing row the service seeks to 0 and the stored progress for its
                    // URI is reset. On another row only the stored progress is reset, which needs
                    // the cache service. Rows are redrawn only if something changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        refreshNeeded = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts and dropping the brackets
     * when all are empty, then appends the URI for remote items. Title "Song", album "LP" and
     * artist "Band" give "Song (LP, Band)". With no title the URI is used, and a null item yields
     * the format with an empty string.
     */
    private String getListeningToText(AudioItem item) {
        // Example: title "Song" with artist "Band" only gives "Song (Band)"; with album "LP" as
        // well it gives "Song (LP, Band)".
        String currentTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String currentAlbum = item.album;
            String currentArtist = item.artist;
            String currentYear = item.year;
            boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
            boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
            boolean hasYear = currentYear != null && currentYear.length() > 0;
            currentTitle = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                currentTitle = currentTitle + " (";
                if (hasAlbum) {
                    currentTitle = currentTitle + currentAlbum;
                    if (hasArtist) {
                        currentTitle = currentTitle + ", " + currentArtist;
                    }
                    if (hasYear) {
                        currentTitle = currentTitle + ", " + currentYear;
                    }
                } else if (hasArtist) {
                    currentTitle = currentTitle + currentArtist;
                    if (hasYear) {
                        currentTitle = currentTitle + ", " + currentYear;
                    }
                } else if (hasYear) {
                    currentTitle = currentTitle + currentYear;
                }
                currentTitle = currentTitle + ")";
            }
            // The URI is appended only for shareable items, after a space when a title precedes
            // it.
            if (item.isShareable()) {
                if (currentTitle.length() > 0) {
                    currentTitle = currentTitle + " ";
                }
                currentTitle = currentTitle + item.uri;
            }
        } else if (!(item == null || item.uri == null || item.uri.length() <= 0)) {
            currentTitle = item.uri;
        }
        return getString(R.string.listening_to, currentTitle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload. EXPANDED re-expands from resources; SAVED reloads the
        // file, accepting one up to 24 hours old. Other states do nothing.
        if (this.playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio620415_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A primaryColor of -1 leaves the controls' background as it was; the accent colour is applied
     * in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * -1 takes the accent from the toolbar theme's primary colour; if the theme attribute does not
     * resolve, the previous accent stays. The shuffle and repeat icons get the theme's secondary
     * colour, or the accent when there is no theme.
     */
    private void applyToolbarColor(int newColor) {
        int toolbarTheme;
        if (newColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        } else {
            this.accentColor = newColor;
        }
        this.toolbarIconColor = this.accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, toolbarTheme), this.accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Then it restores
     * the scroll position and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio620415));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on a different list.
                // Example: paused on this same list, nothing starts, yet the request is still
                // cleared.
                if (this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.pendingAutoPlay = false;
                } else if (this.pendingAutoPlay) {
                    boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    this.pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Private preferences holding the persisted shuffle and repeat mode names.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Because loadSavedRepeatMode falls back to OFF when the key is absent, the playlist and
     * service values apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * getPreferences is the activity's own preferences file, so the index comes from
     * saveListState; with nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the menu item exists, and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no suitable file
     * exists. A NOT_LOADED answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.action.LOAD", null, this, Audio620415_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's current playlist with an empty list carrying the name, modes and class
     * id, then sends the four resource array ids. The manager expands them, saves the result to
     * PLAYLIST_FILE and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620415_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio620415/playlist_3";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio620415_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620415_track_files);
        expandIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620415_track_titles);
        expandIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620415_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620415_track_types);
        expandIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The list reaches the manager through setCurrentPlaylist rather than through the intent,
     * which carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager.action.SAVE", null, this, Audio620415_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio620415_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Redraws the bar, clock, title and buttons from the service. When there is no service or it
     * holds another list, everything is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the current text only when no title view is cached,
                // no text is set, or the text is no_track, so an error message already shown is
                // kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getTrackTitle());
                }
                String progressText;
                int progress = this.audioService.getPosition();
                // A position or duration of -1 is shown as "0:00".
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    progressText = TimeFormat.format(progress);
                } else {
                    this.seekBar.setProgress(0);
                    progressText = "0:00";
                }
                setCurrentTimeText(progressText);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A drag by the user seeks the service only when it holds this list; the clock follows
            // the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio620415.this.audioService != null) {
                        if (Audio620415.this.isCurrentPlaylistPlaying()) {
                            Audio620415.this.audioService.seekTo(progress);
                        }
                        Audio620415.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Same order as getRepeatMode: saved preference first, whose default is SEQUENTIAL, then the
     * local list, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Starts the blink timer, whose ticks alternate the clock between visible and invisible.
     */
    private void startTimeBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Nothing happens until the clock view has been looked up; stopping then leaves the clock
     * visible rather than in its hidden phase.
     */
    private void stopTimeBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Pause shows only while playing and the service holds this list; in every other case play
     * shows, so exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentlyPlaying = false;
        if (playing && isCurrentPlaylistPlaying()) {
            isCurrentlyPlaying = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentlyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentlyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText before updating the view, so the title survives recreation
     * even when the view is not yet found.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * True whenever the service holds this list, in any playback state, including paused and
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A null or empty name returns false without touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the position of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When the service list equals this.playlist, only the playback state is copied. A
                // service list that is a different list leaves the service untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played; otherwise that item is searched in the new list, first as an item,
                    // then by URI.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Moves the local cursor and, when the adapter has an item there and the service exists, hands
     * the list to the service and starts that track. Without a service nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next title update look the view up again.
            this.trackTitleView = null;
            // When not bound yet, the same play intent is used to bind, and the connection
            // callback redraws the controls; otherwise they are redrawn now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for the ringtone type. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, the folder and the type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the lookup, then on the handler removes the progress dialog and fills the fields for
     * dialog 2 from the stream info. Example: title "Radio" and stream title "News" give "Radio",
     * two line separators, then "News".
     */
    void showTrackInfo(final AudioItem selectedItem, final LoadResult streamInfo) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio620415.this.removeDialog(3);
                    // Empty info is detected by identity with LoadResult.empty().
                    if (streamInfo == null || streamInfo == LoadResult.empty()) {
                        Audio620415.this.trackTitle = selectedItem.title;
                        Audio620415.this.trackShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getStreamTitle().length() > 0) {
                            Audio620415.this.trackTitle = selectedItem.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle();
                        } else {
                            Audio620415.this.trackTitle = selectedItem.title;
                        }
                        // The status line reads online for any non-zero status and offline for 0,
                        // followed by the current, peak, maximum and bitrate lines.
                        Audio620415.this.trackShoutcast = Audio620415.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio620415.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator + Audio620415.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineSeparator + Audio620415.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineSeparator + Audio620415.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    Audio620415.this.trackArtist = "";
                    Audio620415.this.trackAlbum = "";
                    Audio620415.this.trackYear = "";
                    Audio620415.this.trackDescription = selectedItem.description;
                    Audio620415.this.trackInfoScrollY = 0;
                    Audio620415.this.showingTrackInfo = true;
                    Audio620415.this.showDialog(2);
                    Audio620415.this.isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Bridges for the track-info helpers Audio620415_TrackInfoMetadataCallback and
     * Audio620415_TrackInfoReloadTask, under the names they call: clear the finished request, bind
     * the fields to dialog 2 and reset its scroll position.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
    }

    void bindTrackInfo() {
        // Nothing to do ahead: the showDialog(2) that follows runs onPrepareDialog(2), which fills
        // the dialog's views from the track fields.
    }

    void resetTrackInfoState() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable in the icon colour, while SHUFFLE keeps the
     * current drawable and tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int shuffleIconColor;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconColor = this.toolbarIconColor;
                    break;
                case SHUFFLE:
                    shuffleIconColor = this.accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the icon colour; ONE_TRACK and ALL_TRACKS end in the
     * accent colour applied after the switch, with their own drawables.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        int repeatIconColor = this.accentColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (newRepeatMode) {
                case OFF:
                    repeatIconColor = this.toolbarIconColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is reshuffled on each switch to SHUFFLE. The service list is reshuffled only
     * when hasSameOrder reports a different order from the local list, or there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is persisted so getShuffleMode returns it on every later read,
                // including after a reload.
                editor.putString(PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, persists the name and
     * shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A null URI returns false, so a live stream without a URI takes the reload path instead of a
     * stream-info request.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code doubles as the ringtone kind: 1 ringtone, 2 notification, 3 alarm.
     * onRequestPermissionsResult uses the same cases. When storage is already granted, the sound
     * is set at once.
     */
    private void requestPermissionAndSetRingtone(int requestCodeForPermissionRequest, int trackIndex) {
        // Both fields wait for the permission result and go back to -1 afterwards.
        this.permissionRequestCode = requestCodeForPermissionRequest;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, OK asks for the permission with the pending code; Cancel, a
            // back-out or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio620415.this.permissionRequestCode = -1;
                                Audio620415.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620415.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio620415.this.permissionRequestCode);
                                return;
                            default:
                                Audio620415.this.permissionRequestCode = -1;
                                Audio620415.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio620415.this.permissionRequestCode = -1;
                        Audio620415.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCodeForPermissionRequest);
            return;
        }
        switch (requestCodeForPermissionRequest) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues the chain when it returns.
     */
    private void requestWriteSettingsPermission(int requestCodeForPermissionRequest, int trackIndex) {
        this.permissionRequestCode = requestCodeForPermissionRequest;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio620415.this.permissionRequestCode = -1;
                        Audio620415.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev781143.app1039984"));
                        Audio620415.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Audio620415.this.permissionRequestCode = -1;
                        Audio620415.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio620415.this.permissionRequestCode = -1;
                Audio620415.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If settings can now be written and a request is pending, the chain continues to the
        // storage step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestPermissionAndSetRingtone(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A missing or denied result sets nothing. The pending fields are reset afterwards
                // for every request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // A missing manager counts as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android M no runtime check exists, so write access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode changes replace its text instead of queuing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
}
