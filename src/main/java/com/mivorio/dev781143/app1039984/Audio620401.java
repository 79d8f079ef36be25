/*
 * Runs one audio screen across its lifecycle. onCreate restores the saved state and either builds
 * the playlist straight from the resource arrays or asks Audio620401_PlaylistManager to load or
 * expand a saved copy, which playlistReceiver then installs. onStart binds AudioService and
 * AudioCacheService and registers both receivers; onStop may save the list, then unbinds,
 * unregisters and drops the seek bar. Track info passes from pendingItem through dialog 3, a task
 * started in onPrepareDialog and the Audio620401_TrackInfo* callbacks into dialog 2. Sound
 * requests pass from setSound through the write-settings screen and the storage permission to
 * startSetRingtone, and the shuffle and repeat modes live in shared preferences.
 */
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The fifth audio screen, on the template of the other four: its tracks from the four
 * Audio620401 arrays (an expandable list through Audio620401_PlaylistManager), the music controls
 * of a bound AudioService, the options and row menus, the track-info dialog (2, with 3 while the
 * info loads; the helpers Audio620401_TrackInfo* are its task's callbacks) and the cache actions of a
 * bound AudioCacheService.
 */
public class Audio620401 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix of the action, broadcast and extra names built in this class; EXTRA and every name
     * assembled from P change with it.
     */
    private static final String P = "com.mivorio.dev781143.app1039984.";
    private static final String EXTRA = P + "extra.";
    /**
     * One file name serves loadPlaylist, savePlaylist, expandPlaylist and the load intent of row
     * group 11, so they all read and write the same saved copy.
     */
    private static final String PLAYLIST_FILE = "Audio620401_playlist.json";
    /** The RingtoneManager type of the row menu's sound groups 1 to 3 (which are also the permission request codes). */
    private static final int[] SOUND_TYPES = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    /**
     * Static, so a single checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // The track-info dialog's fields, filled by showTrackInfo and the Audio620401_TrackInfo* helpers.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by the helpers and showTrackInfo when dialog 2 gets new info, cleared by its OK button
     * and by cancelling it; saved so onPrepareDialog refills the views after recreation.
     */
    boolean showingTrackInfo;
    /** The uri of the last stream whose server gave no status line; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * Scroll offset of dialog 2's text: read from the view in onSaveInstanceState, applied by
     * bindTrackInfo, and reset to 0 for new info by resetTrackInfoState.
     */
    int trackInfoScrollY;
    /**
     * The row whose info dialog 3 fetches. It is saved with the state so the fetch starts again
     * when the dialog returns, and clearTrackInfo nulls it once the fetch is over.
     */
    AudioItem pendingItem;
    /**
     * The fetch in progress; cancelled when dialog 3 is cancelled and in onDestroy, and nulled by
     * clearTrackInfo.
     */
    LoadTask infoTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; bindTrackInfo returns without doing anything
     * while it is null.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so it posts to the main thread; the track-info helpers are posted
     * through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True only when bindService succeeded, so onStop unbinds only a connection that was made.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding the same way serviceBound tracks the audio one.
     */
    private boolean cacheBound;
    /**
     * At most one reconciliation runs per binding; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Whether the list is built and saved through the manager rather than straight from the
     * arrays; worked out by Playlist.isExpandable on a fresh start and otherwise restored from the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; false removes it, and refreshItem stays
     * null.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is asked for before the menu exists, so onCreateOptionsMenu
     * can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Row index taken from the AutoPlayTrack extra; it is set back to -1 once it has been
     * consumed.
     */
    private int autoPlayTrack = -1;
    private int requestType = -1;
    /**
     * Together with requestType, the sound request waiting on a settings or permission answer, -1
     * and -1 when none is waiting.
     */
    private int requestTrackIndex = -1;
    /**
     * Label resource kept for the share text used when there is nothing else to share.
     */
    private int appLabelRes;
    /**
     * Kept unchanged by applyToolbarColors when neither the caller nor the toolbar theme gives a
     * colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Mirror of the text in the track title view, written only by setTrackTitle, so it can be
     * saved and compared with no_track.
     */
    private String statusText;
    /**
     * One toast is reused, so a new mode message replaces the old one instead of queuing after it.
     */
    private Toast toast;
    /**
     * Looked up afresh by updatePlaybackUi and nulled in onStop; progressRunnable and the
     * POSITION_CHANGED branch skip their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick; decides whether the current time is shown or hidden next.
     */
    private boolean blinkState;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio620401_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Whether the parent can be reached is left to the shared checker.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view first, so every findViewById below relies on this
        // call running first.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620401_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        playerStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps the id given in its own layout.
        playerStub.setInflatedId(View.NO_ID);
        // Inflation replaces the stub, so the control ids can be found only after this line.
        playerStub.inflate();
        for (int id : new int[]{ R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes leave the list's own size alone, so the RecyclerView can skip a relayout
        // when they happen.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        appLabelRes = AppInfo.getLabelRes(this);

        // True when a track-info fetch was pending as the state was saved.
        boolean gettingTrackInfo = false;
        // Every key read here is written by onSaveInstanceState, so the two must change together.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle also restores statusText, so the saved title survives recreation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1: no track to play. Consumed by refreshAdapter or onServiceConnected, whichever finds
        // both the playlist and the service.
        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // While the manager is still loading, its broadcast delivers the playlist.
        if (Audio620401_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation the flags come from the bundle, so they are worked out here only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620401_track_types, R.array.Audio620401_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio620401_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // The manager is idle, so this screen decides itself how the playlist is obtained.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620401_track_types, R.array.Audio620401_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or pending, any saved copy will do.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that is not expandable comes straight from the four arrays and is shown
                // at once, with no broadcast awaited.
                playlist = newPlaylistBuilder().fromResources(this, R.array.Audio620401_track_files, R.array.Audio620401_track_titles,
                        R.array.Audio620401_track_descriptions, R.array.Audio620401_track_types).build();
                refreshAdapter();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdHelper also keeps this activity and container, which lets AdHelper.reload in onRestart
        // show the ad again.
        AdHelper.showInView(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // -1 asks for the toolbar theme's primary colour, since no toolbar swatch has arrived yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The audio and cache services are bound here and unbound in onStop.
        Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
        // The same player type 0 is sent with the play intents in onClick and group 11.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // The connection callbacks set audioService and cacheService once the bindings complete.
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        cacheBound = bindService(new Intent(P + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // screen is started.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);

        filter = new IntentFilter(Audio620401_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio620401_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio620401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio620401_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The four manager answers that playlistReceiver handles.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Shows the controls without a service until onServiceConnected draws them again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Shows the ad again in the container recorded by the last showInView call.
        AdHelper.reload();
        // An expandable list is expanded again after an expansion, and reloaded after a save.
        if (playlistExpandable) {
            // EXPANDED re-expands the list from the arrays; SAVED reloads the saved copy if it is
            // at most a day old; any other status changes nothing here.
            PlaylistStatus status = Audio620401_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets refreshAdapter scroll back to the same row later.
        saveListPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A list built from the arrays needs no saving; an expanded one is saved unless the
        // manager is at it already.
        if (playlistExpandable && !Audio620401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // doInBackground checks isCancelled before each row, so the reconciliation stops
            // partway through the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, the row actions fall back to intents for download and
            // delete, and cancelling a download does nothing.
            cacheService = null;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        // Matches the two registrations in onStart.
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Without a seek bar the one-second progress loop ends.
        seekBar = null;
        // A running refresh animation is collapsed, and a pending one is dropped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // Cancelling ends the fetch, so its callbacks should not show the dialog after the
            // screen is gone.
            infoTask.cancel(true);
        }
        // Drops the task and pendingItem together.
        clearTrackInfo(this);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is restarted from it when dialog 3 comes back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 shows; otherwise the key is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load retries the same container as onCreate.
        AdHelper.showInView(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int background, int iconColor) {
        // -1 leaves the controls' background as it is.
        if (background != -1) {
            // Colours the controls bar to match the toolbar swatch.
            findViewById(R.id.music_controls).setBackgroundColor(background);
        }
        applyToolbarColors(iconColor);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Plays the screen's playlist from its current track.
            if (audioService != null) {
                // The service is given this screen's playlist before the play intent goes out, so
                // it plays this list's rows.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = serviceIntent(audioService.getPlayAction());
                playIntent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                // The service's own action strings are used, so the intent names the pause or stop
                // action the service expects.
                startService(serviceIntent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service steps when it is on this playlist; otherwise only the selection moves.
            if (isPlayingPlaylist()) {
                startService(serviceIntent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // With no service on this list, moving the selection only changes the
                    // highlighted row, and the adapter is told to redraw.
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                notifyAdapter();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap toggles between the two modes; the toast confirms the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions, such as a click on a row that has no position, are ignored.
        if (itemPosition >= 0) {
            playTrack(itemPosition);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // needRefreshAction decides whether the refresh item appears at all.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh animation asked for before the menu existed starts now.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items mirror the modes stored in preferences, not the service's playlist.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The mode items also go to the superclass; repeat needs a playlist.
            case R.id.shuffle_mode_off:
                // Menu choices pass a null status, so showToast shows nothing for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items fall through to the superclass and change
                // nothing here.
                if (playlist != null) {
                    setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                            : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.share:
                // The service's track first, then the list's current one, then the app.
                String desc = "";
                // Example: service title "Song" on a shareable item with uri u gives the
                // listening_to text for "Song", then a space, then u; an empty title or no_track
                // leaves only u.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        desc += (desc.length() > 0 ? " " : "") + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                // An empty description falls back to the app's name in the listening_to text.
                share(desc.length() > 0 ? desc : getString(R.string.listening_to, AppInfo.getName(this, appLabelRes)));
                return true;
            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(serviceIntent(audioService.getStopAction()));
                }
                return true;
            case R.id.refresh:
                // refreshAdapter restores the position when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                return true;
        }
        // Unhandled items, and mode items that broke out of the switch, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        AudioItem item = playlist != null ? playlist.getItem(itemPosition) : null;
        if (item == null) {
            return;
        }
        // The item id is the row; the group is the action. The adapter adds groups 11 to 19.
        menu.setHeaderTitle(item.title);
        // The group numbers here are the cases in onContextItemSelected, and each item's id is the
        // row position.
        menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        // The ringtone entry appears only when the device has a phone, which startSetRingtone
        // checks again.
        if (hasPhoneService()) {
            menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position, as set in onCreateItemContextMenu and by the adapter.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            // An unknown row is left to the superclass, as is an unknown group in the default
            // case.
            return super.onContextItemSelected(menuItem);
        }
        // Whether this row is the service's current track on this playlist; groups 16 to 18 touch
        // the service only when it is.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
        switch (menuItem.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // The group also picks the sound type in SOUND_TYPES and serves as the permission
                // request code.
                setSound(menuItem.getGroupId(), position);
                break;
            case 4:
                share(describeItem(item));
                break;
            case 6:
                // Dialog 3 shows progress; its onPrepareDialog starts the fetch for pendingItem.
                pendingItem = item;
                // showDialog calls onPrepareDialog, which reads pendingItem, so the item has to be
                // set first.
                showDialog(3);
                break;
            case 11:
                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    // The cache service plays the track when it is downloaded; AudioService loads
                    // this screen's saved playlist first if it holds another. Each PendingIntent
                    // gets its own request code, so that they do not match earlier ones.
                    Intent playIntent = new Intent(P + "audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
                    playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                    // The playlist id and the manager prefix go with the intent, along with the
                    // load intent below.
                    playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.playlistId);
                    playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio620401_PlaylistManager.getPackagePrefix());
                    if (item.title != null && !item.title.isEmpty()) {
                        playIntent.putExtra(EXTRA + "TITLE", item.title);
                    }
                    Intent loadIntent = Audio620401_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent autoPlay = PendingIntent.getService(this, RequestCodes.next(), playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (cacheService != null) {
                        // The bound service downloads directly; without it the same request goes
                        // out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                        cacheService.download(item.uri, false, true, autoPlay);
                    } else {
                        startService(cacheIntent("DOWNLOAD", item.uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay));
                    }
                }
                break;
            case 12:
                // Same checks as group 11, but the download carries no autoplay.
                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(item.uri);
                    } else {
                        startService(cacheIntent("DOWNLOAD", item.uri).putExtra(EXTRA + "AUTOPLAY", false));
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service.
                if (cacheService != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            case 16:
            case 17:
                // Pause and stop apply to the service's current track of this playlist.
                if (current) {
                    // Resets the start position and turns auto start off before pausing or
                    // stopping, as in playTrack.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(serviceIntent(menuItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction()));
                }
                break;
            case 18:
                // Back to the start: the service seeks when it is on this track, and the cached
                // progress of the item is reset.
                if (current) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    // Seeks only when the service plays this row; the cached progress is reset
                    // whenever the cache service is bound.
                    audioService.seekTo(0);
                }
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, 0);
                }
                if (current || cacheService != null) {
                    // Redraws only when something above changed.
                    notifyAdapter();
                }
                break;
            case 19:
                if (cacheService != null) {
                    // Deletes through the bound service, otherwise by a DELETE intent with the
                    // row's uri.
                    cacheService.deleteCachedFile(item.uri);
                } else {
                    startService(cacheIntent("DELETE", item.uri));
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and reused by later showDialog calls until removeDialog drops
        // it; the helpers remove dialog 3 so the next request builds a fresh one.
        switch (id) {
            case 2:
                // The track info. Closing it either way ends showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Shown while the info loads; cancelling it stops the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task (as when the item was null) cancelling only closes the
                        // dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfo(Audio620401.this);
                            // Removed rather than only dismissed, so the next showDialog(3) builds
                            // it afresh.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // After recreation the fields come from the bundle, and this refills the views with
            // them.
            if (showingTrackInfo) {
                bindTrackInfo(this);
            }
        } else if (id == 3) {
            // Starts the fetch for pendingItem. The helpers remove this dialog; they are posted
            // when they would run inside this call.
            AudioItem item = pendingItem;
            // A null item, for instance after recreation with nothing pending, posts only the
            // error toast.
            if (item == null) {
                handler.post(new Audio620401_TrackInfoErrorTask(this));
            } else if (item.trackType.isLiveStream()) {
                // Example: a live uri equal to lastBadHtml is not asked again; the reload task
                // shows just the title and description.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    StreamInfoTask task = new StreamInfoTask(new Audio620401_TrackInfoFileListener(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    handler.post(new Audio620401_TrackInfoReloadTask(this, item));
                }
            } else if (item.isAsset()) {
                try {
                    String folder = playlist != null ? playlist.folder : null;
                    // Folder "Audio620401" and uri "a.mp3" open the asset "Audio620401/a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                    AssetMetadataTask task = new AssetMetadataTask(new Audio620401_TrackInfoMetadataCallback(this, item));
                    task.execute(getAssets().openFd(path));
                    infoTask = task;
                } catch (IOException e) {
                    e.printStackTrace();
                    clearTrackInfo(this);
                    handler.post(new Audio620401_TrackInfoErrorTask(this));
                }
            } else {
                // Any other track is read through RemoteTrackInfoTask with the same callback as an
                // asset.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio620401_TrackInfoMetadataCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a stream's status (or, for LoadResult.empty(), only the item's title and description)
     * in dialog 2, whose onPrepareDialog fills its views. Called by Audio620401_TrackInfoFileListener
     * from the task's result; the dialogs change on a later turn.
     */
    static void showTrackInfo(final Audio620401 activity, final AudioItem item, final LoadResult info) {
        // Runs at once on the calling thread, while the dialog work below waits on the main-thread
        // handler.
        clearTrackInfo(activity);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);
                // The platform's line separator splits the rows of the info text.
                String lineFeed = System.getProperty("line.separator");
                activity.trackInfoTitle = item.title;
                activity.trackInfoShoutcast = "";
                // LoadResult.empty() is compared by identity; it and null both leave the shoutcast
                // text empty.
                if (info != null && info != LoadResult.empty()) {
                    // Example: title "Song" and stream title "Station" give "Song", two line
                    // separators, then "Station".
                    if (info.getStreamTitle().length() > 0) {
                        activity.trackInfoTitle = item.title + lineFeed + lineFeed + info.getStreamTitle();
                    }
                    // Example: status 0 gives the offline string, then current and unique
                    // listeners, peak, maximum and bitrate, each on its own line; any non-zero
                    // status gives online.
                    activity.trackInfoShoutcast = activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineFeed + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineFeed + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineFeed + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineFeed + activity.getString(R.string.metadata_bitrate, info.bitrate);
                }
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.description;
                activity.showingTrackInfo = true;
                // New info starts from the top, as bindTrackInfo then scrolls to 0.
                resetTrackInfoState(activity);
                activity.showDialog(2);
            }
        });
    }

    /**
     * The fetch is over: forgets its task and item.
     */
    static void clearTrackInfo(Audio620401 activity) {
        // Both fields clear together, so a later dialog 3 starts from a clean state.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields; a row whose value is empty is hidden.
     */
    static void bindTrackInfo(final Audio620401 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
        bindTrackInfoRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        bindTrackInfoRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        bindTrackInfoRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        bindTrackInfoRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        // Each row is hidden when its field is empty, so a stream shows only its title, shoutcast
        // and description rows.
        bindTrackInfoRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
        // Posted, so that it runs once the new text is laid out.
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, activity.trackInfoScrollY);
            }
        });
    }

    private static void bindTrackInfoRow(View view, int headingId, int lineId, int textId, String value) {
        // Example: null or "" hides the heading, the line and the text; any other value shows all
        // three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * New info shows from its top.
     */
    static void resetTrackInfoState(Audio620401 activity) {
        activity.trackInfoScrollY = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: back from the write-settings screen; the sound request goes on if it was allowed.
        if (requestCode == 50) {
            // The request goes on only if settings are now writable and a request is still
            // waiting; otherwise it is dropped.
            if (canWriteSettings() && requestType != -1 && requestTrackIndex != -1) {
                setSound(requestType, requestTrackIndex);
            } else {
                clearSoundRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound groups asking for storage.
        if (requestCode >= 1 && requestCode <= 3) {
            // An empty result, such as an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The request code is the menu group, so it indexes SOUND_TYPES straight away: 1
                // ringtone, 2 notification, 3 alarm.
                startSetRingtone(requestTrackIndex, SOUND_TYPES[requestCode]);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The request is dropped after any answer, granted or not.
        clearSoundRequest();
    }

    /**
     * Sets the row's track as a sound (group 1 ringtone, 2 notification, 3 alarm). System settings
     * must be writable and storage granted first; each is asked for, and the request is kept
     * until the answer comes back.
     */
    private void setSound(final int group, int position) {
        // Stored first, so the settings screen and the permission answer can resume this request.
        requestType = group;
        requestTrackIndex = position;
        // Writable settings are asked for first; storage is checked only once they are granted.
        if (!canWriteSettings()) {
            showChoiceDialog(getString(R.string.write_settings_permission_request), new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the settings page for this app's package; onActivityResult handles
                    // code 50.
                    intent.setData(Uri.parse("package:com.mivorio.dev781143.app1039984"));
                    startActivityForResult(intent, 50);
                }
            });
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new Runnable() {
                    @Override
                    public void run() {
                        // The group becomes the request code that onRequestPermissionsResult maps
                        // back to a sound type.
                        ActivityCompat.requestPermissions(Audio620401.this, permission, group);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, permission, group);
            }
        } else {
            startSetRingtone(position, SOUND_TYPES[group]);
            // Nothing is pending once the service has been started, so the request clears at once.
            clearSoundRequest();
        }
    }

    private void clearSoundRequest() {
        requestType = -1;
        requestTrackIndex = -1;
    }

    /**
     * Asks the user; the positive button runs onYes, anything else drops the sound request.
     */
    private void showChoiceDialog(String message, final Runnable onYes) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button goes on; the negative button and cancelling both drop
                // the request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onYes.run();
                } else {
                    clearSoundRequest();
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearSoundRequest();
                    }
                })
                .create()
                .show();
    }

    /**
     * Hands the track to SetRingtoneService, after checking storage, the track, that it is no
     * live stream and, for a ringtone, a phone; a failed check shows a toast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        // Example: TYPE_ALARM gives the alarm_sound name used in the toasts below.
        String typeName = getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Checks in order: mounted storage, the row, not a live stream, then a phone for a
        // ringtone; the first failure decides the toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            // Tells a missing playlist apart from a row that the playlist lacks.
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
            // The folder goes with the item for the service.
            intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private void share(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }

    /**
     * Example: title "Song", album "Best", artist "Band", year "1999" give "Listening to Song
     * (Best, Band, 1999)", then a space and the uri when the item is shareable. Without a title
     * the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String info = "";
            // Values join in the order album, artist, year; empty ones are skipped along with
            // their comma.
            for (String value : new String[]{ item.album, item.artist, item.year }) {
                if (value != null && value.length() > 0) {
                    info += (info.length() > 0 ? ", " : "") + value;
                }
            }
            desc = item.title + (info.length() > 0 ? " (" + info + ")" : "") + (item.isShareable() ? " " + item.uri : "");
        } else if (item != null && item.uri != null) {
            // Without a title the uri stands alone; with neither, the listening_to text gets "".
            desc = item.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    private Intent serviceIntent(String action) {
        return new Intent(action, null, this, AudioService.class);
    }

    private Intent cacheIntent(String action, String uri) {
        // Built on the application context; the action is P plus "AudioCache.action." plus a name
        // such as DOWNLOAD or DELETE.
        return new Intent(P + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * The seed of the playlist: its storage key (whose folder holds the assets), id and modes.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio620401/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // The modes come from preferences, so a new seed keeps the user's choices.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        return builder;
    }

    /**
     * Hands the manager the seed, which it fills from the arrays and then saves.
     */
    private void expandPlaylist() {
        // The seed goes through the manager's static slot before the service is started with the
        // arrays.
        Audio620401_PlaylistManager.setLastPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Audio620401_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio620401_PlaylistManager.class);
        intent.putExtra(Audio620401_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio620401_track_files);
        intent.putExtra(Audio620401_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio620401_track_titles);
        intent.putExtra(Audio620401_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio620401_track_descriptions);
        intent.putExtra(Audio620401_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio620401_track_types);
        intent.putExtra(Audio620401_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager saves the result, so the next start can load it instead of expanding again.
        intent.putExtra(Audio620401_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Runs until playlistReceiver gets EXPANDED or an ERROR_EXPANDING status, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Loads the saved playlist if it is at most maxAgeMillis old (0: any age).
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as LOADED, or NOT_LOADED, which makes playlistReceiver expand from
        // the arrays.
        startService(Audio620401_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                .putExtra(Audio620401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
    }

    private void savePlaylist() {
        // The playlist goes through the same static slot the manager reads when saving.
        Audio620401_PlaylistManager.setLastPlaylist(playlist);
        startService(new Intent(Audio620401_PlaylistManager.ACTION_SAVE, null, this, Audio620401_PlaylistManager.class)
                .putExtra(Audio620401_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    /**
     * Before the refresh item exists, the request is only recorded; onCreateOptionsMenu acts on it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The refresh item expands to show progress, and the pending flag is cleared.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the flag even when the menu item is missing, so a later menu does not start the
        // animation.
        startProgressWhenReady = false;
    }

    /**
     * Shows the playlist in the list, and plays the track the screen was opened for once both
     * the playlist and the service are there.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created only once; later calls only swap in the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620401));
        } else {
            adapter.setPlaylist(playlist);
        }
        // Scrolls to the row saved in the last saveListPosition call.
        restoreListPosition();
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            // Autoplay never interrupts a service that plays, nor this playlist's paused track.
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                playTrack(autoPlayTrack);
            }
            // The request is consumed even when it did not play.
            autoPlayTrack = -1;
        }
    }

    private void notifyAdapter() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void restoreListPosition() {
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /**
     * Stores the first fully visible row (0 when none is) for restoreListPosition.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
        // stored as 0.
        int firstPosition = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        // commit writes synchronously, so the value is stored before the pause goes on.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", firstPosition).commit();
    }

    /**
     * Makes the row current, hands the playlist to the service and plays the row. Nothing plays
     * before the service is connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current row moves even without a service, so the list shows the selection.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must hold the row and the service must be connected; otherwise only the
        // selection changed.
        if (adapter != null && adapter.getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = serviceIntent(audioService.getPlayAction());
            playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
            startService(playIntent);
            updatePlaybackUi();
        }
    }

    /**
     * Carries the service's current track and state over to a freshly loaded copy of its playlist,
     * which the service then plays from. A service on another playlist keeps it.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // A service on another playlist keeps its own list unchanged.
            if (!servicePlaylist.isSameAs(loaded)) {
                return;
            }
            Playlist.beginSync();
            AudioItem current = audioService.getCurrentItem();
            // When the copies differ the current item is looked up in the loaded one, first as an
            // item, then by its uri; equal copies keep the same index.
            if (current != null && !servicePlaylist.isEqualTo(loaded)) {
                int index = loaded.indexOf(current);
                loaded.setCurrentIndex(index != -1 ? index : loaded.indexOfUri(current.uri));
            } else {
                loaded.setCurrentIndex(servicePlaylist.getCurrentIndex());
            }
            // The loaded copy takes over the service's playback state, so the rows show it.
            loaded.playbackState = audioService.getPlaybackState();
        }
        // A service with no playlist gets the loaded one as well.
        audioService.setPlaylist(loaded);
        audioService.startPosition = 0;
    }

    private boolean isPlayingPlaylist() {
        // isSameAs decides whether the service's list counts as this screen's, and most control
        // updates check it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A fixed file name rather than this class's, so any screen reading the same file shares
        // the modes.
        return getSharedPreferences("com.mivorio.dev781143.app1039984.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored value is a constant's name as written by setRepeatMode; a missing value means
        // OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A missing value means SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            // The service, the playlist and the preference each get the new mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIcons();
        showToast(status);
    }

    /**
     * Applies the mode to the playlist and the service's playlist (a shared one is shuffled once)
     * and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Example: the screen's list and the service's in the same order are both shuffled
            // only through the screen's list; a differing service list is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIcons();
        showToast(status);
    }

    private void showToast(String status) {
        // Null or empty status, as from the options menu, shows no toast.
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(status);
            toast.show();
        }
    }

    /**
     * The controls take the toolbar theme's colours: primary for the buttons and texts (colorPrimary
     * from the caller, or -1 for the theme's), secondary for a mode that is off.
     */
    private void applyToolbarColors(int colorPrimary) {
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 leaves themeColors null, so the primary colour stays as it was or as the
        // caller gave it.
        int[] themeColors = theme != 0 ? ThemeUtils.getThemeById(this, theme) : null;
        if (colorPrimary != -1) {
            primaryColor = colorPrimary;
        } else if (themeColors != null) {
            primaryColor = ThemeUtils.getPrimaryColor(themeColors);
        }
        // Without theme colours, modes that are off share the primary colour.
        secondaryColor = themeColors != null ? ThemeUtils.getSecondaryColor(themeColors, primaryColor) : primaryColor;
        for (int id : new int[]{ R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            ((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{ R.id.track_title, R.id.time_current, R.id.time_total }) {
            ((TextView) findViewById(id)).setTextColor(primaryColor);
        }
        updateModeIcons();
    }

    private void updateModeIcons() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        // Repeat one has its own icon; repeat off is drawn in the secondary colour.
        button.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        button.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        button.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackTitle(String title) {
        // statusText always follows the view, so the saved text matches the shown text.
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Shows a position in ms (-1: unknown) on the seek bar and the current time.
     */
    private void showPosition(int position) {
        // Example: -1 shows progress 0 and the time for 0.
        seekBar.setProgress(Math.max(position, 0));
        setText(R.id.time_current, TimeFormat.format(Math.max(position, 0)));
    }

    private void stopBlinking() {
        blinker.stop();
        // Blinking may have left the time hidden, so it is made visible again.
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
    }

    /**
     * Draws the controls from the service while it is on this playlist, or the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // A title set by a broadcast is kept; the service's title replaces only no title
                // or no_track.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                showPosition(audioService.getPosition());
                setText(R.id.time_total, TimeFormat.format(Math.max(duration, 0)));
                if (audioService.isPlaying()) {
                    // While playing, the position is refreshed every second.
                    seekBar.removeCallbacks(progressRunnable);
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so that none of them still shows a playing state.
            notifyAdapter();
        }
    }

    /**
     * Pause shows instead of play while the service plays this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while the service is playing and is on this playlist.
        boolean playing = isPlaying && isPlayingPlaylist();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Below API 23 there is no grant for this.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * While paused, the current time blinks.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            findViewById(R.id.time_current).setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            // Each tick shows or hides the time and flips the state for the next tick.
            blinkState = !blinkState;
        }
    });

    private final Runnable progressRunnable = new Runnable() {
        public void run() {
            // The loop ends when onStop nulls the seek bar or the service stops playing.
            if (audioService != null && seekBar != null) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the user's drags seek.
            if (fromUser && isPlayingPlaylist()) {
                // Seeks only while the service is on this playlist, and shows the new time at
                // once.
                audioService.seekTo(progress);
                setText(R.id.time_current, TimeFormat.format(progress));
            }
        }
    };

    /**
     * The audio service's broadcasts about this screen's playlist update the controls and rows.
     */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = data.getAction();
            if ((P + "broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf parses it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(data.getStringExtra(EXTRA + "STATE"));
                // The rows show the current track's state.
                playlist.playbackState = state;
                switch (state) {
                    case Preparing:
                        setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlinking();
                        showPosition(0);
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused the current time blinks until another state stops it.
                        blinker.start();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        stopBlinking();
                        break;
                    case Stopped:
                        showPosition(0);
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped service clears a real title but leaves no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Each state change redraws the rows, which show the state through
                // playlist.playbackState.
                notifyAdapter();
            } else if ((P + "broadcast.POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    showPosition(data.getIntExtra(EXTRA + "SEEK_POSITION", 0));
                }
            } else if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // No text shows no_track; a stopped service's new text clears the title.
                String value = data.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // Example: a null or empty text shows no_track; a new text while stopped shows ""
                // unless the title is already no_track.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            } else if ((P + "broadcast.ERROR").equals(action)) {
                String value = data.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    };

    /**
     * The manager's answers: a loaded or expanded playlist replaces the screen's (keeping the
     * user's modes); one that is missing or out of date is expanded again.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (Audio620401_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio620401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Both actions deliver the playlist through the manager's static slot.
                Playlist loaded = Audio620401_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved copy may hold other modes, so the ones stored in preferences win.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // The service is synced before the adapter and controls are redrawn from it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    updatePlaybackUi();
                    if (isPlayingPlaylist() && audioService.isPaused()) {
                        blinker.start();
                    }
                }
                if (Audio620401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    stopRefreshAnimation();
                }
            } else if (Audio620401_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or stale copy is expanded from the arrays, and the manager saves the
                // result.
                expandPlaylist();
            } else if (Audio620401_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only an expansion error stops the animation; other errors leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(data.getStringExtra(Audio620401_PlaylistManager.EXTRA_STATUS))) {
                    stopRefreshAnimation();
                }
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * A service holding a non-empty copy of this playlist shares it with the screen; one with
         * none gets the screen's; one on another playlist keeps it. A pending autoplay runs then.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service, read here once per connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a service with an empty list receives the screen's; one with a
                // non-empty copy of this list replaces the screen's list and the adapter's; one on
                // another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0 || playlist.isSameAs(servicePlaylist)) {
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        playlist = servicePlaylist;
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    } else {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay runs here when the playlist arrived before the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            updatePlaybackUi();
            if (isPlayingPlaylist() && audioService.isPaused()) {
                blinker.start();
            }
            // The mode icons are drawn again from preferences after the service's state is
            // applied.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
        }
    };

    /**
     * The cache service keeps its entries in the shared "audio_cache.dat", into which this
     * screen's own file is merged; the rows are then checked against it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // The shared file is made current before this screen's file is merged in and the rows
            // are checked.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio620401_cache.dat");
            cacheTask = new CacheSyncTask();
            // Started on every connection; onStop cancels it.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheService = null;
        }
    };

    /**
     * Reconciles the rows' cache entries, off the main thread, with the files on disk (an entry
     * whose file is gone is no longer downloaded), starts queued downloads while that is allowed,
     * and marks the service's current track as playing, streaming or paused (any other playing
     * mark as stopped). The list is redrawn when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The fields are read once, so a binding that changes while the task runs does not
            // alter this pass.
            Playlist list = playlist;
            AudioCacheService cache = cacheService;
            AudioService service = audioService;
            if (list == null || cache == null) {
                return false;
            }
            boolean changed = false;
            boolean cacheEnabled = CacheSettings.isCacheAvailable();
            boolean autoDownload = CacheSettings.isDownloadEnabled();
            // The current item is looked for only while the service is on this list.
            boolean onThisPlaylist = service != null && list.isSameAs(service.getPlaylist());
            AudioItem current = onThisPlaylist ? service.getCurrentItem() : null;
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                boolean isCurrent = onThisPlaylist && item.matches(current);
                if (cache.hasItem(item.uri)) {
                    CacheItem cacheItem = cache.getCacheItem(item.uri);
                    // A file counts only while caching is available and the entry names a file
                    // that exists on disk.
                    boolean fileExists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(cache.getPath(item.uri)).exists();
                    // A locked entry without its file is unlocked; a downloaded, unlocked entry is
                    // locked if its file exists and reset to NONE if it does not.
                    if (cacheItem.locked && !fileExists) {
                        cache.setLocked(item.uri, false);
                        changed = true;
                    } else if (!cacheItem.locked && cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (fileExists) {
                            cache.setLocked(item.uri, true);
                        } else {
                            cache.setState(item.uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                    if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                        // A queued row downloads only while downloads are enabled and the row is
                        // downloadable and not live.
                        if (autoDownload && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            cache.downloadFile(item.uri);
                        }
                    } else if (service != null && !isCurrent
                            && (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)) {
                        // Marks are cleared only while a service is bound, so an unbound pass
                        // leaves them as they were.
                        cache.setState(item.uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current row gets PAUSED, STREAMING or PLAYING even when it has no entry yet.
                if (isCurrent && (service.isPlaying() || service.isPaused())) {
                    cache.setState(item.uri, service.isPaused() ? CacheItem.CacheState.PAUSED
                            : service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread, so the adapter can be told here.
            if (changed) {
                notifyAdapter();
            }
        }
    }
}
